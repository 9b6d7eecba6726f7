/*
 * Opens a screen that hosts MypocketImportFragment in its layout container under the tag
 * "mypocket". The fragment is added from afterViews behind a flag, so it is added only once per
 * activity instance.
 */
package me.compath.kiddy.apps.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.ui.fragment.MypocketImportFragment;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_mypocket_import)
public class MypocketImportActivity extends BaseActivity {
	private static final String TAG = MypocketImportActivity.class.getCanonicalName();
	
	/**
	 * Set on the first afterViews call, so later calls do not add a second fragment.
	 */
	private boolean afterViewIsCalled = false;
	
	public static void start(Context context) {
		Intent intent = new Intent(context, MypocketImportActivity_.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set here as well as through the @EActivity layout, so afterViews can run
		// more than once for one instance.
		setContentView(R.layout.activity_mypocket_import);
	}
	
	@AfterViews
	protected void afterViews() {
		if (!this.afterViewIsCalled) {
			this.afterViewIsCalled = true;
			UiUtils.showFragment(this, R.id.mypocket_import_fragment_container, MypocketImportFragment.getInstance(), "mypocket", false);
		}
	}
}
