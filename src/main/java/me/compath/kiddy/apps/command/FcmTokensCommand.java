/*
 * Registers a device's FCM push token together with a language string by posting both to
 * "/fcm_tokens/register" through the shared singleton. FcmTokenCallback declares nothing of its
 * own, so subclasses implement CommandCallback's methods directly.
 */
package me.compath.kiddy.apps.command;

import java.util.HashMap;
import java.util.Map;

import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.constant.Constant;

import org.apache.commons.lang3.Validate;

/**
 * FcmTokensCommand
 */
public class FcmTokensCommand extends Command {
    private final static String TAG = FcmTokensCommand.class.getCanonicalName();
    private static FcmTokensCommand sInstance = new FcmTokensCommand();
    public static FcmTokensCommand getInstance() { return sInstance; }
    private KiddyApplication application = KiddyApplication.getApp();

    // コンストラクタ
    private FcmTokensCommand() {
    }

    /**
     * FCMトークンを登録APIを呼び出す
     *
     * @param fcmToken
     * @param callback
     */
    public void register(String fcmToken, String lang, CommandCallback callback) {
        // Validate.notEmpty rejects both null and empty strings, so a missing token or language
        // throws before any request is built.
        Validate.notEmpty(fcmToken);
        Validate.notEmpty(lang);
        Validate.notNull(callback);
        Map<String, Object> params = new HashMap<>();
        params.put("fcm_token", fcmToken);
        params.put("lang", lang);
        String url = Constant.API_ENDPOINT + "/fcm_tokens/register";
        post(application, callback, url, params);
    }

    /**
     * Callback クラス
     */
    public static abstract class FcmTokenCallback implements CommandCallback {
    }
}
