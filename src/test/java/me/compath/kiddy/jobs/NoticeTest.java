/*
 * Tests the notice dialog that the main screen shows on resume, using the stub server's current
 * notice. serve makes a notice the last entry of the operator's notices, and shown polls for the
 * "notice_dialog" fragment and returns the latest AlertDialog. loadAgain pauses and resumes, waits
 * for a Notice.Event counted by a Loads subscriber, and reports a dialog only if a new one
 * appeared. restart acts as a new process by dropping the cached shared preferences. Plain notices
 * are remembered as seen, also across a restart, while important ones come back on every load.
 */
package me.compath.kiddy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import me.compath.kiddy.AppTestCase;
import me.compath.kiddy.R;
import me.compath.kiddy.apps.constant.Constant;
import me.compath.kiddy.apps.model.Notice;
import me.compath.kiddy.apps.ui.activity.MainActivity_;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubs.api.ApiServer;
import stubs.api.ApiState;

/** J16: the server's current notice as a dialog when the main screen resumes. */
public class NoticeTest extends AppTestCase {

    /** Counts the notice loads that reached the app. */
    public static class Loads {
        /**
         * volatile so waitFor, on the test thread, sees increments made on the thread that
         * delivers the event.
         */
        volatile int count;

        /**
         * EventBus calls onEvent by name for each Notice.Event posted while this object is
         * registered.
         */
        public void onEvent(Notice.Event event) {
            count++;
        }
    }

    @Test
    public void noticeWithPageShowsOnceAndOpensThePage() throws Exception {
        String page = Constant.URL + "/web/news/901";
        // The notice is served before the screen opens, so the main screen's first load finds
        // notice 901.
        serve(notice(901, false, false, page));
        ApiState.User user = server().createUser("notice@example.com", "secret12", "Mother");
        ActivityController<MainActivity_> main = HomeScreen.open(user);
        AlertDialog dialog = shown(main);
        assertEquals("Album", shadowOf(dialog).getTitle().toString());
        assertEquals("Photo albums are here", shadowOf(dialog).getMessage().toString());
        // A notice with a url gets Detail as its positive button and OK as its negative button,
        // and it can be cancelled.
        assertEquals(main.get().getString(R.string.label_detail), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals(main.get().getString(R.string.label_ok), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        assertTrue(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent browser = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(page, browser.getDataString());

        // Seen: not again on resume, nor after the screen is rebuilt in a new process.
        assertNull(loadAgain(main));
        ActivityController<MainActivity_> again = restart(main);
        assertNull(again.get().getSupportFragmentManager().findFragmentByTag("notice_dialog"));

        // A later notice seen in that process stays seen in the next one, which reads the stored ids.
        serve(notice(904, false, false, null));
        // Notice 904 shows once in the restarted process; after the next restart it is read as
        // seen from the stored ids.
        assertNotNull(loadAgain(again));
        assertNull(restart(again).get().getSupportFragmentManager().findFragmentByTag("notice_dialog"));
    }

    /**
     * Ends the screen and its process, then starts the main screen in a new one, which reads the
     * preferences from their files, and lets its notice load arrive.
     */
    private static ActivityController<MainActivity_> restart(ActivityController<MainActivity_> main) throws Exception {
        // The old activity goes through its whole teardown before the new one starts.
        main.pause().saveInstanceState(new Bundle()).stop().destroy();
        // Clearing ContextImpl's static preferences cache makes the next getSharedPreferences read
        // from the files, so only values written to disk carry over.
        ReflectionHelpers.setStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null);
        HomeScreen.newProcess();
        Loads loads = new Loads();
        // The subscriber is registered before the start so the first load's event is not missed.
        EventBus.getDefault().register(loads);
        ActivityController<MainActivity_> again = HomeScreen.start();
        waitFor("the notice load", () -> loads.count > 0);
        // Running the looper lets a dialog posted after the event appear before the caller checks
        // for it.
        ShadowLooper.idleMainLooper();
        return again;
    }

    @Test
    public void importantNoticesComeBackEveryTime() throws Exception {
        String store = "market://details?id=me.compath.kiddy";
        serve(notice(902, true, true, store));
        ApiState.User user = server().createUser("notice2@example.com", "secret12", "Father");
        ActivityController<MainActivity_> main = HomeScreen.open(user);
        AlertDialog update = shown(main);
        // An important notice with update set shows Update, hides the negative button and cannot
        // be cancelled.
        assertEquals(main.get().getString(R.string.label_update), update.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals(View.GONE, update.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(update).isCancelable());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Update opens the notice's store URL.
        assertEquals(store, shadowOf(main.get()).getNextStartedActivity().getDataString());
        // The important notice is shown again on the next resume even though it was acted on.
        AlertDialog again = loadAgain(main);
        assertEquals(main.get().getString(R.string.label_update), again.getButton(DialogInterface.BUTTON_POSITIVE).getText());

        // Important without a page: OK restarts the main screen, which shows it again.
        serve(notice(903, true, false, null));
        again.dismiss();
        AlertDialog plain = loadAgain(main);
        assertEquals(main.get().getString(R.string.label_ok), plain.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // OK on an important notice without a page finishes the main screen and starts it again.
        plain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.get().isFinishing());
        Intent restart = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), restart.getComponent().getClassName());
    }

    /**
     * Builds the notice JSON; Gson stores a null url as JsonNull.
     */
    private static JsonObject notice(long id, boolean important, boolean update, String url) {
        JsonObject n = new JsonObject();
        n.addProperty("id", id);
        n.addProperty("title", "Album");
        n.addProperty("body", "Photo albums are here");
        n.addProperty("url", url);
        n.addProperty("important", important);
        n.addProperty("update", update);
        return n;
    }

    /** Makes the notice the server's current one (after the operator's past notices). */
    private static void serve(JsonObject notice) {
        JsonArray notices = ApiServer.startDefault().operator().getAsJsonArray("notices");
        synchronized (server()) {
            // Keeps only the first entry before adding, for example [past, 901] becomes [past,
            // 904] after serve(904).
            while (notices.size() > 1) {
                notices.remove(notices.size() - 1);
            }
            notices.add(notice);
        }
    }

    private static AlertDialog shown(ActivityController<MainActivity_> main) throws Exception {
        // Both the tagged fragment and a dialog must exist before the dialog is returned.
        waitFor("the notice", () -> main.get().getSupportFragmentManager().findFragmentByTag("notice_dialog") != null
                && ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Pauses and resumes the screen; the dialog the new notice load shows, or null. */
    private static AlertDialog loadAgain(ActivityController<MainActivity_> main) throws Exception {
        // The subscriber counts only the load caused by this pause and resume, since it is
        // registered just before and unregistered just after.
        Loads loads = new Loads();
        EventBus.getDefault().register(loads);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        main.pause().resume();
        waitFor("the notice load", () -> loads.count > 0);
        ShadowLooper.idleMainLooper();
        EventBus.getDefault().unregister(loads);
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog is compared by identity with the one from before, and null is returned
        // when no new dialog was shown.
        return latest == before ? null : latest;
    }
}
