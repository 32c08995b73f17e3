/*
 * Robolectric tests that drive the whole app through TestApp, starting it again and again against
 * the same default SharedPreferences. Two keys steer most cases: "lastcheck" holds when the daily
 * server check last ran, and "whatsnew" holds how many change entries have been seen. Tests that
 * must not meet the server dialog call checkedToday() first. The servers come up once for the
 * class, and the dialogs are read back through ShadowDialog.
 */
package org.belrera.lppbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Start routing, settings, about, menus, what's new and the server message. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private SharedPreferences prefs;

    @BeforeClass
    public static void startServers() throws Exception {
        // Runs once before all tests, so every TestApp.start() and BusDataTask below finds the
        // servers already up.
        TestApp.servers();
    }

    @Before
    public void setUp() {
        // These are the same default preferences the app reads, so edits made here steer the next
        // TestApp.start().
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Skips the daily server check, as on a day it already ran. */
    private void checkedToday() {
        // commit() writes synchronously, so the timestamp is stored before the next activity reads
        // it, and the check is skipped for the rest of the day.
        prefs.edit().putLong("lastcheck", System.currentTimeMillis()).commit();
    }

    private static String message(Dialog dialog) {
        // Reads the platform message view of the dialog; it throws a NullPointerException if the
        // dialog has no android.R.id.message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void startMigratesTheOldSortOnce() throws Exception {
        // The old boolean sort flag alone must turn into prefs_sorting "arrival" on the first
        // start.
        prefs.edit().putBoolean("prefs_byarrival", true).commit();
        TestApp.start();
        assertEquals("arrival", prefs.getString("prefs_sorting", null));

        // The old flag is still set, but an explicit prefs_sorting must survive the next start, so
        // the migration never overwrites a chosen sort.
        prefs.edit().putString("prefs_sorting", "line").commit();
        TestApp.start();
        assertEquals("line", prefs.getString("prefs_sorting", null));
    }

    @Test
    public void settingsChooseTheStartScreenAndTheFirstSort() throws Exception {
        checkedToday();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The home-as-up bit must be set in the action bar's display options.
        assertTrue((settings.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        // Picks go through choose(), so a change listener could still refuse them, just as it
        // could a user's tap.
        choose(fragment.findPreference("prefs_startup_activity"), "favorites");
        choose(fragment.findPreference("prefs_sorting"), "arrival");

        // With the start screen set to favorites, the start routes to FavoriteActivity instead of
        // the map.
        assertEquals(FavoriteActivity.class, TestApp.start().getClass());
        // With arrival sorting, the times screen's button shows the po_progah text, and the first
        // left cell is a clock time matching \d+:\d\d, such as 7:05.
        TimesActivity times = TimesTest.openTimes(600011, false);
        assertEquals(times.getString(R.string.po_progah), ((TextView) times.findViewById(R.id.button)).getText().toString());
        assertTrue(TimesTest.left(times).get(0).matches("\\d+:\\d\\d"));
    }

    /** What the list dialog does with the user's pick. */
    private static void choose(ListPreference preference, String value) {
        // callChangeListener returns false when a listener refuses the value; setValue is then
        // skipped, and the stored preference keeps its old value.
        if (preference.callChangeListener(value)) {
            preference.setValue(value);
        }
    }

    @Test
    public void aboutShowsTheVersionAndLinks() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView text = about.findViewById(R.id.about_textview);
        // The text must hold the app name and version, at least one URLSpan, and a
        // LinkMovementMethod so the links respond to taps.
        assertTrue(text.getText().toString().contains("LPP Bus 1.0"));
        assertTrue(((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length > 0);
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test
    public void menusOpenTheirScreens() throws Exception {
        checkedToday();
        Activity map = TestApp.start();
        // items and screens are parallel arrays: clicking items[i] must start screens[i].
        int[] items = {R.id.action_favorites, R.id.action_settings, R.id.action_about};
        Class<?>[] screens = {FavoriteActivity.class, SettingsActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(map).clickMenuItem(items[i]));
            // getNextStartedActivity consumes the intent it returns, so each pass sees only the
            // start caused by its own click.
            assertEquals(screens[i].getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        }
        // The favourites screen's map item leads back to MainActivity.
        Activity favorites = TestApp.open(new Intent(map, FavoriteActivity.class));
        assertTrue(shadowOf(favorites).clickMenuItem(R.id.action_map));
        assertEquals(MainActivity.class.getName(), shadowOf(favorites).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void whatsNewRecordsOnFirstRunAndShowsNewerEntries() throws Exception {
        checkedToday();
        // On the first run nothing is stored under whatsnew, so no dialog shows; the count of
        // change entries, 2, is recorded instead.
        TestApp.start();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(2, prefs.getInt("whatsnew", 0));

        // One entry already seen: the start shows only entry 1 in a single dialog and records 2
        // again.
        prefs.edit().putInt("whatsnew", 1).commit();
        TestApp.start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog shows rendered text, so tags such as <b> are stripped from the resource
        // before comparing.
        assertEquals(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.changes_str)[1].replaceAll("<[^>]+>", ""), message(dialog));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(2, prefs.getInt("whatsnew", 0));
    }

    @Test
    public void serverMessageOnceADayWithItsLink() throws Exception {
        // With whatsnew at 2 the what's-new dialog stays away, and with no lastcheck the daily
        // request runs, so the only dialog is the server message.
        prefs.edit().putInt("whatsnew", 2).commit();
        Activity map = TestApp.start();
        // The answer arrives off the main thread, so the test polls until its dialog appears.
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Timetables change on 1 January. Update the app to get the offline timetable.", message(dialog));
        // Drops the starts recorded so far, so the next started activity is the one from the
        // button.
        shadowOf(map).clearNextStartedActivities();
        // The positive button must start an ACTION_VIEW intent with the link from the server's
        // answer.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        Intent browser = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.lpp.si/", browser.getDataString());

        // the same day: no second request
        ShadowDialog.reset();
        // The first start stored lastcheck, so this start must not ask the server again.
        TestApp.start();
        // Gives a late answer about half a second (25 × 20 ms, idling each time) to show a dialog
        // before asserting that none came.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            TestApp.idle();
        }
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void blankOrIncompleteAnswersShowNothing() throws Exception {
        checkedToday();
        // The cast to BaseActivity is needed because BusDataTask is built with the activity.
        BaseActivity activity = (BaseActivity) TestApp.start();
        for (int version : new int[]{2, 3}) {
            // version 2 has a message without button text, version 3 none at all
            new BusDataTask(activity, version).get();
            TestApp.idle();
            // The message carries the version, so a failure names which answer showed a dialog.
            assertFalse(version + "", ShadowDialog.getLatestDialog() != null);
        }
    }
}
