package me.compath.kiddy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.compath.kiddy.AppTestCase;
import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.User;
import me.compath.kiddy.apps.ui.activity.BootActivity_;
import me.compath.kiddy.apps.ui.activity.StartupActivity_;
import me.compath.kiddy.apps.ui.widget.LabeledEditText;
import me.compath.kiddy.apps.util.JsonUtils;
import me.compath.kiddy.apps.util.PreferenceUtils;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.soundcloud.android.crop.CropImageActivity;

import stubs.api.ApiState;

/**
 * Steps shared by the onboarding, account, feed and push job tests: opens screens as the app starts
 * them (and destroys them after the test, so their event-bus subscriptions end), and plays the
 * host's photo picker.
 */
public abstract class OnboardingTestCase extends AppTestCase {

    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void destroyActivities() {
        Collections.reverse(opened);
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
    }

    /** Creates, starts and resumes the screen; it is destroyed after the test. */
    protected <T extends ActivityController<?>> T start(T screen) {
        opened.add(screen);
        screen.setup();
        return screen;
    }

    /** Creates, starts and resumes the activity from the intent the app started it with. */
    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = start(Robolectric.buildActivity(type, intent)).get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The welcome screen, its splash tapped away as a user does before the buttons show. */
    protected StartupActivity_ welcome() {
        StartupActivity_ startup = open(StartupActivity_.class, null);
        click(startup, R.id.startup_selection_button_splash);
        fadeOut(startup.findViewById(R.id.startup_selection_button_splash), 1500);
        return startup;
    }

    /** Lets the clock run in frame-sized steps until the view is gone or the time is up. */
    protected static boolean fadeOut(View view, int millis) {
        for (int t = 0; t < millis && view.getVisibility() != View.GONE; t += 20) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        return view.getVisibility() == View.GONE;
    }

    /** The launcher start: the boot screen, then the screen it routes to (checked). */
    protected <T extends Activity> T launch(Class<T> routedTo) throws Exception {
        return next(open(BootActivity_.class, null), routedTo);
    }

    /** The launcher's start for the stored login: the boot screen loads the user and families and routes. */
    protected Intent launch() throws Exception {
        BootActivity_ boot = start(Robolectric.buildActivity(BootActivity_.class)).get();
        waitFor("the diary", () -> shadowOf(boot).peekNextStartedActivity() != null);
        return shadowOf(boot).getNextStartedActivity();
    }

    /** Waits until the activity starts another one, checks that it is the given one and opens it. */
    protected <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        waitFor("a screen started from " + from.getClass().getSimpleName(),
                () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        if (from.isFinishing()) {
            close(from);
        }
        return open(type, intent);
    }

    /**
     * Destroys the screen as Android does once it is finished or the user has left it, which ends
     * its event-bus subscription: a later load can then no longer make it start a screen.
     */
    protected void close(Activity screen) {
        for (ActivityController<?> c : opened) {
            if (c.get() == screen) {
                c.pause().stop().destroy();
                opened.remove(c);
                break;
            }
        }
    }

    /** Stores the login of a user that may have no email (the app stores none then). */
    protected static void loginAsGuest(ApiState.User user) {
        User model = JsonUtils.fromJson("{\"id\":" + user.id + ",\"family_id\":" + user.family_id
                + ",\"auth_token\":\"" + server().newToken(user.id) + "\"}", User.class);
        PreferenceUtils.setUser(model);
    }

    /** The text field (or a labeled field's input). */
    protected static TextView field(Activity a, int id) {
        View v = a.findViewById(id);
        return v instanceof LabeledEditText ? ((LabeledEditText) v).getInputView() : (TextView) v;
    }

    protected static void type(Activity a, int id, String text) {
        field(a, id).setText(text);
        ShadowLooper.idleMainLooper();
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    protected static String text(Activity a, int id) {
        return field(a, id).getText().toString();
    }

    protected static void waitForToast(String text) throws Exception {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A JPEG photo as the gallery would hand it over: a file the picker returns by file:// Uri. */
    protected static Uri photo(Activity a, String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        File file = new File(a.getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Taps the photo button, answers the host's picker with the photo, and lets the app's crop
     * screen crop it (the user taps its done button); the crop result goes back to the screen.
     */
    protected void pickAndCrop(Activity host, int photoButton, Uri photo) throws Exception {
        click(host, photoButton);
        Intent pick = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        ShadowLooper.idleMainLooper();
        Intent cropRequest = shadowOf(host).getNextStartedActivity();
        assertNotNull(cropRequest);
        CropImageActivity crop = open(CropImageActivity.class, cropRequest);
        waitFor("the crop to be saved", () -> {
            if (!crop.isFinishing()) {
                crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
            }
            return crop.isFinishing();
        });
        shadowOf(host).receiveResult(cropRequest, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        ShadowLooper.idleMainLooper();
    }
}
