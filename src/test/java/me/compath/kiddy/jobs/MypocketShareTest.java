/*
 * Tests the album share settings screen against the stub server once MypocketFixtures.logIn has
 * stored a Mypocket login. Turning sharing on makes the server's tag shared and fills the pass
 * phrase and key fields, which enables the mail button. Turning it off goes through a confirmation
 * dialog: the negative button or a cancel leaves sharing on. The tests poll on the radio group's
 * checked id and the mail button's enabled state, and they check the server's Tag object directly,
 * since the screen's requests change it after it was fetched.
 */
package me.compath.kiddy.jobs;

import static me.compath.kiddy.jobs.MypocketFixtures.ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.RadioGroup;
import android.widget.TextView;

import me.compath.kiddy.AppTestCase;
import me.compath.kiddy.R;
import me.compath.kiddy.apps.ui.activity.MypocketShareSettingActivity_;
import me.compath.kiddy.apps.ui.activity.MypocketTopMenuActivity_;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.mypocket.MypocketServer;

/** J63 share the album: share on shows and mails the pass phrase and key; share off asks first. */
public class MypocketShareTest extends AppTestCase {

    @Test
    public void shareOnShowsPassPhraseAndKeyAndMailsThem() throws Exception {
        // The returned server is the one the login was stored against, so its tags can be
        // inspected.
        MypocketServer mp = MypocketFixtures.logIn();
        MypocketTopMenuActivity_ top = Robolectric.buildActivity(MypocketTopMenuActivity_.class).setup().get();
        top.findViewById(R.id.mypocket_button_share).performClick();
        MypocketShareSettingActivity_ share = Robolectric.buildActivity(MypocketShareSettingActivity_.class,
                shadowOf(top).getNextStartedActivity()).setup().get();
        // Share off being checked means the first load finished and nothing is shared yet.
        waitFor("the share state", () -> checked(share) == R.id.mypocket_radio_share_off);
        assertEquals(share.getString(R.string.mypocket_title_share), share.getTitle());
        assertFalse(share.findViewById(R.id.mypocket_button_mail).isEnabled());
        // After that load the account's first tag is titled KiDDY and is not shared.
        MypocketServer.Tag tag = mp.getTags(ID).get(0);
        assertEquals("KiDDY", tag.title);
        assertFalse(tag.isShared());

        share.findViewById(R.id.mypocket_radio_share_on).performClick();
        // The mail button becoming enabled marks the end of the share-on request.
        waitFor("the pass phrase", () -> share.findViewById(R.id.mypocket_button_mail).isEnabled());
        assertTrue(tag.isShared());
        // The fields must show exactly the pass phrase and key the server set on the same tag
        // object.
        assertEquals(tag.passphrase, text(share, R.id.mypocket_text_share_phrase));
        assertEquals(tag.password, text(share, R.id.mypocket_text_share_key));

        share.findViewById(R.id.mypocket_button_mail).performClick();
        Intent mail = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/plain", mail.getType());
        assertEquals(share.getString(R.string.mypocket_share_mail_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail body is the formatted message string with the pass phrase and then the key as
        // its arguments.
        assertEquals(share.getString(R.string.mypocket_share_mail_message, tag.passphrase, tag.password),
                mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareOffAsksFirstAndServerErrorsAreShown() throws Exception {
        MypocketServer mp = MypocketFixtures.logIn();
        // A first screen turns sharing on, so the second screen starts from a tag that already
        // exists and is shared.
        MypocketShareSettingActivity_ first = Robolectric.buildActivity(MypocketShareSettingActivity_.class).setup().get();
        waitFor("the share state", () -> checked(first) == R.id.mypocket_radio_share_off);
        first.findViewById(R.id.mypocket_radio_share_on).performClick();
        MypocketServer.Tag tag = mp.getTags(ID).get(0);
        waitFor("sharing", tag::isShared);

        // Opened again, the existing tag is found and shown as shared.
        MypocketShareSettingActivity_ share = Robolectric.buildActivity(MypocketShareSettingActivity_.class).setup().get();
        waitFor("the share state", () -> checked(share) == R.id.mypocket_radio_share_on);
        assertEquals(tag.passphrase, text(share, R.id.mypocket_text_share_phrase));
        // There is still only one tag, so the second load reused the tag instead of creating
        // another.
        assertEquals(1, mp.getTags(ID).size());

        share.findViewById(R.id.mypocket_radio_share_off).performClick();
        // Running the looper lets the click's dialog appear before it is fetched.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(share.getString(R.string.mypocket_dialog_message_share_off), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After the negative button the radio goes back to on, and the server tag stays shared.
        assertEquals(R.id.mypocket_radio_share_on, checked(share));
        assertTrue(tag.isShared());
        // Back cancels the same way.
        share.findViewById(R.id.mypocket_radio_share_off).performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.mypocket_radio_share_on, checked(share));

        share.findViewById(R.id.mypocket_radio_share_off).performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming sends the share-off request; the mail button turning disabled marks its end,
        // and both fields are cleared to empty.
        waitFor("sharing off", () -> !share.findViewById(R.id.mypocket_button_mail).isEnabled());
        assertFalse(tag.isShared());
        assertEquals("", text(share, R.id.mypocket_text_share_phrase));
        assertEquals("", text(share, R.id.mypocket_text_share_key));

        // The tag was removed on the service meanwhile: its error is shown.
        mp.getAccount(ID).tags.clear();
        share.findViewById(R.id.mypocket_radio_share_on).performClick();
        waitFor("the error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("MPRS0404E:tag not found", ShadowToast.getTextOfLatestToast());
        assertFalse(share.findViewById(R.id.mypocket_button_mail).isEnabled());
    }


    /**
     * Returns -1 while no radio button is checked.
     */
    private static int checked(MypocketShareSettingActivity_ share) {
        return ((RadioGroup) share.findViewById(R.id.mypocket_radio_group_share_setting)).getCheckedRadioButtonId();
    }

    /**
     * Reads the text a TextView shows as a String.
     */
    private static String text(MypocketShareSettingActivity_ share, int id) {
        return ((TextView) share.findViewById(id)).getText().toString();
    }
}
