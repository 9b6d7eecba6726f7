/*
 * ListView that tells an OverScrollListener when the user pulls past its top or bottom edge.
 * prepareOverScroll stores the listener and a height, and overScrollBy passes that height in place
 * of the caller's maxOverScrollY, so the list can be pulled that far. onOverScrolled remembers
 * whether the previous call was clamped vertically. On the next call it fires the listener once,
 * with isTop true for a negative scrollY.
 */
package me.compath.kiddy.apps.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class MypocketListView extends ListView {

    private OverScrollListener listener = null;
    private int overScrollHeight = 0;
    private boolean needAction = false;

    public MypocketListView(Context context) {
        super(context);
    }

    public MypocketListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MypocketListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void prepareOverScroll( OverScrollListener _listener, int height ) {
        listener = _listener;
        overScrollHeight = height;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

        // Fires only if the previous call was clamped and the offset is not the full height.
        // Example: overScrollHeight 100, previous call clamped, scrollY now -40, so abs is 40, not
        // 100, and the listener gets isTop true. At scrollY -100 nothing fires.
        if ( needAction && Math.abs(scrollY) != overScrollHeight ) {
            if (listener != null) listener.onOverScrolled(this, scrollY < 0);
            needAction = false;
        }
        // Set after the check, so the next call tests this call's clamping.
        needAction = clampedY;
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
                int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
                boolean isTouchEvent) {
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                                  maxOverScrollX, overScrollHeight, isTouchEvent);

    }

    /**
     * Clearing needAction after the jump keeps the move to the top from firing the listener on the
     * next overscroll.
     */
    public void scrollToTop() {
        overScrollBy(0, 0, 0, 0, 0, 0, 0, overScrollHeight, false);
        setSelection(0);
        needAction = false;
    }

    public interface OverScrollListener {
        public void onOverScrolled( MypocketListView view, boolean isTop );
    }

}
