/*
 * Edits one family's photo and name, and can delete the family. selectPhoto opens the image
 * picker, onActivityResult passes the picked image to a square crop, and handleCrop decodes the
 * cropped file into photo. Save and delete only start requests on Family. Their outcomes come back
 * as Family.Event objects through EventBus, and onEvent then dismisses the matching progress
 * dialog and either leaves the screen or enables the post button again. After a successful delete,
 * the stored current family becomes the first family in FamilyContext and all families are
 * reloaded. The CurrentFamilyEvent that follows the reload finishes the activity.
 */
package me.compath.kiddy.apps.ui.fragment;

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
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.soundcloud.android.crop.Crop;

import de.greenrobot.event.EventBus;

import java.io.File;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.BaseEvent;
import me.compath.kiddy.apps.model.Family;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.ui.widget.LabeledEditText;
import me.compath.kiddy.apps.util.FileUtils;
import me.compath.kiddy.apps.util.ImageUtils;
import me.compath.kiddy.apps.util.PreferenceUtils;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.StringUtils;

@EFragment(R.layout.fragment_family_edit)
public class FamilyEditFragment extends BaseFragment {

    private static final String TAG = FamilyEditFragment.class.getCanonicalName();

    /**
     * Serves both as the crop's maximum width and height and as the size passed when decoding the
     * cropped file.
     */
    private static final int MAX_CROP_SIZE = 640;

    @ViewById(R.id.family_image_photo)
    protected ImageButton imagePhoto;

    @ViewById(R.id.enter_family_name_input)
    protected LabeledEditText inputView;

    @ViewById(R.id.family_edit_post)
    protected ImageButton buttonPost;

    /**
     * The bitmap shown on screen and sent on save; it starts as the family's current image.
     */
    private Bitmap photo;

    /**
     * Set only after a successful crop and passed to Family.setPhotoChanged, so a save without a
     * new crop reports false.
     */
    private boolean photoChanged;
    /**
     * Edited text kept across pauses; it is written back into the input by update().
     */
    private String name;

    /**
     * May be null; save then does nothing after checking the name, and delete returns at once.
     */
    protected FamilyContext.FamilyObject familyObject;

    /**
     * Separate dialogs for save and delete, so each event handler dismisses only its own.
     */
    private ProgressDialog saveProgress;
    private ProgressDialog deleteProgress;

    public static FamilyEditFragment getInstance(FamilyContext.FamilyObject familyObject) {
        FamilyEditFragment fragment = new FamilyEditFragment_();
        fragment.familyObject = familyObject;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the delete item never appears.
        setHasOptionsMenu(true);

        if (familyObject != null) {
            // Copied once at creation. Edits change these fields, not the family, until save().
            photo = familyObject.getFamily().getImage();
            name = familyObject.getFamilyName();
        }
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.getSupportActionBar().setTitle(activity.getString(R.string.family_edit_title));
        update();
    }

    @Override
    public void onPause() {
        // The typed name is kept, so the redisplay in update() after a crop or a resume shows it.
        name = inputView.getInputView().getText().toString();
        super.onPause();
    }

