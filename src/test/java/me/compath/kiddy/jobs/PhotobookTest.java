/*
 * Hosts AlbumPhotosFragment in a bare activity and walks a new photobook album through photo
 * choice, cover, preview and order against the stub server. The first test creates three dated
 * entries and picks two pages and one cover, as the album's limits allow. It pages through the
 * preview, then orders three times: once with an entry deleted, once with the billing URL missing
 * from the operator config, and once successfully. It then checks the stored album and the payment
 * intent. The second test steps back a month before the first load has finished and expects an
 * empty grid.
 */
package me.compath.kiddy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.Arrays;

import me.compath.kiddy.AppTestCase;
import me.compath.kiddy.R;
import me.compath.kiddy.apps.constant.Constant;
import me.compath.kiddy.apps.model.Album;
import me.compath.kiddy.apps.ui.activity.BaseActivity;
import me.compath.kiddy.apps.ui.fragment.AlbumPhotosFragment;
import me.compath.kiddy.apps.util.UiUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.api.ApiServer;
import stubs.api.ApiState;

/**
 * J51: the photobook screens (photos, cover, preview, order). Nothing in the app starts them and no
 * activity holds their container, so the test plays that host: an activity with
 * album_fragment_container showing AlbumPhotosFragment for a new album.
 */
public class PhotobookTest extends AppTestCase {

    /** The host the app lacks. */
    public static class Host extends BaseActivity {
        /**
         * Only a frame with the container id is needed, so that UiUtils.showFragment has a place
         * to put the album screens.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(R.id.album_fragment_container);
            setContentView(container);
        }
    }

    /** Each test starts as a new process would: no subscribers or family context left by another. */
    @Before
    public void newProcess() throws Exception {
        HomeScreen.newProcess();
    }

