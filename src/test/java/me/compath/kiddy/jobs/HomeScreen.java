package me.compath.kiddy.jobs;

import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import me.compath.kiddy.AppTestCase;
import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.ui.activity.MainActivity_;
import me.compath.kiddy.apps.ui.fragment.DiaryFragment;
import me.compath.kiddy.apps.util.PreferenceUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.api.ApiState;

/** The main screen as a logged-in user reaches it in a new process, and what its diary shows. */
final class HomeScreen {

    private HomeScreen() {
    }

    /**
     * What a new process starts with: an empty event bus and family context (both are static
     * singletons that outlive one test method).
     */
    static void newProcess() throws Exception {
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        Constructor<FamilyContext> c = FamilyContext.class.getDeclaredConstructor();
        c.setAccessible(true);
        Field context = FamilyContext.class.getDeclaredField("sInstance");
        context.setAccessible(true);
        context.set(null, c.newInstance());
    }

    /** Logs the user in (first-run popups already seen) and starts the main screen in a new process. */
    static ActivityController<MainActivity_> open(ApiState.User user) throws Exception {
        newProcess();
        AppTestCase.loginAs(user);
        PreferenceUtils.setDiaryPopupFirstClosed(true);
        PreferenceUtils.setDiaryChildPopupFirstClosed(true);
        PreferenceUtils.setInviteFamilyPopupOpened(true);
        return start();
    }

    /** Starts the main screen and waits until the diary shows the family's members and month. */
    static ActivityController<MainActivity_> start() throws Exception {
        ActivityController<MainActivity_> main = Robolectric.buildActivity(MainActivity_.class).setup();
        AppTestCase.waitFor("the diary", () -> FamilyContext.getInstance().getCurrentFamilyObject() != null
                && users(main.get()).getChildCount() > 0 && monthLoaded(main.get()));
        return main;
    }

    static DiaryFragment diary(MainActivity_ main) {
        return (DiaryFragment) main.getSupportFragmentManager().findFragmentByTag("diary");
    }

    static ViewGroup users(MainActivity_ main) {
        return main.findViewById(R.id.diary_list_item_user_wrap);
    }

    /** The shown month's entries have arrived (or failed) and its day cells are laid out. */
    static boolean monthLoaded(MainActivity_ main) {
        View page = (View) diary(main).getCurrentRefreshTargetView().getParent();
        return FamilyContext.getInstance().getCurrentMonthlyEntries().getLoadStatus().isLoaded()
                && page.findViewById(R.id.diary_calendar_progress).getVisibility() == View.GONE
                && ((ViewGroup) page.findViewById(R.id.diary_cell_container)).getChildCount() > 27;
    }

    /** The photo of the shown month's day cell (visible when the day has an entry). */
    static View dayPhoto(MainActivity_ main, int day) {
        ViewGroup cells = diary(main).getCurrentRefreshTargetView().findViewById(R.id.diary_cell_container);
        return cells.getChildAt(day - 1).findViewById(R.id.diary_list_cell_image_photo);
    }

    /** Noon (Tokyo) of a day in the month that is shown first (this month). */
    static Instant thisMonth(int day) {
        return noon(LocalDate.now().withDayOfMonth(day));
    }

    static Instant noon(LocalDate date) {
        return date.atTime(12, 0).atZone(ZoneId.of("Asia/Tokyo")).toInstant();
    }

    /** A message from the user on another phone (unread for the others). */
    static void say(long familyId, ApiState.User user, String text) throws Exception {
        FamilyFixture.api("POST", "/families/" + familyId + "/message", AppTestCase.server().newToken(user.id), null,
                "content", text);
    }

    /** A user whose only family is the given one, with the role there. */
    static ApiState.User member(long familyId, String email, String name, String role) throws Exception {
        ApiState.User u = AppTestCase.server().createUser(email, "secret12", name);
        FamilyFixture.api("DELETE", "/families/" + u.family_id, AppTestCase.server().newToken(u.id), null);
        AppTestCase.server().addMember(familyId, u.id, role);
        return u;
    }
}
