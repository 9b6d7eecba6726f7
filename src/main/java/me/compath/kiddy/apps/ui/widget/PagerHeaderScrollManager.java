/*
 * Moves the header by each vertical scroll position of an ObservableScrollView, with no animation.
 * Example: y 40 and header height 100 give max(40, -100) = 40, so the header's y becomes -40. The
 * -height bound takes effect only for y below -100.
 */
package me.compath.kiddy.apps.ui.widget;

public class PagerHeaderScrollManager implements ObservableScrollView.ScrollViewListener {

    private final PagerHeader header;

    public PagerHeaderScrollManager(PagerHeader header) {
        this.header = header;
    }

    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
        if(header != null) {
            float amtToScroll = Math.max(y, -header.getAllowedVerticalScrollLength());
            header.moveToYCoordinate(0, amtToScroll);
        }
    }
}
