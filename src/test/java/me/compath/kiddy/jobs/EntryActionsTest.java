/*
 * Covers liking, editing, deleting and sharing an entry in the viewer. Each test builds its own
 * DiaryFixture, signs in and opens the viewer from the diary's 10th or 20th. Results are checked
 * both on the page and in the fixture's server records. The tests also set is_deleted on those
 * records to make the server refuse and show its message. LikeReplies counts the replies that
 * arrive through the EventBus, so each like request waits for the previous one to be applied.
 */
package me.compath.kiddy.jobs;

import static me.compath.kiddy.jobs.DiaryFixture.page;
import static me.compath.kiddy.jobs.DiaryFixture.swipeTo;
import static me.compath.kiddy.jobs.DiaryFixture.tapDay;
import static me.compath.kiddy.jobs.DiaryFixture.text;
import static me.compath.kiddy.jobs.DiaryFixture.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import de.greenrobot.event.EventBus;

import me.compath.kiddy.AppTestCase;
import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.BaseEvent;
import me.compath.kiddy.apps.model.Entry;
import me.compath.kiddy.apps.ui.activity.EntryActivity_;
import me.compath.kiddy.apps.ui.activity.MainActivity_;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J28 like, J29 edit, J30 delete, J31 share an entry. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EntryActionsTest extends AppTestCase {

    /** Like button label and count as shown ("" when the count is hidden). */
    private static String likes(View page) {
        // Joins the label and the count. A hidden count leaves only the label and a trailing
        // space, as for Morning with no likes.
        View counts = page.findViewById(R.id.like_counts_container);
        return text(page, R.id.like_button_text) + " "
                + (counts.getVisibility() == View.VISIBLE ? text(page, R.id.like_counts_text) : "");
    }

    /** Types into the text dialog just opened and confirms it. */
    private static void enter(String text, int maxLength) {
        // Reads the most recently shown dialog, so it must follow the click that opened it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = dialog.findViewById(R.id.input_text);
        // Typing maxLength + 1 characters checks that the field caps at maxLength, e.g. 41 x's
        // become 40 for a title.
        input.setText(new String(new char[maxLength + 1]).replace('\0', 'x'));
        assertEquals(maxLength, input.length());
        input.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void editMenu(View page, int item) {
        page.findViewById(R.id.entry_button_edit).performClick();
        // As the tests use it, item 0 edits the time, item 1 the title and item 3 deletes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Counts the like and unlike replies that the app has applied to an entry. */
    public static class LikeReplies {
        /**
         * volatile so that waitFor's polling sees increments made on the thread that posts the
         * events.
         */
        volatile int count;

        public void onEvent(Entry.Event event) {
            // Only UPDATED events that are not LikeEvents are counted. The like test expects 1
            // after its like and 2 after the failed unlike.
            if (event.getType() == BaseEvent.EventType.UPDATED && !(event instanceof Entry.LikeEvent)) {
                count++;
            }
        }
    }

    @Test
    public void likeAndUnlikeAnEntry() throws Exception {
        DiaryFixture d = new DiaryFixture("j28");
        Photos.signIn(d.alice);
        EntryActivity_ viewer = tapDay(DiaryFixture.openDiary("10", "20"), "10", 0).get();
        View park = swipeTo(viewer, 1, "Park");
        String on = viewer.getString(R.string.entry_like_button_text_on);
        String off = viewer.getString(R.string.entry_like_button_text_off);
        // Only Bob likes Park at first, so Alice sees the off label and a count of 1.
        assertEquals(off + " " + viewer.getString(R.string.entry_like_counts_text, 1), likes(park));

        LikeReplies replies = new LikeReplies();
        // Registered only around the like and the failed unlike, and unregistered before the final
        // unlike.
        EventBus.getDefault().register(replies);
        park.findViewById(R.id.like_button).performClick();
        // Alice's like adds her to liked_users, which gives the on label and a count of 2.
        String liked = on + " " + viewer.getString(R.string.entry_like_counts_text, 2);
        // The like's reply puts its own list back, so the unlike waits until it has been applied.
        waitFor("the like", () -> replies.count == 1 && liked.equals(likes(park))
                && d.park.liked_users.equals(new HashSet<>(Arrays.asList(d.bob.id, d.alice.id))));
        // While the server can't find it, the unlike fails and the like stays.
        d.park.is_deleted = true;
        // The label toggles as well. With the entry marked deleted, the unlike is refused, and the
        // liked state must remain after the second reply.
        park.findViewById(R.id.like_button_text).performClick();
        waitFor("the failed unlike", () -> replies.count == 2 && liked.equals(likes(park)));
        // Restored so that the next unlike succeeds and leaves only Bob in liked_users.
        d.park.is_deleted = false;
        EventBus.getDefault().unregister(replies);

        park.findViewById(R.id.like_button_text).performClick();
        String unliked = off + " " + viewer.getString(R.string.entry_like_counts_text, 1);
        waitFor("the unlike", () -> unliked.equals(likes(park))
                && d.park.liked_users.equals(new HashSet<>(Arrays.asList(d.bob.id))));

        View morning = swipeTo(viewer, 0, "Morning");
        // Nobody likes Morning, so its count is hidden.
        assertEquals(off + " ", likes(morning));
        // Meanwhile someone deleted it: the server's message is shown and the like is taken back.
        ShadowToast.reset();
        d.morning.is_deleted = true;
        // The button over the photo sends a like, and the page must fall back to the off label
        // once the refusal arrives.
        morning.findViewById(R.id.like_button_on_photo).performClick();
        waitFor("the server's message", () -> "投稿が見つかりません".equals(ShadowToast.getTextOfLatestToast())
                && (off + " ").equals(likes(morning)));
    }

    @Test
    public void adminEditsTitleCommentTagsAndTime() throws Exception {
        DiaryFixture d = new DiaryFixture("j29");
        Photos.signIn(d.alice);
        EntryActivity_ viewer = tapDay(DiaryFixture.openDiary("10", "20"), "10", 0).get();
        View park = swipeTo(viewer, 1, "Park");
        // Alice is admin, so the edit button shows on Bob's entry.
        assertEquals(View.VISIBLE, park.findViewById(R.id.entry_button_edit).getVisibility());

        // Titles cap at 40 characters and comments at 1000. The comment dialog opens by tapping
        // the comment text.
        editMenu(park, 1);
        enter("Picnic", 40);
        waitFor("the title", () -> "Picnic".equals(d.park.title));
        assertEquals("Picnic", title(viewer));
        park.findViewById(R.id.entry_text_comment).performClick();
        enter("Lunch by the pond", 1000);
        waitFor("the comment", () -> "Lunch by the pond".equals(d.park.comment));

        // The tags are polled until both show. Both start checked because Park tags Taro and Momo.
        waitFor("the tags", () -> Photos.tags(park, R.id.entry_tag_container).size() == 2);
        List<CompoundButton> tags = Photos.tags(park, R.id.entry_tag_container);
        assertTrue(tags.get(0).isChecked() && tags.get(1).isChecked());
        assertEquals("Taro", tags.get(0).getText().toString());
        // Unchecking Taro leaves only Momo's id on the server.
        tags.get(0).performClick();
        waitFor("the tags", () -> d.park.tags.equals(Arrays.asList(d.momo.id)));

        editMenu(park, 0);
        // Confirming 18:05 closes the viewer with RESULT_OK and moves Park to 18:05 on the same
        // 10th.
        TimePickerDialog time = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        time.updateTime(18, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        waitFor("the time", () -> DiaryFixture.at(10, 18, 5).equals(d.park.taken_at));
    }

    @Test
    public void postersEditOnlyTheirOwnEntries() throws Exception {
        DiaryFixture d = new DiaryFixture("j29-rules");
        // Bob is signed in with the fixture's family id, and he holds can_post rather than admin.
        Photos.signIn(d.bob, d.familyId);
        EntryActivity_ viewer = tapDay(DiaryFixture.openDiary("10", "20"), "10", 0).get();
        View morning = page(viewer).getView();
        // Morning is Alice's, so Bob gets no edit button and its tags are disabled.
        assertEquals(View.GONE, morning.findViewById(R.id.entry_button_edit).getVisibility());
        waitFor("the tags", () -> Photos.tags(morning, R.id.entry_tag_container).size() == 2);
        assertFalse(Photos.tags(morning, R.id.entry_tag_container).get(0).isEnabled());

        // The title opens for anyone; the server refuses.
        morning.findViewById(R.id.entry_text_title).performClick();
        enter("Mine", 40);
        // The title stays "Morning" on the server after the refusal.
        waitFor("the server's message", () -> "この投稿を変更する権限がありません".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Morning", d.morning.title);

        View park = swipeTo(viewer, 1, "Park");
        // Park is Bob's own, so its edit button shows and its tags become enabled once loaded.
        assertEquals(View.VISIBLE, park.findViewById(R.id.entry_button_edit).getVisibility());
        waitFor("the tags", () -> Photos.tags(park, R.id.entry_tag_container).size() == 2
                && Photos.tags(park, R.id.entry_tag_container).get(0).isEnabled());
    }

    @Test
    public void deleteAnEntryAfterConfirming() throws Exception {
        DiaryFixture d = new DiaryFixture("j30");
        Photos.signIn(d.alice);
        // Tapping the 20th opens Zoo at position 2, the last of the month's three entries.
        EntryActivity_ viewer = tapDay(DiaryFixture.openDiary("10", "20"), "20", 2).get();

        // Item 3 asks for confirmation before deleting.
        editMenu(page(viewer).getView(), 3);
        ShadowAlertDialog confirm = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(viewer.getString(R.string.dialog_entry_delete_title), confirm.getTitle());
        assertEquals(viewer.getString(R.string.dialog_entry_delete_message), confirm.getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the delete", () -> d.zoo.is_deleted);
        // After the delete, the viewer starts the main screen on the "diary" tab. Building it from
        // that intent shows only the 10th with a photo.
        Intent main = shadowOf(viewer).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), main.getComponent().getClassName());
        assertEquals("diary", main.getStringExtra("tab"));
        MainActivity_ diary = Robolectric.buildActivity(MainActivity_.class, main).setup().get();
        waitFor("the diary without it", () -> DiaryFixture.daysWithPhoto(diary.getWindow().getDecorView())
                .equals(Arrays.asList("10")));

        // Someone else deleted "Morning" first: the server's message is shown.
        View morning = swipeTo(viewer, 0, "Morning");
        // The viewer stays usable after Zoo's deletion. Marking Morning deleted makes the server
        // refuse this second delete.
        d.morning.is_deleted = true;
        editMenu(morning, 3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the server's message", () -> "投稿が見つかりません".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shareAnEntryWithItsPhoto() throws Exception {
        DiaryFixture d = new DiaryFixture("j31");
        Photos.signIn(d.alice);
        EntryActivity_ viewer = tapDay(DiaryFixture.openDiary("10", "20"), "10", 0).get();
        // The share waits until the page's image has loaded.
        waitFor("the photo", () -> page(viewer).getEntry().getImage() != null);

        page(viewer).getView().findViewById(R.id.entry_button_share).performClick();
        Intent send = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(viewer.getString(R.string.entry_share_title), send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The title, a blank line, then the comment set in the fixture.
        assertEquals("Morning\n\nSunny", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri photo = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The photo goes out as a file URI whose image keeps the fixture's 640x640 size.
        assertEquals("file", photo.getScheme());
        assertEquals(Arrays.asList(640, 640), Photos.size(photo.getPath()));
    }
}
