/*
 * Edits an existing child's profile or adds a new one, covering photo, name, gender and birthday.
 * onCreate seeds working fields from saved state or the child argument, afterViews pushes them
 * into the views, and each click, text, date or crop handler updates a field and calls update() to
 * refresh the title, birthday text and save button. save() and delete() show a progress dialog and
 * call into Child; the outcome arrives as a Child.Event on the EventBus, which dismisses the
 * dialog and then moves on or re-enables editing. The EventBus registration spans onCreate to
 * onDestroy.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.soundcloud.android.crop.Crop;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.BaseEvent;
import me.compath.kiddy.apps.model.Child;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.ui.activity.ChildActivity;
import me.compath.kiddy.apps.util.FileUtils;
import me.compath.kiddy.apps.util.ImageUtils;
import me.compath.kiddy.apps.util.PreferenceUtils;
import me.compath.kiddy.apps.util.UiUtils;
import me.compath.kiddy.apps.util.service.MixpanelUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.TextChange;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.StringUtils;

@EFragment(R.layout.fragment_child_edit)
public class ChildEditFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = ChildEditFragment.class.getCanonicalName();
    /**
     * Pattern without leading zeros, so month 3, day 5 prints as 3 and 5 rather than 03 and 05;
     * only update() formats with it.
     */
    private static final DateFormat SDF = new SimpleDateFormat("yyyy/M/d", Locale.getDefault());
    /**
     * Bounds both sides of the square crop and is also the size limit passed when the cropped file
     * is loaded as a bitmap.
     */
    private static final int MAX_CROP_SIZE = 640;

    @FragmentArg("child")
    protected Child child;

    @ViewById(R.id.child_edit_photo)
    protected ImageButton imagePhoto;

    @ViewById(R.id.child_edit_text_name)
    protected EditText textName;

    @ViewById(R.id.child_edit_radio_gender)
    protected RadioGroup radioGender;

    @ViewById(R.id.child_edit_text_birthday)
    protected EditText textBirthday;

    @ViewById(R.id.child_edit_button_delete)
    protected ImageButton buttonDelete;

    private Button buttonPost;
    private ProgressDialog saveProgress;
    private ProgressDialog deleteProgress;

    /**
     * True when a child came from the argument or saved state; it chooses title, delete button
     * visibility and create versus update.
     */
    private boolean editMode;
    /**
     * Set only after a successful crop and copied to the child on save.
     */
    private boolean photoChanged;
    /**
     * Set only by a tap on a gender button; the gender value itself has a default, so this flag
     * feeds only the analytics parameter.
     */
    private boolean genderSelected;

    /**
     * Working copies of the form, saved across recreation and copied into the child only when
     * save() runs.
     */
    private Bitmap photo;
    private String name;
    private int gender;
    private Calendar birthday;

    public static ChildEditFragment getInstance(Child child) {
        ChildEditFragment fragment = new ChildEditFragment_();
        Bundle bundle = new Bundle();
        bundle.putParcelable("child", child);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to run, which is the only place buttonPost is assigned.
        setHasOptionsMenu(true);

        // Child is restored before the null check, so editMode follows the restored child. In add
        // mode no child is saved, so state saved after a save attempt comes back in add mode.
        child = UiUtils.restoreStateParcelable(savedInstanceState, "child", child);
        if (child == null) {
            editMode = false;
            // Add-mode defaults: no photo, name or birthday, and gender boy.
            photo = UiUtils.restoreStateParcelable(savedInstanceState, "photo", null);
            name = UiUtils.restoreStateString(savedInstanceState, "name", null);
            gender = UiUtils.restoreStateInt(savedInstanceState, "gender", Child.GENDER_BOY);
            birthday = UiUtils.restoreStateSerializable(savedInstanceState, "birthday", null);
        } else {
            editMode = true;
            // Saved values take precedence over the child's fields, so unsaved edits survive
            // recreation.
            photo = UiUtils.restoreStateParcelable(savedInstanceState, "photo", child.getImage());
            name = UiUtils.restoreStateString(savedInstanceState, "name", child.getDisplayName());
            gender = UiUtils.restoreStateInt(savedInstanceState, "gender", child.getGender());
            birthday = UiUtils.restoreStateSerializable(savedInstanceState, "birthday", child.getBirthday());
        }

        // Registered here rather than in onResume, so Child events that arrive while paused still
        // reach the handlers below.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @AfterViews
    protected void afterViews() {
        imagePhoto.setImageBitmap(photo);
        textName.setText(name);
        // Any gender other than GENDER_BOY checks the girl button. check() selects the button
        // without a click, so genderSelected stays false.
        if (gender == Child.GENDER_BOY) {
            radioGender.check(R.id.child_edit_gender_boy);
        } else {
            radioGender.check(R.id.child_edit_gender_girl);
        }
        // Deleting is offered only in edit mode, which also ensures delete() has a child.
        if (editMode)
            buttonDelete.setVisibility(View.VISIBLE);
        else
            buttonDelete.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.child_edit, menu);
        // Takes the save button from the action view of the menu's first item; its clicks come to
        // onClick. update() then sets its enabled state.
        buttonPost = MenuItemCompat.getActionView(menu.getItem(0)).findViewById(R.id.child_edit_button_save);
        buttonPost.setOnClickListener(this);
        super.onCreateOptionsMenu(menu, inflater);
        update();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A dialog left showing from a pending save or delete is closed on resume; the event
        // handlers later null-check and dismiss it again.
        if (saveProgress != null && saveProgress.isShowing()) {
            saveProgress.dismiss();
        }
        if (deleteProgress != null && deleteProgress.isShowing()) {
            deleteProgress.dismiss();
        }

        // When refresh() returns false a load progress is shown; it is dismissed by a successful
        // LOADED CurrentFamilyEvent.
        if (!FamilyContext.refresh()) {
            showLoadProgress();
        }
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("child", editMode ? child : null);
        outState.putParcelable("photo", photo);
        outState.putString("name", name);
        outState.putInt("gender", gender);
        outState.putSerializable("birthday", birthday);
    }

    @UiThread
    protected void update() {
        // Returns when detached, because the posted call can run after the fragment has left its
        // activity.
        if (!isAdded()) {
            // Silence
            return;
        }

        if (editMode)
            activity.setTitle(R.string.child_edit_title_profile);
        else
            activity.setTitle(R.string.child_edit_title_add);

        // Zero milliseconds counts as no birthday, the same test used for the analytics flag; the
        // text is not cleared when there is none.
        if (birthday != null && birthday.getTimeInMillis() != 0)
            textBirthday.setText(SDF.format(birthday.getTime()));

        // buttonPost is null until the options menu exists. Saving needs a non-blank name, e.g. "
        // " is trimmed to "" and disables it.
        if (buttonPost != null)
            buttonPost.setEnabled(StringUtils.isNotBlank(name));
    }

    @Click(R.id.child_edit_photo)
    protected void selectPhoto() {
        // Passing this fragment routes the picker result to onActivityResult with REQUEST_PICK.
        Crop.pickImage(activity, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // A picked image starts cropping; a cancelled pick is ignored. Every crop result,
        // including errors, goes to handleCrop.
        if (requestCode == Crop.REQUEST_PICK && resultCode == Activity.RESULT_OK) {
            beginCrop(result.getData());
        } else if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(resultCode, result);
        }
    }

    private void beginCrop(Uri source) {
        // The same cache file is overwritten by each crop.
        Uri destination = Uri.fromFile(new File(activity.getCacheDir(), "cropped"));
        Crop.of(source, destination)
                .asSquare()
                .withMaxSize(MAX_CROP_SIZE, MAX_CROP_SIZE)
                .enableRotation()
                .start(activity, this);
    }

    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            // A result that is neither OK nor RESULT_ERROR, such as a cancel, leaves the current
            // photo unchanged.
            String path = FileUtils.getRealPath(activity, Crop.getOutput(result));
            photo = ImageUtils.optimizeImageForLibrary(activity, path, MAX_CROP_SIZE);
            imagePhoto.setImageBitmap(photo);
            photoChanged = true;
            update();
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(activity, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @TextChange(R.id.child_edit_text_name)
    protected void setName() {
        // Trimmed, so " abc " is stored as "abc" and blank input counts as no name.
        name = textName.getText().toString().trim();
        update();
    }

    @Click(R.id.child_edit_gender_boy)
    protected void selectBoy() {
        gender = Child.GENDER_BOY;
        genderSelected = true;
        update();
    }

    @Click(R.id.child_edit_gender_girl)
    protected void selectGirl() {
        gender = Child.GENDER_GIRL;
        genderSelected = true;
        update();
    }

    @Click(R.id.child_edit_text_birthday)
    protected void selectBirthday() {
        // The current birthday, possibly null, is handed to the picker.
        UiUtils.selectDate(activity, birthday, new UiUtils.DateSetHandler() {
            @Override
            public void onDateSet(DatePicker datePicker) {
                // getInstance() starts from now and set() replaces only year, month and day, so
                // the time of day is kept and the millis are never zero.
                Calendar birthday = Calendar.getInstance();
                birthday.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                ChildEditFragment.this.birthday = birthday;
                update();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the save button is wired to this listener.
        switch (v.getId()) {
            case R.id.child_edit_button_save:
                save();
                break;
        }
    }

    @UiThread
    protected void save() {
        // Hide soft input
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // Disabled to block a repeated save. Only update() enables it again, and only when the
        // name is not blank; a failed save or delete calls it.
        buttonPost.setEnabled(false);

        saveProgress = UiUtils.createProgressDialog(activity, R.string.progress_message_save);
        saveProgress.show();

        // In add mode a new Child is built on every save attempt, with the family id from
        // preferences; editMode stays false, so a retry after a failed create builds another new
        // Child.
        if (!editMode) {
            child = new Child();
            child.setFamilyId(PreferenceUtils.getFamilyId());
        }
        // Every field is copied, unchanged ones included.
        child.setImage(photo);
        child.setPhotoChanged(photoChanged);
        child.setDisplayName(name);
        child.setGender(gender);
        child.setBirthday(birthday);

        Map<String, Object> params = new HashMap<>();
        // Each flag is "YES" or "NO"; birthdayExisted applies the same non-zero test as update().
        params.put("genderExisted", genderSelected ? "YES" : "NO");
        params.put("birthdayExisted", (birthday != null && birthday.getTimeInMillis() != 0) ? "YES" : "NO");
        params.put("imageExisted", photo != null ? "YES" : "NO");
        MixpanelUtils.track("Edit Child Profile - Done", params);
        MixpanelUtils.action();

        // Completion is handled in childSaved when a CREATED or UPDATED Child.Event arrives.
        if (editMode) {
            child.update();
        } else {
            child.create();
        }
    }

    @SuppressLint("InlinedApi")
    @Click(R.id.child_edit_button_delete)
    protected void confirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // From Honeycomb on, the themed alert icon is set through a reflective call to
        // setIconAttribute; if that throws, the error is logged and the dialog appears without an
        // icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                Object[] param = { android.R.attr.alertDialogIcon };
                builder.getClass().getMethod("setIconAttribute", int.class).invoke(builder, param);
            } catch (Exception x) {
                Log.e(TAG, x.getMessage(), x);
            }
        } else {
            builder.setIcon(android.R.drawable.ic_dialog_alert);
        }

        builder.setTitle(R.string.dialog_child_delete_title);
        builder.setMessage(R.string.dialog_child_delete_text);
        // Only the positive button deletes; cancel just closes the dialog.
        builder.setPositiveButton(R.string.dialog_child_delete_label_delete, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                delete();
            }
        });
        builder.setNegativeButton(R.string.label_cancel, null);
        builder.show();
    }

    @UiThread
    protected void delete() {
        UiUtils.hideKeyboard(activity, getView());

        // Blocks saving while the delete is pending; update() enables it again on failure.
        buttonPost.setEnabled(false);

        deleteProgress = UiUtils.createProgressDialog(activity, R.string.progress_message_delete);
        deleteProgress.show();

        child.delete();
    }

    /**
     * Non-LOADED events are ignored; a failed load shows a toast only.
     */
    public void onEvent(FamilyContext.CurrentFamilyEvent event) {
        if (event.getType() == BaseEvent.EventType.LOADED) {
            if (event.isSuccess()) {
                dismissLoadProgress();
            } else {
                Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Handles every Child.Event without checking which child it concerns; CREATED and UPDATED
     * share one path.
     */
    public void onEvent(Child.Event event) {
        switch (event.getType()) {
            case CREATED:
            case UPDATED:
                childSaved(event);
                break;
            case DELETED:
                childDeleted(event);
                break;
            default:
                break;
        }
    }

    /**
     * On success the host, which must be a ChildActivity for the cast to work, is shown the child
     * from the event. On failure update() re-enables saving if the name is not blank.
     */
    private void childSaved(Child.Event event) {
        if (saveProgress != null) {
            saveProgress.dismiss();
            saveProgress = null;
        }
        if (event.isSuccess()) {
            ((ChildActivity)activity).showView(event.getChild());
        } else {
            update();
            Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A successful delete finishes the host activity; a failure restores the save button and shows
     * the message.
     */
    private void childDeleted(Child.Event event) {
        if (deleteProgress != null) {
            deleteProgress.dismiss();
            deleteProgress = null;
        }
        if (event.isSuccess()) {
            getActivity().finish();
        } else {
            update();
            Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
