/*
 * Checks the family switch dialog for a user who belongs to two families: her own and a second one
 * where she can only post. Each family has unread messages from another member, so every family
 * row shows a badge with its count. open shows the dialog and fills its list, and rows reads each
 * row's name and badge. choose checks a row and presses OK. The test switches diaries, then
 * follows the join and new-diary rows to their screens, and finally presses OK with nothing
 * checked.
 */
package me.compath.kiddy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.compath.kiddy.AppTestCase;
import me.compath.kiddy.R;
import me.compath.kiddy.apps.ui.activity.CreateFamilyActivity_;
import me.compath.kiddy.apps.ui.activity.EnterInvitationCodeActivity_;
import me.compath.kiddy.apps.ui.activity.MainActivity_;
import me.compath.kiddy.apps.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.api.ApiState;

/** J20: switching to another family diary in the dialog, and its join and new-diary rows. */
public class FamilySwitchTest extends AppTestCase {

    @Test
    public void switchToTheOtherDiaryOrJoinOrCreate() throws Exception {
        ApiState.User alice = server().createUser("switch-alice@example.com", "secret12", "Alice");
        server().family(alice.family_id).display_name = "Tanaka";
        // This member belongs only to the user's own family. The one message below gives that row
        // a badge of 1.
        ApiState.User bob = HomeScreen.member(alice.family_id, "switch-bob@example.com", "Bob", "can_post");
        HomeScreen.say(alice.family_id, bob, "Hi");
        ApiState.User dave = server().createUser("switch-dave@example.com", "secret12", "Dave");
        long other = dave.family_id;
        // The second family gets no display name, so its name is built from this child's name.
        server().addChild(other, "Ken", 1, null);
        server().addMember(other, alice.id, "can_post");
        // Two messages by the second family's creator give its row a badge of 2.
        HomeScreen.say(other, dave, "Hello");
        HomeScreen.say(other, dave, "Photos soon");
        MainActivity_ main = HomeScreen.open(alice).get();
        // Per the wait's label, the settings button shows while the user's own family, where she
        // is admin, is current.
        waitFor("the admin's settings button", () -> main.findViewById(R.id.main_action_faimily_setting) != null
                && main.findViewById(R.id.main_action_faimily_setting).getVisibility() == View.VISIBLE);

        ListView list = open(main);
        String kens = main.getString(R.string.format_family_dialy_name, "Ken");
        // The join and new-diary rows show their labels and no badge.
        assertEquals(List.of("Tanaka 1", kens + " 2", main.getString(R.string.dialog_family_switch_join_another_diary),
                main.getString(R.string.dialog_family_switch_new_diary)), rows(list));
        // The current family's row is checked when the dialog opens.
        assertEquals(0, list.getCheckedItemPosition());
        choose(list, 1);
        waitFor("the other diary", () -> kens.equals(main.getSupportActionBar().getTitle())
                && main.findViewById(R.id.main_action_faimily_setting).getVisibility() == View.GONE);
        assertEquals(other, PreferenceUtils.getFamilyId());
        waitFor("its child", () -> "Ken".equals(((TextView) main.findViewById(R.id.diary_list_item_child_wrap)
                .findViewById(R.id.diary_list_item_member_cell_text_name)).getText().toString()));
        // Switching leaves the user's role there unchanged on the server.
        assertEquals("can_post", server().member(other, alice.id).role);

        // Row 2 and row 3 start screens instead of switching family.
        choose(open(main), 2);
        assertEquals(EnterInvitationCodeActivity_.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        choose(open(main), 3);
        assertEquals(CreateFamilyActivity_.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        ListView none = open(main);
        // The second family is now current, so its row is the one checked.
        assertEquals(1, none.getCheckedItemPosition());
        // With nothing checked, OK starts no screen and keeps the current family.
        none.clearChoices();
        choose(none, -1);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(other, PreferenceUtils.getFamilyId());
    }

    private static ListView open(MainActivity_ main) {
        main.findViewById(R.id.main_action_family_switch_button).performClick();
        ShadowLooper.idleMainLooper();
        ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list);
        // Lays out the list's rows so that item clicks reach the adapter.
        shadowOf(list).populateItems();
        return list;
    }

    /** Checks the row (none for -1) and presses OK. */
    private static void choose(ListView list, int row) {
        // For row -1 no click is made, so OK is pressed with whatever is already checked.
        if (row >= 0) {
            shadowOf(list).performItemClick(row);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Each row's name, followed by its unread badge when shown. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position.
            View row = list.getAdapter().getView(i, null, list);
            TextView badge = row.findViewById(R.id.badge);
            // For example, the name Tanaka with a visible badge of 1 gives "Tanaka 1". A hidden
            // badge adds nothing.
            rows.add(((TextView) row.findViewById(R.id.family_name)).getText()
                    + (badge.getVisibility() == View.VISIBLE ? " " + badge.getText() : ""));
        }
        return rows;
    }
}
