/*
 * Feeds the timetable pager three pages, whose positions double as the fragments' section indexes,
 * with titles from string resources. Each page's fragment is created once and kept in an array, so
 * repeated getItem calls return the same instance. Only the visible page is resumed.
 */
package org.belrera.lppbus.timetable;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import org.belrera.lppbus.R;

public class TimetablePagerAdapter extends FragmentPagerAdapter {
    static final int[] tabTitles = {R.string.tab_text_wd,
            R.string.tab_text_sat,
            R.string.tab_text_sun};

    private final Context context;

    /**
     * Sized to match tabTitles, whose length sets getCount.
     */
    private final Fragment[] fragments = new Fragment[3];

    public TimetablePagerAdapter(Context context, FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
    }

    @Override
    public int getCount() {
        return tabTitles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getResources().getString(tabTitles[position]);
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        if (fragments[position] == null)
            fragments[position] = TimetableFragment.newInstance(position);
        return fragments[position];
    }
}
