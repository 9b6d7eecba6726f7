/*
 * Lets the user edit a new photo post before sending it. The entry built by getInstance is written
 * to a private file, then filled from the photo's EXIF data and shown with its date, month, title
 * and comment, and post() finally sends it through entry.create(). Loading is driven by events:
 * onResume refreshes the family context, and afterCurrentFamilyObjectLoaded then starts the
 * children and stamped-entry loads, whose events build the child tag buttons and fill
 * stampedEntries. The checked child ids are kept in tags and copied into the entry only when
 * posting. The CREATED event closes the progress dialog and either finishes the activity with
 * RESULT_OK or re-enables the post button.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.BaseEvent;
import me.compath.kiddy.apps.model.Child;
import me.compath.kiddy.apps.model.Children;
import me.compath.kiddy.apps.model.Entry;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.model.MonthlyEntries;
import me.compath.kiddy.apps.ui.widget.TagToggleButton;
import me.compath.kiddy.apps.util.ImageUtils;
import me.compath.kiddy.apps.util.PreferenceUtils;
import me.compath.kiddy.apps.util.UiUtils;
import me.compath.kiddy.apps.util.service.MixpanelUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.TextChange;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

@EFragment(R.layout.fragment_post_edit)
public class PostEditFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = PostEditFragment.class.getCanonicalName();

    /**
     * Shared by the public overloads; it needs a current family object in FamilyContext, whose
     * family id is set on the entry and whose monthly entries and joined children become the
     * fragment's data sources.
     */
    private static PostEditFragment getInstance(Entry entry) {
        PostEditFragment fragment = new PostEditFragment_();
        fragment.entry = entry;
        fragment.entry.setFamilyId(FamilyContext.getInstance().getCurrentFamilyObject().getFamily().getId());
        fragment.entries = FamilyContext.getInstance().getCurrentFamilyObject().getMonthlyEntries();
        fragment.children = FamilyContext.getInstance().getCurrentFamilyObject().getJoinedChildren();

        return fragment;
    }

    public static PostEditFragment getInstance(String imagePath) {
        return getInstance(imagePath, null);
    }

    public static PostEditFragment getInstance(String imagePath, Calendar date) {

        return getInstance(imagePath, date, null, null);
    }

    /**
     * The date is truncated to the start of its day, for example 14:35:10.250 becomes 00:00:00.000
     * on the same day; with a null date takenAt stays unset, and onCreate later fills it from EXIF
     * or the current time.
     */
    public static PostEditFragment getInstance(String imagePath, Calendar date, String title, String comment) {
        Entry entry = new Entry();
        entry.setImagePath(imagePath);
        if (date != null) {
            entry.setTakenAt(DateUtils.truncate(date, Calendar.DAY_OF_MONTH));
        }
        entry.setTitle(title);
        entry.setComment(comment);

        return getInstance(entry);
    }

    /**
     * Serializes the entry to the app-private "entry.dat", replacing any earlier copy; an I/O
     * failure is only logged, so a later restore may read an older entry or nothing.
     */
    private void saveEntry(Entry entry) {
        try {
            FileOutputStream fileOutputStream = activity.openFileOutput("entry.dat", Context.MODE_PRIVATE);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(entry);
            objectOutputStream.close();
            fileOutputStream.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Counterpart of saveEntry; returns null when the file is missing or cannot be read, and the
     * exception is only logged.
     */
    private Entry restoreEntry() {
        Entry entry = null;
        try {
            FileInputStream fileInputStream = activity.openFileInput("entry.dat");
            ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
            entry = (Entry)objectInputStream.readObject();
            objectInputStream.close();
            fileInputStream.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return entry;
    }

    @ViewById(R.id.post_edit_photo)
    protected ImageView imagePhoto;
    @ViewById(R.id.post_edit_image_stamp)
    protected ImageView imageStamp;
    @ViewById(R.id.post_edit_input_title)
    protected EditText inputTitle;
    @ViewById(R.id.post_edit_text_date)
    protected TextView textDate;
    @ViewById(R.id.post_edit_text_month)
    protected TextView textMonth;
    @ViewById(R.id.post_edit_tag_container)
    protected LinearLayout tagContainer;
    @ViewById(R.id.post_edit_text_count)
    protected TextView textCount;
    @ViewById(R.id.post_edit_text_comment)
    protected TextView textComment;
    @ViewById(R.id.post_edit_switch_container)
    protected FrameLayout switchContainer;
    @ViewById(R.id.post_edit_button_poppup)
    protected ImageButton buttonPopup;
    @ViewById(R.id.post_edit_button_delete)
    protected ImageView buttonDelete;
    @ViewById(R.id.post_edit_text_switch_label)
    protected TextView switchLabel;

    private MonthlyEntries entries;
    private Children children;
    private ProgressDialog progress;
    private Button buttonPost;
    private Entry entry;
    private Set<Long> tags = new HashSet<>();
    private CompoundButton switchButton;
    private List<Entry> stampedEntries = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null entry means getInstance built this fragment, so it is saved as a fallback; a
        // null entry means the fragment was recreated without its fields, and the saved copy is
        // read back.
        if (entry == null) {
            entry = restoreEntry();
        } else {
            saveEntry(entry);
        }

        setHasOptionsMenu(true);

        // Registered from here until onDestroy, so the family, children, entry and stamped-entry
        // events of this screen reach the onEvent methods below.
        EventBus.getDefault().register(this);

        // fill location, date and title from the photo's EXIF data
        try {
            ExifInterface exif = new ExifInterface(entry.getImagePath());
            // A position of exactly 0.0 and 0.0 counts as unset, and only then are the EXIF GPS
            // values copied in.
            if (entry.getLat() == 0.0 && entry.getLng() == 0.0) {
                float[] latLng = new float[2];
                if (exif.getLatLong(latLng)) {
                    entry.setLat(latLng[0]);
                    entry.setLng(latLng[1]);
                }
            }

            if (entry.getTakenAt() == null) {
                Calendar cal = Calendar.getInstance();
                // The EXIF timestamp separates the date parts with colons too, hence the pattern;
                // when it is missing or fails to parse, cal keeps the current time.
                String dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
                if (StringUtils.isNotEmpty(dateTime)) {
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
                        cal.setTime(sdf.parse(dateTime));
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
                entry.setTakenAt(cal);
            }

            // A missing title defaults to the taken date in year.month.day form, which is why
            // takenAt must be set just above.
            if (StringUtils.isEmpty(entry.getTitle())) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
                entry.setTitle(sdf.format(entry.getTakenAt().getTime()));
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            // Without readable EXIF data the taken date also defaults to now.
            if (entry.getTakenAt() == null) {
                entry.setTakenAt(Calendar.getInstance());
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.post_edit, menu);

        MenuItem item = menu.getItem(0);
        View v = MenuItemCompat.getActionView(item);
        buttonPost = v.findViewById(R.id.post_edit_button_post);
        buttonPost.setOnClickListener(this);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // An entry saved in instance state replaces the one from onCreate, since
        // onSaveInstanceState stores the latest edits under "entry".
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("entry")) {
                entry = (Entry)savedInstanceState.getSerializable("entry");
            }
        }

        // A non-empty "filteredPath" in the application cache becomes the entry's filtered path,
        // which afterCurrentFamilyObjectLoaded and post() prefer to the original image path.
        String filteredPath = (String)application.getCache("filteredPath");
        if (StringUtils.isNotEmpty(filteredPath)) {
            entry.setFilteredPath(filteredPath);
        }
    }

    @AfterViews
    protected void afterViews() {
        switchContainer.setVisibility(View.GONE);
        textCount.setVisibility(View.GONE);
        switchLabel.setVisibility(View.GONE);
        imageStamp.setVisibility(View.GONE);

        // キーボードを隠す
        inputTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm =  (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow( v.getWindowToken(), 0);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        activity.getSupportActionBar().show();
        activity.setTitle(R.string.post_edit_title);

        // A dialog still showing on resume is closed and the post button re-enabled, so posting
        // can be tried again.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
            buttonPost.setEnabled(true);
        }

        // When refresh() returns true the current family object is used at once; otherwise this
        // screen relies on the CurrentFamilyEvent handler below.
        if (FamilyContext.refresh()) {
            afterCurrentFamilyObjectLoaded();
        }
    }

    @Override
    public void onPause() {
        // Releases the bitmap attached in post() and clears the preview while paused;
        // afterCurrentFamilyObjectLoaded decodes a preview again on the next load.
        if (entry.getImage() != null) {
            entry.getImage().recycle();
            entry.setImage(null);
        }
        imagePhoto.setImageDrawable(null);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putSerializable("entry", entry);
    }

    /**
     * Reached from onResume and from the family LOADED event, so it can run more than once; each
     * run rebinds the data sources and overwrites the views with the entry's values.
     */
    private void afterCurrentFamilyObjectLoaded() {
        entries = FamilyContext.getInstance().getCurrentFamilyObject().getMonthlyEntries();
        children = FamilyContext.getInstance().getCurrentFamilyObject().getJoinedChildren();
        // Both loads report back through events: the children load leads to updateTags, and the
        // stamped entries for the taken date fill stampedEntries.
        children.loadChildren();
        entries.loadStampedEntriesOf(entry.getTakenAt());

        // photo
        String path = entry.getImagePath();
        if (StringUtils.isNotEmpty(entry.getFilteredPath())) {
            path = entry.getFilteredPath();
        }
        // The preview is decoded through ImageUtils with 640 by 640 as its size arguments, while
        // post() decodes the full file.
        Bitmap bitmap = ImageUtils.getSampledImage(path, 640, 640);
        imagePhoto.setImageBitmap(bitmap);
        Calendar cal = entry.getTakenAt();

        // date
        String date = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
        // Only in the Japan locale does the day number get a day suffix; for the 5th it shows 5
        // with the suffix, elsewhere just 5.
        if (Locale.getDefault().equals(Locale.JAPAN)) {
            date += "日";
        }
        textDate.setText(date);
        // month
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM", Locale.getDefault());
        textMonth.setText(String.valueOf(sdf.format(cal.getTime())));

        // title
        inputTitle.setText(entry.getTitle());

        // The hint popup appears only while the preference is unset; the preference is set at
        // once, so every later load hides the popup.
        if (PreferenceUtils.isPostEditOpened()) {
            buttonPopup.setVisibility(View.GONE);
        } else {
            buttonPopup.setVisibility(View.VISIBLE);
            PreferenceUtils.setPostEditOpened(true);
        }

        update();
    }

    /**
     * Refreshes only the comment text; it is called after changes to the entry, the tags or the
     * stamped list.
     */
    private void update() {
        textComment.setText(entry.getComment());
    }

    /**
     * Lays out one toggle per child, two per row, so five children give rows of 2, 2 and 1. Sizes
     * convert dp to pixels with density and rounding: at density 2 the margin is (int)20.5 = 20,
     * the width is (int)(592.5 / 2 - 20) = 276 and the height is (int)60.5 = 60.
     */
    private void updateTags() {
        List<Child> children = this.children.getChildren();

        tagContainer.removeAllViews();

        int buttonsPerRow = 2;

        LinearLayout linearLayout = null;
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        float scale = application.getResources().getDisplayMetrics().density;
        int margin = (int)(10 * scale + 0.5f);
        buttonParams.setMargins(0, 0, margin, 0);
        buttonParams.width = (int)((296 * scale + 0.5f) / 2 - margin);
        buttonParams.height = (int)(30 * scale + 0.5f);
        for (Child child : children) {
            // A new row starts for the first child and again whenever the current row already
            // holds buttonsPerRow buttons.
            if (linearLayout == null || buttonsPerRow == linearLayout.getChildCount()) {
                linearLayout = new LinearLayout(activity);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                tagContainer.addView(linearLayout, rowParams);
            }
            TagToggleButton button = (TagToggleButton)activity.getLayoutInflater().inflate(R.layout.toggle_button_tag, null);
            button.setTextOn(child.getDisplayName());
            button.setTextOff(child.getDisplayName());
            button.setTagId(child.getId());
            // The checked state comes from tags, so rebuilding the buttons keeps earlier
            // selections.
            button.setChecked(tags.contains(child.getId()));
            button.setOnCheckedChangeListener(this);
            linearLayout.addView(button, buttonParams);
        }

        update();
    }

    @TextChange(R.id.post_edit_input_title)
    protected void setTitle(CharSequence text, TextView view, int before, int start, int count) {
        // Each text change copies the whole title into the entry, so the entry always matches the
        // field.
        entry.setTitle(text.toString());
        update();
    }


    @Click(R.id.post_edit_button_delete)
    protected void deleteTitle() {
        entry.setTitle("");
        inputTitle.setText("");
        update();
    }

    @Click(R.id.post_edit_text_comment)
    protected void editComment() {
        // The comment dialog limits input to 1000 characters; Cancel leaves the entry unchanged.
        View dialogLayout = LayoutInflater.from(activity).inflate(R.layout.dialog_input_text, null);
        final EditText inputComment = dialogLayout.findViewById(R.id.input_text);
        inputComment.setText(entry.getComment());
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(1000);
        inputComment.setFilters(filters);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(dialogLayout);
        builder.setTitle(R.string.post_edit_label_comment);
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                entry.setComment(inputComment.getText().toString());
                update();
            }
        });
        builder.setNegativeButton(R.string.label_cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Click(R.id.post_edit_button_filter)
    protected void selectFilter() {
        // Filtering always starts from the original image path, not from an earlier filtered one.
        PostFilterFragment fragment = PostFilterFragment.getInstance(entry.getImagePath());
        UiUtils.showFragment(activity, R.id.post_fragment_container, fragment, null, true);
    }

    @Click(R.id.post_edit_button_poppup)
    protected void hidePopup() {
        buttonPopup.setVisibility(View.GONE);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Any toggle change also hides the first-use popup.
        hidePopup();

        // Every tag button shares the layout's view id, so the child id it carries tells them
        // apart; because tags is a set, adding an id twice or removing an absent one has no
        // effect.
        if (compoundButton.getId() == R.id.toggle_button_tag) {
            TagToggleButton button = (TagToggleButton)compoundButton;
            long tag = button.getTagId();
            if (isChecked) {
                tags.add(tag);
            } else {
                tags.remove(tag);
            }
        } else if (compoundButton == switchButton) {
            entry.setOnPostcard(isChecked);
        }
        update();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.post_edit_button_post) {
            post();
        }
    }

    public void post() {
        // キーボードを隠す
        UiUtils.hideKeyboard(activity, getView());

        // The button stays disabled until the CREATED event's failure branch or the next onResume
        // re-enables it.
        buttonPost.setEnabled(false);

        progress = UiUtils.createProgressDialog(activity, R.string.progress_message_post);
        progress.show();

        // The ids come from a HashSet, so the order of the tagged children is unspecified.
        entry.setTaggedChildren(ArrayUtils.toPrimitive(tags.toArray(new Long[0])));

        String path = entry.getImagePath();
        if (StringUtils.isNotEmpty(entry.getFilteredPath())) {
            path = entry.getFilteredPath();
        }
        // The full file, filtered if available, is decoded without sampling and attached to the
        // entry that create() sends.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        entry.setImage(bitmap);

        // mixpanel
        HashMap<String, Object> params = new HashMap<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());
        params.put("postDate", sdf.format((entry.getTakenAt().getTime())));
        params.put("titleExisted", (StringUtils.isNotEmpty(entry.getTitle())) ? "YES" : "NO");
        params.put("commentExisted", (StringUtils.isNotEmpty(entry.getComment())) ? "YES" : "NO");
        params.put("stamped", (entry.isOnPostcard()) ? "YES" : "NO");
        params.put("childTagged", (ArrayUtils.isNotEmpty(entry.getTaggedChildren())) ? "YES" : "NO");

        MixpanelUtils.action();

        // call API
        entry.create();
    }

    /**
     * The current family has finished loading; any other event type is ignored.
     */
    public void onEvent(FamilyContext.CurrentFamilyEvent event) {
        if (event.getType() != BaseEvent.EventType.LOADED) {
            return;
        }

        afterCurrentFamilyObjectLoaded();
    }

    /**
     * A successful children load rebuilds the tag buttons; a failure only shows the message.
     */
    public void onEvent(Children.Event event) {
        if (event.getType() != BaseEvent.EventType.LOADED) {
            return;
        }

        if (event.isSuccess()) {
            updateTags();
        } else {
            Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On success the posted entry's taken date is cached under "postedDate" and the activity
     * finishes with RESULT_OK; on failure the button is re-enabled so posting can be retried.
     */
    public void onEvent(Entry.Event event) {
        if (event.getType() != BaseEvent.EventType.CREATED) {
            return;
        }

        if (progress != null) {
            progress.dismiss();
        }
        if (event.isSuccess()) {
            Entry entry = event.getEntry();
            application.putCache("postedDate", entry.getTakenAt());
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        } else {
            Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
            buttonPost.setEnabled(true);
        }
    }

    public void onEvent(MonthlyEntries.Event event) {
        // Only LOADED events of the STAMPED kind, as started by loadStampedEntriesOf, are handled;
        // other MonthlyEntries events are ignored.
        if (event.getType() != BaseEvent.EventType.LOADED || event.getKind() != MonthlyEntries.Kind.STAMPED) {
            return;
        }

        if (event.isSuccess()) {
            stampedEntries = event.getEntries();
            update();
        } else {
            Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
