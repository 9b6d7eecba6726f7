/*
 * Covers the dialog shown when a diary day has more photos than the limit of five. Six entries are
 * put on day 8 of the current month, and the main screen is paused and resumed to bring the dialog
 * up. Tapping photo cells toggles which ones are kept, and OK is enabled only at exactly five
 * kept. After a confirm, the unkept entry is deleted on the server and the month reloads. In a
 * second round the entry chosen for deletion is already gone, so the delete fails with the
 * server's not-found message and nothing else is removed.
 */
package me.compath.kiddy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import me.compath.kiddy.AppTestCase;
import me.compath.kiddy.R;
import me.compath.kiddy.apps.ui.activity.MainActivity_;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.api.ApiState;

/** J18: a day with six photos: the user keeps five and the sixth is deleted on the server. */
public class LimitOverTest extends AppTestCase {

    @Test
    public void keepFiveAndDeleteTheSixthThenAFailedDelete() throws Exception {
        ApiState.User alice = server().createUser("limit@example.com", "secret12", "Alice");
        long familyId = alice.family_id;
        long[] ids = new long[6];
        // Each entry is one minute later than the previous one, p0 to p5, so the dialog's cells 1
        // to 6 follow the same order.
        for (int i = 0; i < 6; i++) {
            ids[i] = server().addEntry(familyId, alice.id, "p" + i, HomeScreen.thisMonth(8).plusSeconds(60 * i),
                    FamilyFixture.jpeg()).id;
        }
        ActivityController<MainActivity_> main = HomeScreen.open(alice);
        waitFor("day 8", () -> HomeScreen.dayPhoto(main.get(), 8).getVisibility() == View.VISIBLE);

        // Back on the diary (e.g. from the entry viewer) the day over the limit asks what to keep.
        AlertDialog limit = comeBack(main);
        assertEquals(main.get().getString(R.string.popup_limit_over_title), shadowOf(limit).getTitle().toString());
        View ok = limit.findViewById(R.id.popup_limit_over_button_ok);
        assertTrue(ok.isEnabled());
        // Initially the first five cells show their "back" marker and the sixth does not, so the
        // marker means "kept".
        assertEquals(View.VISIBLE, back(limit, 5).getVisibility());
        assertEquals(View.INVISIBLE, back(limit, 6).getVisibility());
        // Unkeeping cell 3 leaves four kept and disables OK.
        photo(limit, 3).performClick();
        assertFalse(ok.isEnabled());
        assertEquals(View.INVISIBLE, back(limit, 3).getVisibility());
        // Keeping 6 and then unkeeping 3 gives 1, 2, 4, 5, 6 and then also 3 back, which is six
        // kept, so OK stays disabled. Unkeeping 6 returns to 1 to 5 and enables it.
        photo(limit, 6).performClick();
        photo(limit, 3).performClick();
        assertFalse(ok.isEnabled());
        photo(limit, 6).performClick();
        assertTrue(ok.isEnabled());
        ok.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.get().getString(R.string.dialog_entry_delete_title), shadowOf(confirm).getTitle().toString());
        assertEquals(main.get().getString(R.string.popup_limit_over_dialog_title), shadowOf(confirm).getMessage().toString());
        // Confirming deletes the one unkept entry, the sixth, which is ids[5].
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the delete", () -> server().entry(ids[5]).is_deleted);
        waitFor("the reloaded month", () -> HomeScreen.monthLoaded(main.get()));
        assertFalse(limit.isShowing());
        // The server's entry list counts five afterwards, without the deleted one.
        assertEquals(5, server().entries(familyId).size());

        // A sixth photo again; this time the first is dropped, but another phone deletes it first.
        long seventh = server().addEntry(familyId, alice.id, "p6", HomeScreen.thisMonth(8).plusSeconds(600),
                FamilyFixture.jpeg()).id;
        main.pause().resume();
        waitFor("the reloaded month", () -> HomeScreen.monthLoaded(main.get()));
        limit = comeBack(main);
        // Cell 1 is ids[0]: dropping it and keeping cell 6 gives five kept with ids[0] to be
        // deleted.
        photo(limit, 1).performClick();
        photo(limit, 6).performClick();
        // Deletes ids[0] through the API with a fresh token for the same user, standing for
        // another phone, before the confirm is tapped.
        FamilyFixture.api("DELETE", "/entries/" + ids[0], server().newToken(alice.id), null);
        limit.findViewById(R.id.popup_limit_over_button_ok).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("投稿が見つかりません", ShadowToast.getTextOfLatestToast());
        // Still five entries: ids[0] went through the other delete, and the failed delete does not
        // touch the seventh.
        assertEquals(5, server().entries(familyId).size());
        assertFalse(server().entry(seventh).is_deleted);
    }

    private static AlertDialog comeBack(ActivityController<MainActivity_> main) throws Exception {
        // The last dialog is remembered so the wait below accepts only a newer dialog that is
        // showing.
        Object before = ShadowDialog.getLatestDialog();
        main.pause().resume();
        waitFor("the limit dialog", () -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing());
        // Runs tasks the dialog posted to the main looper before its views are looked up by tag.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static View cell(AlertDialog dialog, int n) {
        // Cells are found by a tag holding their 1-based position as text.
        return dialog.getWindow().getDecorView().findViewWithTag(String.valueOf(n));
    }

    private static View photo(AlertDialog dialog, int n) {
        // The photo is the cell's first child; clicking it toggles whether that entry is kept.
        return ((ViewGroup) cell(dialog, n)).getChildAt(0);
    }

    private static View back(AlertDialog dialog, int n) {
        // The "back" view inside a cell is visible when that entry is kept and invisible when not.
        return cell(dialog, n).findViewWithTag("back");
    }
}
