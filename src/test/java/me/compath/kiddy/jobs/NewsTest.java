/*
 * Tests the news screen against the stub API server: the list, an item's detail view, tapping a
 * link inside its content, and a failed load. The first test adds one item to the operator's news
 * array after the two the stub already serves, so the list holds three entries and the new one is
 * at position 2. The link is tapped with made-up touch events at a character position worked out
 * from the TextView's Layout. The failure test takes the news array out and puts it back in
 * finally, so other tests using the same stub still find it.
 */
package me.compath.kiddy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import me.compath.kiddy.AppTestCase;
import me.compath.kiddy.R;
import me.compath.kiddy.apps.constant.Constant;
import me.compath.kiddy.apps.ui.activity.NewsActivity_;
import me.compath.kiddy.apps.ui.activity.WebViewActivity_;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.api.ApiServer;

/** J56: the news list from the server, an item's page, a link in it. */
public class NewsTest extends AppTestCase {

    @Test
    public void newsListItemAndLink() throws Exception {
        loginAs(server().createUser("news@example.com", "secret12", "Mother"));
        String link = Constant.URL + "/web/print/history";
        JsonObject item = new JsonObject();
        item.addProperty("id", 3);
        item.addProperty("title", "Prints");
        // The content starts with the URL on its own line, and the view turns it into exactly one
        // URLSpan (checked below).
        item.addProperty("content", link + "\nYour orders");
        item.addProperty("posted_at", "2016-06-10T10:00:00+09:00");
        ApiServer.startDefault().operator().getAsJsonArray("news").add(item);

        // The start intent is the one the account tab's news button records, built with
        // AccountMenuTest's helpers.
        Intent start = AccountMenuTest.started(AccountMenuTest.accountTab(), R.id.account_button_news);
        NewsActivity_ activity = Robolectric.buildActivity(NewsActivity_.class, start).setup().get();
        ListView list = activity.findViewById(R.id.news_list_view);
        // Polls until the adapter holds the stub's two items plus the added one.
        waitFor("the news", () -> list.getAdapter().getCount() == 3);
        assertEquals(activity.getString(R.string.news_list_title), activity.getTitle().toString());
        // getView with a null convertView inflates a fresh row; text1 holds the title and text2
        // the date, shown as yyyy/MM/dd.
        TextView first = list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1);
        assertEquals("フォトブックの注文を受け付けています", first.getText().toString());
        TextView date = list.getAdapter().getView(1, null, list).findViewById(android.R.id.text2);
        assertEquals("2016/04/01", date.getText().toString());

        // Clicking position 2 switches the same activity to the detail view and changes its title.
        shadowOf(list).performItemClick(2);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.account_news_title), activity.getTitle().toString());
        assertEquals("Prints", ChildProfileTest.text(activity, R.id.news_text_title));
        // The posted_at value 2016-06-10T10:00:00+09:00 is shown as "10 Jun 2016".
        assertEquals("10 Jun 2016", ChildProfileTest.text(activity, R.id.news_text_date));
        TextView content = activity.findViewById(R.id.news_text_content);
        assertEquals(link + "\nYour orders", content.getText().toString());

        // Tap the link.
        assertEquals(1, ((Spannable) content.getText()).getSpans(0, content.length(), URLSpan.class).length);
        Layout layout = content.getLayout();
        // Offset 5 falls inside the link, because the link opens the content and is longer than
        // its "/web/print/history" part alone.
        int at = 5;
        int line = layout.getLineForOffset(at);
        // x is the character's horizontal position plus the left padding, and y is the middle of
        // its line plus the top padding, both in the view's coordinates.
        float x = content.getTotalPaddingLeft() + layout.getPrimaryHorizontal(at);
        float y = content.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make one tap on the span.
        content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The link opens in the app's own web view screen, with url and title extras, rather than
        // in a browser.
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity_.class.getName(), web.getComponent().getClassName());
        assertEquals(link, web.getStringExtra("url"));
        assertEquals(activity.getString(R.string.account_news_title), web.getStringExtra("title"));
    }

    @Test
    public void loadFailureShowsServerMessage() throws Exception {
        JsonObject operator = ApiServer.startDefault().operator();
        // remove returns the array so finally can put it back.
        JsonElement news = operator.remove("news");
        try {
            NewsActivity_ activity = Robolectric.buildActivity(NewsActivity_.class).setup().get();
            waitFor("the message", () -> ShadowToast.getTextOfLatestToast() != null);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("サーバーでエラーが発生しました"));
            // After the failure toast, which starts with the server error text, the list stays
            // empty.
            assertEquals(0, ((ListView) activity.findViewById(R.id.news_list_view)).getAdapter().getCount());
        } finally {
            operator.add("news", news);
        }
    }
}
