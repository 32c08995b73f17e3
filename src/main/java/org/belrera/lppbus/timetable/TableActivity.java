/*
 * Shows one station's timetable as three swipeable tabs for workdays, Saturdays and Sundays,
 * opening on the tab for today's weekday. The station code comes from the launching intent, which
 * each tab's fragment also reads, and a positive code is logged as an analytics content selection.
 * A back press is first offered to the selected timetable fragment, so it can scroll to the top
 * before the activity closes.
 */
package org.belrera.lppbus.timetable;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.threeten.bp.LocalDate;

import org.belrera.lppbus.BaseActivity;
import org.belrera.lppbus.R;

public class TableActivity extends BaseActivity {
    private TabLayout tabLayout;
    private TimetablePagerAdapter pagerAdapter;

    @Override
    public void onBackPressed() {
        // getItem returns the fragment the adapter keeps for that position. isAtTop scrolls a
        // scrolled view up and returns false, so the first back press scrolls up and a later one
        // leaves.
        Fragment tableFragment = pagerAdapter.getItem(tabLayout.getSelectedTabPosition());
        if (!(tableFragment instanceof TimetableFragment) || ((TimetableFragment) tableFragment).isAtTop())
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        setContentView(R.layout.activity_table);

        // A missing extra gives 0, which skips the analytics event.
        int stationCode = getIntent().getIntExtra("stationCode", 0);
        if (stationCode > 0) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Integer.toString(stationCode));
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "timetable");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }

        pagerAdapter = new TimetablePagerAdapter(this, getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Switch to a sat or sun tab, if applicable.
        switch (LocalDate.now().getDayOfWeek()) {
            case SATURDAY:
                viewPager.setCurrentItem(1);
                break;
            case SUNDAY:
                viewPager.setCurrentItem(2);
                break;
        }
    }
}
