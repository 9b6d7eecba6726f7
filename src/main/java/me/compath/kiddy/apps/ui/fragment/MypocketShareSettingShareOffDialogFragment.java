/*
 * Confirmation dialog shown before sharing is turned off, reporting the user's choice to the
 * fragment that requested it. getInstance stores the listener as the target fragment, and
 * getListener recovers it by type each time a choice is made, so no listener field is held. The
 * off button reports onPositiveButtonClick, while the cancel button and a cancel by back or
 * outside touch report onNegativeButtonClick.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import me.compath.kiddy.R;

public class MypocketShareSettingShareOffDialogFragment extends DialogFragment {

	public static MypocketShareSettingShareOffDialogFragment getInstance(
			MypocketShareSettingShareOffDialogFragmentOnClickListener listener) {
		MypocketShareSettingShareOffDialogFragment fragment = new MypocketShareSettingShareOffDialogFragment();
		// A listener that is not a Fragment is stored nowhere, so such a caller receives no
		// callbacks.
		if (listener instanceof Fragment) {
			fragment.setTargetFragment((Fragment) listener, 0);
		}
		return fragment;
	}

	/**
	 * Implemented by the caller to learn which way the user chose.
	 */
	public interface MypocketShareSettingShareOffDialogFragmentOnClickListener {
		public void onPositiveButtonClick();

		public void onNegativeButtonClick();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.mypocket_dialog_title_share_off);
		builder.setMessage(R.string.mypocket_dialog_message_share_off);
		builder.setPositiveButton(R.string.mypocket_dialog_button_off,
				new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MypocketShareSettingShareOffDialogFragmentOnClickListener listener = getListener();
						if (listener != null) {
							listener.onPositiveButtonClick();
						}
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(R.string.mypocket_dialog_button_cancel,
				new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MypocketShareSettingShareOffDialogFragmentOnClickListener listener = getListener();
						if (listener != null) {
							listener.onNegativeButtonClick();
						}
						dialog.dismiss();
					}
				});

		return builder.create();
	}

	/**
	 * Back or a touch outside the dialog counts as the negative choice, so the caller restores
	 * the "on" selection. The DialogFragment is the dialog's cancel listener, so the cancel
	 * arrives here.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		MypocketShareSettingShareOffDialogFragmentOnClickListener listener = getListener();
		if (listener != null) {
			listener.onNegativeButtonClick();
		}
	}

	/**
	 * Returns null when no target is set or the target does not implement the interface. Every
	 * caller checks for null before calling.
	 */
	private MypocketShareSettingShareOffDialogFragmentOnClickListener getListener() {
		Fragment fragment = getTargetFragment();
		if (fragment instanceof MypocketShareSettingShareOffDialogFragmentOnClickListener) {
			return (MypocketShareSettingShareOffDialogFragmentOnClickListener) fragment;
		}
		return null;
	}
}
