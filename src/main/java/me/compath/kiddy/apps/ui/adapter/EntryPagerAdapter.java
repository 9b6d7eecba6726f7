/*
 * Pages entry fragments over compositeList, which joins prevList, currentList and nextList, and
 * keeps compositeMap grouping those entries by day key so calendar lookups can find a day's
 * entries and their pager positions. setEntries resets every list and map and fills only the
 * current pair through convert. It then rebuilds the composite pair and its boundaries with
 * composite before notifying. Because getItemPosition answers POSITION_NONE, each notify recreates
 * pages, and instantiateItem rebinds a returned fragment whose entry id differs from the one at
 * its position.
 */
package me.compath.kiddy.apps.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import me.compath.kiddy.apps.model.Entry;
import me.compath.kiddy.apps.ui.fragment.EntryFragment;

import org.apache.commons.collections.CollectionUtils;

public class EntryPagerAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = EntryPagerAdapter.class.getCanonicalName();
    /**
     * Shared day-key format; convert and getEntriesAt both use it, so keys match only for the same
     * calendar day.
     */
    private static final DateFormat SDF = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

    private Map<Long, EntryFragment> fragments = new WeakHashMap<>();

    private Calendar minBoundary;

    private Calendar maxBoundary;

    /**
     * Pager order is prev, then current, then next; positions index into this list.
     */
    private List<Entry> compositeList = new ArrayList<>();

    private List<Entry> currentList = new ArrayList<>();

    private List<Entry> prevList = new ArrayList<>();

    private List<Entry> nextList = new ArrayList<>();

    /**
     * Day key to that day's entries, merged from the three maps below.
     */
    private Map<String, List<Entry>> compositeMap = new HashMap<>();

    private Map<String, List<Entry>> currentMap = new HashMap<>();

    private Map<String, List<Entry>> prevMap = new HashMap<>();

    private Map<String, List<Entry>> nextMap = new HashMap<>();

    private boolean hasMorePrev = true;

    private boolean hasMoreNext = true;

    public EntryPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may hand back an existing or restored fragment, so its entry is replaced
        // when the ids disagree.
        EntryFragment fragment = (EntryFragment) super.instantiateItem(container, position);

        Entry entry = getEntryAt(position);
        if (fragment.getEntry() == null || entry.getId() != fragment.getEntry().getId()) {
            fragment.setEntry(getEntryAt(position));
        }
        // With 5 entries, position 0 gets no previous page and position 4 no next page.
        fragment.setHasPrev(position != 0);
        fragment.setHasNext(position != compositeList.size() - 1);

        return fragment;
    }

    @Override
    public Fragment getItem(int position) {
        Entry entry = compositeList.get(position);
        EntryFragment fragment = EntryFragment.getInstance(entry);
        fragments.put(entry.getId(), fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        return compositeList.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // the position may be stale after the list was replaced by a shorter one
        if (position < compositeList.size()) {
            Entry entry = compositeList.get(position);
            fragments.remove(entry.getId());
        }

    }

    public int getItemPosition(Calendar date, int positionOfDay) {
        List<Entry> list = getEntriesAt(date);
        if (CollectionUtils.isEmpty(list)) {
            return -1;
        } else {
            // positionOfDay is clamped into the day's list: with 3 entries, 5 becomes 2 and -1
            // becomes 0. Returns -1 when the day has no entries.
            if (positionOfDay < 0) {
                positionOfDay = 0;
            } else if (list.size() <= positionOfDay) {
                positionOfDay = list.size() - 1;
            }
            Entry entry = list.get(positionOfDay);
            // indexOf relies on Entry equality to find the same entry in the composite list.
            return compositeList.indexOf(entry);
        }
    }

    public int getCountOfDay(Calendar date) {
        List<Entry> list = getEntriesAt(date);
        return CollectionUtils.isEmpty(list) ? 0 : list.size();
    }

    public int getStampCountOfMonth(Calendar date) {

        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH);

        // Scans every loaded entry, counting those from the same year and month that are on a
        // postcard.
        int count = 0;
        for (Entry entry : compositeList) {
            Calendar c = entry.getTakenAt();
            if (c.get(Calendar.YEAR) != year) {
                continue;
            }
            if (c.get(Calendar.MONTH) != month) {
                continue;
            }
            if (entry.isOnPostcard()) {
                count++;
            }
        }
        return count;
    }

    public int getItemPositionOfDay(int position) {
        Entry entry = compositeList.get(position);
        List<Entry> list = getEntriesAt(entry.getTakenAt());
        // Index within the entry's own day, found through its taken-at day key.
        return list.indexOf(entry);
    }

    public Entry getEntryAt(int position) {
        return compositeList.get(position);
    }

    public List<Entry> getEntriesAt(Calendar date) {
        String key = SDF.format(date.getTime());
        // Null when no loaded entry falls on that day.
        return compositeMap.get(key);
    }

    public int getEntryPosition(Entry entry) {
        return compositeList.indexOf(entry);
    }

    public void setEntries(List<Entry> entries) {

        clear();

        if (CollectionUtils.isEmpty(entries)) {
            // composite still runs so the boundaries become null and the composite map empties.
            composite();
            notifyDataSetChanged();
            return;
        }

        convert(entries, currentList, currentMap);

        composite();

        notifyDataSetChanged();

    }

    public Calendar getMinBoundary() {
        return minBoundary;
    }

    public Calendar getMaxBoundary() {
        return maxBoundary;
    }

    public boolean hasMorePrev() {
        return hasMorePrev;
    }

    public boolean hasMoreNext() {
        return hasMoreNext;
    }

    private void convert(List<Entry> src, List<Entry> list, Map<String, List<Entry>> map) {

        list.clear();
        map.clear();

        list.addAll(src);

        for (Entry entry : list) {
            // Entries keep their source order inside each day's list.
            String key = SDF.format(entry.getTakenAt().getTime());

            List<Entry> daily = map.get(key);
            if (daily == null) {
                daily = new ArrayList<>();
                map.put(key, daily);
            }

            daily.add(entry);
        }
    }

    private void composite() {

        compositeList.clear();
        compositeList.addAll(prevList);
        compositeList.addAll(currentList);
        compositeList.addAll(nextList);

        // Boundaries are simply the first and last entries' taken-at values, null when nothing is
        // loaded.
        if (CollectionUtils.isEmpty(compositeList)) {
            minBoundary = null;
            maxBoundary = null;
        } else {
            minBoundary = compositeList.get(0).getTakenAt();
            maxBoundary = compositeList.get(compositeList.size() - 1).getTakenAt();
        }

        compositeMap.clear();
        // putAll lets later maps win, so a day key present in several maps keeps only the last
        // one's list.
        compositeMap.putAll(prevMap);
        compositeMap.putAll(currentMap);
        compositeMap.putAll(nextMap);
    }

    private void clear() {
        compositeList.clear();
        currentList.clear();
        prevList.clear();
        nextList.clear();

        compositeMap.clear();
        currentMap.clear();
        prevMap.clear();
        nextMap.clear();
    }

}
