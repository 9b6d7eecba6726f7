/*
 * Robolectric tests drive the Mypocket login screen against the stub MypocketServer reached
 * through startDefault, then check what the app stored through PreferenceUtils. Each login goes
 * through logIn, which fills the form and clicks the button but does not wait, so every test then
 * polls with waitFor until the screen finishes or a toast appears. The expired-token test writes a
 * login with storeLogin, expires the server's tokens, and opens the share screen with openShare,
 * whose first request then needs a new login. The preferences and the stub server's accounts are
 * state shared by all three tests.
 */
package me.compath.kiddy.jobs;

import static me.compath.kiddy.jobs.MypocketFixtures.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import me.compath.kiddy.AppTestCase;
import me.compath.kiddy.R;
import me.compath.kiddy.apps.ui.activity.MypocketLoginActivity_;
import me.compath.kiddy.apps.ui.activity.MypocketShareSettingActivity_;
import me.compath.kiddy.apps.ui.activity.MypocketSignupMenuActivity_;
import me.compath.kiddy.apps.ui.activity.MypocketTopMenuActivity_;
import me.compath.kiddy.apps.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubs.mypocket.MypocketServer;

/** J60 log in to Mypocket: from the sign-up menu, wrong logins, and logging in again on an expired token. */
public class MypocketLoginTest extends AppTestCase {

