/*
 * Hosts the post editor, reached with a date and path and optionally a title and comment. onCreate
 * records an analytics event, keeps the soft keyboard hidden and registers for EventBus.
 * afterViews shows the editor when FamilyContext.refresh() returns true, and a successful family
 * load event shows it as well. showFragment picks the PostEditFragment factory by whether any
 * title or comment text was supplied.
 */
package me.compath.kiddy.apps.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.WindowManager;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.util.Calendar;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.BaseEvent;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.ui.fragment.PostEditFragment;
import me.compath.kiddy.apps.util.UiUtils;
import me.compath.kiddy.apps.util.service.MixpanelUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.apache.commons.lang3.StringUtils;

@EActivity(R.layout.activity_post)
public class PostActivity extends BaseActivity {

    @SuppressWarnings("unused")
    private static final String TAG = PostActivity.class.getCanonicalName();

    @Extra("date")
    protected Calendar date;
    @Extra("path")
    protected String path;
    @Extra("title")
    protected String title;
    @Extra("comment")
    protected String comment;

    public static void start(Context context, Calendar date, String path) {
        Intent i = new Intent(context, PostActivity_.class);
        i.putExtra("date", date);
        i.putExtra("path", path);
        context.startActivity(i);
    }

    /**
     * startActivityForResult is called on the fragment, not on its activity, so the result comes
     * back to that fragment's onActivityResult with requestCode.
     */
    public static void startForResult(Fragment parent, int requestCode, Calendar date, String path, String title, String comment) {
        Intent i = new Intent(parent.getActivity(), PostActivity_.class);
        i.putExtra("date", date);
        i.putExtra("path", path);
        i.putExtra("title", title);
        i.putExtra("comment", comment);
        parent.startActivityForResult(i, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MixpanelUtils.track("Camera - Start");
        // SOFT_INPUT_STATE_ALWAYS_HIDDEN keeps the keyboard closed when the window gains focus,
        // even if a text field has focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Paired with unregister in onDestroy; without that call the bus would keep a reference to
        // the finished activity.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @AfterViews
    protected void afterViews() {
        if (FamilyContext.refresh()) {
            showFragment();
        }
    }

    private void showFragment() {
        // StringUtils.isEmpty treats null and "" alike, so start(), which sets neither extra,
        // takes the short form. If either one has text, both are passed on, and the other may be
        // null.
        if (StringUtils.isEmpty(title) && StringUtils.isEmpty(comment)) {
            showEdit(path, date);
        } else {
            showEdit(path, date, title, comment);
        }
    }

    public void showEdit(String path) {
        UiUtils.showFragment(this, R.id.post_fragment_container, PostEditFragment.getInstance(path), null, false);
    }

    public void showEdit(String path, Calendar date) {
        UiUtils.showFragment(this, R.id.post_fragment_container, PostEditFragment.getInstance(path, date), null, false);
    }

    public void showEdit(String path, Calendar date, String title, String comment) {
        UiUtils.showFragment(this, R.id.post_fragment_container, PostEditFragment.getInstance(path, date, title, comment), null, false);
    }

    /**
     * Only family load events are handled here. A user load event never triggers the editor on
     * this screen.
     */
    public void onEvent(FamilyContext.CurrentFamilyEvent ev) {
        if (ev.getType() == BaseEvent.EventType.LOADED) {
            if (ev.isSuccess()) {
                showFragment();
            } else {
                Toast.makeText(this, ev.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
