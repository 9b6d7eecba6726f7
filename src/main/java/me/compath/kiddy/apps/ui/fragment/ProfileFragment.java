package me.compath.kiddy.apps.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.constant.Constant;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.model.User;
import me.compath.kiddy.apps.ui.activity.WebViewActivity;
import me.compath.kiddy.apps.util.PreferenceUtils;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.TextChange;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.StringUtils;

/**
 * Fragment for user's account settings screen.
 * 
 */
@EFragment(R.layout.fragment_profile)
public class ProfileFragment extends BaseFragment {

    /**
     * Name of this class.
     */
    private static final String TAG = ProfileFragment.class.getCanonicalName();

    /**
     * State name for field {@link #editMode}.
     */
    private final static String STATE_EDIT_MODE = "editMode";

    /**
     * State name for field {@link #newEmail}.
     */
    private final static String STATE_EMAIL_NEW = "newEmail";

    /**
     * State name for field {@link #originalEmail}.
     */
    private final static String STATE_EMAIL_ORIGINAL = "originalEmail";

    /**
     * Container to show the email details.
     */
    @ViewById(R.id.account_profile_container_view)
    protected ViewGroup containerView;

    /**
     * Container to display the email editing fields.
     */
    @ViewById(R.id.account_profile_container_edit)
    protected ViewGroup containerEdit;

    /**
     * Email view.
     */
    @ViewById(R.id.account_profile_text_email)
    protected TextView textEmail;

    /**
     * Email registration input field.
     */
    @ViewById(R.id.account_profile_input_email)
    protected EditText inputEmail;

    /**
     * Button triggered after the email is entered and the user wants to
     * register it.
     */
    @ViewById(R.id.account_profile_button_register)
    protected ImageButton buttonRegister;

    /**
     * Current email in the settings store.
     */
    private String originalEmail;

    /**
     * Email address as currently entered into the input field. It might differ
     * from the entry in {@link #originalEmail} until the update succeeds.
     */
    private String newEmail;

    /**
     * The email registration is currently active when true, false otherwise.
     * True to show the input field, false to show the simple message.
     */
    private boolean editMode;

    /**
     * Activity this fragment is attached to.
     */
    private FragmentActivity activity;

    /**
     * Progress dialog resource to be shown while data is loaded from the
     * server.
     */
    private ProgressDialog progress;

