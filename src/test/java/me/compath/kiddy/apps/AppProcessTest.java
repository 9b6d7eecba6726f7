/*
 * Checks what happens when the process starts. Robolectric creates the manifest's generated
 * application class, and that instance becomes the app singleton. The current version is stored,
 * and the print cutoff date is fetched from the server into preferences. A second test checks that
 * a restart with an older stored version trims the image cache. restartProcess stands in for a new
 * process by clearing Parse's plugin registries and then calling onCreate on the same application
 * object.
 */
package me.compath.kiddy.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

import me.compath.kiddy.AppTestCase;
import me.compath.kiddy.apps.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.androidquery.util.AQUtility;
import com.parse.ParseTestReset;

/** J01: the process starts from the manifest's application and loads the print schedule. */
public class AppProcessTest extends AppTestCase {

    @Test
    public void startsFromManifestApplicationAndLoadsScheduleFromServer() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof KiddyApplication_);
        assertTrue(KiddyApplication.getApp() == RuntimeEnvironment.getApplication());
        assertNotNull(KiddyApplication.getMixpanel());
        assertEquals("1.0", PreferenceUtils.getLastVersion());

        // The schedule arrives in the background, so waitFor keeps idling the main looper until
        // the cutoffDate preference is written, or fails after 15 seconds.
        waitFor("the print schedule", () -> PreferenceUtils.getString("cutoffDate") != null);
        // The stand-in's cutoff: day 10 of the next month, 23:59:59 in Tokyo.
        Calendar expected = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        // add comes before set, so the year rolls over: a run on 31 December moves to January,
        // then becomes 10 January of the next year.
        expected.add(Calendar.MONTH, 1);
        expected.set(expected.get(Calendar.YEAR), expected.get(Calendar.MONTH), 10, 23, 59, 59);
        // set leaves the milliseconds of the current time in place, so they are zeroed to match a
        // cutoff stored in whole seconds.
        expected.set(Calendar.MILLISECOND, 0);
        assertEquals(expected.getTimeInMillis(), PreferenceUtils.getCutoffDate().getTimeInMillis());
    }

    /** A new start of the process, as after an update: the manifest's application is created again. */
    private static void restartProcess(KiddyApplication app) {
        // This must run before onCreate, because onCreate initializes Parse again in the same
        // sandbox.
        ParseTestReset.reset();
        app.onCreate();
    }

    @Test
    public void imageCacheIsCleanedWhenTheVersionChanges() throws Exception {
        KiddyApplication app = (KiddyApplication) RuntimeEnvironment.getApplication();
        File dir = AQUtility.getCacheDir(app);
        // 3.6 MB of cached images, oldest first.
        for (int i = 0; i < 4; i++) {
            File image = new File(dir, "image" + i);
            try (FileOutputStream out = new FileOutputStream(image)) {
                // Four files of 900000 bytes each make up the 3.6 MB.
                out.write(new byte[900000]);
            }
            // Each file's age is (4 - i) minutes, so image0 is 240000 ms old and image3 is 60000
            // ms old.
            image.setLastModified(System.currentTimeMillis() - (4 - i) * 60000L);
        }

        restartProcess(app);
        // The pause gives any background cleanup time to run, so the count of 4 shows that an
        // unchanged version deletes nothing.
        Thread.sleep(500);
        assertEquals(4, dir.listFiles().length);

        // An older stored version is what marks this start as an update.
        PreferenceUtils.setLastVersion("0.9");
        restartProcess(app);
        assertEquals("1.0", PreferenceUtils.getLastVersion());
        // Cleaning runs in the background; the two oldest files, image0 and image1, are expected
        // to go.
        waitFor("the cache cleaned", () -> dir.listFiles().length == 2);
        assertTrue(new File(dir, "image3").exists());
        assertTrue(new File(dir, "image2").exists());
    }
}
