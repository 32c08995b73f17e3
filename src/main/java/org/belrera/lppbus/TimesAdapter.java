/*
 * Shows a station's departures as a list in one of two modes. By default each row is one route and
 * trip: the route name is on the left, and the trip name sits above the comma-separated times on
 * the right. In time mode each row is one departure time listing every route leaving then. The
 * mode also sets the view type, so each mode inflates its own layout and holders from the other
 * layout are not reused. setGroups must run before setByTime, which reads the groups to build the
 * time rows.
 */
package org.belrera.lppbus;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bus.times.model.Departure;
import bus.times.model.RouteTimes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TimesAdapter extends RecyclerView.Adapter<TimesAdapter.TimeViewHolder> {

    static class TimeViewHolder extends RecyclerView.ViewHolder {
        final TextView leftView;
        final TextView rightView;

        TimeViewHolder(View itemView) {
            super(itemView);

            leftView = itemView.findViewById(R.id.levo);
            rightView = itemView.findViewById(R.id.desno);
        }
    }

    private final SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm");

    private List<RouteTimes> groups;

    /**
     * Built only in setByTime, so new groups reach time mode only after setByTime runs again.
     */
    private ArrayList<Pair<String, CharSequence>> timeEntries;
    private boolean byTime;

    @Override
    public void onBindViewHolder(TimeViewHolder holder, int position) {
        if (byTime) {
            Pair<String, CharSequence> item = timeEntries.get(position);

            holder.leftView.setText(item.first);
            holder.rightView.setText(item.second);
        } else {
            RouteTimes group = groups.get(position);

            holder.leftView.setText(group.getRouteName());

            CharSequence headsign = group.getTripName();

            // For example, trip "Center" with 7:05 and 7:20, the second with the depot flag, gives
            // "Center\n7:05, 7:20G".
            SpannableStringBuilder timesBuilder = new SpannableStringBuilder(headsign);
            timesBuilder.append('\n');

            boolean first = true;
            for (Departure time : group.getDepartures()) {
                if (first) {
                    first = false;
                } else {
                    timesBuilder.append(", ");
                }

                int start = timesBuilder.length();
                timesBuilder.append(timeFormat.format(new Date(time.getTime())));
                if (time.isDepot()) {
                    timesBuilder.append('G');
                    // A small superscript G marks a departure with the depot flag. The exclusive
                    // end keeps the ", " appended next out of these spans.
                    timesBuilder.setSpan(new SuperscriptSpan(), timesBuilder.length() - 1, timesBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    timesBuilder.setSpan(new RelativeSizeSpan(0.75f), timesBuilder.length() - 1, timesBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }

                if (time.getType() == 2) {
                    // Times of type 2 turn red, including the G.
                    timesBuilder.setSpan(new ForegroundColorSpan(Color.RED), start, timesBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }

            holder.rightView.setText(timesBuilder);
        }
    }

    @Override
    public TimeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 is the default mode, and any other value inflates the time layout. Both
        // layouts must contain the levo and desno views.
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType == 0 ? R.layout.times_item : R.layout.times_item_bytime, parent, false);
        return new TimeViewHolder(v);
    }

    public void setGroups(List<RouteTimes> groups) {
        this.groups = groups;
        notifyDataSetChanged();
    }

    void setByTime(boolean byTime) {
        this.byTime = byTime;

        // The map is keyed by epoch milliseconds, so rows come out in ascending time and
        // departures at the same instant share one row, one route per line.
        TreeMap<Long, SpannableStringBuilder> byTimeMap = new TreeMap<>();

        for (final RouteTimes group : groups) {
            for (final Departure time : group.getDepartures()) {
                SpannableStringBuilder builder = byTimeMap.get(time.getTime());
                if (builder == null) {
                    builder = new SpannableStringBuilder();
                    byTimeMap.put(time.getTime(), builder);
                } else {
                    builder.append('\n');
                }

                int start = builder.length();
                builder.append(group.getRouteName());

                if (time.isDepot()) {
                    builder.append('G');
                    builder.setSpan(new SuperscriptSpan(), builder.length() - 1, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new RelativeSizeSpan(0.75f), builder.length() - 1, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }

                builder.append(' ');
                int end = builder.length();

                // Bold covers the route name, any G and the trailing space, but not the trip name.
                builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                builder.append(group.getTripName());
            }
        }

        timeEntries = new ArrayList<>();

        for (Map.Entry<Long, SpannableStringBuilder> entry : byTimeMap.entrySet()) {
            timeEntries.add(Pair.create(timeFormat.format(new Date(entry.getKey())), entry.getValue()));
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A mode whose data has not been set yet shows no rows.
        return byTime ? (timeEntries != null ? timeEntries.size() : 0) : (groups != null ? groups.size() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return byTime ? 1 : 0;
    }
}
