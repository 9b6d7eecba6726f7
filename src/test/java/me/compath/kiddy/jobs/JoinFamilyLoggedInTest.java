/*
 * Joins a family by invitation code while already logged in, opening the form from the main
 * screen's account tab. Which button the form offers depends on the logged-in user. A user with a
 * profile gets only "join diary", joins immediately and has the joined family made current. A
 * guest without email, password or name gets only "create account", is joined right away and is
 * sent to the new-account screen with the invited account type and its own user.
 */
package me.compath.kiddy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.model.User;
import me.compath.kiddy.apps.ui.activity.EnterInvitationCodeActivity_;
import me.compath.kiddy.apps.ui.activity.MainActivity_;
import me.compath.kiddy.apps.ui.activity.NewAccountActivity_;
import me.compath.kiddy.apps.ui.fragment.NewAccountFragment;
import me.compath.kiddy.apps.util.PreferenceUtils;

import org.junit.Test;

import stubs.api.ApiState;

/** J10, logged in: join a family by its code from the account tab, with or without a profile. */
public class JoinFamilyLoggedInTest extends OnboardingTestCase {

    @Test
    public void memberWithProfileJoinsAndSwitchesToFamily() throws Exception {
        ApiState.Family invited = familyOf(server().createUser("j10-uncle@example.com", "secret", "Uncle"));
        ApiState.User user = server().createUser("j10-cousin@example.com", "secret", "Cousin");
        loginAs(user);
        Activity form = invitationForm();
        // For a user with a profile, only the join button is shown; neither signup choice of the
        // logged-out form is visible.
        assertTrue(form.findViewById(R.id.enter_invitation_code_join_diary).isShown());
        assertFalse(form.findViewById(R.id.enter_invitation_code_create_account).isShown());
        assertFalse(form.findViewById(R.id.enter_invitation_code_already_account).isShown());

        type(form, R.id.enter_invitation_code_input, invited.invitation_code);
        click(form, R.id.enter_invitation_code_join_diary);
        // Joining finishes the form asynchronously, so the test waits on isFinishing before
        // reading the server state.
        waitFor("the form to close", form::isFinishing);
        // A member who joins by code gets the can_post role on the server.
        assertEquals("can_post", server().member(invited.id, user.id).role);
        assertEquals(invited.id, PreferenceUtils.getFamilyId());
        // The current family in FamilyContext is switched after the stored family id, so the test
        // polls until it matches the invited family.
        waitFor("the joined family to be current",
                () -> FamilyContext.getInstance().getCurrentFamilyObject().getFamily().getId() == invited.id);
        assertEquals(2, FamilyContext.getInstance().getFamilyObjects().size());
    }

    @Test
    public void memberWithoutProfileJoinsThenCompletesAccount() throws Exception {
        ApiState.Family invited = familyOf(server().createUser("j10-nephew@example.com", "secret", "Nephew"));
        // Null email, password and name give a guest user, and the form treats it as having no
        // profile.
        ApiState.User guest = server().createUser(null, null, null);
        loginAsGuest(guest);
        PreferenceUtils.setV2TutorialDone(true);
        Activity form = invitationForm();
        // For a guest, the form swaps the join button for "create account"; the "already have an
        // account" choice stays hidden as well.
        assertTrue(form.findViewById(R.id.enter_invitation_code_create_account).isShown());
        assertFalse(form.findViewById(R.id.enter_invitation_code_join_diary).isShown());
        assertFalse(form.findViewById(R.id.enter_invitation_code_already_account).isShown());

        type(form, R.id.enter_invitation_code_input, invited.invitation_code);
        click(form, R.id.enter_invitation_code_create_account);
        // next() returns the started NewAccountActivity_; the invitation form must already be
        // finishing when it does.
        NewAccountActivity_ account = next(form, NewAccountActivity_.class);
        assertTrue(form.isFinishing());
        assertEquals(NewAccountFragment.AccountType.INVITED, account.getIntent().getSerializableExtra("accountType"));
        assertEquals(guest.id, ((User) account.getIntent().getParcelableExtra("user")).getId());
        // Membership and the stored family id are already in place before the account is
        // completed, so the join does not wait on the account screen.
        assertEquals("can_post", server().member(invited.id, guest.id).role);
        assertEquals(invited.id, PreferenceUtils.getFamilyId());
    }

    /** Main screen → account tab → "enter invitation code". */
    private Activity invitationForm() throws Exception {
        // Each call launches a fresh main screen and walks two clicks to the invitation form. It
        // returns the form activity, not the main screen.
        MainActivity_ main = launch(MainActivity_.class);
        click(main, R.id.tab_button_account);
        click(main, R.id.account_button_enter_invitation);
        return next(main, EnterInvitationCodeActivity_.class);
    }

    private static ApiState.Family familyOf(ApiState.User owner) {
        // Relies on the owner's first family being the one created with the user; get(0) fails if
        // the owner has none.
        return server().familiesOf(owner.id).get(0);
    }
}
