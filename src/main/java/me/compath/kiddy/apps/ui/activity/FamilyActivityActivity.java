/*
 * Shows one family's activity feed with a bell button that turns that family's notifications on or
 * off. afterViews shows the list right away when FamilyContext.refresh() returns true. Otherwise
 * it waits for a successful CurrentFamilyEvent. Showing the list switches to the requested family,
 * caches its FamilyObject and repaints the bell. Menu creation and the family load can finish in
 * either order. update() paints only when both the button and familyObject exist, so whichever
 * finishes second makes the bell visible. Toggling asks for confirmation, sends the new setting to
 * the server, and changes the local flag only when the server call succeeds.
 */
package me.compath.kiddy.apps.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.command.CommandResponse;
import me.compath.kiddy.apps.command.FamiliesCommand;
import me.compath.kiddy.apps.model.BaseEvent;
import me.compath.kiddy.apps.model.Family;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.ui.fragment.FamilyActivityListFragment;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;

@EActivity(R.layout.activity_family_activity)
public class FamilyActivityActivity extends BaseActivity {

    private static final String TAG = FamilyActivityActivity.class.getCanonicalName();

    /**
     * A value of 0 or less leaves the current family unchanged.
     */
    @Extra("family")
    protected long familyId;

    /**
     * Null until the list is first shown. The bell stays hidden until then, so the click handler
     * only runs once this has been set.
     */
    private FamilyContext.FamilyObject familyObject;

    private LinearLayout actionMenu;

    private ImageButton notificationSwitchButton;

    public static void start(Context context, long familyId) {
        Intent intent = new Intent(context, FamilyActivityActivity_.class);
        intent.putExtra("family", familyId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
            showFamilyActivityListFragment();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.family_activity, menu);
        // The bell button lives in the action view of the menu's first item.
        actionMenu = (LinearLayout)MenuItemCompat.getActionView(menu.getItem(0));
        notificationSwitchButton = actionMenu.findViewById(R.id.notification_switch_button);
        // Hidden until update() has a family to show the state of.
        notificationSwitchButton.setVisibility(View.GONE);
        notificationSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Read once at click time, so the dialog message and the value sent on OK both
                // come from the same state.
                final boolean nowNotificationEnable = familyObject.getFamily().getNotificationEnable();

                String message;
                if (nowNotificationEnable) {
                    message = getString(R.string.family_activity_notification_turn_off_message);
                } else {
                    message = getString(R.string.family_activity_notification_turn_on_message);
                }
                new AlertDialog.Builder(FamilyActivityActivity.this)
                        .setMessage(message)
                        .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                final Family updateFamily = familyObject.getFamily();
                                // Example: with notifications on, the dialog asks to turn them off
                                // and false is sent. On success the flag becomes false and
                                // update() shows icon_bell_off.
                                final boolean updateNotificationEnable = !nowNotificationEnable;

                                FamiliesCommand.getInstance().updateNotificationSetting(
                                        updateFamily,
                                        !nowNotificationEnable,
                                        new FamiliesCommand.FamilyCallback() {
                                            @Override
                                            public void success(Family response) {
                                                // The local flag changes only after the server call
                                                // succeeds. On error nothing changes and the bell
                                                // keeps its old icon.
                                                updateFamily.setNotificationEnable(updateNotificationEnable);
                                                FamilyActivityActivity.this.update();
                                            }

                                            @Override
                                            public void error(CommandResponse response) {
                                            }
                                        }
                                );
                            }
                        })
                        .setNegativeButton(R.string.label_cancel, null)
                        .show();
            }
        });

        // Covers the case where the family finished loading before the menu existed.
        update();

        return true;
    }

    @UiThread
    protected void update() {
        if (notificationSwitchButton != null && familyObject != null) {
            notificationSwitchButton.setImageResource(familyObject.getFamily().getNotificationEnable() ? R.drawable.icon_bell_on : R.drawable.icon_bell_off);
            notificationSwitchButton.setVisibility(View.VISIBLE);
        }
    }

    private void showFamilyActivityListFragment() {
        if (familyId > 0) {
            // Switching here makes getCurrentFamilyObject below return the family named by the
            // extra.
            FamilyContext.getInstance().changeFamily(familyId);
        }
        familyObject = FamilyContext.getInstance().getCurrentFamilyObject();
        Fragment fragment = FamilyActivityListFragment.getInstance(familyObject);
        UiUtils.showFragment(this, R.id.family_activity_fragment_container, fragment, null, false);
        // Paints the bell if the menu already exists. Otherwise the update() at the end of
        // onCreateOptionsMenu does it.
        update();
    }

    public void onEvent(FamilyContext.CurrentFamilyEvent event) {
        if (event.getType() == BaseEvent.EventType.LOADED) {
            if (event.isSuccess()) {
                // Each successful load shows the list again and replaces the fragment in the
                // container.
                showFamilyActivityListFragment();
            } else {
                Toast.makeText(FamilyActivityActivity.this, event.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
