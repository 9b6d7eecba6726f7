/*
 * Adds a profile photo flow on top of BaseFragment: pick an image, crop it to a square, and turn
 * the result into a bitmap of at most MAX_CROP_SIZE pixels per side. selectPhoto starts the picker
 * with this fragment as the result target. The subclass passes each activity result to
 * handleSelectPhoto, which starts the crop after a pick and returns the bitmap after the crop. A
 * separate save progress dialog can be shown at most once at a time.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import com.soundcloud.android.crop.Crop;

import java.io.File;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.util.FileUtils;
import me.compath.kiddy.apps.util.ImageUtils;
import me.compath.kiddy.apps.util.UiUtils;

public abstract class BaseProfileFragment extends BaseFragment {
    /**
     * The same 640-pixel limit caps both the crop output and the optimized bitmap.
     */
    private static final int MAX_CROP_SIZE = 640;

    private ProgressDialog saveProgress;

    protected void showProgress() {
        // Repeated calls while the dialog is on screen do not stack extra dialogs.
        if (saveProgress == null) {
            saveProgress = UiUtils.createProgressDialog(activity, R.string.progress_message_save);
            saveProgress.show();
        }
    }

    protected void hideProgress() {
        if (saveProgress != null) {
            saveProgress.dismiss();
            saveProgress = null;
        }
    }

    protected void selectPhoto() {
        Crop.pickImage(activity, this);
    }

    /**
     * Only the crop result yields a bitmap. The pick result returns null and only starts the crop.
     */
    protected Bitmap handleSelectPhoto(int requestCode, int resultCode, Intent data) {
        Bitmap photo = null;

        if (requestCode == Crop.REQUEST_PICK && resultCode == Activity.RESULT_OK) {
            beginCrop(data.getData());
        } else if (requestCode == Crop.REQUEST_CROP) {
            photo = handleCrop(resultCode, data);
        }

        return photo;
    }

    private void beginCrop(Uri source) {
        // Every crop writes to the same "cropped" file in the cache directory, replacing the
        // previous one.
        Uri destination = Uri.fromFile(new File(activity.getCacheDir(), "cropped"));
        Crop.of(source, destination).asSquare().withMaxSize(MAX_CROP_SIZE, MAX_CROP_SIZE).enableRotation().start(activity, this);
    }

    private Bitmap handleCrop(int resultCode, Intent result) {
        Bitmap photo = null;
        if (resultCode == Activity.RESULT_OK) {
            String path = FileUtils.getRealPath(activity, Crop.getOutput(result));
            photo = ImageUtils.optimizeImageForLibrary(activity, path, MAX_CROP_SIZE);
        } else if (resultCode == Crop.RESULT_ERROR) {
            // A cancelled crop matches neither branch, so it returns null without any message.
            Toast.makeText(activity, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }

        return photo;
    }
}
