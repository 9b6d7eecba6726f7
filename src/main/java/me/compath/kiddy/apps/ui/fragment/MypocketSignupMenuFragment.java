/*
 * Entry menu for users who are not logged in. It shows HTML-formatted descriptions and offers
 * sign-up in an in-app web view, login, and an external details page. Login is started for a
 * result, and only an OK result for REQUEST_LOGIN moves on to the top menu and closes this screen.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.widget.TextView;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.ui.activity.MypocketLoginActivity;
import me.compath.kiddy.apps.ui.activity.MypocketSignupWebViewActivity;
import me.compath.kiddy.apps.ui.activity.MypocketTopMenuActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_mypocket_signup_menu)
public class MypocketSignupMenuFragment extends BaseFragment {

	private static final String TAG = MypocketSignupMenuFragment.class
			.getCanonicalName();

	/**
	 * Request code passed to the login activity and matched in onActivityResult.
	 */
	private static final int REQUEST_LOGIN = 1;

	@ViewById(R.id.mypocket_text_description)
	protected TextView description;

	@ViewById(R.id.mypocket_text_description_detail)
	protected TextView detailWebto;

	public static MypocketSignupMenuFragment getInstance() {
		return new MypocketSignupMenuFragment_();
	}

	@Override
	public void onResume() {
		super.onResume();
		activity.setTitle(R.string.mypocket_title);
	}

	@AfterViews
	protected void afterViews() {
		// Html.fromHtml turns the markup in the string resources into styled text.
		description.setText(Html
				.fromHtml(getString(R.string.mypocket_about_mypocket)));
		detailWebto.setText(Html
				.fromHtml(getString(R.string.mypocket_about_mypocket_detail)));
	}

	@Click(R.id.mypocket_button_signup)
	protected void showSignup() {
		MypocketSignupWebViewActivity.start(activity,
				"https://cocoa.ntt.com/cca_pc/UA310?agency_code=YOUR_AGENCY_CODE#",
				activity.getString(R.string.mypocket_title_signup));
	}

	@Click(R.id.mypocket_button_login)
	protected void showLogin() {
		MypocketLoginActivity.start(this, REQUEST_LOGIN);
	}

	@Click(R.id.mypocket_text_description_detail)
	protected void showDetail() {
		Uri uri = Uri.parse("https://mypocket.ntt.com/sp/?sccid=cca_kiddy");
		// ACTION_VIEW with an https Uri is handled by whichever browser app the system chooses.
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed login leaves this menu in place.
		if ((requestCode == REQUEST_LOGIN) && (resultCode == Activity.RESULT_OK)) {
			MypocketTopMenuActivity.start(activity);
			// Finishing the host activity means Back from the top menu does not return to the
			// sign-up menu.
			activity.finish();
		}
	}
}
