/*
 * A two-tab header that slides vertically above a ViewPager. Each tab's list reports a y position
 * through moveToYCoordinate, which stores it and sets the header's y at once. Page changes replay
 * the stored y of the tab being shown with a 50 ms animation. The stored positions sit in a static
 * array, so every header instance shares them. setViewPager must run before any page callback,
 * since those read viewPager.
 */
package me.compath.kiddy.apps.ui.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;

import me.compath.kiddy.R;

public class ChildPagerHeader extends RelativeLayout implements
		ViewPager.OnPageChangeListener {

	public static final int TAB_INDEX_FIRST = 0;
	public static final int TAB_INDEX_SECOND = 1;

	private static final int TAB_COUNT = 2;
	/**
	 * Indexed by tab, so the valid indices are 0 and 1; any other index throws.
	 */
	private static final float[] Y_COORDINATE = new float[TAB_COUNT];

	private ViewPager viewPager;

	public ChildPagerHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Clears the content scroll and puts the header back at y 0, recorded for the first tab only.
	 */
	public void reset() {
		scrollTo(0, 0);
		moveToYCoordinate(0, 0);
	}

	public void storeYCoordinate(int tabIndex, float y) {
		Y_COORDINATE[tabIndex] = y;
	}

	/**
	 * Animates the view's y property to the stored value over duration milliseconds, easing in and
	 * out. A duration of 0 jumps there.
	 */
	public void restoreYCoordinate(int duration, int tabIndex) {
		float storedYCoordinate = getStoredYCoordinateForTab(tabIndex);
		Interpolator interpolator = AnimationUtils.loadInterpolator(
				this.getContext(), android.R.anim.accelerate_decelerate_interpolator);
		ObjectAnimator animator = ObjectAnimator.ofFloat(this, "y", storedYCoordinate);
		animator.setInterpolator(interpolator);
		animator.setDuration(duration);
		animator.start();
	}

	public void moveToYCoordinate(int tabIndex, float y) {
		this.storeYCoordinate(tabIndex, y);
		this.restoreYCoordinate(0, tabIndex);
	}

	public float getStoredYCoordinateForTab(int tabIndex) {
		return Y_COORDINATE[tabIndex];
	}

	public int getAllowedVerticalScrollLength() {
		return getHeight();
	}

	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		viewPager.setOnPageChangeListener(this);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Starting a drag on the first tab hides the popup inside the pager. Starting one on the
		// second tab moves the header toward the first tab's stored position. When the pager
		// settles while on the second tab, that tab's position is restored.
		if (state == ViewPager.SCROLL_STATE_DRAGGING) {
			if (viewPager.getCurrentItem() == TAB_INDEX_FIRST) {
				viewPager.findViewById(R.id.child_profile_popup).setVisibility(View.GONE);
			} else if (TAB_INDEX_SECOND == viewPager.getCurrentItem()) {
				restoreYCoordinate(50, TAB_INDEX_FIRST);
			}
		} else if (state == ViewPager.SCROLL_STATE_SETTLING) {
			if (TAB_INDEX_SECOND == viewPager.getCurrentItem()) {
				restoreYCoordinate(50, TAB_INDEX_SECOND);
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		// Keeps the header's content unscrolled while pages move, unless a fake drag is running.
		if (!viewPager.isFakeDragging()) {
			scrollTo(0, 0);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// position is used directly as a tab index, so the pager can hold at most two pages.
		restoreYCoordinate(50, position);
	}
}
