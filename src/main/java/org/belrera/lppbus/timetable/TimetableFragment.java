/*
 * Builds the scrolling timetable for one day type of a station, chosen by the section argument (0
 * workdays, 1 Saturday, 2 Sunday), which indexes dayCodes. onCreateView queries the bundled
 * database for each row matching the intent's station code and that day code. For each row it adds
 * a small clickable label near the top, plus a large header and a TimetableListView of that row's
 * times at the bottom. Tapping a label scrolls the ScrollView to its header, and isAtTop lets the
 * hosting activity reset that scroll on back.
 */
package org.belrera.lppbus.timetable;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.belrera.lppbus.R;

public class TimetableFragment extends Fragment {
    private int section;
    private ScrollView scrollView;

    // Day codes in the database for workdays, saturdays and sundays.
    private static final int[] dayCodes = {1, 6, 0};

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static TimetableFragment newInstance(int sectionNumber) {
        TimetableFragment fragment = new TimetableFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Has a side effect: when the view is scrolled, it starts a smooth scroll to the top and
     * returns false. Before the view exists, it returns true.
     */
    public boolean isAtTop() {
        if (scrollView != null && scrollView.getScrollY() != 0) {
            scrollView.smoothScrollTo(0, 0);
            return false;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fragment falls back to section 0, the workday code.
        section = 0;
        if (getArguments() != null)
            section = getArguments().getInt("section_number");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_table, container, false);
        LinearLayout linearLayout = rootView.findViewById(R.id.layout);
        scrollView = rootView.findViewById(R.id.scroll);

        Intent intent = getActivity().getIntent();
        int stationCode = intent.getIntExtra("stationCode", 0);

        // Read times from database.
        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());

        // Try-with-resources closes both the cursor and the database once the views are built.
        // Rows come ordered by rnumber, then by name.
        try (SQLiteDatabase db = dbHelper.getReadableDatabase()) {
            try (Cursor cursor = db.query("voznired",
                    new String[]{"name", "time"},
                    "stop_code=? AND day=?",
                    new String[]{Integer.toString(stationCode), Integer.toString(dayCodes[section])},
                    null,
                    null,
                    "rnumber,name")) {
                TextView tv;
                ListView lv;

                LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // These margins are in pixels, while the text sizes below use dip; one params
                // object is shared by every header.
                headerParams.setMargins(0, 100, 0, 20);

                LinearLayout.LayoutParams indexParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                indexParams.setMargins(10, 25, 10, 25);

                // Labels are inserted at 1, 2, and so on in query order, so they stay together
                // after the layout's first child and ahead of every appended header. This needs
                // the layout to hold at least one child already.
                int i = 1;
                while (cursor.moveToNext()) {
                    tv = new TextView(getActivity());
                    tv.setText(cursor.getString(0));
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    tv.setLayoutParams(indexParams);
                    linearLayout.addView(tv, i);

                    final TextView header = new TextView(getActivity());
                    header.setText(cursor.getString(0));
                    header.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
                    header.setTypeface(Typeface.DEFAULT_BOLD);
                    header.setLayoutParams(headerParams);
                    linearLayout.addView(header);

                    lv = new TimetableListView(getActivity(), cursor.getString(1));
                    linearLayout.addView(lv);

                    // The header's position is read only at click time, after layout has placed
                    // it.
                    tv.setOnClickListener(v -> scrollToView(header, v));

                    i++;
                }
            }
        }

        return rootView;
    }

    private void scrollToView(final TextView tv, final View view) {
        scrollView.smoothScrollTo(0, (int) tv.getY());
    }
}
