/*
 * Builds a dialog whose only content is a current/max progress text. Both numbers travel in the
 * arguments bundle set by getInstance. updateProgressCnt writes the current value back into that
 * bundle, so a recreated dialog shows the latest count.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import me.compath.kiddy.R;

/**
 * わがままポケット書き出し中ダイアログ
 */
@SuppressLint("InflateParams")
public class MypocketExportProgressDialogFragment extends DialogFragment {

	/** 現在の進捗 */
	private static final String ARG_CURRENT	= "current";

	/** 最大値 */
	private static final String ARG_MAX		= "max";

	/** 進捗テキスト */
	private TextView progressText = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View v = getActivity().getLayoutInflater().inflate(R.layout.mypocket_dialog_export_progress, null, false);
		progressText = v.findViewById(R.id.mypocket_export_progress_text);
		int current = getArguments().getInt(ARG_CURRENT);
		// Reuses updateProgressCnt so the initial text has the same format; progressText must be
		// assigned first.
		updateProgressCnt(current);

		// ダイアログ生成
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(v);
		return builder.create();
	}

	/**
	 * 進捗の更新
	 * @param current 進捗
	 */
	@SuppressLint("DefaultLocale")
	public void updateProgressCnt(int current) {
		int max = getArguments().getInt(ARG_MAX);
		// Storing current in the arguments keeps it across recreation, because onCreateDialog
		// reads it from there. Example: current 2 and max 5 show 2/5. Calling this method before
		// onCreateDialog finds progressText still null.
		getArguments().putInt(ARG_CURRENT, current);

		String text = String.format("%d/%d", current, max);
		progressText.setText(text);
	}

	/**
	 * 初期化処理付きのインスタンス取得
	 * @param current 進捗
	 * @param max 最大値
	 * @return MypocketExportProgressDialogFragment
	 */
	public static MypocketExportProgressDialogFragment getInstance(int current, int max) {
		MypocketExportProgressDialogFragment instance = new MypocketExportProgressDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(ARG_CURRENT, current);
		bundle.putInt(ARG_MAX, max);
		instance.setArguments(bundle);
		return instance;
	}
}