    /**
     * Creates a new instance of this fragment.
     * 
     * @return an instance of this class.
     */
    public static ProfileFragment getInstance() {
        // Return the underscore subclass. AndroidAnnotations binds the @ViewById fields and the
        // @Click, @TextChange and @UiThread methods only on it, so a plain new ProfileFragment()
        // would have null views and dead buttons.
        return new ProfileFragment_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        activity = getActivity();

        // Restore instance state
        editMode = UiUtils.restoreStateBoolean(savedInstanceState, STATE_EDIT_MODE, editMode);
        // The current field value is passed as the fallback for an entry missing from the saved
        // state.
        newEmail = UiUtils.restoreStateString(savedInstanceState, STATE_EMAIL_NEW, newEmail);
        originalEmail = UiUtils.restoreStateString(savedInstanceState, STATE_EMAIL_ORIGINAL, originalEmail);

        // Prepare resources
        progress = UiUtils.createProgressDialog(activity, R.string.progress_message_register);

        // Listen to results
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        progress.dismiss();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.setTitle(R.string.account_title);
        // A progress dialog left open by register() is closed on return to the screen. The edit
        // mode and typed email are kept and redrawn by update().
        if ((progress != null) && progress.isShowing()) {
            progress.dismiss();
        }
        update();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_EDIT_MODE, editMode);
        outState.putString(STATE_EMAIL_NEW, newEmail);
        outState.putString(STATE_EMAIL_ORIGINAL, originalEmail);
    }

    /**
     * Refreshes the screen elements according the to variables.
     */
    @UiThread
    protected void update() {
        // The stored email is re-read on every refresh, so it replaces any originalEmail restored
        // from saved state.
        originalEmail = PreferenceUtils.getEmail();
        textEmail.setText(originalEmail);
        if (editMode) {
            containerView.setVisibility(View.GONE);
            containerEdit.setVisibility(View.VISIBLE);
            boolean enabled = !originalEmail.equals(newEmail) && StringUtils.isNotEmpty(newEmail);
            buttonRegister.setEnabled(enabled);
        } else {
            containerView.setVisibility(View.VISIBLE);
            containerEdit.setVisibility(View.GONE);
            // Leaving edit mode also closes the soft keyboard left open by the input field.
            UiUtils.hideKeyboard(activity, getView());
        }
    }

    /**
     * The user entered the email edit mode.
     */
    @Click(R.id.account_profile_button_edit)
    protected void editEmail() {
        // editMode goes true first, so the update() triggered by setText below already shows the
        // edit container. newEmail starts equal to the stored email, so Register stays off until
        // the text changes.
        editMode = true;
        newEmail = originalEmail;
        // setText fires the @TextChange handler, which sets newEmail again and refreshes the
        // screen.
        inputEmail.setText(originalEmail);
        inputEmail.requestFocus();
        update();
    }

    /**
     * Shows the help popup image.
     */
    @Click(R.id.account_button_help)
    protected void showHelp() {
        Dialog dialog = UiUtils.createImageDialog(activity, R.drawable.popup_merit, null);
        dialog.show();
    }

    /**
     * The user wants to find out how to join a family, display the feature in
     * the web view.
     */
    @Click(R.id.account_button_help_howto)
    protected void showHowTo() {
        WebViewActivity.start(activity, getString(R.string.url_help_family_network),
                getString(R.string.account_help_title));
    }

    /**
     * Fired when the user modifies the email.
     */
    @TextChange(R.id.account_profile_input_email)
    protected void setEmail(CharSequence text, TextView view, int before, int start, int count) {
        // This runs on every edit, so the register button follows the text as it is typed.
        newEmail = text.toString();
        update();
    }

    /**
     * The user wants to register the entered email.
     */
    @Click(R.id.account_profile_button_register)
    protected void register() {
        UiUtils.hideKeyboard(activity, getView());
        progress.show();
        // The button stays disabled until a result arrives, so one press sends one request. The
        // new email is applied in userLoaded after the LOADED event, not here.
        buttonRegister.setEnabled(false);
        FamilyContext.getInstance().loadCurrentUser(true);
    }

    /**
     * User wants to reset password.
     */
    @Click(R.id.startup_login_button_reset)
    protected void reset() {

        // Create and prepare the dialog to be displayed
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.startup_login_reset_popup_title);
        builder.setMessage(R.string.startup_login_reset_popup_message);
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {

            /**
             * Launches a browser window to the password reset website.
             */
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constant.URL_PASSWORD_RECOVERY));
                startActivity(intent);
            }

        });

        // Specify the popup cancellation option
        builder.setNegativeButton(R.string.label_cancel, null);

        // Show the popup to the user
        builder.show();

    }

    /**
     * Fired by the event bus for user object events.
     * 
     * @param event
     */
    public void onEvent(User.Event event) {

        // Only the load and update that register() started, while its progress dialog shows,
        // are this screen's; loads and updates from elsewhere are ignored.
        if (!progress.isShowing()) {
            return;
        }

        // Specify the type of event that fired
        switch (event.getType()) {

        // User data successfully loaded
        case LOADED:
            // Event types other than LOADED and UPDATED are ignored.
            userLoaded(event);
            break;

        // User update processed
        case UPDATED:
            userUpdated(event);
            break;

        }

    }

    /**
     * The loading of the user data has finished.
     * 
     * @param event
     *            loading event.
     */
    private void userLoaded(User.Event event) {

        // Update the current user if the server request was successful
        if (event.isSuccess()) {
            User user = event.getResponse();
            // The address is read from the input field when the load finishes and copied onto the
            // freshly loaded user before update(). The progress dialog stays up until the UPDATED
            // event.
            user.setEmail(inputEmail.getText().toString());
            user.update();
        }

        // Show a popup message if the server request failed
        else {
            // On a failed load the dialog is closed and the button re-enabled, so the user can
            // retry with the same text.
            progress.dismiss();
            buttonRegister.setEnabled(true);
            Toast errorToast = Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT);
            errorToast.show();
        }

    }

    /**
     * The update of the user data has finished.
     * 
     * @param event
     *            loading event.
     */
    private void userUpdated(User.Event event) {

        // Stop the progress dialog
        if (progress != null) {
            progress.dismiss();
        }

        // Show the confirmation popup and leave the edit mode once it is closed
        if (event.isSuccess()) {
            // Edit mode ends only when the confirmation image is dismissed. update() then re-reads
            // the email from preferences.
            Dialog dialog = UiUtils.createImageDialog(activity, R.drawable.popup_update,
                    new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            editMode = false;
                            update();
                        }

                    });
            dialog.show();
        }

        // Show a popup message if the server request failed
        else {
            // The progress dialog was already closed above. Edit mode and the typed text stay, so
            // the user can retry.
            buttonRegister.setEnabled(true);
            Toast errorToast = Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT);
            errorToast.show();
        }
    }

}
