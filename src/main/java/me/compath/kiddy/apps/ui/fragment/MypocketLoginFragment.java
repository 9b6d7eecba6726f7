/*
 * Signs the user in to the photo service and saves the session. afterViews fills in the stored
 * login ID and any saved password; login disables the button, shows a progress dialog and tries
 * loginType "1", retrying once with "0" when the error is MPRS1274E. logined stores the type, ID,
 * token and password choice and finishes the activity with RESULT_OK; refused shows the error.
 * Both outcomes go through dismissDialog, which enables the button again.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.command.MypocketCommand;
import me.compath.kiddy.apps.command.MypocketCommandResponse;
import me.compath.kiddy.apps.util.MypocketUtils;
import me.compath.kiddy.apps.util.PreferenceUtils;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.StringUtils;

@EFragment(R.layout.fragment_mypocket_login)
public class MypocketLoginFragment extends BaseFragment {
	/** ログ用TAG */
	private static final String TAG = MypocketLoginFragment.class.getCanonicalName();
	
	/** avoid to dismiss twice */
	private ProgressDialog loginProgress;
	
	/** ログインID */
	@ViewById(R.id.mypocket_text_loginid)
	protected EditText loginID;
	
	/** パスワード */
	@ViewById(R.id.mypocket_text_password)
	protected EditText password;
	
	/** パスワード保存 */
	@ViewById(R.id.mypocket_checkbox_password_save)
	protected CheckBox passwordSaveCheckbox;
	
	/** ログインボタン */
	@ViewById(R.id.mypocket_button_login)
	protected Button loginButton;
	
	/**
	 * Held in a field because logined stores whichever type the successful attempt used.
	 */
	private String loginType = null;
	
	public static MypocketLoginFragment getInstance() {
		return new MypocketLoginFragment_();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set in onResume so the title returns whenever the screen is shown again.
		activity.setTitle(R.string.mypocket_title_login);
	}
	
	@AfterViews
	protected void afterViews() {
		loginID.setText(PreferenceUtils.getMypocketLoginID());
	
		String strPassword = MypocketUtils.loadPassword();
		// The checkbox starts checked only when a non-empty password was saved.
		if (StringUtils.isNotEmpty(strPassword)) {
			password.setText(strPassword);
			passwordSaveCheckbox.setChecked(true);
		} else {
			password.setText("");
			passwordSaveCheckbox.setChecked(false);
		}
	}

	@Click(R.id.mypocket_button_login)
	protected void login() {
		UiUtils.hideKeyboard(this.activity, getView());
		
		// Blocks repeat submits; dismissDialog enables the button again on every outcome.
		loginButton.setEnabled(false);
		loginProgress = UiUtils.createProgressDialog(activity, R.string.progress_message_login);
		loginProgress.show();
		
		// とりあえず、Mypocketユーザとしてログイン
		loginType = "1";
		
		MypocketCommand command = MypocketCommand.getInstance();
		command.login(this.loginType, loginID.getText().toString(), password.getText().toString(), new MypocketCommand.MypocketCommandCallback() {
			@Override
			public void success(MypocketCommandResponse response) {
				logined(response);
			}

			@Override
			public void error(MypocketCommandResponse response) {
				// Only MPRS1274E leads to a second attempt; a failing second attempt goes straight
				// to refused.
				if (response.errorExists("MPRS1274E")) {
					// 通常のログインで再試行
					loginType = "0";
					MypocketCommand command = MypocketCommand.getInstance();
					command.login(loginType, loginID.getText().toString(), password.getText().toString(), new MypocketCommand.MypocketCommandCallback() {
						@Override
						public void success(MypocketCommandResponse response) {
							logined(response);
						}

						@Override
						public void error(MypocketCommandResponse response) {
							refused(response);
						}
					});
				} else {
					refused(response);
				}
			}
		});
	}
	
	private void logined(MypocketCommandResponse response) {
		// セッションを保存
		PreferenceUtils.setMypocketLoginType(loginType);
		PreferenceUtils.setMypocketLoginID(loginID.getText().toString());
		// Stores the token taken from the login response.
		PreferenceUtils.setMypocketToken(response.getResponse().get("token").toString());
		
		// Unchecked overwrites the stored password with an empty string.
		if (passwordSaveCheckbox.isChecked()) {
			MypocketUtils.savePassword(password.getText().toString());
		} else {
			PreferenceUtils.setMypocketPassword("");
		}
		
		dismissDialog();
		
		// RESULT_OK tells the calling activity that login succeeded.
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}
	
	private void refused(MypocketCommandResponse response) {
		dismissDialog();
		
		// エラーメッセージを更新
		if (response.errorExists("MPRS1259E")) {
			response.updateErrorMessage("MPRS1259E", activity.getString(R.string.mypocket_login_error));
		}
		if (response.errorExists("MPRS1260E")) {
			response.updateErrorMessage("MPRS1260E", activity.getString(R.string.mypocket_login_error));
		}
		Toast.makeText(activity, response.getErrorMessage(), Toast.LENGTH_SHORT).show();
	}
	
	private void dismissDialog() {
		if (loginProgress != null) {
			loginProgress.dismiss();
			loginProgress = null;
		}
		// Enabled even when no dialog is open, so the button is usable after every outcome.
		loginButton.setEnabled(true);
	}
}
