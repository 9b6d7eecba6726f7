/*
 * Intercepts Parse push delivery and push taps and routes them by the payload's data type. Both
 * handlers decode the intent into a NotifiedData only when a payload exists and the user is logged
 * in. On delivery, family-activity pushes are posted to the EventBus, and the system notification
 * is shown only when the per-family control allows it. Other types, and pushes before login or
 * without a payload, get the default notification. On open, the app-open event is tracked first,
 * then a screen is opened for the data type.
 */
package me.compath.kiddy.apps.receiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.parse.ParseAnalytics;
import com.parse.ParsePushBroadcastReceiver;

import de.greenrobot.event.EventBus;

import me.compath.kiddy.apps.util.PreferenceUtils;
import me.compath.kiddy.apps.util.PushNotificationUtils;

import org.json.JSONObject;

public class KiddyParsePushBroadcastReceiver extends ParsePushBroadcastReceiver {

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        // A null intent is dropped entirely, with not even the default notification shown.
        if (intent != null) {
            JSONObject jsonObject = PushNotificationUtils.NotifiedData.notifiedJsonObject(intent);
            if (jsonObject != null && PreferenceUtils.isLogined()) {
                final PushNotificationUtils.NotifiedData notifiedData = new PushNotificationUtils.NotifiedData(jsonObject);
                switch (notifiedData.getDataType()) {
                    case FamilyActivity:
                        PushNotificationUtils.PushReceivedFamilyActivityEvent event = new PushNotificationUtils.PushReceivedFamilyActivityEvent(notifiedData);
                        // Posted before the notification check, so in-app listeners get the update
                        // even when the notification for that family is suppressed.
                        EventBus.getDefault().post(event);
                        if (PushNotificationUtils.getControlFamilyActivity().isShowNotification(notifiedData.getFamilyId())) {
                            super.onPushReceive(context, intent);
                        }
                        break;
                    default:
                        super.onPushReceive(context, intent);
                        break;
                }
            } else {	// ログイン前や通知データなしは通常処理のみ
                super.onPushReceive(context, intent);
            }
        }
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {

        // Runs before the null check, so tracking happens whatever the intent holds.
        ParseAnalytics.trackAppOpenedInBackground(intent);
        if (intent != null) {
            JSONObject jsonObject = PushNotificationUtils.NotifiedData.notifiedJsonObject(intent);
            // Unlike onPushReceive, there is no fallback here: before login or without a payload,
            // tapping the push opens nothing from this method.
            if (jsonObject != null && PreferenceUtils.isLogined()) {
                final PushNotificationUtils.NotifiedData notifiedData = new PushNotificationUtils.NotifiedData(jsonObject);
                switch (notifiedData.getDataType()) {
                    case News:
                        PushNotificationUtils.openNews(context);
                        break;
                    case FamilyActivity:
                        PushNotificationUtils.openFamilyActivity(context, notifiedData);
                        break;
                    case OpenUrl:
                        PushNotificationUtils.openUrl(context, notifiedData.getUrl());
                        break;
                    default:
                        // Unrecognised types still open the app's main entry, and a warning is
                        // logged.
                        PushNotificationUtils.openKiDDY(context);
                        Log.w("KiddyParse", "Unknown data type");
                        break;
                }
            }
        }
    }
}
