/*
 * Base for the app's fragments. It caches the host activity and the application and tracks
 * broadcast receivers registered through NotificationUtils, so they can all be unregistered
 * together. It also shows and dismisses one loading dialog.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.ui.activity.BaseActivity;
import me.compath.kiddy.apps.util.NotificationUtils;
import me.compath.kiddy.apps.util.UiUtils;

import org.apache.commons.collections.CollectionUtils;

public abstract class BaseFragment extends Fragment {
    protected BaseActivity activity;
    protected KiddyApplication application;
    /**
     * Holds only receivers registered through registerReceiver, which are the ones
     * releaseAllReceivers unregisters.
     */
    private List<BroadcastReceiver> receivers;

    private ProgressDialog loadProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a BaseActivity. Because these fields are set in onCreate, subclasses
        // must call super.onCreate before using activity or application.
        activity = (BaseActivity) getActivity();
        application = (KiddyApplication) activity.getApplication();
        receivers = new ArrayList<BroadcastReceiver>();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Releasing on both resume and pause means a registration lasts at most until the next
        // pause.
        releaseAllReceivers();
    }

    @Override
    public void onPause() {
        releaseAllReceivers();

        super.onPause();
    }

    protected void registerReceiver(BroadcastReceiver receiver, String filter) {
        NotificationUtils.registerReceiver(receiver, filter);
        receivers.add(receiver);
    }

    protected void releaseReceiver(BroadcastReceiver receiver) {
        NotificationUtils.unregisterReceiver(receiver);
        receivers.remove(receiver);
    }

    protected void releaseAllReceivers() {
        if (CollectionUtils.isNotEmpty(receivers)) {
            for (BroadcastReceiver r : receivers) {
                NotificationUtils.unregisterReceiver(r);
            }
        }

        // Clearing after unregistering keeps a later release from unregistering the same receiver
        // twice.
        receivers.clear();
    }

    protected void showLoadProgress() {
        // Each call builds a new dialog and overwrites the reference, so only the last dialog
        // shown can be dismissed through dismissLoadProgress.
        loadProgress = UiUtils.createProgressDialog(activity, R.string.progress_message_load);
        loadProgress.show();
    }

    protected void dismissLoadProgress() {
        // Calling this without a dialog on screen does nothing.
        if (loadProgress != null) {
            loadProgress.dismiss();
            loadProgress = null;
        }
    }
}