    @Test
    public void composeAndOrderPhotobook() throws Exception {
        ApiState.User user = server().createUser("book@example.com", "secret12", "Mother");
        long familyId = user.family_id;
        byte[] jpeg = ChildProfileTest.jpeg();
        ApiState.Entry[] entries = new ApiState.Entry[3];
        for (int i = 0; i < 3; i++) {
            // Entry i is taken 60*(3-i) seconds ago: entry 0 at 180 s, entry 1 at 120 s, entry 2
            // at 60 s, so entry 0 is the oldest.
            entries[i] = server().addEntry(familyId, user.id, "photo " + i, Instant.now().minusSeconds(60 * (3 - i)), jpeg);
        }
        loginAs(user);
        Album album = new Album();
        album.setFamilyId(familyId);
        album.setPrintType("photobook");
        // Two pages and one cover set the selection limits checked below, such as the count 2 in
        // the photos message.
        album.setItemId("ITEM_ID_SIMPLE30");
        album.setPages(2);
        album.setCovers(1);
        // setup() runs the host through create, start and resume, so its container exists before
        // the fragment is shown.
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        View root = host.getWindow().getDecorView();
        UiUtils.showFragment(host, R.id.album_fragment_container, AlbumPhotosFragment.getInstance(album), null, false);
        ShadowLooper.idleMainLooper();

        // Photos: exactly two of the month's three.
        ViewGroup grid = host.findViewById(R.id.album_photos_cell_container);
        // The grid holds one child besides the three photo cells, so 1 + 3 children means the
        // month has loaded.
        waitFor("the month's photos", () -> grid.getChildCount() == 1 + 3);
        assertEquals(host.getString(R.string.album_photos_text01, 2), ChildProfileTest.text(host, R.id.album_photos_label_message));
        View next = host.findViewById(R.id.album_photos_btn_next);
        // Next stays disabled until the page count is reached.
        assertFalse(next.isEnabled());
        // All three photos are tapped, starting at child 1 to skip the extra child; the count
        // staying at 2 shows a tap beyond the limit is not taken.
        for (int i = 1; i <= 3; i++) {
            click(grid.getChildAt(i), R.id.album_photo_list_cell_image_photo);
        }
        assertEquals("2", ChildProfileTest.text(host, R.id.album_photos_label_count));
        assertEquals("2", ChildProfileTest.text(host, R.id.album_photos_label_total));
        click(root, R.id.album_photos_btn_next);

        // Cover: one photo and a title.
        ViewGroup covers = host.findViewById(R.id.album_cover_cell_container);
        // Tapping child 2 picks the photo that is later stored as the cover, entries[2].
        waitFor("the cover photos", () -> covers.getChildCount() == 3);
        View coverNext = host.findViewById(R.id.album_cover_btn_next);
        click(covers.getChildAt(2), R.id.album_photo_list_cell_image_photo);
        // A cover photo alone does not enable next; the title is needed as well.
        assertFalse(coverNext.isEnabled());
        ((EditText) host.findViewById(R.id.album_cover_edit_title)).setText("Our year");
        assertTrue(coverNext.isEnabled());
        click(root, R.id.album_cover_btn_next);

        // Preview: front cover, two pages, back cover.
        assertEquals(host.getString(R.string.album_front_cover), ChildProfileTest.text(host, R.id.album_preview_label));
        assertEquals("Our year", ChildProfileTest.text(host, R.id.album_preview_cover_front_title));
        click(root, R.id.album_preview_btn_next_month);
        // The label reads the page number over the page count, and pages follow the chosen photos
        // oldest first.
        assertEquals("1 / 2", ChildProfileTest.text(host, R.id.album_preview_label));
        assertEquals("photo 0", ChildProfileTest.text(host, R.id.album_preview_page_title));
        click(root, R.id.album_preview_btn_next_month);
        assertEquals("photo 1", ChildProfileTest.text(host, R.id.album_preview_page_title));
        click(root, R.id.album_preview_btn_next_month);
        assertEquals(host.getString(R.string.album_back_cover), ChildProfileTest.text(host, R.id.album_preview_label));
        // On the back cover the forward button is hidden, since no page follows.
        assertEquals(View.INVISIBLE, host.findViewById(R.id.album_preview_btn_next_month).getVisibility());

        // Order: a photo gone from the diary, then no payment page, then the payment page.
        View order = host.findViewById(R.id.album_preview_btn_next);
        // Marking the entry deleted on the stub server makes the order fail with the server's
        // message; the flag is reset before the next try.
        entries[0].is_deleted = true;
        order.performClick();
        waitFor("the server's message", () -> "アルバムに使えない写真が含まれています".equals(ShadowToast.getTextOfLatestToast()));
        entries[0].is_deleted = false;
        // Removing billing_photobook from the default operator config makes the order end in the
        // app's generic error toast; the key is then put back with its path.
        JsonObject urls = ApiServer.startDefault().operator().getAsJsonObject("urls");
        urls.remove("billing_photobook");
        order.performClick();
        waitFor("the url error", () -> "Error occured".equals(ShadowToast.getTextOfLatestToast()));
        urls.addProperty("billing_photobook", "/web/billing/photobook");
        order.performClick();
        waitFor("the payment page", () -> shadowOf(host).peekNextStartedActivity() != null);

        // The family holds two albums afterwards, as the size check below shows, and index 1 is
        // the one just ordered.
        ApiState.Album ordered = server().albums(familyId).get(1);
        Intent pay = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        // The payment page is Constant.URL plus the billing path, with the new album's id as
        // album_id.
        assertEquals(Constant.URL + "/web/billing/photobook?album_id=" + ordered.id, pay.getDataString());
        // Once the payment page has been opened, the host finishes.
        assertTrue(host.isFinishing());
        assertEquals(2, server().albums(familyId).size());
        assertEquals("Our year", ordered.title);
        assertEquals("photobook", ordered.print_type);
        // Pages are the first two entries in order, and the cover is the third, matching the taps
        // above.
        assertEquals(Arrays.asList(entries[0].id, entries[1].id), ordered.pages);
        assertEquals(Arrays.asList(entries[2].id), ordered.covers);
        assertEquals("awaiting_payment", ordered.status);
    }

    @Test
    public void previousMonthBeforeTheFirstLoadShowsAnEmptyMonth() throws Exception {
        ApiState.User user = server().createUser("book-early@example.com", "secret12", "Mother");
        ChildProfileTest.signIn(user, user.family_id);
        Album album = new Album();
        album.setFamilyId(user.family_id);
        album.setPages(2);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        UiUtils.showFragment(host, R.id.album_fragment_container, AlbumPhotosFragment.getInstance(album), null, false);
        // Running only the pending transactions creates the fragment's view without idling the
        // looper, so the month is still loading when prev is clicked.
        host.getSupportFragmentManager().executePendingTransactions();

        // The month is still loading when the user steps back one.
        host.findViewById(R.id.album_photos_btn_prev_month).performClick();
        ViewGroup grid = host.findViewById(R.id.album_photos_cell_container);
        // Only the non-photo child is left, so the earlier month is shown with no photos.
        waitFor("the empty month", () -> grid.getChildCount() == 1);
    }

    /**
     * Idles the main looper after the click so the work it posts runs before the next assertion.
     */
    private static void click(View within, int id) {
        within.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }
}
