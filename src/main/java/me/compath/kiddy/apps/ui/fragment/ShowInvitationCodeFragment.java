/*
 * Shows the current family's invitation code and lets the user copy it to the clipboard or send it
 * through another app. The code is read from the shared FamilyContext right after the views are
 * bound when FamilyContext.refresh() returns true, or later when the event bus delivers a LOADED
 * CurrentFamilyEvent. The copy and send actions both use the stored invitationCode field, so they
 * act on whatever value the last display step read.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.BaseEvent;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.util.IntentUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_show_invitation_code)
public class ShowInvitationCodeFragment extends BaseFragment {

    /**
     * Name of this class.
     */
    private static final String TAG = ShowInvitationCodeFragment.class.getCanonicalName();

    /**
     * Code last shown on screen; stays null until afterCurrentFamilyObjectLoaded() has run.
     */
    private String invitationCode;

    @ViewById(R.id.invitation_code_text)
    protected TextView invitationCodeText;

    /**
     * Creates a new instance of this fragment.
     *
     * @return an instance of this class.
     */
    public static ShowInvitationCodeFragment getInstance() {
        return new ShowInvitationCodeFragment_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Listen to results
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Unregistering pairs with the registration in onCreate, so the bus stops calling onEvent
        // on a destroyed fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Refreshes the screen elements.
     */
    @AfterViews
    protected void afterViews() {
        activity.getSupportActionBar().setTitle(activity.getString(R.string.show_invite_code_title));
        // When refresh() returns false, the code is filled in later by onEvent once the family
        // load event arrives.
        if (FamilyContext.refresh()){
            afterCurrentFamilyObjectLoaded();
        }
    }

    private void afterCurrentFamilyObjectLoaded() {
        // Show the invitation code of the current family
        invitationCode = FamilyContext.getInstance().getCurrentFamilyObject().getFamily().getInvitationCode();
        invitationCodeText.setText(invitationCode);
    }

    @Click(R.id.invitation_code_copy)
    protected void copyInvitationCode() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
        // The first argument is only the clip's label; the copied text is invitationCode.
        ClipData clip = ClipData.newPlainText("KiDDY invitation code", invitationCode);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(activity, activity.getString(R.string.show_invite_code_copied), Toast.LENGTH_SHORT).show();
    }

    @Click(R.id.invitation_code_send)
    protected void sendInvite() {
        String familyName = FamilyContext.getInstance().getCurrentFamilyObject().getFamilyName();
        // Each format string receives one value: the family name for the title and the code for
        // the message.
        String title = String.format(activity.getString(R.string.show_invite_code_invite_title_format), familyName);
        String message = String.format(activity.getString(R.string.show_invite_code_invite_message_format), invitationCode);
        IntentUtils.send(activity, null, title, message);
    }

    public void onEvent(FamilyContext.CurrentFamilyEvent event) {
        // Only LOADED events are handled; other CurrentFamilyEvent types are ignored.
        if (event.getType() == BaseEvent.EventType.LOADED) {
            afterCurrentFamilyObjectLoaded();
        }
    }

}
