/*
 * Keeps the set of favorite station codes in memory and mirrors it to the default shared
 * preferences. One instance is created on first use and loads the stored set. Each add or remove
 * rewrites the whole set and confirms with a toast. Labels pair each code with the station name
 * from StationRepository.
 */
package org.belrera.lppbus;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

final class FavoritesStore {

    private static FavoritesStore instance;

    private final Set<Integer> favorites = Collections.synchronizedSet(new HashSet<>());

    private FavoritesStore(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // When no set is stored, the store starts empty.
        Set<String> set = prefs.getStringSet("favorites", null);
        if (set == null) {
            return;
        }

        for (final String favorite : set) {
            try {
                // stored values may carry a label after the code; keep only the code
                favorites.add(Integer.parseInt(favorite.replaceAll(" .*$", "")));
            } catch (Exception ignored) {
            }
        }
    }

    static FavoritesStore getInstance(Context context) {
        synchronized (FavoritesStore.class) {
            if (instance == null) {
                instance = new FavoritesStore(context);
            }

            return instance;
        }
    }

    private void save(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        // An empty set removes the key instead of storing an empty set, so the next load takes the
        // no-set path.
        if (favorites.isEmpty()) {
            editor.remove("favorites");
        } else {
            Set<String> set = new HashSet<>();
            for (Integer station : favorites) {
                set.add(Integer.toString(station));
            }

            editor.putStringSet("favorites", set);
        }

        editor.apply();
    }

    void addFavorite(Context context, Integer code) {
        // A null or duplicate code changes nothing and shows no toast.
        if ((code != null) && !favorites.contains(code)) {
            favorites.add(code);
            save(context);
            Toast.makeText(context, R.string.added_to_favorites, Toast.LENGTH_SHORT).show();
        }
    }

    ArrayList<String> getFavoriteLabels(Context context) {
        if (favorites.isEmpty()) {
            // Returns null, not an empty list, when there are no favorites.
            return null;
        }

        ArrayList<String> labels = new ArrayList<>();

        HashMap<Integer, Station> stations = StationRepository.getStations(context);

        for (final Integer code : favorites) {
            Station station = stations.get(code);
            // A code with no known station keeps an empty name, e.g. "123 - ".
            labels.add(code + " - " + (station == null ? "" : station.getName()));
        }

        // The sort compares text, so "100 - A" comes before "21 - B".
        Collections.sort(labels);

        return labels;
    }

    boolean isFavorite(int code) {
        return favorites.contains(code);
    }

    void removeFavorite(Context context, int stationCode) {
        // Saves and shows the toast even when the code was not a favorite.
        favorites.remove(stationCode);
        save(context);

        Toast.makeText(context, R.string.removed_from_favorites, Toast.LENGTH_SHORT).show();
    }
}
