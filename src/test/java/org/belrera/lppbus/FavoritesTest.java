/*
 * Robolectric tests of the favourites screen, its search box, the FavoritesStore singleton and the
 * backup agent. Before each test the singleton's static instance is cleared, and the start screen
 * is set to favorites with lastcheck at now. TestApp.start() therefore opens FavoriteActivity with
 * no server dialog. Favourites live as a string set under "favorites" in the default preferences,
 * which the tests write directly and read back to see what the store saved.
 */
package org.belrera.lppbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupHelper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.belrera.lppbus.timetable.TableActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Favourites list, station search and backup. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Robolectric gives each test fresh preferences, but static fields survive between tests,
        // so the cached instance is dropped and the store starts from this test's preferences.
        ReflectionHelpers.setStaticField(FavoritesStore.class, "instance", null);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The start screen is favorites, and lastcheck at now keeps the daily server dialog away.
        prefs.edit().putString("prefs_startup_activity", "favorites").putLong("lastcheck", System.currentTimeMillis()).commit();
    }

    private static String row(ListView list, int i) {
        // Adapter items are compared by toString(), for example "600011 - Konzorcij".
        return list.getAdapter().getItem(i).toString();
    }

    @Test
    public void favouritesListOpensAndRemoves() throws Exception {
        // stored by an older version with labels after the codes
        prefs.edit().putStringSet("favorites", new HashSet<>(Arrays.asList("600021 Bavarski dvor", "600011", "bad"))).commit();
        // Of the three stored entries, "bad" has no numeric code and is dropped; the other two are
        // listed by ascending code as "code - name".
        FavoriteActivity activity = (FavoriteActivity) TestApp.start();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("600011 - Konzorcij", row(list, 0));
        assertEquals("600021 - Bavarski dvor", row(list, 1));

        // A plain click on row 1 opens TimesActivity for 600021 with vr false.
        shadowOf(list).performItemClick(1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(600021, intent.getIntExtra("postaja", 0));
        assertFalse(intent.getBooleanExtra("vr", true));

        // The long-click menu runs from the last choice to the first, so choice 0, which removes
        // 600011, comes last and the row still exists for choices 2 and 1.
        String[] choices = activity.getResources().getStringArray(R.array.longclickdlg2);
        // expected[0] is never read, because choice 0 starts no activity.
        int[] expected = {0, 600011, 600011};
        for (int choice = 2; choice >= 0; choice--) {
            // Long click on row 0, which is 600011.
            list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(choices[choice], dialog.getListView().getItemAtPosition(choice));
            dialog.getListView().performItemClick(null, choice, 0);
            // Idling lets the chosen action and any list reload run before the checks.
            TestApp.idle();
            if (choice > 0) {
                intent = shadowOf(activity).getNextStartedActivity();
                assertEquals(choice == 1 ? TimesActivity.class.getName() : TableActivity.class.getName(), intent.getComponent().getClassName());
                assertEquals(expected[choice], intent.getIntExtra(choice == 1 ? "postaja" : "stationCode", 0));
            }
        }
        // removed, saved bare, and the list reloaded
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("600021 - Bavarski dvor", row(list, 0));
        assertEquals(new HashSet<>(Arrays.asList("600021")), prefs.getStringSet("favorites", null));

        // Removing the last favourite deletes the key outright rather than storing an empty set,
        // and the list falls back to the no_favorites placeholder.
        FavoritesStore.getInstance(activity).removeFavorite(activity, 600021);
        TestApp.idle();
        assertFalse(prefs.contains("favorites"));
        assertEquals(activity.getString(R.string.no_favorites), row(list, 0));
        // The placeholder row is not a station, so clicking it must start nothing.
        shadowOf(list).performItemClick(0);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void searchSuggestsStationsAndItsStarAddsOne() throws Exception {
        FavoriteActivity activity = (FavoriteActivity) TestApp.start();
        AutoCompleteTextView search = activity.findViewById(R.id.search);
        // "konz" matches two stations, 600011 and 600012; the suggestions fill in asynchronously,
        // hence the waitFor on a count of 2.
        search.setText("konz");
        TestApp.waitFor(() -> search.getAdapter().getCount() == 2);
        ListAdapter suggestions = search.getAdapter();
        // A detached ListView stands as the drop-down's parent, since getView and the item-click
        // listener below both take one.
        ListView dropDown = new ListView(activity);
        dropDown.setAdapter(suggestions);
        assertEquals("600011 - Konzorcij", suggestions.getItem(0));

        View suggestion = suggestions.getView(1, null, dropDown);
        View star = suggestion.findViewById(R.id.imageView);
        // A visible star means 600012 is not yet a favourite; clicking adds it and hides the star.
        assertEquals(View.VISIBLE, star.getVisibility());
        star.performClick();
        assertEquals(View.INVISIBLE, star.getVisibility());
        assertTrue(FavoritesStore.getInstance(activity).isFavorite(600012));
        // Idling lets the favourites list reload, so the new favourite becomes its first row.
        TestApp.idle();
        assertEquals("600012 - Konzorcij", row(activity.findViewById(android.R.id.list), 0));

        // picking the first suggestion, as the drop-down list hands it on
        search.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
        // Picking a suggestion clears the box and opens times for its code.
        assertEquals("", search.getText().toString());
        assertEquals(600011, shadowOf(activity).getNextStartedActivity().getIntExtra("postaja", 0));
    }

    @Test
    public void parseStationCodeTakesTheCodeBeforeTheSeparator() {
        // The activity is built but never set up, since parseStationCode needs no views.
        FavoriteActivity activity = Robolectric.buildActivity(FavoriteActivity.class).get();
        // The code is the number before the first " - "; with no separator, or a non-numeric code,
        // the result is 0.
        assertEquals(12, activity.parseStationCode("12 - X - Y"));
        assertEquals(0, activity.parseStationCode("12"));
        assertEquals(0, activity.parseStationCode("abc - X"));
    }

    @Test
    public void backupCoversTheFileThatHoldsTheFavourites() {
        // One favourite is stored so the backed-up preferences file has the key to be found.
        FavoritesStore.getInstance(RuntimeEnvironment.getApplication()).addFavorite(RuntimeEnvironment.getApplication(), 600011);
        MyBackupAgent agent = Robolectric.buildBackupAgent(MyBackupAgent.class).create().get();
        // Reflection reads the dispatcher's private helper map and the preferences helper's file
        // list; "lppbus" is the key under which the agent registered its helper.
        Map<String, BackupHelper> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
        String[] files = ReflectionHelpers.getField(helpers.get("lppbus"), "mPrefGroups");
        // Exactly one preferences file is backed up, and it must be the one holding "favorites".
        assertEquals(1, files.length);
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences(files[0], 0).contains("favorites"));
    }
}
