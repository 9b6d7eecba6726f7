/*
 * Tests the camera tab and the in-app camera screen under Robolectric. Native graphics is enabled
 * so real JPEGs can be written, decoded and measured. DeviceCamera shadows
 * android.hardware.Camera: a test sets its static picture and busy fields before pressing the
 * shutter or building the screen. noCameras empties the camera list before each test, so each test
 * declares its own cameras with addCamera. The tests sign in through Photos, build activities, tap
 * buttons, and read the next started intent to check that the post editor is reached with the
 * expected photo size and date.
 */
package me.compath.kiddy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import me.compath.kiddy.AppTestCase;
import me.compath.kiddy.R;
import me.compath.kiddy.apps.ui.activity.CameraActivity_;
import me.compath.kiddy.apps.ui.activity.MainActivity_;
import me.compath.kiddy.apps.ui.activity.PostActivity_;
import me.compath.kiddy.apps.ui.widget.Preview;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.api.ApiState;

/** J22 the camera tab, J23 the in-app camera. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraTest.DeviceCamera.class)
public class CameraTest extends AppTestCase {

    /**
     * The device's camera: Robolectric's, which hands over the picture the test has put in front
     * of it, and which another app may hold (busy).
     */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * The JPEG bytes the shutter delivers. The test sets them before pressing the shutter, and
         * each takePicture passes them on as they are.
         */
        static byte[] picture;
        /**
         * While true, opening any camera throws the way a camera held by another app fails. The
         * test sets it only around building one activity and clears it straight after.
         */
        static boolean busy;

        /**
         * The real Camera behind this shadow, handed to the JPEG callback as the camera that took
         * the picture.
         */
        @RealObject
        Camera camera;

        /**
         * Throws when busy. Otherwise it defers to Robolectric's open, which records the opened id
         * that getLastOpenedCameraId reports.
         */
        @Implementation
        protected static Camera open(int id) {
            if (busy) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(id);
        }

        /**
         * Calls the shutter callback and then the JPEG callback synchronously, never the raw one,
         * so the app's save path starts inside the shutter click.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback jpeg) {
            shutter.onShutter();
            jpeg.onPictureTaken(picture, camera);
        }
    }

    @Before
    public void noCameras() {
        // ShadowCamera's camera list is static, so it is emptied before each test. Otherwise
        // cameras added by an earlier test would decide which path the tab takes.
        ShadowCamera.clearCameraInfo();
    }

    /**
     * Registers a camera under the given id with only its facing set. That id is what Camera.open
     * later receives.
     */
    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    private static MainActivity_ openMain(ApiState.User user) throws Exception {
        // Signs in before the main screen is built, so the screen starts with this user's family
        // and role.
        Photos.signIn(user);
        return Robolectric.buildActivity(MainActivity_.class).setup().get();
    }

    @Test
    public void cameraTabOpensTheCameraOrTheLibraryByTheDevice() throws Exception {
        MainActivity_ main = openMain(server().createUser("j22@example.com", "secret", "Hanako"));

        // With a back camera present, the tab starts the in-app camera screen.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
        main.findViewById(R.id.tab_button_camera).performClick();
        assertEquals(CameraActivity_.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Only a front camera: the photo comes from the library, cropped square (the crop frame's
        // default, 4/5 of the short side), at most 1000 px.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        main.findViewById(R.id.tab_button_camera).performClick();
        // A 1600 x 1200 photo has a short side of 1200. 4/5 of that is a 960 px square, which is
        // under the 1000 px limit, so it is not shrunk.
        Photos.pickAndCrop(main, Photos.jpeg("library.jpg", 1600, 1200, 0xff3366cc));
        Intent post = shadowOf(main).getNextStartedActivity();
        assertEquals(PostActivity_.class.getName(), post.getComponent().getClassName());
        // The picked photo carries no EXIF date, so the post intent gets no date extra.
        assertNull(post.getSerializableExtra("date"));
        assertEquals(Arrays.asList(960, 960), Photos.size(post.getStringExtra("path")));

        // The editor is built from the started intent to check that it shows the photo and the
        // edit title.
        PostActivity_ editor = Robolectric.buildActivity(PostActivity_.class, post).setup().get();
        waitFor("the post editor", () -> editor.findViewById(R.id.post_edit_photo) != null);
        assertEquals(editor.getString(R.string.post_edit_title), editor.getSupportActionBar().getTitle());
    }

    @Test
    public void viewerMayNotPostFromTheCameraTab() throws Exception {
        ApiState.User viewer = server().createUser("j22-viewer@example.com", "secret", "Grandma");
        // The role is lowered on the server before the main screen is built.
        server().member(viewer.family_id, viewer.id).role = "can_view";
        MainActivity_ main = openMain(viewer);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);

        main.findViewById(R.id.tab_button_camera).performClick();
        assertEquals(main.getString(R.string.message_no_post_authority), ShadowToast.getTextOfLatestToast());
        // The refusal is only a toast: neither the camera nor the picker is started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void shutterSavesTheTurnedPhotoAndOpensTheEditor() throws Exception {
        Photos.signIn(server().createUser("j23@example.com", "secret", "Hanako"));
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Flash support plus two cameras make the flash and switch buttons visible. The library
        // test, with one camera and no flash feature, sees both gone.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Storage is mounted at the start. The test unmounts it later to check the path where
        // there is no card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CameraActivity_ camera = Robolectric.buildActivity(CameraActivity_.class).setup().get();

        ViewGroup preview = camera.findViewById(R.id.post_camera_preview_container);
        // The preview is the last child added to its container, so only the final child is
        // checked.
        assertTrue(preview.getChildAt(preview.getChildCount() - 1) instanceof Preview);
        // Camera 0 is the back camera here, and it is the one opened first.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.post_camera_image_balloon).getVisibility());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.post_camera_button_switch).getVisibility());
        ImageButton flash = camera.findViewById(R.id.post_camera_button_flash);
        assertEquals(View.VISIBLE, flash.getVisibility());
        // One tap on the flash button sets the flash mode to on.
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_ON, Camera.open(0).getParameters().getFlashMode());

        camera.findViewById(R.id.post_camera_button_switch).performClick();
        // Switch reopens with the other camera, id 1, which is the front one.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // The front camera's picture, 1600 x 1200, turns upright and shrinks to 1000 px.
        DeviceCamera.picture = Files.readAllBytes(Photos.jpeg("shot.jpg", 1600, 1200, 0xff99cc33).toPath());
        // No card to save to: nothing is saved and the buttons work again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted the shutter saves nothing. The library button is enabled again,
        // and the latest dialog is no longer showing.
        camera.findViewById(R.id.post_camera_button_shutter).performClick();
        assertTrue(camera.findViewById(R.id.post_camera_button_library).isEnabled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        camera.findViewById(R.id.post_camera_button_shutter).performClick();
        // Saving happens after the click returns, so the test waits for the screen to finish
        // before reading the started intent.
        waitFor("the saved photo", camera::isFinishing);
        Intent post = shadowOf(camera).getNextStartedActivity();
        assertEquals(PostActivity_.class.getName(), post.getComponent().getClassName());
        // A photo taken in the app passes no date extra.
        assertNull(post.getSerializableExtra("date"));
        // Turned upright, the 1600 x 1200 shot is 1200 x 1600. Scaling its long side to 1000 gives
        // 750 x 1000.
        assertEquals(Arrays.asList(750, 1000), Photos.size(post.getStringExtra("path")));
    }

    @Test
    public void libraryButtonKeepsThePhotoDateAndABusyCameraSaysSo() throws Exception {
        Photos.signIn(server().createUser("j23-lib@example.com", "secret", "Hanako"));
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        CameraActivity_ camera = Robolectric.buildActivity(CameraActivity_.class).setup().get();
        // One camera and no flash feature: neither the switch nor the flash button shows.
        assertEquals(View.GONE, camera.findViewById(R.id.post_camera_button_switch).getVisibility());
        assertEquals(View.GONE, camera.findViewById(R.id.post_camera_button_flash).getVisibility());

        File photo = Photos.jpeg("dated.jpg", 800, 600, 0xffcc6633);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // EXIF stores the date as yyyy:MM:dd HH:mm:ss. The post must read it back as the photo's
        // date.
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2016:05:10 14:35:00");
        exif.saveAttributes();
        camera.findViewById(R.id.post_camera_button_library).performClick();
        // Opening the picker disables the shutter until a result comes back.
        assertFalse(camera.findViewById(R.id.post_camera_button_shutter).isEnabled());
        // The picker is closed without a photo: both buttons work again.
        shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(camera.findViewById(R.id.post_camera_button_shutter).isEnabled());
        camera.findViewById(R.id.post_camera_button_library).performClick();
        Photos.pickAndCrop(camera, photo);
        Intent post = shadowOf(camera).getNextStartedActivity();
        assertEquals(PostActivity_.class.getName(), post.getComponent().getClassName());
        Calendar date = (Calendar) post.getSerializableExtra("date");
        // %tF %<tR formats the same Calendar as an ISO date and a 24-hour time, so 2016:05:10
        // 14:35:00 must come back as 2016-05-10 14:35.
        assertEquals("2016-05-10 14:35", String.format("%tF %<tR", date));
        // Once the photo is handed to the editor, the camera screen finishes.
        assertTrue(camera.isFinishing());

        // Another app holds the camera.
        DeviceCamera.busy = true;
        // busy is cleared right after this build, so only this activity's camera open fails and
        // later tests see a free camera.
        CameraActivity_ busy = Robolectric.buildActivity(CameraActivity_.class).setup().get();
        DeviceCamera.busy = false;
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(busy.getString(R.string.dialog_camera_occupied), dialog.getTitle());
        assertEquals(busy.getString(R.string.dialog_message_camera_occupied), dialog.getMessage());
        // Pressing the positive button on the occupied dialog finishes the camera screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the camera screen to close", busy::isFinishing);
    }
}
