/*
 * Shows notification settings once the current user and family have both loaded. afterViews calls
 * FamilyContext.refresh() and, when that returns true, tries to show the fragment at once. The
 * EventBus handlers try again whenever a user or family load event reports success, and show a
 * toast with the event's message on failure. Each attempt checks both load statuses, so the
 * fragment appears only once both have succeeded.
 */
package me.compath.kiddy.apps.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.BaseEvent;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.ui.fragment.NotificationSettingFragment;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_notification_setting)
public class NotificationSettingActivity extends BaseActivity {

    @SuppressWarnings("unused")
    private static final String TAG = NotificationSettingActivity.class.getCanonicalName();

    private FamilyContext.FamilyObject familyObject;

    public static void start(Context context) {
        Intent i = new Intent(context, NotificationSettingActivity_.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration in onCreate is undone in onDestroy, so load events that arrive between
        // those points reach the handlers below.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @AfterViews
    protected void afterViews() {
        if (FamilyContext.refresh()) {
            showNotificationSettingFragment();
        }
    }

    private void showNotificationSettingFragment() {
        FamilyContext fc = FamilyContext.getInstance();
        // Both statuses must report success. A success event for one alone does nothing while the
        // other is still pending or has failed.
        if (fc.getCurrentUserLoadStatus().isSuccess() && fc.getCurrentFamilyLoadStatus().isSuccess()) {
            Fragment fragment = NotificationSettingFragment.getInstance(fc);
            UiUtils.showFragment(this, R.id.notification_setting_fragment_container, fragment, null, false);
        }
    }

    /**
     * EventBus calls this through its onEvent name and parameter type; events whose type is not
     * LOADED are ignored.
     */
    public void onEvent(FamilyContext.CurrentUserEvent ev) {
        if (ev.getType() == BaseEvent.EventType.LOADED) {
            if (ev.isSuccess()) {
                showNotificationSettingFragment();
            } else {
                Toast.makeText(this, ev.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * This mirrors the user handler, so whichever load finishes last is the one that shows the
     * fragment.
     */
    public void onEvent(FamilyContext.CurrentFamilyEvent ev) {
        if (ev.getType() == BaseEvent.EventType.LOADED) {
            if (ev.isSuccess()) {
                showNotificationSettingFragment();
            } else {
                Toast.makeText(this, ev.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

}
