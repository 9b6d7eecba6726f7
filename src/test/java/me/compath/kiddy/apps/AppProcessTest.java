package me.compath.kiddy.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import me.compath.kiddy.AppTestCase;
import me.compath.kiddy.apps.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J01: the process starts from the manifest's application and loads the print schedule. */
public class AppProcessTest extends AppTestCase {

    @Test
    public void startsFromManifestApplicationAndLoadsScheduleFromServer() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof KiddyApplication_);
        assertTrue(KiddyApplication.getApp() == RuntimeEnvironment.getApplication());
        assertNotNull(KiddyApplication.getMixpanel());
        assertEquals("1.0", PreferenceUtils.getLastVersion());

        waitFor("the print schedule", () -> PreferenceUtils.getString("cutoffDate") != null);
        // The stand-in's cutoff: day 10 of the next month, 23:59:59 in Tokyo.
        Calendar expected = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        expected.add(Calendar.MONTH, 1);
        expected.set(expected.get(Calendar.YEAR), expected.get(Calendar.MONTH), 10, 23, 59, 59);
        expected.set(Calendar.MILLISECOND, 0);
        assertEquals(expected.getTimeInMillis(), PreferenceUtils.getCutoffDate().getTimeInMillis());
    }
}
