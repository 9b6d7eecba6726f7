/*
 * Covers a member's profile screen and an admin managing another member, all on
 * UserProfileActivity_ screens started from the diary or the family overview. Another member's
 * profile shows name, long-format birthday and role without an edit button. One's own profile
 * offers the profile editor. From the overview, an admin can change a member's role or remove
 * them, and a removal renews the invitation code. If the admin is demoted on the server while the
 * screen is open, both actions are refused with a message and the screen stays. A @Before step
 * resets state as for a new process.
 */
package me.compath.kiddy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Instant;
import java.util.Date;

import me.compath.kiddy.AppTestCase;
import me.compath.kiddy.R;
import me.compath.kiddy.apps.ui.activity.FamilyDiaryActivity_;
import me.compath.kiddy.apps.ui.activity.MainActivity_;
import me.compath.kiddy.apps.ui.activity.ProfileActivity_;
import me.compath.kiddy.apps.ui.activity.ShowInvitationCodeActivity_;
import me.compath.kiddy.apps.ui.activity.UserProfileActivity_;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.api.ApiState;

/** J44 a member's profile, J45 an admin changes a member's role or removes the member. */
public class MemberRoleTest extends AppTestCase {

    /** Each test starts as a new process would: no subscribers or family context left by another. */
    @Before
    public void newProcess() throws Exception {
        // Clears subscribers and the family context that an earlier test could leave behind in the
        // same JVM.
        HomeScreen.newProcess();
    }

    @Test
    public void memberOpensAnotherMembersProfileFromDiary() throws Exception {
        ApiState s = server();
        ApiState.User hanako = s.createUser("j44-hanako@example.com", "secret", "Hanako");
        // A birthday on the stub user, which the profile must show in the device's long date
        // format.
        hanako.birthday = Instant.parse("1985-04-03T00:00:00Z");
        ApiState.User jiro = Photos.member(hanako.family_id, "j44-jiro@example.com", "Jiro", "can_post");
        // Jiro signs in with Hanako's family as the current one, so the diary's member row lists
        // her.
        Photos.signIn(jiro, hanako.family_id);

        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        // The member row loads asynchronously; the test waits until a name cell with "Hanako"
        // exists anywhere on screen.
        waitFor("the members row", () -> find(main, R.id.diary_list_item_member_cell_text_name, "Hanako") != null);
        ((View) find(main, R.id.diary_list_item_member_cell_text_name, "Hanako").getParent())
                .findViewById(R.id.diary_list_item_member_cell_image_photo).performClick();
        // The started intent is replayed into a new activity, since Robolectric only records it.
        UserProfileActivity_ profile = Robolectric
                .buildActivity(UserProfileActivity_.class, shadowOf(main).getNextStartedActivity()).setup().get();

        assertEquals(profile.getString(R.string.user_profile_title), profile.getTitle());
        assertEquals(s.user(hanako.id).display_name, text(profile, R.id.user_profile_text_name));
        assertEquals(android.text.format.DateFormat.getLongDateFormat(profile).format(Date.from(hanako.birthday)),
                text(profile, R.id.user_profile_text_birthday));
        // Hanako created the family, so she is its admin, and a can_post viewer sees no change
        // button.
        assertEquals(profile.getString(R.string.user_role_admin), text(profile, R.id.user_profile_text_role));
        assertEquals(View.GONE, profile.findViewById(R.id.user_profile_button_change).getVisibility());
    }

