/*
 * Pages through photo entries, one fragment per entry, and maps between page positions and
 * calendar days. Entries are kept in prev, current and next lists, each with a per-day map keyed
 * by a yyyyMMdd string. composite() joins them in that order into compositeList and compositeMap,
 * which every position and day lookup reads. setEntries clears all of them, loads the input into
 * the current pair, recomposes and notifies the pager.
 */
package me.compath.kiddy.apps.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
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
import me.compath.kiddy.apps.ui.fragment.GalleryFragment;

import org.apache.commons.collections.CollectionUtils;

public class GalleryPagerAdapter extends FragmentStatePagerAdapter {

	@SuppressWarnings("unused")
	private static final String TAG = GalleryPagerAdapter.class.getCanonicalName();
	/**
	 * Day key for the maps; grouping in convert and lookup in getEntriesAt must use this same
	 * format.
	 */
	private static final DateFormat SDF = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

	/**
	 * Maps an entry id to the fragment created in getItem; the entry is removed in destroyItem.
	 */
	private Map<Long, GalleryFragment> fragments = new WeakHashMap<Long, GalleryFragment>();

	private List<Entry> compositeList = new ArrayList<Entry>();
	private List<Entry> currentList = new ArrayList<Entry>();
	private List<Entry> prevList = new ArrayList<Entry>();
	private List<Entry> nextList = new ArrayList<Entry>();

	private Map<String, List<Entry>> compositeMap = new HashMap<String, List<Entry>>();
	private Map<String, List<Entry>> currentMap = new HashMap<String, List<Entry>>();
	private Map<String, List<Entry>> prevMap = new HashMap<String, List<Entry>>();
	private Map<String, List<Entry>> nextMap = new HashMap<String, List<Entry>>();

	/**
	 * Both start true and are only read here.
	 */
	private boolean hasMorePrev = true;
	private boolean hasMoreNext = true;
	private Calendar minBoundary;
	private Calendar maxBoundary;

	public GalleryPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	/*
	 * GalleryFragment의 entry 갱신을 위해서 instantiateItem() 오버라이드함._id가 현재랑 다르면
	 * 새로운 entry로 세팅해준다.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// super may hand back a fragment kept from an earlier page at this position; if it holds a
		// different entry, compared by id, it is given the entry now at this position.
		GalleryFragment fragment = (GalleryFragment) super.instantiateItem(container, position);
		Entry entry = getEntryAt(position);
		if (fragment.getEntry() != null && entry.getId() == fragment.getEntry().getId()) {
			// pass
		} else {
			fragment.setEntry(getEntryAt(position));
		}
		return fragment;
	}

	@Override
	public Fragment getItem(int position) {
		Entry entry = compositeList.get(position);
		GalleryFragment fragment = GalleryFragment.getInstance(entry);

		this.fragments.put(entry.getId(), fragment);

		return fragment;
	}

	@Override
	public int getCount() {
		return compositeList.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// Tells the pager no page keeps its position, so after notifyDataSetChanged every page is
		// destroyed and rebuilt from the current lists.
		return PagerAdapter.POSITION_NONE;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		// The position may be stale after the list was replaced, so the entry is taken from the
		// page's fragment.
		Entry entry = ((GalleryFragment) object).getEntry();
		this.fragments.remove(entry.getId());
	}

	/*****************************************
	 * utils
	 *****************************************/

	/**
	 * 특정 날짜 기준 position 찾기
	 */
	public int getItemPosition(Calendar date, int positionOfDay) {
		// Returns -1 when the day has no entries; otherwise clamps positionOfDay into range, e.g.
		// a day with 3 entries maps 5 to 2 and -1 to 0, then finds that entry's page.
		List<Entry> list = getEntriesAt(date);

		if (CollectionUtils.isEmpty(list)) {
			return -1;
		}

		if (positionOfDay < 0) {
			positionOfDay = 0;
		} else if (list.size() <= positionOfDay) {
			positionOfDay = list.size() - 1;
		} else {
			// pass
		}

		Entry entry = list.get(positionOfDay);
		// indexOf relies on Entry equality.
		return compositeList.indexOf(entry);
	}

