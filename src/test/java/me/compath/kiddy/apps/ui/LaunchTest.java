/*
 * Starts the boot activity with no login stored and checks that it forwards to the startup
 * activity and finishes itself. The startup activity is then built from that forwarded intent, and
 * the test checks that its login button is shown.
 */
package me.compath.kiddy.apps.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import me.compath.kiddy.AppTestCase;
import me.compath.kiddy.apps.ui.activity.BootActivity_;
import me.compath.kiddy.apps.ui.activity.StartupActivity_;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J02: the launcher routes a logged-out user to the welcome screen. */
public class LaunchTest extends AppTestCase {

    @Test
    public void launcherLoggedOutReachesWelcomeScreen() {
        BootActivity_ boot = Robolectric.buildActivity(BootActivity_.class).setup().get();
        // Robolectric records the intent instead of launching it, so the target is read from the
        // recording.
        Intent next = shadowOf(boot).getNextStartedActivity();
        assertEquals(StartupActivity_.class.getName(), next.getComponent().getClassName());
        assertTrue(boot.isFinishing());

        // The recorded intent is reused so the startup activity gets whatever extras the boot
        // activity set.
        StartupActivity_ startup = Robolectric.buildActivity(StartupActivity_.class, next).setup().get();
        assertTrue(startup.findViewById(me.compath.kiddy.R.id.startup_selection_button_login).isShown());
    }
}
