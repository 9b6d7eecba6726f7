/*
 * Drives the account tab of MainActivity as a logged-in user and checks where each button leads.
 * It covers the activities started, the in-app web view, the browser links, the feedback e-mail
 * reached through a dialog and a chooser, and the invitation share. A second test logs in without
 * an e-mail and checks the profile badges and the Mypocket menu for a user who has signed up. The
 * helpers open the tab, click a button and read the intent Robolectric recorded, unwrap a chooser,
 * and read a badge from a button's parent.
 */
package me.compath.kiddy.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.readystatesoftware.viewbadger.BadgeView;

import me.compath.kiddy.AppTestCase;
import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.User;
import me.compath.kiddy.apps.ui.activity.EnterInvitationCodeActivity_;
import me.compath.kiddy.apps.ui.activity.MainActivity_;
import me.compath.kiddy.apps.ui.activity.MypocketSignupMenuActivity_;
import me.compath.kiddy.apps.ui.activity.MypocketTopMenuActivity_;
import me.compath.kiddy.apps.ui.activity.NewsActivity_;
import me.compath.kiddy.apps.ui.activity.NotificationSettingActivity_;
import me.compath.kiddy.apps.ui.activity.ProfileActivity_;
import me.compath.kiddy.apps.ui.activity.WebViewActivity_;
import me.compath.kiddy.apps.util.JsonUtils;
import me.compath.kiddy.apps.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.api.ApiState;

/**
 * J52 the account tab's buttons and badges; J53 feedback by e-mail; J54 invite friends; J55 help
 * and web pages.
 */
public class AccountMenuTest extends AppTestCase {

