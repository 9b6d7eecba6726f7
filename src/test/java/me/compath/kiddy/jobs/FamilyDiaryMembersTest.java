/*
 * Robolectric tests for the family diary's management screens. They cover the members overview
 * with its header and sectioned lists of children and users, what tapping a cell opens, the
 * server's refusal when the user is no longer in the family, the add-member dialog, and showing,
 * copying and sharing the invitation code. Each test seeds the stub ApiState server directly with
 * users, children, members and entries, signs in through Photos and builds the activity. The
 * member lists fill in asynchronously, so tests wait on texts(), which reads section titles and
 * member names together in order. openAddMemberDialog and ok wait or idle so dialogs and started
 * activities are in place before assertions.
 */
package me.compath.kiddy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import me.compath.kiddy.AppTestCase;
import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.Child;
import me.compath.kiddy.apps.model.User;
import me.compath.kiddy.apps.ui.activity.ChildActivity_;
import me.compath.kiddy.apps.ui.activity.FamilyDiaryActivity_;
import me.compath.kiddy.apps.ui.activity.MainActivity_;
import me.compath.kiddy.apps.ui.activity.NewAccountActivity_;
import me.compath.kiddy.apps.ui.activity.ShowInvitationCodeActivity_;
import me.compath.kiddy.apps.ui.activity.UserProfileActivity_;
import me.compath.kiddy.apps.ui.fragment.NewAccountFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.api.ApiState;

/** J39 members overview, J40 add a member, J41 the invitation code. */
public class FamilyDiaryMembersTest extends AppTestCase {

    /** Each test starts as a new process would: no subscribers or family context left by another. */
    @Before
    public void newProcess() throws Exception {
        HomeScreen.newProcess();
    }

