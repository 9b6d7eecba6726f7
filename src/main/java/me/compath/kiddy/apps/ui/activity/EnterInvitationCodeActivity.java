/*
 * Hosts EnterInvitationCodeFragment and adds it only on a fresh start.
 */
package me.compath.kiddy.apps.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.ui.fragment.EnterInvitationCodeFragment;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_enter_invitation_code)
public class EnterInvitationCodeActivity extends BaseActivity {

    private static final String TAG = EnterInvitationCodeActivity.class.getCanonicalName();

    public static void start(Context context) {
        Intent intent = new Intent(context, EnterInvitationCodeActivity_.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the existing fragment, so adding it only
        // when there is no saved state avoids a second copy.
        if (savedInstanceState == null) {
            UiUtils.showFragment(this, R.id.enter_invitation_code_fragment_container, EnterInvitationCodeFragment.getInstance(), null, false);
        }
    }
}
