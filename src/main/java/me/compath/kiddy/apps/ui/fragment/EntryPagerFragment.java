/*
 * Shows a swipeable set of entries under a header with the year, date and time the current entry
 * was taken, plus a row of dots for that day's entries, and starts the pick, crop and post flow
 * for adding a photo. The entries list and start position arrive as arguments; afterViews hands
 * the list to EntryPagerAdapter, onResume chooses the page, preferring a position left in the
 * application cache, and onPageSelected keeps position and date in step with the shown page.
 * update redraws the header and dots from date and the current item. EventBus delivers failed
 * entry updates, which are shown as toasts.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soundcloud.android.crop.Crop;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.BaseEvent;
import me.compath.kiddy.apps.model.Entry;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.ui.activity.GalleryActivity;
import me.compath.kiddy.apps.ui.activity.PostActivity;
import me.compath.kiddy.apps.ui.adapter.EntryPagerAdapter;
import me.compath.kiddy.apps.ui.widget.PagerHeader;
import me.compath.kiddy.apps.util.DateUtils;
import me.compath.kiddy.apps.util.EnvironmentUtils;
import me.compath.kiddy.apps.util.FileUtils;
import me.compath.kiddy.apps.util.ImageUtils;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_entry_pager)
public class EntryPagerFragment extends BaseFragment
        implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private static final String TAG = EntryPagerFragment.class.getCanonicalName();

    /**
     * Largest width and height allowed for the cropped image; the same limit is passed to
     * optimizeImageForLibrary.
     */
    private static final int MAX_CROP_SIZE = 1000;

    /**
     * Both arguments are injected by the EntryPagerFragment_ subclass under these keys.
     */
    @FragmentArg("entries") protected ArrayList<Entry> entries;
    @FragmentArg("position") protected int position;
    @ViewById(R.id.entry_header) protected PagerHeader header;
    @ViewById(R.id.entry_year) protected TextView textYear;
    @ViewById(R.id.entry_date) protected TextView textDate;
    @ViewById(R.id.entry_time) protected TextView textTime;
    @ViewById(R.id.entry_dots) protected ViewGroup dots;
    @ViewById(R.id.entry_view_pager) protected ViewPager viewPager;

    private EntryPagerAdapter pagerAdapter;
    private Button buttonAdd;
    /**
     * Taken-at time of the shown entry; it drives the header, the dots, the monthly stamp count
     * and the date passed to PostActivity.
     */
    private Calendar date;
    private Drawable blueDot;
    private Drawable grayDot;
    private String sourcePath;

    public static EntryPagerFragment getInstance(ArrayList<Entry> entries, int position) {
        EntryPagerFragment fragment = new EntryPagerFragment_();

        Bundle args = new Bundle();
        args.putSerializable("entries", entries);
        args.putInt("position", position);
        fragment.setArguments(args);
        Log.d(TAG, "---------------------debug2");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // メニュー
        setHasOptionsMenu(true);

        // With no saved state the current field values stay. onResume replaces date from the entry
        // at position anyway; a saved position is the page shown last.
        date = UiUtils.restoreStateSerializable(savedInstanceState, "date", date);
        position = UiUtils.restoreStateInt(savedInstanceState, "position", position);

        // Registration lasts from onCreate to onDestroy, so onEvent can also run while no view
        // exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @AfterViews
    public void afterViews() {
        // Uses the child fragment manager because the page fragments are nested inside this one.
        pagerAdapter = new EntryPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // This fragment receives the scroll callbacks, forwards them to the header and refreshes
        // on page selection.
        viewPager.setOnPageChangeListener(this);

        // ドット用ドローアブル
        Resources r = getResources();
        blueDot = r.getDrawable(R.drawable.entry_dot_blue);
        grayDot = r.getDrawable(R.drawable.entry_dot_gray);

        pagerAdapter.setEntries(entries);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A position cached by another screen wins over the saved one and is cleared after use;
        // for example a cached 3 shows page 3 once, and the next resume keeps whatever position is
        // then current.
        Integer cachedPosition = (Integer) application.getCache("position");
        if (cachedPosition != null) {
            position = cachedPosition;
            application.putCache("position", null);
        }

        // date is taken from the entry before update runs; setCurrentItem without animation may
        // also fire onPageSelected, which sets the same values again.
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
        // Leaves the current date in the application cache under "date" for other screens to read.
        application.putCache("date", date);
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Sets the support Fragment's private mChildFragmentManager to null by reflection once
            // detached; if the field is missing or inaccessible, the checked exception is rethrown
            // unchecked.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Only users with post authority get the add menu; for others buttonAdd stays null and no
        // click listener is set.
        if (FamilyContext.getInstance().isCurrentUserPostAuthority()) {
            inflater.inflate(R.menu.entry_add, menu);
            // Takes the first menu item's action view, so the add item must be first in entry_add.
            buttonAdd = MenuItemCompat.getActionView(menu.getItem(0)).findViewById(R.id.entry_button_add);
            buttonAdd.setOnClickListener(this);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    protected void update() {
        textDate.setText(getDateString());
        textYear.setText(String.valueOf(date.get(Calendar.YEAR)));
        // Zero-padded 24-hour time, for example 9:05 becomes "09:05".
        textTime.setText(String.format(Locale.getDefault(), "%02d:%02d",
                date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE)));

        // The dots are rebuilt from scratch on every call.
        dots.removeAllViews();

        if (pagerAdapter.getCount() > 0) {
            // countOfDay is how many entries share date's day, and itemPositionOfDay is the
            // current item's index among them; with three entries that day and the second one
            // shown, the dots are gray, blue, gray.
            int countOfDay = pagerAdapter.getCountOfDay(date);
            int itemPositionOfDay = pagerAdapter.getItemPositionOfDay(viewPager.getCurrentItem());

            for (int i = 0; i < countOfDay; i++) {
                ImageView dot = new ImageView(activity);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Margins are raw pixels, not density-scaled.
                layoutParams.setMargins(10, 0, 10, 0);
                dot.setLayoutParams(layoutParams);

                if (i == itemPositionOfDay) {
                    dot.setImageDrawable(blueDot);
                } else {
                    dot.setImageDrawable(grayDot);
                }
                dots.addView(dot);
            }
        }
    }

    private String getDateString() {
        if (EnvironmentUtils.isJapanese()) {
            SimpleDateFormat sdf = new SimpleDateFormat("M月d日", Locale.JAPAN);
            sdf.setTimeZone(TimeZone.getDefault());
            return sdf.format(date.getTime());
        } else {
            // "@@" holds the place of the day suffix; 3 March formats as "3@@ March", and the
            // marker is then replaced with DateUtils.getDateSuffix(3).
            SimpleDateFormat sdf = new SimpleDateFormat("d@@ MMMM", Locale.US);
            sdf.setTimeZone(TimeZone.getDefault());
            String dateString = sdf.format(date.getTime());

            return dateString.replace("@@", DateUtils.getDateSuffix(date.get(Calendar.DATE)));
        }
    }

    public void showGallery(Entry entry) {
        // The gallery opens only if the entries file was written; indexOf gives -1 when entry is
        // not in the list.
        if (FileUtils.putEntriesFile(activity, entries, "entries.dat")) {
            GalleryActivity.start(activity, entries.indexOf(entry));
        }
    }

    public int getStampedCount() {
        return pagerAdapter.getStampCountOfMonth(date);
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onClick(View v) {
        // Only the add button is handled; buttonAdd is set only when the menu was inflated for a
        // user with post authority.
        if (v.getId() == buttonAdd.getId()) {
            if (pagerAdapter.getCount() > 0) {
                // Posting is allowed while the day has fewer than 5 entries; at 5 or more a limit
                // dialog appears instead, and with no entries nothing happens.
                if (pagerAdapter.getCountOfDay(date) < 5) {
                    showPost();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        try {
                            // setIconAttribute is called by reflection on API 11 and later to use
                            // the themed alert icon; if it fails, the error is logged and the
                            // dialog is shown without an icon.
                            Object[] param = { android.R.attr.alertDialogIcon };
                            builder.getClass().getMethod("setIconAttribute", int.class).invoke(builder, param);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    } else {
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                    }
                    builder.setTitle(R.string.dialog_limit_over_title);
                    builder.setMessage(R.string.dialog_limit_over_message);
                    builder.setPositiveButton(R.string.label_ok, null);
                    builder.show();
                }
            }
        }
    }

    public void showPost() {
        Crop.pickImage(activity, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A pick result counts only when it is OK, while any crop result is passed on so
        // handleCrop can report errors.
        if (requestCode == Crop.REQUEST_PICK && resultCode == Activity.RESULT_OK) {
            // 画像選択（切り抜き開始）
            beginCrop(data.getData());
        } else if (requestCode == Crop.REQUEST_CROP) {
            // 切り抜き完了
            handleCrop(resultCode, data);
        }
    }

    private void beginCrop(Uri source) {
        // The crop output always goes to the same cache file, so each crop overwrites the last.
        Uri destination = Uri.fromFile(new File(activity.getCacheDir(), "cropped"));
        sourcePath = FileUtils.getRealPath(activity, source);

        // Forces a square result of at most MAX_CROP_SIZE per side with rotation enabled; the
        // result returns to onActivityResult as REQUEST_CROP.
        Crop.of(source, destination).asSquare().withMaxSize(MAX_CROP_SIZE, MAX_CROP_SIZE).enableRotation().start(activity, this);
    }

    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            // 切り抜き画像をストレージに保存
            String path = FileUtils.getRealPath(activity, Crop.getOutput(result));
            Bitmap bitmap = ImageUtils.optimizeImageForLibrary(activity, path, MAX_CROP_SIZE);
            // The optimized bitmap is saved as a JPEG, and the returned path replaces the cache
            // path for PostActivity.
            path = FileUtils.saveJpegToSdCard(bitmap, null);
            // The bitmap is recycled after saving and cannot be used again.
            bitmap.recycle();

            // 投稿画面を起動
            PostActivity.start(activity, date, path);
            // The hosting activity finishes once PostActivity has been started.
            activity.finish();
        } else if (resultCode == Crop.RESULT_ERROR) {
            // A cancelled crop, neither OK nor error, does nothing.
            Toast.makeText(activity, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public void onEvent(Entry.Event event) {
        // Only failed updates are reported; successful ones and other event types are ignored.
        if (event.getType() == BaseEvent.EventType.UPDATED && !event.isSuccess()) {
            Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // 以降ページ切り替え用
    @Override
    public void onPageScrollStateChanged(int state) {
        header.onPageScrollStateChanged(state);

        // 隣接するフラグメントのインスタンスをリセット
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            // This local shadows the position field.
            int position = viewPager.getCurrentItem();
            EntryFragment fragment;

            // When a drag starts, the neighbours on both sides of the current page are reset,
            // skipping the missing side at the first and last page; instantiateItem is called with
            // a null container.
            if (position > 0) {
                fragment = (EntryFragment) pagerAdapter.instantiateItem(null, position - 1);
                if (fragment != null) {
                    fragment.reset();
                }
            }
            if (position < pagerAdapter.getCount() - 1) {
                fragment = (EntryFragment) pagerAdapter.instantiateItem(null, position + 1);
                if (fragment != null) {
                    fragment.reset();
                }
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        header.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        header.onPageSelected(position);

        Entry entry = pagerAdapter.getEntryAt(position);
        // The date and position follow the selected page, so the header and dots show that
        // entry's day, and onResume returns to it.
        this.position = position;
        date = entry.getTakenAt();

        update();
    }
}
