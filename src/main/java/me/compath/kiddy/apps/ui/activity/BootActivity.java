/*
 * Launch screen that decides where the user goes first. When the intent extras open a
 * notification, it just finishes. Otherwise a user who is not logged in is sent to the startup
 * flow, and a logged-in user has their own data loaded through FamilyContext. The user and
 * current-family LOADED events arrive over the EventBus, and once both loads have succeeded it
 * opens either the tutorial or the main screen and finishes.
 */
package me.compath.kiddy.apps.ui.activity;

import android.os.Bundle;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import me.compath.kiddy.apps.firebase.MessagingService;
import me.compath.kiddy.apps.model.BaseEvent;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.model.User;
import me.compath.kiddy.apps.util.PreferenceUtils;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.NoTitle;
import org.apache.commons.lang3.StringUtils;

@EActivity
@NoTitle
public class BootActivity extends BaseActivity {

    private static final String TAG = BootActivity.class.getCanonicalName();

    private boolean isLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before anything calls loadSelf, so LOADED events raised by that load are not
        // missed.
        EventBus.getDefault().register(this);

        super.onCreate(savedInstanceState);

        if (MessagingService.openNotification(this, getIntent().getExtras())) {
            finish();
        } else {
            if (StringUtils.isEmpty(PreferenceUtils.getEmail())) {
                // With no stored email, the v2 account is marked as verified before the login
                // check.
                PreferenceUtils.setV2AccountVerify(true);
            }
            if (!PreferenceUtils.isLogined()) {
                StartupActivity.start(this);
                finish();
            } else {
                // Set before loadSelf so that activityTransition accepts the events this load
                // produces.
                isLoading = true;
                FamilyContext.getInstance().loadSelf();
            }
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * ロードが完了したら画面遷移する
     */
    private void activityTransition(FamilyContext fc) {
        // Both user and family events call this in any order, so both load statuses are checked.
        // For example, a user event arriving first while the family is still loading does nothing,
        // and the later family event then moves on. isLoading keeps a second successful event from
        // starting another screen.
        if (isLoading && fc.getCurrentFamilyLoadStatus().isSuccess() && fc.getCurrentUserLoadStatus().isSuccess()) {
            isLoading = false;
            User currentUser = fc.getCurrentUser();
            if (!PreferenceUtils.isV2TutorialDone()) {
                TutorialActivity.start(BootActivity.this);
            } else if (StringUtils.isNotEmpty(currentUser.getEmail()) && StringUtils.isEmpty(currentUser.getDisplayName())) {
                TutorialActivity.start(BootActivity.this);
            } else {
                MainActivity.start(BootActivity.this);
            }
            finish();
        }
    }

    /**
     * ユーザーのロード時
     * @param event
     */
    public void onEvent(FamilyContext.CurrentUserEvent event) {
        if (event.getType() == BaseEvent.EventType.LOADED) {
            if (event.isSuccess()) {
                activityTransition(event.getSource());
            } else {
                // On a failed load only a toast is shown: isLoading stays true and the activity
                // stays open.
                Toast.makeText(BootActivity.this, event.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 現在の家族のロード時
     * @param event
     */
    public void onEvent(FamilyContext.CurrentFamilyEvent event) {
        if (event.getType() == BaseEvent.EventType.LOADED) {
            if (event.isSuccess()) {
                activityTransition(event.getSource());
            } else {
                Toast.makeText(BootActivity.this, event.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
