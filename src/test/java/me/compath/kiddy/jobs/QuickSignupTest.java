package me.compath.kiddy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageButton;

import java.io.File;
import java.util.List;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.constant.Constant;
import me.compath.kiddy.apps.ui.activity.MainActivity_;
import me.compath.kiddy.apps.ui.activity.StartupActivity_;
import me.compath.kiddy.apps.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.api.ApiState;

/** J08: quick sign-up with the first child, then the new family's diary. */
public class QuickSignupTest extends OnboardingTestCase {

    @Test
    public void signUpWithFirstChildOpensNewFamilysDiary() throws Exception {
        StartupActivity_ startup = welcome();
        click(startup, R.id.startup_selection_button_signup);
        View start = startup.findViewById(R.id.startup_signup_button_start);
        assertFalse(start.isEnabled());
        Spanned terms = (Spanned) field(startup, R.id.startup_signup_text_terms).getText();
        // The terms text must carry at least two URL spans, terms first and privacy second; with
        // fewer, links[1] throws instead of the assertion failing.
        URLSpan[] links = terms.getSpans(0, terms.length(), URLSpan.class);
        assertEquals(List.of(Constant.URL + "/web/terms", Constant.URL + "/web/privacy"),
                List.of(links[0].getURL(), links[1].getURL()));
        type(startup, R.id.startup_signup_input_name, "Taro");
        assertTrue(start.isEnabled());
        click(startup, R.id.startup_signup_button_girl);
        // The girl choice shows signup_thumbnail2, while the boy choice shows signup_thumbnail
        // (second test).
        assertEquals(R.drawable.signup_thumbnail2, drawableRes(startup));

        pickAndCrop(startup, R.id.startup_signup_image_photo, photo(startup, "taro.jpg", Color.BLUE));
        // A cropped photo hides the balloon hint; when the crop fails, the second test finds it
        // still visible.
        assertEquals(View.GONE, startup.findViewById(R.id.startup_signup_image_balloon).getVisibility());

        click(startup, R.id.startup_signup_button_start);
        MainActivity_ main = next(startup, MainActivity_.class);
        // Sign-up finishes the startup screen, so going back from the diary does not return to the
        // form.
        assertTrue(startup.isFinishing());
        assertTrue(PreferenceUtils.isV2TutorialDone());

        ApiState.User user = server().user(PreferenceUtils.getUserId());
        // The new user must be the admin of the first family the server lists for them.
        ApiState.Family family = server().familiesOf(user.id).get(0);
        assertEquals("admin", server().member(family.id, user.id).role);
        List<ApiState.Child> children = server().children(family.id);
        assertEquals(1, children.size());
        assertEquals("Taro", children.get(0).display_name);
        // The girl button pressed above reaches the server as gender 1.
        assertEquals(1, children.get(0).gender);
        assertNotNull(server().image(children.get(0).photo));
        // The action bar title is the diary name formatted with the first child's name.
        assertEquals(main.getString(R.string.format_family_dialy_name, "Taro"), main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void boyPlaceholderAndUnreadablePhotoShowsCropError() throws Exception {
        StartupActivity_ startup = welcome();
        click(startup, R.id.startup_selection_button_signup);
        click(startup, R.id.startup_signup_button_girl);
        // Pressing girl and then boy shows that the last choice wins and brings back the boy
        // placeholder.
        click(startup, R.id.startup_signup_button_boy);
        assertEquals(R.drawable.signup_thumbnail, drawableRes(startup));

        // The picker hands over a file that is gone by the time the crop screen reads it.
        Uri gone = Uri.fromFile(new File(startup.getCacheDir(), "deleted.jpg"));
        pickAndCrop(startup, R.id.startup_signup_image_photo, gone);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("deleted.jpg"));
        assertEquals(View.VISIBLE, startup.findViewById(R.id.startup_signup_image_balloon).getVisibility());
        // No activity is started, so after a failed crop the user stays on the form.
        assertNull(shadowOf(startup).getNextStartedActivity());
    }

    private static int drawableRes(StartupActivity_ startup) {
        ImageButton photo = startup.findViewById(R.id.startup_signup_image_photo);
        // The shadow drawable remembers the resource id it was loaded from, so it can be compared
        // with R.drawable ids.
        return shadowOf(photo.getDrawable()).getCreatedFromResId();
    }
}
