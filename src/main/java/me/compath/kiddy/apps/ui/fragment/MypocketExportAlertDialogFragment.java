package me.compath.kiddy.apps.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import me.compath.kiddy.R;

/**
 * Alert with a single OK button. The message is a string resource id kept in the arguments, so it
 * survives recreation.
 */
public class MypocketExportAlertDialogFragment extends DialogFragment {
    private static final String ARG_MESSAGE = "message";

    public static MypocketExportAlertDialogFragment getInstance(int messageRes) {
        MypocketExportAlertDialogFragment instance = new MypocketExportAlertDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_MESSAGE, messageRes);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getArguments().getInt(ARG_MESSAGE));
        builder.setPositiveButton(R.string.label_ok, null);
        return builder.create();
    }
}
