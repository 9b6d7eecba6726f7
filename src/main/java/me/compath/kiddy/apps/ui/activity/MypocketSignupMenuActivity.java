/*
 * Hosts the signup menu by showing a MypocketSignupMenuFragment in its container once the views
 * are bound. start() opens the generated subclass, onCreate sets the layout, and afterViews adds
 * the fragment while afterViewIsCalled tracks whether that has already happened.
 */
package me.compath.kiddy.apps.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.ui.fragment.MypocketSignupMenuFragment;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_mypocket_signup_menu)
public class MypocketSignupMenuActivity extends BaseActivity {

    @SuppressWarnings("unused")
    private static final String TAG = MypocketSignupMenuActivity.class.getCanonicalName();

    public static void start(Context context){
        // The generated underscore subclass must be the intent target so that the @AfterViews hook
        // is wired up.
        Intent i = new Intent(context, MypocketSignupMenuActivity_.class);
        context.startActivity(i);
    }

    /**
     * The guard is per instance and starts false on each new activity, so a recreated activity
     * shows the fragment again.
     */
    private boolean afterViewIsCalled = false;

    @AfterViews
    protected void afterViews() {
        // Runs for both content views set (here and for the annotation layout); the flag adds
        // the fragment only on the first run.
        if (!this.afterViewIsCalled) {
            this.afterViewIsCalled = true;
            UiUtils.showFragment(this, R.id.mypocket_signup_menu_fragment_container, MypocketSignupMenuFragment.getInstance(), "mypocket", false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mypocket_signup_menu);
    }

}
