/*
 * A single-choice dialog that offers to add a child or to invite family members. The choice is
 * only recorded when an item is tapped and is acted on when OK is pressed. The invite path looks
 * up the current user in FamilyContext. A user with no display name goes to account registration
 * in REGISTER_INVITE mode, and one with a name goes straight to the invitation-code screen.
 */
package me.compath.kiddy.apps.ui.dialog_fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.model.User;
import me.compath.kiddy.apps.ui.activity.ChildActivity;
import me.compath.kiddy.apps.ui.activity.NewAccountActivity;
import me.compath.kiddy.apps.ui.activity.ShowInvitationCodeActivity;
import me.compath.kiddy.apps.ui.fragment.NewAccountFragment;

import org.apache.commons.lang3.StringUtils;

public class AddMemberDialog extends DialogFragment
{
    /**
     * -1 means nothing is checked, and OK with nothing chosen falls to the default case and does
     * nothing. The value is not written to saved state, so it starts at -1 again whenever the
     * fragment is recreated.
     */
    private int whichItem = -1;
    private Context context;

    public static AddMemberDialog newInstance()
    {
        return new AddMemberDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The array order fixes the indices the OK handler switches on: 0 for adding a child, 1
        // for inviting.
        String[] items = {
                getString(R.string.dialog_add_children),
                getString(R.string.dialog_invite_family_members)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Passing the stored index as the checked item keeps the previous choice highlighted if
        // this same instance builds its dialog again.
        builder.setSingleChoiceItems(items, whichItem, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                whichItem = which;
            }
        });
        builder.setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (whichItem)
                {
                    case 0:
                        ChildActivity.start(getActivity(), null, "edit");
                        break;
                    case 1:
                        User user = FamilyContext.getInstance().getCurrentUser();
                        if (user != null)
                        {
                            // StringUtils.isBlank is true for null, empty and whitespace-only
                            // names, and all of these send the user to register first.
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
                        break;
                    default:
                        break;
                }
            }
        });
        // A null listener leaves the default behaviour, where the button only closes the dialog.
        builder.setNegativeButton(getString(R.string.label_cancel), null);
        return builder.create();
    }
}
