/*
 * A borderless AndroidAnnotations dialog that invites the user to share the family with others.
 * "Not now" just closes it. "Share" picks a screen from the current user's state, the same way as
 * the invite choice in AddMemberDialog, and then closes the dialog. The click methods are wired by
 * name in the generated subclass.
 */
package me.compath.kiddy.apps.ui.dialog_fragment;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.Toast;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.model.User;
import me.compath.kiddy.apps.ui.activity.NewAccountActivity;
import me.compath.kiddy.apps.ui.activity.ShowInvitationCodeActivity;
import me.compath.kiddy.apps.ui.fragment.NewAccountFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.apache.commons.lang3.StringUtils;

@EFragment(R.layout.dialog_invite_family)
public class PopupInviteFamilyDialog extends DialogFragment {
    /**
     * The generated PopupInviteFamilyDialog_ is what inflates the layout and binds the click
     * handlers.
     */
    public static PopupInviteFamilyDialog newInstance()
    {
        return new PopupInviteFamilyDialog_();
    }

    @AfterViews
    public void init()
    {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Click
    public void dialogInviteFamilyNotNow()
    {
        dismiss();
    }

    @Click
    public void dialogInviteFamilyShare()
    {
        // A blank display name leads to registration in REGISTER_INVITE mode, a named user to the
        // invitation code, and a missing user to a short toast.
        User user = FamilyContext.getInstance().getCurrentUser();
        if (user != null)
        {
            if (StringUtils.isBlank(user.getDisplayName()))
            {
                NewAccountActivity.start(getActivity(), NewAccountFragment.AccountType.REGISTER_INVITE, user);
            }
            else
            {
                ShowInvitationCodeActivity.start(getActivity());
            }
        }
        else
        {
            Toast.makeText(getActivity(), "Not found current user", Toast.LENGTH_SHORT).show();
        }
        // Runs on every branch, so the dialog closes after the next screen is started or the toast
        // is shown.
        dismiss();
    }
}
