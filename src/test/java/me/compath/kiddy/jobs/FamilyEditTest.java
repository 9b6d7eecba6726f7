/*
 * Drives the family editor, which opens from the members overview of FamilyDiaryActivity_, against
 * the in-memory server state returned by server(). The tests cover renaming with a newly cropped
 * photo, a blank name, saves and deletes the server refuses after the user's role changes under
 * her, deleting a family, and a family load that arrives while the editor covers the overview.
 * Each test seeds users, families and members in ApiState, signs in through Photos and opens the
 * editor with openEditor. It then acts through views and the options menu, polls with waitFor
 * until the UI settles, and checks both the screen and the server's records.
 */
package me.compath.kiddy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import me.compath.kiddy.AppTestCase;
import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.BaseEvent;
import me.compath.kiddy.apps.model.Family;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.ui.activity.FamilyDiaryActivity_;
import me.compath.kiddy.apps.ui.widget.LabeledEditText;
import me.compath.kiddy.apps.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.api.ApiState;

/** J42 rename the family or change its photo, J43 delete a family. */
public class FamilyEditTest extends AppTestCase {

    /** Each test starts as a new process would: no subscribers or family context left by another. */
    @Before
    public void newProcess() throws Exception {
        HomeScreen.newProcess();
    }

    @Test
    public void adminRenamesFamilyAndChangesItsPhoto() throws Exception {
        ApiState s = server();
        ApiState.User admin = s.createUser("j42-admin@example.com", "secret", "Hanako");
        long fid = admin.family_id;
        s.addChild(fid, "Taro", 0, null);
        Photos.signIn(admin);
        ActivityController<FamilyDiaryActivity_> screen = Robolectric.buildActivity(FamilyDiaryActivity_.class).setup();
        FamilyDiaryActivity_ diary = openEditor(screen);

        assertEquals(diary.getString(R.string.family_edit_title), diary.getSupportActionBar().getTitle());
        EditText name = nameInput(diary);
        // The editor prefills the name with format_family_dialy_name built from the name of the
        // child added above.
        assertEquals(diary.getString(R.string.format_family_dialy_name, "Taro"), name.getText().toString());
        // The name typed before leaving for the photo stays when the crop comes back.
        name.setText("  Yamada ");
        diary.findViewById(R.id.family_image_photo).performClick();
        // Pausing before the pick and resuming after it repeats the lifecycle of leaving for the
        // picker and crop screens, so the check below proves the typed name survives that round
        // trip.
        screen.pause();
        Photos.pickAndCrop(diary, Photos.jpeg("j42.jpg", 800, 600, Color.BLUE));
        screen.resume();
        // Runs the main-thread work posted by the crop result and resume before the input is read.
        ShadowLooper.idleMainLooper();
        assertEquals("  Yamada ", name.getText().toString());
        diary.findViewById(R.id.family_edit_post).performClick();

        // The editor closes back to the overview, so the header has to exist before it is read.
        // The spaces typed above must be trimmed there.
        waitFor("the overview", () -> diary.findViewById(R.id.family_diary_member_header_family_name) != null
                && "Yamada".equals(text(diary, R.id.family_diary_member_header_family_name)));
        // The server stores the trimmed name, and the family's icon points at a stored image.
        assertEquals("Yamada", s.family(fid).display_name);
        assertNotNull(s.image(s.family(fid).icon));
    }

    @Test
    public void blankNameOrRefusedSaveKeepsTheEditor() throws Exception {
        ApiState s = server();
        ApiState.User admin = s.createUser("j42-blank@example.com", "secret", "Hanako");
        long fid = admin.family_id;
        Photos.member(fid, "j42-boss@example.com", "Boss", "admin");
        Photos.signIn(admin);
        FamilyDiaryActivity_ diary = openEditor();

        // A name of only spaces counts as empty. The toast is read after only idling the main
        // looper, with no wait for a server reply.
        nameInput(diary).setText("   ");
        diary.findViewById(R.id.family_edit_post).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(diary.getString(R.string.family_edit_empty_display_name), ShadowToast.getTextOfLatestToast());

        // Another admin makes her a poster while the editor is open.
        s.member(fid, admin.id).role = "can_post";
        nameInput(diary).setText("Yamada");
        diary.findViewById(R.id.family_edit_post).performClick();
        // Two toasts: the empty-name one and then the server's refusal.
        waitFor("the message", () -> ShadowToast.shownToastCount() == 2);
        assertEquals("管理者の権限がありません", ShadowToast.getTextOfLatestToast());
        // The name is still null, so neither attempt changed the stored family.
        assertNull(s.family(fid).display_name);
        // After the refusal the save button is enabled again, so the user can retry.
        assertTrue(diary.findViewById(R.id.family_edit_post).isEnabled());
    }

