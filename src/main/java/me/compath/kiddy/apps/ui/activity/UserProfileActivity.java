/*
 * Opens a user's profile screen and picks which fragment to show in it. start passes the user as
 * the "user" extra, which the generated subclass injects into the user field before afterViews
 * runs. An admin looking at another family member gets the role-management fragment. Anyone else,
 * including an admin looking at themselves, gets the read-only profile fragment, and both go into
 * the same container.
 */
package me.compath.kiddy.apps.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.model.User;
import me.compath.kiddy.apps.ui.fragment.ManageUserRoleFragment;
import me.compath.kiddy.apps.ui.fragment.UserProfileFragment;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

@EActivity(R.layout.activity_user_profile)
public class UserProfileActivity extends BaseActivity {

    private static final String TAG = UserProfileActivity.class.getCanonicalName();

    @App
    protected KiddyApplication application;

    @Extra("user")
    protected User user;

    public static void start(Context context, User user) {
        // Targets the generated UserProfileActivity_ subclass, which performs the extra and
        // application injection; the key must match the @Extra name.
        Intent intent = new Intent(context, UserProfileActivity_.class);
        intent.putExtra("user", user);
        context.startActivity(intent);
    }

    @AfterViews
    protected void afterViews() {

        if (FamilyContext.getInstance().isCurrentUserAdmin()) {
            if (user.getId() != FamilyContext.getInstance().getCurrentUser().getId()) {
                manageUserRole(user);
                // Returning here keeps the profile fragment from replacing the role screen.
                return;
            }
        }

        showProfile(user);
    }

    public void showProfile(User user) {

        Fragment fragment = UserProfileFragment.getInstance(user);
        UiUtils.showFragment(this, R.id.user_profile_fragment_container, fragment, null, false);

    }

    public void manageUserRole(User user) {

        Fragment fragment = ManageUserRoleFragment.getInstance(user);
        UiUtils.showFragment(this, R.id.user_profile_fragment_container, fragment, null, false);

    }

}
