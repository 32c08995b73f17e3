/*
 * Robolectric tests of TableActivity's offline timetable. The tests cover one fragment per day
 * tab, each tab's index of line names that scrolls to its section, the hour-grouped list, and the
 * database copy in the cache dir. openTable() starts the activity with a stationCode extra, and
 * lines() switches the ViewPager to a tab. It then reads the matching fragment's layout: one
 * leading view, n index entries, then a header and one more view for each line.
 */
package org.belrera.lppbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.belrera.lppbus.timetable.DatabaseHelper;
import org.belrera.lppbus.timetable.TableActivity;
import org.belrera.lppbus.timetable.TimetableListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Offline timetable from the bundled database. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class TableTest {
    private static TableActivity openTable(int station) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TableActivity.class);
        intent.putExtra("stationCode", station);
        // The station code goes in under "stationCode", the extra the activity is opened with.
        return TestApp.open(intent);
    }

    /** The line names of a tab's index, which stand between the layout's first child and the headers. */
    private static List<String> lines(TableActivity activity, int tab) {
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(tab, false);
        // Idling lets the pager create and attach the chosen tab's fragment before its layout is
        // read.
        TestApp.idle();
        LinearLayout layout = currentLayout(activity);
        List<String> lines = new ArrayList<>();
        // One leading view, n index entries and two views per line give n = (childCount − 1) / 3;
        // for example, 13 children give 4 lines.
        int count = (layout.getChildCount() - 1) / 3;
        for (int i = 1; i <= count; i++) {
            lines.add(((TextView) layout.getChildAt(i)).getText().toString());
            assertEquals(lines.get(i - 1), ((TextView) layout.getChildAt(1 + count + 2 * (i - 1))).getText().toString());
        }
        return lines;
    }

    private static LinearLayout currentLayout(TableActivity activity) {
        int tab = ((TabLayout) activity.findViewById(R.id.tabs)).getSelectedTabPosition();
        for (androidx.fragment.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // The pager also keeps neighbouring tabs' fragments, so the fragment is found by its
            // section_number, not by its place in the list.
            if (fragment.getArguments().getInt("section_number") == tab) {
                return fragment.getView().findViewById(R.id.layout);
            }
        }
        // Thrown when no fragment carries the selected tab's number.
        throw new AssertionError("no fragment for tab " + tab);
    }

    @Test
    public void tabsListTheStationsLinesPerDayAndTodayIsChosen() throws Exception {
        TableActivity activity = openTable(600011);

        DayOfWeek today = LocalDate.now().getDayOfWeek();
        // Saturday selects tab 1, Sunday tab 2, and every other day tab 0; on a Wednesday, for
        // example, tab 0 is selected.
        int todayTab = today == DayOfWeek.SATURDAY ? 1 : today == DayOfWeek.SUNDAY ? 2 : 0;
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(todayTab, tabs.getSelectedTabPosition());
        assertEquals(activity.getString(R.string.tab_text_sat), tabs.getTabAt(1).getText().toString());
        // Opening the screen must log an event mentioning the timetable under the
        // FirebaseAnalytics tag.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("timetable"));

        assertEquals(Arrays.asList("1 VIŽMARJE", "6 ČRNUČE", "6B JEŽICA", "11 JEŽICA"), lines(activity, 0));
        assertEquals(Arrays.asList("1 VIŽMARJE", "6 ČRNUČE"), lines(activity, 1));
        assertEquals(Arrays.asList("1 VIŽMARJE", "6 ČRNUČE"), lines(activity, 2));
        // Station 600021 lists its own lines, and station 999 yields an empty index.
        assertEquals(Arrays.asList("1 LITOSTROJ", "3G GRAMOZNA POT", "N3 RUDNIK", "11B ZALOG"), lines(openTable(600021), 0));
        assertEquals(Arrays.asList(), lines(openTable(999), 0));
    }

    /** Runs the smooth scroll to its end, frame by frame as the screen would draw it. */
    private static void settle(ScrollView scroll) {
        // Sixty 16 ms frames, about one second, let the scroll animation finish; computeScroll
        // advances the scroller each frame, as drawing would.
        for (int frame = 0; frame < 60; frame++) {
            TestApp.idleFor(16);
            scroll.computeScroll();
        }
    }

    @Test
    public void indexScrollsToTheLineAndBackScrollsUpBeforeLeaving() throws Exception {
        TableActivity activity = openTable(600011);
        lines(activity, 0);
        LinearLayout layout = currentLayout(activity);
        ScrollView scroll = (ScrollView) layout.getParent();

        // Child 4 is the fourth index entry, "11 JEŽICA".
        layout.getChildAt(4).performClick();
        settle(scroll);
        // Its header is child 1 + 4 + 2·3 = 11, written here as 4 + 4 + 2·3 − 3, and the scroll
        // must end at that header's top.
        assertEquals((int) layout.getChildAt(4 + 4 + 2 * 3 - 3).getY(), scroll.getScrollY());
        assertNotEquals(0, scroll.getScrollY());

        // The first back only scrolls to the top and keeps the activity open; a second back, from
        // the top, finishes it.
        activity.onBackPressed();
        settle(scroll);
        assertEquals(0, scroll.getScrollY());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hoursGroupTheirMinutes() {
        // The times are split by hour: 7:05 and 7:35 become row "7" with "05, 35", and 10:10
        // becomes row "10" with "10", under the keys l and r.
        ListAdapter rows = new TimetableListView(RuntimeEnvironment.getApplication(), "{7:05,7:35,10:10}").getAdapter();
        assertEquals(2, rows.getCount());
        assertEquals("7", ((Map<?, ?>) rows.getItem(0)).get("l"));
        assertEquals("05, 35", ((Map<?, ?>) rows.getItem(0)).get("r"));
        assertEquals("10", ((Map<?, ?>) rows.getItem(1)).get("l"));
        assertEquals("10", ((Map<?, ?>) rows.getItem(1)).get("r"));
    }

    @Test
    public void databaseIsCopiedOncePerAppVersion() {
        // The first open copies the database to vr.db in the cache dir; otherwise setLastModified
        // below would fail.
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        helper.getReadableDatabase().close();
        File copy = new File(RuntimeEnvironment.getApplication().getCacheDir(), "vr.db");
        // The copy is stamped with an old time; a second open that leaves 1000 in place shows no
        // new copy was made.
        assertTrue(copy.setLastModified(1000));

        helper.getReadableDatabase().close();
        assertEquals(1000, copy.lastModified());

        // an update changes the version code that the copy was made for
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("vr_db_version", 0).commit();
        helper.getReadableDatabase().close();
        assertNotEquals(1000, copy.lastModified());
    }
}
