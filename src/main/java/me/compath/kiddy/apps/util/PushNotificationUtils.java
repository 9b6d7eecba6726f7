/*
 * Turns incoming push payloads, either a Bundle of strings or the JSON that Parse puts under the
 * com.parse.Data extra, into NotifiedData with one of four types. For family-activity and news
 * pushes it records a pending target in TransitionUtils and brings MainActivity forward; the
 * screen itself opens when TransitionUtils.transitionIfNeeded runs later. A single shared
 * ControlFamilyActivity lets other code plug in a Trap that can refuse the notification or the
 * transition per family id; without one, both are allowed.
 */
package me.compath.kiddy.apps.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import me.compath.kiddy.apps.ui.activity.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationUtils {

    private static final String TAG = "PushNotificationUtils";

    /**
     * One instance for the process; whatever Trap is set on it applies to every caller of
     * getControlFamilyActivity.
     */
    private static ControlFamilyActivity sFamilyActivity = new ControlFamilyActivity();

    public static class ControlFamilyActivity {

        public interface Trap {
            // 通知を表示するか
            public abstract boolean isShowNotification(final long familyId);

            // 画面遷移するか
            public abstract boolean isTransition(final long familyId);

        }

        /**
         * Null by default, and setTrap(null) goes back to allowing everything.
         */
        private Trap trap;

        public void setTrap(Trap trap) {
            this.trap = trap;
        }

        /**
         * With no trap this returns true without consulting anything; with a trap, its answer is
         * returned as is. isTransition follows the same rule.
         */
        public boolean isShowNotification(final long familyId) {
            return this.trap == null || this.trap.isShowNotification(familyId);
        }

        public boolean isTransition(final long familyId) {
            return this.trap == null || this.trap.isTransition(familyId);
        }

    }

    /**
     * Holds the parsed push; familyId 0 and url null mean the field was absent, and setDataType
     * requires them for FamilyActivity and OpenUrl.
     */
    public static class NotifiedData {

        public enum DataType {FamilyActivity, OpenUrl, News, UnKnown}

        private DataType dataType;

        private String url;

        private long familyId;

        public DataType getDataType() {
            return this.dataType;
        }

        public long getFamilyId() {
            return this.familyId;
        }

        public String getUrl() {
            return this.url;
        }

        public NotifiedData(Bundle notifiedBundle) {

            this.url = notifiedBundle.getString("url");

            // get dataType string
            String dataTypeString = notifiedBundle.getString("data_type");

            // get FamilyId
            String family_id = notifiedBundle.getString("family_id");
            if (family_id != null) {
                // The text is parsed with Integer.valueOf, so it must be a decimal within int
                // range; any other text throws NumberFormatException out of the constructor.
                this.familyId = Integer.valueOf(notifiedBundle.getString("family_id"));
            } else {
                this.familyId = 0;
            }

            // Runs after familyId and url are assigned because setDataType checks both.
            this.setDataType(dataTypeString);

        }

        public NotifiedData(JSONObject notified) {

            // Missing or unconvertible values become 0 via getLongAttribute; a null JSON object
            // yields familyId 0, url null and UnKnown.
            this.familyId = getLongAttribute(notified, "family_id");
            this.url = getStringAttribute(notified, "url");

            String dataTypeString = getStringAttribute(notified, "data_type");

            this.setDataType(dataTypeString);

        }

        /**
         * Matching is exact and case-sensitive. Examples: family_activity with family id 0 gives
         * UnKnown, open_url with no url gives UnKnown, and news needs neither field.
         */
        private void setDataType(String dataTypeString) {

            // check dataType
            if (dataTypeString == null) {
                dataType = DataType.UnKnown;
            } else if (dataTypeString.equals("family_activity") && this.familyId != 0) {
                dataType = DataType.FamilyActivity;
            } else if (dataTypeString.equals("news")) {
                dataType = DataType.News;
            } else if (dataTypeString.equals("open_url") && this.url != null) {
                dataType = DataType.OpenUrl;
            } else {
                dataType = DataType.UnKnown;
            }

        }

        private String getStringAttribute(JSONObject json, String attrname) {
            String value = null;
            if (json != null) {
                try {
                    if (json.has(attrname)) {
                        // has() keeps the absent case at null without logging; a JSONException
                        // from getString is only logged and the value stays null.
                        value = json.getString(attrname);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Push message json exception: " + e.getMessage());
                }
            }
            return value;
        }

        private long getLongAttribute(JSONObject json, String attrname) {
            long value = 0;
            if (json != null) {
                try {
                    if (json.has(attrname)) {
                        // getLong also accepts numeric text because org.json coerces it; anything
                        // else throws JSONException, which is logged and leaves 0.
                        value = json.getLong(attrname);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Push message json exception: " + e.getMessage());
                }
            }
            return value;
        }

        public static JSONObject notifiedJsonObject(Intent intent) {
            JSONObject notifiedJsonObject = null;
            try {
                // Malformed JSON is logged and null is returned, which the JSON constructor then
                // treats as an empty payload.
                notifiedJsonObject = new JSONObject(intent.getExtras().getString("com.parse.Data"));
                Log.d(TAG, "Push data: " + notifiedJsonObject);
            } catch (JSONException e) {
                Log.e(TAG, "Push data json exception: " + e.getMessage());
            }
            return notifiedJsonObject;
        }
    }

    /**
     * Wraps a NotifiedData for delivery as an event. Equality delegates to NotifiedData.equals,
     * which that class does not override, so two events are equal only when they hold the same
     * instance or both hold null.
     */
    public static class PushReceivedFamilyActivityEvent {

        private final NotifiedData notifiedData;

        public PushReceivedFamilyActivityEvent(NotifiedData notifiedData) {
            this.notifiedData = notifiedData;
        }

        public NotifiedData getNotifiedData() {
            return this.notifiedData;
        }

        public boolean canEqual(Object other) {
            return other instanceof PushReceivedFamilyActivityEvent;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof PushReceivedFamilyActivityEvent)) {
                return false;
            }
            PushReceivedFamilyActivityEvent other = (PushReceivedFamilyActivityEvent) o;
            // canEqual lets a subclass refuse equality with this class, which keeps equals
            // symmetric.
            if (!other.canEqual(this)) {
                return false;
            }
            NotifiedData thisNotifiedData = getNotifiedData();
            NotifiedData otherNotifiedData = other.getNotifiedData();
            return thisNotifiedData == null ? otherNotifiedData == null : thisNotifiedData.equals(otherNotifiedData);
        }

        @Override
        public int hashCode() {
            NotifiedData notifiedData = getNotifiedData();
            // Null data hashes to 59, otherwise the data's hash plus 59, consistent with equals.
            return (notifiedData == null ? 0 : notifiedData.hashCode()) + 59;
        }

        @Override
        public String toString() {
            return "PushNotificationUtils.PushReceivedFamilyActivityEvent(notifiedData=" + getNotifiedData() + ")";
        }
    }

    public static ControlFamilyActivity getControlFamilyActivity() {
        return sFamilyActivity;
    }

    /**
     * Only records the pending family id and brings the app forward. The screen opens later, when
     * TransitionUtils.transitionIfNeeded runs.
     */
    public static void openFamilyActivity(Context context, NotifiedData notifiedData) {
        // ファミリーアクティビティ画面に遷移
        if (getControlFamilyActivity().isTransition(notifiedData.getFamilyId())) {
            // Only stores the family id, and a later push before transitionIfNeeded replaces it;
            // when the trap refuses, the app is not brought forward either.
            TransitionUtils.getTransitionFamilyActivity().setFamilyId(notifiedData.getFamilyId());
            openKiDDY(context);
        }
    }

    /**
     * Sets a pending flag that the next transitionIfNeeded uses.
     */
    public static void openNews(Context context) {
        // NewsActivity に遷移
        TransitionUtils.getTransitionNewsActivity().setShouldTransition(true);
        // The flag stays set until transitionIfNeeded consumes it, even if MainActivity does not
        // call it immediately.
        openKiDDY(context);
    }

    public static void openUrl(Context context, String url) {
        // 指定された URL を外部アプリで開く。
        if (url != null) {
            // A null url does nothing. FLAG_ACTIVITY_NEW_TASK is needed because the context may
            // not be an Activity, and the view intent goes to whichever app handles the URL.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * CLEAR_TOP together with NEW_TASK brings a running MainActivity to the front and finishes the
     * activities above it instead of stacking another copy.
     */
    public static void openKiDDY(Context context) {
        // アプリを起動
        MainActivity.start(context, null, null, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

}
