/*
 * Turns a brace-wrapped, comma-separated list of hour:minute times into a two-column list, with
 * one row per hour and that hour's minutes joined by commas. Hours are ordered numerically, and
 * the list measures itself at full height so it can sit inside an outer scroll view.
 */
package org.belrera.lppbus.timetable;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.belrera.lppbus.R;

/**
 * Built only in code from a times string, so it has no constructor for XML inflation.
 */
@SuppressLint("ViewConstructor")
public class TimetableListView extends ListView {

    public TimetableListView(final Context context, String times) {
        super(context);

        // The TreeMap sorts hours by their number, so "7" comes before "10".
        TreeMap<String, StringBuilder> table = new TreeMap<>((a, b) -> Integer.compare(Integer.parseInt(a), Integer.parseInt(b)));

        // Preprocess times.
        times = times.replaceAll("[{}]", "");

        // Parse times.
        for (String time: times.split(",")) {
            // Each entry must be hour:minute with no spaces, or parseInt or parts[1] throws. For
            // example, "{7:05,7:35,10:15}" gives a row for hour 7 with "05, 35" and a row for hour
            // 10 with "15".
            String[] parts = time.split(":");
            StringBuilder builder = table.get(parts[0]);
            if (builder == null) {
                builder = new StringBuilder();
                table.put(parts[0], builder);
            }
            else
                builder.append(", ");
            builder.append(parts[1]);
        }

        // Convert data to adapter data.
        List<Map<String, String>> data = new ArrayList<>();
        for (Map.Entry<String, StringBuilder> entry : table.entrySet()) {
            Map<String, String> item = new HashMap<>();
            item.put("l", entry.getKey());
            item.put("r", entry.getValue().toString());
            data.add(item);
        }
        SimpleAdapter adapter = new SimpleAdapter(
                context,
                data,
                R.layout.times_item,
                new String[]{"l","r"},
                new int[]{R.id.levo, R.id.desno});
        setAdapter(adapter);
    }

    @Override
    public void onMeasure(int w, int h) {
        // Let the list take its full height so it does not scroll by itself.
        super.onMeasure(w, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
