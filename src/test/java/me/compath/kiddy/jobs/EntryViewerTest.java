/*
 * Robolectric tests for the entry viewer opened by tapping a day in the diary month. They cover
 * its header, page dots and arrow buttons while swiping, the round trip through the full-screen
 * gallery, and adding a photo to the shown day within its limits. Every test builds a DiaryFixture
 * under its own tag, signs in through Photos, opens the month with entries on the 10th and 20th,
 * and taps a day. The number passed with the day is the position of that day's first entry among
 * the month's entries. The static helpers read the screen from the views, and waitFor polls for
 * anything that loads asynchronously.
 */
package me.compath.kiddy.jobs;

import static me.compath.kiddy.jobs.DiaryFixture.page;
import static me.compath.kiddy.jobs.DiaryFixture.swipeTo;
import static me.compath.kiddy.jobs.DiaryFixture.tapDay;
import static me.compath.kiddy.jobs.DiaryFixture.text;
import static me.compath.kiddy.jobs.DiaryFixture.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import me.compath.kiddy.AppTestCase;
import me.compath.kiddy.R;
import me.compath.kiddy.apps.ui.activity.EntryActivity_;
import me.compath.kiddy.apps.ui.activity.GalleryActivity_;
import me.compath.kiddy.apps.ui.activity.PostActivity_;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.api.ApiState;

