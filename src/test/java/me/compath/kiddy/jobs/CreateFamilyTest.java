/*
 * Drives the family-creation screen under Robolectric against the in-memory server state from
 * server(), then checks the server's records and the app's stored current family. The first test
 * enters a name, a gender and a cropped photo, and expects a new family with Hanako as admin and
 * its child. The second test stores an expired token so that the server refuses. It then expects
 * the message toast, a start button that is still enabled and no new family.
 */
package me.compath.kiddy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import me.compath.kiddy.AppTestCase;
import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.ui.activity.CreateFamilyActivity_;
import me.compath.kiddy.apps.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubs.api.ApiState;

/** J38: create another family diary with its first child, which then becomes current. */
public class CreateFamilyTest extends AppTestCase {

    /** Each test starts as a new process would: no subscribers or family context left by another. */
    @Before
    public void newProcess() throws Exception {
        HomeScreen.newProcess();
    }

    @Test
    public void createdFamilyWithItsChildBecomesCurrent() throws Exception {
        ApiState s = server();
        // createUser also gives Hanako a family of her own, so the counts below expect two
        // families after creating and one after a refusal.
        ApiState.User hanako = s.createUser("j38-hanako@example.com", "secret", "Hanako");
        Photos.signIn(hanako);
        // setup() takes the activity through create, start and resume, so its views exist and can
        // be read at once.
        CreateFamilyActivity_ create = Robolectric.buildActivity(CreateFamilyActivity_.class).setup().get();
        assertFalse(create.getSupportActionBar().isShowing());

        View start = create.findViewById(R.id.startup_signup_button_start);
        waitFor("the start button off without a name", () -> !start.isEnabled());
        ((EditText) create.findViewById(R.id.startup_signup_input_name)).setText("Momo");
        // The girl button sets the gender that the server later reports as 1, checked on
        // momo.gender.
        create.findViewById(R.id.startup_signup_button_girl).performClick();
        create.findViewById(R.id.startup_signup_image_photo).performClick();
        // Picks and crops a 600x800 red JPEG, so that the child is created with a photo that
        // s.image(momo.photo) can find.
        Photos.pickAndCrop(create, Photos.jpeg("j38.jpg", 600, 800, Color.RED));
        waitFor("the start button", start::isEnabled);
        start.performClick();
        // The server checks below run only once the screen has closed itself after the request.
        waitFor("the screen to close", create::isFinishing);

        List<ApiState.Family> families = s.familiesOf(hanako.id);
        assertEquals(2, families.size());
        // The new family is the second in the list, after the one createUser made.
        ApiState.Family created = families.get(1);
        assertEquals("admin", s.member(created.id, hanako.id).role);
        ApiState.Child momo = s.children(created.id).get(0);
        assertEquals("Momo", momo.display_name);
        assertEquals(1, momo.gender);
        assertNotNull(s.image(momo.photo));
        // The family counts as current only when both the stored preference and the in-memory
        // FamilyContext point at it.
        assertEquals(created.id, PreferenceUtils.getFamilyId());
        assertEquals(created.id, FamilyContext.getInstance().getCurrentFamilyObject().getFamily().getId());
    }

    @Test
    public void refusedCreationShowsTheServersMessageAndAllowsRetry() throws Exception {
        ApiState s = server();
        ApiState.User hanako = s.createUser("j38-expired@example.com", "secret", "Hanako");
        Photos.signIn(hanako);
        // The login has run out on the server.
        PreferenceUtils.putString("authToken", "expired");
        CreateFamilyActivity_ create = Robolectric.buildActivity(CreateFamilyActivity_.class).setup().get();

        ((EditText) create.findViewById(R.id.startup_signup_input_name)).setText("Momo");
        View start = create.findViewById(R.id.startup_signup_button_start);
        waitFor("the start button", start::isEnabled);
        start.performClick();
        waitFor("the message", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("ログインしてください", ShadowToast.getTextOfLatestToast());
        // The enabled button and the open screen let the user retry, and the count of one shows
        // that nothing was created.
        assertTrue(start.isEnabled());
        assertFalse(create.isFinishing());
        assertEquals(1, s.familiesOf(hanako.id).size());
    }
}
