package org.belrera.lppbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import bus.times.model.Departure;
import bus.times.model.RouteTimes;
import bus.times.model.StationTimes;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Arrivals screen against the stand-in LPP data API. */
@RunWith(RobolectricTestRunner.class)
public class TimesTest {
    @BeforeClass
    public static void startServers() throws Exception {
        TestApp.servers();
    }

    @Before
    public void freshFavorites() {
        // Clears the static singleton by reflection; this fails if the field is ever renamed from
        // "instance".
        ReflectionHelpers.setStaticField(FavoritesStore.class, "instance", null);
    }

    /** Opens the arrivals screen as the map and the favourites do, and waits for the load. */
    static TimesActivity openTimes(int station, boolean timetable) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TimesActivity.class);
        intent.putExtra("postaja", station);
        // Passing true opens the timetable view, and false opens live arrivals, as the tests below
        // use it.
        intent.putExtra("vr", timetable);
        TimesActivity activity = TestApp.open(intent);
        // The container turning visible is the sign that loading has finished; the extra idle lets
        // the list lay out its rows.
        TestApp.waitFor(() -> activity.findViewById(R.id.container).getVisibility() == View.VISIBLE);
        TestApp.idle();
        return activity;
    }

    /** The rows on screen, each as left and right text. */
    static List<TextView[]> rows(TimesActivity activity) {
        RecyclerView list = activity.findViewById(android.R.id.list);
        List<TextView[]> rows = new ArrayList<>();
        // Only attached children are read, so rows scrolled off screen are not included.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(new TextView[]{row.findViewById(R.id.levo), row.findViewById(R.id.desno)});
        }
        return rows;
    }

    static List<String> left(TimesActivity activity) {
        List<String> names = new ArrayList<>();
        for (TextView[] row : rows(activity)) {
            names.add(row[0].getText().toString());
        }
        return names;
    }

    private static boolean red(CharSequence text) {
        // The cast needs styled text; a plain String would throw ClassCastException.
        for (ForegroundColorSpan span : ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class)) {
            if (span.getForegroundColor() == Color.RED) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void liveArrivalsShowOneRowPerRouteByRouteNumber() throws Exception {
        TimesActivity activity = openTimes(600021, false);

        assertEquals("Bavarski dvor (600021)", activity.getTitle().toString());
        // type 3 (route 1) is left out; 3G and N3 share number 3 and go by name, before 11B
        assertEquals(Arrays.asList("3G", "N3", "11B"), left(activity));
        List<TextView[]> rows = rows(activity);
        assertTrue(rows.get(0)[1].getText().toString().startsWith("GRAMOZNA POT\n"));
        assertTrue("type 2 is red", red(rows.get(0)[1].getText()));
        assertFalse(red(rows.get(1)[1].getText()));
        // The depot mark is a G straight after the first time, for example "RUDNIK\n12:34G, ...".
        assertTrue("depot mark", rows.get(1)[1].getText().toString().matches("RUDNIK\n\\d+:\\d\\dG, .*"));
        // (?s) lets the dot match across the newline between the trip name and the times.
        assertFalse(rows.get(2)[1].getText().toString().matches("(?s).*\\d\\dG.*"));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("live_arrivals"));
    }

    @Test
    public void timetableArrivalsShowTodaysRoutesOnGreen() throws Exception {
        TimesActivity activity = openTimes(600011, true);

        assertEquals("Konzorcij (600011)", activity.getTitle().toString());
        // route 6 runs round the clock; each route that still runs today follows in number order
        List<String> names = left(activity);
        assertTrue(names.contains("6"));
        List<String> order = Arrays.asList("1", "6", "6B", "11");
        List<String> sorted = new ArrayList<>(names);
        // indexOf gives -1 for a name missing from order, so such names sort first. Because
        // List.sort is stable, the list passes only if the known names are already in this
        // relative order, for example ["1","6","11"] passes and ["6","1"] fails.
        sorted.sort((a, b) -> order.indexOf(a) - order.indexOf(b));
        assertEquals(sorted, names);
        // Reads the private mBackground field of the framework's action bar container, so it
        // depends on that internal field name.
        Object background = ReflectionHelpers.getField(activity.findViewById(androidx.appcompat.R.id.action_bar_container), "mBackground");
        assertEquals(0xFFA5D6A7, ((ColorDrawable) background).getColor());
    }

    @Test
    public void timetableKeepsTheLastMinuteAndPutsHours24OnTheNextDay() throws Exception {
        ZoneId zone = ZoneId.of("Europe/Ljubljana");
        // The start of the current minute minus one minute, for example 10:07:42 becomes 10:06:00.
        // It is taken before and after the fetch so that a minute boundary during the call is
        // tolerated.
        long before = System.currentTimeMillis() / 60000 * 60000 - 60000;
        // Fetches synchronously on the test thread, without an activity.
        StationTimes times = new TimesLoader(null, true, null).fetchTimetable(600011);
        long after = System.currentTimeMillis() / 60000 * 60000 - 60000;

        RouteTimes six = null;
        for (RouteTimes group : times.getGroups()) {
            if (group.getRouteName().equals("6")) {
                six = group;
            }
        }
        assertNotNull(six);
        List<Long> shown = new ArrayList<>();
        for (Departure departure : six.getDepartures()) {
            shown.add(departure.getTime());
        }
        // stand-in data: route 6 at :05 :20 :35 :50 of hours 3 to 27
        List<Long> expected = new ArrayList<>();
        for (int hour = 3; hour <= 27; hour++) {
            for (int minute : new int[]{5, 20, 35, 50}) {
                // hour / 24 moves hours 24 to 27 onto tomorrow and hour % 24 wraps them, so hour
                // 25 at minute 20 becomes 01:20 tomorrow.
                long time = LocalDate.now(zone).plusDays(hour / 24).atTime(hour % 24, minute).atZone(zone).toInstant().toEpochMilli();
                // && binds tighter than ||. Times at or after the later cutoff must appear; times
                // in the one-minute window between the two cutoffs count only if the loader kept
                // them.
                if (time >= after || time >= before && shown.contains(time)) {
                    expected.add(time);
                }
            }
        }
        // List equality also checks order, so the departures must come back ascending, as the loop
        // builds them.
        assertEquals(expected, shown);
    }

    @Test
    public void sortRefreshAndStar() throws Exception {
        TimesActivity activity = openTimes(600011, false);
        List<String> byLine = left(activity);
        // Sorting by route is the starting state.
        assertEquals(Arrays.asList("1", "6", "6B"), byLine);

        activity.findViewById(R.id.button).performClick();
        TestApp.idle();
        // After one click the list is sorted by time, and the button's label switches to the
        // po_progah string.
        assertEquals(activity.getString(R.string.po_progah), ((TextView) activity.findViewById(R.id.button)).getText().toString());
        List<String> byTime = left(activity);
        // When sorted by time, the left column holds the time instead of the route.
        assertTrue(byTime.get(0).matches("\\d+:\\d\\d"));
        List<String> ascending = new ArrayList<>(byTime);
        // Comparing minutes past the first row lets a list that runs over midnight (23:58, then
        // 0:03) still count as ascending.
        Collections.sort(ascending, (a, b) -> Integer.compare(minutes(a, byTime.get(0)), minutes(b, byTime.get(0))));
        assertEquals(ascending, byTime);

        activity.findViewById(R.id.button).performClick();
        TestApp.idle();
        assertEquals(byLine, left(activity));

        activity.findViewById(R.id.refresh).performClick();
        // The progress bar must show at once, before the looper runs the reload; waitFor then lets
        // the reload finish.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        TestApp.waitFor(() -> activity.findViewById(R.id.container).getVisibility() == View.VISIBLE);

        // Two clicks must add and then remove the station; this relies on the store having been
        // reset in freshFavorites.
        shadowOf(activity).clickMenuItem(R.id.action_favorites);
        assertTrue(FavoritesStore.getInstance(activity).isFavorite(600011));
        shadowOf(activity).clickMenuItem(R.id.action_favorites);
        assertFalse(FavoritesStore.getInstance(activity).isFavorite(600011));
    }

    /** Minutes of an "H:mm" time, counted from the first one shown (later ones may pass midnight). */
    private static int minutes(String time, String first) {
        String[] t = time.split(":"), f = first.split(":");
        int m = Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]) - Integer.parseInt(f[0]) * 60 - Integer.parseInt(f[1]);
        // Wraps times past midnight forward a day. With first "23:58" and time "0:03": 3 - 1438 =
        // -1435, then +1440 = 5.
        return m < 0 ? m + 24 * 60 : m;
    }

    @Test
    public void byTimeRowsMergeEqualTimes() {
        TimesAdapter adapter = new TimesAdapter();
        // Both routes depart at 60000 ms, so they share one row, and 120000 ms makes the second
        // row, giving 2 items. The true flag on route 6's first departure appears as the G after
        // its name.
        adapter.setGroups(Arrays.asList(new RouteTimes("1", "A", Arrays.asList(new Departure(60000, false, 0))),
                new RouteTimes("6", "B", Arrays.asList(new Departure(60000, true, 0), new Departure(120000, false, 0)))));
        adapter.setByTime(true);

        assertEquals(2, adapter.getItemCount());
        TimesAdapter.TimeViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 1);
        adapter.onBindViewHolder(holder, 0);
        // One row lists every route at that time, as route, depot mark, space and trip, joined by
        // newlines in group order.
        assertEquals("1 A\n6G B", holder.rightView.getText().toString());
    }

    @Test
    public void failedLoadShowsTheErrorAndAnEmptyList() throws Exception {
        TimesActivity activity = openTimes(999, false);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.server_error), shadowOf(dialog).getMessage().toString());
        // A failed load leaves the list empty.
        assertTrue(rows(activity).isEmpty());
    }
}
