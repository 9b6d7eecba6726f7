/*
 * Receives push messages for a logged-in user, copies the data payload into a Bundle and shows a
 * system notification whose tap intent carries that Bundle to BootActivity_. Family-activity
 * pushes are also posted on the EventBus, and they are only shown when the family-activity control
 * allows it for that family. openNotification is the static counterpart: it reads such a Bundle
 * back and routes to the matching screen.
 */
package me.compath.kiddy.apps.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.greenrobot.event.EventBus;

import java.util.Locale;
import java.util.Map;
import java.util.Random;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.ui.activity.BootActivity_;
import me.compath.kiddy.apps.util.PreferenceUtils;
import me.compath.kiddy.apps.util.PushNotificationUtils;

public class MessagingService extends FirebaseMessagingService {

    private static final String TAG = MessagingService.class.getSimpleName();

    /**
     * Returns true only when the user is logged in, the bundle is non-null and its data type is
     * FamilyActivity, News or OpenUrl. Any other type, or a failed precondition, returns false so
     * the caller can fall back to its normal start-up.
     */
    public static boolean openNotification(final Context context, Bundle notifiedBundle) {
        if (PreferenceUtils.isLogined() && notifiedBundle != null) {
            PushNotificationUtils.NotifiedData notifiedData = new PushNotificationUtils.NotifiedData(notifiedBundle);
            switch (notifiedData.getDataType()) {
                case FamilyActivity: {
                    PushNotificationUtils.openFamilyActivity(context, notifiedData);
                    break;
                }
                case News: {
                    PushNotificationUtils.openNews(context);
                    break;
                }
                case OpenUrl: {
                    // For OpenUrl the app's own screen is opened first and the URL is opened after
                    // it.
                    PushNotificationUtils.openKiDDY(context);
                    PushNotificationUtils.openUrl(context, notifiedData.getUrl());
                    break;
                }
                default: {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * A null map yields an empty Bundle, so NotifiedData always receives a bundle. Every value is
     * stored with putString.
     */
    private Bundle convertToBundle(Map<String, String> data) {
        Bundle bundle = new Bundle();
        if (data != null) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        return bundle;
    }

    /**
     * Data-only messages have no notification part and return null, and onMessageReceived then
     * drops them without showing anything.
     */
    private String getNotificationMessage(RemoteMessage remoteMessage) {
        if (remoteMessage.getNotification() != null) {
            return remoteMessage.getNotification().getBody();
        }
        return null;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (PreferenceUtils.isLogined()) {
            String messageBody = getNotificationMessage(remoteMessage);
            if (messageBody != null) {
                Bundle dataBody = convertToBundle(remoteMessage.getData());
                PushNotificationUtils.NotifiedData notifiedData = new PushNotificationUtils.NotifiedData(dataBody);
                switch (notifiedData.getDataType()) {
                    case FamilyActivity: {
                        // The event is posted whether or not a notification follows, so open
                        // screens can update even when the notification is suppressed.
                        PushNotificationUtils.PushReceivedFamilyActivityEvent event = new PushNotificationUtils.PushReceivedFamilyActivityEvent(notifiedData);
                        EventBus.getDefault().post(event);
                        if (PushNotificationUtils.getControlFamilyActivity().isShowNotification(notifiedData.getFamilyId())) {
                            showNotification(messageBody, dataBody);
                        }
                        break;
                    }
                    default: {
                        showNotification(messageBody, dataBody);
                        break;
                    }
                }
            }
        }
    }

    private void showNotification(String messageBody, Bundle dataBody) {
        // A random request code keeps each PendingIntent distinct. With FLAG_UPDATE_CURRENT, a
        // shared request code for the same target would overwrite the extras of earlier
        // notifications still on screen.
        Random random = new Random();
        int intentRequestCode = random.nextInt();
        Intent intent = new Intent(this, BootActivity_.class);
        intent.putExtras(dataBody);
        // Limits the intent to this app's own package.
        intent.setPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(this, intentRequestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        ApplicationInfo appInfo = getApplicationContext().getApplicationInfo();
        // The notification title is the app's label as the package manager reports it.
        String title = getApplicationContext().getPackageManager().getApplicationLabel(appInfo).toString();

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setTicker(String.format(Locale.getDefault(), "%s: %s", title, messageBody))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Casting the current millis keeps its low 32 bits, which may be negative, so each
        // notification usually gets its own id. Two notifications posted in the same millisecond
        // share an id, and the second replaces the first.
        int notificationId = (int) System.currentTimeMillis();
        notificationManager.notify(notificationId, notificationBuilder.build());
    }
}
