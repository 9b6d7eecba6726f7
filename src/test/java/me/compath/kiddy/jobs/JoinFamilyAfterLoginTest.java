/*
 * Drives the logged-out join flow through the startup screen: a user enters another family's
 * invitation code, switches to the login form and signs in. The stub server's family state is
 * changed between two login taps. The first attempt is refused and leaves the form usable, and the
 * second joins the user to the invited family.
 */
package me.compath.kiddy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.ui.activity.MainActivity_;
import me.compath.kiddy.apps.ui.activity.StartupActivity_;

import org.junit.Test;

import stubs.api.ApiState;

/** J10, logged out: an invitation code and "already have an account", then log in and join. */
public class JoinFamilyAfterLoginTest extends OnboardingTestCase {

    @Test
    public void codeThenLoginJoinsInvitedFamily() throws Exception {
        ApiState.User owner = server().createUser("j10-grandpa@example.com", "secret", "Grandpa");
        // The family's owner must already have at least one family on the stub server; its
        // invitation code is what gets typed below.
        ApiState.Family invited = server().familiesOf(owner.id).get(0);
        ApiState.User user = server().createUser("j10-aunt@example.com", "secret3", "Aunt");
        StartupActivity_ startup = welcome();
        click(startup, R.id.startup_selection_button_invitecode_continue);
        type(startup, R.id.enter_invitation_code_input, invited.invitation_code);
        click(startup, R.id.enter_invitation_code_already_account);
        // The "already have an account" tap swaps in the login form, so the test polls until its
        // e-mail field exists before typing into it.
        waitFor("the login form", () -> startup.findViewById(R.id.startup_login_input_email) != null);

        type(startup, R.id.startup_login_input_email, user.email);
        type(startup, R.id.startup_login_input_password, "secret3");
        // The code was renewed meanwhile: the join is refused and login may be tapped again.
        String code = invited.invitation_code;
        // Editing the stub server's family directly makes the code typed earlier stale, so the
        // server refuses the join that follows the login.
        invited.invitation_code = "renewed";
        click(startup, R.id.startup_login_button_login);
        waitForToast("招待コードが正しくありません");
        assertTrue(startup.findViewById(R.id.startup_login_button_login).isEnabled());
        // Restoring the original code lets the same typed values succeed on the second tap.
        invited.invitation_code = code;
        click(startup, R.id.startup_login_button_login);
        next(startup, MainActivity_.class);

        assertNotNull(server().member(invited.id, user.id));
        // The user then belongs to two families, their own and the invited one, and the app's
        // family context holds both.
        assertEquals(2, server().familiesOf(user.id).size());
        assertEquals(2, FamilyContext.getInstance().getFamilyObjects().size());
    }
}