    @Test
    public void eachButtonReachesItsJob() throws Exception {
        ApiState.User user = server().createUser("account@example.com", "secret12", "Mother");
        loginAs(user);
        // The post count is the same as in the badge test, so the missing badges here come down to
        // the registered e-mail.
        PreferenceUtils.setPostCount(3);
        MainActivity_ main = accountTab();
        // An e-mail is registered: no badges.
        assertEquals(View.GONE, badge(main, R.id.tab_button_account));
        assertEquals(View.GONE, badge(main, R.id.account_button_profile));
        assertEquals(View.GONE, badge(main, R.id.account_button_penjamin));

        // Each started call takes the next recorded intent, so every check sees only the intent
        // from its own click.
        assertEquals(ProfileActivity_.class.getName(), started(main, R.id.account_button_profile).getComponent().getClassName());
        assertEquals(EnterInvitationCodeActivity_.class.getName(),
                started(main, R.id.account_button_enter_invitation).getComponent().getClassName());
        assertEquals(NewsActivity_.class.getName(), started(main, R.id.account_button_news).getComponent().getClassName());
        assertEquals(NotificationSettingActivity_.class.getName(),
                started(main, R.id.account_button_notification).getComponent().getClassName());
        // No Mypocket token is stored in this test, so the sign-up menu opens. The second test
        // stores one and gets the top menu instead.
        assertEquals(MypocketSignupMenuActivity_.class.getName(),
                started(main, R.id.account_button_mypocket).getComponent().getClassName());

        // J55: help in the app's web view, under its title; the web pages in the browser.
        WebViewActivity_ faq = Robolectric.buildActivity(WebViewActivity_.class, started(main, R.id.account_button_faq))
                .setup().get();
        // The FAQ intent is built into a real WebViewActivity so that its title and the URL loaded
        // by its web view can be read.
        assertEquals(main.getString(R.string.account_help_title), faq.getTitle().toString());
        assertEquals(main.getString(R.string.url_help), shadowOf((WebView) faq.findViewById(R.id.web_webview)).getLastLoadedUrl());
        Intent penjamin = started(main, R.id.account_button_penjamin);
        // The page link and title travel as the "url" and "title" extras.
        assertEquals(main.getString(R.string.url_todays_penjamin), penjamin.getStringExtra("url"));
        assertEquals(main.getString(R.string.account_todays_penjamin_title), penjamin.getStringExtra("title"));
        // Opening the page stores the time it was viewed; a time less than a minute old shows that
        // this click stored it.
        assertTrue(System.currentTimeMillis() - PreferenceUtils.getLastPenjaminViewed().getTimeInMillis() < 60000);
        Intent maga = started(main, R.id.account_button_kiddymaga);
        // These links leave the app through ACTION_VIEW, so the URL is the intent's data.
        assertEquals(Intent.ACTION_VIEW, maga.getAction());
        assertEquals(main.getString(R.string.url_kiddymaga), maga.getDataString());
        assertEquals(main.getString(R.string.url_pencolle), started(main, R.id.account_button_pencolle).getDataString());

        // J53: the dialog; Cancel sends nothing, Send opens the e-mail app with the app and device.
        main.findViewById(R.id.account_button_feedback).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.account_feedback_dialog_title), shadowOf(dialog).getTitle().toString());
        assertEquals(main.getString(R.string.account_feedback_dialog_text), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Idling the looper lets the cancel handler run before the test checks that nothing was
        // started.
        assertNull(shadowOf(main).getNextStartedActivity());
        main.findViewById(R.id.account_button_feedback).performClick();
        // Cancel closed the first dialog, so it is opened again and Send is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent mail = chosen(main);
        // With recipients, IntentUtils.send builds a SENDTO intent to "mailto:" and puts the
        // addresses in EXTRA_EMAIL.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[] {"feedback@app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(main.getString(R.string.account_feedback_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body must carry the user id, the Android release and the device's maker and model.
        assertTrue(body, body.contains(String.valueOf(user.id)) && body.contains(Build.VERSION.RELEASE)
                && body.contains(Build.MANUFACTURER) && body.contains(Build.MODEL));

        // J54: a share of the invitation text to any app.
        main.findViewById(R.id.account_button_invite).performClick();
        Intent invite = chosen(main);
        // Without recipients the share is ACTION_SEND typed text/plain, so any app can take it.
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertEquals("text/plain", invite.getType());
        assertEquals(main.getString(R.string.account_invite_title), invite.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(main.getString(R.string.account_invite_text), invite.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void noEmailAfterThreePostsShowsProfileBadges() throws Exception {
        ApiState.User user = server().createUser("quick@example.com", "secret12", "Father");
        // A quick sign-up: no e-mail on the server or the device.
        user.email = null;
        // The stored user JSON has no email key, so the device holds no e-mail either.
        PreferenceUtils.setUser(JsonUtils.fromJson("{\"id\":" + user.id + ",\"family_id\":" + user.family_id
                + ",\"auth_token\":\"" + server().newToken(user.id) + "\"}", User.class));
        PreferenceUtils.setV2TutorialDone(true);
        PreferenceUtils.setPostCount(3);
        // A stored Mypocket token is what routes the Mypocket button to the top menu.
        PreferenceUtils.setMypocketToken("token");
        MainActivity_ main = accountTab();
        assertEquals(View.VISIBLE, badge(main, R.id.tab_button_account));
        assertEquals(View.VISIBLE, badge(main, R.id.account_button_profile));
        assertEquals(View.GONE, badge(main, R.id.account_button_penjamin));
        // Signed up to Mypocket: its menu.
        assertEquals(MypocketTopMenuActivity_.class.getName(),
                started(main, R.id.account_button_mypocket).getComponent().getClassName());
    }

    static MainActivity_ accountTab() throws Exception {
        // The final title check makes the test stop here if the tab did not switch.
        MainActivity_ main = PrintMenuTest.launch();
        main.findViewById(R.id.tab_button_account).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.account_title), main.getSupportActionBar().getTitle());
        return main;
    }

    static Intent started(MainActivity_ main, int button) {
        main.findViewById(button).performClick();
        // The result is null when the click started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    /** The intent the app hands to the host's app chooser. */
    private static Intent chosen(MainActivity_ main) {
        // The app wraps its intent with Intent.createChooser, and the wrapped intent sits in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The visibility of the badge that the app put on the view (none: GONE). */
    private static int badge(MainActivity_ main, int id) {
        ViewGroup frame = (ViewGroup) main.findViewById(id).getParent();
        // Only the last child of the button's parent is checked; anything other than a BadgeView
        // there counts as no badge.
        View badge = frame.getChildAt(frame.getChildCount() - 1);
        return badge instanceof BadgeView ? badge.getVisibility() : View.GONE;
    }
}
