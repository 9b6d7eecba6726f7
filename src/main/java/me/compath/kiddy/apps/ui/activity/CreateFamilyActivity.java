/*
 * Full-screen host for StartupSignupFragment in CREATE_FAMILY mode, with the action bar hidden.
 */
package me.compath.kiddy.apps.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.ui.fragment.StartupSignupFragment;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_create_family)
public class CreateFamilyActivity extends BaseActivity {

    private static final String TAG = CreateFamilyActivity.class.getCanonicalName();

    public static void start(Context context) {
        Intent intent = new Intent(context, CreateFamilyActivity_.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();

        // Called on every onCreate, including recreation after a configuration change, because
        // there is no saved-state check here.
        UiUtils.showFragment(this, R.id.create_family_fragment_container, StartupSignupFragment.getInstance(StartupSignupFragment.Mode.CREATE_FAMILY), null, false);
    }
}
