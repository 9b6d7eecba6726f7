/*
 * The ListFragment version of BaseFragment's receiver handling. It caches the host activity and
 * the application and unregisters every tracked receiver on resume and on pause. It has no
 * single-receiver release and no progress dialog.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.v4.app.ListFragment;

import java.util.ArrayList;
import java.util.List;

import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.ui.activity.BaseActivity;
import me.compath.kiddy.apps.util.NotificationUtils;

import org.apache.commons.collections.CollectionUtils;

public abstract class BaseListFragment extends ListFragment {
    protected BaseActivity activity;
    protected KiddyApplication application;
    private List<BroadcastReceiver> receivers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a BaseActivity, and subclasses must call super.onCreate before using
        // these fields.
        activity = (BaseActivity) getActivity();
        application = (KiddyApplication) activity.getApplication();
        receivers = new ArrayList<BroadcastReceiver>();
    }

    @Override
    public void onResume() {
        super.onResume();

        releaseAllReceivers();
    }

    @Override
    public void onPause() {
        // Here super.onPause runs before the receivers are released, the reverse of BaseFragment's
        // order.
        super.onPause();

        releaseAllReceivers();
    }

    protected void registerReceiver(BroadcastReceiver receiver, String filter) {
        NotificationUtils.registerReceiver(receiver, filter);
        receivers.add(receiver);
    }

    protected void releaseAllReceivers() {
        if (CollectionUtils.isNotEmpty(receivers)) {
            for (BroadcastReceiver r : receivers) {
                NotificationUtils.unregisterReceiver(r);
            }
        }

        // Emptying the list after unregistering keeps the same receiver from being unregistered
        // twice.
        receivers.clear();
    }
}
