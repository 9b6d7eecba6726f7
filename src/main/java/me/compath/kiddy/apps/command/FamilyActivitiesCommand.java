/*
 * Requests a family's activity feed either by offset and limit, or with a limit relative to a
 * known activity id through the "/oldest" and "/latest" path segments. Every method checks its
 * limit and callback with Validate before building the URL and passing the query pairs to the
 * inherited get. FamilyActivitiesCallback decodes a successful response into a
 * List<FamilyActivity>.
 */
package me.compath.kiddy.apps.command;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.constant.Constant;
import me.compath.kiddy.apps.model.FamilyActivity;

import org.apache.commons.lang3.Validate;

/**
 * FamilyActivitiesCommand
 */
public class FamilyActivitiesCommand extends Command {
    private final static String TAG = FamilyActivitiesCommand.class.getCanonicalName();
    private static FamilyActivitiesCommand sInstance = new FamilyActivitiesCommand();
    public static FamilyActivitiesCommand getInstance() { return sInstance; }
    private KiddyApplication application = KiddyApplication.getApp();

    // コンストラクタ
    private FamilyActivitiesCommand() {}

    public void get(long familyId, int offset, int limit, CommandCallback callback) {
        // Offset 0 is the first page; with limit 20 the next call would use offset 20. A negative
        // offset or a limit of 0 throws IllegalArgumentException before any request is made.
        Validate.isTrue(offset >= 0);
        Validate.isTrue(limit > 0);
        Validate.notNull(callback);
        String url = Constant.API_ENDPOINT + "/families/" + familyId + "/activity";
        get(application, callback, url, "offset", offset, "limit", limit);
    }

    /**
     * criteriaId is not checked, so any long value goes into the path, e.g. family 3 and
     * criteriaId 100 give "/families/3/activity/100/oldest".
     */
    public void getOldestThanCriteriaId(long familyId, long criteriaId, int limit, CommandCallback callback) {
        Validate.isTrue(limit > 0);
        Validate.notNull(callback);
        String url = Constant.API_ENDPOINT + "/families/" + familyId + "/activity/" + criteriaId + "/oldest";
        get(application, callback, url, "limit", limit);
    }

    public void getLatestThanCriteriaId(long familyId, long criteriaId, int limit, CommandCallback callback) {
        Validate.isTrue(limit > 0);
        Validate.notNull(callback);
        String url = Constant.API_ENDPOINT + "/families/" + familyId + "/activity/" + criteriaId + "/latest";
        get(application, callback, url, "limit", limit);
    }

    /**
     * Callback クラス
     */
    public static abstract class FamilyActivitiesCallback implements CommandCallback {
        @Override
        public void success(CommandResponse response) {
            // The TypeToken keeps the List<FamilyActivity> element type at runtime so Gson can
            // build FamilyActivity objects rather than plain maps.
            List<FamilyActivity> familyActivities = response.getResponse(new TypeToken<List<FamilyActivity>>(){}.getType());
            success(familyActivities);
        }

        public abstract void success(List<FamilyActivity> familyActivities);
    }
}
