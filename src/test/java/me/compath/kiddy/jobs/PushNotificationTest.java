/*
 * Checks how FCM pushes (MessagingService) and Parse pushes (KiddyParsePushBroadcastReceiver)
 * become notifications and which screens their taps open. Notifications are read from the shadow
 * NotificationManager. A tap is simulated by taking the PendingIntent's saved intent and starting
 * BootActivity_ with it for FCM, or handing it back to the receiver for Parse. Each screen is then
 * built from the intent the previous one started, so the chain from launcher to main screen to
 * feed, news or browser is followed one step at a time. FamilyFixture supplies a family with the
 * alice user, who logs in, and a second member whose token posts messages.
 */
package me.compath.kiddy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.parse.ParsePushBroadcastReceiver;

import java.util.List;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.firebase.MessagingService;
import me.compath.kiddy.apps.receiver.KiddyParsePushBroadcastReceiver;
import me.compath.kiddy.apps.ui.activity.BootActivity_;
import me.compath.kiddy.apps.ui.activity.FamilyActivityActivity_;
import me.compath.kiddy.apps.ui.activity.MainActivity_;
import me.compath.kiddy.apps.ui.activity.NewsActivity_;
import me.compath.kiddy.apps.ui.activity.StartupActivity_;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J03–J05: FCM and Parse pushes, their notifications and the screens they open. */
public class PushNotificationTest extends OnboardingTestCase {

    /**
     * The flags expected on the intent that brings up the main screen after a tap.
     */
    private static final int NEW_TASK_CLEAR_TOP = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;

    /**
     * Both the notification tray and the activities started by the receiver are read through this
     * application's shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** An FCM message as Google Play services hands it to the app (body null: data only). */
    private static RemoteMessage fcm(String body, String... data) {
        Bundle bundle = new Bundle();
        // The nanoTime suffix makes each message id distinct.
        bundle.putString("google.message_id", "0:" + System.nanoTime());
        if (body != null) {
            // These keys are set only when a body is given; without them the message carries data
            // only, which the service drops, as the end of the second test shows.
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.body", body);
        }
        // Data comes as key/value pairs in order, e.g. ("data_type", "news"); an odd count makes
        // data[i + 1] throw.
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    /** A Parse push as Parse's push service broadcasts it to the app's receiver. */
    private static Intent parse(String json) {
        // Parse delivers the JSON payload in the "com.parse.Data" extra of a push-receive
        // broadcast.
        return new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE).putExtra("com.parse.Data", json);
    }

    private List<Notification> tray() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Notification latest(List<Notification> tray) {
        // Keeps the notification with the greatest when; on a tie, >= picks the later one in the
        // list, and an empty tray makes get(0) throw.
        Notification latest = tray.get(0);
        for (Notification n : tray) {
            latest = n.when >= latest.when ? n : latest;
        }
        return latest;
    }

    private static String screen(Intent intent) {
        // Used only on explicit intents; an implicit one such as the browser's VIEW intent has no
        // component to read.
        return intent.getComponent().getClassName();
    }