/** J27 view entries one by one, J32 the full-screen gallery, J24 add a photo to the shown day. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EntryViewerTest extends AppTestCase {

    /** Header texts: date, year, time. */
    private static String header(EntryActivity_ viewer) {
        // The three texts are joined with single spaces, so an expected value like day(10) + "
        // 09:00" means day(10) itself reads as date, space, year.
        View h = viewer.findViewById(R.id.entry_header);
        return text(h, R.id.entry_date) + " " + text(h, R.id.entry_year) + " " + text(h, R.id.entry_time);
    }

    /** The day's dots, "o" for the page shown and "." for the others. */
    private static String dots(EntryActivity_ viewer) {
        // A dot counts as current when its drawable's ConstantState is the very object of the blue
        // dot resource's; this identity check depends on drawables loaded from one resource
        // sharing their constant state.
        Drawable.ConstantState blue = viewer.getResources().getDrawable(R.drawable.entry_dot_blue).getConstantState();
        ViewGroup dots = viewer.findViewById(R.id.entry_dots);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < dots.getChildCount(); i++) {
            // For a day of two entries with the second shown this yields ".o"; the string's length
            // is the number of entries on that day alone, not in the month.
            s.append(((ImageView) dots.getChildAt(i)).getDrawable().getConstantState() == blue ? "o" : ".");
        }
        return s.toString();
    }

    /**
     * Looked up inside the view of the page now shown, so the arrow buttons checked are that
     * page's own.
     */
    private static int visibility(EntryActivity_ viewer, int id) {
        return page(viewer).getView().findViewById(id).getVisibility();
    }

    @Test
    public void diaryOpensTheEntriesOneByOne() throws Exception {
        DiaryFixture d = new DiaryFixture("j27");
        Photos.signIn(d.alice);
        // The 10th holds Morning (09:00) and Park (15:30) and the 20th holds Zoo, so the month's
        // positions are 0, 1 and 2, and the 10th is tapped at 0.
        ActivityController<EntryActivity_> screen = tapDay(DiaryFixture.openDiary("10", "20"), "10", 0);
        EntryActivity_ viewer = screen.get();

        assertEquals(DiaryFixture.day(10) + " 09:00", header(viewer));
        assertEquals("o.", dots(viewer));
        assertEquals(Arrays.asList("Morning", "Sunny"),
                Arrays.asList(title(viewer), text(page(viewer).getView(), R.id.entry_text_comment)));
        // On the month's first entry the left arrow is hidden but keeps its space (INVISIBLE); on
        // the last entry, further down, the right one is.
        assertEquals(View.INVISIBLE, visibility(viewer, R.id.entry_button_left));
        assertEquals(View.VISIBLE, visibility(viewer, R.id.entry_button_right));
        // The photo arrives after the page is shown, so the entry's image is awaited before the
        // ImageView is checked.
        waitFor("the photo", () -> page(viewer).getEntry().getImage() != null);
        assertTrue(((ImageView) page(viewer).getView().findViewById(R.id.entry_photo)).getDrawable() != null);

        swipeTo(viewer, 1, "Park");
        assertEquals(DiaryFixture.day(10) + " 15:30", header(viewer));
        assertEquals(".o", dots(viewer));
        // Swiping from Park to Zoo crosses from the 10th to the 20th: the header changes day and
        // the dots shrink to the 20th's single entry.
        swipeTo(viewer, 2, "Zoo");
        assertEquals(DiaryFixture.day(20) + " 12:00", header(viewer));
        assertEquals("o", dots(viewer));
        assertEquals(View.VISIBLE, visibility(viewer, R.id.entry_button_left));
        assertEquals(View.INVISIBLE, visibility(viewer, R.id.entry_button_right));
        // Leaving and coming back keeps the page swiped to.
        screen.pause().resume();
        assertEquals("Zoo", title(viewer));
        assertEquals(DiaryFixture.day(20) + " 12:00", header(viewer));

        // The 20th opens at its own place in the month.
        EntryActivity_ zoo = tapDay(DiaryFixture.openDiary("10", "20"), "20", 2).get();
        assertEquals("Zoo", title(zoo));
    }

    @Test
    public void photoOpensTheGalleryAndTheViewerFollowsIt() throws Exception {
        DiaryFixture d = new DiaryFixture("j32");
        Photos.signIn(d.alice);
        ActivityController<EntryActivity_> viewer = tapDay(DiaryFixture.openDiary("10", "20"), "10", 0);

        // The gallery is asked for at the tapped entry's month position, 0 here; the -1 default
        // makes a missing extra fail the check.
        page(viewer.get()).getView().findViewById(R.id.entry_photo).performClick();
        Intent intent = shadowOf(viewer.get()).getNextStartedActivity();
        assertEquals(GalleryActivity_.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra("position", -1));
        // The viewer is paused before the gallery is built from the recorded intent, as a real
        // start would leave it in the background.
        viewer.pause();
        ActivityController<GalleryActivity_> gallery = Robolectric.buildActivity(GalleryActivity_.class, intent).setup();
        GalleryActivity_ g = gallery.get();
        assertEquals(DiaryFixture.day(10), text(g.getWindow().getDecorView(), R.id.gallery_date) + " "
                + text(g.getWindow().getDecorView(), R.id.gallery_year));
        // The gallery hides its end arrows with GONE, unlike the viewer's INVISIBLE.
        assertEquals(View.GONE, g.findViewById(R.id.gallery_button_left).getVisibility());
        assertEquals(View.VISIBLE, g.findViewById(R.id.gallery_button_right).getVisibility());

        ((ViewPager) g.findViewById(R.id.gallery_view_pager)).setCurrentItem(2);
        // day(20) is date, space, year, so the gallery has reached the 20th once its date text
        // plus a space is a prefix of it.
        waitFor("the 20th", () -> DiaryFixture.day(20).startsWith(text(g.getWindow().getDecorView(), R.id.gallery_date) + " "));
        assertEquals(View.VISIBLE, g.findViewById(R.id.gallery_button_left).getVisibility());
        assertEquals(View.GONE, g.findViewById(R.id.gallery_button_right).getVisibility());
        // Leaving the gallery for a moment keeps the page swiped to.
        gallery.pause().resume();
        assertEquals(DiaryFixture.day(20), text(g.getWindow().getDecorView(), R.id.gallery_date) + " "
                + text(g.getWindow().getDecorView(), R.id.gallery_year));

        // Back from the gallery, the viewer shows the entry the gallery was on.
        gallery.pause();
        viewer.resume();
        // The viewer catches up only after it resumes, so its title is polled rather than asserted
        // at once.
        waitFor("the same entry", () -> "Zoo".equals(title(viewer.get())));
        assertEquals(DiaryFixture.day(20) + " 12:00", header(viewer.get()));
    }

    @Test
    public void addAPhotoToTheShownDay() throws Exception {
        DiaryFixture d = new DiaryFixture("j24");
        Photos.signIn(d.alice);
        EntryActivity_ viewer = tapDay(DiaryFixture.openDiary("10", "20"), "10", 0).get();
        waitFor("the add button", () -> viewer.findViewById(R.id.entry_button_add) != null);

        viewer.findViewById(R.id.entry_button_add).performClick();
        // An 800 by 600 picture is picked and cropped; the post screen then receives a 480 by 480
        // file.
        Photos.pickAndCrop(viewer, Photos.jpeg("more.jpg", 800, 600, 0xffcc3366));
        Intent post = shadowOf(viewer).getNextStartedActivity();
        assertEquals(PostActivity_.class.getName(), post.getComponent().getClassName());
        // The date handed on is the shown entry's moment, the 10th at 09:00 as Morning's header
        // shows, compared in epoch milliseconds.
        assertEquals(DiaryFixture.at(10, 9, 0).toEpochMilli(),
                ((Calendar) post.getSerializableExtra("date")).getTimeInMillis());
        assertEquals(Arrays.asList(480, 480), Photos.size(post.getStringExtra("path")));
        // Handing off to the post screen finishes the viewer.
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void noSixthPhotoOnADayAndNoneFromViewers() throws Exception {
        DiaryFixture d = new DiaryFixture("j24-rules");
        byte[] jpeg = Files.readAllBytes(Photos.jpeg("day.jpg", 64, 64, 0xff000000).toPath());
        // Three more entries on the 10th join Morning and Park, making five, so the add button
        // must refuse a sixth.
        for (int i = 0; i < 3; i++) {
            server().addEntry(d.familyId, d.alice.id, "More " + i, DiaryFixture.at(10, 18, i), jpeg);
        }
        Photos.signIn(d.alice);
        EntryActivity_ viewer = tapDay(DiaryFixture.openDiary("10", "20"), "10", 0).get();
        waitFor("the add button", () -> viewer.findViewById(R.id.entry_button_add) != null);
        viewer.findViewById(R.id.entry_button_add).performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(viewer.getString(R.string.dialog_limit_over_title), dialog.getTitle());
        assertEquals(viewer.getString(R.string.dialog_limit_over_message), dialog.getMessage());
        // The limit dialog takes the place of the picker: no activity is started.
        assertNull(shadowOf(viewer).getNextStartedActivity());

        // A member with can_view rights signs into the same family; the three extra entries on the
        // 10th now push Zoo to month position 5, and this viewer shows no add button at all.
        ApiState.User grandma = Photos.member(d.familyId, "j24-grandma@example.com", "Grandma", "can_view");
        Photos.signIn(grandma, d.familyId);
        EntryActivity_ readOnly = tapDay(DiaryFixture.openDiary("10", "20"), "20", 5).get();
        assertEquals("Zoo", title(readOnly));
        assertNull(readOnly.findViewById(R.id.entry_button_add));
    }
}
