/*
 * Lets the user preview colour filters on a photo file and save a filtered, full-size copy. On
 * each resume, onResume decodes a sampled copy of the file into originalPhoto and re-runs
 * currentFilter. Each filter button calls selectFilter, which builds a new preview from
 * originalPhoto on a background thread. afterSelectFilter then swaps that preview in on the UI
 * thread, recycles the old one and marks the chosen button. onPause takes the same lock and
 * releases both bitmaps, while path and filter survive recreation through the saved state. The
 * action-bar apply button decodes the full file, filters it, writes a JPEG, registers it with the
 * media store and closes the screen.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.util.FileUtils;
import me.compath.kiddy.apps.util.ImageUtils;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_post_filter)
public class PostFilterFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = PostFilterFragment.class.getCanonicalName();

    @ViewById(R.id.post_filter_photo)
    protected ImageView imagePhoto;

    /**
     * Sampled source for every preview, set in onResume and recycled and nulled in onPause;
     * selectFilter treats null as "paused, do nothing".
     */
    private Bitmap originalPhoto;
    /**
     * Preview of currentFilter applied to originalPhoto, owned by this fragment and recycled when
     * replaced or on pause.
     */
    private Bitmap currentPhoto;
    /**
     * Set by getInstance on the instance only, so after recreation it comes back from the "path"
     * saved-state entry instead.
     */
    private String path;
    private Filter currentFilter;
    private ProgressDialog progress;
    private Button buttonApply;

    /**
     * Constant names double as view tags in update and as the saved "filter" string, so renaming
     * one breaks both lookups.
     */
    enum Filter {
        NORMAL, BRIGHT, SHARP, COLORFUL, PINK, SEPIA, MONO
    }

    public static PostFilterFragment getInstance(String path) {
        // Instantiates the AndroidAnnotations subclass, which wires the @ViewById, @Click,
        // @Background and @UiThread members.
        PostFilterFragment fragment = new PostFilterFragment_();
        fragment.path = path;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to run; the single progress dialog is reused for both
        // filtering and saving.
        setHasOptionsMenu(true);
        progress = UiUtils.createProgressDialog(activity,
            R.string.progress_message_process);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.post_filter, menu);

        // The apply button is inside the action view of the first menu item, so R.menu.post_filter
        // must keep that item first; its clicks go to onClick.
        buttonApply = MenuItemCompat.getActionView(
            menu.getItem(0)).findViewById(R.id.post_filter_button_apply);
        buttonApply.setOnClickListener(this);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(savedInstanceState != null) {
            if (savedInstanceState.containsKey("path")) {
                path = savedInstanceState.getString("path");
            }
            if (savedInstanceState.containsKey("filter")) {
                // valueOf throws on an unknown name; the string always comes from name() in
                // onSaveInstanceState.
                currentFilter = Filter.valueOf(savedInstanceState.getString("filter"));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        activity.getSupportActionBar().show();
        activity.setTitle(R.string.post_filter_title);

        // Closes a dialog still showing from work that was interrupted before this resume.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }

        // Decoded again on every resume, on the UI thread, because onPause recycles the previous
        // copy.
        originalPhoto = ImageUtils.getSampledImage(path, 640, 640);

        if (currentFilter == null) {
            currentFilter = Filter.NORMAL;
        }

        // Rebuilds the preview that onPause released, keeping the filter chosen before the pause
        // or restored from state.
        selectFilter(currentFilter);
    }

    /**
     * Synchronized with selectFilter, so a running filter finishes before the bitmaps it uses
     * are recycled.
     */
    @Override
    public synchronized void onPause() {
        // A filter that has not run yet has set no currentPhoto.
        if (currentPhoto != null) {
            currentPhoto.recycle();
        }
        currentPhoto = null;
        originalPhoto.recycle();
        originalPhoto = null;
        // Detaches the view so it never draws the recycled bitmap.
        imagePhoto.setImageDrawable(null);

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("path", path);
        outState.putString("filter", currentFilter.name());
    }

    @UiThread
    protected void update() {
        imagePhoto.setImageBitmap(currentPhoto);

        for(Filter f : Filter.values()) {
            // Buttons are found by a tag equal to the Filter name; a button without that tag or
            // without a "back" child is skipped.
            View button = getView().findViewWithTag(f.name());
            if (button != null) {
                View back = button.findViewWithTag("back");
                if (back != null) {
                    if (f == currentFilter) {
                        back.setVisibility(View.VISIBLE);
                    } else {
                        back.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the action-bar apply button comes here; filter buttons are bound through @Click.
        switch(v.getId()) {
            case R.id.post_filter_button_apply:
                saveImage();
                break;
        }
    }

    @Click(R.id.filter_normal_button)
    protected void filterNormal() {
        selectFilter(Filter.NORMAL);
    }

    @Click(R.id.filter_bright_button)
    protected void filterBright() {
        selectFilter(Filter.BRIGHT);
    }

    @Click(R.id.filter_sharp_button)
    protected void filterSharp() {
        selectFilter(Filter.SHARP);
    }

    @Click(R.id.filter_colorful_button)
    protected void filterColorful() {
        selectFilter(Filter.COLORFUL);
    }

    @Click(R.id.filter_pink_button)
    protected void filterPink() {
        selectFilter(Filter.PINK);
    }

    @Click(R.id.filter_sepia_button)
    protected void filterSepia() {
        selectFilter(Filter.SEPIA);
    }

    @Click(R.id.filter_mono_button)
    protected void filterMono() {
        selectFilter(Filter.MONO);
    }

    @UiThread
    protected void beforeSaveImage() {
        progress.setMessage(getString(R.string.progress_message_save_image));
        progress.show();
    }

    @Background
    protected void saveImage() {
        beforeSaveImage();

        // NORMAL writes no file and caches nothing; the screen just closes.
        if (currentFilter != Filter.NORMAL) {
            // Decodes the full file rather than the preview, so the saved image keeps the source
            // resolution.
            Bitmap photo = BitmapFactory.decodeFile(this.path);
            Bitmap newPhoto = applyFilter(photo, currentFilter);
            // Freed as soon as the filtered copy exists, so at most two full-size bitmaps are
            // alive at once.
            photo.recycle();

            // This local shadows the path field and holds the written JPEG's location.
            String path = FileUtils.saveJpegToSdCard(newPhoto, null);
            FileUtils.saveToMediaStore(activity, path, null);

            // recycle Bitmap
            newPhoto.recycle();

            // put cache
            KiddyApplication.getApp().putCache("filteredPath", path);
        }

        afterSaveImage();
    }

    @UiThread
    protected void afterSaveImage() {
        progress.hide();
        // Returns to the previous fragment once the save work above has finished.
        getFragmentManager().popBackStack();
    }

    @UiThread
    protected void beforeSelectFilter(Filter filter) {
        progress.show();
    }

    /**
     * Runs on a background thread, one filter at a time and never during onPause. The previous
     * preview, still shown, is handed to afterSelectFilter to be recycled once it is replaced.
     */
    @Background
    protected void selectFilter(Filter filter) {
        // Same monitor as the synchronized onPause, so bitmaps cannot be recycled mid-filter and
        // filters run one at a time.
        synchronized (this) {
            // onPause has released the photo; onResume selects the filter again.
            if (originalPhoto == null) {
                return;
            }
            beforeSelectFilter(filter);

            Bitmap shownPhoto = currentPhoto;

            currentFilter = filter;
            // Always filters originalPhoto, so choices never stack: picking SEPIA and then MONO
            // yields MONO of the source.
            currentPhoto = applyFilter(originalPhoto, currentFilter);

            afterSelectFilter(shownPhoto);
        }
    }

    @UiThread
    protected void afterSelectFilter(Bitmap shownPhoto) {
        progress.hide();
        // Set here as well as in update(), which is posted to run later: the new preview must
        // replace the shown one before that one is recycled.
        imagePhoto.setImageBitmap(currentPhoto);
        if (shownPhoto != null) {
            shownPhoto.recycle();
        }
        update();
    }

    private Bitmap applyFilter(Bitmap bitmap, Filter filter) {
        // Each case maps to a fixed-strength ImageUtils call; NORMAL falls to default.
        switch (filter) {
            case BRIGHT:
                return ImageUtils.filterBright(bitmap, 0.1f);
            case SHARP:
                return ImageUtils.filterSharp(bitmap, 1.3f);
            case COLORFUL:
                return ImageUtils.filterColorful(bitmap, 1.4f);
            case PINK:
                return ImageUtils.filterPink(bitmap, 1.4f, 1.1f);
            case SEPIA:
                return ImageUtils.filterSepia(bitmap, 0.8f);
            case MONO:
                return ImageUtils.filterMono(bitmap);
            default:
                // NORMAL returns a mutable copy in the same config, so recycling the result never
                // recycles the input.
                return bitmap.copy(bitmap.getConfig(), true);
        }
    }


}
