package me.compath.kiddy;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import me.compath.kiddy.apps.model.User;
import me.compath.kiddy.apps.util.JsonUtils;
import me.compath.kiddy.apps.util.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.google.firebase.provider.FirebaseInitProvider;
import com.parse.ParseTestReset;

import stubs.api.ApiServer;
import stubs.api.ApiState;
import stubs.mypocket.MypocketServer;

/** Runs a test in the app process under Robolectric, with the stand-in servers started. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @BeforeClass
    public static void startServers() {
        ApiServer.startDefault();
        MypocketServer.startDefault();
    }

    /**
     * The host's part at process start that Robolectric leaves out: the manifest's content
     * providers (Firebase's init provider) are created.
     */
    @Before
    public void startProviders() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "me.compath.kiddy.firebaseinitprovider");
    }

    /** What a new process would start without: Parse's plugins and the cached preferences. */
    @After
    public void resetProcessState() throws Exception {
        ParseTestReset.reset();
        Field pref = PreferenceUtils.class.getDeclaredField("pref");
        pref.setAccessible(true);
        pref.set(null, null);
    }

    /** The stand-in API server's state. */
    public static ApiState server() {
        return ApiServer.startDefault().state();
    }

    /**
     * Stores the login of a user that the server holds, as the app does after signing in (token,
     * user, first family), with the tutorial done.
     */
    public static void loginAs(ApiState.User user) {
        User model = JsonUtils.fromJson("{\"id\":" + user.id + ",\"email\":"
                + (user.email == null ? "null" : "\"" + user.email + "\"") + ",\"family_id\":" + server().familiesOf(user.id).get(0).id
                + ",\"auth_token\":\"" + server().newToken(user.id) + "\"}", User.class);
        PreferenceUtils.setUser(model);
        PreferenceUtils.setV2TutorialDone(true);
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
