/*
 * Hosts the account-verification fragment: start launches the generated subclass with no extras,
 * and once views are bound a new fragment is placed in the layout's container under the tag
 * "entry".
 */
package me.compath.kiddy.apps.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.ui.fragment.VerifyV2AccountFragment;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_verify_v2_account)
public class VerifyV2AccountActivity extends BaseActivity {

    private static final String TAG = VerifyV2AccountActivity.class.getCanonicalName();

    public static void start(Context context) {
        Intent intent = new Intent(context, VerifyV2AccountActivity_.class);
        context.startActivity(intent);
    }

    @AfterViews
    protected void afterViews() {
        // Each launch builds a fresh fragment; nothing from the intent reaches it.
        Fragment fragment = VerifyV2AccountFragment.getInstance();

        UiUtils.showFragment(this, R.id.verify_v2_account_fragment_container, fragment,
                "entry", false);
    }

}
