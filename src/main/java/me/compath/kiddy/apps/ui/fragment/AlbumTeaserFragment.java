/*
 * Runs the photobook pre-order campaign screen. A send button shares an invitation message and
 * marks the current family as having sent it. After that, or once the campaign has ended, the
 * button is replaced by a done label or an expired label. The button's first state comes from a
 * family flag read in afterViews. The campaign check runs again after the current family is
 * loaded, either directly from onResume or from the LOADED event.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.BaseEvent;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.model.FamilyContext.FamilyObject;
import me.compath.kiddy.apps.util.IntentUtils;
import me.compath.kiddy.apps.util.PreferenceUtils;
import me.compath.kiddy.apps.util.service.MixpanelUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_album_teaser)
public class AlbumTeaserFragment extends BaseFragment {
    private static final String TAG = AlbumTeaserFragment.class.getCanonicalName();

    @ViewById(R.id.photobook_teaser_label_done)
    protected TextView labelDone;

    @ViewById(R.id.photobook_teaser_label_expired)
    protected TextView labelExpired;

    @ViewById(R.id.photobook_teaser_button_send)
    protected Button buttonSend;

    public static AlbumTeaserFragment getInstance() {
        return new AlbumTeaserFragment_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle(R.string.photobook_teaser_title);
        // Registered until onDestroy, so the LOADED event that onResume waits for arrives.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // When refresh() returns true, the post-load step runs right away. Otherwise it waits for
        // the LOADED event.
        if (FamilyContext.refresh()) {
            afterCurrentFamilyObjectLoaded();
        }
    }

    @AfterViews
    protected void afterViews() {

        FamilyObject family = FamilyContext.getInstance().getCurrentFamilyObject();

        // This flag records that the current family has already sent the invitation, so the button
        // stays hidden on later visits.
        boolean sent = family.getFamily().getFlag("photobook_preorder_campaign");

        if (sent) {
            hideButton();
        }
    }

    @Click(R.id.photobook_teaser_button_send)
    protected void clickSend() {
        IntentUtils.send(
            activity, null,
            getString(R.string.account_invite_title),
            getString(R.string.photobook_send_message));
        MixpanelUtils.track("KiDDY Album - Tell Friendt");

        // Setting the flag here makes afterViews hide the button the next time the screen is
        // built.
        FamilyContext
            .getInstance().getCurrentFamilyObject().getFamily()
            .setFlag("photobook_preorder_campaign", true);

        hideButton();
    }

    /**
     * The label depends only on whether the campaign is still running, so a family that sent the
     * invitation after the campaign ended sees the expired label.
     */
    private void hideButton() {
        if (!PreferenceUtils.isInPhotobookCampaign()) {
            labelExpired.setVisibility(View.VISIBLE);
        } else {
            labelDone.setVisibility(View.VISIBLE);
        }

        buttonSend.setVisibility(View.GONE);
    }

    private void afterCurrentFamilyObjectLoaded() {
        // This replaces the teaser title set in onCreate.
        getActivity().setTitle(R.string.card_title);

        // A family that never sent the invitation still loses the button once the campaign is
        // over.
        if (!PreferenceUtils.isInPhotobookCampaign()) {
            hideButton();
        }
    }

    /**
     * EventBus calls this for family events, and only LOADED events are acted on.
     */
    public void onEvent(FamilyContext.CurrentFamilyEvent event) {
        if (event.getType() == BaseEvent.EventType.LOADED) {
            afterCurrentFamilyObjectLoaded();
        }
    }
}
