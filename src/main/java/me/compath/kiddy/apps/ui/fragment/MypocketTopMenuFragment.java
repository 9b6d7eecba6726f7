/*
 * Menu shown after login. Its buttons open the import, export, share-setting and help screens, or
 * log out and return to the sign-up menu.
 */
package me.compath.kiddy.apps.ui.fragment;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.ui.activity.MypocketExportActivity;
import me.compath.kiddy.apps.ui.activity.MypocketImportActivity;
import me.compath.kiddy.apps.ui.activity.MypocketShareSettingActivity;
import me.compath.kiddy.apps.ui.activity.MypocketSignupMenuActivity;
import me.compath.kiddy.apps.ui.activity.MypocketWebViewActivity;
import me.compath.kiddy.apps.util.PreferenceUtils;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_mypocket_top_menu)
public class MypocketTopMenuFragment extends BaseFragment {

	private static final String TAG = MypocketTopMenuFragment.class
			.getCanonicalName();

	public static MypocketTopMenuFragment getInstance() {
		return new MypocketTopMenuFragment_();
	}

	@Override
	public void onResume() {
		super.onResume();
		activity.setTitle(R.string.mypocket_title);
	}

	@Click(R.id.mypocket_button_import)
	protected void showImport() {
		MypocketImportActivity.start(activity);
	}

	@Click(R.id.mypocket_button_export)
	protected void showExport() {
		MypocketExportActivity.start(activity);
	}

	@Click(R.id.mypocket_button_share)
	protected void showShare() {
		MypocketShareSettingActivity.start(activity);
	}

	@Click(R.id.mypocket_button_help)
	protected void showHelp() {
		// Help is a fixed page shown in the app's own web view with the help title.
		MypocketWebViewActivity.start(activity, "http://www.appmaker.example/mypocket/help.html",
				activity.getString(R.string.mypocket_title_help));
	}

	@Click(R.id.mypocket_button_logout)
	protected void logout() {
		// Stored account info is cleared first. The sign-up menu is then started and the host
		// activity finished, so Back cannot return to the logged-in menu.
		PreferenceUtils.clearMypocketInfo();
		MypocketSignupMenuActivity.start(activity);
		activity.finish();
	}

}
