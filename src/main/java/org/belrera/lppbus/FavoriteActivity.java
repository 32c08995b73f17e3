/*
 * Lists the favourite stations and offers a search box over all stations. List rows and search
 * suggestions are both labels of the form "code - name", and every action gets the code back from
 * that text with parseStationCode. A tap opens arrivals; a long press offers remove, timetable
 * arrivals or the table screen; picking a suggestion opens arrivals. The list is rebuilt from
 * FavoritesStore whenever the "favorites" preference changes, through a listener registered in
 * onCreate and removed in onDestroy.
 */
package org.belrera.lppbus;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FavoriteActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
  private FavoriteAdapter adapter;

  /**
   * Reads the number before the first " - ", so "12 - Name" gives 12. Text without the separator,
   * or with a non-numeric prefix, gives 0, and callers treat any value <= 0 as no station.
   */
  public int parseStationCode(String text) {
    int pos = text.indexOf(" - ");
    if (pos < 0) {
      return 0;
    }

    int station = 0;
    try {
      station = Integer.parseInt(text.substring(0, pos));
    } catch (Exception e) {
      // ignore
    }
    return station;
  }

  private void onFavoriteClick(AdapterView<?> adapterView, View v, int i, long id) {
    String text = ((TextView)v).getText().toString();
    int station = parseStationCode(text);
    if (station <= 0) {
      return;
    }

    openTimes(station, false);
  }

  /**
   * which is the index picked from R.array.longclickdlg2: 0 removes the favourite, 1 opens
   * arrivals with the timetable flag set, and 2 opens the table screen.
   */
  private void onFavoriteLongClickAction(String text, DialogInterface dialog, int which) {
    dialog.dismiss();
    switch (which) {
      case 0:
        FavoritesStore.getInstance(this).removeFavorite(this, parseStationCode(text));
        break;
      case 1:
        openTimes(parseStationCode(text), true);
        break;
      case 2:
        openTable(parseStationCode(text));
        break;
    }
  }

  private boolean onFavoriteLongClick(AdapterView<?> adapterView, View v, int i, long id) {
    String text = ((TextView)v).getText().toString();
    // Rows that don't parse, such as the placeholder, get no actions.
    if (parseStationCode(text) <= 0) {
      return false;
    }

    new AlertDialog.Builder(this)
        .setItems(R.array.longclickdlg2, (dialog, which) -> onFavoriteLongClickAction(text, dialog, which))
        .create().show();

    return true;
  }

  private void onSearchItemClick(AutoCompleteTextView search, AdapterView<?> adapterView, View view, int pos, long id) {
    Object item = adapterView.getItemAtPosition(pos);
    int station = parseStationCode(item.toString());

    // The box is cleared whether or not the picked label parsed.
    search.setText(null);

    if (station > 0) {
      openTimes(station, false);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_favorite);
    PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

    SparseIntArray rotations = new SparseIntArray();
    List<String> stationNames = new ArrayList<>();

    for (Map.Entry<Integer, Station> entry : StationRepository.getStations(this).entrySet()) {
      Station station = entry.getValue();
      // Both adapters share this key-to-rotation map.
      rotations.put(entry.getKey(), station.getRotation());
      // Suggestion labels use the same "code - name" form that parseStationCode expects.
      stationNames.add(entry.getKey() + " - " + station.getName());
    }

    adapter = new FavoriteAdapter(this, rotations, false);
    reloadFavorites();
    ListView lv = findViewById(android.R.id.list);
    lv.setAdapter(adapter);
    lv.setOnItemClickListener((parent, view, position, id) -> onFavoriteClick(parent, view, position, id));
    lv.setOnItemLongClickListener((parent, view, position, id) -> onFavoriteLongClick(parent, view, position, id));

    AutoCompleteTextView search = findViewById(R.id.search);
    // A separate local adapter, built with the flag set to true, feeds the search box; the field
    // adapter stays bound to the favourites list.
    ArrayAdapter<String> adapter = new FavoriteAdapter(this, rotations, true);
    adapter.addAll(stationNames);
    search.setAdapter(adapter);
    search.setOnItemClickListener((parent, view, index, id) -> onSearchItemClick(search, parent, view, index, id));

    checkWhatsNew();
  }

  @Override
  protected void onDestroy() {
    PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    super.onDestroy();
  }

  /**
   * A null result from the store becomes a single R.string.no_favorites row; a non-null list fills
   * the rows as given.
   */
  private void reloadFavorites() {
    adapter.clear();
    List<String> favorites = FavoritesStore.getInstance(this).getFavoriteLabels(this);
    if (favorites == null) {
      adapter.add(getResources().getString(R.string.no_favorites));
    } else {
      adapter.addAll(favorites);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.favorites, menu);
    return true;
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    if ("favorites".equals(key)) {
      reloadFavorites();
    }
  }
}
