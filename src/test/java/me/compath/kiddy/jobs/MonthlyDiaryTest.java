/*
 * Drives the main screen's diary against the in-process server: each test seeds users, children
 * and entries through server(), opens the screen with the HomeScreen helpers, then reads the views
 * and the server's state. The month header is checked by assertHeader, and the member rows are
 * read back as name lists by names. The popup test relies on preferences lasting from visit to
 * visit. revisit tears one activity down fully before starting the next, so each visit sees what
 * the one before it recorded.
 */
package me.compath.kiddy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.compath.kiddy.AppTestCase;
import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.Entry;
import me.compath.kiddy.apps.ui.activity.EntryActivity_;
import me.compath.kiddy.apps.ui.activity.MainActivity_;
import me.compath.kiddy.apps.ui.dialog_fragment.PopupInviteFamilyDialog;
import me.compath.kiddy.apps.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.api.ApiState;

/** J17: the family's monthly diary: member rows, month paging, day cells, refresh, first-run popups. */
public class MonthlyDiaryTest extends AppTestCase {

    /**
     * Seeds two children, two members and four entries. Three fall in this month: two on the 10th,
     * one minute apart, and one on the 12th. The fourth is on the 5th of last month. This gives
     * the grid, the paging, the refresh and the viewer's ordering each something to tell apart.
     */
    @Test
    public void monthOfTheFamilyFromServer() throws Exception {
        ApiState.User alice = server().createUser("diary-alice@example.com", "secret12", "Alice");
        long familyId = alice.family_id;
        // The second member gets the can_post role, which is why the owner's screen below shows an
        // add button and this member's screen in the failure test shows none.
        ApiState.User bob = HomeScreen.member(familyId, "diary-bob@example.com", "Bob", "can_post");
        server().addChild(familyId, "Hana", 2, null);
        server().addChild(familyId, "Taro", 1, null);
        byte[] jpeg = FamilyFixture.jpeg();
        server().addEntry(familyId, alice.id, "Park", HomeScreen.thisMonth(10), jpeg);
        // Only this entry's id is kept: it is posted a minute after Park on the same day, and the
        // viewer's saved list must put it second.
        long zoo = server().addEntry(familyId, bob.id, "Zoo", HomeScreen.thisMonth(10).plusSeconds(60), jpeg).id;
        server().addEntry(familyId, bob.id, "Sea", HomeScreen.thisMonth(12), jpeg);
        // Dated the 5th of the previous month, so it shows only after paging back.
        server().addEntry(familyId, alice.id, "Snow", HomeScreen.noon(LocalDate.now().minusMonths(1).withDayOfMonth(5)), jpeg);
        MainActivity_ main = HomeScreen.open(alice).get();

        // month is moved by the paging checks below and compared with the header after each move.
        Calendar month = Calendar.getInstance();
        assertHeader(main, month);
        // The expected order is both the insertion order and the alphabetical order, so these
        // checks do not tell the two apart.
        assertEquals(List.of("Hana", "Taro"), names(main, R.id.diary_list_item_child_wrap));
        assertEquals(List.of("Alice", "Bob"), names(main, R.id.diary_list_item_user_wrap));
        // The owner's add-button row holds one child; the can_post member's holds none, as checked
        // in the failure test.
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.diary_list_item_add_button_wrap)).getChildCount());
        // Photos load asynchronously, so waitFor polls until day 12 shows before other days are
        // checked. Day 11 has no entry and stays INVISIBLE rather than GONE, so its cell keeps its
        // space in the grid.
        waitFor("this month's photos", () -> HomeScreen.dayPhoto(main, 12).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, HomeScreen.dayPhoto(main, 10).getVisibility());
        assertEquals(View.INVISIBLE, HomeScreen.dayPhoto(main, 11).getVisibility());
        // A day's photo fills one step of the grid (106 dp), so it covers no other day.
        View photo = HomeScreen.dayPhoto(main, 10);
        // Converts 106 dp to pixels rounding half up. At density 1.5: 106 * 1.5 + 0.5 = 159.5,
        // which the cast makes 159.
        int step = (int) (106 * main.getResources().getDisplayMetrics().density + 0.5f);
        assertEquals(List.of(step, step), List.of(photo.getWidth(), photo.getHeight()));

        // Paging back must both update the header and load the previous month's photos.
        main.findViewById(R.id.diary_list_item_month_prev).performClick();
        month.add(Calendar.MONTH, -1);
        assertHeader(main, month);
        waitFor("last month's photo", () -> HomeScreen.dayPhoto(main, 5).getVisibility() == View.VISIBLE);
        // Last month has no entry on the 10th, so the cell that showed a photo this month is now
        // INVISIBLE.
        assertEquals(View.INVISIBLE, HomeScreen.dayPhoto(main, 10).getVisibility());
        main.findViewById(R.id.diary_list_item_month_next).performClick();
        // A fresh Calendar is compared because month was moved back one, and next must return to
        // the current month.
        assertHeader(main, Calendar.getInstance());

        // Pull to refresh brings a child added on another phone.
        server().addChild(familyId, "Mika", 2, null);
        // SwipeRefreshLayout keeps its listener in the private field mListener. Reading it by
        // reflection and calling onRefresh runs the same refresh as a pull gesture, without
        // simulating touches. This depends on that field name staying the same in the support
        // library.
        SwipeRefreshLayout refresh = main.findViewById(R.id.diary_refresh);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitFor("the third child", () -> names(main, R.id.diary_list_item_child_wrap).size() == 3);
        // The server holds exactly three children, so the third row came from the refresh and is
        // not a duplicate.
        assertEquals(3, server().children(familyId).size());

        // Tapping day 10 opens the entry viewer on the month's list.
        waitFor("this month's photos", () -> HomeScreen.dayPhoto(main, 10).getVisibility() == View.VISIBLE);
        HomeScreen.dayPhoto(main, 10).performClick();
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(EntryActivity_.class.getName(), viewer.getComponent().getClassName());
        // Position 0 is the tapped day's first entry in the list handed to the viewer.
        assertEquals(0, viewer.getIntExtra("position", -1));
        List<Entry> list;
        // The entry list reaches the viewer as a serialized file in the app's files directory, not
        // in the intent. It holds the month's three entries, and the Zoo entry sits at index 1,
        // after the one posted a minute earlier.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(main.getFilesDir(), "entries.dat")))) {
            list = (ArrayList<Entry>) in.readObject();
        }
        assertEquals(3, list.size());
        assertEquals(zoo, list.get(1).getId());
    }

    /**
     * Four visits by one new user. First the help popup shows; once it is closed, the child popup;
     * once both are closed, the invite-family dialog. When the post count reaches 30, the album
     * popup shows instead of the invite dialog.
     */
    @Test
    public void firstRunPopupsOnePerVisitThenAlbumAtThirtyPosts() throws Exception {
        ApiState.User user = server().createUser("diary-new@example.com", "secret12", "Mother");
        HomeScreen.newProcess();
        loginAs(user);
        ActivityController<MainActivity_> visit = HomeScreen.start();
        View help = visit.get().findViewById(R.id.popup_diary_first);
        assertEquals(View.VISIBLE, help.getVisibility());
        assertEquals(View.GONE, visit.get().findViewById(R.id.popup_diary_child_first).getVisibility());
        visit.get().findViewById(R.id.popup_diary_close).performClick();
        assertEquals(View.GONE, help.getVisibility());
        // Closing help is stored in preferences, and the next visit then moves on to the child
        // popup.
        assertTrue(PreferenceUtils.isDiaryPopupFirstClosed());

        visit = revisit(visit);
        View child = visit.get().findViewById(R.id.popup_diary_child_first);
        assertEquals(View.VISIBLE, child.getVisibility());
        assertEquals(View.GONE, visit.get().findViewById(R.id.popup_diary_first).getVisibility());
        visit.get().findViewById(R.id.popup_diary_child_close).performClick();
        assertEquals(View.GONE, child.getVisibility());

        visit = revisit(visit);
        assertEquals(View.GONE, visit.get().findViewById(R.id.popup_diary_child_first).getVisibility());
        // With both first-run popups closed, the third visit shows the invite-family dialog
        // fragment.
        assertTrue(visit.get().getFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PopupInviteFamilyDialog));

        // Raising the post count to 30 before the fourth visit switches it to the album popup. The
        // first child of that dialog's content view must be an ImageView created from popup_album.
        PreferenceUtils.setPostCount(30);
        visit = revisit(visit);
        assertTrue(visit.get().getFragmentManager().getFragments().stream().noneMatch(f -> f instanceof PopupInviteFamilyDialog));
        Dialog album = ShadowDialog.getLatestDialog();
        assertTrue(album.isShowing());
        ImageView image = (ImageView) ((ViewGroup) album.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(R.drawable.popup_album, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertTrue(PreferenceUtils.isAlbumPopupOpened());
        // The family still has only the one member, so the invite dialog's absence comes from the
        // post count and not from someone having joined.
        assertEquals(1, server().members(user.family_id).size());
    }

    /**
     * A can_post member is removed while the diary is open. The next month request then fails, and
     * the server's message is shown as a toast.
     */
    @Test
    public void monthLoadFailureIsShown() throws Exception {
        ApiState.User alice = server().createUser("diary-owner@example.com", "secret12", "Alice");
        ApiState.User bob = HomeScreen.member(alice.family_id, "diary-gone@example.com", "Bob", "can_post");
        MainActivity_ main = HomeScreen.open(bob).get();
        // This member's add-button row is empty, unlike the owner's.
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.diary_list_item_add_button_wrap)).getChildCount());
        // The admin removes Bob from the diary while his screen is open.
        FamilyFixture.api("DELETE", "/families/" + alice.family_id + "/user_role/" + bob.id,
                server().newToken(alice.id), null);
        // Paging is the first request after the removal, so it is the call that brings up the
        // error.
        main.findViewById(R.id.diary_list_item_month_prev).performClick();
        waitFor("the error", () -> ShadowToast.getTextOfLatestToast() != null);
        // The toast must carry the server's message word for word.
        assertEquals("このファミリーのメンバーではありません", ShadowToast.getTextOfLatestToast());
        // Confirms that the removal itself took effect on the server.
        assertTrue(server().member(alice.family_id, bob.id) == null);
    }

    /**
     * Pauses, stops and destroys the old activity, then idles the main looper so the work its
     * teardown posted runs before the next activity starts. Callers must keep the returned
     * controller in place of the old one.
     */
    private static ActivityController<MainActivity_> revisit(ActivityController<MainActivity_> visit) throws Exception {
        visit.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        return HomeScreen.start();
    }

    /**
     * Idles the main looper first so header changes posted after a click are applied. The month
     * name comes from SimpleDateFormat MMMM in the JVM's default locale, so the expected text
     * follows that locale.
     */
    private static void assertHeader(MainActivity_ main, Calendar month) {
        ShadowLooper.idleMainLooper();
        assertEquals(String.valueOf(month.get(Calendar.YEAR)),
                ((TextView) main.findViewById(R.id.diary_list_item_month_text_year)).getText().toString());
        assertEquals(new SimpleDateFormat("MMMM").format(month.getTime()),
                ((TextView) main.findViewById(R.id.diary_list_item_month_text_month)).getText().toString());
    }

    /**
     * Reads the name label of each child of the given row, in child order. A child without that
     * label would throw.
     */
    private static List<String> names(MainActivity_ main, int row) {
        ViewGroup wrap = main.findViewById(row);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < wrap.getChildCount(); i++) {
            names.add(((TextView) wrap.getChildAt(i).findViewById(R.id.diary_list_item_member_cell_text_name))
                    .getText().toString());
        }
        return names;
    }
}