	/**
	 * 해당 날짜의 Entry 갯수
	 */
	public int getCountOfDay(Calendar date) {
		List<Entry> list = getEntriesAt(date);

		if (CollectionUtils.isEmpty(list)) {
			return 0;
		}

		return list.size();
	}

	/**
	 * Counts entries on a postcard in the same year and month; Calendar.MONTH is zero-based, but
	 * both sides of the comparison use it.
	 */
	public int getStampCountOfMonth(Calendar date) {
		int year = date.get(Calendar.YEAR);
		int month = date.get(Calendar.MONTH);

		int count = 0;

		for (Entry entry : compositeList) {
			Calendar cal = entry.getTakenAt();
			if (cal.get(Calendar.YEAR) == year && cal.get(Calendar.MONTH) == month && entry.isOnPostcard()) {
				count++;
			}
		}

		return count;
	}

	public int getItemPositionOfDay(int position) {
		Entry entry = compositeList.get(position);
		// The result is the entry's index within its own day's list.
		List<Entry> list = getEntriesAt(entry.getTakenAt());

		return list.indexOf(entry);
	}

	public Entry getEntryAt(int position) {
		return compositeList.get(position);
	}

	public List<Entry> getEntriesAt(Calendar date) {
		String key = SDF.format(date.getTime());
		// Returns null when no entry falls on that day; getItemPosition and getCountOfDay treat
		// that as empty.
		return this.compositeMap.get(key);
	}

	public int getEntryPosition(Entry entry) {
		return this.compositeList.indexOf(entry);
	}

	/*****************************************
	 * setters / getters
	 *****************************************/

	public void setEntries(List<Entry> entries) {
		// Both branches recompose, so an empty or null list leaves the pager empty with null
		// boundaries.
		clear();

		if (CollectionUtils.isEmpty(entries)) {
			composite();
			this.notifyDataSetChanged();
		} else {
			convert(entries, this.currentList, this.currentMap);
			composite();
			this.notifyDataSetChanged();
		}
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

	/*****************************************
	 * private
	 *****************************************/

	private void convert(List<Entry> src, List<Entry> list, Map<String, List<Entry>> map) {
		// Entries keep their input order, both overall and within each day's list.
		list.clear();
		map.clear();

		list.addAll(src);

		String key = null;
		for (Entry entry : list) {
			key = SDF.format(entry.getTakenAt().getTime());
			List<Entry> daily = map.get(key);

			if (daily == null) {
				daily = new ArrayList<Entry>();
				map.put(key, daily);
			}

			daily.add(entry);
		}
	}

	private void composite() {
		this.compositeList.clear();
		this.compositeList.addAll(this.prevList);
		this.compositeList.addAll(this.currentList);
		this.compositeList.addAll(this.nextList);

		if (CollectionUtils.isEmpty(this.compositeList)) {
			this.minBoundary = null;
			this.maxBoundary = null;
		} else {
			// Boundaries are the taken-at times of the first and last entries, which are the
			// oldest and newest only if the lists are in ascending order.
			this.minBoundary = this.compositeList.get(0).getTakenAt();
			this.maxBoundary = this.compositeList.get(this.compositeList.size() - 1).getTakenAt();
		}

		this.compositeMap.clear();
		// putAll replaces by key, so if a day appears in more than one map, the later of prev,
		// current and next wins.
		this.compositeMap.putAll(this.prevMap);
		this.compositeMap.putAll(this.currentMap);
		this.compositeMap.putAll(this.nextMap);
	}

	private void clear() {
		this.compositeList.clear();
		this.currentList.clear();
		this.prevList.clear();
		this.nextList.clear();

		this.compositeMap.clear();
		this.currentMap.clear();
		this.prevMap.clear();
		this.nextMap.clear();
	}

}
