/*
 * Covers e-mail login from the startup screen and the forgot-password link. The login button is
 * enabled only when both e-mail and password are filled. A wrong password shows the server's
 * message and keeps the form usable. The right one opens MainActivity_ and stores a token the
 * server maps to the user. A user without a display name is sent to the tutorial instead, with the
 * tutorial flag left unset. The reset button opens a confirm dialog, whose positive button starts
 * a browser intent for the recovery URL.
 */
package me.compath.kiddy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.constant.Constant;
import me.compath.kiddy.apps.ui.activity.MainActivity_;
import me.compath.kiddy.apps.ui.activity.StartupActivity_;
import me.compath.kiddy.apps.ui.activity.TutorialActivity_;
import me.compath.kiddy.apps.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.api.ApiState;

/** J09: log in with email and password; forgot password. */
public class LoginTest extends OnboardingTestCase {

    @Test
    public void logInOpensDiaryAfterWrongPasswordMessage() throws Exception {
        ApiState.User user = server().createUser("j09-papa@example.com", "secret1", "Papa");
        StartupActivity_ startup = welcome();
        click(startup, R.id.startup_selection_button_login);
        View login = startup.findViewById(R.id.startup_login_button_login);
        // The button stays disabled with only the e-mail filled and is enabled once the password
        // is typed too.
        assertFalse(login.isEnabled());
        type(startup, R.id.startup_login_input_email, "j09-papa@example.com");
        assertFalse(login.isEnabled());
        type(startup, R.id.startup_login_input_password, "wrong");
        assertTrue(login.isEnabled());

        click(startup, R.id.startup_login_button_login);
        // A rejected login shows the server's error as a toast and leaves the button enabled, so
        // the user can retry.
        waitForToast("メールアドレスまたはパスワードが正しくありません");
        assertTrue(login.isEnabled());

        type(startup, R.id.startup_login_input_password, "secret1");
        click(startup, R.id.startup_login_button_login);
        next(startup, MainActivity_.class);
        assertTrue(startup.isFinishing());
        // For a user with a display name, a successful login marks the tutorial as done.
        assertTrue(PreferenceUtils.isV2TutorialDone());
        // The token saved in preferences must resolve on the stub server to the user who logged
        // in.
        assertEquals(user.id, server().userByToken(PreferenceUtils.getAuthToken()).id);
    }

    @Test
    public void userWithoutNameGoesToTutorial() throws Exception {
        ApiState.User user = server().createUser("j09-noname@example.com", "secret2", null);
        StartupActivity_ startup = welcome();
        click(startup, R.id.startup_selection_button_login);
        type(startup, R.id.startup_login_input_email, user.email);
        type(startup, R.id.startup_login_input_password, "secret2");
        click(startup, R.id.startup_login_button_login);
        // A user without a display name goes to the tutorial; the user id is already stored but
        // the tutorial flag stays false.
        next(startup, TutorialActivity_.class);
        assertEquals(user.id, PreferenceUtils.getUserId());
        assertFalse(PreferenceUtils.isV2TutorialDone());
    }

    @Test
    public void forgotPasswordOpensRecoveryPage() throws Exception {
        StartupActivity_ startup = welcome();
        click(startup, R.id.startup_selection_button_login);
        click(startup, R.id.startup_login_button_reset);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(startup.getString(R.string.startup_login_reset_popup_title),
                shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs anything the dialog click posted to the main looper before the started intent is
        // read.
        ShadowLooper.idleMainLooper();

        Intent browser = shadowOf(startup).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The recovery page opens as a plain ACTION_VIEW intent on the constant URL.
        assertEquals(Constant.URL_PASSWORD_RECOVERY, browser.getDataString());
    }
}
