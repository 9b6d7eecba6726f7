/*
 * Base class holding the HTTP plumbing shared by the command singletons. The get, post and delete
 * methods each build an AQuery AjaxCallback, configure it through AjaxUtils.prepareCallback, and
 * start it asynchronously. All three handle the reply the same way. The body, or AQuery's error
 * text when there is no body, is parsed as a CommandResponse. A response whose meta code is 200
 * goes to success, and anything else goes to error, with a response rebuilt from the HTTP status
 * when parsing gave no meta. GET and DELETE put their varargs into a query string, while POST
 * sends its map as request parameters.
 */
package me.compath.kiddy.apps.command;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.Map;

import me.compath.kiddy.apps.util.AjaxUtils;
import me.compath.kiddy.apps.util.JsonUtils;
import me.compath.kiddy.apps.util.QueryUtils;

import org.apache.commons.lang3.StringUtils;

public class Command {

    private static final String TAG = Command.class.getCanonicalName();

    private static final boolean DEBUG_PRINT = false;

    protected void get(Context context, final CommandCallback callback, String url,
            Object... params) {
        String query = QueryUtils.createRequestQuery(params);
        // defaultString turns a null query into "", so the URL ends in "?" even when there are no
        // parameters, for example ".../children/7?".
        String fullUrl = url + "?" + StringUtils.defaultString(query);
        AjaxCallback<String> ajaxCallback = new AjaxCallback<String>() {

            @Override
            public void callback(String url, String object, AjaxStatus status) {
                // With no body but with error text from AQuery, the error text is parsed, so a
                // server error reply carrying meta still reaches error with the server's own code
                // and detail.
                CommandResponse response = JsonUtils.fromJson(object == null && status.getError() != null
                                                                      ? status.getError()
                                                                      : object,
                        CommandResponse.class);
                // Success needs a parsed response with meta code 200; a reply whose meta says 404
                // goes to error even though the HTTP exchange completed.
                if (response != null && response.isStatusOK()) {
                    callback.success(response);
                } else {
                    if (response == null || response.getMeta() == null) {
                        // Nothing parseable, or no meta in it: the response is built from the HTTP
                        // status, so error never gets null or a null meta.
                        response = new CommandResponse(status.getCode(), status.getError(), status.getMessage());
                    }
                    callback.error(response);
                }
            }
        };
        // prepareCallback receives the URL with the query string already appended.
        AjaxUtils.prepareCallback(ajaxCallback, context, fullUrl, String.class);
        AQuery aq = new AQuery(context);
        aq.ajax(ajaxCallback);
    }

    protected void post(Context context, final CommandCallback callback, String url,
            Map<String, Object> params) {
        AjaxCallback<String> ajaxCallback = new AjaxCallback<String>() {

            @Override
            public void callback(String url, String object, AjaxStatus status) {
                CommandResponse response = JsonUtils.fromJson(object == null && status.getError() != null
                                                                      ? status.getError()
                                                                      : object,
                        CommandResponse.class);
                if (response != null && response.isStatusOK()) {
                    callback.success(response);
                } else {
                    if (response == null || response.getMeta() == null) {
                        response = new CommandResponse(status.getCode(), status.getError(), status.getMessage());
                    }
                    callback.error(response);
                }
            }
        };
        // POST has no query string; the whole map, including any byte[] photo, is handed to AQuery
        // as request parameters.
        ajaxCallback.params(params);
        ajaxCallback.method(AQuery.METHOD_POST);
        // Params and method are set before prepareCallback, which receives the plain URL.
        AjaxUtils.prepareCallback(ajaxCallback, context, url, String.class);
        AQuery aq = new AQuery(context);
        aq.ajax(ajaxCallback);
    }

    protected void delete(Context context, final CommandCallback callback, String url, Object... params) {
        String query = QueryUtils.createRequestQuery(params);
        // Built the same way as in get, so the DELETE URL also ends in "?" when there are no
        // parameters.
        String fullUrl = url + "?" + StringUtils.defaultString(query);
        AjaxCallback<String> ajaxCallback = new AjaxCallback<String>() {

            @Override
            public void callback(String url, String object, AjaxStatus status) {
                CommandResponse response = JsonUtils.fromJson(object == null && status.getError() != null
                                                                      ? status.getError()
                                                                      : object,
                        CommandResponse.class);
                if (response != null && response.isStatusOK()) {
                    callback.success(response);
                } else {
                    if (response == null || response.getMeta() == null) {
                        response = new CommandResponse(status.getCode(), status.getError(), status.getMessage());
                    }
                    callback.error(response);
                }
            }
        };
        // The method is set before prepareCallback, in the same order as post.
        ajaxCallback.method(AQuery.METHOD_DELETE);
        AjaxUtils.prepareCallback(ajaxCallback, context, fullUrl, String.class);
        AQuery aq = new AQuery(context);
        aq.ajax(ajaxCallback);
    }

    /**
     * Implemented by the typed callback adapters in each command class; per reply, the shown
     * handlers call exactly one of the two methods.
     */
    public interface CommandCallback {
        void success(CommandResponse response);
        void error(CommandResponse response);
    }
}
