/*
 * Lets the user change one family member's role or remove that member from the current family.
 * onResume fills in the photo, name, birthday and checked role from the user passed as an
 * argument. The done button turns the checked radio button into a role update, or into a kickout
 * after a confirmation dialog. Both requests go through UsersCommand with a callback from
 * getCallBack, which shows a progress dialog, reloads the family's joined users on success and
 * then closes the activity. A kickout also asks FamiliesCommand for a new invitation code and
 * stores it on the family before closing.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.command.Command;
import me.compath.kiddy.apps.command.CommandResponse;
import me.compath.kiddy.apps.command.FamiliesCommand;
import me.compath.kiddy.apps.command.UsersCommand;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.model.User;
import me.compath.kiddy.apps.util.DateUtils;
import me.compath.kiddy.apps.util.PreferenceUtils;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.StringUtils;

@EFragment(R.layout.fragment_manage_user_role)
public class ManageUserRoleFragment extends BaseFragment {

    private static final String TAG = ManageUserRoleFragment.class.getCanonicalName();
    @App
    protected KiddyApplication application;
    @FragmentArg("user")
    protected User user;
    @ViewById(R.id.manage_user_role_image_photo)
    protected ImageButton imagePhoto;
    @ViewById(R.id.manage_user_role_text_name)
    protected TextView textName;
    @ViewById(R.id.manage_user_role_text_birthday)
    protected TextView textBirthday;
    @ViewById(R.id.manage_user_role_radio_group)
    protected RadioGroup radioGroup;
    @ViewById(R.id.manage_user_role_radio_admin)
    protected RadioButton adminRadioButton;
    @ViewById(R.id.manage_user_role_radio_can_post)
    protected RadioButton canPostRadioButton;
    @ViewById(R.id.manage_user_role_radio_can_view)
    protected RadioButton canViewRadioButton;
    @ViewById(R.id.manage_user_role_radio_kickout)
    protected RadioButton kickoutRadioButton;

    public static ManageUserRoleFragment getInstance(User user) {
        // Creates ManageUserRoleFragment_, the subclass AndroidAnnotations uses for the @EFragment
        // members, and stores the user under "user", the key the @FragmentArg field reads.
        ManageUserRoleFragment instance = new ManageUserRoleFragment_();
        Bundle bundle = new Bundle();
        bundle.putParcelable("user", user);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved bundle, the "user" key written by onSaveInstanceState and the argument value
        // are passed to UiUtils.restoreStateParcelable, and its result replaces this.user.
        this.user = UiUtils.restoreStateParcelable(savedInstanceState, "user", this.user);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.setTitle(R.string.manage_user_role_title);
        // Runs on each resume, so the checked radio button is reset to the user's stored role
        // every time the screen comes back.
        update();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("user", this.user);
    }

    @UiThread
    protected void update() {
        this.user.bindImage(this.imagePhoto);

        // User Display Name
        if (StringUtils.isNotBlank(user.getDisplayName())) {
            textName.setText(user.getDisplayName());
        } else if (PreferenceUtils.getUserId() == user.getId()) {
            textName.setText(this.application.getString(R.string.my_empty_user_name));
        }

        // User Birthday
        textBirthday.setText(DateUtils.getBirthdayString(activity, user.getBirthday()));

        // Only ADMIN, CAN_POST and CAN_VIEW select a button; any other role leaves the group's
        // current selection unchanged, so the kickout button is never preselected here.
        switch (this.user.getUserRole()) {
            case ADMIN:
                this.radioGroup.check(R.id.manage_user_role_radio_admin);
                break;
            case CAN_POST:
                this.radioGroup.check(R.id.manage_user_role_radio_can_post);
                break;
            case CAN_VIEW:
                this.radioGroup.check(R.id.manage_user_role_radio_can_view);
                break;
        }
    }

    @Click(R.id.manage_user_role_button_done)
    protected void doneAction() {
        // The role on this.user is changed before the request is sent. With nothing checked,
        // getCheckedRadioButtonId returns -1 and no case runs.
        switch (this.radioGroup.getCheckedRadioButtonId()) {
            case R.id.manage_user_role_radio_admin:
                this.user.setUserRole(User.UserRole.ADMIN);
                updateRole();
                break;

            case R.id.manage_user_role_radio_can_post:
                this.user.setUserRole(User.UserRole.CAN_POST);
                updateRole();
                break;

            case R.id.manage_user_role_radio_can_view:
                this.user.setUserRole(User.UserRole.CAN_VIEW);
                updateRole();
                break;

            case R.id.manage_user_role_radio_kickout:
                // Kickout leaves the user's role as it is; it only opens the confirmation dialog,
                // and the request is sent from that dialog's OK button.
                confirmKickout();
                break;
        }
    }

    private void updateRole() {
        // false means a role change does not refresh the invitation code, so success goes straight
        // to closing the activity.
        UsersCommand.getInstance().updateRole(FamilyContext.getInstance().getCurrentFamilyObject().getFamily(), this.user, getCallBack(false));
    }

    protected void confirmKickout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.manage_user_role_kickout_user_alert_title);
        builder.setMessage(R.string.manage_user_role_kickout_user_alert_message);
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                kickout();
            }
        });
        // A null listener means Cancel just closes the dialog and nothing is sent.
        builder.setNegativeButton(R.string.label_cancel, null);
        builder.show();
    }

    private void kickout() {
        // true means that after a user is removed, the callback goes on to updateInvitationCode
        // before closing.
        UsersCommand.getInstance().kickoutUser(FamilyContext.getInstance().getCurrentFamilyObject().getFamily(), this.user, getCallBack(true));
    }

    private Command.CommandCallback getCallBack(final boolean updateInvitationCode) {
        // The dialog is shown as soon as the callback is built, just before the command is issued.
        // Each path through the callback or through updateInvitationCode dismisses it once.
        final ProgressDialog progress = UiUtils.createProgressDialog(activity, R.string.progress_message_process);
        progress.show();
        return new Command.CommandCallback() {
            @Override
            public void success(CommandResponse response) {
                // Reloads the joined users before the activity finishes, so the family's member
                // list reflects the change.
                FamilyContext.getInstance().getCurrentFamilyObject().getJoinedUsers().loadUsers(false);
                if (updateInvitationCode) {
                    updateInvitationCode(progress);
                } else {
                    progress.dismiss();
                    getActivity().finish();
                }
            }

            @Override
            public void error(CommandResponse response) {
                progress.dismiss();
                // Shows the meta detail from the response and leaves the screen open, so the user
                // can choose again.
                Toast.makeText(getActivity(), response.getMeta().detail, Toast.LENGTH_SHORT).show();
            }
        };
    }

    private void updateInvitationCode(final ProgressDialog progress) {
        FamiliesCommand.getInstance().updateInvitationCode(FamilyContext.getInstance().getCurrentFamilyObject().getFamily(), new Command.CommandCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void success(CommandResponse response) {
                // Reads the response body as a string map; the new code is under
                // "invitation_code".
                String invitation_code = ((Map<String, String>) response.getResponse()).get("invitation_code");
                FamilyContext.getInstance().getCurrentFamilyObject().getFamily().setInvitationCode(invitation_code);
                // The progress dialog from getCallBack stays up across both requests and is closed
                // only here or in error.
                progress.dismiss();
                getActivity().finish();
            }

            @Override
            public void error(CommandResponse response) {
                progress.dismiss();
                Toast.makeText(getActivity(), response.getMeta().detail, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
