/*
 * Fetches the current notice through a single shared command object. current appends the notices
 * path to the API endpoint and sends a GET via the inherited get. Its callback parameter is typed
 * as NoticeCallback, so results always arrive through that class. Its success override converts
 * the response into one Notice before calling the abstract success.
 */
package me.compath.kiddy.apps.command;

import com.google.gson.reflect.TypeToken;

import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.constant.Constant;
import me.compath.kiddy.apps.model.Notice;

/**
 * お知らせに関する通信を一箇所にまとめる。
 */
public class NoticeCommand extends Command {

    private static final String TAG = NoticeCommand.class.getCanonicalName();
    /**
     * Built once at class load; getInstance below returns it.
     */
    private static NoticeCommand sInstance = new NoticeCommand();

    private KiddyApplication application = KiddyApplication.getApp();

    private NoticeCommand() {
        // Prevents instantiation
    }

    public static NoticeCommand getInstance() {
        return sInstance;
    }

    /**
     * 最新のお知らせを取得する。
     * 
     * @param callback
     *            通信の結果を受け取るcallback
     */
    public void current(final NoticeCallback callback) {
        // Only NoticeCallback is accepted here, unlike the news request, which takes any
        // CommandCallback.
        String url = Constant.API_ENDPOINT + "/notices/current";
        get(application, callback, url);
    }

    /**
     * 通信時のコールバック。
     * successが呼ばれている場合は通信に成功している。
     */
    public static abstract class NoticeCallback implements CommandCallback {
        /**
         * {@inheritDoc}
         */
        @Override
        public void success(CommandResponse response) {
            // For a non-generic target the token's Type is simply the Notice class, so this
            // converts to one Notice object.
            Notice notice = response.getResponse(new TypeToken<Notice>() {
            }.getType());
            success(notice);
        }

        /**
         * 通信が成功したときの処理。
         * 
         * @param notice
         *            お知らせ
         */
        public abstract void success(Notice notice);
    }

}
