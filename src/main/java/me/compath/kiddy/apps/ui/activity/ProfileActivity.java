/*
 * Hosts the profile editor for the current user. On first creation it also shows a guide dialog
 * about accounts when no email is registered. The editor fragment is built from FamilyContext's
 * current user at the moment it is shown.
 */
package me.compath.kiddy.apps.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.ui.dialog_fragment.PopupGuideAccountDialog;
import me.compath.kiddy.apps.ui.fragment.ProfileEditFragment;
import me.compath.kiddy.apps.util.PreferenceUtils;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_profile)
public class ProfileActivity extends BaseActivity {

    @SuppressWarnings("unused")
    private static final String TAG = ProfileActivity.class.getCanonicalName();

    public static void start(Context context) {
        Intent i = new Intent(context, ProfileActivity_.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is skipped on recreation, so neither the editor nor the dialog is added a second
        // time.
        if (savedInstanceState == null) {
            if (PreferenceUtils.isEmailRegistered()) {
                showEdit();
            } else {
                showEditDialog();
            }
        }
    }

    public void showEditDialog() {
        PopupGuideAccountDialog dialogFragment = PopupGuideAccountDialog.newInstance();
        // The dialog goes through getFragmentManager(), and the editor is shown right after it, so
        // the editor is already in place behind the dialog.
        dialogFragment.show(getFragmentManager(), null);
        showEdit();
    }

    public void showEdit() {
        UiUtils.showFragment(this, R.id.profile_container, ProfileEditFragment.newInstance(FamilyContext.getInstance().getCurrentUser()), null, false);
    }
}
