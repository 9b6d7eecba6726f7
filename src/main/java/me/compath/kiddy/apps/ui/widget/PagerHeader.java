/*
 * Header above a ViewPager that slides up and down by animating its y property. moveToYCoordinate
 * animates toward the negative of its argument, so a larger value moves the header further up, and
 * speed is the duration in milliseconds. When a page drag starts, or a page is selected, the
 * header slides back to y 0 over 50 ms.
 */
package me.compath.kiddy.apps.ui.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

public class PagerHeader extends LinearLayout implements ViewPager.OnPageChangeListener {

    public PagerHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void reset() {
        scrollTo(0, 0);
        moveToYCoordinate(0, 0);
    }

    /**
     * Example: moveToYCoordinate(50, 30) animates y to -30 over 50 ms. A speed of 0 gives a
     * zero-length animation, which sets the value at once.
     */
    public void moveToYCoordinate(int speed, float y) {
        Interpolator interpolator = AnimationUtils.loadInterpolator(getContext(),
                                        android.R.anim.accelerate_decelerate_interpolator);
        ObjectAnimator animator = ObjectAnimator.ofFloat(PagerHeader.this, "y", -y);
        animator.setInterpolator(interpolator);
        animator.setDuration(speed);
        animator.start();
    }

    /**
     * Returns the header's full height as the distance it may be moved.
     */
    public int getAllowedVerticalScrollLength() {
        return getHeight();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if(state == ViewPager.SCROLL_STATE_DRAGGING) {
            moveToYCoordinate(50, 0);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        moveToYCoordinate(50, 0);
    }
}
