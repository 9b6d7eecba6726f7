package me.compath.kiddy.apps.util;

import android.content.Context;

import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;

import org.apache.commons.lang3.StringUtils;

/**
 * Prepares AQuery callbacks for the app's API and image requests. Every prepared request carries
 * the stored auth token as the header Authorization: Token token="&lt;token&gt;" (left out while no
 * token is stored).
 */
public class AjaxUtils {

    private static final String TAG = AjaxUtils.class.getCanonicalName();

    private static final String HEADER_AUTHORIZATION = "Authorization";

    /**
     * Sets the url and the result type, which the callers leave unset, and adds the auth header.
     */
    public static <T> void prepareCallback(AjaxCallback<T> callback, Context context, String url, Class<T> type) {
        callback.url(url);
        callback.type(type);
        addAuthHeader(callback);
    }

    /**
     * Adds the auth header to an image-download callback and returns the same callback.
     */
    public static BitmapAjaxCallback prepareCallback(BitmapAjaxCallback callback) {
        addAuthHeader(callback);
        return callback;
    }

    private static void addAuthHeader(AbstractAjaxCallback<?, ?> callback) {
        String token = PreferenceUtils.getAuthToken();
        if (StringUtils.isNotEmpty(token)) {
            callback.header(HEADER_AUTHORIZATION, "Token token=\"" + token + "\"");
        }
    }
}
