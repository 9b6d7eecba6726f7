/*
 * Robolectric tests of the family activity feed and the features built on it. They cover the
 * unread badge on the main screen, loading older and newer pages, which side a message sits on,
 * sending messages, the long-press copy and delete menu, server refusals, and the per-family
 * notification bell. Each test first calls family() to copy a FamilyFixture's two members, their
 * tokens and the family id into fields, then seeds messages, entries and likes through the
 * fixture's API calls, logs in and opens the feed. Helpers read the feed's items from the list
 * adapter, build rows by asking the adapter for fresh views, and idle the main looper so dialogs,
 * toasts and layout happen before assertions. Outcomes are checked both on screen and in server()
 * state.
 */
package me.compath.kiddy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;


import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.ui.activity.EntryActivity_;
import me.compath.kiddy.apps.ui.activity.FamilyActivityActivity_;
import me.compath.kiddy.apps.ui.activity.MainActivity_;
import me.compath.kiddy.apps.ui.adapter.FamilyActivityListAdapter;
import me.compath.kiddy.apps.ui.adapter.FamilyActivityListAdapter.Item;
import me.compath.kiddy.apps.ui.fragment.FamilyActivityListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.api.ApiState;

/** J46–J49: the family activity feed, its messages and its notification bell. */
public class FamilyActivityFeedTest extends OnboardingTestCase {

    /**
     * Filled by family(); they stay null and zero until a test calls it, so every test calls it
     * first.
     */
    private ApiState.User alice;
    private ApiState.User bob;
    private String aliceToken;
    private String bobToken;
    private long familyId;

    private void family() throws Exception {
        FamilyFixture f = new FamilyFixture();
        alice = f.alice;
        bob = f.bob;
        aliceToken = f.aliceToken;
        bobToken = f.bobToken;
        familyId = f.familyId;
    }

    /**
     * Posts as whoever owns the token and returns the new message's id, which a test can later
     * delete directly through the API.
     */
    private long postMessage(String token, String content) throws Exception {
        return FamilyFixture.postMessage(familyId, token, content);
    }

    /** The feed screen as the app starts it (FamilyActivityActivity.start), with its first page. */
    private ActivityController<FamilyActivityActivity_> openFeed(Intent intent) throws Exception {
        // Ready only when the list has items and the load spinner is GONE, so assertions never run
        // against a half-loaded first page.
        ActivityController<FamilyActivityActivity_> feed = start(Robolectric.buildActivity(FamilyActivityActivity_.class,
                intent));
        waitFor("the first page", () -> items(feed.get()).size() > 0
                && feed.get().findViewById(R.id.family_activity_load_progress).getVisibility() == View.GONE);
        return feed;
    }

