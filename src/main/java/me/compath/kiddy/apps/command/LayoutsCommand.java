/*
 * Fetches the schedule layout for one month from "/layouts/schedule", sending year and month as
 * query pairs; both must be greater than zero or Validate throws before any request is made.
 */
package me.compath.kiddy.apps.command;

import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.constant.Constant;

import org.apache.commons.lang3.Validate;

/**
 * LayoutsCommand
 */
public class LayoutsCommand extends Command {
    private final static String TAG = LayoutsCommand.class.getCanonicalName();
    private static LayoutsCommand sInstance = new LayoutsCommand();
    public static LayoutsCommand getInstance() { return sInstance; }
    private KiddyApplication application = KiddyApplication.getApp();

    // コンストラクタ
    private LayoutsCommand() {}

    public void schedule(int year, int month, CommandCallback callback) {
        Validate.isTrue(year > 0);
        Validate.isTrue(month > 0);
        Validate.notNull(callback);
        String url = Constant.API_ENDPOINT + "/layouts/schedule";
        get(application, callback, url, "year", year, "month", month);
    }
}
