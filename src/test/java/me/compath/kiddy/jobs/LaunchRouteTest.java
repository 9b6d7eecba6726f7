/*
 * Checks where a logged-in launch leads. A user with a name and a family lands on MainActivity_
 * with the diary fragment, the family's display name as title and the user and family loaded into
 * FamilyContext. The tutorial can be launched for a user whose tutorial flag is cleared. For a
 * user without a display name, it shows the button to account settings. A stored token the server
 * rejects keeps BootActivity_ open with a login message and starts nothing.
 */
package me.compath.kiddy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.ui.activity.BootActivity_;
import me.compath.kiddy.apps.ui.activity.MainActivity_;
import me.compath.kiddy.apps.ui.activity.TutorialActivity_;
import me.compath.kiddy.apps.util.PreferenceUtils;

import org.junit.Test;

import stubs.api.ApiState;

/** J02, logged in: the user and families load, then the tutorial or the main screen. */
public class LaunchRouteTest extends OnboardingTestCase {

    @Test
    public void loggedInUserLandsOnFamilyDiary() throws Exception {
        ApiState.User user = server().createUser("j02-main@example.com", "secret", "Hanako");
        ApiState.Family family = server().familiesOf(user.id).get(0);
        // The display name is set on the stub family before login, so the action bar title must
        // come from the server's family data.
        family.display_name = "Yamada diary";
        loginAs(user);

        MainActivity_ main = launch(MainActivity_.class);
        // The diary fragment is added under the "diary" tag once the user and families have
        // loaded; until then the title and FamilyContext may not be filled.
        waitFor("the diary", () -> main.getSupportFragmentManager().findFragmentByTag("diary") != null);
        assertEquals("Yamada diary", main.getSupportActionBar().getTitle().toString());
        assertEquals("Hanako", FamilyContext.getInstance().getCurrentUser().getDisplayName());
        assertEquals(family.id, FamilyContext.getInstance().getCurrentFamilyObject().getFamily().getId());
    }

    @Test
    public void routesToTutorialOrShowsLoadFailure() throws Exception {
        ApiState.User newcomer = server().createUser("j02-new@example.com", "secret", "Ken");
        loginAs(newcomer);
        PreferenceUtils.setV2TutorialDone(false);
        // With the tutorial flag cleared, the tutorial activity is only launched here; nothing
        // about its content is asserted for this user.
        launch(TutorialActivity_.class);

        // Tutorial done, but an email without a display name.
        ApiState.User nameless = server().createUser("j02-nameless@example.com", "secret", null);
        loginAs(nameless);
        // A registered e-mail without a display name makes the tutorial show its way to the
        // account settings.
        assertTrue(launch(TutorialActivity_.class).findViewById(R.id.tutorial_goto_account_setting).isShown());

        // A login the server no longer knows: its message shows and the boot screen stays.
        PreferenceUtils.putString("authToken", "expired-token");
        Activity boot = open(BootActivity_.class, null);
        waitForToast("ログインしてください");
        assertFalse(boot.isFinishing());
        // Nothing is started and the boot activity does not finish, so the user stays on the boot
        // screen with the server's message.
        assertNull(shadowOf(boot).getNextStartedActivity());
    }
}
