/*
 * Tests importing photos of a chosen month from the storage account into the diary. setUp logs in
 * to both services and puts three files in the previous month. Each test then opens the import
 * screen, moves to that month and taps photo cells, whose tags are MypocketFile objects. It
 * follows the activities started in turn: first the crop intent, when acceptCrop has registered a
 * handler, then the post editor. Started activities are caught by waitForStart and answered with
 * receiveResult, so the screen's result handling runs without launching them.
 */
package me.compath.kiddy.jobs;

import static me.compath.kiddy.jobs.MypocketFixtures.ID;
import static me.compath.kiddy.jobs.MypocketFixtures.photo;
import static me.compath.kiddy.jobs.MypocketFixtures.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import me.compath.kiddy.AppTestCase;
import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.MypocketFile;
import me.compath.kiddy.apps.ui.activity.MypocketImportActivity_;
import me.compath.kiddy.apps.ui.activity.MypocketTopMenuActivity_;
import me.compath.kiddy.apps.ui.activity.PostActivity_;
import me.compath.kiddy.apps.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import stubs.api.ApiState;
import stubs.mypocket.MypocketServer;

/** J61 import photos of a month from Mypocket into the diary. */
public class MypocketImportTest extends AppTestCase {

    /**
     * The crop action the screen starts; acceptCrop registers a handler for it.
     */
    private static final String CROP = "com.android.camera.action.CROP";

