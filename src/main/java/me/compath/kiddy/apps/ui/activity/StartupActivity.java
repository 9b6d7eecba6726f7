/*
 * Runs the startup flow. A selection screen is shown first, and button clicks swap the single
 * container to the signup, login or invitation-code fragment. Those three fragments are created on
 * first use and reused afterwards, while the invited-family login gets a new fragment on each
 * call. showDiary and showTutorial end the flow by starting the next activity and finishing this
 * one.
 */
package me.compath.kiddy.apps.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.Family;
import me.compath.kiddy.apps.ui.fragment.EnterInvitationCodeFragment;
import me.compath.kiddy.apps.ui.fragment.StartupLoginFragment;
import me.compath.kiddy.apps.ui.fragment.StartupSelectionFragment;
import me.compath.kiddy.apps.ui.fragment.StartupSignupFragment;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.NoTitle;
import org.androidannotations.annotations.UiThread;

@NoTitle
@EActivity(R.layout.activity_startup)
public class StartupActivity extends BaseActivity {

    @SuppressWarnings("unused")
    private static final String TAG = StartupActivity.class.getCanonicalName();

    /**
     * These caches are per activity instance, so after recreation they start null again and the
     * next click creates a new fragment.
     */
    private StartupSignupFragment signupFragment;
    private StartupLoginFragment loginFragment;
    private EnterInvitationCodeFragment invitationCodeFragment;

    public static void start(Context context) {
        Intent i = new Intent(context, StartupActivity_.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();
        // On recreation the fragment manager restores the shown fragment itself.
        if (savedInstanceState == null) {
            showSelection();
        }
    }

    public void showSelection() {
        // Unlike the click handlers, this passes false as the last showFragment argument.
        UiUtils.showFragment(this, R.id.startup_fragment_container, StartupSelectionFragment.getInstance(), null, false);
    }

    @Click(R.id.startup_button_show_signup)
    public void showSignup() {
        if (signupFragment == null) {
            signupFragment = StartupSignupFragment.getInstance();
        }
        UiUtils.showFragment(this, R.id.startup_fragment_container, signupFragment, null, true);
    }

    @Click(R.id.startup_button_show_login)
    public void showLogin() {
        if (loginFragment == null) {
            loginFragment = StartupLoginFragment.getInstance();
        }
        UiUtils.showFragment(this, R.id.startup_fragment_container, loginFragment, null, true);
    }

    /**
     * A new login fragment is built every time so the invited family is bound to it; the cached
     * loginFragment is left untouched.
     */
    public void showLogin(Family invitedFamily) {
        UiUtils.showFragment(this, R.id.startup_fragment_container, StartupLoginFragment.getInstance(invitedFamily), null, true);
    }

    @Click(R.id.startup_button_show_invite)
    public void showInvitecode() {
        if (invitationCodeFragment == null) {
            invitationCodeFragment = EnterInvitationCodeFragment.getInstance();
        }
        UiUtils.showFragment(this, R.id.startup_fragment_container, invitationCodeFragment, null, true);
    }

    @UiThread
    public void showDiary() {
        MainActivity_.intent(this).start();
        finish();
    }

    @UiThread
    public void showTutorial() {
        TutorialActivity.start(this);
        finish();
    }
}
