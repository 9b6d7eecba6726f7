/*
 * Asks the server for the URL of a named page through a single shared command object. get checks
 * its arguments, appends the page name to the urls path under the API endpoint and forwards any
 * extra parameters to the inherited get. UrlCallback reads the "url" entry from the raw response
 * map and passes it as a String to its abstract success method.
 */
package me.compath.kiddy.apps.command;

import java.util.Map;

import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.constant.Constant;

import org.apache.commons.lang3.Validate;

/**
 * サーバからページのURLを取得する通信を一箇所にまとめる。
 */
public class UrlsCommand extends Command {

    private static final String TAG = UrlsCommand.class.getCanonicalName();
    /**
     * Eagerly created at class load and returned by every getInstance call.
     */
    private static UrlsCommand sInstance = new UrlsCommand();

    private KiddyApplication application = KiddyApplication.getApp();

    private UrlsCommand() {
        // Prevents instantiation
    }

    /**
     * インスタンスを取得する。
     * 
     * @return インスタンス
     */
    public static UrlsCommand getInstance() {
        return sInstance;
    }

    /**
     * ページのURLを取得する。
     * 
     * @param page
     *            ページ
     * @param callback
     *            通信の結果を受け取るcallback
     * @param params
     *            パラメータ
     */
    public void get(String page, final CommandCallback callback, Object... params) {
        // A null or empty page name throws before any request is sent. A null params array also
        // throws, but calling with no extra arguments passes an empty array, which is allowed.
        Validate.notEmpty(page);
        Validate.notNull(params);
        // A page "terms" becomes API_ENDPOINT + "/urls/terms"; the name is appended as given, with
        // no encoding.
        String url = Constant.API_ENDPOINT + "/urls/" + page;
        get(application, callback, url, params);
    }

    /**
     * 通信時のコールバック。
     * successが呼ばれている場合は通信に成功している。
     */
    public static abstract class UrlCallback implements CommandCallback {
        /**
         * {@inheritDoc}
         */
        @Override
        public void success(CommandResponse response) {
            // The raw map is read directly instead of through conversion. A missing "url" entry
            // gives null, and a non-String value fails the cast.
            @SuppressWarnings("unchecked")
            Map<String, Object> raw = (Map<String, Object>) response
                    .getResponse();
            String url = (String) raw.get("url");
            success(url);
        }

        /**
         * 通信が成功したときの処理。
         * 
         * @param url
         *            URL
         */
        public abstract void success(String url);
    }

}