    private MenuItem deleteFamilyButton;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The item has no id and is recognised later by this title. The string in
        // onOptionsItemSelected must match it.
        deleteFamilyButton = menu.add("DeleteFamily");
        deleteFamilyButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        deleteFamilyButton.setIcon(R.drawable.icon_trash_white);
    }

    @UiThread
    protected void update() {
        imagePhoto.setImageBitmap(photo);
        inputView.getInputView().setText(name);
    }

    @Click(R.id.family_image_photo)
    protected void selectPhoto() {
        // The picker's result comes back to this fragment's onActivityResult with
        // Crop.REQUEST_PICK.
        Crop.pickImage(activity, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick is ignored, while a crop result is passed on whatever its code, so
        // handleCrop can report errors.
        if (requestCode == Crop.REQUEST_PICK && resultCode == Activity.RESULT_OK) {
            beginCrop(data.getData());
        } else if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(resultCode, data);
        }
    }

    private void beginCrop(Uri source) {
        // Always the same cache file, so each crop overwrites the previous one.
        Uri destination = Uri.fromFile(new File(activity.getCacheDir(), "cropped"));
        // The crop is forced square and at most 640 by 640, with rotation allowed, and its result
        // returns with Crop.REQUEST_CROP.
        Crop.of(source, destination).asSquare().withMaxSize(MAX_CROP_SIZE, MAX_CROP_SIZE).enableRotation().start(activity, this);
    }

    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            // The crop output URI is turned into a file path so the image can be decoded from
            // disk.
            String path = FileUtils.getRealPath(activity, Crop.getOutput(result));
            photo = ImageUtils.optimizeImageForLibrary(activity, path, MAX_CROP_SIZE);
            imagePhoto.setImageBitmap(photo);
            photoChanged = true;
            // update() also rewrites the name input from name, which onPause saved before the crop
            // screen opened, so the typed text survives.
            update();
        } else if (resultCode == Crop.RESULT_ERROR) {
            // Any other result code, such as a cancel, keeps the previous photo.
            Toast.makeText(activity, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ("DeleteFamily".equals(item.getTitle())) {
            confirm();
        }
        // The event is still passed on to the superclass after confirm() runs.
        return super.onOptionsItemSelected(item);
    }

    @Click(R.id.family_edit_post)
    public void onPost() {
        save();
    }

    @UiThread
    protected void save() {
        // Trimming makes an input of only spaces count as empty, so it is rejected with a message.
        name = inputView.getInputView().getText().toString().trim();
        if (StringUtils.isEmpty(name)) {
            Toast.makeText(activity, activity.getText(R.string.family_edit_empty_display_name), Toast.LENGTH_SHORT).show();
        } else if (familyObject != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            // The post button stays disabled while the request runs; the outcome arrives as an
            // UPDATED Family.Event, and a failure enables it again.
            buttonPost.setEnabled(false);
            saveProgress = UiUtils.createProgressDialog(activity, R.string.progress_message_save);
            saveProgress.show();

            Family family = familyObject.getFamily();
            // These values are set on the held Family before update(), so after a failed save that
            // object keeps the edited values.
            family.setImage(photo);
            family.setPhotoChanged(photoChanged);
            family.setDisplayName(name);
            family.update();
        }
    }

    protected void confirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // On API 11 and later the theme's alert icon is set by reflection, and if that fails the
        // error is logged and the dialog shows no icon. Older versions use a fixed drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                builder.getClass().getMethod("setIconAttribute", int.class).invoke(builder, android.R.attr.alertDialogIcon);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        } else {
            builder.setIcon(android.R.drawable.ic_dialog_alert);
        }

        builder.setMessage(R.string.family_edit_delete_confirm_message);
        builder.setPositiveButton(R.string.dialog_child_delete_label_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                delete();
            }
        });
        // A null listener makes Cancel only close the dialog.
        builder.setNegativeButton(R.string.label_cancel, null);
        builder.show();
    }

    @UiThread
    protected void delete() {
        // A fragment rebuilt by the system has no family to delete.
        if (familyObject == null) {
            return;
        }
        UiUtils.hideKeyboard(activity, getView());
        buttonPost.setEnabled(false);
        deleteProgress = UiUtils.createProgressDialog(activity, R.string.progress_message_delete);
        deleteProgress.show();
        // The outcome arrives as a DELETED Family.Event handled in familyDeleted.
        familyObject.getFamily().delete();
    }

    /**
     * Handle family events.
     *
     * @param event family event.
     */
    public void onEvent(Family.Event event) {
        // Only UPDATED and DELETED are handled; other event types are ignored.
        switch (event.getType()) {
            case UPDATED:
                familyUpdated(event);
                break;
            case DELETED:
                familyDeleted(event);
                break;
            default:
                break;
        }
    }

    /**
     * Handle family updated.
     *
     * @param event family event.
     */
    private void familyUpdated(Family.Event event) {
        // Dismissed on both success and failure; the null check covers an event arriving when no
        // save from this screen is in progress.
        if (saveProgress != null) {
            saveProgress.dismiss();
            saveProgress = null;
        }

        if (event.isSuccess()) {
            // updated successfully, just go back
            getFragmentManager().popBackStack();
        } else {
            buttonPost.setEnabled(true);
            Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void familyDeleted(Family.Event event) {
        if (event.isSuccess()) {
            // deleted successfully, switch to the first remaining family
            try {
                // If no family remains, get(0) throws, and the empty catch leaves the stored
                // family unchanged.
                Family family = FamilyContext.getInstance().getFamilyObjects().get(0).getFamily();
                PreferenceUtils.setFamily(family);
            } catch (Exception ex) {
            }
            // On success the delete progress stays open; it is dismissed when the reload's
            // CurrentFamilyEvent arrives.
            FamilyContext.getInstance().loadFamilies(false);
        } else {
            if (deleteProgress != null) {
                deleteProgress.dismiss();
                deleteProgress = null;
            }
            buttonPost.setEnabled(true);
            Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public void onEvent(FamilyContext.CurrentFamilyEvent event) {
        switch (event.getType()) {
            case LOADED:
                // Closing the delete progress here keeps it on screen for both the deletion and
                // the reload that follows.
                if (deleteProgress != null) {
                    deleteProgress.dismiss();
                    deleteProgress = null;
                }
                if (event.isSuccess()) {
                    // reloaded successfully, go to top page
                    getActivity().finish();
                } else {
                    // On a failed reload the activity stays open and only the message is shown.
                    Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }
}
