/*
 * Follows the logged-out "create account" branch of the invitation form. An unknown code first
 * shows the input error and keeps the user on the startup screen. A valid code then starts
 * NewAccountActivity_ in INVITED mode, with the invited family's description text. By that point
 * the device's new user is already the family's second member with can_post, the stored family id
 * is the invited one, and the tutorial flag is set.
 */
package me.compath.kiddy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.ui.activity.NewAccountActivity_;
import me.compath.kiddy.apps.ui.activity.StartupActivity_;
import me.compath.kiddy.apps.ui.fragment.NewAccountFragment;
import me.compath.kiddy.apps.util.PreferenceUtils;

import org.junit.Test;

import stubs.api.ApiState;

/** J10, logged out: an invitation code and "create account" make a new member of the family. */
public class JoinFamilyNewAccountTest extends OnboardingTestCase {

    @Test
    public void codeCreatesAccountInInvitedFamily() throws Exception {
        ApiState.User owner = server().createUser("j10-owner@example.com", "secret", "Mama");
        ApiState.Family family = server().familiesOf(owner.id).get(0);
        StartupActivity_ startup = welcome();
        click(startup, R.id.startup_selection_button_invitecode_continue);

        // A code the stub server has no family for, so the client shows its input error toast and
        // stays on the startup screen.
        type(startup, R.id.enter_invitation_code_input, "99999999");
        click(startup, R.id.enter_invitation_code_create_account);
        waitForToast(startup.getString(R.string.enter_invite_code_input_error_message));

        type(startup, R.id.enter_invitation_code_input, family.invitation_code);
        click(startup, R.id.enter_invitation_code_create_account);
        // The startup activity finishes as the account screen opens, so back does not return to
        // the code form.
        NewAccountActivity_ account = next(startup, NewAccountActivity_.class);
        assertTrue(startup.isFinishing());
        assertEquals(NewAccountFragment.AccountType.INVITED, account.getIntent().getSerializableExtra("accountType"));
        assertEquals(account.getString(R.string.new_account_description3), text(account, R.id.new_account_description_text));

        List<ApiState.Member> members = server().members(family.id);
        // The owner stays first in the member list, so index 1 is the member just created for this
        // device.
        assertEquals(2, members.size());
        assertEquals(PreferenceUtils.getUserId(), members.get(1).user_id);
        assertEquals("can_post", members.get(1).role);
        assertEquals(family.id, PreferenceUtils.getFamilyId());
        // The invited path marks the tutorial as done, so the new member skips it.
        assertTrue(PreferenceUtils.isV2TutorialDone());
    }
}