    @Test
    public void fcmMessageShowsNotificationWhoseTapOpensTheFeed() throws Exception {
        FamilyFixture f = new FamilyFixture();
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        // Nobody logged in on this phone: nothing is shown.
        service.onMessageReceived(fcm("Bob: Dinner at six", "data_type", "news"));
        assertEquals(0, tray().size());

        loginAs(f.alice);
        service.onMessageReceived(fcm("Bob: Dinner at six",
                "data_type", "family_activity", "family_id", String.valueOf(f.familyId)));

        // Once someone is logged in, a message with a body gives exactly one notification.
        assertEquals(1, tray().size());
        Notification n = tray().get(0);
        String label = app.getString(R.string.app_name);
        assertEquals(label, shadowOf(n).getContentTitle().toString());
        assertEquals("Bob: Dinner at six", shadowOf(n).getContentText().toString());
        // The ticker joins the app label and the body with ": ".
        assertEquals(label + ": Bob: Dinner at six", n.tickerText.toString());
        // Auto-cancel removes the notification from the tray when it is tapped.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // The tray's part: the tap starts the launcher screen with the data.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(BootActivity_.class.getName(), screen(tap));
        BootActivity_ boot = start(Robolectric.buildActivity(BootActivity_.class, tap)).get();
        // The boot screen forwards the push data to the main screen with new-task and clear-top,
        // then finishes itself.
        Intent main = shadowOf(boot).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), screen(main));
        assertEquals(NEW_TASK_CLEAR_TOP, main.getFlags());
        assertTrue(boot.isFinishing());
        MainActivity_ home = start(Robolectric.buildActivity(MainActivity_.class, main)).get();
        Intent feed = shadowOf(home).getNextStartedActivity();
        assertEquals(FamilyActivityActivity_.class.getName(), screen(feed));
        // The main screen opens the feed for the push's family_id, passed on as the long extra
        // "family".
        assertEquals(f.familyId, feed.getLongExtra("family", 0));
    }

    @Test
    public void familyPushRefreshesUnreadCountAndIsQuietWhileThatFeedIsOpenAtItsEnd() throws Exception {
        FamilyFixture f = new FamilyFixture();
        loginAs(f.alice);
        MainActivity_ home = start(Robolectric.buildActivity(MainActivity_.class, launch())).get();
        TextView badge = (TextView) home.findViewById(R.id.main_action_family_activity_badge);
        // The other member's join already counts as one unread item before any push arrives.
        waitFor("Bob's join unread", () -> "1".equals(badge.getText().toString()));
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        String family = String.valueOf(f.familyId);

        // The message is posted on the server before the push, so the refresh the push triggers
        // finds it and the badge goes from 1 to 2.
        FamilyFixture.postMessage(f.familyId, f.bobToken, "Dinner at six");
        service.onMessageReceived(fcm("Bob: Dinner at six", "data_type", "family_activity", "family_id", family));
        waitFor("the unread count", () -> "2".equals(badge.getText().toString()));
        assertEquals(1, tray().size());

        // With the feed open at its end, the message comes in and no notification is shown.
        Intent open = new Intent(app, FamilyActivityActivity_.class).putExtra("family", f.familyId);
        FamilyActivityActivity_ feed = start(Robolectric.buildActivity(FamilyActivityActivity_.class, open)).get();
        ListView list = (ListView) feed.findViewById(R.id.family_activity_list_view);
        waitFor("the feed", () -> list.getCount() > 2);
        // The row count is recorded so the wait below ends on exactly one new row.
        int rows = list.getCount();
        FamilyFixture.postMessage(f.familyId, f.bobToken, "Bringing cake");
        service.onMessageReceived(fcm("Bob: Bringing cake", "data_type", "family_activity", "family_id", family));
        waitFor("the new message in the feed", () -> list.getCount() == rows + 1);
        // The tray stays at one: no notification is added while that feed is open at its end.
        assertEquals(1, tray().size());

        // Other pushes still show.
        service.onMessageReceived(fcm("New photobook styles", "data_type", "news"));
        assertEquals(2, tray().size());

        // Data-only messages are dropped.
        service.onMessageReceived(fcm(null, "data_type", "news"));
        assertEquals(2, tray().size());
    }

    @Test
    public void parsePushShowsDefaultNotificationAndOpensByType() throws Exception {
        FamilyFixture f = new FamilyFixture();
        loginAs(f.alice);
        KiddyParsePushBroadcastReceiver receiver = new KiddyParsePushBroadcastReceiver();
        // The payload holds the alert text, the type and the family id as a JSON number.
        receiver.onReceive(app, parse("{\"alert\":\"Bob: Dinner at six\",\"data_type\":\"family_activity\","
                + "\"family_id\":" + f.familyId + "}"));
        assertEquals(1, tray().size());
        Notification n = tray().get(0);
        assertEquals(app.getString(R.string.app_name), shadowOf(n).getContentTitle().toString());
        assertEquals("Bob: Dinner at six", shadowOf(n).getContentText().toString());

        // The tray's part: the tap hands the push back to the receiver, which opens the feed
        // through the diary.
        receiver.onReceive(app, shadowOf(n.contentIntent).getSavedIntent());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), screen(main));
        assertEquals(NEW_TASK_CLEAR_TOP, main.getFlags());
        MainActivity_ home = start(Robolectric.buildActivity(MainActivity_.class, main)).get();
        // The main screen opens the feed for the pushed family.
        assertEquals(f.familyId, shadowOf(home).getNextStartedActivity().getLongExtra("family", 0));

        // News: the diary, then the news screen on it.
        receiver.onReceive(app, parse("{\"alert\":\"New photobook styles\",\"data_type\":\"news\"}"));
        // The tray now holds two notifications, so the newest by when is taken.
        Notification news = latest(tray());
        assertEquals("New photobook styles", shadowOf(news).getContentText().toString());
        receiver.onReceive(app, shadowOf(news.contentIntent).getSavedIntent());
        assertEquals(MainActivity_.class.getName(), screen(shadowOf(app).getNextStartedActivity()));
        // The main screen is built without the tap's intent and still opens the news screen, so
        // the pending target does not travel in that intent.
        start(Robolectric.buildActivity(MainActivity_.class));
        assertEquals(NewsActivity_.class.getName(), screen(shadowOf(app).getNextStartedActivity()));

        // A URL: the browser; anything else: the diary.
        receiver.onReceive(app, parse("{\"alert\":\"Read this\",\"data_type\":\"open_url\",\"url\":\"http://127.0.0.1/x\"}")
                .setAction(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/x", browser.getDataString());
        receiver.onReceive(app, parse("{\"alert\":\"Hello\",\"data_type\":\"survey\"}")
                .setAction(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN));
        assertEquals(MainActivity_.class.getName(), screen(shadowOf(app).getNextStartedActivity()));
        // The unknown type starts only the main screen and nothing else.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private BootActivity_ tap(String... data) {
        // Builds a launcher intent carrying string extras in pairs, as a notification tap delivers
        // them to BootActivity_.
        Intent intent = new Intent(app, BootActivity_.class);
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        return start(Robolectric.buildActivity(BootActivity_.class, intent)).get();
    }

    @Test
    public void notificationTargetsOpenThroughTheDiary() throws Exception {
        FamilyFixture f = new FamilyFixture();
        String family = String.valueOf(f.familyId);
        // Logged out, a tap only starts the app.
        BootActivity_ boot = tap("data_type", "family_activity", "family_id", family);
        // With nobody logged in, the push data is ignored and the startup screen opens.
        assertEquals(StartupActivity_.class.getName(), screen(shadowOf(boot).getNextStartedActivity()));

        loginAs(f.alice);
        Intent main = launch();
        // A URL: the diary, and the browser over it.
        boot = tap("data_type", "open_url", "url", "http://127.0.0.1/campaign");
        Intent browser = shadowOf(boot).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/campaign", browser.getDataString());
        // The browser intent carries only new-task; the main screen is started after it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, browser.getFlags());
        assertEquals(MainActivity_.class.getName(), screen(shadowOf(boot).getNextStartedActivity()));

        // News and the family feed both tapped before the diary comes up: the feed first, the news
        // on the next return to the diary.
        assertEquals(MainActivity_.class.getName(), screen(shadowOf(tap("data_type", "news")).getNextStartedActivity()));
        assertEquals(MainActivity_.class.getName(),
                screen(shadowOf(tap("data_type", "family_activity", "family_id", family)).getNextStartedActivity()));
        ActivityController<MainActivity_> home = start(Robolectric.buildActivity(MainActivity_.class, main));
        Intent feed = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(FamilyActivityActivity_.class.getName(), screen(feed));
        // Only one queued target opens per resume, so the news waits.
        assertNull(shadowOf(home.get()).getNextStartedActivity());
        // Pausing and resuming stands for coming back to the diary, which opens the news screen
        // still queued.
        home.pause().resume();
        assertEquals(NewsActivity_.class.getName(), screen(shadowOf(home.get()).getNextStartedActivity()));

        // That family's feed already on screen: the tap stays there.
        FamilyFixture.postMessage(f.familyId, f.bobToken, "Dinner at six");
        FamilyActivityActivity_ open = start(Robolectric.buildActivity(FamilyActivityActivity_.class, feed)).get();
        ListView list = (ListView) open.findViewById(R.id.family_activity_list_view);
        waitFor("the feed", () -> list.getCount() > 1);
        boot = tap("data_type", "family_activity", "family_id", family);
        // With that family's feed already showing, the boot screen finishes without starting
        // anything from itself or from the application.
        assertTrue(boot.isFinishing());
        assertNull(shadowOf(boot).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