    @Test
    public void ownProfileLeadsToProfileEditor() throws Exception {
        ApiState.User hanako = server().createUser("j44-self@example.com", "secret", "Hanako");
        Photos.member(hanako.family_id, "j44-other@example.com", "Jiro", "can_view");
        Photos.signIn(hanako);
        // With two members the overview has four rows, and row 1 is Hanako's own.
        UserProfileActivity_ profile = openMember(overview(4), 1, UserProfileActivity_.class);

        assertEquals("Hanako", text(profile, R.id.user_profile_text_name));
        // An unset birthday shows as an empty string.
        assertEquals("", text(profile, R.id.user_profile_text_birthday));
        profile.findViewById(R.id.user_profile_button_change).performClick();
        assertEquals(ProfileActivity_.class.getName(),
                shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        // Opening the editor also finishes the profile screen.
        assertTrue(profile.isFinishing());
    }

    @Test
    public void adminChangesMembersRole() throws Exception {
        ApiState s = server();
        ApiState.User hanako = s.createUser("j45-hanako@example.com", "secret", "Hanako");
        long fid = hanako.family_id;
        ApiState.User jiro = Photos.member(fid, "j45-jiro@example.com", "Jiro", "can_post");
        Photos.signIn(hanako);
        FamilyDiaryActivity_ diary = overview(4);
        // Four rows for two members: row 2 carries a section name, as the wait below reads, and
        // row 3 is Jiro.
        UserProfileActivity_ manage = openMember(diary, 3, UserProfileActivity_.class);

        assertEquals(manage.getString(R.string.manage_user_role_title), manage.getTitle());
        assertEquals("Jiro", text(manage, R.id.manage_user_role_text_name));
        // The radio for Jiro's current role, can_post, is pre-checked.
        assertTrue(((android.widget.RadioButton) manage.findViewById(R.id.manage_user_role_radio_can_post)).isChecked());
        manage.findViewById(R.id.manage_user_role_radio_can_view).performClick();
        manage.findViewById(R.id.manage_user_role_button_done).performClick();
        waitFor("the screen to close", manage::isFinishing);

        assertEquals("can_view", s.member(fid, jiro.id).role);
        // Once the role changes, the diary reloads and the section heading at row 2 becomes the
        // subscribers' name. text() returns null while the row is missing, so the comparison stays
        // false until then.
        waitFor("the members", () -> diary.getString(R.string.manage_family_diary_user_section_name_subscriber)
                .equals(text((ViewGroup) ((ViewGroup) diary.findViewById(R.id.family_diary_member_list_fragment_user_wrap))
                        .getChildAt(2), R.id.family_diary_member_section_name)));
    }

    @Test
    public void adminRemovesMemberAndInvitationCodeIsRenewed() throws Exception {
        ApiState s = server();
        ApiState.User hanako = s.createUser("j45-remover@example.com", "secret", "Hanako");
        long fid = hanako.family_id;
        ApiState.User grandma = Photos.member(fid, "j45-grandma@example.com", "Grandma", "can_view");
        Photos.member(fid, "j45-papa@example.com", "Papa", "admin");
        String oldCode = s.family(fid).invitation_code;
        Photos.signIn(hanako);
        // Five rows here; row 4 is Grandma, the only can_view member.
        UserProfileActivity_ manage = openMember(overview(5), 4, UserProfileActivity_.class);

        manage.findViewById(R.id.manage_user_role_radio_kickout).performClick();
        manage.findViewById(R.id.manage_user_role_button_done).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(manage.getString(R.string.manage_user_role_kickout_user_alert_message),
                shadowOf(confirm).getMessage().toString());
        // The removal asks for confirmation first; only the positive button sends it.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the screen to close", manage::isFinishing);

        assertNull(s.member(fid, grandma.id));
        assertEquals(2, s.members(fid).size());
        String newCode = s.family(fid).invitation_code;
        // Removing a member gives the family a new invitation code on the server.
        assertNotEquals(oldCode, newCode);
        ShowInvitationCodeActivity_ show = Robolectric.buildActivity(ShowInvitationCodeActivity_.class).setup().get();
        // The code screen shows the renewed code, not the one loaded earlier.
        assertEquals(newCode, text(show, R.id.invitation_code_text));
    }

    @Test
    public void adminDemotedMeanwhileIsRefusedAndScreenStays() throws Exception {
        ApiState s = server();
        ApiState.User hanako = s.createUser("j45-demoted@example.com", "secret", "Hanako");
        long fid = hanako.family_id;
        ApiState.User jiro = Photos.member(fid, "j45-jiro2@example.com", "Jiro", "can_post");
        Photos.member(fid, "j45-boss@example.com", "Boss", "admin");
        Photos.signIn(hanako);
        UserProfileActivity_ manage = openMember(overview(5), 4, UserProfileActivity_.class);
        // Another admin makes her a poster while the screen is open.
        s.member(fid, hanako.id).role = "can_post";

        manage.findViewById(R.id.manage_user_role_radio_admin).performClick();
        manage.findViewById(R.id.manage_user_role_button_done).performClick();
        waitFor("the message", () -> ShadowToast.getTextOfLatestToast() != null);
        // The server refuses with its no-admin-rights message, the screen stays open and Jiro's
        // role is unchanged.
        assertEquals("管理者の権限がありません", ShadowToast.getTextOfLatestToast());
        assertFalse(manage.isFinishing());
        assertEquals("can_post", s.member(fid, jiro.id).role);

        manage.findViewById(R.id.manage_user_role_radio_kickout).performClick();
        manage.findViewById(R.id.manage_user_role_button_done).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The removal is refused too, which the second toast shows; Jiro remains a member with
        // can_post.
        waitFor("the second message", () -> ShadowToast.shownToastCount() == 2);
        assertFalse(manage.isFinishing());
        assertEquals("can_post", s.member(fid, jiro.id).role);
    }

    private static FamilyDiaryActivity_ overview(int userRows) throws Exception {
        FamilyDiaryActivity_ diary = Robolectric.buildActivity(FamilyDiaryActivity_.class).setup().get();
        // The overview loads its members asynchronously; the wait ends at the expected child
        // count, which includes section rows.
        waitFor("the members", () -> ((ViewGroup) diary.findViewById(R.id.family_diary_member_list_fragment_user_wrap))
                .getChildCount() == userRows);
        return diary;
    }

    /** Taps the member row at that index of the overview and starts the screen it asks for. */
    private static <T extends Activity> T openMember(FamilyDiaryActivity_ diary, int row, Class<T> screen) {
        ((ViewGroup) diary.findViewById(R.id.family_diary_member_list_fragment_user_wrap)).getChildAt(row)
                .findViewById(R.id.family_diary_member_cell_context).performClick();
        Intent next = shadowOf(diary).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        // A null view returns null, so wait conditions can run before the row exists.
        return view == null ? null : ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A text view with that id and text anywhere on the screen. */
    private static TextView find(Activity activity, int id, String text) {
        return find(activity.getWindow().getDecorView(), id, text);
    }

    private static TextView find(View v, int id, String text) {
        // A view matching the id is cast to TextView, so the id must belong to a text view.
        if (v.getId() == id && text.equals(((TextView) v).getText().toString())) {
            return (TextView) v;
        }
        // Depth-first search of the view tree; the first match in child order is returned, and
        // null if none matches.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), id, text);
            if (t != null) {
                return t;
            }
        }
        return null;
    }
}
