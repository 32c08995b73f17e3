/*
 * Routes each launch. It migrates the old sorting preference, opens the favourites screen when
 * prefs_startup_activity is "favorites" and the map otherwise, then finishes itself.
 */
package org.belrera.lppbus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

public class StartupActivity extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    Class<?> cls;

    // Convert old key to new key where possible
    String sortingPrefs = prefs.getString("prefs_sorting", null);
    // Runs only while prefs_sorting is unset: an old prefs_byarrival of true becomes "arrival",
    // and false or absent becomes "line".
    if (sortingPrefs == null) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("prefs_sorting", prefs.getBoolean("prefs_byarrival", false) ? "arrival" : "line");
      editor.apply();
    }

    if ("favorites".equals(prefs.getString("prefs_startup_activity", null))) {
      cls = FavoriteActivity.class;
    } else {
      cls = MainActivity.class;
    }

    Intent intent = new Intent(this, cls);
    this.startActivity(intent);
    // Finishing removes this screen from the back stack.
    this.finish();
  }
}
