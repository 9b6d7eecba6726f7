/*
 * Shows an error message in a dialog with retry and cancel buttons and reports the choice to the
 * fragment that opened it. The listener is not kept in a field: getInstance records it as the
 * target fragment, and each click looks it up again through getListener. A listener that is not a
 * Fragment is therefore never called. Back press or a tap outside reaches onCancel and counts as
 * cancel.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import me.compath.kiddy.R;

public class MypocketExportErrorDialogFragment extends DialogFragment {
    private static final String ARG_MESSAGE = "message";

    public static MypocketExportErrorDialogFragment getInstance(MypocketExportErrorDialogFragmentOnClickListener listener, String message){
        MypocketExportErrorDialogFragment instance = new MypocketExportErrorDialogFragment();
        // Only a Fragment can be a target; any other listener is dropped here, and the buttons
        // then only close the dialog.
        if(listener instanceof Fragment){
            instance.setTargetFragment((Fragment)listener, 0);
        }
        Bundle bundle = new Bundle();
        // The message is stored in the arguments, where onCreateDialog reads it back.
        bundle.putString(ARG_MESSAGE, message);
        instance.setArguments(bundle);

        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(getArguments().getString(ARG_MESSAGE));
        builder.setPositiveButton(R.string.mypocket_label_error_dialog_retry, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                MypocketExportErrorDialogFragmentOnClickListener listener = getListener();
                if (listener != null) {
                    listener.onPositiveButtonClick();
                }
                // The callback runs before the dialog closes.
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.mypocket_label_error_dialog_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                MypocketExportErrorDialogFragmentOnClickListener listener = getListener();
                if (listener != null) {
                    listener.onNegativeButtonClick();
                }
                // Closing through dismiss does not trigger onCancel, so a cancel tap reports
                // onNegativeButtonClick only once.
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    /**
     * Back press or an outside tap counts as cancel and calls the negative callback. The
     * DialogFragment is the dialog's cancel listener, so the cancel arrives here.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        MypocketExportErrorDialogFragmentOnClickListener listener = getListener();
        if(listener != null){
            listener.onNegativeButtonClick();
        }
    }

    /**
     * get listener of event change
     * @return listener or null
     */
    private MypocketExportErrorDialogFragmentOnClickListener getListener() {
        Fragment targetFragment = getTargetFragment();
        // Returns null when there is no target or the target does not implement the interface, and
        // callers then skip the callback.
        if (targetFragment instanceof MypocketExportErrorDialogFragmentOnClickListener) {
            return (MypocketExportErrorDialogFragmentOnClickListener) targetFragment;
        }
        return null;
    }

    public interface MypocketExportErrorDialogFragmentOnClickListener {
        void onPositiveButtonClick();
        void onNegativeButtonClick();
    }
}
