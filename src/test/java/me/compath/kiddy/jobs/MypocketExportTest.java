/*
 * Tests exporting chosen diary photos of the current month to the photo storage account, with
 * server() holding the diary and MypocketServer holding the account. Both tests log in through
 * setUp, seed entries dated by day, and open the export screen. They then toggle photo cells whose
 * tags are MypocketEntry objects, press export, and inspect the account's folder, tags and files.
 * Uploads finish in the background, so results are reached through waitFor and waitForDialog.
 * waitForDialog takes the previous dialog so it never returns one already handled.
 */
package me.compath.kiddy.jobs;

import static me.compath.kiddy.jobs.MypocketFixtures.ID;
import static me.compath.kiddy.jobs.MypocketFixtures.photo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import me.compath.kiddy.AppTestCase;
import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.MypocketEntry;
import me.compath.kiddy.apps.ui.activity.MypocketExportActivity_;
import me.compath.kiddy.apps.ui.activity.MypocketTopMenuActivity_;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.api.ApiState;
import stubs.mypocket.MypocketServer;

/** J62 export chosen diary photos of a month to Mypocket. */
public class MypocketExportTest extends AppTestCase {


    /**
     * Three entries on two days: the 2nd, with a comment and a latitude, and two on the 1st an
     * hour apart. The list therefore shows two rows, with the 2nd first.
     */
    @Test
    public void chosenPhotosAreUploadedIntoKiddyFolderAndTagged() throws Exception {
        ApiState.User user = server().createUser("j62@example.com", "secret", "Hanako");
        MypocketServer mp = setUp(user);
        // comment and lat are set on the returned server entry after it is added; the export must
        // carry both into the uploaded file.
        ApiState.Entry sunny = server().addEntry(user.family_id, user.id, "Sunny", day(2).toInstant(), photo());
        sunny.comment = "at the park";
        sunny.lat = 35.5;
        server().addEntry(user.family_id, user.id, "First", day(1).toInstant(), photo());
        Calendar later = day(1);
        later.add(Calendar.HOUR_OF_DAY, 1);
        server().addEntry(user.family_id, user.id, "Later", later.toInstant(), photo());

        MypocketTopMenuActivity_ top = Robolectric.buildActivity(MypocketTopMenuActivity_.class).setup().get();
        top.findViewById(R.id.mypocket_button_export).performClick();
        MypocketExportActivity_ screen = Robolectric.buildActivity(MypocketExportActivity_.class,
                shadowOf(top).getNextStartedActivity()).setup().get();
        ListView list = screen.findViewById(R.id.mypocket_list);
        waitFor("the rows", () -> list.getChildCount() == 2);
        assertEquals(screen.getString(R.string.mypocket_title_export), screen.getTitle());
        // The first row is labelled with day 2 in the M月d日 pattern, which shows that rows run from
        // the newest day down.
        assertEquals(new SimpleDateFormat("M月d日").format(day(2).getTime()),
                ((TextView) list.getChildAt(0).findViewById(R.id.mypocket_exportfiles_date)).getText().toString());

        // image1 of each row is its first photo. On the 2nd that is Sunny. On the 1st it is the
        // later of the two entries, which is why Later is the second uploaded file.
        View first = list.getChildAt(0).findViewById(R.id.mypocket_exportfiles_image1);
        View second = list.getChildAt(1).findViewById(R.id.mypocket_exportfiles_image1);
        first.performClick();
        second.performClick();
        assertTrue(((MypocketEntry) first.getTag()).isSelected());
        export(screen);
        waitFor("the end", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.mypocket_export_finish), ShadowToast.getTextOfLatestToast());
        // A finished export clears the selection of every chosen entry.
        assertFalse(((MypocketEntry) first.getTag()).isSelected());
        assertFalse(((MypocketEntry) second.getTag()).isSelected());

        // Uploads go into a named folder directly under the account's root folder, and are tagged
        // with a tag of the same name.
        MypocketServer.Item folder = mp.findFolder(ID, "KiDDY");
        assertEquals(mp.getAccount(ID).rootFolderId, folder.parentId);
        MypocketServer.Tag tag = mp.getTags(ID).get(0);
        assertEquals("KiDDY", tag.title);
        List<MypocketServer.Item> files = mp.getChildren(ID, folder.id);
        assertEquals(2, files.size());
        // The service's dates are Japan time, whatever the device's zone.
        SimpleDateFormat japan = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        japan.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        String shot = japan.format(day(2).getTime());
        assertEquals(shot + "+09:00", files.get(0).shotDate);
        assertEquals("at the park", files.get(0).comment);
        // The latitude reaches the file as a string.
        assertEquals("35.5", files.get(0).latitude);
        // Later was given no comment, so its title fills the file's comment.
        assertEquals("Later", files.get(1).comment);
        // The upload matches, in length, the server's original-size image for the entry.
        assertEquals(server().image("photos_org/" + sunny.photo + "_org.jpg").length, files.get(0).bytes.length);
        // Each file carries exactly the one tag and no other.
        for (MypocketServer.Item file : files) {
            assertEquals(List.of(tag.id), file.tagIds);
        }

