/*
 * Hosts account creation. start() puts an account type and a user into the intent,
 * AndroidAnnotations injects them into the matching @Extra fields, and afterViews passes both to
 * NewAccountFragment.newInstance, whose result is shown in the container.
 */
package me.compath.kiddy.apps.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.model.User;
import me.compath.kiddy.apps.ui.fragment.NewAccountFragment;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

@EActivity(R.layout.activity_new_account)
public class NewAccountActivity extends BaseActivity {

    @SuppressWarnings("unused")
    private static final String TAG = NewAccountActivity.class.getCanonicalName();

    @App
    protected KiddyApplication application;

    @Extra("user")
    protected User user;

    @Extra("accountType")
    protected NewAccountFragment.AccountType accountType;

    public static void start(Context context, NewAccountFragment.AccountType accountType, User user) {
        Intent i = new Intent(context, NewAccountActivity_.class);
        // The keys must match the @Extra names "accountType" and "user"; whatever the caller
        // passes, including null, is what the fragment receives.
        i.putExtra("accountType", accountType);
        i.putExtra("user", user);
        context.startActivity(i);
    }

    @AfterViews
    protected void afterViews() {
        // A new fragment is built on every afterViews run, so a recreated activity gets one from
        // the current extras.
        Fragment fragment = NewAccountFragment.newInstance(accountType, user);
        UiUtils.showFragment(this, R.id.new_account_fragment_container, fragment, null, false);
    }

}
