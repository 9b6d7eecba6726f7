/*
 * Opens the post editor the way the camera or library does, with a generated 1000x1000 JPEG and a
 * date of 10 May 2016. The first test composes an entry, publishes it and checks it on the stub
 * server and in the diary month. Composing covers the prefilled title, the comment dialog and its
 * 1000-character limit, and the children's tags. The second test demotes the member on the server
 * before posting; the post button then disables, re-enables on the refusal, and leaves no entry.
 * The third test checks that each of seven filters gives a distinct preview and that the applied
 * mono filter is what gets uploaded. Native graphics mode makes bitmaps hold real pixels for these
 * checks.
 */
package me.compath.kiddy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.compath.kiddy.AppTestCase;
import me.compath.kiddy.R;
import me.compath.kiddy.apps.ui.activity.MainActivity_;
import me.compath.kiddy.apps.ui.activity.PostActivity_;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.api.ApiState;

/** J25 compose and publish an entry, J26 photo filters. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostTest extends AppTestCase {

    /**
     * The expected taken_at below is midnight of this day, so the 14:35 time of day does not reach
     * the server.
     */
    private static final Calendar MAY_10 = new GregorianCalendar(2016, Calendar.MAY, 10, 14, 35);

    /** The editor as the camera or the library opens it, once it shows the children's tags. */
    private static PostActivity_ openEditor(String photo, int children) throws Exception {
        // Photos.jpeg writes a 1000x1000 file, left half coloured and right half white; its path
        // and the date go in as extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostActivity_.class)
                .putExtra("date", MAY_10).putExtra("path", Photos.jpeg(photo, 1000, 1000, 0xff3366cc).getPath());
        PostActivity_ post = Robolectric.buildActivity(PostActivity_.class, intent).setup().get();
        // The editor counts as ready once its post button exists and it shows one tag button per
        // child of the family.
        waitFor("the editor", () -> post.findViewById(R.id.post_edit_button_post) != null
                && Photos.tags(post.getWindow().getDecorView(), R.id.post_edit_tag_container).size() == children);
        return post;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Bitmap serverPhoto(ApiState.Entry entry) {
        // Fetches the uploaded original from the stub server under photos_org/<photo>_org.jpg and
        // decodes it.
        byte[] jpeg = server().image("photos_org/" + entry.photo + "_org.jpg");
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void composeAndPublishAnEntryToThatDay() throws Exception {
        ApiState.User admin = server().createUser("j25@example.com", "secret", "Hanako");
        ApiState.Child taro = server().addChild(admin.family_id, "Taro", 0, null);
        ApiState.Child momo = server().addChild(admin.family_id, "Momo", 1, null);
        Photos.signIn(admin);
        PostActivity_ post = openEditor("post.jpg", 2);

        // The date splits into day "10" and month "May", and the title is prefilled with the date
        // as "2016.05.10".
        assertEquals(Arrays.asList("10", "May", "2016.05.10"), Arrays.asList(text(post, R.id.post_edit_text_date),
                text(post, R.id.post_edit_text_month), text(post, R.id.post_edit_input_title)));
        assertTrue(((ImageView) post.findViewById(R.id.post_edit_photo)).getDrawable() != null);
        // The delete button clears the prefilled title.
        post.findViewById(R.id.post_edit_button_delete).performClick();
        assertEquals("", text(post, R.id.post_edit_input_title));
        ((EditText) post.findViewById(R.id.post_edit_input_title)).setText("Picnic");

        assertEquals(post.getString(R.string.post_edit_hint_comment), ((TextView) post.findViewById(R.id.post_edit_text_comment)).getHint());
        post.findViewById(R.id.post_edit_text_comment).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(post.getString(R.string.post_edit_label_comment), shadowOf(dialog).getTitle());
        EditText comment = dialog.findViewById(R.id.input_text);
        // A string of 1001 'x' characters is built from a char array of NULs; the field keeps only
        // 1000, which shows the limit.
        comment.setText(new String(new char[1001]).replace('\0', 'x'));
        assertEquals(1000, comment.length());
        comment.setText("Sunny day");
        // Confirming the dialog copies its text into the editor's comment view.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Sunny day", text(post, R.id.post_edit_text_comment));

        List<CompoundButton> tags = Photos.tags(post.getWindow().getDecorView(), R.id.post_edit_tag_container);
        assertEquals(Arrays.asList("Taro", "Momo"), Arrays.asList(tags.get(0).getText().toString(),
                tags.get(1).getText().toString()));
        // Clicking both tags selects both children, as the tag set stored on the server shows.
        tags.get(0).performClick();
        tags.get(1).performClick();

        post.findViewById(R.id.post_edit_button_post).performClick();
        // Posting finishes the editor with RESULT_OK once the server has stored the entry.
        waitFor("the post", post::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        List<ApiState.Entry> entries = server().entries(admin.family_id);
        assertEquals(1, entries.size());
        ApiState.Entry entry = entries.get(0);
        assertEquals("Picnic", entry.title);
        assertEquals("Sunny day", entry.comment);
        assertEquals(new HashSet<>(Arrays.asList(taro.id, momo.id)), new HashSet<>(entry.tags));
        assertEquals(new GregorianCalendar(2016, Calendar.MAY, 10).getTimeInMillis(), entry.taken_at.toEpochMilli());
        // The uploaded original keeps the full 1000-pixel width of the picked photo.
        assertEquals(1000, serverPhoto(entry).getWidth());

        // Back in the diary: the month of the post, with the photo on the 10th.
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        waitFor("the diary of May 2016", () -> DiaryFixture.daysWithPhoto(main.getWindow().getDecorView())
                .equals(Arrays.asList("10")));
        assertEquals("2016", text(main, R.id.diary_list_item_month_text_year));
    }

    @Test
    public void serverErrorIsShownAndPostMayBeTappedAgain() throws Exception {
        ApiState.User user = server().createUser("j25-error@example.com", "secret", "Jiro");
        Photos.signIn(user);
        PostActivity_ post = openEditor("refused.jpg", 0);
        // Meanwhile an admin made this member a viewer.
        server().member(user.family_id, user.id).role = "can_view";

        View button = post.findViewById(R.id.post_edit_button_post);
        button.performClick();
        // The button is disabled as soon as it is tapped and stays so until the request is
        // answered.
        assertFalse(button.isEnabled());
        waitFor("the server's answer", button::isEnabled);
        assertEquals("投稿する権限がありません", ShadowToast.getTextOfLatestToast());
        // On refusal the editor stays open and nothing is stored.
        assertFalse(post.isFinishing());
        assertTrue(server().entries(user.family_id).isEmpty());
    }

    @Test
    public void eachFilterChangesThePreviewAndTheFilteredPhotoIsPosted() throws Exception {
        ApiState.User admin = server().createUser("j26@example.com", "secret", "Hanako");
        Photos.signIn(admin);
        PostActivity_ post = openEditor("filter.jpg", 0);

        post.findViewById(R.id.post_edit_button_filter).performClick();
        // The filter screen is ready once its apply button and a preview bitmap both exist.
        waitFor("the filters", () -> post.findViewById(R.id.post_filter_button_apply) != null
                && preview(post) != null);
        assertEquals(post.getString(R.string.post_filter_title), post.getSupportActionBar().getTitle());
        Set<Integer> previews = new HashSet<>();
        // Normal sits among the others, so every click changes the preview from the one before and
        // the wait below always ends.
        int[] buttons = { R.id.filter_bright_button, R.id.filter_sharp_button, R.id.filter_colorful_button,
                R.id.filter_pink_button, R.id.filter_sepia_button, R.id.filter_normal_button, R.id.filter_mono_button };
        for (int id : buttons) {
            Bitmap before = preview(post);
            View button = post.findViewById(id);
            button.performClick();
            // The view tagged "back" in the button's parent is the marker that shows once that
            // filter is selected.
            View marker = ((View) button.getParent()).findViewWithTag("back");
            // A new Bitmap object, compared by identity, shows that the filtered preview has
            // arrived.
            waitFor("the filtered preview", () -> preview(post) != before && marker.getVisibility() == View.VISIBLE);
            // The preview is read as 640x640, and the hash of its pixels goes into a set; seven
            // distinct hashes mean each filter gave a different image.
            int[] pixels = new int[640 * 640];
            preview(post).getPixels(pixels, 0, 640, 0, 0, 640, 640);
            previews.add(Arrays.hashCode(pixels));
        }
        assertEquals(7, previews.size());

        // Mono is applied: the editor shows it and posts it.
        post.findViewById(R.id.post_filter_button_apply).performClick();
        waitFor("the editor", () -> post.findViewById(R.id.post_edit_button_post) != null);
        post.findViewById(R.id.post_edit_button_post).performClick();
        waitFor("the post", post::isFinishing);
        // Pixel (100, 500) lies in the coloured left half; after mono its red, green and blue
        // differ by less than 8, so it is close to grey.
        int posted = serverPhoto(server().entries(admin.family_id).get(0)).getPixel(100, 500);
        assertTrue(Math.abs(Color.red(posted) - Color.blue(posted)) < 8);
        assertTrue(Math.abs(Color.green(posted) - Color.blue(posted)) < 8);
    }

    /**
     * Returns null until the filter photo view and its drawable exist, which lets the waits above
     * poll it.
     */
    private static Bitmap preview(Activity activity) {
        ImageView photo = activity.findViewById(R.id.post_filter_photo);
        return photo == null || photo.getDrawable() == null ? null : ((BitmapDrawable) photo.getDrawable()).getBitmap();
    }
}
