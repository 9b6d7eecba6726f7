/*
 * Shows a single child, either in a read-only fragment or an edit fragment, chosen by the mode
 * extra. A restored flag is saved with the instance state. After the activity is recreated this
 * flag stops afterViews from adding a fragment again, leaving the one the fragment manager
 * restores.
 */
package me.compath.kiddy.apps.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.model.Child;
import me.compath.kiddy.apps.ui.fragment.ChildEditFragment;
import me.compath.kiddy.apps.ui.fragment.ChildFragment;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

@EActivity(R.layout.activity_child)
public class ChildActivity extends BaseActivity {

    private static final String TAG = ChildActivity.class.getCanonicalName();

    /**
     * Hides BaseActivity's field of the same name. Only code in this class reads this injected
     * copy, while the inherited methods use their own.
     */
    @App protected KiddyApplication application;

    @Extra("mode")
    protected String mode;

    @Extra("child")
    protected Child child;

    /** 状態が復元されたか */
    private boolean restored;

    public static void start(Context context, Child child, String mode) {
        Intent intent = new Intent(context, ChildActivity_.class);
        intent.putExtra("child", child);
        intent.putExtra("mode" , mode);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restored = UiUtils.restoreStateBoolean(savedInstanceState, "restored", false);
    }

    @AfterViews
    protected void afterViews() {
        if (!restored) {
            // Only the exact string "edit" selects the edit form. Any other value, including a
            // null mode, shows the view fragment.
            if ("edit".equals(mode)) {
                showEdit(child);
            } else {
                showView(child);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("restored", true);
    }

    public void showView(Child child) {
        UiUtils.showFragment(this, R.id.child_fragment_container, ChildFragment.getInstance(child), "child", false);
    }

    public void showEdit(Child child) {
        UiUtils.showFragment(this, R.id.child_fragment_container, ChildEditFragment.getInstance(child), null, false);
    }
}
