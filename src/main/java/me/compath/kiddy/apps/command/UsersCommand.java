/*
 * Groups the user-related API calls behind one eagerly created shared instance. Most request
 * methods check their arguments with Validate, build a URL under Constant.API_ENDPOINT from family
 * or user ids, and pass it with the application and the caller's callback to the inherited get,
 * post or delete. Update requests post a map whose "user" entry is a JSON string of the fields to
 * change, plus a JPEG "photo" byte array when the picture changed. UsersCallback and UserCallback
 * convert a successful response into a List of User or one User before calling their own abstract
 * success.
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
import me.compath.kiddy.apps.model.User;
import me.compath.kiddy.apps.util.JsonUtils;

import org.apache.commons.lang3.Validate;

/**
 * ユーザに関する通信を一箇所にまとめる。
 */
public class UsersCommand extends Command {

    private static final String TAG = UsersCommand.class.getCanonicalName();
    /**
     * Built once at class load; the private constructor prevents other instances.
     */
    private static UsersCommand sInstance = new UsersCommand();

    /**
     * Taken from KiddyApplication.getApp() when the single instance is constructed.
     */
    private KiddyApplication application = KiddyApplication.getApp();

    private UsersCommand() {
        // Prevents instantiation
    }

    /**
     * インスタンスを取得する。
     * 
     * @return インスタンス
     */
    public static UsersCommand getInstance() {
        return sInstance;
    }

    /**
     * 自分の情報を取得する。
     * 
     * @param callback
     *            通信時のコールバック
     */
    public void getSelf(final CommandCallback callback) {
        // A null callback throws here, before the request is built.
        Validate.notNull(callback);

        String url = Constant.API_ENDPOINT + "/users/self";
        get(application, callback, url);
    }

    /**
     * ユーザ一覧を取得する。
     * 
     * @param familyId
     *            ファミリーID
     * @param callback
     *            通信時のコールバック
     */
    public void getUsers(long familyId, final CommandCallback callback) {
        Validate.notNull(callback);

        // A familyId of 42 gives API_ENDPOINT + "/families/42/users".
        String url = Constant.API_ENDPOINT + "/families/" + familyId
                + "/users";
        get(application, callback, url);
    }

    /**
     * ユーザ情報を編集する。
     * 
     * @param user
     *            ユーザ情報
     * @param callback
     *            通信時のコールバック
     */
    public void update(User user, final CommandCallback callback) {
        // Only user is checked here; the callback is passed on unchecked.
        Validate.notNull(user);

        // Email and display name are always put in, even when null. Birthday and password are
        // added only when set.
        Map<String, Object> userParams = new HashMap<String, Object>();
        userParams.put("email", user.getEmail());
        userParams.put("display_name", user.getDisplayName());

        // Integer division drops the milliseconds: 1,500,000,000,123 ms becomes 1,500,000,000.
        if (user.getBirthday() != null) {
            // 誕生日は秒単位で送る
            userParams
                    .put("birthday", user.getBirthday().getTimeInMillis() / 1000);
        }

        // A null password is left out of the payload entirely rather than sent as null.
        if (user.getPassword() != null) {
            userParams.put("password", user.getPassword());
        }

        Map<String, Object> params = new HashMap<String, Object>();
        // All user fields travel as one JSON string under "user", alongside the optional binary
        // "photo" entry.
        params.put("user", JsonUtils.toJson(userParams));
        // The photo is sent only when it is flagged as changed and a bitmap exists. Quality 100 is
        // the highest JPEG setting Bitmap.compress accepts.
        if (user.isPhotoChanged() && user.getImage() != null) {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            user.getImage().compress(Bitmap.CompressFormat.JPEG, 100, bos);
            params.put("photo", bos.toByteArray());
        }

        String url = Constant.API_ENDPOINT + "/users/"
                + user.getId();
        post(application, callback, url, params);
    }

    /**
     * ユーザの権限を変更する。
     * 
     * @param family
     *            ファミリー
     * @param user
     *            ユーザ
     * @param callback
     *            通信時のコールバック
     */
    public void updateRole(Family family, User user,
            final CommandCallback callback) {
        Validate.notNull(family);
        Validate.notNull(user);

        Map<String, Object> params = new HashMap<String, Object>();
        // A user with no role gives UNKNOWN here, whose role string is null.
        params.put("user_role", user.getUserRole().getRole());

        // updateRole and kickoutUser use this same URL; one posts the new role and the other sends
        // a delete.
        String url = Constant.API_ENDPOINT + "/families/" + family.getId()
                + "/user_role/" + user.getId();
        post(application, callback, url, params);
    }

    /**
     * ユーザをファミリーから退出させる。
     * 
     * @param family
     *            ファミリー
     * @param user
     *            ユーザ
     * @param callback
     *            通信時のコールバック
     */
    public void kickoutUser(Family family, User user,
            final CommandCallback callback) {
        Validate.notNull(family);
        Validate.notNull(user);

        String url = Constant.API_ENDPOINT + "/families/" + family.getId()
                + "/user_role/" + user.getId();
        delete(application, callback, url);
    }

    /**
     * 通知設定を変更する
     * 
     * @param user
     *            ユーザ
     * @param callback
     *            通信時のコールバック
     */
    public void updateNotificationSetting(User user,
            final CommandCallback callback) {

        // Only the two notification flags go into the user JSON. Email, name, birthday, password
        // and photo are not sent on this path.
        Map<String, Object> userParams = new HashMap<String, Object>();
        userParams.put("notify_news", user.getNotifyNews());
        userParams.put("notify_kiddy_magazine", user.getNotifyKiddyMagazine());
        update(user, userParams, callback);
    }

    /**
     * Used by updateNotificationSetting. It wraps the given fields as JSON under "user" and posts
     * them to the same /users/{id} URL as the public update.
     */
    private void update(User user, Map<String, Object> userParams,
            final CommandCallback callback) {
        Validate.notNull(user);
        Validate.notNull(userParams);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("user", JsonUtils.toJson(userParams));

        String url = Constant.API_ENDPOINT + "/users/"
                + user.getId();
        post(application, callback, url, params);
    }

    /**
     * 通信時のコールバック。
     * successが呼ばれている場合は通信に成功している。
     */
    public static abstract class UsersCallback implements CommandCallback {
        /**
         * {@inheritDoc}
         */
        @Override
        public void success(CommandResponse response) {
            // The TypeToken keeps the List<User> element type so each entry becomes a User.
            List<User> users = response
                    .getResponse(new TypeToken<List<User>>() {
                    }.getType());
            success(users);
        }

        /**
         * 通信が成功したときの処理。
         * 
         * @param users
         *            ユーザ一覧
         */
        public abstract void success(List<User> users);
    }

    /**
     * 通信時のコールバック。
     * successが呼ばれている場合は通信に成功している。
     */
    public static abstract class UserCallback implements CommandCallback {
        /**
         * {@inheritDoc}
         */
        @Override
        public void success(CommandResponse response) {
            // A single user object is expected here, so the Class overload is enough.
            User user = response.getResponse(User.class);
            success(user);
        }

        /**
         * 通信が成功したときの処理。
         * 
         * @param user
         *            ユーザ
         */
        public abstract void success(User user);
    }

}
