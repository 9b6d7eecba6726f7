/*
 * Builds request URLs and parameter maps for the family endpoints under Constant.API_ENDPOINT and
 * hands them, with the application context and the caller's callback, to the inherited get, post
 * and delete helpers. One instance is created eagerly and shared through getInstance, and it keeps
 * no per-request state beyond the application reference. create and update send the family fields
 * as one JSON string under "family", plus JPEG bytes under "photo" when an image is present. The
 * nested FamilyCallback and FamiliesCallback turn a successful CommandResponse into a single
 * Family or a List<Family> before calling their typed success method.
 */
package me.compath.kiddy.apps.command;

import android.graphics.Bitmap;

import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.constant.Constant;
import me.compath.kiddy.apps.model.Family;
import me.compath.kiddy.apps.util.JsonUtils;

import org.apache.commons.lang3.Validate;

/**
 * FamiliesCommand
 */
public class FamiliesCommand extends Command {
    private final static String TAG = FamiliesCommand.class.getCanonicalName();
    /**
     * Created during class initialisation, so the application field below is read once then and
     * that same reference is used for every request this instance sends.
     */
    private static FamiliesCommand sInstance = new FamiliesCommand();
    public static FamiliesCommand getInstance() { return sInstance; }
    private KiddyApplication application = KiddyApplication.getApp();

    // コンストラクタ
    private FamiliesCommand() {}

    /**
     * ファミリーを取得APIを呼び出す
     *
     * @param familyId
     * @param callback
     */
    public void getFamily(long familyId, CommandCallback callback) {
        Validate.notNull(callback);
        // familyId is appended as a decimal number, e.g. 42 gives API_ENDPOINT + "/families/42".
        String url = Constant.API_ENDPOINT + "/families/" + familyId;
        get(application, callback, url);
    }

    /**
     * Needs no id from the caller because the fixed path segment "self" takes the place of one.
     */
    public void getSelf(CommandCallback callback) {
        Validate.notNull(callback);
        String url = Constant.API_ENDPOINT + "/families/self";
        get(application, callback, url);
    }

    public void searchFamilies(CommandCallback callback, Object... params) {
        Validate.notNull(callback);
        // A null varargs array is rejected, but an empty one passes and is forwarded unchanged as
        // the query arguments.
        Validate.notNull(params);
        String url = Constant.API_ENDPOINT + "/families/search";
        get(application, callback, url, params);
    }

    /**
     * Only family and callback are checked; name goes into the map as given and value is sent as a
     * boolean.
     */
    public void setFlag(Family family, String name, boolean value, CommandCallback callback) {
        Validate.notNull(family);
        Validate.notNull(callback);
        Map<String, Object> params = new HashMap<>();
        params.put("name", name);
        params.put("value", value);
        String url = Constant.API_ENDPOINT + "/families/" + family.getId() + "/set_flag";
        post(application, callback, url, params);
    }

    public void create(Family family, CommandCallback callback) {
        Validate.notNull(family);
        Validate.notNull(callback);
        Map<String, Object> familyParams = new HashMap<>();
        familyParams.put("display_name", family.getDisplayName());
        Map<String, Object> params = new HashMap<>();
        // アップロードイメージ
        if (family.getImage() != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Quality 100 is the highest JPEG setting; the encoded bytes are held in memory and
            // stored in the map as one byte array.
            family.getImage().compress(Bitmap.CompressFormat.JPEG, 100, bos);
            params.put("photo", bos.toByteArray());
        }
        // The family fields travel as a single JSON string under "family", not as separate form
        // fields, alongside the optional "photo" bytes.
        params.put("family", JsonUtils.toJson(familyParams));
        String url = Constant.API_ENDPOINT + "/families";
        post(application, callback, url, params);
    }

    public void joinFamily(Family family, CommandCallback callback) {
        Validate.notNull(family);
        Validate.notNull(callback);
        Map<String, Object> params = new HashMap<>();
        // The invitation code is read from the Family object, so the caller must fill it in before
        // calling, while the id goes into the path.
        params.put("invitation_code", family.getInvitationCode());
        String url = Constant.API_ENDPOINT + "/families/" + family.getId() + "/join";
        post(application, callback, url, params);
    }

    public void updateNotificationSetting(Family family, boolean notification_enable, CommandCallback callback) {
        Validate.notNull(family);
        Validate.notNull(callback);
        Map<String, Object> params = new HashMap<>();
        params.put("notify_enable", notification_enable);
        String url = Constant.API_ENDPOINT + "/families/" + family.getId() + "/notification_setting";
        post(application, callback, url, params);
    }

    public void updateInvitationCode(Family family, CommandCallback callback) {
        Validate.notNull(family);
        Validate.notNull(callback);
        // The map stays empty but is still passed, so this is a POST that carries no fields.
        Map<String, Object> params = new HashMap<>();
        String url = Constant.API_ENDPOINT + "/families/" + family.getId() + "/update_invitation_code";
        post(application, callback, url, params);
    }

    /**
     * Sends every editable field on each call whether or not it changed; the photo is added only
     * when isPhotoChanged() is true and an image is present, so an unchanged photo is not uploaded
     * again.
     */
    public void update(Family family, CommandCallback callback) {
        Validate.notNull(family);
        Map<String, Object> familyParams = new HashMap<>();
        familyParams.put("plan_id", family.getPlanId());
        familyParams.put("display_name", family.getDisplayName());
        familyParams.put("billing_code", family.getBillingCode());
        familyParams.put("order_year", family.getOrderYear());
        familyParams.put("order_month", family.getOrderMonth());
        familyParams.put("user_role", family.getUserRole());
        familyParams.put("nickname", family.getNickname());
        Map<String, Object> params = new HashMap<>();
        params.put("family", JsonUtils.toJson(familyParams));
        if (family.isPhotoChanged()) {
            // アップロードイメージ
            if (family.getImage() != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                family.getImage().compress(Bitmap.CompressFormat.JPEG, 100, bos);
                params.put("photo", bos.toByteArray());
            }
        }
        String url = Constant.API_ENDPOINT + "/families/" + family.getId();
        // Uses POST on the same path that delete targets, so the HTTP method is what separates an
        // update from a deletion.
        post(application, callback, url, params);
    }

    public void delete(Family family, CommandCallback callback) {
        Validate.notNull(family);
        String url = Constant.API_ENDPOINT + "/families/" + family.getId();
        delete(application, callback, url);
    }

    /**
     * Callback クラス
     */
    public static abstract class FamilyCallback implements CommandCallback {
        @Override
        public void success(CommandResponse response) {
            // Decodes the response body into one Family before handing it to the typed success
            // method.
            Family family = response.getResponse(Family.class);
            success(family);
        }

        public abstract void success(Family family);
    }

    /**
     * Callback クラス
     */
    public static abstract class FamiliesCallback implements CommandCallback {
        @Override
        public void success(CommandResponse response) {
            // The anonymous TypeToken subclass keeps the generic List<Family> type at runtime,
            // which List.class alone cannot, so Gson can build Family elements.
            List<Family> families = response.getResponse(new TypeToken<List<Family>>(){}.getType());
            success(families);
        }

        public abstract void success(List<Family> families);
    }
}
