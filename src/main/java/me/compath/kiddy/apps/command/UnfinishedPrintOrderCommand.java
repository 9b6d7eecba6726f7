/*
 * Fetches the user's unfinished print order through a single shared command object. current
 * appends the unfinished print-order path to the API endpoint and issues a GET through the
 * inherited get, using the application captured at construction. UnfinishedPrintOrderCallback
 * receives the raw response, converts it into one UnfinishedPrintOrder and passes that object to
 * its own abstract success. Callers implement that abstract method instead of handling the
 * response map.
 */
package me.compath.kiddy.apps.command;

import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.constant.Constant;
import me.compath.kiddy.apps.model.UnfinishedPrintOrder;

/**
 * 未受取りの印刷予約に関する通信を一箇所にまとめる。
 */
public class UnfinishedPrintOrderCommand extends Command {

    private static final String TAG = UnfinishedPrintOrderCommand.class
            .getCanonicalName();
    /**
     * Eagerly created at class load; the private constructor keeps it the only instance.
     */
    private static UnfinishedPrintOrderCommand sInstance = new UnfinishedPrintOrderCommand();

    /**
     * Captured from KiddyApplication.getApp() when the single instance is built.
     */
    private KiddyApplication application = KiddyApplication.getApp();

    private UnfinishedPrintOrderCommand() {
        // Prevents instantiation
    }

    public static UnfinishedPrintOrderCommand getInstance() {
        return sInstance;
    }

    /**
     * 未受取りの印刷予約を取得する。
     * 
     * @param callback
     *            通信の結果を受け取るcallback
     */
    public void current(final UnfinishedPrintOrderCallback callback) {
        // The callback type is fixed to UnfinishedPrintOrderCallback, so the result always reaches
        // that class's conversion step.
        String url = Constant.API_ENDPOINT + "/print_orders/unfinished";
        get(application, callback, url);
    }

    /**
     * 通信時のコールバック。
     * successが呼ばれている場合は通信に成功している。
     */
    public static abstract class UnfinishedPrintOrderCallback implements
            CommandCallback {
        /**
         * {@inheritDoc}
         */
        @Override
        public void success(CommandResponse response) {
            // A plain Class suffices because the target is not generic, so the Class overload of
            // getResponse is used.
            UnfinishedPrintOrder unfinishedPrintOrder = response
                    .getResponse(UnfinishedPrintOrder.class);
            success(unfinishedPrintOrder);
        }

        /**
         * 通信が成功したときの処理。
         * 
         * @param unfinishedPrintOrder
         *            未受取の印刷
         */
        public abstract void success(UnfinishedPrintOrder unfinishedPrintOrder);
    }

}
