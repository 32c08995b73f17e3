/*
 * Loads a station's departures on a background thread and passes a StationTimes to the activity.
 * The constructor flag chooses between live arrivals and the day's timetable, and the station code
 * is the first argument to execute. Both paths call the JSON data API and build one RouteTimes per
 * route and trip name. They sort the groups by the number in the route name and then by the full
 * name. Any failure is logged, shows an error dialog while the activity is still open, and
 * delivers null. The activity is held weakly so the task does not keep it alive.
 */
package org.belrera.lppbus;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import bus.times.model.Departure;
import bus.times.model.RouteTimes;
import bus.times.model.StationTimes;

import java9.util.Comparators;
import java9.util.stream.Collectors;
import java9.util.stream.IntStream;
import java9.util.stream.StreamSupport;

import org.apache.commons.lang3.tuple.Pair;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.belrera.lppbus.lpp.ArrivalData;

class TimesLoader extends AsyncTask<Integer, Void, StationTimes> {
    private final WeakReference<TimesActivity> activityRef;
    private final boolean timetable;
    private final String deviceId;

    TimesLoader(TimesActivity activity, boolean timetable, String deviceId) {
        this.activityRef = new WeakReference<>(activity);
        this.timetable = timetable;
        this.deviceId = deviceId;
    }

    /**
     * The LPP data API's address; the system property "lpp.api" points it elsewhere, e.g. at a
     * stand-in server.
     */
    private static String api() {
        return System.getProperty("lpp.api", "https://data.lpp.si/api");
    }

    private StationDetails fetchStationDetails(int stationCode) throws IOException {
        // The response's data object holds the station name and the list of route group numbers
        // served there.
        JsonObject json = fetchJson(api() + "/station/station-details?station-code=" + stationCode);

        json = json.get("data").getAsJsonObject();

        String name = json.get("name").getAsString();

        ArrayList<String> routeGroups = new Gson().fromJson(json.get("route_groups_on_station"), new TypeToken<ArrayList<String>>() {
        }.getType());

        return new StationDetails(name, routeGroups);
    }

