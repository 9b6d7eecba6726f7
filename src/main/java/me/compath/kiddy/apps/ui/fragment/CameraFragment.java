/*
 * Shows a live camera preview for taking a photo, or lets the user pick a library image and crop
 * it to a square, then starts PostActivity with the saved file path and finishes the host
 * activity. afterViews finds the back and front camera ids once. onResume opens the current camera
 * through useCamera and starts the Preview, while onPause and onDestroy stop it. A shutter press
 * flows through takePicture, mPictureListener, saveImage on a background thread and afterSaveImage
 * on the UI thread. A library pick flows through Crop.pickImage, onActivityResult and beginCrop,
 * returns through onActivityResult again, and ends in handleCrop, with exifDate carried from
 * beginCrop to handleCrop.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.Calendar;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.ui.activity.PostActivity;
import me.compath.kiddy.apps.ui.widget.Preview;
import me.compath.kiddy.apps.util.EnvironmentUtils;
import me.compath.kiddy.apps.util.FileUtils;
import me.compath.kiddy.apps.util.ImageUtils;
import me.compath.kiddy.apps.util.PreferenceUtils;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.Touch;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.StringUtils;

@EFragment(R.layout.fragment_camera)
public class CameraFragment extends BaseFragment {
	private static final String TAG = CameraFragment.class.getCanonicalName();

	@App
	protected KiddyApplication application;

	@ViewById(R.id.post_camera_preview_container)
	protected ViewGroup previewContainer;
	@ViewById(R.id.post_camera_button_switch)
	protected ImageButton buttonSwitch;
	@ViewById(R.id.post_camera_button_flash)
	protected ImageButton buttonFlash;
	@ViewById(R.id.post_camera_button_library)
	protected ImageButton buttonLibrary;
	@ViewById(R.id.post_camera_button_shutter)
	protected ImageButton buttonShutter;
	@ViewById(R.id.post_camera_image_balloon)
	protected ImageView imageBalloon;

	/**
	 * Null until useCamera opens a camera and again after releaseCamera; set to null when opening
	 * fails.
	 */
	private Camera mCamera;
	private Preview mPreview;
	private ProgressDialog progress;
	/**
	 * Starts false and is flipped by each flash tap.
	 */
	private boolean flashMode;
	private boolean hasFrontCamera;
	/**
	 * True while an autofocus request is pending; onShutterClick ignores taps while it is set.
	 */
	private boolean autoFocusing;
	private int numberOfCameras;
	/**
	 * Stays 0 when no back-facing camera is found.
	 */
	private int defaultCameraId;
	/**
	 * Stays -1 when the device has no front-facing camera.
	 */
	private int frontCameraId;
	/**
	 * Id of the camera in use; useCamera compares against it to choose between switching and
	 * attaching, and saveImage uses it to pick the rotation.
	 */
	private int cameraCurrentlyLocked;
	/**
	 * Bounds both the camera image optimization and the crop output, so results are at most 1000
	 * by 1000.
	 */
	private static final int MAX_CROP_SIZE = 1000;
	/**
	 * Set from the picked image in beginCrop and passed to PostActivity by handleCrop; the camera
	 * path passes null instead.
	 */
	Calendar exifDate;

	/**
	 * Returns the subclass that binds the views, the listeners and the threading for the annotated
	 * methods.
	 */
	public static CameraFragment getInstance() {
		return new CameraFragment_();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity.getSupportActionBar().hide();
	}

	@AfterViews
	public void afterViews() {
		// Every later use of mPreview depends on this running first, since the preview is only
		// created once the views are bound.
		mPreview = new Preview(activity);
		previewContainer.addView(mPreview, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		numberOfCameras = Camera.getNumberOfCameras();
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		frontCameraId = -1;
		// Find the id and facing of the front and default camera.
		for (int i = 0; i < numberOfCameras; i++) {
			Log.d(TAG, "[afterViews] cameraInfo.facing = " + cameraInfo.facing);
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				defaultCameraId = i;
			} else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				frontCameraId = i;
				hasFrontCamera = true;
			}
		}
		cameraCurrentlyLocked = defaultCameraId;

		// The switch button is hidden whenever there is no front camera to alternate with.
		if (numberOfCameras == 1 || !hasFrontCamera) {
			buttonSwitch.setVisibility(View.GONE);
		}

		if (!activity.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH)) {
			buttonFlash.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Clears a save-progress dialog that is still showing when the fragment returns to the
		// foreground.
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}

		// Reset so that a focus request left pending when the camera was released does not keep
		// the shutter blocked.
		autoFocusing = false;
		useCamera(cameraCurrentlyLocked);

		// The hint balloon appears only on the first opening, which is recorded in preferences.
		if (!PreferenceUtils.isPostCameraOpened()) {
			imageBalloon.setVisibility(View.VISIBLE);
			PreferenceUtils.setPostCameraOpened(true);
		} else {
			imageBalloon.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		releaseCamera();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseCamera();
	}

	@Click(R.id.post_camera_image_balloon)
	protected void hideBalloon() {
		imageBalloon.setVisibility(View.GONE);
	}

	@Click(R.id.post_camera_button_switch)
	protected void switchCamera() {
		releaseCamera();

		// Alternates between the two ids; with back 0 and front 1, a tap while on 0 opens 1, and
		// the next tap opens 0.
		if (cameraCurrentlyLocked == defaultCameraId) {
			useCamera(frontCameraId);
		} else {
			useCamera(defaultCameraId);
		}
	}

	/**
	 * Opens the camera by id. If opening fails, it shows a dialog whose OK button finishes the
	 * activity and returns early with mCamera unchanged.
	 */
	private void useCamera(int cameraId) {
		try {
			mCamera = Camera.open(cameraId);
		} catch (Exception e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// setIconAttribute is called reflectively on Honeycomb and later; if that fails, the
			// error is logged and the dialog shows without an icon.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				try {
					Object[] param = { android.R.attr.alertDialogIcon };
					builder.getClass()
							.getMethod("setIconAttribute", int.class)
							.invoke(builder, param);
				} catch (Exception e1) {
					Log.e(TAG, e1.getMessage(), e1);
				}
			} else {
				builder.setIcon(android.R.drawable.ic_dialog_alert);
			}

			builder.setTitle(R.string.dialog_camera_occupied);
			builder.setMessage(R.string.dialog_message_camera_occupied);
			builder.setPositiveButton(R.string.label_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							activity.finish();
						}
					});
			builder.show();
			return;
		}

		// A new id is recorded and handed to Preview.switchCamera, while reopening the same id, as
		// on resume, only attaches the camera.
		if (cameraId != cameraCurrentlyLocked) {
			cameraCurrentlyLocked = cameraId;
			mPreview.switchCamera(mCamera);
		} else {
			mPreview.setCamera(mCamera);
		}
		mPreview.startPreview();
	}

	private void releaseCamera() {
		// The null check keeps repeated calls harmless, as when onPause is followed by onDestroy.
		if (mCamera != null) {
			mPreview.stopPreview();
			mCamera = null;
		}
	}

	@Click(R.id.post_camera_button_flash)
	protected void onFlashClick() {
		flashMode = !flashMode;
		setFlash(flashMode);
	}

	/**
	 * Reads the current parameters, changes only the flash mode, writes them back and swaps the
	 * button icon to match.
	 */
	private void setFlash(boolean mode) {
		Camera.Parameters parameters = mCamera.getParameters();
		if (mode) {
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
			buttonFlash.setImageResource(R.drawable.camera_btn2_flash);
		} else {
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			buttonFlash.setImageResource(R.drawable.camera_btn_flash);
		}
		mCamera.setParameters(parameters);
	}

	@Touch(R.id.post_camera_preview_container)
	protected void onPreviewClick(MotionEvent e) {
		// Only the initial press triggers focusing, so moves and lifts in the same gesture do not
		// request it again.
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			autoFocus();
		}
	}

	/**
	 * Requests focus only when the device reports autofocus and a camera is open; the flag is
	 * cleared by the callback, or at once if the request throws.
	 */
	private void autoFocus() {
		if (activity.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_AUTOFOCUS)
				&& mCamera != null) {
			try {
				autoFocusing = true;
				mCamera.autoFocus(new Camera.AutoFocusCallback() {
					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						autoFocusing = false;
					}
				});
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				autoFocusing = false;
			}
		}
	}

	@Click(R.id.post_camera_button_shutter)
	protected void onShutterClick() {
		if (!autoFocusing) {
			// Both buttons stay disabled until the save finishes or mPictureListener gives up, so
			// neither a second capture nor a library pick can start meanwhile.
			buttonLibrary.setEnabled(false);
			buttonShutter.setEnabled(false);
			progress = UiUtils.createProgressDialog(activity,
					R.string.progress_message_save_image);
			progress.show();

			// No raw-data callback is passed; only the JPEG data reaches mPictureListener.
			mCamera.takePicture(mShutterListener, null, mPictureListener);
		}
	}

	@UiThread
	protected void beforeSaveImage() {
	}

	@Background
	protected void saveImage(byte[] data) {
		beforeSaveImage();

		// The front camera image is rotated by -90 degrees and any other camera's by 90, then
		// bounded by MAX_CROP_SIZE.
		Bitmap bitmap = ImageUtils.optimizeImageForCamera(data, 
				cameraCurrentlyLocked == frontCameraId ? -90.0f : 90.0f, MAX_CROP_SIZE);
		String path = FileUtils.saveJpegToSdCard(bitmap, null);
		FileUtils.saveToMediaStore(activity, path, null);
		// The bitmap is recycled only after it has been written and registered with the media
		// store.
		bitmap.recycle();

		afterSaveImage(path);
	}

	@UiThread
	protected void afterSaveImage(String path) {
		// The progress dialog is dismissed before leaving for PostActivity, which receives no date
		// for camera shots.
		if (null != progress) {
			progress.dismiss();
		}

		PostActivity.start(activity, null, path);
		activity.finish();
	}

	@Click(R.id.post_camera_button_library)
	protected void selectPhoto() {
		hideBalloon();

		// Re-enabled by handleCrop, which runs for cancelled picks as well as for crops.
		buttonLibrary.setEnabled(false);
		buttonShutter.setEnabled(false);
		Crop.pickImage(activity, this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick goes to handleCrop too, which then only re-enables the buttons.
		if (requestCode == Crop.REQUEST_PICK && resultCode == Activity.RESULT_OK) {
			beginCrop(data.getData());
		} else if (requestCode == Crop.REQUEST_CROP || requestCode == Crop.REQUEST_PICK) {
			handleCrop(resultCode, data);
		}
	}

	private void beginCrop(Uri source) {
		// Every crop writes to the same cache file, overwriting the previous result.
		Uri destination = Uri.fromFile(new File(activity.getCacheDir(),
				"cropped"));
		String sourcePath = FileUtils.getRealPath(activity, source);
		// When the source path cannot be resolved, exifDate keeps its previous value, which is
		// initially null.
		if (StringUtils.isNotBlank(sourcePath)) {
			exifDate = ImageUtils.getExifDate(sourcePath);
		}

		// The crop is square, capped at MAX_CROP_SIZE on each side and rotatable, and its result
		// returns to this fragment's onActivityResult.
		Crop.of(source, destination).asSquare().withMaxSize(MAX_CROP_SIZE, MAX_CROP_SIZE)
				.enableRotation().start(activity, this);
	}

	private void handleCrop(int resultCode, Intent result) {
		// The cropped file is re-encoded and saved as a new JPEG, and its path goes to
		// PostActivity with the date read in beginCrop.
		if (resultCode == Activity.RESULT_OK) {
			String path = FileUtils.getRealPath(activity,
					Crop.getOutput(result));
			Bitmap bitmap = ImageUtils.optimizeImageForLibrary(activity, path,
					MAX_CROP_SIZE);
			path = FileUtils.saveJpegToSdCard(bitmap, null);
			bitmap.recycle();

			PostActivity.start(activity, exifDate, path);
			activity.finish();
		} else if (resultCode == Crop.RESULT_ERROR) {
			Toast.makeText(activity, Crop.getError(result).getMessage(),
					Toast.LENGTH_SHORT).show();
		}

		// Reached after a success, an error or a cancel, so the buttons are always usable again.
		buttonLibrary.setEnabled(true);
		buttonShutter.setEnabled(true);
	}

	private Camera.ShutterCallback mShutterListener = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
		}
	};

	private Camera.PictureCallback mPictureListener = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// The preview is stopped first; with no data or an unwritable SD card it restarts,
			// nothing is saved and the buttons are usable again.
			mCamera.stopPreview();

			if (null == data || !EnvironmentUtils.isSdCardWritable()) {
				mCamera.startPreview();
				progress.dismiss();
				buttonLibrary.setEnabled(true);
				buttonShutter.setEnabled(true);
				return;
			}

			// Runs on a background thread, leaving the preview stopped while the image is saved.
			saveImage(data);
		}
	};
}
