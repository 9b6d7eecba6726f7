/*
 * Exercises adding, editing and deleting a child against the stub server. It reuses
 * ChildProfileTest's signIn, openChildFromDiary and text helpers. Each test seeds a family and
 * children, signs in, switches to that family, and drives the diary and child screens by clicking
 * views and reading started intents. Saves and deletes complete asynchronously, so each result on
 * the server or screen is awaited with waitFor. The helpers at the end open the edit form, press
 * Save only when it is enabled, set a date through the date dialog, and play the picker and crop
 * screens by hand so the picked image reaches the activity as a result.
 */
package me.compath.kiddy.jobs;

import static me.compath.kiddy.jobs.ChildProfileTest.openChildFromDiary;
import static me.compath.kiddy.jobs.ChildProfileTest.signIn;
import static me.compath.kiddy.jobs.ChildProfileTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;

import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.ZoneId;

import me.compath.kiddy.AppTestCase;
import me.compath.kiddy.R;
import me.compath.kiddy.apps.ui.activity.ChildActivity_;
import me.compath.kiddy.apps.ui.activity.MainActivity_;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.api.ApiState;

/** J35 add a child, J36 edit a child, J37 delete a child. */
public class ChildEditTest extends AppTestCase {

    @Test
    public void addChildFromDiaryWithPhotoAndBirthday() throws Exception {
        ApiState.User user = server().createUser("add@example.com", "secret12", "Mother");
        // The new user already belongs to a family, and the test works in the first one the server
        // lists.
        long familyId = server().familiesOf(user.id).get(0).id;
        // One child exists beforehand, so the added child is expected second in the server's list.
        server().addChild(familyId, "Aki", 0, null);
        signIn(user, familyId);

        // The diary's add cell → add-member dialog → "add children".
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        ViewGroup addWrap = main.findViewById(R.id.diary_list_item_add_button_wrap);
        // The add cell appears only after the family has loaded, so the test waits for it before
        // tapping.
        waitFor("the add cell", () -> addWrap.getChildCount() > 0);
        addWrap.getChildAt(0).findViewById(R.id.diary_list_item_member_cell_image_photo).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the add-member dialog is the add-children choice. The positive button confirms
        // it, and the child screen is started.
        shadowOf(choice).clickOnItem(0);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ChildActivity_.class.getName(), next.getComponent().getClassName());

        ActivityController<ChildActivity_> screen = Robolectric.buildActivity(ChildActivity_.class, next).setup();
        ChildActivity_ activity = screen.get();
        assertEquals("Add child", activity.getTitle().toString());
        // In add mode there is no child to delete, so the delete button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.child_edit_button_delete).getVisibility());
        ((EditText) activity.findViewById(R.id.child_edit_text_name)).setText(" Mei ");
        activity.findViewById(R.id.child_edit_gender_girl).performClick();
        // The picker's month is zero-based, so 2 means March. The field shows 2021/3/4, and the
        // server must store 4 March 2021.
        pickBirthday(activity, 2021, 2, 4);
        assertEquals("2021/3/4", text(activity, R.id.child_edit_text_birthday));
        // Refused while she may only view, then the screen turns: still adding a child.
        server().member(familyId, user.id).role = "can_view";
        // Clears the toast record so the wait below sees only the refusal from this save.
        ShadowToast.reset();
        save(activity);
        waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        server().member(familyId, user.id).role = "admin";
        // recreate rebuilds the activity as a configuration change would. The new instance must
        // still be in add mode, with the add title and the hidden delete button.
        screen.recreate();
        ShadowLooper.idleMainLooper();
        ChildActivity_ added = screen.get();
        assertEquals("Add child", added.getTitle().toString());
        assertEquals(View.GONE, added.findViewById(R.id.child_edit_button_delete).getVisibility());
        // The photo is picked after the recreate, so the upload comes from the rebuilt screen.
        pickPhoto(added);
        save(added);