    /**
     * The previous month gets five diary entries on the 20th and two on the 10th. The 20th's row
     * is therefore full, and the 10th's shows room for 3, that is 5 minus 2. After one more post
     * it shows 2.
     */
    @Test
    public void photoOfPreviousMonthIsCroppedAndPostedIntoDiary() throws Exception {
        ApiState.User user = server().createUser("j61@example.com", "secret", "Hanako");
        Calendar month = setUp(user);
        for (int n = 0; n < 5; n++) {
            server().addEntry(user.family_id, user.id, "full" + n, day(month, 20).toInstant(), photo());
        }
        server().addEntry(user.family_id, user.id, "one", day(month, 10).toInstant(), photo());
        server().addEntry(user.family_id, user.id, "two", day(month, 10).toInstant(), photo());
        // The crop handler is registered before the screen opens, so the tap starts crop rather
        // than the editor.
        acceptCrop();

        MypocketTopMenuActivity_ top = Robolectric.buildActivity(MypocketTopMenuActivity_.class).setup().get();
        top.findViewById(R.id.mypocket_button_import).performClick();
        MypocketImportActivity_ screen = Robolectric.buildActivity(MypocketImportActivity_.class,
                shadowOf(top).getNextStartedActivity()).setup().get();
        // The current month has no files, so the empty layout shows and the next-month button is
        // INVISIBLE.
        waitFor("the empty month", () -> screen.findViewById(R.id.mypocket_layout_noimage).isShown());
        assertEquals(screen.getString(R.string.mypocket_title_import), screen.getTitle());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.mypocket_button_list_next).getVisibility());

        // The month picker shows year and month only; choosing the previous month loads its rows.
        screen.findViewById(R.id.mypocket_text_month).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Looks up the platform's day field id. The picker hides that field, so only a year and a
        // month can be chosen.
        int day = Resources.getSystem().getIdentifier("day", "id", "android");
        assertEquals(View.GONE, picker.getDatePicker().findViewById(day).getVisibility());
        // The day is set to 1 because only the year and month count.
        picker.getDatePicker().updateDate(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView list = screen.findViewById(R.id.mypocket_list);
        waitFor("the rows", () -> list.getChildCount() == 2);
        // The month label is shown in the yyyy年MM月 pattern.
        assertEquals(new SimpleDateFormat("yyyy年MM月").format(month.getTime()), text(list.getRootView(), R.id.mypocket_text_month));
        assertTrue(screen.findViewById(R.id.mypocket_button_list_next).isShown());
        // Rows run from the newest day down: the 20th, which is full, then the 10th.
        View full = list.getChildAt(0);
        View open = list.getChildAt(1);
        assertEquals(screen.getString(R.string.mypocket_label_import_cnt_max),
                text(full, R.id.mypocket_importfiles_description));
        // A full day's photos get no click listener, so they cannot be imported.
        assertFalse(full.findViewById(R.id.mypocket_importfiles_image1).hasOnClickListeners());
        assertEquals(screen.getString(R.string.mypocket_label_import_cnt, 3),
                text(open, R.id.mypocket_importfiles_description));
        assertEquals(new SimpleDateFormat("M月d日").format(day(month, 10).getTime()),
                text(open, R.id.mypocket_importfiles_date));

        // The newest photo of the 10th: downloaded, handed to the crop app, then to the post editor.
        open.findViewById(R.id.mypocket_importfiles_image1).performClick();
        // The tap on image1 picks IMG_B, at 15:00, over IMG_A at 09:00, and once the download ends
        // the screen starts the crop intent.
        Intent crop = waitForStart(screen);
        assertEquals(CROP, crop.getAction());
        // The crop handler's output path comes from the intent's output extra. Writing a JPEG
        // there gives the screen a cropped file to pass on.
        writeJpeg(((Uri) crop.getParcelableExtra("output")).getPath());
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent());
        Intent post = waitForStart(screen);
        assertEquals(PostActivity_.class.getName(), post.getComponent().getClassName());
        // The file name without its extension, IMG_B.jpg giving IMG_B, becomes the post title.
        assertEquals("IMG_B", post.getStringExtra("title"));

        PostActivity_ editor = Robolectric.buildActivity(PostActivity_.class, post).setup().get();
        waitFor("the post button", () -> editor.findViewById(R.id.post_edit_button_post) != null);
        editor.findViewById(R.id.post_edit_button_post).performClick();
        waitFor("the post", editor::isFinishing);
        List<ApiState.Entry> entries = server().entries(user.family_id);
        ApiState.Entry entry = entries.get(entries.size() - 1);
        assertEquals("IMG_B", entry.title);
        // The file's comment becomes the entry's comment, and its shot date becomes the entry's
        // day.
        assertEquals("公園で", entry.comment);
        SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals(ymd.format(day(month, 10).getTime()), ymd.format(Date.from(entry.taken_at)));

        // An OK result from the editor makes the screen count again. The 10th now has three
        // entries, so its room drops from 3 to 2.
        shadowOf(screen).receiveResult(post, Activity.RESULT_OK, null);
        waitFor("the new count", () -> text(list.getChildAt(1), R.id.mypocket_importfiles_description)
                .equals(screen.getString(R.string.mypocket_label_import_cnt, 2)));
    }

    /**
     * Runs the failure paths: no crop handler, a crop that returns no file, a file removed from
     * the account, and a failed silent re-login.
     */
    @Test
    public void withoutCropAppFailedDownloadOrMissingCropFile() throws Exception {
        ApiState.User user = server().createUser("j61-rules@example.com", "secret", "Hanako");
        setUp(user);
        // Taken out of the family meanwhile: the diary's counts fail, the photos still show.
        server().removeMember(user.family_id, user.id);
        MypocketImportActivity_ screen = Robolectric.buildActivity(MypocketImportActivity_.class).setup().get();
        waitFor("the empty month", () -> screen.findViewById(R.id.mypocket_layout_noimage).isShown());
        // Moves from the empty current month to the seeded previous month.
        screen.findViewById(R.id.mypocket_button_list_prev).performClick();
        ListView list = screen.findViewById(R.id.mypocket_list);
        waitFor("the rows", () -> list.getChildCount() == 2);
        // image2 of the 10th's row is IMG_A, the earlier file.
        View photo = list.getChildAt(1).findViewById(R.id.mypocket_importfiles_image2);

        // No crop app: the uncropped photo goes to the post editor.
        photo.performClick();
        // No crop handler is registered yet, so the tap goes straight to the post editor with the
        // uncropped photo.
        Intent post = waitForStart(screen);
        assertEquals(PostActivity_.class.getName(), post.getComponent().getClassName());
        assertEquals("IMG_A", post.getStringExtra("title"));
        // Cancelling the editor posts nothing and leaves the cell usable for the next step.
        shadowOf(screen).receiveResult(post, Activity.RESULT_CANCELED, null);

        // The crop app gives no picture back.
        acceptCrop();
        photo.performClick();
        Intent crop = waitForStart(screen);
        // An OK result with no file written at the output path gives the trimming error toast.
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertEquals(screen.getString(R.string.mypocket_import_trimming_error), ShadowToast.getTextOfLatestToast());

        // The photo was removed from Mypocket meanwhile.
        MypocketServer mp = MypocketServer.startDefault();
        // The file id comes from the cell's MypocketFile tag. Removing that item makes the
        // download fail, the toast carries the service's error code, and no activity starts.
        mp.getAccount(ID).items.remove(((MypocketFile) photo.getTag()).getFileId());
        photo.performClick();
        waitFor("the error", () -> ShadowToast.shownToastCount() == 2);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("MPRS0404E"));
        assertEquals(null, shadowOf(screen).getNextStartedActivity());

        // The session ran out and the silent login fails: the photos may be tapped again.
        View other = list.getChildAt(0).findViewById(R.id.mypocket_importfiles_image1);
        // The username type is saved so it can be restored. With a stored password and a changed
        // type, the re-login after the tokens expire fails.
        String type = mp.getAccount(ID).usernameType;
        PreferenceUtils.setMypocketPassword("pocket123");
        mp.getAccount(ID).usernameType = "other";
        mp.expireTokens();
        other.performClick();
        waitFor("the login error", () -> ShadowToast.shownToastCount() == 3);
        // Restoring the type lets the next tap log in again and reach crop, which shows the failed
        // attempt left the cell usable.
        mp.getAccount(ID).usernameType = type;
        other.performClick();
        assertEquals(CROP, waitForStart(screen).getAction());
    }

    /** Logs in to both services; three Mypocket photos in the previous month (two on the 10th). */
    private static Calendar setUp(ApiState.User user) throws Exception {
        // The diary login and the storage login are separate, and both must be in place before a
        // screen opens.
        loginAs(user);
        MypocketServer mp = MypocketFixtures.logIn();
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, -1);
        // Files are dated in the previous month at fixed Japan times: two on the 10th, at 09:00
        // and 15:00, and one on the 20th.
        String ym = new SimpleDateFormat("yyyy-MM").format(month.getTime());
        String root = mp.getAccount(ID).rootFolderId;
        mp.addFile(ID, root, "IMG_A.jpg", "", ym + "-10T09:00:00+09:00", null, null, photo());
        mp.addFile(ID, root, "IMG_B.jpg", "公園で", ym + "-10T15:00:00+09:00", null, null, photo());
        mp.addFile(ID, root, "IMG_C.jpg", "", ym + "-20T10:00:00+09:00", null, null, photo());
        return month;
    }

    /** The host's crop app. */
    private static void acceptCrop() throws Exception {
        // Registers a component with a filter for the crop action, the content scheme, image data
        // and the default category, so the crop intent resolves to it.
        ComponentName cropper = new ComponentName("com.example.gallery", "com.example.gallery.Crop");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(cropper);
        IntentFilter filter = new IntentFilter(CROP);
        filter.addDataScheme("content");
        filter.addDataType("image/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(cropper, filter);
    }

    private static void writeJpeg(String path) throws Exception {
        // Compressing a plain 100x100 bitmap at quality 90 gives a small JPEG the screen can read.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }


    /**
     * Works on a copy, so the caller's month is left unchanged. Minutes and seconds keep whatever
     * the copy held.
     */
    private static Calendar day(Calendar month, int day) {
        Calendar c = (Calendar) month.clone();
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, 12);
        return c;
    }


    /**
     * Throws if the view has no such id, or if the view found is not a TextView.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

}
