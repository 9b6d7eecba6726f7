/*
 * Checks when the main screen offers the store rating dialog. Each test sets the post count in
 * preferences before the screen opens or comes back, then reads ShadowAlertDialog's latest dialog
 * to see whether a prompt was shown. A positive answer must start a VIEW intent for the market URL
 * and mark the app reviewed; a negative answer must leave it unreviewed. comeBack simulates
 * leaving and returning to the screen, and assertStore checks the intent and the flag.
 */
package me.compath.kiddy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import me.compath.kiddy.AppTestCase;
import me.compath.kiddy.R;
import me.compath.kiddy.apps.ui.activity.MainActivity_;
import me.compath.kiddy.apps.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.api.ApiState;

/** J19: the store rating prompt at its post counts and from the account tab. */
public class RatingTest extends AppTestCase {

    private static final String MARKET = "market://details?id=me.compath.kiddy";

    @Test
    public void promptAtTheFifthPostOpensTheStore() throws Exception {
        ApiState.User user = server().createUser("rate@example.com", "secret12", "Mother");
        // The count is set before opening, so the prompt comes with the first screen.
        PreferenceUtils.setPostCount(5);
        MainActivity_ main = HomeScreen.open(user).get();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.dialog_review_title), shadowOf(prompt).getTitle().toString());
        assertEquals(main.getString(R.string.dialog_review_message), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertStore(main);
        // Answering the prompt leaves the user with exactly one family on the server.
        assertEquals(1, server().familiesOf(user.id).size());
    }

    @Test
    public void everyThirtyPostsOnceUntilReviewedAndFromTheAccountTab() throws Exception {
        ApiState.User user = server().createUser("rate2@example.com", "secret12", "Father");
        PreferenceUtils.setPostCount(6);
        ActivityController<MainActivity_> main = HomeScreen.open(user);
        AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
        // Six posts give no prompt when the screen opens.
        assertTrue(none == null);

        PreferenceUtils.setPostCount(35);
        AlertDialog prompt = comeBack(main);
        assertEquals(main.get().getString(R.string.dialog_review_title), shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(PreferenceUtils.isReviewed());
        // The same dialog object is still the latest, so coming back at the same count of 35 after
        // "no" brings no second prompt.
        assertSame(prompt, comeBack(main));

        main.get().findViewById(R.id.tab_button_account).performClick();
        ShadowLooper.idleMainLooper();
        // The account tab's review button opens the same message on demand, whatever the post
        // count.
        main.get().findViewById(R.id.account_button_review).performClick();
        AlertDialog fromAccount = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.get().getString(R.string.dialog_review_message), shadowOf(fromAccount).getMessage().toString());
        fromAccount.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertStore(main.get());

        main.get().findViewById(R.id.tab_button_diary).performClick();
        PreferenceUtils.setPostCount(65);
        // Once reviewed, reaching 65 posts creates no new dialog, and the account one stays the
        // latest.
        assertSame(fromAccount, comeBack(main));
    }

    private static AlertDialog comeBack(ActivityController<MainActivity_> main) {
        // Pausing then resuming is how the test returns to the screen. Idling the looper runs the
        // work posted on resume, so any new dialog exists before it is read.
        main.pause().resume();
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void assertStore(MainActivity_ main) {
        // Idling lets the click's posted work start the store activity before the started intents
        // are read.
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(MARKET, store.getDataString());
        assertTrue(PreferenceUtils.isReviewed());
    }
}
