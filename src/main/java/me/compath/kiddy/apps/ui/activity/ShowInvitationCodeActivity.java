/*
 * Hosts the invitation code display by showing a ShowInvitationCodeFragment in its container on
 * first creation.
 */
package me.compath.kiddy.apps.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.ui.fragment.ShowInvitationCodeFragment;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_show_invitation_code)
public class ShowInvitationCodeActivity extends BaseActivity {

    @SuppressWarnings("unused")
    private static final String TAG = ShowInvitationCodeActivity.class.getCanonicalName();

    public static void start(Context context){
        Intent i = new Intent(context, ShowInvitationCodeActivity_.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checking for null saved state keeps a recreated activity from adding a second fragment
        // over the one the fragment manager restores.
        if (savedInstanceState == null) {
            UiUtils.showFragment(this, R.id.show_invitation_code_fragment_container, ShowInvitationCodeFragment.getInstance(), null, false);
        }
    }

}
