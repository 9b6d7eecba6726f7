package me.compath.kiddy.apps.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.ui.fragment.MypocketTopMenuFragment;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

/**
 * Hosts the top menu fragment under the shared "mypocket" tag.
 */
@EActivity(R.layout.activity_mypocket_top_menu)
public class MypocketTopMenuActivity extends BaseActivity {

    @SuppressWarnings("unused")
    private static final String TAG = MypocketTopMenuActivity.class.getCanonicalName();

    public static void start(Context context){
        Intent i = new Intent(context, MypocketTopMenuActivity_.class);
        context.startActivity(i);
    }

    private boolean afterViewIsCalled = false;

    @AfterViews
    protected void afterViews() {
        // Runs once the layout is in place, so the container id resolves to a view. It runs for
        // both content views set (here and for the annotation layout); the flag adds the fragment
        // only on the first run.
        if (!this.afterViewIsCalled) {
            this.afterViewIsCalled = true;
            UiUtils.showFragment(this, R.id.mypocket_top_menu_fragment_container, MypocketTopMenuFragment.getInstance(), "mypocket", false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mypocket_top_menu);
    }

}
