/*
 * Requests the news list through a single shared command object and decodes the result. get
 * appends the news path to the API endpoint and passes it, with the application and the caller's
 * callback, to the inherited get. NewsCallback converts a successful response into a List of News
 * and hands that list to its own abstract success method.
 */
package me.compath.kiddy.apps.command;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.constant.Constant;
import me.compath.kiddy.apps.model.News;

/**
 * ニュースに関する通信を一箇所にまとめる。
 */
public class NewsCommand extends Command {

    private static final String TAG = NewsCommand.class.getCanonicalName();
    /**
     * Created eagerly when the class loads, so every getInstance call returns this one object.
     */
    private static NewsCommand sInstance = new NewsCommand();

    /**
     * Read from KiddyApplication.getApp() once, while the single instance is built.
     */
    private KiddyApplication application = KiddyApplication.getApp();

    private NewsCommand() {
        // Prevents instantiation
    }

    /**
     * インスタンスを取得する。
     * 
     * @return インスタンス
     */
    public static NewsCommand getInstance() {
        return sInstance;
    }

    /**
     * ニュースの一覧を取得する。
     * 
     * @param callback
     *            通信の結果を受け取るcallback
     */
    public void get(final CommandCallback callback) {
        String url = Constant.API_ENDPOINT + "/news/";
        get(application, callback, url);
    }

    /**
     * 通信時のコールバック。
     * successが呼ばれている場合は通信に成功している。
     */
    public static abstract class NewsCallback implements CommandCallback {
        /**
         * {@inheritDoc}
         */
        @Override
        public void success(CommandResponse response) {
            // The anonymous TypeToken subclass keeps the generic List<News> type, so elements
            // become News objects rather than raw maps.
            List<News> news = response
                    .getResponse(new TypeToken<List<News>>() {
                    }.getType());
            success(news);
        }

        /**
         * 通信が成功したときの処理。
         * 
         * @param news
         *            ニュース
         */
        public abstract void success(List<News> news);
    }

}
