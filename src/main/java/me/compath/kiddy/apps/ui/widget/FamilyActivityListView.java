/*
 * A list view over family-activity items, with some items acting as section headers. It can find
 * the first real activity row below the top of the screen, find the row whose activity id is
 * nearest a given activity, and report that row's pixel offset. A scroll listener, installed by
 * every constructor through initView, fires the top listener whenever the list rests exactly at
 * its top and keeps isLastItemViewed current. Child views that register this list as their click
 * handler forward taps to performItemClick using the position stored in their tag.
 */
package me.compath.kiddy.apps.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

import me.compath.kiddy.apps.model.FamilyActivity;
import me.compath.kiddy.apps.ui.adapter.FamilyActivityListAdapter;
import me.compath.kiddy.apps.ui.list_view.PinnedSectionListView;

public class FamilyActivityListView extends PinnedSectionListView implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * Callback fired from onScroll each time the list is found resting exactly at its top, which
	 * can happen on many scroll events in a row.
	 */
	public interface OnListIsAtTopListener {
		public void onTop();
	}

	/**
	 * Starts true so a list that has not scrolled yet counts as showing its end;
	 * updateLastItemViewed refreshes it on every scroll event.
	 */
	private boolean isLastItemViewed = true;
	private OnListIsAtTopListener listIsAtTop;

	public FamilyActivityListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public FamilyActivityListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public boolean isLastItemViewed() {
		return isLastItemViewed;
	}

	public void setOnListIsAtTopListener(OnListIsAtTopListener listener) {
		listIsAtTop = listener;
	}

	/**
	 * Scans forward from the first visible row for the first non-section item; if none is found it
	 * returns the first visible position unchanged, which may be a header.
	 */
	public int retrieveFirstCellPosition() {
		int firstCellPosition = getFirstVisiblePosition();
		for (int pos = firstCellPosition; pos < getAdapter().getCount(); pos++) {
			FamilyActivityListAdapter.Item item = (FamilyActivityListAdapter.Item) getAdapter().getItem(pos);
			// section headers are not cells
			if (item != null && item.type != FamilyActivityListAdapter.Item.SECTION) {
				firstCellPosition = pos;
				break;
			}
		}
		return firstCellPosition;
	}

	/**
	 * Same scan as retrieveFirstCellPosition, returning that row's activity, or null when only
	 * headers or null items remain.
	 */
	public FamilyActivity retrieveFirstCellFamilyActivity() {
		FamilyActivity familyActivity = null;
		for (int pos = getFirstVisiblePosition(); pos < getAdapter().getCount(); pos++) {
			FamilyActivityListAdapter.Item item = (FamilyActivityListAdapter.Item) getAdapter().getItem(pos);
			if (item != null && item.type != FamilyActivityListAdapter.Item.SECTION) {
				familyActivity = item.familyActivity;
				break;
			}
		}
		return familyActivity;
	}

	/**
	 * Returns getCount() when the activity is null or no row carries an activity, so callers get
	 * an index past the last row.
	 */
	public int retrieveCellPositionByNearestFamilyActivity(FamilyActivity familyActivity) {
		int nearestPosition = getAdapter().getCount();
		if (familyActivity != null) {
			long nearestIdAbsDistance = Long.MAX_VALUE;
			for (int pos = 0; pos < getAdapter().getCount(); pos++) {
				FamilyActivityListAdapter.Item item = (FamilyActivityListAdapter.Item) getAdapter().getItem(pos);
				if (item != null && item.type != FamilyActivityListAdapter.Item.SECTION && item.familyActivity != null) {
					// Rows are scanned top to bottom, and the scan stops at the first row whose id
					// distance grows, so the result is the true nearest only when ids run in one
					// order down the list; with ids 30, 20, 10 and a target of 18, distances 12
					// then 2 then 8 stop the scan at 20.
					long idAbsDistance = Math.abs(item.familyActivity.getId() - familyActivity.getId());
					// stop once the id distance starts growing again
					if (idAbsDistance > nearestIdAbsDistance) {
						break;
					}
					nearestIdAbsDistance = idAbsDistance;
					nearestPosition = pos;
				}
			}
		}
		return nearestPosition;
	}

	public int retrieveCellYOffsetByNearestFamilyActivity(FamilyActivity familyActivity) {
		// The adapter position is turned into a child index by subtracting the first visible
		// position; if the row is off screen, getChildAt returns null and the offset falls back to
		// 0.
		View firstCell = getChildAt(retrieveCellPositionByNearestFamilyActivity(familyActivity) - getFirstVisiblePosition());
		return firstCell != null ? firstCell.getTop() : 0;
	}

	/**
	 * True only when row 0 is visible and its top edge sits at y = 0, so a partly scrolled first
	 * row does not count.
	 */
	private boolean shouldLoadNextActivity() {
		return (getFirstVisiblePosition() == 0 && getChildAt(0) != null && getChildAt(0).getTop() == 0);
	}

	private void updateLastItemViewed() {
		// The last two rows count as the end: with 10 items, a last visible position of 8 or 9
		// sets the flag, but 7 does not.
		boolean lastItemViewed = getCount() - 2 <= getLastVisiblePosition();
		boolean isChanged = (lastItemViewed != isLastItemViewed);
		isLastItemViewed = lastItemViewed;
		if (isChanged) {
			// Layout is requested only when the flag flips, not on every scroll event.
			requestLayout();
		}
	}

	private void initView() {
		setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (listIsAtTop != null && shouldLoadNextActivity()) {
					listIsAtTop.onTop();
				}
				updateLastItemViewed();
			}
		});
	}

	private void performClick(View v) {
		// The clicked view's tag must hold its adapter position as an Integer, and its view id is
		// passed as the item id; onLongClick returns true so a long press is consumed and no
		// separate click follows.
		int position = (Integer) v.getTag();
		performItemClick(v, position, v.getId());
	}

	@Override
	public void onClick(View v) {
		performClick(v);
	}

	@Override
	public boolean onLongClick(View v) {
		performClick(v);
		return true;
	}
}
