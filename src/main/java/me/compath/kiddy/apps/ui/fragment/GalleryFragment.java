/*
 * Shows one entry as a square photo as wide as the screen, with its title and comment below it.
 * The entry comes in the fragment arguments and is also written to the saved state under the same
 * key, which onCreate reads back through UiUtils. setEntry can run before the views exist, so
 * update() checks each view for null and touches only those present.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.Entry;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.FragmentByTag;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.StringUtils;

@EFragment(R.layout.fragment_gallery)
public class GalleryFragment extends BaseFragment {

    private static final String TAG = GalleryFragment.class.getCanonicalName();

    @FragmentByTag("entry")
    protected EntryPagerFragment parentFragment;

    @FragmentArg("entry")
    protected Entry entry;

    @ViewById(R.id.entry_photo)
    protected ImageView imagePhoto;

    @ViewById(R.id.entry_text_title)
    protected TextView textTitle;

    @ViewById(R.id.entry_text_comment)
    protected TextView textComment;

    public static GalleryFragment getInstance(Entry entry) {
        GalleryFragment fragment = new GalleryFragment_();
        Bundle args = new Bundle();
        args.putSerializable("entry", entry);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        entry = UiUtils.restoreStateSerializable(savedInstanceState, "entry", entry);
    }

    @AfterViews
    public void afterViews() {
        update();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("entry", entry);
    }

    public Entry getEntry() {
        return entry;
    }

    public void setEntry(Entry entry) {
        this.entry = entry;
        // Redraws at once; views not yet created are skipped by update().
        update();
    }

    @UiThread
    protected void update() {
        if (imagePhoto != null) {
            WindowManager wm = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
            Display disp = wm.getDefaultDisplay();
            ViewGroup.LayoutParams params = imagePhoto.getLayoutParams();
            // Setting both sides to the display width makes the photo square; a display 1080
            // pixels wide gives 1080 by 1080.
            params.width = disp.getWidth();
            params.height = disp.getWidth();
            imagePhoto.setLayoutParams(params);

            // The image is bound after the size is set.
            entry.bindImage(imagePhoto);
        }

        if (textTitle != null) {
            // defaultString turns a null title into an empty string, and likewise for the comment
            // below.
            textTitle.setText(StringUtils.defaultString(entry.getTitle()));
        }

        if (textComment != null) {
            textComment.setText(StringUtils.defaultString(entry.getComment()));
        }
    }
}
