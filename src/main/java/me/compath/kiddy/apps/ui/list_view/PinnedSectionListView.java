package me.compath.kiddy.apps.ui.list_view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that keeps the section header of the rows at the top drawn over them. The adapter says
 * which view types are section headers; when the next header comes up it pushes the pinned one
 * out.
 */
public class PinnedSectionListView extends ListView {

    /**
     * Adapter of a PinnedSectionListView.
     */
    public interface PinnedSectionListAdapter extends ListAdapter {
        /**
         * True for the view types that stay pinned at the top.
         */
        boolean isItemViewTypePinned(int viewType);
    }

    /**
     * The header drawn at the top, its adapter position and how far the next header pushes it up.
     */
    private View pinnedView;
    private int pinnedPosition = -1;
    private int pinnedOffset;

    /**
     * Subclasses and callers set their scroll listener here; it is called after the pinned header
     * has been updated.
     */
    private OnScrollListener delegateOnScrollListener;

    private final OnScrollListener onScrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (delegateOnScrollListener != null) {
                delegateOnScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (delegateOnScrollListener != null) {
                delegateOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            updatePinnedSection(firstVisibleItem, visibleItemCount);
        }
    };

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(onScrollListener);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(onScrollListener);
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        // The list's own listener stays installed and passes every call on.
        delegateOnScrollListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        clearPinnedSection();
        super.setAdapter(adapter);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Data or size changes lay the list out again; the pinned header is rebuilt from the rows
        // now shown.
        clearPinnedSection();
        updatePinnedSection(getFirstVisiblePosition(), getChildCount());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (pinnedView != null) {
            canvas.save();
            canvas.translate(getListPaddingLeft(), getListPaddingTop() + pinnedOffset);
            drawChild(canvas, pinnedView, getDrawingTime());
            canvas.restore();
        }
    }

    private PinnedSectionListAdapter getPinnedAdapter() {
        ListAdapter adapter = getAdapter();
        // A header or footer view wraps the adapter.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof PinnedSectionListAdapter ? (PinnedSectionListAdapter) adapter : null;
    }

    private boolean isPinned(PinnedSectionListAdapter adapter, int position) {
        return position < adapter.getCount()
                && adapter.isItemViewTypePinned(adapter.getItemViewType(position));
    }

    private void updatePinnedSection(int firstVisibleItem, int visibleItemCount) {
        PinnedSectionListAdapter adapter = getPinnedAdapter();
        if (adapter == null || visibleItemCount == 0 || firstVisibleItem >= adapter.getCount()) {
            clearPinnedSection();
            return;
        }

        // A header that is itself first and fully in place needs no copy over it.
        View firstChild = getChildAt(0);
        if (isPinned(adapter, firstVisibleItem) && firstChild != null
                && firstChild.getTop() >= getListPaddingTop()) {
            clearPinnedSection();
            return;
        }

        int sectionPosition = -1;
        for (int pos = firstVisibleItem; pos >= 0; pos--) {
            if (isPinned(adapter, pos)) {
                sectionPosition = pos;
                break;
            }
        }
        if (sectionPosition < 0) {
            clearPinnedSection();
            return;
        }

        if (pinnedView == null || pinnedPosition != sectionPosition) {
            createPinnedView(adapter, sectionPosition);
        }

        // The next visible header pushes the pinned one up as it reaches it.
        pinnedOffset = 0;
        int pinnedBottom = getListPaddingTop() + pinnedView.getHeight();
        for (int i = 1; i < visibleItemCount; i++) {
            int pos = firstVisibleItem + i;
            View child = getChildAt(i);
            if (child == null || pos >= adapter.getCount()) {
                break;
            }
            if (isPinned(adapter, pos)) {
                if (child.getTop() < pinnedBottom) {
                    pinnedOffset = child.getTop() - pinnedBottom;
                }
                break;
            }
        }
        invalidate();
    }

    private void createPinnedView(PinnedSectionListAdapter adapter, int position) {
        View view = adapter.getView(position, null, this);

        ViewGroup.LayoutParams params = view.getLayoutParams();
        int heightSpec;
        if (params != null && params.height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        int width = getWidth() - getListPaddingLeft() - getListPaddingRight();
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        pinnedView = view;
        pinnedPosition = position;
    }

    private void clearPinnedSection() {
        if (pinnedView != null) {
            pinnedView = null;
            pinnedPosition = -1;
            pinnedOffset = 0;
            invalidate();
        }
    }
}
