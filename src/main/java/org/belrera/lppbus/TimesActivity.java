/*
 * Shows live or timetable arrivals for one station, given as the "postaja" extra, with "vr"
 * choosing timetable mode. onCreate checks the code, ensures a lasting random id under the "2i"
 * preference, reads the sort preference and calls refresh. refresh hides the content behind the
 * progress view and starts a TimesLoader. onDataLoaded takes a StationTimes result, reports
 * errors, logs analytics and hands the route groups to the adapter through showArrivals.
 */
package org.belrera.lppbus;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import bus.times.model.RouteTimes;
import bus.times.model.StationTimes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TimesActivity extends BaseActivity {
  private int stationCode;
  private boolean timetable;
  private int versionCode;
  private TimesAdapter adapter;
  private boolean isFavorite;
  private boolean sortByArrival;
  private MenuItem favoriteItem;
  private String deviceId;
  private View contentView;
  private View progressView;

  private void setActionBarBackground() {
    // Set background color
    ActionBar ab = this.getSupportActionBar();
    ab.setBackgroundDrawable(new ColorDrawable(0xFFA5D6A7));
  }

  /**
   * Cached in the field; 0 means not read yet or the lookup failed, so a failed lookup is tried
   * again on each call.
   */
  private int getVersionCode() {
    if (versionCode == 0) {
      try {
        PackageInfo packageInfo = this.getPackageManager().getPackageInfo("org.belrera.lppbus", 0);
        versionCode = packageInfo.versionCode;
      } catch (PackageManager.NameNotFoundException e) {
        /* skip */
      }
    }
    return versionCode;
  }

  /**
   * A null result becomes an empty list, so old rows are cleared and the progress view is still
   * hidden. The button shows R.string.po_progah while sorting by arrival and R.string.po_prihodih
   * otherwise, the same choice resort makes.
   */
  private void showArrivals(List<RouteTimes> result) {
    if (result == null) {
      result = new ArrayList<>();
    }
    this.adapter.setGroups(result);
    this.adapter.setByTime(sortByArrival);

    Button button = findViewById(R.id.button);
    button.setText(getResources().getString(sortByArrival ? R.string.po_progah : R.string.po_prihodih));

    this.progressView.setVisibility(View.GONE);
    this.contentView.setVisibility(View.VISIBLE);
  }

  /**
   * An error doesn't stop the rest: the dialog is shown and any groups are still displayed. A null
   * result shows an empty list and leaves the title unchanged.
   */
  public void onDataLoaded(StationTimes data) {
    if (data != null && data.getError() != null) {
      // if err != :/
      new AlertDialog.Builder(this)
          .setTitle(R.string.error)
          .setMessage(data.getError())
          .create().show();
    }

    if (data != null && data.isTimetable()) {
      // if timetable, change color
      setActionBarBackground();
    }

    if (data != null) {
      // Note analytics
      Bundle bundle = new Bundle();
      bundle.putString(FirebaseAnalytics.Param.ITEM_ID, data.getStationId());
      bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, data.getStationName());
      // The content type tells timetable results from live ones in the SELECT_CONTENT event.
      bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, data.isTimetable() ? "tt_arrivals" : "live_arrivals");
      analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    if (data != null && data.getStationName() != null) {
      setTitle(data.getStationName() + " (" + data.getStationId() + ")");
    }

    showArrivals(data == null ? null : data.getGroups());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.stationCode = getIntent().getIntExtra("postaja", 0);
    // Missing or non-positive codes finish before setContentView, so no other field is set up.
    if (this.stationCode <= 0) {
      // Invalid station
      finish();
      return;
    }
    this.timetable = getIntent().getBooleanExtra("vr", false);

    this.isFavorite = FavoritesStore.getInstance(this).isFavorite(this.stationCode);

    setContentView(R.layout.times);

    contentView = findViewById(R.id.container);
    progressView = findViewById(R.id.progressBar);

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // Generated once and reused on later launches; it is passed to TimesLoader on every refresh.
    this.deviceId = prefs.getString("2i", null);
    if (this.deviceId == null) {
      this.deviceId = UUID.randomUUID().toString();
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("2i", this.deviceId);
      editor.apply();
    }

    String sorting = prefs.getString("prefs_sorting", null);
    this.sortByArrival = "arrival".equals(sorting);

    // contentView and progressView must already be found, since refresh toggles them first; the
    // adapter is attached just after.
    refresh(null);

    adapter = new TimesAdapter();
    RecyclerView lv = findViewById(android.R.id.list);
    lv.setHasFixedSize(true);
    lv.setLayoutManager(new LinearLayoutManager(this));
    lv.setAdapter(adapter);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.times, menu);
    // Item 0 of R.menu.times is treated as the favourite star, and its icon is switched on only
    // when the station is already a favourite.
    favoriteItem = menu.getItem(0);
    if (isFavorite) {
      favoriteItem.setIcon(android.R.drawable.btn_star_big_on);
    }
    return true;
  }

  /**
   * Same id as the base class's favourites shortcut, but here it toggles this station instead of
   * opening the list.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    if (item.getItemId() == R.id.action_favorites) {
      FavoritesStore store = FavoritesStore.getInstance(this);
      if (isFavorite) {
        store.removeFavorite(this, stationCode);
      } else {
        store.addFavorite(this, stationCode);
      }
      this.isFavorite = !this.isFavorite;
      this.favoriteItem.setIcon(this.isFavorite ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * The View argument isn't used, so onCreate can pass null. Each call starts a new TimesLoader
   * with the station code and the version code.
   */
  public void refresh(View button) {
    contentView.setVisibility(View.GONE);
    progressView.setVisibility(View.VISIBLE);

    new TimesLoader(this, timetable, deviceId).execute(this.stationCode, getVersionCode());
  }

  public void resort(View button) {
    this.sortByArrival = !this.sortByArrival;
    ((Button) button).setText(getResources().getString(this.sortByArrival ? R.string.po_progah : R.string.po_prihodih));
    this.adapter.setByTime(this.sortByArrival);
  }
}
