/*
 * Puts a signed-in user into the no-family state by deleting their only family through the API. It
 * then opens the main screen and checks that an empty state with create and join buttons replaces
 * the tab bar, the diary and the family switcher. Each button is clicked in turn, and the screen
 * it starts is read from Robolectric's record of started activities.
 */
package me.compath.kiddy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import me.compath.kiddy.AppTestCase;
import me.compath.kiddy.R;
import me.compath.kiddy.apps.ui.activity.CreateFamilyActivity_;
import me.compath.kiddy.apps.ui.activity.EnterInvitationCodeActivity_;
import me.compath.kiddy.apps.ui.activity.MainActivity_;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.api.ApiState;

/** J21: a user without a family sees the empty state, whose buttons create or join one. */
public class EmptyStateTest extends AppTestCase {

    @Test
    public void noFamilyShowsEmptyStateWithCreateAndJoin() throws Exception {
        ApiState.User user = server().createUser("empty@example.com", "secret12", "Mother");
        // Clears leftover state before signing in, as a fresh process would.
        HomeScreen.newProcess();
        loginAs(user);
        // The only diary was deleted (e.g. on another phone).
        FamilyFixture.api("DELETE", "/families/" + user.family_id, server().newToken(user.id), null);
        assertTrue(server().familiesOf(user.id).isEmpty());

        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        // The create button is polled together with the container, so the clicks below do not run
        // before it exists.
        waitFor("the empty state", () -> main.findViewById(R.id.main_empty_container).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.dairy_over_create_create_button) != null);
        assertEquals(View.GONE, main.findViewById(R.id.tab_bar).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_diary_container).getVisibility());
        assertEquals("", main.getSupportActionBar().getTitle());
        View actionMenu = main.findViewById(R.id.main_action_family_switch_button);
        // The switch button may be missing or only hidden, and either case passes.
        assertTrue(actionMenu == null || !actionMenu.isShown());

        main.findViewById(R.id.dairy_over_create_create_button).performClick();
        // getNextStartedActivity consumes the recorded intent, so the second check sees only the
        // start of the join screen.
        assertEquals(CreateFamilyActivity_.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.dairy_over_create_join_button).performClick();
        assertEquals(EnterInvitationCodeActivity_.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
