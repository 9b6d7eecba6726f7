/*
 * Checks the child profile screen and its tagged-photos page, opened from the diary's child row,
 * against the stub server. It also provides the signIn, openChildFromDiary and text helpers that
 * ChildEditTest reuses. The first test seeds 32 tagged entries to check the tagged list's paging
 * and the file handed to the entry screen. The second covers a non-admin member, a child with no
 * birthday or tags, a birthday today, and a load error after the member is removed. TaggedLoads
 * listens on the default EventBus to tell when a tagged load has arrived, and taggedFragment finds
 * the tagged page among the profile fragment's children.
 */
package me.compath.kiddy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;

import me.compath.kiddy.AppTestCase;
import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.Entry;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.model.TaggedChildEntries;
import me.compath.kiddy.apps.ui.activity.ChildActivity_;
import me.compath.kiddy.apps.ui.activity.EntryActivity_;
import me.compath.kiddy.apps.ui.activity.MainActivity_;
import me.compath.kiddy.apps.ui.fragment.ChildTaggedEntryFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.api.ApiState;

/** J33 a child's profile, reached from the diary's child row; J34 the photos the child is tagged in. */
public class ChildProfileTest extends AppTestCase {

    @Test
    public void diaryChildOpensProfileAndTaggedPhotosWithMore() throws Exception {
        ApiState.User user = server().createUser("profile@example.com", "secret12", "Mother");
        long familyId = server().familiesOf(user.id).get(0).id;
        server().addChild(familyId, "Aki", 0, null);
        // Born 3 years, 5 months and 10 days ago, so the profile shows age 3 and 5 months and
        // counts down to turning 4.
        LocalDate born = LocalDate.now().minusYears(3).minusMonths(5).minusDays(10);
        // Storing the birthday at noon keeps it on the same calendar day when the instant is read
        // back in the system zone.
        ApiState.Child hana = server().addChild(familyId, "Hana", 1, noon(born));
        byte[] jpeg = jpeg();
        // Hana is tagged in 32 entries, spaced an hour apart and each older than the one before,
        // so photo 0 is the newest. 32 is more than a first page of 30.
        for (int i = 0; i < 32; i++) {
            server().addEntry(familyId, user.id, "photo " + i, Instant.now().minusSeconds(3600 * (i + 1)), jpeg, hana.id);
        }
        // An entry without Hana's tag, which her count must not include.
        server().addEntry(familyId, user.id, "not Hana", Instant.now(), jpeg);
        signIn(user, familyId);

        // The diary's child row: tap the second child.
        Intent next = openChildFromDiary(1);
        ChildActivity_ activity = Robolectric.buildActivity(ChildActivity_.class, next).setup().get();
        TextView count = activity.findViewById(R.id.child_tagged_photo_count);
        waitFor("the tagged count", () -> "32".equals(count.getText().toString()));
        assertEquals("Hana", text(activity, R.id.child_text_name));
        assertEquals("3", text(activity, R.id.child_age_year));
        assertEquals("years", text(activity, R.id.child_age_year_label));
        assertEquals("5", text(activity, R.id.child_age_month));
        assertEquals(born.getMonth().getDisplayName(TextStyle.SHORT, Locale.US) + ".",
                text(activity, R.id.child_birthday_en_month));
        assertEquals(String.valueOf(born.getDayOfMonth()), text(activity, R.id.child_birthday_en_date));
        assertTrue(text(activity, R.id.child_birthday_countdown).endsWith("until turning 4"));
        assertEquals("photos", text(activity, R.id.child_tagged_photo_label));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.child_button_edit).getVisibility());

        // J34: page 1 lists 30 of 32 in rows of three, then "see more".
        activity.findViewById(R.id.child_button_to_entry).performClick();
        // The to-entry button moves the pager to page 1, the tagged photos.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.child_pager)).getCurrentItem());
        ChildTaggedEntryFragment tagged = taggedFragment(activity);
        ListView list = tagged.getListView();
        ListAdapter adapter = list.getAdapter();
        // Two leading items, with the count header at position 1, then 30 photos in 10 rows of
        // three, then the see-more footer: 13 items in all.
        assertEquals(2 + 10 + 1, adapter.getCount());
        View header = adapter.getView(1, null, list);
        assertEquals("32 photos", ((TextView) header.findViewById(R.id.child_tagged_text_count)).getText().toString());
        adapter.getView(adapter.getCount() - 1, null, list)
                .findViewById(R.id.child_tagged_entry_footer_button_more).performClick();
        // 2 + 10 rows + the footer is also 13: wait for the footer to give way to the last row.
        waitFor("the next page", () -> adapter.getView(adapter.getCount() - 1, null, list)
                .findViewById(R.id.child_tagged_cell_container) != null);
        // The second page adds 2 photos. 32 photos fill 10 rows of three plus one row of 2, and
        // the footer is gone, so the count is 2 + 11.
        assertEquals(2 + 11, adapter.getCount());

        // Tap the second photo of the last row (entry 32 of 32).
        View lastRow = adapter.getView(adapter.getCount() - 1, null, list);
        ViewGroup cells = lastRow.findViewById(R.id.child_tagged_cell_container);
        cells.getChildAt(1).findViewById(R.id.child_tagged_entry_cell_image_frame).performClick();
        Intent entry = shadowOf(activity).getNextStartedActivity();
        assertEquals(EntryActivity_.class.getName(), entry.getComponent().getClassName());
        // The position is zero-based, so entry 32 of 32 is position 31. As the oldest entry, its
        // title is photo 31.
        assertEquals(31, entry.getIntExtra("position", -1));
        // The list handed to the entry screen is written to entries.dat in the app's files. It
        // must hold all 32 loaded entries in list order.
        try (ObjectInputStream in = new ObjectInputStream(activity.openFileInput("entries.dat"))) {
            @SuppressWarnings("unchecked")
            List<Entry> written = (List<Entry>) in.readObject();
            assertEquals(32, written.size());
            assertEquals("photo 31", written.get(31).getTitle());
        }
    }

    @Test
    public void memberSeesNoEditBlankAgeEmptyTagsAndLoadError() throws Exception {
        ApiState.User admin = server().createUser("owner@example.com", "secret12", "Owner");
        ApiState.User member = server().createUser("poster@example.com", "secret12", "Poster");
        long familyId = server().familiesOf(admin.id).get(0).id;
        server().addMember(familyId, member.id, "can_post");
        server().addChild(familyId, "Aki", 0, null);
        server().addChild(familyId, "Ren", 0, noon(LocalDate.now().minusYears(2)));
        signIn(member, familyId);

        Intent open = openChildFromDiary(0);
        TaggedLoads loads = new TaggedLoads();
        // Registered before the activity is built so the first tagged load is counted, and
        // unregistered once it arrives.
        EventBus.getDefault().register(loads);
        ChildActivity_ activity = Robolectric.buildActivity(ChildActivity_.class, open).setup().get();
        waitFor("the tagged load", () -> loads.count > 0);
        EventBus.getDefault().unregister(loads);
        ChildTaggedEntryFragment tagged = taggedFragment(activity);
        ListAdapter adapter = tagged.getListView().getAdapter();
        // No birthday: blank age; not an admin: no edit button; no tagged photos: the empty footer.
        assertEquals("Aki", text(activity, R.id.child_text_name));
        // With no birthday, the age fields show two spaces while the labels stay.
        assertEquals("  ", text(activity, R.id.child_age_year));
        assertEquals("years", text(activity, R.id.child_age_year_label));
        assertEquals("  ", text(activity, R.id.child_age_month));
        assertEquals(View.GONE, activity.findViewById(R.id.child_button_edit).getVisibility());
        assertEquals("0", text(activity, R.id.child_tagged_photo_count));
        // Two leading items plus the empty footer make 3 items when there are no photos.
        assertEquals(3, adapter.getCount());
        View footer = adapter.getView(2, null, tagged.getListView());
        assertEquals("No photos of Aki ちゃん yet.",
                ((TextView) footer.findViewById(R.id.child_tagged_entry_text_empty)).getText().toString());
        footer.findViewById(R.id.child_tagged_entry_button_help).performClick();
        // The help button in the empty footer opens a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Born on this day: the greeting replaces the countdown.
        ChildActivity_ ren = Robolectric.buildActivity(ChildActivity_.class, openChildFromDiary(1)).setup().get();
        assertEquals("2", text(ren, R.id.child_age_year));
        assertEquals(View.VISIBLE, ren.findViewById(R.id.child_birthday_happybirthday).getVisibility());
        assertEquals("Happy birthday!", text(ren, R.id.child_birthday_happybirthday));
        assertEquals(View.GONE, ren.findViewById(R.id.child_birthday_countdown).getVisibility());
        // With no photo, the birthday picture stands in for it.
        waitFor("the birthday picture", () -> ((ImageView) ren.findViewById(R.id.child_photo)).getDrawable() != null
                && ((ImageView) ren.findViewById(R.id.child_photo)).getDrawable().getConstantState()
                        == ren.getResources().getDrawable(R.drawable.kidsetting_thumb_empty_bd).getConstantState());

        // Taken out of the family meanwhile: the tagged load fails with the server's message.
        server().removeMember(familyId, member.id);
        // A new screen built from the same intent loads the tags again. This time the server
        // refuses, and its message shows as a toast.
        Robolectric.buildActivity(ChildActivity_.class, open).setup();
        waitFor("the error toast", () -> "このファミリーのメンバーではありません".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Counts the tagged-photo loads that reach the screens. */
    public static class TaggedLoads {
        /**
         * Read by waitFor's polling while events may arrive on another thread, hence volatile.
         */
        volatile int count;

        /**
         * EventBus calls this method by its onEvent name for each posted TaggedChildEntries.Event.
         */
        public void onEvent(TaggedChildEntries.Event event) {
            count++;
        }
    }

    /** Signs in as the app does after a login, then switches to the family as the family switcher does. */
    static void signIn(ApiState.User user, long familyId) throws Exception {
        // loadSelf loads the user and their families asynchronously. The wait lasts until both
        // loads succeed and a current family is set, and only then does changeFamily select the
        // test's family.
        loginAs(user);
        FamilyContext context = FamilyContext.getInstance();
        context.loadSelf();
        waitFor("the families", () -> context.getCurrentFamilyLoadStatus().isSuccess()
                && context.getCurrentUserLoadStatus().isSuccess()
                && context.getCurrentFamilyObject() != null);
        context.changeFamily(familyId);
    }

    /** The diary's child row: taps the child at the index and returns the screen it starts. */
    static Intent openChildFromDiary(int index) throws Exception {
        // Builds a new main screen on each call and returns only the intent its tap started.
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        ViewGroup childRow = main.findViewById(R.id.diary_list_item_child_wrap);
        // Waits until the row holds a cell at the index before tapping it.
        waitFor("the children row", () -> childRow.getChildCount() > index);
        childRow.getChildAt(index).findViewById(R.id.diary_list_item_member_cell_image_photo).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ChildActivity_.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static ChildTaggedEntryFragment taggedFragment(ChildActivity_ activity) {
        // The profile lives in the fragment tagged child. Its own child fragment manager holds the
        // pages, and the tagged page is found by type.
        Fragment parent = activity.getSupportFragmentManager().findFragmentByTag("child");
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (f instanceof ChildTaggedEntryFragment) {
                return (ChildTaggedEntryFragment) f;
            }
        }
        throw new AssertionError("no tagged page");
    }

    private static Instant noon(LocalDate day) {
        // Noon of the day in the system zone, as an instant.
        return day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant();
    }

    static String text(Activity activity, int id) {
        // Casts to TextView, so the id must name a TextView or a subclass such as EditText.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static byte[] jpeg() {
        // An 8 x 8 bitmap compressed as a JPEG at quality 90. It is the small image attached to
        // each seeded entry.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
