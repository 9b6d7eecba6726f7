/*
 * Builds a shared diary on the in-memory server and gives the entry tests helpers to reach it
 * through the UI. The constructor creates two users, two children and three entries dated in NOW's
 * month, so the diary shows photos on the 10th and the 20th. openDiary waits until the month's
 * photo cells match the expected days. tapDay clicks a cell and builds the entry viewer from the
 * intent it recorded. page, title and swipeTo find the page on screen by matching the adapter's
 * current entry id against the pager's child fragments. Every lookup returns null while something
 * is not ready, which lets waitFor keep polling.
 */
package me.compath.kiddy.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import me.compath.kiddy.AppTestCase;
import me.compath.kiddy.R;
import me.compath.kiddy.apps.ui.activity.EntryActivity_;
import me.compath.kiddy.apps.ui.activity.MainActivity_;
import me.compath.kiddy.apps.ui.adapter.EntryPagerAdapter;
import me.compath.kiddy.apps.ui.fragment.EntryFragment;
import me.compath.kiddy.apps.ui.fragment.EntryPagerFragment;
import me.compath.kiddy.apps.ui.widget.DiaryListItemEntryCell;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.api.ApiState;

/**
 * A family diary in this month (where the diary opens): Alice (admin) and Bob (can_post), children Taro and Momo; on the
 * 10th Alice's "Morning" (09:00, tagged Taro) and Bob's "Park" (15:30, tagged Taro and Momo,
 * liked by Bob), on the 20th Alice's "Zoo" (12:00).
 */
class DiaryFixture {

    /**
     * Read once when the class loads, and every fixture date and expected header comes from its
     * year and month.
     */
    static final Calendar NOW = Calendar.getInstance();

    final ApiState.User alice;
    final ApiState.User bob;
    final long familyId;
    final ApiState.Child taro;
    final ApiState.Child momo;
    final ApiState.Entry morning;
    final ApiState.Entry park;
    final ApiState.Entry zoo;

    DiaryFixture(String name) throws Exception {
        ApiState s = AppTestCase.server();
        alice = s.createUser(name + "-alice@example.com", "secret", "Alice");
        // createUser also creates Alice's family, and Bob joins it with the can_post role.
        familyId = alice.family_id;
        bob = Photos.member(familyId, name + "-bob@example.com", "Bob", "can_post");
        taro = s.addChild(familyId, "Taro", 0, null);
        momo = s.addChild(familyId, "Momo", 1, null);
        // One 640x640 JPEG serves all three entries, and the share test expects that size back.
        byte[] jpeg = Files.readAllBytes(Photos.jpeg(name + ".jpg", 640, 640, 0xff3366cc).toPath());
        // The trailing arguments are the child ids tagged on the entry, so Zoo has no tags.
        morning = s.addEntry(familyId, alice.id, "Morning", at(10, 9, 0), jpeg, taro.id);
        // The returned entries are the server's own records, so setting their fields here or in a
        // test changes what the server answers.
        morning.comment = "Sunny";
        park = s.addEntry(familyId, bob.id, "Park", at(10, 15, 30), jpeg, taro.id, momo.id);
        // Bob already likes Park, so its like count starts at 1.
        park.liked_users.add(bob.id);
        zoo = s.addEntry(familyId, alice.id, "Zoo", at(20, 12, 0), jpeg);
    }

    /**
     * Uses NOW's year and month with the default time zone, e.g. at(10, 15, 30) is the 10th at
     * 15:30.
     */
    static Instant at(int day, int hour, int minute) {
        return new GregorianCalendar(NOW.get(Calendar.YEAR), NOW.get(Calendar.MONTH), day, hour, minute).toInstant();
    }

    /** How the viewer's header shows a day of this month, e.g. "10th May 2016". */
    static String day(int day) {
        // The suffix is always "th", as fits the 10th and 20th used here, followed by the month
        // and year in US English.
        return day + "th " + new SimpleDateFormat("MMMM yyyy", Locale.US).format(NOW.getTime());
    }

    /** The diary tab, once this month's photos show. */
    static MainActivity_ openDiary(String... daysWithPhoto) throws Exception {
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        List<String> expected = Arrays.asList(daysWithPhoto);
        // Compares the whole ordered list, so an extra or missing day keeps the wait going.
        AppTestCase.waitFor("the diary's photos", () -> expected.equals(daysWithPhoto(main.getWindow().getDecorView())));
        return main;
    }

