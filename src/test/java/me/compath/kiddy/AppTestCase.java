package me.compath.kiddy;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import me.compath.kiddy.apps.util.PreferenceUtils;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.parse.ParseTestReset;

import stubs.api.ApiServer;
import stubs.mypocket.MypocketServer;

/** Runs a test in the app process under Robolectric, with the stand-in servers started. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @BeforeClass
    public static void startServers() {
        ApiServer.startDefault();
        MypocketServer.startDefault();
    }

    /** What a new process would start without: Parse's plugins and the cached preferences. */
    @After
    public void resetProcessState() throws Exception {
        ParseTestReset.reset();
        Field pref = PreferenceUtils.class.getDeclaredField("pref");
        pref.setAccessible(true);
        pref.set(null, null);
    }

    /** Lets the main looper and the background requests run until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
