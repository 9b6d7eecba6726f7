package com.soundcloud.android.crop;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.Toast;

/**
 * Stand-in for android-crop's Crop builder: the app was written against a fork with
 * {@code enableRotation()}, which the served android-crop 1.0.1 lacks. It hands the crop on to
 * the served library's CropImageActivity with the extras that activity reads (the served Crop
 * class is kept off the class path). The served activity has no rotation control, so
 * enableRotation() changes nothing.
 */
public class Crop {

    public static final int REQUEST_CROP = 6709;
    public static final int REQUEST_PICK = 9162;
    public static final int RESULT_ERROR = 404;

    private final Intent cropIntent = new Intent();

    private Crop(Uri source, Uri destination) {
        cropIntent.setData(source);
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, destination);
    }

    public static Crop of(Uri source, Uri destination) {
        return new Crop(source, destination);
    }

    public Crop asSquare() {
        cropIntent.putExtra("aspect_x", 1);
        cropIntent.putExtra("aspect_y", 1);
        return this;
    }

    public Crop withMaxSize(int width, int height) {
        cropIntent.putExtra("max_x", width);
        cropIntent.putExtra("max_y", height);
        return this;
    }

    public Crop enableRotation() {
        return this;
    }

    public void start(Activity activity) {
        activity.startActivityForResult(getIntent(activity), REQUEST_CROP);
    }

    public void start(Context context, Fragment fragment) {
        fragment.startActivityForResult(getIntent(context), REQUEST_CROP);
    }

    private Intent getIntent(Context context) {
        return new Intent(cropIntent).setClass(context, CropImageActivity.class);
    }

    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    public static Throwable getError(Intent result) {
        return (Throwable) result.getSerializableExtra("error");
    }

    public static void pickImage(Activity activity) {
        try {
            activity.startActivityForResult(getImagePicker(), REQUEST_PICK);
        } catch (ActivityNotFoundException e) {
            showImagePickerError(activity);
        }
    }

    public static void pickImage(Context context, Fragment fragment) {
        try {
            fragment.startActivityForResult(getImagePicker(), REQUEST_PICK);
        } catch (ActivityNotFoundException e) {
            showImagePickerError(context);
        }
    }

    private static Intent getImagePicker() {
        return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
    }

    private static void showImagePickerError(Context context) {
        Toast.makeText(context, R.string.crop__pick_error, Toast.LENGTH_SHORT).show();
    }
}