    /** Taps the day's photo in the diary and opens the entry viewer it starts. */
    static ActivityController<EntryActivity_> tapDay(MainActivity_ main, String day, int position) throws Exception {
        // cell returns null when no photo shows for that day, so a wrong day fails right here.
        cell(main.getWindow().getDecorView(), day).findViewById(R.id.diary_list_cell_image_photo).performClick();
        // Robolectric records the start instead of launching it, so the viewer is built from the
        // same intent. position is the entry's index in the month, e.g. 0 for Morning and 2 for
        // Zoo.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EntryActivity_.class.getName(), intent.getComponent().getClassName());
        assertEquals(position, intent.getIntExtra("position", -1));
        ActivityController<EntryActivity_> viewer = Robolectric.buildActivity(EntryActivity_.class, intent).setup();
        // The page check comes first because title calls page again and would dereference a null.
        AppTestCase.waitFor("the entry", () -> page(viewer.get()) != null && title(viewer.get()) != null);
        return viewer;
    }

    static EntryPagerFragment pager(EntryActivity_ viewer) {
        return (EntryPagerFragment) viewer.getSupportFragmentManager().findFragmentByTag("entry");
    }

    /** The page shown. */
    static EntryFragment page(EntryActivity_ viewer) {
        EntryPagerFragment pager = pager(viewer);
        ViewPager vp = viewer.findViewById(R.id.entry_view_pager);
        // Returns null until the pager, its adapter and at least one entry exist.
        if (pager == null || vp == null || vp.getAdapter() == null || vp.getAdapter().getCount() == 0) {
            return null;
        }
        // The adapter gives the entry at the current item, and the child fragments are searched
        // for its id because the ViewPager also keeps neighbouring pages alive.
        long id = ((EntryPagerAdapter) vp.getAdapter()).getEntryAt(vp.getCurrentItem()).getId();
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            EntryFragment page = (EntryFragment) f;
            // Pages whose view is not yet created are skipped.
            if (page.getView() != null && page.getEntry().getId() == id) {
                return page;
            }
        }
        return null;
    }

    /** Swipes the viewer to the position and returns the page once it shows the title. */
    static View swipeTo(EntryActivity_ viewer, int position, String title) throws Exception {
        ((ViewPager) viewer.findViewById(R.id.entry_view_pager)).setCurrentItem(position);
        // Waiting on the title confirms that the swipe reached the expected entry, e.g. position 1
        // with "Park".
        AppTestCase.waitFor(title, () -> page(viewer) != null && title.equals(title(viewer)));
        return page(viewer).getView();
    }

    static String title(EntryActivity_ viewer) {
        return text(page(viewer).getView(), R.id.entry_text_title);
    }

    static String text(View root, int id) {
        View v = root.findViewById(id);
        // Returns null when the view has no child with that id.
        return v == null ? null : ((TextView) v).getText().toString();
    }

    static DiaryListItemEntryCell cell(View view, String day) {
        for (DiaryListItemEntryCell c : cells(view)) {
            // Only a cell with that day's text and a visible photo matches, and the first such
            // cell in tree order wins.
            if (day.equals(text(c, R.id.diary_list_cell_text_day))
                    && c.findViewById(R.id.diary_list_cell_image_photo).getVisibility() == View.VISIBLE) {
                return c;
            }
        }
        return null;
    }

    /** Days of the shown diary whose cell shows a photo. */
    static List<String> daysWithPhoto(View view) {
        List<String> days = new ArrayList<>();
        for (DiaryListItemEntryCell c : cells(view)) {
            if (c.findViewById(R.id.diary_list_cell_image_photo).getVisibility() == View.VISIBLE) {
                days.add(text(c, R.id.diary_list_cell_text_day));
            }
        }
        return days;
    }

    /**
     * Depth-first walk of the view tree that does not look inside a cell once it is found.
     */
    private static List<DiaryListItemEntryCell> cells(View view) {
        List<DiaryListItemEntryCell> cells = new ArrayList<>();
        if (view instanceof DiaryListItemEntryCell) {
            cells.add((DiaryListItemEntryCell) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                cells.addAll(cells(((ViewGroup) view).getChildAt(i)));
            }
        }
        return cells;
    }
}
