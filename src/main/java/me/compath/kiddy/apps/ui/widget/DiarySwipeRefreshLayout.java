package me.compath.kiddy.apps.ui.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

import me.compath.kiddy.apps.ui.fragment.DiaryFragment;

/**
 * Pull-to-refresh around the diary pager. The pager is not the scrolling view, so the refresh
 * starts only when the current month page's scroll view is at its top.
 */
public class DiarySwipeRefreshLayout extends SwipeRefreshLayout {

    private DiaryFragment diaryFragment;

    public DiarySwipeRefreshLayout(Context context) {
        super(context);
    }

    public DiarySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDiaryFragment(DiaryFragment fragment) {
        this.diaryFragment = fragment;
    }

    @Override
    public boolean canChildScrollUp() {
        if (diaryFragment != null) {
            View target = diaryFragment.getCurrentRefreshTargetView();
            if (target != null) {
                return target.canScrollVertically(-1);
            }
        }
        return super.canChildScrollUp();
    }
}