        // The save is asynchronous. The second child in the list is the one just added.
        waitFor("the new child", () -> server().children(familyId).size() == 2);
        ApiState.Child mei = server().children(familyId).get(1);
        assertEquals("Mei", mei.display_name);
        // The girl button saves gender 1. The edit test shows the boy button saving 0.
        assertEquals(1, mei.gender);
        // The birthday comes back as an instant and is turned into a date in the system zone for
        // comparison.
        assertEquals(LocalDate.of(2021, 3, 4), mei.birthday.atZone(ZoneId.systemDefault()).toLocalDate());
        assertNotNull(server().image(mei.photo));
        // The new child's profile is shown.
        waitFor("the profile", () -> added.findViewById(R.id.child_text_name) != null
                && "Mei".equals(text(added, R.id.child_text_name)));
    }

    @Test
    public void editChildFromProfile() throws Exception {
        ApiState.User user = server().createUser("edit@example.com", "secret12", "Father");
        long familyId = server().familiesOf(user.id).get(0).id;
        server().addChild(familyId, "Aki", 0, null);
        ApiState.Child hana = server().addChild(familyId, "Hana", 1, null);
        signIn(user, familyId);
        // Aki's profile stays open on another screen while Hana is edited.
        ChildActivity_ aki = Robolectric.buildActivity(ChildActivity_.class, openChildFromDiary(0)).setup().get();

        // openEdit builds its own main screen and opens the second child, Hana, in edit mode.
        ChildActivity_ activity = openEdit(1);
        assertEquals("Edit child", activity.getTitle().toString());
        assertEquals("Hana", text(activity, R.id.child_edit_text_name));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.child_edit_button_delete).getVisibility());
        ((EditText) activity.findViewById(R.id.child_edit_text_name)).setText("Hanako");
        activity.findViewById(R.id.child_edit_gender_boy).performClick();
        save(activity);

        waitFor("the update", () -> "Hanako".equals(server().child(hana.id).display_name));
        assertEquals(0, server().child(hana.id).gender);
        // Only the name and gender changed, so Hana still has no photo on the server.
        assertNull(server().child(hana.id).photo);
        waitFor("the profile", () -> activity.findViewById(R.id.child_text_name) != null
                && "Hanako".equals(text(activity, R.id.child_text_name)));
        // Aki's screen still shows Aki: the edit did not touch the other open child screen.
        assertEquals("Aki", text(aki, R.id.child_text_name));
    }

    @Test
    public void deleteChildAfterConfirmation() throws Exception {
        ApiState.User user = server().createUser("delete@example.com", "secret12", "Father");
        long familyId = server().familiesOf(user.id).get(0).id;
        ApiState.Child aki = server().addChild(familyId, "Aki", 0, null);
        server().addChild(familyId, "Ren", 0, null);
        signIn(user, familyId);

        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        ViewGroup childRow = main.findViewById(R.id.diary_list_item_child_wrap);
        // The row fills in once the family's two children have loaded.
        waitFor("the children row", () -> childRow.getChildCount() == 2);
        ChildActivity_ activity = tapDeleteOfFirstChild(main, childRow);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete child", shadowOf(confirm).getTitle().toString());
        assertEquals("Delete this child?", shadowOf(confirm).getMessage().toString());
        // Confirming deletes the first child, Aki, on the server and finishes the child screen.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("the activity to finish", activity::isFinishing);
        assertNull(server().child(aki.id));
        assertEquals(1, server().children(familyId).size());
        // The diary row on the same main screen drops to one cell once the deletion reaches it.
        waitFor("the diary row", () -> childRow.getChildCount() == 1);

        // Then the last child: the row empties.
        ChildActivity_ last = tapDeleteOfFirstChild(main, childRow);
        // Ren is now first in the row, so the same helper deletes the last child.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the activity to finish", last::isFinishing);
        waitFor("the empty row", () -> childRow.getChildCount() == 0);
    }

    @Test
    public void blankNameCancelAndServerRefusals() throws Exception {
        ApiState.User admin = server().createUser("rules@example.com", "secret12", "Owner");
        long familyId = server().familiesOf(admin.id).get(0).id;
        ApiState.Child aki = server().addChild(familyId, "Aki", 0, null);
        server().addChild(familyId, "Ren", 0, null);
        signIn(admin, familyId);

        // Opens the edit form of the first child, Aki.
        ChildActivity_ activity = openEdit(0);
        // A blank name disables Save.
        View saveButton = activity.findViewById(R.id.child_edit_button_save);
        ((EditText) activity.findViewById(R.id.child_edit_text_name)).setText("   ");
        // The looper is idled so the Save button's enabled state is updated before it is checked.
        // A name of only spaces counts as blank.
        ShadowLooper.idleMainLooper();
        assertFalse(saveButton.isEnabled());
        ((EditText) activity.findViewById(R.id.child_edit_text_name)).setText("Akira");
        ShadowLooper.idleMainLooper();
        assertTrue(saveButton.isEnabled());

        // Cancel in the delete confirmation keeps the child.
        activity.findViewById(R.id.child_edit_button_delete).performClick();
        // Cancel in the confirmation leaves the child on the server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotNull(server().child(aki.id));

        // Made a viewer meanwhile: the server refuses the save and the delete; the message shows.
        server().member(familyId, admin.id).role = "can_view";
        ShadowToast.reset();
        save(activity);
        waitFor("the save refusal", () -> "投稿する権限がありません".equals(ShadowToast.getTextOfLatestToast()));
        // After the refused save, the server still holds the old name.
        assertEquals("Aki", server().child(aki.id).display_name);
        // After the refusal the edit form stays on screen and Save is enabled again.
        assertNotNull(activity.findViewById(R.id.child_edit_text_name));
        assertTrue(saveButton.isEnabled());
        ShadowToast.reset();
        activity.findViewById(R.id.child_edit_button_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the delete refusal", () -> "投稿する権限がありません".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(server().child(aki.id));
        // A refused delete keeps the screen open, unlike the confirmed delete in the previous
        // test.
        assertFalse(activity.isFinishing());
        assertTrue(saveButton.isEnabled());
    }

    /** The diary's first child → profile → edit button → Delete. */
    private static ChildActivity_ tapDeleteOfFirstChild(MainActivity_ main, ViewGroup childRow) throws Exception {
        // Opens the first cell's profile from the main screen's started intent, switches it to
        // edit, and taps Delete. The confirmation dialog is left open for the caller.
        childRow.getChildAt(0).findViewById(R.id.diary_list_item_member_cell_image_photo).performClick();
        ChildActivity_ activity = Robolectric.buildActivity(ChildActivity_.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        activity.findViewById(R.id.child_button_edit).performClick();
        // The edit form replaces the profile asynchronously, and the Delete button exists only
        // once the form is shown.
        waitFor("the edit screen", () -> activity.findViewById(R.id.child_edit_button_delete) != null);
        activity.findViewById(R.id.child_edit_button_delete).performClick();
        return activity;
    }

    /** The diary's child row → profile → edit button. */
    private static ChildActivity_ openEdit(int index) throws Exception {
        // The index counts cells in the diary's child row, from 0.
        ChildActivity_ activity = Robolectric.buildActivity(ChildActivity_.class, openChildFromDiary(index))
                .setup().get();
        activity.findViewById(R.id.child_button_edit).performClick();
        waitFor("the edit screen", () -> activity.findViewById(R.id.child_edit_button_save) != null);
        return activity;
    }

    /**
     * Fails early when Save is disabled, so a test never clicks a Save button that the form would
     * not let a user press.
     */
    private static void save(Activity activity) {
        View button = activity.findViewById(R.id.child_edit_button_save);
        assertTrue(button.isEnabled());
        button.performClick();
    }

    /**
     * Opens the date dialog from the birthday field, sets the date on its DatePicker with a
     * zero-based month, and confirms. Idling the looper lets the field show the chosen date.
     */
    private static void pickBirthday(Activity activity, int year, int month, int day) {
        activity.findViewById(R.id.child_edit_text_birthday).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) shadowOf(dialog).getView()).updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Plays the system picker with a JPEG made here, then runs the app's crop screen. */
    private static void pickPhoto(Activity activity) throws Exception {
        // Tapping the photo area must start a picker for a result with ACTION_GET_CONTENT.
        activity.findViewById(R.id.child_edit_photo).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // A 200 x 160 JPEG is written to the cache dir and returned as the picker's result through
        // a file URI.
        File file = new File(activity.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        // After the pick, the app starts the crop library's screen for a result, and that screen
        // is built from the started intent.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // Done does nothing until the crop frame is up.
        waitFor("the crop", () -> {
            cropper.findViewById(R.id.btn_done).performClick();
            return cropper.isFinishing();
        });
        // The cropper's result code and intent are delivered back to the child screen as the crop
        // result.
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).getResultCode(),
                shadowOf(cropper).getResultIntent());
    }
}
