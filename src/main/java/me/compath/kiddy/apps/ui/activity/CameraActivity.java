/*
 * Hosts CameraFragment in the post container once the layout is inflated, and tracks a Mixpanel
 * camera-start event on each creation.
 */
package me.compath.kiddy.apps.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Calendar;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.ui.fragment.CameraFragment;
import me.compath.kiddy.apps.util.UiUtils;
import me.compath.kiddy.apps.util.service.MixpanelUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

@EActivity(R.layout.activity_camera)
public class CameraActivity extends BaseActivity {

    private static final String TAG = CameraActivity.class.getCanonicalName();

    /**
     * start() sets neither the path nor the date extra, so both stay unset when the activity is
     * launched through it.
     */
    @Extra("path")
    protected String path;

    @Extra("date")
    protected Calendar date;

    public static void start(Context context) {
        Intent intent = new Intent(context, CameraActivity_.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MixpanelUtils.track("Camera - Start");
    }

    @AfterViews
    protected void afterViews() {
        // Runs from afterViews, which has no saved-state check, so it executes on every creation
        // of the activity.
        UiUtils.showFragment(this, R.id.post_fragment_container, CameraFragment.getInstance(), null, false);
    }
}
