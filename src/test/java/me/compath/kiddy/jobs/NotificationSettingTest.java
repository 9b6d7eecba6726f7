/*
 * Drives the notification settings screen against the stub server in three phases. First a stale
 * token makes the screen show only the server's login message as a toast. Then a proper login
 * lists the user's own switches and one switch per family the user belongs to, and each toggle is
 * checked on the server record it maps to. The user rows map to user flags and the family rows to
 * the membership flag. Last, a Japanese locale adds the magazine row, and a membership removed on
 * the server makes a save fail and its switch revert.
 */
package me.compath.kiddy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.Switch;

import java.util.Locale;

import me.compath.kiddy.AppTestCase;
import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.User;
import me.compath.kiddy.apps.ui.activity.NotificationSettingActivity_;
import me.compath.kiddy.apps.util.JsonUtils;
import me.compath.kiddy.apps.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.api.ApiState;

/** J57: the user's switches (magazine only in Japanese) and one switch per family, saved on the server. */
public class NotificationSettingTest extends AppTestCase {

    @Test
    public void switchesAreSavedOnServer() throws Exception {
        ApiState.User user = server().createUser("notify@example.com", "secret12", "Mother");
        ApiState.User other = server().createUser("grandma@example.com", "secret12", "Grandma");
        long own = user.family_id;
        long second = other.family_id;
        server().family(own).display_name = "Home";
        server().family(second).display_name = "Grandma's";
        // Joining the second family as a viewer gives the user two family rows: the own family
        // first, then Grandma's.
        server().addMember(second, user.id, "can_view");

        // A stale login: the screen shows the server's message.
        PreferenceUtils.setUser(JsonUtils.fromJson("{\"id\":" + user.id + ",\"auth_token\":\"stale\"}", User.class));
        // Setting up the screen starts its load with the stale token, and the server's refusal
        // surfaces as the toast awaited next.
        ActivityController<NotificationSettingActivity_> stale = Robolectric.buildActivity(
                NotificationSettingActivity_.class).setup();
        waitFor("the message", () -> "ログインしてください".equals(ShadowToast.getTextOfLatestToast()));
        // The stale screen is torn down so that only one settings screen is alive for the rest of
        // the test.
        stale.pause().stop().destroy();

        loginAs(user);
        // Opened with the intent the account tab's notification button starts, as the app itself
        // opens this screen.
        ActivityController<NotificationSettingActivity_> controller = Robolectric.buildActivity(
                NotificationSettingActivity_.class,
                AccountMenuTest.started(AccountMenuTest.accountTab(), R.id.account_button_notification)).setup();
        NotificationSettingActivity_ activity = controller.get();
        ViewGroup users = activity.findViewById(R.id.notification_user_settings_wrap);
        ViewGroup families = activity.findViewById(R.id.notification_family_activity_settings_wrapttings_wrap);
        // Outside Japanese only the news row is listed, so one child in the user rows means the
        // settings have loaded.
        waitFor("the settings", () -> users != null && users.getChildCount() == 1);
        assertEquals(activity.getString(R.string.notification_setting_title), activity.getSupportActionBar().getTitle());
        assertEquals(activity.getString(R.string.user_notification_setting_name_news),
                text(users, 0, R.id.user_notification_setting_name));
        assertEquals(2, families.getChildCount());
        assertEquals("Home", text(families, 0, R.id.family_activity_notification_setting_name));
        assertEquals("Grandma's", text(families, 1, R.id.family_activity_notification_setting_name));

        // Each toggle first asserts its switch is on, so both settings start enabled and each
        // click turns one off.
        toggle(users, 0, R.id.user_notification_setting_switch);
        toggle(families, 1, R.id.family_activity_notification_setting_switch);
        // Saving is asynchronous, so the test polls the stub server until both flags have gone
        // false.
        waitFor("the saved settings", () -> !server().user(user.id).notify_news
                && !server().member(second, user.id).notification_enable);
        // The settings that were not clicked stay true on the server: only the tapped rows change.
        assertTrue(server().member(own, user.id).notification_enable);
        assertTrue(server().user(user.id).notify_kiddy_magazine);

        // In Japanese the magazine switch is offered as well.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.JAPAN);
        try {
            // Pausing and resuming reloads the rows under the Japanese default locale; the news
            // row keeps the off state saved earlier.
            controller.pause().resume();
            waitFor("the magazine switch", () -> users.getChildCount() == 2);
            assertFalse(((Switch) users.getChildAt(0).findViewById(R.id.user_notification_setting_switch)).isChecked());
            assertEquals(activity.getString(R.string.user_notification_setting_name_kiddy_magazine),
                    text(users, 1, R.id.user_notification_setting_name));
            toggle(users, 1, R.id.user_notification_setting_switch);
            waitFor("the magazine setting", () -> !server().user(user.id).notify_kiddy_magazine);
            assertFalse(server().user(user.id).notify_news);
        } finally {
            // Restored in finally so a failed assertion cannot leave the Japanese locale set for
            // later tests.
            Locale.setDefault(locale);
        }

        // Left that diary meanwhile: the server refuses, and the switch goes back.
        server().removeMember(second, user.id);
        Switch refused = families.getChildAt(1).findViewById(R.id.family_activity_notification_setting_switch);
        refused.performClick();
        // The click flips the switch at once, before the server answers; the refusal then flips it
        // back.
        assertTrue(refused.isChecked());
        waitFor("the switch back", () -> !refused.isChecked());
    }

    /**
     * Reads the text of the view with that id inside the given row.
     */
    private static String text(ViewGroup rows, int row, int id) {
        return ((android.widget.TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Asserts the switch is on before clicking it, so every call turns a setting off.
     */
    private static void toggle(ViewGroup rows, int row, int id) {
        Switch s = rows.getChildAt(row).findViewById(id);
        assertTrue(s.isChecked());
        s.performClick();
    }
}
