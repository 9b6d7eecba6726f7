package me.compath.kiddy.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.compath.kiddy.AppTestCase;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.model.User;
import me.compath.kiddy.apps.util.PreferenceUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.api.ApiState;

/**
 * The host's part around photos: a picture as the gallery holds it, the system picker's answer,
 * and the user confirming the square crop on the crop screen.
 */
final class Photos {

    /** A JPEG in the app's cache dir, as the gallery would hold it: left half the colour, right half white. */
    static File jpeg(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        new Canvas(bitmap).drawRect(0, 0, width / 2, height, paint(color));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // Read back once here on the main thread: Robolectric's native graphics sets up its JNI
        // class table on the first thread that needs it, which fails on a background thread.
        size(file.getPath());
        return file;
    }

    /**
     * Answers the picker the activity just opened with the photo, confirms the crop screen it
     * opens next and hands the crop's result back to the activity.
     */
    static void pickAndCrop(Activity activity, File photo) throws Exception {
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), request.getComponent().getClassName());
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, request).setup().get();
        AppTestCase.waitFor("the crop frame", () -> ReflectionHelpers.getField(crop, "cropView") != null);
        crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        AppTestCase.waitFor("the crop", crop::isFinishing);
        shadowOf(activity).receiveResult(request, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    private static Paint paint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        return paint;
    }

    /** Width and height of a JPEG file. */
    static List<Integer> size(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        return Arrays.asList(o.outWidth, o.outHeight);
    }

    /** The children's tag buttons in the container's rows. */
    static List<CompoundButton> tags(View root, int container) {
        List<CompoundButton> tags = new ArrayList<>();
        ViewGroup rows = root.findViewById(container);
        for (int r = 0; rows != null && r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                tags.add((CompoundButton) row.getChildAt(i));
            }
        }
        return tags;
    }

    /** A user of the family with the role (the app's login is not changed). */
    static ApiState.User member(long familyId, String email, String name, String role) {
        ApiState.User u = AppTestCase.server().createUser(email, "secret", name);
        AppTestCase.server().addMember(familyId, u.id, role);
        return u;
    }

    /**
     * Signs the user in on this phone with the family chosen, and lets the app load who it is and
     * its role there (as it does on start; a test before may have left another user loaded).
     */
    static void signIn(ApiState.User user, long familyId) throws Exception {
        PreferenceUtils.putLong("familyId", familyId);
        AppTestCase.loginAs(user);
        FamilyContext fc = FamilyContext.getInstance();
        fc.loadSelf();
        AppTestCase.waitFor("the user's role", () -> fc.getCurrentUserLoadStatus().isSuccess()
                && fc.getCurrentUser().getId() == user.id && fc.getCurrentFamilyObject() != null
                && fc.getCurrentFamilyObject().getFamily().getId() == familyId
                && fc.getCurrentUserRole() != User.UserRole.UNKNOWN);
    }

    static void signIn(ApiState.User user) throws Exception {
        signIn(user, user.family_id);
    }
}
