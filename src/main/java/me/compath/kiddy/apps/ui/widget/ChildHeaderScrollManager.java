/*
 * Keeps a ChildPagerHeader in step with one tab's list. On each scroll it moves the header up by
 * as much as the first row has left the top, at most by the header's height, and stores that
 * position under this tab's index.
 */
package me.compath.kiddy.apps.ui.widget;

import android.view.View;
import android.widget.AbsListView;

public class ChildHeaderScrollManager implements AbsListView.OnScrollListener {

  private final ChildPagerHeader header;
  private final int index;

  public ChildHeaderScrollManager(ChildPagerHeader header, int index) {
    this.header = header;
    this.index = index;
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem,
      int visibleItemCount, int totalItemCount) {
    if (null == header) {
      return;
    }

    // Once the first row is out of view, the header is pushed fully up. Example: with a header
    // height of 200, a first-row top of -50 gives y = max(-50, -200) = -50, and a top of -300
    // gives -200.
    if (firstVisibleItem != 0) {
      header.moveToYCoordinate(index,
          -(header.getAllowedVerticalScrollLength()));
    } else {
      View topView = view.getChildAt(firstVisibleItem);
      if (topView != null) {
        float y = view.getChildAt(firstVisibleItem).getTop();
        float amtToScroll = Math.max(y,
            -(header.getAllowedVerticalScrollLength()));
        header.moveToYCoordinate(index, amtToScroll);
      }
    }

  }
}
