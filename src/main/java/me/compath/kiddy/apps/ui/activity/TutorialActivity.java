/*
 * Hosts the tutorial with the action bar hidden, showing a TutorialFragment in its container once
 * the views are bound.
 */
package me.compath.kiddy.apps.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.ui.fragment.TutorialFragment;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_tutorial)
public class TutorialActivity extends BaseActivity {

    @SuppressWarnings("unused")
    private static final String TAG = TutorialActivity.class.getCanonicalName();

    public static void start(Context context) {
        Intent i = new Intent(context, TutorialActivity_.class);
        context.startActivity(i);
    }

    @AfterViews
    protected void afterViews() {
        // afterViews runs on every creation, including after rotation, so a new fragment is shown
        // each time regardless of saved state.
        Fragment fragment = TutorialFragment.getInstance();
        UiUtils.showFragment(this, R.id.tutorial_fragment_container, fragment, null, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();
    }

}
