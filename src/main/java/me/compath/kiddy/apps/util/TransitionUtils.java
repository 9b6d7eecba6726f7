/*
 * Holds pending screen requests set by push handling and turns them into at most one activity
 * launch per transitionIfNeeded call. Each request lives in a static singleton and is cleared as
 * soon as it launches, so it fires once.
 */
package me.compath.kiddy.apps.util;

import android.content.Context;
import android.util.Log;

import me.compath.kiddy.apps.ui.activity.FamilyActivityActivity;
import me.compath.kiddy.apps.ui.activity.NewsActivity;

public class TransitionUtils {

    private static final String TAG = "TransitionUtils";

    private static FamilyActivity sFamilyActivity = new FamilyActivity();
    private static News sNews = new News();

    public static FamilyActivity getTransitionFamilyActivity() {
        return sFamilyActivity;
    }

    public static News getTransitionNewsActivity() {
        return sNews;
    }

    public static void transitionIfNeeded(Context context) {

        boolean transitioned = false;

        // When the family screen opens, the news check below is skipped and its flag stays set, so
        // news opens on a later call instead.
        transitioned |= sFamilyActivity.transitionIfNeeded(context);
        // ファミリー画面に遷移した場合はニュース画面には遷移しない
        transitioned = transitioned || sNews.transitionIfNeeded(context);

        if (transitioned) {
            Log.d(TAG, "Did transition");
        } else {
            Log.d(TAG, "Did not transition");
        }

    }

    public static class FamilyActivity {

        /**
         * 0 means nothing pending; setFamilyId keeps only the most recent id.
         */
        private long family_id;

        public void setFamilyId(long familyId) {
            this.family_id = familyId;
        }

        public boolean transitionIfNeeded(Context context) {

            boolean transitioned;

            if (family_id == 0) {
                transitioned = false;
            } else {
                FamilyActivityActivity.start(context, family_id);
                // Reset after launching so the same request does not reopen the screen on the next
                // call.
                family_id = 0;
                transitioned = true;
            }

            return transitioned;

        }

    }

    public static class News {

        private boolean shouldTransition = false;

        public void setShouldTransition(boolean shouldTransition) {
            this.shouldTransition = shouldTransition;
        }

        public boolean transitionIfNeeded(Context context) {

            boolean transitioned;

            if (shouldTransition) {
                NewsActivity.start(context);
                // Cleared after launch so the request fires once.
                shouldTransition = false;
                transitioned = true;
            } else {
                transitioned = false;
            }

            return transitioned;

        }

    }

}