    private ActivityController<FamilyActivityActivity_> openFeed() throws Exception {
        launch();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FamilyActivityActivity_.class);
        // The feed is told which family to show through the "family" extra.
        intent.putExtra("family", familyId);
        return openFeed(intent);
    }

    private static ListView list(FamilyActivityActivity_ feed) {
        return (ListView) feed.findViewById(R.id.family_activity_list_view);
    }

    private static List<Item> items(FamilyActivityActivity_ feed) {
        // The list wraps the feed adapter in a HeaderViewListAdapter; before the first load there
        // is no adapter and an empty list comes back, so waitFor conditions can poll from the
        // start without a NullPointerException.
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list(feed).getAdapter();
        return adapter == null ? new ArrayList<>()
                : ((FamilyActivityListAdapter) adapter.getWrappedAdapter()).getItems();
    }

    private static List<Integer> types(FamilyActivityActivity_ feed) {
        List<Integer> types = new ArrayList<>();
        for (Item item : items(feed)) {
            types.add(item.type);
        }
        return types;
    }

    /** The row that shows this message, or null. */
    private static View messageRow(FamilyActivityActivity_ feed, String content) {
        List<Item> items = items(feed);
        for (int i = 0; i < items.size(); i++) {
            // Section rows are skipped before familyActivity is read, and items that carry no
            // message, such as photos and likes, fail the null check.
            if (items.get(i).type != Item.SECTION && items.get(i).familyActivity.getFamilyMessage() != null
                    && content.equals(items.get(i).familyActivity.getFamilyMessage().getContent())) {
                return row(feed, i);
            }
        }
        return null;
    }

    /** The row the list shows for this position. */
    private static View row(FamilyActivityActivity_ feed, int position) {
        ListView list = list(feed);
        // getView with a null convertView builds a new row on each call rather than reusing the
        // one drawn on screen, so it reflects the item at that position even when it is scrolled
        // away.
        return list.getAdapter().getView(position, null, list);
    }

    /** Scrolls the list to the position, and lets the host lay it out at once. */
    private static void scrollTo(FamilyActivityActivity_ feed, int position) {
        ListView list = list(feed);
        // setSelection alone takes effect on a later frame; measuring and laying out at the
        // current size makes the list react at once, so reaching the top can start loading the
        // older page.
        list.setSelection(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    /** Lets the host lay the window out (a frame). */
    private static void layout() {
        // Runs the main looper's work due within the next 50 ms.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void feedFromDiaryShowsDaysSidesPagesClearsUnreadAndOpensEntry() throws Exception {
        family();
        // Bob posts a photo through the API and Alice likes it, before any message exists.
        long entryId = FamilyFixture.api("POST", "/families/" + familyId + "/entries", bobToken, FamilyFixture.jpeg(),
                "entry", "{\"title\":\"Beach\"}").getAsJsonObject().get("id").getAsLong();
        FamilyFixture.api("POST", "/entries/" + entryId + "/like", aliceToken, null);
        // What happened yesterday: Bob joined, posted, Alice liked.
        for (ApiState.Activity a : server().activities(familyId)) {
            // Moving every activity back one day puts them under an earlier date section than the
            // messages posted afterwards.
            a.created_at = a.created_at.minus(Duration.ofDays(1));
        }
        postMessage(aliceToken, "Hello everyone");
        for (int i = 1; i <= 20; i++) {
            postMessage(bobToken, "Note " + i);
        }
        loginAs(alice);

        ActivityController<MainActivity_> main = start(Robolectric.buildActivity(MainActivity_.class, launch()));
        TextView badge = (TextView) main.get().findViewById(R.id.main_action_family_activity_badge);
        // Bob's join, photo and 20 notes are unread.
        waitFor("the unread badge", () -> "22".equals(badge.getText().toString()) && badge.isShown());

        // The feed is started from the badge's button, and the recorded intent is replayed to
        // build the feed activity.
        main.get().findViewById(R.id.main_action_family_activity_button).performClick();
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(FamilyActivityActivity_.class.getName(), started.getComponent().getClassName());
        ActivityController<FamilyActivityActivity_> controller = openFeed(started);
        FamilyActivityActivity_ feed = controller.get();
        // Tanaka is the fixture family's name, shown as the action bar title.
        assertEquals("Tanaka", feed.getSupportActionBar().getTitle());

        // The first page holds the 20 newest (Bob's notes, on the left); at the top of the list
        // the older page comes: yesterday's photo and like, Alice's own message on the right.
        scrollTo(feed, 0);
        // Twenty-five items once the older page is in: the five asserted below (two date sections,
        // the photo, the like, Alice's message) plus Bob's twenty notes.
        waitFor("the older page", () -> items(feed).size() == 25);
        assertEquals("Bob", text(messageRow(feed, "Note 20"), R.id.user_name));
        assertEquals(Item.MESSAGE_OTHERS, items(feed).get(24).type);
        // Opening the feed clears the family's unread count in the app and records Alice's
        // last-viewed time on the server.
        assertEquals(0L, FamilyContext.getInstance().getCurrentFamilyObject().getFamily().getActivityUnreadCount());
        assertNotNull(server().member(familyId, alice.id).activity_last_viewed_at);
        assertEquals(List.of(Item.SECTION, Item.ENTRY_OTHERS, Item.LIKE_MINE, Item.SECTION, Item.MESSAGE_MINE),
                types(feed).subList(0, 5));
        // The two section headers carry different dates, one for the back-dated activities and one
        // for today's messages.
        assertFalse(text(row(feed, 0), R.id.family_activity_date_section_text_view)
                .equals(text(row(feed, 3), R.id.family_activity_date_section_text_view)));
        // The photo row's title ends with the entry's title after a colon.
        assertTrue(text(row(feed, 1), R.id.entry_title).endsWith(": Beach"));
        assertEquals("Alice", text(messageRow(feed, "Hello everyone"), R.id.user_name));

        // Back to the feed later: the newer items come.
        postMessage(bobToken, "Are you there?");
        // The resume is what triggers the fetch; the new row must land at the end of the list.
        controller.pause().resume();
        waitFor("the newer page", () -> messageRow(feed, "Are you there?") != null);
        assertEquals(Item.MESSAGE_OTHERS, items(feed).get(items(feed).size() - 1).type);

        // Tapping the photo opens the viewer on it.
        row(feed, 1).findViewById(R.id.entry_bubble).performClick();
        waitFor("the entry viewer", () -> shadowOf(feed).peekNextStartedActivity() != null);
        assertEquals(EntryActivity_.class.getName(),
                shadowOf(feed).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, feed.findViewById(R.id.entry_load_progress).getVisibility());

        // The diary's badge is cleared.
        main.pause().resume();
        layout();
        assertFalse(badge.isShown());
    }

    @Test
    public void sendMessagesButNotEmptyOnesAndShowServerError() throws Exception {
        family();
        // One message from Bob so the first page is not empty and openFeed can finish.
        postMessage(bobToken, "Dinner at six");
        loginAs(alice);
        FamilyActivityActivity_ feed = openFeed().get();
        EditText field = (EditText) feed.findViewById(R.id.family_activity_send_family_message_text);
        Button send = (Button) feed.findViewById(R.id.family_activity_send_family_message_button);

        // No text: the button is off, and nothing is sent.
        assertFalse(send.isEnabled());
        field.setText("x");
        assertTrue(send.isEnabled());
        field.setText("");
        assertFalse(send.isEnabled());
        // Clicking the disabled button must send nothing; the server's message count at the end
        // confirms it.
        send.performClick();

        field.setText("See you");
        // While a send is pending the field is emptied and its hint reads "Sending…", and a second
        // message can be sent before the first returns.
        send.performClick();
        assertEquals("", field.getText().toString());
        assertEquals("Sending…", field.getHint().toString());
        field.setText("Bringing cake");
        send.performClick();
        // The first reply's reload may already bring both rows, so the hint is waited for too.
        waitFor("both messages", () -> messageRow(feed, "Bringing cake") != null
                && messageRow(feed, "See you") != null && "Write a message".equals(field.getHint().toString()));
        List<Item> items = items(feed);
        // Both of Alice's messages sit at the bottom as her own (MESSAGE_MINE) rows.
        assertEquals(Item.MESSAGE_MINE, items.get(items.size() - 1).type);
        assertEquals(Item.MESSAGE_MINE, items.get(items.size() - 2).type);
        // Both sends run at once, so the server may take them in either order.
        List<String> fromAlice = new ArrayList<>();
        for (ApiState.Message m : server().messages(familyId)) {
            if (m.user_id == alice.id) {
                fromAlice.add(m.content);
            }
        }
        assertEquals(Set.of("See you", "Bringing cake"), Set.copyOf(fromAlice));
        // The set ignores order; the size check catches a message stored twice.
        assertEquals(2, fromAlice.size());

        // Blanks only: the server refuses and says why.
        field.setText("   ");
        send.performClick();
        // Spaces make the text non-empty, so the button sends and the server's error text comes
        // back as a toast.
        waitFor("the server's answer", () -> "メッセージを入力してください".equals(ShadowToast.getTextOfLatestToast()));
        // Three messages: Bob's dinner note and Alice's two; the blank one was not stored.
        assertEquals(3, server().messages(familyId).size());
    }

    private static AlertDialog longPress(FamilyActivityActivity_ feed, String content) {
        // The long press goes to the message bubble, and the looper is idled so the menu dialog is
        // showing before it is returned.
        messageRow(feed, content).findViewById(R.id.message_bubble).performLongClick();
        layout();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> choices(AlertDialog dialog) {
        List<String> choices = new ArrayList<>();
        // The menu's entries are read from the dialog's list adapter in display order.
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            choices.add(dialog.getListView().getAdapter().getItem(i).toString());
        }
        return choices;
    }

    private static void delete(FamilyActivityActivity_ feed, String content) {
        AlertDialog menu = longPress(feed, content);
        assertEquals(List.of("Copy", "Delete"), choices(menu));
        // Index 1 is Delete, as the check above requires; the confirmation that follows is
        // accepted with its positive button.
        shadowOf(menu).clickOnItem(1);
        layout();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this message?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        layout();
    }

    @Test
    public void copyAnyMessageDeleteOwnOnlyAndServerRefusals() throws Exception {
        family();
        postMessage(aliceToken, "From Alice");
        postMessage(bobToken, "From Bob");
        // Its id is kept so it can be deleted on the server while the feed still shows it.
        long gone = postMessage(bobToken, "Already gone");
        postMessage(bobToken, "Kept");
        loginAs(bob);
        ActivityController<FamilyActivityActivity_> screen = openFeed();
        FamilyActivityActivity_ feed = screen.get();

        // Another member's message: copy only (Bob may post, not administer).
        AlertDialog menu = longPress(feed, "From Alice");
        assertEquals(List.of("Copy"), choices(menu));
        shadowOf(menu).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) feed.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the message content as the clip's first item, and a toast confirms
        // the copy.
        assertEquals("From Alice", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Message copied.", ShadowToast.getTextOfLatestToast());

        // His own: deleted on the screen and on the server.
        delete(feed, "From Bob");
        assertNull(messageRow(feed, "From Bob"));
        // Four messages minus Bob's deleted one leaves three on the server.
        waitFor("the deletion", () -> server().messages(familyId).size() == 3);

        // Deleted meanwhile on another phone: the server's 404 counts as deleted.
        FamilyFixture.api("DELETE", "/families/" + familyId + "/message/" + gone, bobToken, null);
        // Cleared so that any toast this deletion raised would be caught.
        ShadowToast.reset();
        delete(feed, "Already gone");
        // Nothing changes on screen to wait for, so a fixed pause lets the delete request finish
        // before the checks.
        Thread.sleep(500);
        layout();
        assertNull(messageRow(feed, "Already gone"));
        assertNull(ShadowToast.getLatestToast());

        // Removed from the diary meanwhile: the server refuses, the message comes back.
        FamilyFixture.api("DELETE", "/families/" + familyId + "/user_role/" + bob.id, aliceToken, null);
        delete(feed, "Kept");
        // The toast carries the server's own error text.
        waitFor("the refusal", () -> "このファミリーのメンバーではありません".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(messageRow(feed, "Kept"));
        // Two left on the server: "From Alice" and "Kept".
        assertEquals(2, server().messages(familyId).size());

        // Turned while the menu is up: the rebuilt screen comes back without it.
        longPress(feed, "Kept");
        screen.recreate();
        layout();
        // The check looks through the recreated activity's fragments, which screen.get() returns
        // after recreate.
        assertFalse(screen.get().getFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof FamilyActivityListFragment.FamilyMessageMenuDialog));
    }

    @Test
    public void bellTurnsThisFamilysNotificationsOffAndOn() throws Exception {
        family();
        postMessage(bobToken, "Hi");
        long entryId = FamilyFixture.api("POST", "/families/" + familyId + "/entries", bobToken, FamilyFixture.jpeg(),
                "entry", "{\"title\":\"Beach\"}").getAsJsonObject().get("id").getAsLong();
        FamilyFixture.api("POST", "/entries/" + entryId + "/like", aliceToken, null);
        // Clearing taken_at leaves the photo without a date.
        server().entry(entryId).taken_at = null;
        loginAs(alice);
        FamilyActivityActivity_ feed = openFeed().get();
        layout();
        // A photo without a taken-at date shows an empty date in its rows.
        View photo = row(feed, types(feed).indexOf(Item.ENTRY_OTHERS));
        // With the date empty, only the space before ": Beach" and after "Photo of" is left.
        assertEquals("posted a photo for : Beach", text(photo, R.id.entry_title));
        assertEquals("Photo of ", text(photo, R.id.link_description));
        assertEquals("liked the photo of ", text(row(feed, types(feed).indexOf(Item.LIKE_MINE)), R.id.entry_title));
        // It has no month to open in, so a tap on it opens nothing.
        int at = types(feed).indexOf(Item.ENTRY_OTHERS);
        // performItemClick passes the row, its position and its id as a real tap would.
        list(feed).performItemClick(photo, at, list(feed).getItemIdAtPosition(at));
        assertNull(shadowOf(feed).getNextStartedActivity());
        ImageButton bell = (ImageButton) feed.findViewById(R.id.notification_switch_button);
        waitFor("the bell", () -> bell.isShown());
        // getCreatedFromResId tells which drawable resource the bell shows: the on icon at the
        // start.
        assertEquals(R.drawable.icon_bell_on, shadowOf(bell.getDrawable()).getCreatedFromResId());

        // Cancel leaves it on.
        bell.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Turn off notifications for this diary?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        layout();
        assertTrue(server().member(familyId, alice.id).notification_enable);

        bell.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the bell off", () -> shadowOf(bell.getDrawable()).getCreatedFromResId() == R.drawable.icon_bell_off);
        // Only Alice's own membership is switched off; Bob's flag is untouched.
        assertFalse(server().member(familyId, alice.id).notification_enable);
        assertTrue(server().member(familyId, bob.id).notification_enable);

        bell.performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's wording follows the current state, now asking to turn notifications back
        // on.
        assertEquals("Turn on notifications for this diary?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the bell on", () -> shadowOf(bell.getDrawable()).getCreatedFromResId() == R.drawable.icon_bell_on);
        assertTrue(server().member(familyId, alice.id).notification_enable);
    }
}
