/*
 * Hosts the share-setting screen. start() launches the generated subclass, and onCreate sets the
 * layout and shows a MypocketShareSettingFragment in its container.
 */
package me.compath.kiddy.apps.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.ui.fragment.MypocketShareSettingFragment;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_mypocket_share_setting)
public class MypocketShareSettingActivity extends BaseActivity {

    @SuppressWarnings("unused")
    private static final String TAG = MypocketShareSettingActivity.class.getCanonicalName();

    public static void start(Context context){
        // The intent targets the underscore subclass that AndroidAnnotations generates, which does
        // the annotation-driven setup; launching the plain class would skip it.
        Intent i = new Intent(context, MypocketShareSettingActivity_.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mypocket_share_setting);
        // This runs on every onCreate, including recreation after a configuration change, with no
        // check on savedInstanceState.
        UiUtils.showFragment(this, R.id.mypocket_share_setting_fragment_container, MypocketShareSettingFragment.getInstance(), "mypocket", false);
    }
}
