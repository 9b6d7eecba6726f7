/*
 * Checks the main screen's tab bar, titles, action-bar buttons and badges for an admin and for a
 * viewer. The admin's family has two messages from another member. A second family, where the
 * admin is a viewer, has one more. The family-switch badge then shows 3 across both families and
 * the activity badge 2 for the current one. Tab clicks switch the active button, the visible
 * container and the title. The account tab's badge depends on the stored e-mail and post count and
 * updates on a local broadcast. A can_view member gets no family settings, and the camera tab only
 * shows a no-authority toast.
 */
package me.compath.kiddy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;

import me.compath.kiddy.AppTestCase;
import me.compath.kiddy.R;
import me.compath.kiddy.apps.ui.activity.FamilyActivityActivity_;
import me.compath.kiddy.apps.ui.activity.FamilyDiaryActivity_;
import me.compath.kiddy.apps.ui.activity.MainActivity_;
import me.compath.kiddy.apps.util.NotificationUtils;
import me.compath.kiddy.apps.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.api.ApiState;

/** J15: the main screen's tabs, titles, action-bar buttons and badges. */
public class MainTabsTest extends AppTestCase {

    @Test
    public void tabsTitlesAndActionBarOfAnAdmin() throws Exception {
        ApiState.User alice = server().createUser("tabs-alice@example.com", "secret12", "Alice");
        // Bob posts in Alice's family, so his messages count towards its activity.
        ApiState.User bob = HomeScreen.member(alice.family_id, "tabs-bob@example.com", "Bob", "can_post");
        server().family(alice.family_id).display_name = "Tanaka";
        ApiState.User dave = server().createUser("tabs-dave@example.com", "secret12", "Dave");
        // Alice joins Dave's own family as a viewer, so she has two families and the switch badge
        // can count across them.
        server().addMember(dave.family_id, alice.id, "can_view");
        HomeScreen.say(alice.family_id, bob, "Hi");
        HomeScreen.say(alice.family_id, bob, "Lunch?");
        HomeScreen.say(dave.family_id, dave, "Hello");
        // Two posts are below the count that shows the account badge, so it starts hidden.
        PreferenceUtils.setPostCount(2);
        MainActivity_ main = HomeScreen.open(alice).get();

        // The action bar is filled after the data loads; the test waits until the switch badge
        // exists and has text.
        waitFor("the action bar", () -> main.findViewById(R.id.main_action_family_switch_badge) != null
                && ((TextView) main.findViewById(R.id.main_action_family_switch_badge)).getText().length() > 0);
        assertEquals("Tanaka", main.getSupportActionBar().getTitle());
        assertActive(main, R.id.tab_button_diary, R.id.main_diary_container);
        // Three messages over both families on the switch badge, and two for the current family on
        // the activity badge.
        assertEquals("3", text(main, R.id.main_action_family_switch_badge));
        assertEquals("2", text(main, R.id.main_action_family_activity_badge));
        // The family settings button is shown for Alice as admin.
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_action_faimily_setting).getVisibility());
        assertEquals(2, server().members(alice.family_id).size());

        main.findViewById(R.id.main_action_faimily_setting_button).performClick();
        assertEquals(FamilyDiaryActivity_.class.getName(), next(main).getComponent().getClassName());
        main.findViewById(R.id.main_action_family_activity_button).performClick();
        Intent feed = next(main);
        assertEquals(FamilyActivityActivity_.class.getName(), feed.getComponent().getClassName());
        assertEquals(alice.family_id, feed.getLongExtra("family", 0));
        main.findViewById(R.id.tab_button_camera).performClick();
        // The camera tab asks for content with ACTION_GET_CONTENT instead of starting a camera
        // activity.
        assertEquals(Intent.ACTION_GET_CONTENT, next(main).getAction());

        main.findViewById(R.id.tab_button_card).performClick();
        ShadowLooper.idleMainLooper();
        assertActive(main, R.id.tab_button_card, R.id.main_card_container);
        assertEquals(main.getString(R.string.print_menu_title), main.getSupportActionBar().getTitle());
        // The action-bar menu holding the family buttons is two parents up from the switch button
        // and is hidden on the card tab.
        View actionMenu = (View) main.findViewById(R.id.main_action_family_switch_button).getParent().getParent();
        assertEquals(View.GONE, actionMenu.getVisibility());
        main.findViewById(R.id.tab_button_account).performClick();
        ShadowLooper.idleMainLooper();
        assertActive(main, R.id.tab_button_account, R.id.main_account_container);
        assertEquals(main.getString(R.string.account_title), main.getSupportActionBar().getTitle());

        // Without an e-mail (as after a quick sign-up) the third post brings the account tab's badge.
        BadgeView badge = badge(main);
        assertEquals(View.GONE, badge.getVisibility());
        // With no stored e-mail and three posts, the notificationChanged broadcast makes the
        // account tab show a badge with 1.
        PreferenceUtils.putString("email", null);
        PreferenceUtils.setPostCount(3);
        NotificationUtils.sendLocalBroadcast("notificationChanged", null);
        // The broadcast is handled on the main looper, so the badge can only be read after it
        // runs.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());

        main.findViewById(R.id.tab_button_diary).performClick();
        ShadowLooper.idleMainLooper();
        assertActive(main, R.id.tab_button_diary, R.id.main_diary_container);
        // Going back to the diary tab restores the family's name as title.
        assertEquals("Tanaka", main.getSupportActionBar().getTitle());
    }

    @Test
    public void viewerHasNoSettingsNorCamera() throws Exception {
        ApiState.User alice = server().createUser("tabs-owner@example.com", "secret12", "Alice");
        ApiState.User carol = HomeScreen.member(alice.family_id, "tabs-carol@example.com", "Carol", "can_view");
        // Three posts would bring the badge if no e-mail were stored; Carol has one, so it stays
        // hidden.
        PreferenceUtils.setPostCount(3);
        MainActivity_ main = HomeScreen.open(carol).get();
        // For a viewer, the family settings button ends up GONE once the action bar is set up,
        // which is the condition waited for.
        waitFor("the action bar", () -> main.findViewById(R.id.main_action_faimily_setting) != null
                && main.findViewById(R.id.main_action_faimily_setting).getVisibility() == View.GONE);
        // An e-mail is registered: no account badge at three posts.
        assertEquals(View.GONE, badge(main).getVisibility());

        main.findViewById(R.id.tab_button_camera).performClick();
        // A viewer's camera tap only shows the no-authority toast and starts no activity.
        assertEquals(main.getString(R.string.message_no_post_authority), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(main).getNextStartedActivity() == null);
        assertEquals("can_view", server().member(alice.family_id, carol.id).role);
    }

    private static void assertActive(MainActivity_ main, int tab, int container) {
        // Exactly the active tab is disabled and has the tab_item_active background; the other two
        // are enabled without it.
        for (int id : new int[] { R.id.tab_button_diary, R.id.tab_button_card, R.id.tab_button_account }) {
            View button = main.findViewById(id);
            assertEquals(id != tab, button.isEnabled());
            assertEquals(id == tab, button.getBackground() != null
                    && shadowOf(button.getBackground()).getCreatedFromResId() == R.drawable.tab_item_active);
        }
        // Only the given container is visible among the four, the empty one included, and the tab
        // bar stays visible throughout.
        for (int id : new int[] { R.id.main_diary_container, R.id.main_card_container, R.id.main_account_container,
                R.id.main_empty_container }) {
            assertEquals(id == container, main.findViewById(id).getVisibility() == View.VISIBLE);
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_bar).getVisibility());
    }

    private static BadgeView badge(MainActivity_ main) {
        // The badge is the second child of the account tab button's parent; the count is asserted
        // first so a missing badge fails clearly.
        ViewGroup frame = (ViewGroup) main.findViewById(R.id.tab_button_account).getParent();
        assertFalse(frame.getChildCount() < 2);
        return (BadgeView) frame.getChildAt(1);
    }

    private static String text(MainActivity_ main, int id) {
        TextView view = main.findViewById(id);
        // Reading a badge also asserts that it is visible, so a hidden badge fails instead of
        // giving its stale text.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    private static Intent next(MainActivity_ main) {
        // Each call takes the next started intent, so calls must follow the clicks that start
        // them, in order, and a missing intent fails.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }
}
