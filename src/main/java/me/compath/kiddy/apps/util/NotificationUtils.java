package me.compath.kiddy.apps.util;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import me.compath.kiddy.apps.KiddyApplication;

/**
 * In-app broadcasts through the application's LocalBroadcastManager, so they reach receivers
 * registered here and broadcasts sent straight through LocalBroadcastManager alike.
 */
public class NotificationUtils {

    private static final String TAG = NotificationUtils.class.getCanonicalName();

    public static void registerReceiver(BroadcastReceiver receiver, String action) {
        getManager().registerReceiver(receiver, new IntentFilter(action));
    }

    public static void unregisterReceiver(BroadcastReceiver receiver) {
        getManager().unregisterReceiver(receiver);
    }

    /**
     * Sends the action with the given extras; null sends none.
     */
    public static void sendLocalBroadcast(String action, Bundle extras) {
        Intent intent = new Intent(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        getManager().sendBroadcast(intent);
    }

    private static LocalBroadcastManager getManager() {
        return LocalBroadcastManager.getInstance(KiddyApplication.getApp());
    }
}
