/*
 * Shows one child's profile: name, age in years and months, birthday in a Japanese or an English
 * layout, a countdown to the next birthday or a greeting on the day, and the count of photos the
 * child is tagged in. The child comes from the "child" fragment argument, or from saved state
 * after re-creation, and is saved again in onSaveInstanceState. The fragment registers on the
 * default EventBus in onCreate and unregisters in onDestroy. update() rebuilds every view from the
 * current fields; it runs on resume and after an event for the same child id replaces the child or
 * the photo total. afterViews must run before update(), because update() sizes a spacer from the
 * parent's pager header, which afterViews looks up.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.BaseEvent;
import me.compath.kiddy.apps.model.Child;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.model.TaggedChildEntries;
import me.compath.kiddy.apps.ui.activity.ChildActivity;
import me.compath.kiddy.apps.ui.widget.ChildPagerHeader;
import me.compath.kiddy.apps.util.DateUtils;
import me.compath.kiddy.apps.util.EnvironmentUtils;
import me.compath.kiddy.apps.util.PreferenceUtils;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.FragmentByTag;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.StringUtils;

@EFragment(R.layout.fragment_child_profile)
public class ChildProfileFragment extends BaseFragment {

    private static final String TAG         = ChildProfileFragment.class.getCanonicalName();
    /**
     * Formats a birthday month as an abbreviated name plus a dot, with US month names whatever the
     * device language; for a March birthday this gives "Mar.".
     */
    private static final DateFormat SDF     = new SimpleDateFormat("MMM.", Locale.US);

    /**
     * Filled from the "child" argument by the ChildProfileFragment_ subclass; onCreate may then
     * replace it with the copy kept in saved state.
     */
    @FragmentArg("child")
    protected Child child;
    /**
     * Looked up by the tag "child" in the activity's fragment manager. afterViews reads its view,
     * and the entry button calls back into it.
     */
    @FragmentByTag("child")
    protected ChildFragment parentFragment;
    /**
     * Header view of the parent fragment; update() reads its height to size dummyContent.
     */
    private ChildPagerHeader pagerHeader;

    @ViewById(R.id.child_button_edit)
    protected ImageButton buttonToEdit;
    @ViewById(R.id.child_button_to_entry)
    protected ImageButton buttonToEntry;
    @ViewById(R.id.child_profile_popup)
    protected ImageView popupChild;

    @ViewById(R.id.child_text_name)
    protected TextView textName;
    @ViewById(R.id.child_age_year)
    protected TextView textAgeYear;
    @ViewById(R.id.child_age_year_label)
    protected TextView textAgeYearLabel;
    @ViewById(R.id.child_age_month)
    protected TextView textAgeMonth;
    @ViewById(R.id.child_age_month_label)
    protected TextView textAgeMonthLabel;

    @ViewById(R.id.child_birthday_ja_month)
    protected TextView textBirthdayJaMonth;
    @ViewById(R.id.child_birthday_ja_month_label)
    protected TextView textBirthdayJaMonthLabel;
    @ViewById(R.id.child_birthday_ja_date)
    protected TextView textBirthdayJaDate;
    @ViewById(R.id.child_birthday_ja_date_label)
    protected TextView textBirthdayJaDateLabel;

    @ViewById(R.id.child_birthday_en_month)
    protected TextView textBirthdayEnMonth;
    @ViewById(R.id.child_birthday_en_date)
    protected TextView textBirthdayEnDate;
    @ViewById(R.id.child_birthday_en_date_label)
    protected TextView textBirthdayEnDateLabel;

    @ViewById(R.id.child_birthday_countdown)
    protected TextView textBirthdayCountdown;
    @ViewById(R.id.child_birthday_happybirthday)
    protected TextView textHappyBirthday;

    @ViewById(R.id.child_tagged_photo_label)
    protected TextView textPhotoLabel;
    @ViewById(R.id.child_tagged_photo_count)
    protected TextView textPhotoCount;

    /**
     * Spacer whose height update() sets from the pager header height, less a small margin.
     */
    @ViewById(R.id.child_dummy_header_content)
    protected View dummyContent;

    /**
     * Total of tagged photos from the last successful LOADED event for this child; it stays 0
     * until one arrives.
     */
    private int photoCount;

    /**
     * Builds the ChildProfileFragment_ subclass, because only that class injects the "child"
     * argument and binds the annotated views and clicks.
     */
    public static ChildProfileFragment getInstance(Child child) {
        ChildProfileFragment fragment = new ChildProfileFragment_();
        Bundle arguments = new Bundle();
        arguments.putParcelable("child", child);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the saved child over the argument, so a rebuilt fragment shows the last updated
        // child and not the one it was first created with.
        child = UiUtils.restoreStateParcelable(savedInstanceState, "child", child);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @AfterViews
    protected void afterViews() {
        // The hint popup is shown only the first time this fragment is drawn. The preference is
        // set before showing it, so the popup does not come back later, even if the user never
        // taps it.
        if (!PreferenceUtils.isChildPopupFirstClosed()) {
            PreferenceUtils.setChildPopupFirstClosed(true);
            popupChild.setVisibility(View.VISIBLE);
        }
        // Needs the parent fragment's view to exist already; update() relies on pagerHeader being
        // set here.
        pagerHeader = parentFragment.getView().findViewById(R.id.child_header);
    }

    @Override
    public void onResume() {
        super.onResume();
        update();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("child", child);
    }

    @Click(R.id.child_button_to_entry)
    public void showEntry() {
        parentFragment.showEntry();
    }

    @Click(R.id.child_profile_popup)
    public void hideChildPopup() {
        popupChild.setVisibility(View.GONE);
    }

    @UiThread
    protected void update() {
        activity.setTitle(R.string.child_title);

        if (child != null) {
            textName.setText(StringUtils.defaultString(child.getDisplayName()));

            // A null birthday, or one at epoch millisecond 0, counts as unset: the age shows blank
            // placeholders with the zero-quantity labels, and the birthday and countdown views are
            // left as they were.
            Calendar birthday = child.getBirthday();
            Calendar now = Calendar.getInstance();
            Resources resources = application.getResources();
            if (birthday == null || birthday.getTimeInMillis() == 0) {
                textAgeYear.setText("  ");
                textAgeYearLabel.setText(resources.getQuantityString(R.plurals.child_label_age_year, 0));
                textAgeMonth.setText("  ");
                textAgeMonthLabel.setText(resources.getQuantityString(R.plurals.child_label_age_month, 0));
            } else {
                // nextBirthday keeps the time of day of a Calendar made just after now, so on the
                // birthday itself it is not before now. It stays in the current year, and
                // isSameDay below then shows the greeting. A birthday earlier in the year moves to
                // the next year: born 10 March, seen on 5 June 2020, it becomes 10 March 2021. A
                // 29 February birthday in a non-leap year rolls over to 1 March, because Calendar
                // is lenient by default.
                Calendar nextBirthday = Calendar.getInstance();
                nextBirthday.set(
                        now.get(Calendar.YEAR),
                        birthday.get(Calendar.MONTH),
                        birthday.get(Calendar.DATE)
                );
                if (nextBirthday.before(now)) {
                    nextBirthday.set(
                            now.get(Calendar.YEAR) + 1,
                            birthday.get(Calendar.MONTH),
                            birthday.get(Calendar.DATE)
                    );
                }
                int yearGap = DateUtils.getRelativeYear(birthday, now);
                // Takes whole years out of the month count. A total of 58 months with yearGap 4
                // leaves 10, so a 4 years 10 months age is shown.
                int monthGap = DateUtils.getRelativeMonth(birthday, now) - yearGap * 12;
                int dateGap = DateUtils.getRelativeDate(now, nextBirthday);

                // Age and countdown are filled only when the birthday is today or in the past; for
                // a future birthday those views keep their earlier text.
                if (!birthday.after(now)) {
                    textAgeYear.setText(String.valueOf(yearGap));
                    textAgeYearLabel.setText(resources.getQuantityString(R.plurals.child_label_age_year, yearGap));
                    textAgeMonth.setText(String.valueOf(monthGap));
                    textAgeMonthLabel.setText(resources.getQuantityString(R.plurals.child_label_age_month, monthGap));

                    String countdownText;
                    // The countdown string gets days left, a unit word and the age to be reached
                    // (yearGap + 1). The Japanese layout passes an empty unit word; other
                    // languages pass the plural form for dateGap.
                    if (EnvironmentUtils.isJapanese()) {
                        countdownText = getString(
                                R.string.child_format_countdown,
                                dateGap, "", yearGap + 1
                        );
                    } else {
                        countdownText = getString(
                                R.string.child_format_countdown,
                                dateGap,
                                resources.getQuantityString(R.plurals.child_label_birthday_countdown, dateGap),
                                yearGap + 1
                        );
                    }

                    textBirthdayCountdown.setText(countdownText);
                    textBirthdayCountdown.setVisibility(View.VISIBLE);
                    textHappyBirthday.setVisibility(View.GONE);
                    if (org.apache.commons.lang3.time.DateUtils.isSameDay(nextBirthday, Calendar.getInstance())) {
                        textBirthdayCountdown.setVisibility(View.GONE);
                        textHappyBirthday.setVisibility(View.VISIBLE);
                    } else {
                        textBirthdayCountdown.setVisibility(View.VISIBLE);
                        textHappyBirthday.setVisibility(View.GONE);
                    }
                }

                if (EnvironmentUtils.isJapanese()) {
                    // Calendar.MONTH counts from 0, so a March birthday (2) is shown as "3".
                    textBirthdayJaMonth.setText(String.valueOf(birthday.get(Calendar.MONTH) + 1));
                    textBirthdayJaMonthLabel.setText(getString(R.string.child_label_month));

                    textBirthdayJaDate.setText(String.valueOf(birthday.get(Calendar.DATE)));
                    textBirthdayJaDateLabel.setText(getString(R.string.child_label_date));

                    // Each locale branch hides the other layout's views so that only one birthday
                    // layout is visible.
                    textBirthdayEnDate.setVisibility(View.GONE);
                    textBirthdayEnDateLabel.setVisibility(View.GONE);
                    textBirthdayEnMonth.setVisibility(View.GONE);
                } else {
                    textBirthdayEnDate.setText(String.valueOf(birthday.get(Calendar.DATE)));
                    // The ordinal suffix shown beside the day number comes from
                    // DateUtils.getDateSuffix.
                    textBirthdayEnDateLabel.setText(DateUtils.getDateSuffix(birthday.get(Calendar.DATE)));
                    textBirthdayEnMonth.setText(SDF.format(birthday.getTime()));

                    textBirthdayJaMonth.setVisibility(View.GONE);
                    textBirthdayJaMonthLabel.setVisibility(View.GONE);
                    textBirthdayJaDate.setVisibility(View.GONE);
                    textBirthdayJaDateLabel.setVisibility(View.GONE);
                }
            }
        }

        // The edit button is shown only when the current user is a family admin.
        buttonToEdit.setVisibility(FamilyContext.getInstance().isCurrentUserAdmin() ? View.VISIBLE : View.GONE);

        textPhotoCount.setText(String.valueOf(photoCount));
        textPhotoLabel.setText(application.getResources().getQuantityString(R.plurals.tagged_photo_count, photoCount));

        ViewGroup.LayoutParams params = dummyContent.getLayoutParams();
        float density = activity.getResources().getDisplayMetrics().density;
        // The spacer is 7 dp shorter than the header, rounded to the nearest pixel. At density 3.0
        // that is 21 px, so a 600 px header gives a 579 px spacer.
        params.height = pagerHeader.getHeight() - (int)(density * 7 + 0.5f);
        dummyContent.setLayoutParams(params);
    }

    @Click(R.id.child_button_edit)
    protected void showEdit() {
        ((ChildActivity) activity).showEdit(child);
    }

    /**
     * Only UPDATED events are handled. Success for the shown child replaces it and redraws;
     * failure shows the message.
     */
    public void onEvent(Child.Event event) {
        if (event.getType() == BaseEvent.EventType.UPDATED) {
            if (event.isSuccess()) {
                // Matches by id, so updates to other children are ignored, and the updated object
                // replaces the shown child. A failed update shows its message whatever child it
                // concerns.
                if (child != null && child.getId() == event.getChild().getId()) {
                    child = event.getChild();
                    update();
                }
            } else {
                Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void onEvent(TaggedChildEntries.Event event) {
        // Only LOADED events for the shown child count; ChildTaggedEntryFragment handles the same
        // events to fill its list.
        if (
                event.getType() == BaseEvent.EventType.LOADED &&
                child != null && child.getId() == event.getChild().getId()) {
            if (event.isSuccess()) {
                // Uses the event's total, not the size of the page just loaded, so the count
                // reflects every tagged entry.
                photoCount = event.getTotal();
                update();
            } else {
                Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

}