    @Test
    public void loginFromSignupMenuStoresLoginAndOpensTopMenu() throws Exception {
        // setup() takes the activity through create, start and resume so its views exist; the
        // click only records the intent in the shadow and does not launch anything.
        MypocketSignupMenuActivity_ menu = Robolectric.buildActivity(MypocketSignupMenuActivity_.class).setup().get();
        menu.findViewById(R.id.mypocket_button_login).performClick();
        // The request intent is kept so the same object can be handed back through receiveResult
        // later.
        Intent request = shadowOf(menu).getNextStartedActivity();
        // open builds the login screen from the menu's own intent, so any extras the menu put on
        // it reach the screen.
        MypocketLoginActivity_ login = open(request);
        assertEquals(login.getString(R.string.mypocket_title_login), login.getTitle());
        // Nothing has been stored yet in this test, so the form starts with an empty ID and the
        // save box unchecked.
        assertEquals("", text(login, R.id.mypocket_text_loginid));
        assertFalse(((CheckBox) login.findViewById(R.id.mypocket_checkbox_password_save)).isChecked());

        // A Cocoa ID: the app tries it as a MyCocoa ID first, then as a Cocoa ID.
        logIn(login, "pocket@example.com", "pocket123", true);
        // The login screen finishes only after a successful login, so finishing marks the end of
        // the request.
        waitFor("the login", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // This login stores type "0"; the MyCocoa login below stores "1", so the type tells the
        // two kinds apart.
        assertEquals("0", PreferenceUtils.getMypocketLoginType());
        assertEquals("pocket@example.com", PreferenceUtils.getMypocketLoginID());
        assertEquals("pocket123", PreferenceUtils.getMypocketPassword());
        // The stored token has to resolve on the server to the account that was just used.
        MypocketServer.Account account = MypocketServer.startDefault().accountOf(PreferenceUtils.getMypocketToken());
        assertEquals("pocket@example.com", account.loginId);

        // The result is delivered by hand because the shadow does not deliver it; on RESULT_OK the
        // menu starts the top menu and finishes itself.
        shadowOf(menu).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(MypocketTopMenuActivity_.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertTrue(menu.isFinishing());

        // The next login screen shows the saved login; a MyCocoa ID without saving the password.
        MypocketLoginActivity_ again = open(new Intent(menu, MypocketLoginActivity_.class));
        assertEquals("pocket@example.com", text(again, R.id.mypocket_text_loginid));
        // The password comes back because the first login had the save box checked.
        assertEquals("pocket123", text(again, R.id.mypocket_text_password));
        assertTrue(((CheckBox) again.findViewById(R.id.mypocket_checkbox_password_save)).isChecked());
        logIn(again, "mycocoa-user", "pocket456", false);
        waitFor("the second login", again::isFinishing);
        assertEquals("1", PreferenceUtils.getMypocketLoginType());
        // Logging in with the box unchecked leaves an empty string as the stored password, not
        // null.
        assertEquals("", PreferenceUtils.getMypocketPassword());
        assertEquals("mycocoa-user",
                MypocketServer.startDefault().accountOf(PreferenceUtils.getMypocketToken()).loginId);
    }

    @Test
    public void wrongLoginShowsMessageAndStaysOnScreen() throws Exception {
        // An empty Intent is enough, because open sets the target class on it.
        MypocketLoginActivity_ login = open(new Intent());
        String message = login.getString(R.string.mypocket_login_error);

        logIn(login, "nobody@example.com", "pocket123", true);
        waitFor("the message", () -> ShadowToast.getTextOfLatestToast() != null);
        // An unknown ID gives code MPRS1259E, and a known ID with a wrong password gives
        // MPRS1260E; each code is put before the message with a colon.
        assertEquals("MPRS1259E:" + message, ShadowToast.getTextOfLatestToast());

        logIn(login, "pocket@example.com", "wrong", true);
        // The count is awaited instead of a non-null toast, because the first toast stays the
        // latest until the second one arrives.
        waitFor("the second message", () -> ShadowToast.shownToastCount() == 2);
        assertEquals("MPRS1260E:" + message, ShadowToast.getTextOfLatestToast());
        // After a failure the button is usable again, the screen stays open and no token is
        // stored.
        assertTrue(login.findViewById(R.id.mypocket_button_login).isEnabled());
        assertFalse(login.isFinishing());
        assertNull(PreferenceUtils.getMypocketToken());
    }

    @Test
    public void expiredTokenLogsInAgainAndRetries() throws Exception {
        MypocketServer mp = MypocketServer.startDefault();
        mp.reset();
        // With the saved password the app logs in silently and the screen loads.
        String old = storeLogin(mp, "pocket123");
        // Expiring the tokens makes the share screen's first request fail, which triggers the
        // silent login with the saved password.
        mp.expireTokens();
        MypocketShareSettingActivity_ share = openShare();
        waitFor("the share state", () -> shareState(share) == R.id.mypocket_radio_share_off);
        // The silent login replaced the token, so the value returned by storeLogin no longer
        // matches.
        assertNotEquals(old, PreferenceUtils.getMypocketToken());
        // The share screen's load reached the server after the new login, leaving the account with
        // a tag titled KiDDY.
        assertEquals("KiDDY", mp.getTags("pocket@example.com").get(0).title);

        // Without a saved password the login screen opens; its result retries the command.
        storeLogin(mp, "");
        mp.expireTokens();
        MypocketShareSettingActivity_ second = openShare();
        // The empty saved password leaves no silent login, so the share screen starts another
        // activity instead, which must be the login screen.
        Intent request = waitForStart(second);
        assertEquals(MypocketLoginActivity_.class.getName(), request.getComponent().getClassName());
        MypocketLoginActivity_ login = open(request);
        logIn(login, "pocket@example.com", "pocket123", false);
        waitFor("the login", login::isFinishing);
        // Handing RESULT_OK back to the share screen makes it run its load again, and the load now
        // succeeds with the new token.
        shadowOf(second).receiveResult(request, Activity.RESULT_OK, null);
        waitFor("the retried share state", () -> shareState(second) == R.id.mypocket_radio_share_off);

        // A saved password that the service no longer takes: the login is forgotten, sign-up menu.
        storeLogin(mp, "old-password");
        mp.expireTokens();
        MypocketShareSettingActivity_ third = openShare();
        // The saved password is rejected, so the share screen shows the MPRS1260E toast, clears
        // the token, opens the sign-up menu and finishes.
        waitFor("the message", third::isFinishing);
        assertEquals("MPRS1260E:" + third.getString(R.string.mypocket_login_error),
                ShadowToast.getTextOfLatestToast());
        assertNull(PreferenceUtils.getMypocketToken());
        assertEquals(MypocketSignupMenuActivity_.class.getName(),
                shadowOf(third).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Gets a fresh server token for the fixed ID and stores type "0", the ID, the given password
     * and that token. An empty password means no saved password. The token is returned so callers
     * can see whether a re-login replaced it.
     */
    private static String storeLogin(MypocketServer mp, String password) {
        String token = mp.newToken("pocket@example.com");
        PreferenceUtils.setMypocketLoginType("0");
        PreferenceUtils.setMypocketLoginID("pocket@example.com");
        PreferenceUtils.setMypocketPassword(password);
        PreferenceUtils.setMypocketToken(token);
        return token;
    }

    private static MypocketShareSettingActivity_ openShare() {
        return Robolectric.buildActivity(MypocketShareSettingActivity_.class).setup().get();
    }

    /**
     * Returns -1 while no radio button is checked, so waiting for share_off means the screen has
     * finished loading the state.
     */
    private static int shareState(Activity share) {
        return ((RadioGroup) share.findViewById(R.id.mypocket_radio_group_share_setting)).getCheckedRadioButtonId();
    }


    /**
     * The intent is changed in place: setClassName makes any intent, even an empty one, target the
     * login screen in the app's package.
     */
    private static MypocketLoginActivity_ open(Intent intent) {
        intent.setClassName("me.compath.kiddy", MypocketLoginActivity_.class.getName());
        return Robolectric.buildActivity(MypocketLoginActivity_.class, intent).setup().get();
    }

    /**
     * Fills the ID, password and save box, then clicks login; it returns right after the click.
     */
    private static void logIn(Activity login, String id, String password, boolean save) {
        ((EditText) login.findViewById(R.id.mypocket_text_loginid)).setText(id);
        ((EditText) login.findViewById(R.id.mypocket_text_password)).setText(password);
        ((CheckBox) login.findViewById(R.id.mypocket_checkbox_password_save)).setChecked(save);
        login.findViewById(R.id.mypocket_button_login).performClick();
    }

    /**
     * Reads the current content of an EditText as a String.
     */
    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }
}
