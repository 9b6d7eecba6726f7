package me.compath.kiddy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.parse.ParseInstallation;

import java.util.Locale;

import me.compath.kiddy.AppTestCase;
import me.compath.kiddy.apps.ui.activity.BootActivity_;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.api.ApiState;

/** J06: every stored user registers this device for pushes (Parse installation, FCM token). */
public class DeviceRegistrationTest extends AppTestCase {

    @Test
    public void storedUserFillsParseInstallationAndNoFcmTokenWithoutPlayServices() throws Exception {
        ApiState.User user = server().createUser("device@push.test", "secret1", "Hana");
        user.notify_news = false;
        loginAs(user);

        // The launcher's start loads the user from the server and stores it again.
        BootActivity_ boot = Robolectric.buildActivity(BootActivity_.class).setup().get();
        waitFor("the diary", () -> shadowOf(boot).peekNextStartedActivity() != null);
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        assertEquals(user.id, installation.getLong("user_id"));
        assertEquals(Locale.getDefault().toString(), installation.getString("lang"));
        assertFalse(installation.getBoolean("notify_news"));
        assertTrue(installation.getBoolean("notify_kiddy_magazine"));

        // FirebaseApp runs from the plain settings, but this host has no Google Play services to
        // issue an FCM token: getToken() stays empty and the app sends nothing.
        assertEquals(RuntimeEnvironment.getApplication().getString(me.compath.kiddy.R.string.google_app_id),
                FirebaseApp.getInstance().getOptions().getApplicationId());
        assertNull(FirebaseInstanceId.getInstance().getToken());
        assertTrue(server().fcmTokens().isEmpty());
    }
}
