/*
 * Runs the edit-own-profile flow from the account tab against the stub server, reading results
 * straight from the server's user record. The first test fills every field and checks that a
 * mismatched password confirmation is refused without changing the server user. It then saves and
 * checks each stored value. The second test uses a guest with no email, for whom the profile
 * screen opens with a guide dialog, and checks the blank-name and blank-email messages in that
 * order. profileScreen is the shared route from the main screen to ProfileActivity_.
 */
package me.compath.kiddy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.DatePicker;

import java.time.LocalDate;
import java.time.ZoneId;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.ui.activity.MainActivity_;
import me.compath.kiddy.apps.ui.activity.ProfileActivity_;
import me.compath.kiddy.apps.ui.dialog_fragment.PopupGuideAccountDialog;
import me.compath.kiddy.apps.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.api.ApiState;

/** J14: edit the own profile from the account tab. */
public class ProfileEditTest extends OnboardingTestCase {

    @Test
    public void editNameEmailBirthdayPasswordAndPhoto() throws Exception {
        ApiState.User user = server().createUser("j14-papa@example.com", "oldpass", "Papa");
        loginAs(user);
        ProfileActivity_ profile = profileScreen(launch(MainActivity_.class));
        // A user who has an email gets no guide dialog on the profile screen.
        assertTrue(profile.getFragmentManager().getFragments().stream().noneMatch(f -> f instanceof PopupGuideAccountDialog));
        assertEquals("Papa", text(profile, R.id.profile_edit_name_input));
        assertEquals(user.email, text(profile, R.id.profile_edit_email_input));

        type(profile, R.id.profile_edit_name_input, "Papa Sato");
        type(profile, R.id.profile_edit_email_input, "j14-sato@example.com");
        // The birthday field opens its date picker on focus; idling the looper lets the dialog
        // appear.
        field(profile, R.id.profile_edit_birthday_input).requestFocus();
        ShadowLooper.idleMainLooper();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(profile.getString(R.string.date_picker_title), shadowOf(picker).getTitle().toString());
        ((DatePicker) shadowOf(picker).getView()).updateDate(1985, 4, 10);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("1985/5/10", text(profile, R.id.profile_edit_birthday_input));

        type(profile, R.id.profile_edit_password_input, "newpass");
        type(profile, R.id.profile_edit_password_confirm_input, "newpasx");
        click(profile, R.id.profile_edit_register);
        // The mismatch ("newpass" vs "newpasx") is caught in the app, so the server's display name
        // is still the old one.
        waitForToast(profile.getString(R.string.profile_password_confirm_error));
        assertEquals("Papa", user.display_name);

        type(profile, R.id.profile_edit_password_confirm_input, "newpass");
        pickAndCrop(profile, R.id.profile_image_photo, photo(profile, "papa.jpg", Color.YELLOW));
        // A second photo tap that is cancelled keeps the photo already picked, as the image check
        // at the end confirms.
        click(profile, R.id.profile_image_photo);
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        click(profile, R.id.profile_edit_register);
        waitForToast(profile.getString(R.string.profile_and_password_update_success));
        // A successful save closes the profile screen.
        assertTrue(profile.isFinishing());
        assertEquals("Papa Sato", user.display_name);
        assertEquals("j14-sato@example.com", user.email);
        assertEquals("newpass", user.password);
        // The birthday is stored as an instant and compared as a local date in the system time
        // zone.
        assertEquals(LocalDate.of(1985, 5, 10), user.birthday.atZone(ZoneId.systemDefault()).toLocalDate());
        assertNotNull(server().image(user.photo));
    }

    @Test
    public void guideDialogWithoutEmailAndBlankFields() throws Exception {
        // A guest has no email, password or display name.
        ApiState.User guest = server().createUser(null, null, null);
        loginAsGuest(guest);
        // The tutorial flag is set before launch, so the preference is already in place when the
        // main screen starts.
        PreferenceUtils.setV2TutorialDone(true);
        MainActivity_ main = launch(MainActivity_.class);

        ProfileActivity_ profile = profileScreen(main);
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        // Choosing sign-up closes the guide but leaves the profile screen open for editing.
        guide.findViewById(R.id.dialogGuideAccountSignup).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(guide.isShowing());
        assertFalse(profile.isFinishing());
        assertEquals("", text(profile, R.id.profile_edit_email_input));

        // The display name is checked before the email: with both blank the name message shows,
        // and once a name is typed the email message follows.
        click(profile, R.id.profile_edit_register);
        waitForToast(profile.getString(R.string.blank_display_name_message));
        type(profile, R.id.profile_edit_name_input, "Grandma");
        click(profile, R.id.profile_edit_register);
        waitForToast(profile.getString(R.string.blank_email_message));

        // Opening the profile again shows the guide again, and "not now" closes the profile
        // screen.
        profile = profileScreen(main);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogGuideAccountNotNow).performClick();
        assertTrue(profile.isFinishing());
    }

    /** Main screen → account tab → profile. */
    private ProfileActivity_ profileScreen(MainActivity_ main) throws Exception {
        click(main, R.id.tab_button_account);
        click(main, R.id.account_button_profile);
        return next(main, ProfileActivity_.class);
    }
}
