package me.compath.kiddy.apps.ui.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.command.CommandResponse;
import me.compath.kiddy.apps.command.FamiliesCommand;
import me.compath.kiddy.apps.constant.Constant;
import me.compath.kiddy.apps.model.BaseEvent;
import me.compath.kiddy.apps.model.Family;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.model.User;
import me.compath.kiddy.apps.ui.activity.StartupActivity;
import me.compath.kiddy.apps.util.PreferenceUtils;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.TextChange;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.StringUtils;

/**
 * Fragment for the user login screen.
 * 
 */
@EFragment(R.layout.fragment_startup_login)
public class StartupLoginFragment extends BaseFragment {

    /**
     * Name of this class.
     */
    private static final String TAG = StartupLoginFragment.class.getCanonicalName();
    
    /**
     * The user email to use in the login process.
     */
    private String email;
    
    /**
     * The user password to use in the login process.
     */
    private String password;
    
    /**
     * Email text entry field.
     */
    @ViewById(R.id.startup_login_input_email)
    protected EditText inputEmail;
    
    /**
     * Button triggered after the credentials are entered.
     */
    @ViewById(R.id.startup_login_button_login)
    protected ImageButton buttonLogin;
    
    /**
     * Button triggered after the user needs to reset the password.
     */
    @ViewById(R.id.startup_login_button_reset)
    protected TextView buttonReset;
    
    /**
     * Progress dialog resource to be shown while data is loaded from the
     * server.
     */
    private ProgressDialog progress;

    /**
     * Set only through getInstance(Family). When non-null, a successful login first joins this
     * family before loading data.
     */
    private Family invitedFamily;

    /**
     * True from the moment loadSelf() is requested until activityTransition() has navigated or a
     * load has failed, so the transition runs once per login.
     */
    private boolean isLoading;

    /**
     * Creates a new instance of this fragment.
     * 
     * @return an instance of this class.
     */
    public static StartupLoginFragment getInstance() {
        return new StartupLoginFragment_();
    }

    public static StartupLoginFragment getInstance(Family invitedFamily) {
        StartupLoginFragment fragment = new StartupLoginFragment_();
        // Assigned directly on the instance, not through the fragment arguments bundle.
        fragment.invitedFamily = invitedFamily;
        return fragment;
    }

    /**
     * Prepares the fragment instance for first run.
     * 
     * @param savedInstanceState
     *            the last known state of the fragment object.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prepare resources
        progress = UiUtils.createProgressDialog(activity, R.string.progress_message_login);

        // Listen to results
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    
    /**
     * Refreshes the screen elements.
     */
    @AfterViews
    protected void afterViews() {
        inputEmail.requestFocus();
        update();
    }
    
    /**
     * Hides the progress dialog if it is still showing.
     */
    @Override
    public void onResume() {
        super.onResume();
        if ((progress != null) && progress.isShowing()) {
            progress.dismiss();
        }
    }

    /**
     * Refreshes the screen elements according the to variables.
     */
    @UiThread
    protected void update() {
        // Login is enabled only when both fields hold text. StringUtils treats null as empty, so
        // the button is off before any typing.
        buttonLogin.setEnabled(StringUtils.isNotEmpty(email) && StringUtils.isNotEmpty(password));
    }
    
    /**
     * Fired when the user modifies the email.
     */
    @TextChange(R.id.startup_login_input_email)
    protected void onEmailChange(CharSequence text, TextView view, int before, int start, int count) {
        email = text.toString();
        update();
    }

    /**
     * Fired when the user modifies the password.
     */
    @TextChange(R.id.startup_login_input_password)
    protected void onPasswordChange(CharSequence text, TextView view, int before, int start, int count) {
        password = text.toString();
        update();
    }

    /**
     * The user wants to log in with email and password.
     */
    @Click(R.id.startup_login_button_login)
    protected void login() {
        progress.show();
        // Disabled so a second tap cannot start another login. It is re-enabled here on a failed
        // login, join or load.
        buttonLogin.setEnabled(false);
        User.login(email, password);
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

    private void activityTransition(FamilyContext fc) {
        // Both the user load and the family load must have succeeded. Each LOADED event calls
        // this: if the user loads first, that call returns early and the later family event
        // proceeds. Clearing isLoading keeps a further LOADED event from navigating again.
        if (!isLoading
                || !fc.getCurrentFamilyLoadStatus().isSuccess()
                || !fc.getCurrentUserLoadStatus().isSuccess()) return;
        isLoading = false;
        // If the current user's display name is not set, then this is
        // considered as his first login, then we display the tutorial before
        // taking him to the main screen.
        if (StringUtils.isEmpty(fc.getCurrentUser().getDisplayName())) {
            ((StartupActivity) activity).showTutorial();
        }

        // Current user's name is known and set, login transition to main screen
        else {
            // Returning users skip the tutorial, so it is marked done before going to the diary.
            PreferenceUtils.setV2TutorialDone(true);
            ((StartupActivity) activity).showDiary();
        }
    }

    /**
     * Fired by the event bus for user object events.
     * 
     * @param event
     */
    public void onEvent(User.Event event) {

        // User logged in result
        if (event.getType() == BaseEvent.EventType.LOGGEDIN) {

            PreferenceUtils.setV2AccountVerify(true);

            // Stop the progress dialog
            if (progress != null) {
                progress.dismiss();
            }

            // Join the invited family if any, then load the user's data
            if (event.isSuccess()) {
                if (invitedFamily != null) {
                    // An invited user goes through the join flow, so the tutorial is marked done
                    // up front.
                    PreferenceUtils.setV2TutorialDone(true);
                    FamiliesCommand.getInstance().joinFamily(invitedFamily, new FamiliesCommand.FamilyCallback() {
                        @Override
                        public void success(Family response) {
                            // isLoading is raised only after the join succeeds, so load events
                            // from before the join cannot trigger the transition.
                            isLoading = true;
                            FamilyContext.getInstance().loadSelf();
                        }
                        @Override
                        public void error(CommandResponse response) {
                            // Re-enabled so the user can log in and join again.
                            buttonLogin.setEnabled(true);
                            Toast errorToast = Toast.makeText(activity, response.getMeta().detail, Toast.LENGTH_SHORT);
                            errorToast.show();
                        }
                    });

                } else {
                    isLoading = true;
                    FamilyContext.getInstance().loadSelf();
                }
            }

            // Show a popup message if the server request failed
            else {
                // Re-enable so the user can correct the credentials and try again.
                buttonLogin.setEnabled(true);
                Toast errorToast = Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT);
                errorToast.show();
            }
        }
    }


    /**
     * EventBus 2 dispatches by the onEvent name and parameter type. This handler and the family
     * one both lead into activityTransition, which acts on whichever event arrives second.
     */
    public void onEvent(FamilyContext.CurrentUserEvent event) {
        if (event.getType() == BaseEvent.EventType.LOADED) {
            if (event.isSuccess()) {
                activityTransition(event.getSource());
            } else {
                // The login ends here, and the button allows another try.
                isLoading = false;
                update();
                Toast errorToast = Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT);
                errorToast.show();
            }
        }
    }

    public void onEvent(FamilyContext.CurrentFamilyEvent event) {
        if (event.getType() == BaseEvent.EventType.LOADED) {
            if (event.isSuccess()) {
                activityTransition(event.getSource());
            } else {
                // The login ends here, and the button allows another try.
                isLoading = false;
                update();
                Toast errorToast = Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT);
                errorToast.show();
            }
        }
    }
    
    
}
