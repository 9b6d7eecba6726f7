/*
 * Wraps MypocketCommand callbacks so that a request rejected with error "MPRS1274E" signs in again
 * and then replays itself. The failing callback is kept in pendingCallback. autoLogin either logs
 * in with the stored password and saves the returned token, or opens the login screen and waits
 * for onActivityResult; either way, a successful login calls the callback's retryCommand. The
 * loadingProgress dialog opened by showProgressDialog stays open through the retry and closes when
 * the callback finally succeeds or fails, or when the login is given up.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.Toast;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.command.MypocketCommand;
import me.compath.kiddy.apps.command.MypocketCommandResponse;
import me.compath.kiddy.apps.ui.activity.MypocketLoginActivity;
import me.compath.kiddy.apps.ui.activity.MypocketSignupMenuActivity;
import me.compath.kiddy.apps.util.PreferenceUtils;
import me.compath.kiddy.apps.util.UiUtils;

import org.apache.commons.lang3.StringUtils;

public abstract class MypocketBaseFragment extends BaseFragment {
    private static final String TAG = MypocketBaseFragment.class.getCanonicalName();

    /**
     * Request code for the login screen; onActivityResult acts only on this code.
     */
    private static final int REQUEST_LOGIN = 1;

    private MypocketCommandBaseCallback pendingCallback = null;
    private ProgressDialog loadingProgress = null;

    /**
     * Execute autoLogin
     *
     * @param callback callback after auto login was finished
     */
    protected void autoLogin(MypocketCommandBaseCallback callback) {
        // Stored first so that both the password path and the login-screen path can retry the same
        // callback.
        this.pendingCallback = callback;
        //execute autologin
        String password = PreferenceUtils.getMypocketPassword();
        // A null or empty stored password skips the automatic login and falls back to the login
        // screen.
        if (StringUtils.isNotEmpty(password)) {
            MypocketCommand command = MypocketCommand.getInstance();
            command.autoLogin(new MypocketCommand.MypocketCommandCallback() {
                @Override
                public void success(MypocketCommandResponse response) {
                    // The token from the response is stored before the retry, and the progress
                    // dialog is left open for the retried request.
                    PreferenceUtils.setMypocketToken(response.getResponse().get("token").toString());
                    if(MypocketBaseFragment.this.pendingCallback != null){
                        pendingCallback.retryCommand();
                    }
                }
                @Override
                public void error(MypocketCommandResponse response) {
                    dismissProgressDialog();
                    // A failed login gives up the pending command, as a cancelled login screen does.
                    cancelAutoLogin();

                    // For either of these two codes, the message is replaced with the app's login
                    // error text, the stored Mypocket info is wiped, the signup menu opens and
                    // this activity closes. Any other error only shows its message.
                    if(response.errorExists("MPRS1259E") || response.errorExists("MPRS1260E")){
                        response.updateErrorMessage("MPRS1259E", activity.getString(R.string.mypocket_login_error));
                        response.updateErrorMessage("MPRS1260E", activity.getString(R.string.mypocket_login_error));
                        Toast.makeText(activity, response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                        PreferenceUtils.clearMypocketInfo();
                        MypocketSignupMenuActivity.start(activity);
                        activity.finish();
                    } else {
                        Toast.makeText(activity, response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            MypocketLoginActivity.start(this, REQUEST_LOGIN);
        }
    }

    /**
     * show progress dialog
     */
    protected void showProgressDialog() {
        // A dialog that is already showing is reused, so repeated calls do not stack dialogs.
        if (loadingProgress == null || !loadingProgress.isShowing()) {
            loadingProgress = UiUtils.createProgressDialog(activity, R.string.progress_message_load);
            loadingProgress.show();
        }
    }

    /**
     * hide progress dialog
     */
    protected void dismissProgressDialog() {
        if (loadingProgress != null) {
            loadingProgress.dismiss();
            // Clearing the reference makes the next showProgressDialog build a new dialog, and a
            // second dismiss call does nothing.
            loadingProgress = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            case REQUEST_LOGIN:
                // A successful login replays the pending command; any other result code, including
                // a cancelled screen, drops it.
                if(resultCode == Activity.RESULT_OK){
                    if(this.pendingCallback != null){
                        this.pendingCallback.retryCommand();
                    }}else{
                    dismissProgressDialog();
                    cancelAutoLogin();
                    this.pendingCallback = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * cancel autologin
     */
    protected void cancelAutoLogin() {
    }

    /**
     * wrapper of MypocketCommandCallback
     */
    protected abstract class MypocketCommandBaseCallback implements MypocketCommand.MypocketCommandCallback {
        /**
         * A subclass can set this to false to silence the error toast; errorProcess still runs.
         */
        protected boolean showToast = true;

        @Override
        public void success(MypocketCommandResponse response) {
            // successProcess runs while the progress dialog is still up, and the dialog closes
            // after it returns.
            successProcess(response);
            dismissProgressDialog();
        }

        @Override
        public void error(MypocketCommandResponse response) {
            if (response.errorExists("MPRS1274E")) {
                // need auto login
                autoLogin(this);
            } else {
                dismissProgressDialog();
                if(showToast){
                    Toast.makeText(activity, response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
                // errorProcess runs after the toast and the dismissal.
                errorProcess(response);
            }
        }

        /**
         * execute when success command
         *
         * @param response command result
         */
        protected abstract void successProcess(MypocketCommandResponse response);

        /**
         * execute when failed command
         *
         * @param response command result
         */
        protected abstract void errorProcess(MypocketCommandResponse response);

        /**
         * retry command
         */
        protected abstract void retryCommand();
    }
}
