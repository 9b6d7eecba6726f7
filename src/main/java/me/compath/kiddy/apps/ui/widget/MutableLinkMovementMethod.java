package me.compath.kiddy.apps.ui.widget;

import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * LinkMovementMethod that hands a tapped URL to its listener instead of opening it. Without a
 * listener links behave as usual.
 */
public class MutableLinkMovementMethod extends LinkMovementMethod {

    /**
     * Callback for tapped links.
     */
    public interface OnUrlClickListener {
        void onUrlClick(TextView view, Uri uri);
    }

    private OnUrlClickListener listener;

    public void setOnUrlClickListener(OnUrlClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (listener != null && event.getAction() == MotionEvent.ACTION_UP) {
            // Same hit test as LinkMovementMethod: the character under the touch point.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            URLSpan[] links = buffer.getSpans(off, off, URLSpan.class);
            if (links.length != 0) {
                listener.onUrlClick(widget, Uri.parse(links[0].getURL()));
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