    @Test
    public void adminOpensMembersOverviewFromDiary() throws Exception {
        ApiState s = server();
        // createUser also gives the user a family, whose id is read back from the user.
        ApiState.User admin = s.createUser("j39-admin@example.com", "secret", "Hanako");
        long fid = admin.family_id;
        s.family(fid).display_name = "Yamada";
        s.addChild(fid, "Taro", 0, null);
        s.addChild(fid, "Momo", 1, null);
        // Three more members, one per role: can_view, can_post and admin.
        Photos.member(fid, "j39-viewer@example.com", "Grandma", "can_view");
        Photos.member(fid, "j39-poster@example.com", "Jiro", "can_post");
        Photos.member(fid, "j39-papa@example.com", "Papa", "admin");
        // Two entries with empty image bytes are enough for the header's photo count of 2.
        s.addEntry(fid, admin.id, "one", Instant.now(), new byte[0]);
        s.addEntry(fid, admin.id, "two", Instant.now(), new byte[0]);
        Photos.signIn(admin);

        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        // The settings button may appear only after the family loads, so both its presence and its
        // visibility are awaited.
        waitFor("the manage button", () -> main.findViewById(R.id.main_action_faimily_setting_button) != null
                && main.findViewById(R.id.main_action_faimily_setting_button).isShown());
        main.findViewById(R.id.main_action_faimily_setting_button).performClick();
        // The intent the main screen recorded is replayed to build the overview.
        FamilyDiaryActivity_ diary = Robolectric
                .buildActivity(FamilyDiaryActivity_.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Seven rows: three section titles plus Hanako, Papa, Jiro and Grandma.
        waitFor("the members", () -> texts(diary, R.id.family_diary_member_list_fragment_user_wrap).size() == 7);

        assertEquals(diary.getString(R.string.manage_family_diary_title), diary.getSupportActionBar().getTitle());
        // The expected start date is the family's created_at formatted as yyyy/MM/dd in the
        // default time zone.
        String started = new SimpleDateFormat("yyyy/MM/dd").format(Date.from(s.family(fid).created_at));
        assertEquals(Arrays.asList("Yamada", diary.getString(R.string.manage_family_diary_started_date_format, started),
                diary.getString(R.string.manage_family_diary_photo_count_format, 2)), Arrays.asList(
                        text(diary, R.id.family_diary_member_header_family_name),
                        text(diary, R.id.family_diary_member_header_started_date),
                        text(diary, R.id.family_diary_member_header_photo_count)));
        assertEquals(Arrays.asList(diary.getString(R.string.manage_family_diary_child_section_name), "Taro", "Momo"),
                texts(diary, R.id.family_diary_member_list_fragment_child_wrap));
        // Admins (the signed-in Hanako, then Papa) come first, then can_post members under the
        // author title, then can_view members under the subscriber title.
        assertEquals(Arrays.asList(diary.getString(R.string.manage_family_diary_user_section_name_admin), "Hanako",
                "Papa", diary.getString(R.string.manage_family_diary_user_section_name_author), "Jiro",
                diary.getString(R.string.manage_family_diary_user_section_name_subscriber), "Grandma"),
                texts(diary, R.id.family_diary_member_list_fragment_user_wrap));
        // The server holds four members, so the two children are not counted among them.
        assertEquals(4, s.members(fid).size());
    }

    @Test
    public void cellsOpenChildAndProfileAndOwnNamelessUserRegisters() throws Exception {
        ApiState s = server();
        // A null name makes this admin nameless.
        ApiState.User admin = s.createUser("j39-noname@example.com", "secret", null);
        long fid = admin.family_id;
        ApiState.Child taro = s.addChild(fid, "Taro", 0, null);
        ApiState.User jiro = Photos.member(fid, "j39-jiro@example.com", "Jiro", "can_post");
        Photos.signIn(admin);
        ActivityController<FamilyDiaryActivity_> overview = Robolectric.buildActivity(FamilyDiaryActivity_.class).setup();
        FamilyDiaryActivity_ diary = overview.get();
        // Four rows: admin title, the nameless admin shown with the empty-name text, author title,
        // Jiro.
        waitFor("the members", () -> texts(diary, R.id.family_diary_member_list_fragment_user_wrap).size() == 4);
        ViewGroup users = diary.findViewById(R.id.family_diary_member_list_fragment_user_wrap);
        ViewGroup children = diary.findViewById(R.id.family_diary_member_list_fragment_child_wrap);
        assertEquals(diary.getString(R.string.my_empty_user_name), texts(diary, users.getId()).get(1));

        // Index 0 of each wrap is its section title, so Taro is at 1 and Jiro at 3.
        children.getChildAt(1).findViewById(R.id.family_diary_member_cell_context).performClick();
        Intent child = shadowOf(diary).getNextStartedActivity();
        assertEquals(ChildActivity_.class.getName(), child.getComponent().getClassName());
        assertEquals(taro.id, ((Child) child.getParcelableExtra("child")).getId());
        // An existing child opens in view mode.
        assertEquals("view", child.getStringExtra("mode"));

        users.getChildAt(3).findViewById(R.id.family_diary_member_cell_context).performClick();
        Intent profile = shadowOf(diary).getNextStartedActivity();
        assertEquals(UserProfileActivity_.class.getName(), profile.getComponent().getClassName());
        assertEquals(jiro.id, ((User) profile.getParcelableExtra("user")).getId());

        // The signed-in user's own nameless cell leads to registration instead of a profile.
        users.getChildAt(1).findViewById(R.id.family_diary_member_cell_context).performClick();
        assertRegistration(shadowOf(diary).getNextStartedActivity(), NewAccountFragment.AccountType.REGISTER);

        // Inviting asks a user without a name to register first.
        AlertDialog dialog = openAddMemberDialog(diary);
        // Item 1 is the invitation choice; REGISTER_INVITE rather than REGISTER tells the two
        // registration paths apart.
        shadowOf(dialog).clickOnItem(1);
        ok(dialog);
        assertRegistration(shadowOf(diary).getNextStartedActivity(), NewAccountFragment.AccountType.REGISTER_INVITE);

        // Taro, the only child, is deleted: back on the overview no child is left.
        ChildActivity_ taroScreen = Robolectric.buildActivity(ChildActivity_.class, child).setup().get();
        taroScreen.findViewById(R.id.child_button_edit).performClick();
        waitFor("the edit screen", () -> taroScreen.findViewById(R.id.child_edit_button_delete) != null);
        taroScreen.findViewById(R.id.child_edit_button_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the delete", taroScreen::isFinishing);
        // Pause and resume reloads the lists; the emptied child wrap keeps not even its section
        // title.
        overview.pause().resume();
        waitFor("no child", () -> children.getChildCount() == 0);
    }

    @Test
    public void familyThatNoLongerHasTheUserShowsTheServersMessage() throws Exception {
        ApiState s = server();
        ApiState.User admin = s.createUser("j39-gone@example.com", "secret", "Hanako");
        Photos.signIn(admin);
        // Removed from the family on the server after the app loaded it.
        s.member(admin.family_id, admin.id).family_id = -1;
        Robolectric.buildActivity(FamilyDiaryActivity_.class).setup();
        // The toast carries the server's own message text.
        waitFor("the message", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("このファミリーのメンバーではありません", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addMemberDialogOffersChildFormOrInvitationCode() throws Exception {
        ApiState.User admin = server().createUser("j40-admin@example.com", "secret", "Hanako");
        Photos.signIn(admin);
        // Two rows: the admin section title and Hanako.
        FamilyDiaryActivity_ diary = openOverview(2);

        AlertDialog dialog = openAddMemberDialog(diary);
        // Confirming with nothing chosen starts nothing.
        ok(dialog);
        assertNull(shadowOf(diary).getNextStartedActivity());

        dialog = openAddMemberDialog(diary);
        shadowOf(dialog).clickOnItem(0);
        ok(dialog);
        Intent child = shadowOf(diary).getNextStartedActivity();
        assertEquals(ChildActivity_.class.getName(), child.getComponent().getClassName());
        // Item 0 opens an empty child form in edit mode.
        assertNull(child.getParcelableExtra("child"));
        assertEquals("edit", child.getStringExtra("mode"));

        dialog = openAddMemberDialog(diary);
        shadowOf(dialog).clickOnItem(1);
        ok(dialog);
        assertEquals(ShowInvitationCodeActivity_.class.getName(),
                shadowOf(diary).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void invitationCodeIsShownCopiedAndShared() throws Exception {
        ApiState s = server();
        ApiState.User admin = s.createUser("j41-admin@example.com", "secret", "Hanako");
        s.addChild(admin.family_id, "Taro", 0, null);
        Photos.signIn(admin);
        // The code is read from the server so the screen is checked against it.
        String code = s.family(admin.family_id).invitation_code;

        ShowInvitationCodeActivity_ show = Robolectric.buildActivity(ShowInvitationCodeActivity_.class).setup().get();
        assertEquals(show.getString(R.string.show_invite_code_title), show.getSupportActionBar().getTitle());
        assertEquals(code, text(show, R.id.invitation_code_text));

        show.findViewById(R.id.invitation_code_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) show.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(show.getString(R.string.show_invite_code_copied), ShadowToast.getTextOfLatestToast());

        show.findViewById(R.id.invitation_code_send).performClick();
        // Sharing starts a chooser that wraps the ACTION_SEND intent.
        Intent chooser = shadowOf(show).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The expected diary name is built from the format resource with the child's name, Taro.
        String familyName = show.getString(R.string.format_family_dialy_name, "Taro");
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(show.getString(R.string.show_invite_code_invite_title_format, familyName),
                send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(show.getString(R.string.show_invite_code_invite_message_format, code),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static FamilyDiaryActivity_ openOverview(int userRows) throws Exception {
        // Waits until the user wrap shows the given number of rows, section titles included.
        FamilyDiaryActivity_ diary = Robolectric.buildActivity(FamilyDiaryActivity_.class).setup().get();
        waitFor("the members", () -> texts(diary, R.id.family_diary_member_list_fragment_user_wrap).size() == userRows);
        return diary;
    }

    private static AlertDialog openAddMemberDialog(FamilyDiaryActivity_ diary) throws Exception {
        // The previous latest dialog is remembered so the wait ends only on a new one that is
        // showing, not on one left by an earlier call.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        diary.findViewById(R.id.family_diary_member_list_fragment_add_member_button).performClick();
        waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click's posted work, so any activity it starts is recorded before the
        // caller reads it.
        ShadowLooper.idleMainLooper();
    }

    private static void assertRegistration(Intent intent, NewAccountFragment.AccountType type) {
        assertEquals(NewAccountActivity_.class.getName(), intent.getComponent().getClassName());
        // The account type travels as a serializable extra under "accountType".
        assertEquals(type, intent.getSerializableExtra("accountType"));
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The section titles and member names in a list, in order. */
    private static List<String> texts(android.app.Activity activity, int wrapId) {
        ViewGroup wrap = activity.findViewById(wrapId);
        List<String> out = new ArrayList<>();
        // A missing wrap, before the list is inflated, yields an empty list so waitFor can poll.
        for (int i = 0; wrap != null && i < wrap.getChildCount(); i++) {
            View v = wrap.getChildAt(i);
            // Each child is either a section header, which has the section name view, or a member
            // cell, whose name view is read instead.
            TextView t = v.findViewById(R.id.family_diary_member_section_name);
            out.add((t != null ? t : (TextView) v.findViewById(R.id.family_diary_member_cell_member_name))
                    .getText().toString());
        }
        return out;
    }
}
