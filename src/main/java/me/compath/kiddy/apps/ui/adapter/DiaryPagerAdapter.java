/*
 * Pages a calendar fragment per month, with position 0 being the month of minDate, January 1970.
 * The page count is DateUtils.getEpochMonth of a date 100 years after construction, and
 * getItemPosition maps a date back through the same helper minus one.
 */
package me.compath.kiddy.apps.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.Calendar;

import me.compath.kiddy.apps.ui.fragment.DiaryCalendarFragment;
import me.compath.kiddy.apps.util.DateUtils;

public class DiaryPagerAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = DiaryPagerAdapter.class.getCanonicalName();
    private Calendar minDate;
    private Calendar maxDate;
    private int count;

    public DiaryPagerAdapter(FragmentManager fm) {
        super(fm);

        minDate = Calendar.getInstance();
        // set leaves the current time of day in place; only year, month and day change.
        minDate.set(1970, Calendar.JANUARY, 1);
        maxDate = Calendar.getInstance();
        maxDate.add(Calendar.YEAR, 100);

        count = DateUtils.getEpochMonth(maxDate);
    }

    @Override
    public Fragment getItem(int position) {
        Calendar date = getItemDate(position);
        return DiaryCalendarFragment.getInstance(date);
    }

    @Override
    public int getCount() {
        return count;
    }

    public Calendar getItemDate(int position) {
        Calendar date = Calendar.getInstance();
        // Works on a copy so adding months never moves minDate; position 13 gives February 1971.
        date.setTime(minDate.getTime());
        date.add(Calendar.MONTH, position);
        return date;
    }

    public int getItemPosition(Calendar date) {
        return DateUtils.getEpochMonth(date) - 1;
    }
}
