package me.compath.kiddy.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.InputStream;

import me.compath.kiddy.AppTestCase;
import me.compath.kiddy.apps.util.PreferenceUtils;

import stubs.mypocket.MypocketServer;

/** Shared steps of the Mypocket job tests. */
final class MypocketFixtures {

    static final String ID = "pocket@example.com";

    private MypocketFixtures() {
    }

    /** Fresh stand-in accounts, and the app logged in to the Cocoa ID account as after J60. */
    static MypocketServer logIn() {
        MypocketServer mp = MypocketServer.startDefault();
        mp.reset();
        PreferenceUtils.setMypocketLoginType("0");
        PreferenceUtils.setMypocketLoginID(ID);
        PreferenceUtils.setMypocketToken(mp.newToken(ID));
        return mp;
    }

    /** A JPEG photo. */
    static byte[] photo() throws Exception {
        try (InputStream in = MypocketServer.class.getResourceAsStream("/stubs/mypocket/photo1.jpg")) {
            return in.readAllBytes();
        }
    }

    static Intent waitForStart(Activity activity) throws Exception {
        Intent[] next = new Intent[1];
        AppTestCase.waitFor("an activity to start", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }
}