    private JsonObject fetchJson(String url) throws IOException {
        // The reader is closed on return or failure, and a body that is not a JSON object throws.
        try (InputStreamReader reader = new InputStreamReader(new URL(url).openStream())) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private StationTimes fetchArrivals(int stationCode) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(new URL(api() + "/station/arrival?station_code=" + stationCode).openStream())) {
            ArrivalData data = new Gson().fromJson(reader, ArrivalData.class);

            long now = System.currentTimeMillis();

            // Arrivals of type 3 are dropped. Each ETA in minutes becomes an absolute time from a
            // single fetch instant, e.g. 5 gives now + 300000 ms. Route names are reduced to their
            // digits, so "6B" gives 6. A name with no digits throws, and the load fails.
            List<RouteTimes> routeTimes = StreamSupport.stream(StreamSupport.stream(data.getData().getArrivals()).filter(arrival -> arrival.getType() != 3).collect(Collectors.groupingBy(arrival -> Pair.of(arrival.getRoute_name(), arrival.getTrip_name()))).entrySet()).map(entry -> new RouteTimes(entry.getKey().getLeft(), entry.getKey().getRight(),
                    StreamSupport.stream(entry.getValue()).map(v -> new Departure(now + v.getEta_min() * DateUtils.MINUTE_IN_MILLIS, v.getDepot() != 0, v.getType())).collect(Collectors.toList()))).sorted(Comparators.thenComparing(Comparators.comparing(group -> Integer.parseInt(group.getRouteName().replaceAll("[^0-9]", ""))), RouteTimes::getRouteName)).collect(Collectors.toList());

            return new StationTimes(false, data.getData().getStation().getCode_id(), data.getData().getStation().getName(), routeTimes, null);
        }
    }

    @Override
    protected StationTimes doInBackground(Integer... integers) {
        try {
            if (timetable) {
                return fetchTimetable(integers[0]);
            } else {
                return fetchArrivals(integers[0]);
            }
        } catch (Exception x) {
            TimesActivity activity = activityRef.get();
            if ((activity != null) && !activity.isFinishing()) {
                // doInBackground runs off the UI thread, so the dialog is posted to it, and a
                // finishing activity gets none.
                activity.runOnUiThread(() -> new AlertDialog.Builder(activity).setTitle(R.string.error).setMessage(R.string.server_error).setPositiveButton(android.R.string.ok, (di, i) -> di.dismiss()).create().show());
            }

            Log.w("BUS", x);

            return null;
        }
    }

    @Override
    protected void onPostExecute(StationTimes data) {
        TimesActivity activity = activityRef.get();
        if (activity != null) {
            // onDataLoaded must accept null, which follows any failure.
            activity.onDataLoaded(data);
        }
    }

    StationTimes fetchTimetable(int stationCode) throws IOException {
        StationDetails stationDetails = fetchStationDetails(stationCode);
        // For example, groups ["1", "6"] give "1&route-group-number=6", so the query repeats the
        // parameter once per group. This is why the timetable fetch needs the station details
        // first.
        String routeGroups = StreamSupport.stream(stationDetails.getRouteGroups()).collect(Collectors.joining("&route-group-number="));

        JsonObject json = fetchJson(api() + "/station/timetable?station-code=" + stationCode + "&route-group-number=" + routeGroups);

        json = json.get("data").getAsJsonObject();
        JsonArray groups = json.get("route_groups").getAsJsonArray();

        // Times are built in the Europe/Ljubljana zone on today's date, cut to the whole minute.
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("Europe/Ljubljana")).withSecond(0).withNano(0);

        List<RouteTimes> routeTimes = IntStream.range(0, groups.size()).mapToObj(i -> groups.get(i).getAsJsonObject()).flatMap(groupJson -> {
            JsonArray routes = groupJson.get("routes").getAsJsonArray();
            return IntStream.range(0, routes.size()).mapToObj(i -> routes.get(i).getAsJsonObject());
        }).map(routeJson ->
        {
            JsonArray timetable = routeJson.get("timetable").getAsJsonArray();

            // This is the start of the current minute minus one minute, in epoch milliseconds. At
            // 10:42:30 it is 10:41:00, so departures from a minute ago onward are kept.
            long minTime = (System.currentTimeMillis() / DateUtils.MINUTE_IN_MILLIS) * DateUtils.MINUTE_IN_MILLIS - DateUtils.MINUTE_IN_MILLIS;

            List<Departure> times = IntStream.range(0, timetable.size()).mapToObj(i -> timetable.get(i).getAsJsonObject()).flatMap(hourJson -> {

                JsonArray minutes = hourJson.get("minutes").getAsJsonArray();

                // hours of 24 and above belong to the following days
                int hour = hourJson.get("hour").getAsInt();
                int dayOffset = 0;
                // For example, hour 25 becomes hour 1 one day later.
                while (hour >= 24) {
                    dayOffset++;
                    hour -= 24;
                }

                final int _hour = hour;
                final int _dayOffset = dayOffset;

                // Each entry of minutes is a minute within that hour, e.g. hour 7 with 5 and 35
                // gives 7:05 and 7:35.
                return IntStream.range(0, minutes.size()).mapToObj(i -> now.plusDays(_dayOffset).withHour(_hour).withMinute(minutes.get(i).getAsInt()).toInstant().toEpochMilli());
            }).filter(time -> time >= minTime).sorted().map(time -> new Departure(time, false, 1)).collect(Collectors.toList());

            // The route name joins prefix, group name and suffix. Timetable departures carry no
            // depot flag and type 1, and routes left with no departure are dropped.
            return new RouteTimes(routeJson.get("route_number_prefix").getAsString() + routeJson.get("group_name").getAsString() + routeJson.get("route_number_suffix").getAsString(), routeJson.get("name").getAsString(), times);
        }).filter(group -> !group.getDepartures().isEmpty()).sorted(Comparators.thenComparing(Comparators.comparing(group -> Integer.parseInt(group.getRouteName().replaceAll("[^0-9]+", ""))), RouteTimes::getRouteName)).collect(Collectors.toList());

        // The groups are sorted as in the arrivals path: "6" and "6B" both count as 6, then "6"
        // precedes "6B" by name.
        return new StationTimes(true, Integer.toString(stationCode), stationDetails.getName(), routeTimes, null);
    }
}
