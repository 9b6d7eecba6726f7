/*
 * Drives the print tab end to end with Robolectric against the stub API server. Each test creates
 * a user with albums, logs in, and boots the app through launch. The first test taps each
 * print-menu button and checks the web path it hands to the browser as a VIEW intent. The second
 * test blanks or removes entries in the server's shared operator "urls" object to check the error
 * toasts, then restores that object in a finally block so later tests see it intact. The helpers
 * wait on the UI with waitFor, and one step uses a fixed pause.
 */
package me.compath.kiddy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;

import me.compath.kiddy.AppTestCase;
import me.compath.kiddy.R;
import me.compath.kiddy.apps.constant.Constant;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.ui.activity.BootActivity_;
import me.compath.kiddy.apps.ui.activity.MainActivity_;
import me.compath.kiddy.apps.ui.fragment.CardFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.api.ApiServer;
import stubs.api.ApiState;

/** J50: the print tab: unfinished-order marks, each button's web page, the card page. */
public class PrintMenuTest extends AppTestCase {

    @Test
    public void printTabMarksUnfinishedOrderAndOpensEachPage() throws Exception {
        ApiState.User user = server().createUser("print@example.com", "secret12", "Mother");
        long familyId = server().familiesOf(user.id).get(0).id;
        // Both albums are days old; the second test shows that an album from today leaves the tab
        // mark hidden, so these dates are what make the mark appear.
        server().addAlbum(familyId, user.id, "Spring", Instant.now().minus(Duration.ofDays(40)));
        server().addAlbum(familyId, user.id, "Summer", Instant.now().minus(Duration.ofDays(10)));
        loginAs(user);

        MainActivity_ main = launch();
        View mark = main.findViewById(R.id.tab_print_exclamation);
        // The mark depends on album data loaded in the background, so the test polls for it
        // instead of checking at once.
        waitFor("the unfinished-order mark", () -> mark.getVisibility() == View.VISIBLE);
        main.findViewById(R.id.tab_button_card).performClick();
        // Runs the tab switch posted to the main looper before the title and attention view are
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.print_menu_title), main.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, main.findViewById(R.id.order_history_attention).getVisibility());

        // Every page below except the order history gets the family as a query string.
        String family = "?family_id=" + familyId;
        // Each assertion pairs a button with the path it really opens, not the one its id
        // suggests: the family DVD button, for example, opens the woodart page.
        assertEquals("/web/print/history", opened(main, R.id.print_order_history_button));
        assertEquals("/web/print/woodart" + family, opened(main, R.id.print_menu_family_dvd_button));
        assertEquals("/web/billing/album" + family, opened(main, R.id.print_menu_photo_album_button));
        assertEquals("/web/billing/dvd" + family, opened(main, R.id.print_nycard_button));
        String page = opened(main, R.id.print_new_year_button);
        assertEquals("/web/print/nycard" + family, page);
        // Fetches the page from the stub server and checks that the body echoes its own path, so
        // the path is one the server actually serves.
        try (InputStream in = new URL(Constant.URL + page).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(page));
        }
        // Opening the pages leaves the album count at 2.
        assertEquals(2, server().albums(familyId).size());

        main.findViewById(R.id.print_menu_photo_card_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_card_container) instanceof CardFragment);
        assertEquals(main.getString(R.string.card_title), main.getTitle().toString());
        // The card screen is pushed onto the back stack, so exactly one entry is expected.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void todaysOrderAndMissingPages() throws Exception {
        ApiState.User user = server().createUser("print2@example.com", "secret12", "Father");
        long familyId = server().familiesOf(user.id).get(0).id;
        server().addAlbum(familyId, user.id, "Today", Instant.now());
        loginAs(user);
        // The default server's operator JSON is changed in place, and the deep copy keeps the
        // original for the finally block.
        JsonObject urls = ApiServer.startDefault().operator().getAsJsonObject("urls");
        JsonObject saved = urls.deepCopy();
        // Blanking some entries and removing apply_nycard covers both an empty URL and a missing
        // key.
        urls.addProperty("history", "");
        urls.addProperty("billing_album", "");
        urls.addProperty("billing_dvd", "");
        urls.remove("apply_nycard");
        try {
            MainActivity_ main = launch();
            main.findViewById(R.id.tab_button_card).performClick();
            waitFor("the unfinished order",
                    () -> main.findViewById(R.id.order_history_attention).getVisibility() == View.VISIBLE);
            // Ordered today: the tab mark waits for the next day.
            assertEquals(View.GONE, main.findViewById(R.id.tab_print_exclamation).getVisibility());

            // A blank album URL gives the album-specific error message.
            assertEquals(main.getString(R.string.print_menu_album_url_error_message),
                    toastAfter(main, R.id.print_menu_photo_album_button));
            assertEquals(main.getString(R.string.print_menu_dvd_url_error_message),
                    toastAfter(main, R.id.print_nycard_button));
            // The removed apply_nycard entry surfaces as this literal toast text.
            assertEquals("ページが見つかりません", toastAfter(main, R.id.print_new_year_button));
            // A blank history URL starts nothing and shows no toast; the 500 ms sleep gives any
            // background work time to finish, after which the count is still the 3 from above.
            main.findViewById(R.id.print_order_history_button).performClick();
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
            assertEquals(3, ShadowToast.shownToastCount());
            assertNull(shadowOf(main).getNextStartedActivity());
        } finally {
            // The entries are cleared and re-added rather than the variable being reassigned,
            // because the server keeps holding this same JsonObject.
            urls.entrySet().clear();
            saved.entrySet().forEach(e -> urls.add(e.getKey(), e.getValue()));
        }
    }

    /** From the launcher, logged in: the boot screen loads the user and families, then the tabs. */
    static MainActivity_ launch() throws Exception {
        BootActivity_ boot = Robolectric.buildActivity(BootActivity_.class).setup().get();
        // The boot screen starts the main screen only after loading the user, so the test waits
        // for that intent and builds MainActivity_ from it, keeping its extras.
        waitFor("the main screen", () -> shadowOf(boot).peekNextStartedActivity() != null);
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class, shadowOf(boot).getNextStartedActivity())
                .setup().get();
        FamilyContext.FamilyObject family = FamilyContext.getInstance().getCurrentFamilyObject();
        // Waits until the current family's children and users have both loaded, so callers see a
        // filled main screen.
        waitFor("the diary", () -> family.getJoinedChildren().getLoadStatus().isSuccess()
                && family.getJoinedUsers().getLoadStatus().isSuccess());
        return main;
    }

    /** Taps the button and returns the path of the web page the app hands to the browser. */
    private static String opened(MainActivity_ main, int button) throws Exception {
        main.findViewById(button).performClick();
        // getNextStartedActivity consumes the intent, so each call to opened sees only the page
        // from its own tap.
        waitFor("the browser", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith(Constant.URL + "/"));
        // Strips the server base, e.g. Constant.URL + "/web/print/history" becomes
        // "/web/print/history"; any query string is kept.
        return view.getDataString().substring(Constant.URL.length());
    }

    private static String toastAfter(MainActivity_ main, int button) throws Exception {
        // Counts toasts before the tap, so the wait ends on a new toast and not an earlier one
        // with the same text.
        int before = ShadowToast.shownToastCount();
        main.findViewById(button).performClick();
        waitFor("the message", () -> ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }
}
