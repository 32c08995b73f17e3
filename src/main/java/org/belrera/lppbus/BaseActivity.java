/*
 * Shared base for the app's screens. It sets up Firebase Analytics, sends the common options-menu
 * items to their activities, and offers helpers that open the arrivals and timetable screens for a
 * station code. It also builds alert dialogs from JSON. Through checkWhatsNew it shows unseen
 * change notes and starts a BusDataTask at most once a day, recording both in the default shared
 * preferences.
 */
package org.belrera.lppbus;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;

import org.belrera.lppbus.timetable.TableActivity;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActivity extends AppCompatActivity {

  /**
   * Set in onCreate, so subclasses may use it only after super.onCreate has run.
   */
  protected FirebaseAnalytics analytics;

  private void openLink(String link, DialogInterface dialog, int which) {
    dialog.dismiss();
    if (link != null) {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
      this.startActivity(intent);
    }
  }

  /**
   * A null station does nothing, so callers can pass a map lookup result straight in. The
   * "postaja" and "vr" extras are what TimesActivity reads as the station code and the timetable
   * flag.
   */
  public void openTimes(final Integer postaja, final boolean vr) {
    if (postaja == null) {
      return;
    }

    Intent intent = new Intent(this, TimesActivity.class) {
      {
        putExtra("postaja", postaja);
        putExtra("vr", vr);
      }
    };
    this.startActivity(intent);
  }

  /**
   * Needs "title", "message" and "buttonText"; if any is missing, the JSONException is logged and
   * no dialog appears. "buttonLink" is optional, and without it the button only closes the dialog.
   */
  public void showAlertDialog(JSONObject jo) {
    try {
      String link = jo.has("buttonLink") ? jo.getString("buttonLink") : null;
      new AlertDialog.Builder(this)
          .setTitle(jo.getString("title"))
          .setMessage(jo.getString("message"))
          .setPositiveButton(jo.getString("buttonText"), (dialog, which) -> openLink(link, dialog, which))
          .create().show();
    } catch (JSONException e) {
      Log.w("BUS", "alertdialog", e);
    }
  }

  /**
   * Example: stored id 5 and change ids {3, 7, 9} show two dialogs, for 7 and 9, and store 9, the
   * last id in the array. On first run (stored 0) no note is shown, but the last id is still
   * stored when the version code is known.
   */
  protected void checkWhatsNew() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    int lastShownId = prefs.getInt("whatsnew", 0);

    int[] wnId = getResources().getIntArray(R.array.changes_int);
    boolean dialogShown = false;
    if (lastShownId == 0) {
      dialogShown = true;
    } else if (wnId.length > 0) {
      String[] wnText = getResources().getStringArray(R.array.changes_str);
      for (int i = 0; i < wnId.length; i++) {
        if (wnId[i] > lastShownId) {
          dialogShown = true;
          new AlertDialog.Builder(this)
              .setTitle(R.string.whatsnew)
              .setMessage(Html.fromHtml(wnText[i]))
              .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
              .create().show();
        }
      }
    }

    // shared preferences update batch
    SharedPreferences.Editor editor = prefs.edit();
    int versionCode = 0;
    try {
      PackageInfo packageInfo = this.getPackageManager().getPackageInfo("org.belrera.lppbus", 0);
      versionCode = packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      /* skip */
    }
    // With no change ids the version code is stored instead; nothing is stored if the version code
    // couldn't be read.
    if (dialogShown && versionCode > 0) {
      editor.putInt("whatsnew", wnId.length == 0 ? versionCode : wnId[wnId.length - 1]);
    }

    long lastCheck = prefs.getLong("lastcheck", 0);
    long now = new Date().getTime();
    // The time is stored when the task is created, not when it succeeds.
    if (versionCode > 0 && (now - lastCheck) > DateUtils.DAY_IN_MILLIS) {
      editor.putLong("lastcheck", now);
      new BusDataTask(this, versionCode);
      dialogShown = true;
    }

    // By this point dialogShown also means an edit is pending, so the batch is applied only when
    // something was put.
    if (dialogShown) {
      editor.apply();
    }
  }

  public void openTable(final int postaja) {
    Intent intent = new Intent(this, TableActivity.class) {
      {
        putExtra("stationCode", postaja);
      }
    };
    this.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    analytics = FirebaseAnalytics.getInstance(this);
  }

  /**
   * TimesActivity checks action_favorites itself before falling back to this method.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    int itemId = item.getItemId();
    if (itemId == R.id.action_about) {
      Intent intent = new Intent(this, AboutActivity.class);
      this.startActivity(intent);
      return true;
    } else if (itemId == R.id.action_favorites) {
      Intent intent = new Intent(this, FavoriteActivity.class);
      this.startActivity(intent);
      return true;
    } else if (itemId == R.id.action_settings) {
      Intent intent = new Intent(this, SettingsActivity.class);
      this.startActivity(intent);
      return true;
    } else if (itemId == R.id.action_map) {
      Intent intent = new Intent(this, MainActivity.class);
      this.startActivity(intent);
      return true;
    }

    return super.onOptionsItemSelected(item);
  }
}