    @Test
    public void adminDeletesFamilyAndAnotherBecomesCurrent() throws Exception {
        ApiState s = server();
        ApiState.User admin = s.createUser("j43-admin@example.com", "secret", "Hanako");
        long other = s.createUser("j43-papa@example.com", "secret", "Papa").family_id;
        // The user also joins the second family as admin, and signs in below with that family
        // current, so the editor edits it and not her own.
        s.addMember(other, admin.id, "admin");
        Photos.signIn(admin, other);
        FamilyDiaryActivity_ diary = openEditor();

        AlertDialog confirm = deleteFamily(diary);
        assertEquals(diary.getString(R.string.family_edit_delete_confirm_message),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the screen to close", diary::isFinishing);

        // The deleted family is gone on the server. Both the stored preference and the in-memory
        // family context fall back to the user's own family.
        assertNull(s.family(other));
        assertEquals(admin.family_id, PreferenceUtils.getFamilyId());
        assertEquals(admin.family_id, FamilyContext.getInstance().getCurrentFamilyObject().getFamily().getId());
    }

    @Test
    public void refusedDeleteShowsTheServersMessage() throws Exception {
        ApiState s = server();
        ApiState.User admin = s.createUser("j43-refused@example.com", "secret", "Hanako");
        long fid = admin.family_id;
        Photos.member(fid, "j43-boss@example.com", "Boss", "admin");
        Photos.signIn(admin);
        FamilyDiaryActivity_ diary = openEditor();
        // The role drops only after the editor is open, so the delete item is still offered and
        // only the server refuses.
        s.member(fid, admin.id).role = "can_view";

        deleteFamily(diary).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the message", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("管理者の権限がありません", ShadowToast.getTextOfLatestToast());
        assertNotNull(s.family(fid));
        assertFalse(diary.isFinishing());
        // After the refusal the confirmation is closed or was never kept.
        assertTrue(ShadowAlertDialog.getLatestDialog() == null || !ShadowAlertDialog.getLatestDialog().isShowing());
        assertTrue(diary.findViewById(R.id.family_edit_post).isEnabled());
    }

    /** Counts the family loads that came back. */
    public static class FamilyLoads {
        /**
         * The waitFor condition reads this while onEvent raises it. Only successful LOADED events
         * count.
         */
        volatile int count;

        /**
         * EventBus delivers to this method by its name, once the object is registered.
         */
        public void onEvent(Family.Event event) {
            if (event.getType() == BaseEvent.EventType.LOADED && event.isSuccess()) {
                count++;
            }
        }
    }

    @Test
    public void familyLoadWhileTheEditorIsUpReachesTheOverviewBelow() throws Exception {
        ApiState s = server();
        ApiState.User admin = s.createUser("j42-load@example.com", "secret", "Hanako");
        long fid = admin.family_id;
        s.addChild(fid, "Taro", 0, null);
        Photos.signIn(admin);
        FamilyDiaryActivity_ diary = openEditor();

        // The overview below stays subscribed, so the family's next load reaches it too.
        s.family(fid).display_name = "Yamada";
        FamilyLoads loads = new FamilyLoads();
        EventBus.getDefault().register(loads);
        // Starts a reload of the current family. The server name changed just above, so the load
        // carries the new name.
        Family.getFamily(false);
        waitFor("the family load", () -> loads.count > 0);
        ShadowLooper.idleMainLooper();

        // Back closes the editor. The overview must already show the name from the load it got
        // while covered.
        diary.onBackPressed();
        waitFor("the overview", () -> diary.findViewById(R.id.family_diary_member_header_family_name) != null
                && "Yamada".equals(text(diary, R.id.family_diary_member_header_family_name)));
    }

    private static FamilyDiaryActivity_ openEditor() throws Exception {
        return openEditor(Robolectric.buildActivity(FamilyDiaryActivity_.class).setup());
    }

    /** The members overview, then a tap on the family photo in its header. */
    private static FamilyDiaryActivity_ openEditor(ActivityController<FamilyDiaryActivity_> screen) throws Exception {
        FamilyDiaryActivity_ diary = screen.get();
        // Waits for the header because the overview fills it in asynchronously after setup.
        waitFor("the header", () -> diary.findViewById(R.id.family_diary_member_header_photo) != null);
        diary.findViewById(R.id.family_diary_member_header_photo).performClick();
        // The name input exists only once the editor has replaced the overview's content.
        waitFor("the editor", () -> diary.findViewById(R.id.enter_family_name_input) != null);
        return diary;
    }

    /** Chooses the editor's delete item in the action bar; returns the confirmation. */
    private static AlertDialog deleteFamily(FamilyDiaryActivity_ diary) {
        Menu menu = shadowOf(diary).getOptionsMenu();
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++) {
            // Finds the item by its title. If no item matches, item stays null; if several match,
            // the last one wins.
            if ("DeleteFamily".equals(menu.getItem(i).getTitle())) {
                item = menu.getItem(i);
            }
        }
        // Dispatches the item as a selection from the options panel, the same path a tap in the
        // action bar takes.
        diary.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static EditText nameInput(FamilyDiaryActivity_ diary) {
        // LabeledEditText wraps the real EditText, which holds the typed text.
        return ((LabeledEditText) diary.findViewById(R.id.enter_family_name_input)).getInputView();
    }

    private static String text(FamilyDiaryActivity_ activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
