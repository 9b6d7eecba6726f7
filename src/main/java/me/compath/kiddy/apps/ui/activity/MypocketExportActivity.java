/*
 * Opens a screen that hosts MypocketExportFragment in its layout container under the tag
 * "mypocket".
 */
package me.compath.kiddy.apps.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.ui.fragment.MypocketExportFragment;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_mypocket_export)
public class MypocketExportActivity extends BaseActivity {
	private static final String TAG = MypocketExportActivity.class.getCanonicalName();
	
	public static void start(Context context) {
		Intent intent = new Intent(context, MypocketExportActivity_.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment container must exist before showFragment, so the layout is set first. The
		// fragment is added on every onCreate, including after recreation.
		setContentView(R.layout.activity_mypocket_export);
		
		UiUtils.showFragment(this, R.id.mypocket_export_fragment_container, MypocketExportFragment.getInstance(), "mypocket", false);
	}

	
}
