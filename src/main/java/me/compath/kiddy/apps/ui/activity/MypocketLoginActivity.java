package me.compath.kiddy.apps.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.ui.fragment.MypocketLoginFragment;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.EActivity;

/**
 * Hosts the Mypocket login fragment. A successful login sets RESULT_OK and finishes this activity
 * (done by the fragment).
 */
@EActivity(R.layout.activity_mypocket_login)
public class MypocketLoginActivity extends BaseActivity {

    @SuppressWarnings("unused")
    private static final String TAG = MypocketLoginActivity.class.getCanonicalName();

    public static void start(Context context) {
        Intent i = new Intent(context, MypocketLoginActivity_.class);
        context.startActivity(i);
    }

    /**
     * The result goes to the fragment's onActivityResult with this requestCode.
     */
    public static void start(Fragment fragment, int requestCode) {
        Intent i = new Intent(fragment.getActivity(), MypocketLoginActivity_.class);
        fragment.startActivityForResult(i, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            UiUtils.showFragment(this, R.id.mypocket_login_fragment_container, MypocketLoginFragment.getInstance(), "mypocket", false);
        }
    }
}
