package org.belrera.lppbus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Lazily loaded, process-wide map from station code to Station, read once from a raw resource.
 */
public final class StationRepository {

    @SuppressLint("UseSparseArrays")
    private final HashMap<Integer, Station> stations = new HashMap<>();

    private static StationRepository instance;

    private StationRepository(Context context) {
        ObjectInputStream in = null;

        try {
            in = new ObjectInputStream(context.getResources().openRawResource(R.raw.rd));
            // a leading long header, then station records up to the end
            in.readLong();

            while (in.available() > 0) {
                // Each record is key, name, latitude, longitude, rotation, and the reads must stay in
                // this order. An error stops loading and keeps the stations already read.
                stations.put(in.readInt(), new Station((String) in.readObject(), in.readDouble(), in.readDouble(), in.readInt()));
            }
        } catch (Exception x) {
            Log.w("BUS", x);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException x) {
                    Log.w("BUS", x);
                }
            }
        }
    }

    public static HashMap<Integer, Station> getStations(Context context) {
        synchronized (StationRepository.class) {
            if (instance == null) {
                instance = new StationRepository(context);
            }

            // Callers get the shared map itself, not a copy.
            return instance.stations;
        }
    }
}
