/*
 * Pages through a list of entries with a ViewPager, one child fragment per entry from
 * GalleryPagerAdapter. Above the pages it shows the current entry's day and year, plus left and
 * right arrows that show only when a neighbouring page exists. The list and start index come as
 * arguments, and position follows the selected page through onPageSelected. The index is written
 * to the saved state, and on pause the index and date are put in the application cache.
 * setGalleryMode stores a flag and announces it as a local "galleryModeChanged" broadcast with the
 * new value in the "result" extra.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.BaseEvent;
import me.compath.kiddy.apps.model.Entry;
import me.compath.kiddy.apps.ui.adapter.GalleryPagerAdapter;
import me.compath.kiddy.apps.util.DateUtils;
import me.compath.kiddy.apps.util.EnvironmentUtils;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_gallery_pager)
public class GalleryPagerFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    private static final String TAG = GalleryPagerFragment.class.getCanonicalName();

    private GalleryPagerAdapter pagerAdapter;

    /**
     * Taken-at time of the selected entry; it drives the date and year text and getStampedCount.
     */
    private Calendar date;

    @ViewById(R.id.gallery_view_pager)
    protected ViewPager viewPager;

    @ViewById(R.id.gallery_button_left)
    protected ImageView buttonLeft;

    @ViewById(R.id.gallery_button_right)
    protected ImageView buttonRight;

    @ViewById(R.id.gallery_year)
    protected TextView textYear;

    @ViewById(R.id.gallery_date)
    protected TextView textDate;

    @FragmentArg("entries")
    protected ArrayList<Entry> entries;

    /**
     * Index of the selected page, updated on every page selection and written to the saved state.
     */
    @FragmentArg("position")
    protected int position;

    private boolean galleryMode;

    public static GalleryPagerFragment getInstance(ArrayList<Entry> entries, int position) {
        GalleryPagerFragment fragment = new GalleryPagerFragment_();
        Bundle args = new Bundle();
        args.putSerializable("entries", entries);
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        date = UiUtils.restoreStateSerializable(savedInstanceState, "date", date);
        position = UiUtils.restoreStateInt(savedInstanceState, "position", position);

        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @AfterViews
    public void afterViews() {
        // The child fragment manager is used because the pages are fragments nested inside this
        // one.
        pagerAdapter = new GalleryPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        pagerAdapter.setEntries(entries);
    }

    @Override
    public void onResume() {
        super.onResume();

        // restore state
        date = pagerAdapter.getEntryAt(position).getTakenAt();
        viewPager.setCurrentItem(position, false);
        update();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("position", position);
    }

    @Override
    public void onPause() {
        application.putCache("date", date);
        // The index is taken from the pager, which matches position after any page selection.
        application.putCache("position", viewPager.getCurrentItem());
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // clear the support library's child fragment manager so it is not reused after detach
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            // Either reflection failure is rethrown unchecked, so detaching fails instead of going
            // on.
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    protected void update() {
        textDate.setText(getDateString());
        textYear.setText(String.valueOf(date.get(Calendar.YEAR)));

        // The pager's current item is used here. With 5 entries, page 0 hides the left arrow, page
        // 4 hides the right arrow, and pages 1 to 3 show both.
        int position = viewPager.getCurrentItem();
        if (position > 0) {
            buttonLeft.setVisibility(View.VISIBLE);
        } else {
            buttonLeft.setVisibility(View.GONE);
        }
        if (position < pagerAdapter.getCount() - 1) {
            buttonRight.setVisibility(View.VISIBLE);
        } else {
            buttonRight.setVisibility(View.GONE);
        }
    }

    private String getDateString() {
        String s;
        if (EnvironmentUtils.isJapanese()) {
            // For March 3 this gives "3月3日".
            SimpleDateFormat sdf = new SimpleDateFormat("M月d日", Locale.JAPAN);
            sdf.setTimeZone(TimeZone.getDefault());
            s = sdf.format(date.getTime());
        } else {
            // For March 3 the pattern yields "3@@ March", and "@@" is then replaced by
            // DateUtils.getDateSuffix(3). Both branches format in the default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("d@@ MMMM", Locale.US);
            sdf.setTimeZone(TimeZone.getDefault());
            String dateString = sdf.format(date.getTime());
            s = dateString.replace("@@", DateUtils.getDateSuffix(date.get(Calendar.DAY_OF_MONTH)));
        }
        return s;
    }


    public void setGalleryMode(boolean mode) {
        galleryMode = mode;
        Intent intent = new Intent("galleryModeChanged");
        intent.putExtra("result", galleryMode);
        // The broadcast goes through LocalBroadcastManager, so it reaches receivers inside this
        // app only.
        LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
    }

    public boolean isGalleryMode() {
        return galleryMode;
    }

    public int getStampedCount() {
        // Counts stamps for the month of the selected entry's date, as worked out by the adapter.
        return pagerAdapter.getStampCountOfMonth(date);
    }

    /**
     * Handle entry events.
     *
     * @param event entry event.
     */
    public void onEvent(Entry.Event event) {
        // Only failed UPDATED events produce a message, for any entry, not only the one on screen;
        // all other events are ignored.
        if (event.getType() == BaseEvent.EventType.UPDATED && !event.isSuccess()) {
            Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // ** ViewPager >>>

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        Entry entry = pagerAdapter.getEntryAt(position);
        // Swiping moves the date, the year and the arrows to match the newly selected entry, and
        // onResume returns to it.
        this.position = position;
        date = entry.getTakenAt();
        update();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    // <<<
}