        // A second export finds the folder and the tag.
        list.getChildAt(1).findViewById(R.id.mypocket_exportfiles_image2).performClick();
        // The second export sends the earlier photo of the 1st, which is image2 of that row.
        export(screen);
        // Waits for the third file and a second toast, then checks that no second tag or second
        // folder was created.
        waitFor("the third photo", () -> mp.getChildren(ID, folder.id).size() == 3);
        waitFor("the end", () -> ShadowToast.shownToastCount() == 2);
        assertEquals(1, mp.getTags(ID).size());
        assertEquals(1, mp.getAccount(ID).items.values().stream()
                .filter(i -> i.folder && i.name.equals("KiDDY")).count());
        assertEquals("First", mp.getChildren(ID, folder.id).get(2).comment);
    }

    /**
     * Covers three cases: an export with nothing chosen, a failed upload retried once there is
     * room again, and failures given up by the negative button or by cancelling the dialog.
     */
    @Test
    public void nothingChosenOrFailedUploadWithRetryAndCancel() throws Exception {
        ApiState.User user = server().createUser("j62-rules@example.com", "secret", "Hanako");
        MypocketServer mp = setUp(user);
        server().addEntry(user.family_id, user.id, "One", day(1).toInstant(), photo());
        server().addEntry(user.family_id, user.id, "Two", day(2).toInstant(), photo());
        MypocketExportActivity_ screen = Robolectric.buildActivity(MypocketExportActivity_.class).setup().get();
        ListView list = screen.findViewById(R.id.mypocket_list);
        waitFor("the rows", () -> list.getChildCount() == 2);

        export(screen);
        // With nothing chosen, a no-selection dialog appears and nothing is uploaded. Passing null
        // accepts the first dialog shown.
        AlertDialog alert = waitForDialog(null);
        assertEquals(screen.getString(R.string.mypocket_export_no_select), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The service's storage is full: the error dialog; retry once there is room.
        mp.getAccount(ID).capacity = 0;
        // The 2nd's row comes first, so this cell is the entry titled Two.
        View photo = list.getChildAt(0).findViewById(R.id.mypocket_exportfiles_image1);
        photo.performClick();
        export(screen);
        AlertDialog error = waitForDialog(alert);
        // The error dialog shows the service's error text as given.
        assertEquals("MPRS1301E:storage capacity exceeded", shadowOf(error).getMessage().toString());
        // Capacity is restored before retry is pressed, so the retried upload succeeds.
        mp.getAccount(ID).capacity = Long.MAX_VALUE;
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the end", () -> ShadowToast.getTextOfLatestToast() != null);
        MypocketServer.Item folder = mp.findFolder(ID, "KiDDY");
        assertEquals("Two", mp.getChildren(ID, folder.id).get(0).comment);

        // Cancel gives up and clears the choice.
        mp.getAccount(ID).capacity = 0;
        photo.performClick();
        export(screen);
        // Each call passes the dialog before it, so an old dialog that still reports showing is
        // not returned.
        AlertDialog again = waitForDialog(error);
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Giving up clears the selection and leaves the export button enabled for another try.
        assertFalse(((MypocketEntry) photo.getTag()).isSelected());
        assertTrue(screen.findViewById(R.id.mypocket_action_button_export).isEnabled());
        // Back gives up the same way.
        photo.performClick();
        export(screen);
        waitForDialog(again).cancel();
        ShadowLooper.idleMainLooper();
        assertFalse(((MypocketEntry) photo.getTag()).isSelected());
        assertTrue(screen.findViewById(R.id.mypocket_action_button_export).isEnabled());
        // Only the retried upload reached the folder; the two exports that were given up left
        // nothing.
        assertEquals(1, mp.getChildren(ID, folder.id).size());
    }

    private static MypocketServer setUp(ApiState.User user) {
        loginAs(user);
        return MypocketFixtures.logIn();
    }

    /**
     * The export action button is polled for, because it can be absent right after the screen is
     * built.
     */
    private static void export(MypocketExportActivity_ screen) throws Exception {
        waitFor("the export button", () -> screen.findViewById(R.id.mypocket_action_button_export) != null);
        screen.findViewById(R.id.mypocket_action_button_export).performClick();
    }

    /**
     * Accepts only a latest alert dialog that differs from previous, is showing and has a
     * non-empty message, so a dialog still being set up is not returned.
     */
    private static AlertDialog waitForDialog(AlertDialog previous) throws Exception {
        waitFor("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !TextUtils.isEmpty(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }


    /** A day of the current month at noon. */
    private static Calendar day(int day) {
        // Days 1 and 2, the only ones used, exist in every month. Milliseconds keep the value from
        // the current time.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return c;
    }
}
