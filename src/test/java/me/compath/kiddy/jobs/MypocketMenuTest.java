/*
 * Tests walk the Mypocket menus from the main screen's account tab. Without a stored Mypocket
 * token, the Mypocket entry opens the sign-up menu; with one it opens the top menu, whose buttons
 * each start a screen and whose logout clears the token and tag id. The second test follows the
 * sign-up web flow and checks which links the web view client lets load and that the last page
 * hands over to the login screen. Started screens are checked through the intents the shadow
 * records, using assertStarted, and only some of them are actually built.
 */
package me.compath.kiddy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import me.compath.kiddy.AppTestCase;
import me.compath.kiddy.R;
import me.compath.kiddy.apps.ui.activity.MainActivity_;
import me.compath.kiddy.apps.ui.activity.MypocketExportActivity_;
import me.compath.kiddy.apps.ui.activity.MypocketImportActivity_;
import me.compath.kiddy.apps.ui.activity.MypocketLoginActivity_;
import me.compath.kiddy.apps.ui.activity.MypocketShareSettingActivity_;
import me.compath.kiddy.apps.ui.activity.MypocketSignupMenuActivity_;
import me.compath.kiddy.apps.ui.activity.MypocketSignupWebViewActivity_;
import me.compath.kiddy.apps.ui.activity.MypocketTopMenuActivity_;
import me.compath.kiddy.apps.ui.activity.MypocketWebViewActivity_;
import me.compath.kiddy.apps.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import stubs.mypocket.MypocketServer;

/** J58 open Mypocket (sign-up menu or top menu, help, logout) and J59 sign up in the web view. */
public class MypocketMenuTest extends AppTestCase {

    @Test
    public void accountTabOpensSignupMenuOrTopMenuAndLogoutClearsLogin() throws Exception {
        // This signs into the app account; the Mypocket token is separate and is still unset at
        // the first click.
        loginAs(server().createUser("j58@example.com", "secret", "Hanako"));
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        main.findViewById(R.id.tab_button_account).performClick();
        // The account menu appears after the tab click rather than at once, so the test polls
        // until the Mypocket button exists.
        waitFor("the account menu", () -> main.findViewById(R.id.account_button_mypocket) != null);

        main.findViewById(R.id.account_button_mypocket).performClick();
        assertStarted(MypocketSignupMenuActivity_.class, shadowOf(main).getNextStartedActivity());

        // Storing a stub-server token and a tag id makes the same button choose the top menu.
        String token = MypocketServer.startDefault().newToken("pocket@example.com");
        PreferenceUtils.setMypocketToken(token);
        PreferenceUtils.setMypocketTagId("t1");
        main.findViewById(R.id.account_button_mypocket).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertStarted(MypocketTopMenuActivity_.class, next);
        // The top menu is built from the recorded intent, so it gets whatever main put on that
        // intent.
        MypocketTopMenuActivity_ top = Robolectric.buildActivity(MypocketTopMenuActivity_.class, next).setup().get();
        assertEquals(top.getString(R.string.mypocket_title), top.getTitle());

        // getNextStartedActivity takes each recorded intent off the shadow, so every click is
        // checked right after it happens.
        top.findViewById(R.id.mypocket_button_import).performClick();
        assertStarted(MypocketImportActivity_.class, shadowOf(top).getNextStartedActivity());
        top.findViewById(R.id.mypocket_button_export).performClick();
        assertStarted(MypocketExportActivity_.class, shadowOf(top).getNextStartedActivity());
        top.findViewById(R.id.mypocket_button_share).performClick();
        assertStarted(MypocketShareSettingActivity_.class, shadowOf(top).getNextStartedActivity());

        top.findViewById(R.id.mypocket_button_help).performClick();
        Intent help = shadowOf(top).getNextStartedActivity();
        assertStarted(MypocketWebViewActivity_.class, help);
        MypocketWebViewActivity_ web = Robolectric.buildActivity(MypocketWebViewActivity_.class, help).setup().get();
        // Running the main looper lets the web view's load happen before the loaded URL is read.
        ShadowLooper.idleMainLooper();
        assertEquals(web.getString(R.string.mypocket_title_help), web.getTitle());
        assertEquals("http://www.appmaker.example/mypocket/help.html",
                shadowOf((WebView) web.findViewById(R.id.web_webview)).getLastLoadedUrl());
        // On the first help page the history back button starts disabled.
        assertFalse(web.findViewById(R.id.mypocket_button_history_back).isEnabled());

        // Before logout the token still resolves on the server to the account it was made for.
        assertEquals("pocket@example.com", MypocketServer.startDefault().accountOf(token).loginId);
        top.findViewById(R.id.mypocket_button_logout).performClick();
        // Logout removes both stored values, starts the sign-up menu and finishes the top menu.
        assertNull(PreferenceUtils.getMypocketToken());
        assertNull(PreferenceUtils.getMypocketTagId());
        assertStarted(MypocketSignupMenuActivity_.class, shadowOf(top).getNextStartedActivity());
        assertTrue(top.isFinishing());
    }

    @Test
    public void signupOpensWebFlowAndItsLastPageOpensLogin() throws Exception {
        MypocketSignupMenuActivity_ menu = Robolectric.buildActivity(MypocketSignupMenuActivity_.class).setup().get();
        assertEquals(menu.getString(R.string.mypocket_title), menu.getTitle());
        // Tapping the description opens an external page through ACTION_VIEW instead of an in-app
        // screen.
        menu.findViewById(R.id.mypocket_text_description_detail).performClick();
        Intent browser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://mypocket.ntt.com/sp/?sccid=cca_kiddy", browser.getDataString());

        menu.findViewById(R.id.mypocket_button_signup).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertStarted(MypocketSignupWebViewActivity_.class, next);
        MypocketSignupWebViewActivity_ web = Robolectric.buildActivity(MypocketSignupWebViewActivity_.class, next)
                .setup().get();
        ShadowLooper.idleMainLooper();
        WebView view = web.findViewById(R.id.web_webview);
        assertEquals(web.getString(R.string.mypocket_title_signup), web.getTitle());
        // Only the prefix is checked, so any query on the first page of the flow does not matter.
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("https://cocoa.ntt.com/cca_pc/UA310"));

        // The host's web view hands each link of the flow to the app before loading it.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                "https://cocoa.ntt.com/cca_pc/UA311?step=2"));
        // Returning false lets the web view load pages in the middle of the flow itself, and the
        // screen stays open.
        assertFalse(web.isFinishing());
        // The UA313 link counts as the end of the flow: the client takes it (true), starts the
        // login screen and finishes the web view screen.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                "https://cocoa.ntt.com/cca_pc/UA313?done=1"));
        assertStarted(MypocketLoginActivity_.class, shadowOf(web).getNextStartedActivity());
        assertTrue(web.isFinishing());
    }

    /**
     * Compares the class name of the intent's component; an intent with no component throws
     * NullPointerException instead of failing the assertion.
     */
    private static void assertStarted(Class<? extends Activity> expected, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }
}
