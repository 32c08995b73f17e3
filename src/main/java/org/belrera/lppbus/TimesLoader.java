package org.belrera.lppbus;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.util.Log;

import b.a.b.e;
import b.a.b.g;
import b.a.b.m;
import b.a.b.o;
import b.a.b.y.a_2;

import bus.times.model.Departure;
import bus.times.model.RouteTimes;
import bus.times.model.StationTimes;

import c.b.v0.q1;
import c.b.v0.s0;

import d.c.a.q;
import d.c.a.t;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.belrera.lppbus.lpp.ArrivalData;

/**
 * Loads one station's departures in the background: live arrivals, or today's timetable when
 * timetable is true.
 */
class TimesLoader extends AsyncTask<Integer, Void, StationTimes> {
    private final WeakReference<TimesActivity> activityRef;
    private final boolean timetable;
    private final String routeGroup;

    TimesLoader(TimesActivity activity, boolean timetable, String routeGroup) {
        this.activityRef = new WeakReference<>(activity);
        this.timetable = timetable;
        this.routeGroup = routeGroup;
    }

    private StationDetails fetchStationDetails(int stationCode) throws IOException {
        m json = fetchJson("https://data.lpp.si/api/station/station-details?station-code=" + stationCode);

        json = json.l("data").c();

        String name = json.l("name").e();

        ArrayList<String> routeGroups = new e().g(json.l("route_groups_on_station"), new a_2<ArrayList<String>>() {
        }.e());

        return new StationDetails(name, routeGroups);
    }

    private m fetchJson(String url) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(new URL(url).openStream())) {
            return o.b(reader).c();
        }
    }

    private StationTimes fetchArrivals(int stationCode) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(new URL("https://data.lpp.si/api/station/arrival?station_code=" + stationCode).openStream())) {
            ArrivalData data = new e().i(reader, ArrivalData.class);

            long now = System.currentTimeMillis();

            // Arrivals of type 3 are dropped. Each ETA in minutes becomes an absolute time from a
            // single fetch instant, e.g. 5 gives now + 300000 ms. The long literal keeps the
            // product from overflowing int. Route names are reduced to their digits, so "6B" gives
            // 6. A name with no digits throws, and the load fails.
            List<RouteTimes> mGroups = q1.b(q1.b(data.getData().getArrivals()).e(arrival -> arrival.getType() != 3).c(c.b.v0.p0.b(arrival -> d.a.a.a.b.b_2.d(arrival.getRoute_name(), arrival.getTrip_name()))).entrySet()).a(entry -> new RouteTimes(entry.getKey().b(), entry.getKey().c(),
                    q1.b(entry.getValue()).a(v -> new Departure(now + v.getEta_min() * 60000L, v.getDepot() != 0, v.getType())).c(c.b.v0.p0.r()))).h(c.b.o.g(c.b.o.a(obj -> Integer.parseInt(obj.getRouteName().replaceAll("[^0-9]", ""))), RouteTimes::getRouteName)).c(c.b.v0.p0.r());

            return new StationTimes(false, data.getData().getStation().getCode_id(), data.getData().getStation().getName(), mGroups, null);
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
            // Failures show an error dialog, posted to the UI thread. It is skipped when the
            // activity is gone or finishing, since no dialog can be shown for it then.
            TimesActivity activity = activityRef.get();
            if ((activity != null) && !activity.isFinishing()) {
                activity.runOnUiThread(() -> new AlertDialog.Builder(activity).setTitle(R.string.error).setMessage(R.string.server_error).setPositiveButton(android.R.string.ok, (di, i) -> di.dismiss()).create().show());
            }

            Log.w("BUS", x);

            // null still reaches onDataLoaded, which must accept it.
            return null;
        }
    }

    @Override
    protected void onPostExecute(StationTimes data) {
        TimesActivity activity = activityRef.get();
        if (activity != null) {
            activity.onDataLoaded(data);
        }
    }

    StationTimes fetchTimetable(int stationCode) throws IOException {
        StationDetails stationDetails = fetchStationDetails(stationCode);
        // The URL below already holds the first route-group-number key, so this string must start
        // with a bare group number.
        String routeGroups = q1.b(stationDetails.getRouteGroups()).c(c.b.v0.p0.f("&route-group-number="));

        m json = fetchJson("https://data.lpp.si/api/station/timetable?station-code=" + stationCode + "&route-group-number=" + routeGroups);

        json = json.l("data").c();
        g groups = json.l("route_groups").b();

        t now = t.C(q.o("Europe/Ljubljana")).V(0).U(0);

        List<RouteTimes> mGroups = s0.b(0, groups.size()).d(i -> groups.k(i).c()).g(groupJson -> {
            g routes = groupJson.l("routes").b();
            return s0.b(0, routes.size()).d(i -> routes.k(i).c());
        }).a(groupJson ->
        {
            g timetable = groupJson.l("timetable").b();

            // One minute before the current whole minute. At 12:34:50 this is 12:33:00, so
            // departures that just left still show.
            long minTime = (System.currentTimeMillis() / 60000) * 60000 - 60000;

            // Timetable departures all get type 1 and no depot mark. Routes left with no
            // departures are dropped afterwards.
            List<Departure> times = s0.b(0, timetable.size()).d(i -> timetable.k(i).c()).g(tjs_ -> {

                g minutes = tjs_.l("minutes").b();

                // hours of 24 and above belong to the following days
                int hour = tjs_.l("hour").a();
                // E.g. hour 25 gives dayOffset 1 and hour 1.
                int dayOffset = 0;
                while (hour >= 24) {
                    dayOffset++;
                    hour -= 24;
                }

                final int _hour = hour;
                final int _dayOffset = dayOffset;

                return s0.b(0, minutes.size()).d(i -> now.J(_dayOffset).S(_hour).T(minutes.k(i).a()).q().y());
            }).e(time -> time >= minTime).i().a(time -> new Departure(time, false, 1)).c(c.b.v0.p0.r());

            // The route name is prefix + group name + suffix, and only its digits are used when
            // ordering.
            return new RouteTimes(groupJson.l("route_number_prefix").e() + groupJson.l("group_name").e() + groupJson.l("route_number_suffix").e(), groupJson.l("name").e(), times);
        }).e(group -> !group.getDepartures().isEmpty()).h(c.b.o.g(c.b.o.a(group -> Integer.parseInt(group.getRouteName().replaceAll("[^0-9]+", ""))), RouteTimes::getRouteName)).c(c.b.v0.p0.r());

        // Timetable results carry the requested code as the station id, while arrivals use the
        // code the server returns.
        return new StationTimes(true, Integer.toString(stationCode), stationDetails.getName(), mGroups, null);
    }
}
