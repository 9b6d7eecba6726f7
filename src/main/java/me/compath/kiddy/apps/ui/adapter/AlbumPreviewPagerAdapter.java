/*
 * Pages album preview fragments, one per entry in currentList, which setEntries replaces
 * wholesale. Because getItemPosition always answers POSITION_NONE, every notifyDataSetChanged
 * makes the pager drop and recreate its pages instead of matching old fragments to new positions.
 * Live fragments are tracked by entry id: getItem adds them and destroyItem removes them.
 */
package me.compath.kiddy.apps.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import me.compath.kiddy.apps.model.Entry;
import me.compath.kiddy.apps.ui.fragment.AlbumPreviewFragment;

import org.apache.commons.collections.CollectionUtils;

public class AlbumPreviewPagerAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = AlbumPreviewPagerAdapter.class.getCanonicalName();

    /**
     * Weak-keyed map from entry id to the fragment built for it; an entry leaves when destroyItem
     * removes it or its key is collected.
     */
    private Map<Long, AlbumPreviewFragment> fragments = new WeakHashMap<>();

    private List<Entry> currentList = new ArrayList<>();

    private boolean hasMorePrev = true;

    private boolean hasMoreNext = true;

    public AlbumPreviewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Entry entry = currentList.get(position);
        // A new fragment is made on each call, and the map entry for the same id is overwritten.
        AlbumPreviewFragment fragment = AlbumPreviewFragment.getInstance(entry);
        fragments.put(entry.getId(), fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // the position may be stale after the list was replaced by a shorter one
        if (position < currentList.size()) {
            Entry entry = currentList.get(position);
            fragments.remove(entry.getId());
        }

    }

    public void setEntries(List<Entry> entries) {

        currentList.clear();

        // Null or empty input still notifies, so the pager shows zero pages rather than stale
        // ones.
        if (CollectionUtils.isEmpty(entries)) {
            notifyDataSetChanged();
            return;
        }

        currentList.addAll(entries);

        notifyDataSetChanged();
    }

    public boolean hasMorePrev() {
        return hasMorePrev;
    }

    public boolean hasMoreNext() {
        return hasMoreNext;
    }
}
