/*
 * Drives the onboarding screens end to end against the stub API server. Each test seeds users
 * through server(), signs in, launches the tutorial and follows the intents it starts. It checks
 * the screens' views and also what reached the server or the stored preferences. The register test
 * goes through the blank-field toasts, then a duplicate email, then a photo pick, before
 * registration succeeds. The other two tests check which screen and account type the tutorial's
 * account button leads to, which depends on whether the user has an email and whether the stored
 * email was confirmed.
 */
package me.compath.kiddy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.widget.ImageView;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.User;
import me.compath.kiddy.apps.ui.activity.MainActivity_;
import me.compath.kiddy.apps.ui.activity.NewAccountActivity_;
import me.compath.kiddy.apps.ui.activity.TutorialActivity_;
import me.compath.kiddy.apps.ui.activity.VerifyV2AccountActivity_;
import me.compath.kiddy.apps.ui.fragment.NewAccountFragment.AccountType;
import me.compath.kiddy.apps.util.PreferenceUtils;

import org.junit.Test;

import stubs.api.ApiState;

/** J12 tutorial, J11 register / complete the account, J13 confirm the stored email. */
public class AccountSetupTest extends OnboardingTestCase {

    @Test
    public void tutorialLeadsGuestToRegisterAccount() throws Exception {
        // Seeded first so that the email typed later already belongs to another account, and the
        // register call is refused as a duplicate.
        server().createUser("j11-taken@example.com", "secret", "Taken");
        // A user with no email, password or name is signed in as a guest. The test keeps this
        // reference because it reads the fields the server writes into it after registration.
        ApiState.User guest = server().createUser(null, null, null);
        loginAsGuest(guest);
        TutorialActivity_ tutorial = launch(TutorialActivity_.class);
        // A guest sees the not-now picture and the go-home button. The second test shows the other
        // picture, and no such button, for a user who has an email.
        assertEquals(R.drawable.tutorial_image_notnow, tutorialImage(tutorial));
        assertTrue(tutorial.findViewById(R.id.tutorial_goto_home).isShown());
        click(tutorial, R.id.tutorial_goto_account_setting);
        NewAccountActivity_ account = next(tutorial, NewAccountActivity_.class);
        // Leaving the tutorial by the account button marks it done, and the flag is already set
        // once the next screen is up.
        assertTrue(PreferenceUtils.isV2TutorialDone());
        // With no email on the account, the tutorial asks for a new registration, shown with the
        // first description and without the notice text.
        assertEquals(AccountType.REGISTER, account.getIntent().getSerializableExtra("accountType"));
        assertEquals(account.getString(R.string.new_account_description1), text(account, R.id.new_account_description_text));
        assertFalse(account.findViewById(R.id.new_account_notice_text).isShown());

        // The blank checks run in the order name, email, password. Each click stops at the first
        // blank field and shows its toast, so the fields are filled one at a time to reach the
        // next check.
        click(account, R.id.new_account_register);
        waitForToast(account.getString(R.string.blank_display_name_message));
        type(account, R.id.new_account_name_input, "Mika");
        click(account, R.id.new_account_register);
        waitForToast(account.getString(R.string.blank_email_message));
        type(account, R.id.new_account_email_input, "j11-taken@example.com");
        click(account, R.id.new_account_register);
        waitForToast(account.getString(R.string.blank_password_message));
        type(account, R.id.new_account_password_input, "pass11");
        click(account, R.id.new_account_register);
        // With every field filled, the server's duplicate-email refusal comes back as a toast
        // carrying the server's own text, and the form stays open.
        waitForToast("このメールアドレスは既に登録されています");

        // Picks and crops a green test photo. This image must reach the server together with the
        // registration.
        pickAndCrop(account, R.id.new_account_image_photo, photo(account, "mika.jpg", Color.GREEN));
        // The picker opened again and closed without a photo keeps the chosen one.
        click(account, R.id.new_account_image_photo);
        shadowOf(account).receiveResult(shadowOf(account).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // Replacing the taken email with an unused one is the only change made before the register
        // that succeeds.
        type(account, R.id.new_account_email_input, "j11-mika@example.com");
        click(account, R.id.new_account_register);
        // Success opens the home screen and finishes the account screen.
        next(account, MainActivity_.class);
        assertTrue(account.isFinishing());
        // The guest's own server record now carries the typed name, email and password and the
        // uploaded photo. The email is also kept in the preferences.
        assertEquals("Mika", guest.display_name);
        assertEquals("j11-mika@example.com", guest.email);
        assertEquals("pass11", guest.password);
        assertNotNull(server().image(guest.photo));
        assertEquals("j11-mika@example.com", PreferenceUtils.getEmail());
    }

    @Test
    public void tutorialGoesHomeWithoutEmailOrToAccountUpdate() throws Exception {
        ApiState.User guest = server().createUser(null, null, null);
        loginAsGuest(guest);
        TutorialActivity_ tutorial = launch(TutorialActivity_.class);
        // A guest may skip the account setting. Home opens, and the tutorial still counts as done.
        click(tutorial, R.id.tutorial_goto_home);
        MainActivity_ home = next(tutorial, MainActivity_.class);
        assertTrue(PreferenceUtils.isV2TutorialDone());
        close(home);

        // An email without a name, already confirmed as this account.
        ApiState.User user = server().createUser("j12-verified@example.com", "secret", null);
        loginAs(user);
        // With the verify flag already set, the account button skips the email confirmation screen
        // and goes straight to the form. Compare verifyScreen, which needs the flag unset.
        PreferenceUtils.setV2AccountVerify(true);
        tutorial = launch(TutorialActivity_.class);
        // A user who already has an email gets the plain tutorial picture and no go-home button,
        // so the account setting is the only way on.
        assertEquals(R.drawable.tutorial_image, tutorialImage(tutorial));
        assertFalse(tutorial.findViewById(R.id.tutorial_goto_home).isShown());
        click(tutorial, R.id.tutorial_goto_account_setting);
        NewAccountActivity_ account = next(tutorial, NewAccountActivity_.class);
        // UPDATE mode brings the fourth description, shows the notice, and fills the email input
        // from the account.
        assertEquals(AccountType.UPDATE, account.getIntent().getSerializableExtra("accountType"));
        assertEquals(account.getString(R.string.new_account_description4), text(account, R.id.new_account_description_text));
        assertTrue(account.findViewById(R.id.new_account_notice_text).isShown());
        assertEquals(user.email, text(account, R.id.new_account_email_input));
    }

    @Test
    public void storedEmailConfirmedOrNewSignup() throws Exception {
        ApiState.User user = server().createUser("j13-mama@example.com", "secret", null);
        loginAs(user);
        // The verify flag is unset at this point, so the tutorial's account button leads to the
        // confirmation screen that shows the stored address.
        VerifyV2AccountActivity_ verify = verifyScreen();
        assertEquals(user.email, text(verify, R.id.verify_v2_mail_addres));
        // Yes keeps this account: the verified flag is stored and the form opens in UPDATE mode.
        click(verify, R.id.verify_v2_account_yes_button);
        NewAccountActivity_ account = next(verify, NewAccountActivity_.class);
        assertEquals(AccountType.UPDATE, account.getIntent().getSerializableExtra("accountType"));
        assertTrue(PreferenceUtils.isV2AccountsVerified());
        close(account);

        // Unsetting the flag again lets verifyScreen reach the confirmation screen a second time.
        PreferenceUtils.setV2AccountVerify(false);
        verify = verifyScreen();
        // No disables the Yes button before the next screen is read.
        click(verify, R.id.verify_v2_account_no_button);
        assertFalse(verify.findViewById(R.id.verify_v2_account_yes_button).isEnabled());
        account = next(verify, NewAccountActivity_.class);
        // No leads to REGISTER_JOIN with the fifth description, and the intent carries a user
        // parcel for the new signup.
        assertEquals(AccountType.REGISTER_JOIN, account.getIntent().getSerializableExtra("accountType"));
        assertEquals(account.getString(R.string.new_account_description5), text(account, R.id.new_account_description_text));
        long newId = ((User) account.getIntent().getParcelableExtra("user")).getId();
        // The new user's id differs from the signed-in user's id and becomes the stored user id.
        // On the server that user is admin of its own family.
        assertNotEquals(user.id, newId);
        assertEquals(newId, PreferenceUtils.getUserId());
        assertEquals("admin", server().member(server().user(newId).family_id, newId).role);
        // Nothing further has been started from the form yet.
        assertNull(shadowOf(account).getNextStartedActivity());
    }

    /** Launch → tutorial → account setting → the confirmation of the stored email. */
    private VerifyV2AccountActivity_ verifyScreen() throws Exception {
        // Reaches the verify screen only while the verify flag is unset. With the flag set, next
        // would meet the account form instead.
        TutorialActivity_ tutorial = launch(TutorialActivity_.class);
        click(tutorial, R.id.tutorial_goto_account_setting);
        return next(tutorial, VerifyV2AccountActivity_.class);
    }

    private static int tutorialImage(Activity tutorial) {
        // Reads back the drawable resource the tutorial image was created from, through
        // Robolectric's drawable shadow, so tests compare resource ids rather than pixels.
        return shadowOf(((ImageView) tutorial.findViewById(R.id.tutorial_image)).getDrawable()).getCreatedFromResId();
    }
}
