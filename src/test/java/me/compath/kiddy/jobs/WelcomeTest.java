/*
 * Covers the startup screen's three selection buttons, each of which puts a form fragment into
 * startup_fragment_container, and its splash overlay, which hides on tap or on a timer. Some
 * checks rebuild the activity through recreate, as a rotation would, to confirm that the shown
 * form and the hidden splash survive. shown reads the fragment now in the container. back presses
 * back and idles the main looper so the fragment change has settled before the next check.
 */
package me.compath.kiddy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.View;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.ui.activity.StartupActivity_;
import me.compath.kiddy.apps.ui.fragment.EnterInvitationCodeFragment;
import me.compath.kiddy.apps.ui.fragment.StartupLoginFragment;
import me.compath.kiddy.apps.ui.fragment.StartupSignupFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** J07: the welcome screen's splash and its three buttons. */
public class WelcomeTest extends OnboardingTestCase {

    @Test
    public void buttonsOpenLoginSignupAndInvitationCodeForms() {
        StartupActivity_ startup = welcome();

        click(startup, R.id.startup_selection_button_login);
        assertTrue(shown(startup) instanceof StartupLoginFragment);
        assertTrue(startup.findViewById(R.id.startup_login_input_email).isShown());
        back(startup);
        // Back from a form returns to the selection buttons.
        assertTrue(startup.findViewById(R.id.startup_selection_button_signup).isShown());

        click(startup, R.id.startup_selection_button_signup);
        assertTrue(shown(startup) instanceof StartupSignupFragment);
        assertTrue(startup.findViewById(R.id.startup_signup_input_name).isShown());
        back(startup);

        click(startup, R.id.startup_selection_button_invitecode_continue);
        assertTrue(shown(startup) instanceof EnterInvitationCodeFragment);
        assertTrue(startup.findViewById(R.id.enter_invitation_code_create_account).isShown());
        assertTrue(startup.findViewById(R.id.enter_invitation_code_already_account).isShown());
        // On the code form, the create-account and existing-account buttons are shown while the
        // join button starts hidden.
        assertEquals(View.GONE, startup.findViewById(R.id.enter_invitation_code_join_diary).getVisibility());
        // Masking with TYPE_MASK_CLASS keeps only the class bits, so variation or flag bits set on
        // the field do not affect the check.
        assertEquals(InputType.TYPE_CLASS_NUMBER,
                field(startup, R.id.enter_invitation_code_input).getInputType() & InputType.TYPE_MASK_CLASS);

        // Rebuilt, as on rotation, the screen keeps the form it showed.
        ActivityController<StartupActivity_> rebuilt = start(Robolectric.buildActivity(StartupActivity_.class));
        click(rebuilt.get(), R.id.startup_selection_button_invitecode_continue);
        rebuilt.recreate();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(rebuilt.get()) instanceof EnterInvitationCodeFragment);
    }

    @Test
    public void splashHidesOnTapOrAfterItsTime() throws Exception {
        ActivityController<StartupActivity_> screen = start(Robolectric.buildActivity(StartupActivity_.class));
        View tapped = screen.get().findViewById(R.id.startup_selection_button_splash);
        tapped.performClick();
        // Gone once the 1 s fade has run.
        assertTrue(fadeOut(tapped, 1100));
        // Rebuilt, as on rotation, the screen shows it no more.
        screen.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, screen.get().findViewById(R.id.startup_selection_button_splash).getVisibility());

        // Untouched, it hides by itself after its 3 s (a real-time wait) and the fade.
        View waited = open(StartupActivity_.class, null).findViewById(R.id.startup_selection_button_splash);
        waitFor("the splash to hide by itself", () -> fadeOut(waited, 100));
    }

    @Test
    public void leavingBeforeTheSplashTimeIsOverKeepsTheAppRunning() throws Exception {
        StartupActivity_ left = open(StartupActivity_.class, null);
        View splash = left.findViewById(R.id.startup_selection_button_splash);
        left.onBackPressed();
        assertTrue(left.isFinishing());
        // The screen is finished and closed while its splash timer is still pending.
        close(left);

        // The timer's hide still comes after 3 s, and reaches only the left screen's old views.
        waitFor("the splash timer", () -> splash.getVisibility() == View.GONE);
        // A fresh welcome screen still shows its buttons after the old screen's timer has fired.
        assertTrue(welcome().findViewById(R.id.startup_selection_button_login).isShown());
    }

    private static Object shown(StartupActivity_ startup) {
        // Returns null when no fragment is in the container.
        return startup.getSupportFragmentManager().findFragmentById(R.id.startup_fragment_container);
    }

    private static void back(StartupActivity_ startup) {
        startup.onBackPressed();
        // Without idling, shown() could still see the form that back was meant to remove.
        ShadowLooper.idleMainLooper();
    }
}
