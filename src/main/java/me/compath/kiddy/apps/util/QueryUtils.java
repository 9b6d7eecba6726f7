/*
 * Helpers that build and edit URL query strings: createRequestQuery joins alternating key and
 * value arguments into key=value pairs joined by &, removeQueryParameters and removeQueryParameter
 * strip all or one parameter from a Uri, and the buildQuery overloads append Bundle or Map entries
 * to a Uri. The methods are independent except that removeQueryParameter builds on
 * removeQueryParameters.
 */
package me.compath.kiddy.apps.util;

import android.net.Uri;
import android.net.Uri.Builder;
import android.net.UrlQuerySanitizer;
import android.net.UrlQuerySanitizer.ParameterValuePair;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class QueryUtils {

    private static final String TAG = QueryUtils.class.getCanonicalName();

    /**
     * Same as createRequestQuery(true, params), so values are URL-encoded.
     */
    public static String createRequestQuery(Object... params) {
        return createRequestQuery(true, params);
    }

    /**
     * params must hold an even count, key then value; with an odd count params[i + 1] runs past
     * the end and throws ArrayIndexOutOfBoundsException. Keys are appended unencoded. Example:
     * ("a", 1, "b", null, "c", "x y") gives a=1&c=x+y. Null or empty params return null.
     */
    public static String createRequestQuery(boolean urlencode, Object... params) {
        if (ArrayUtils.isNotEmpty(params)) {
            try {
                StringBuilder query = new StringBuilder();
                if (params.length > 0) {
                    // params はキーと値が交互に並んでいる
                    for (int i = 0; i < params.length; i += 2) {
                        Object val = params[i + 1];
                        if (val != null) {
                            // The separator is added only before the second and later kept pairs,
                            // so skipped null values never leave a stray &.
                            if (query.length() > 0) {
                                query.append('&');
                            }
                            if (urlencode) {
                                val = URLEncoder.encode(String.valueOf(val), "UTF-8");
                            }
                            query.append(params[i]).append('=').append(val);
                        }
                    }
                }
                return query.toString();

            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "[createRequestQuery] " + e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * @param uri
     * @return クエリーストリングを削除した Uri
     */
    public static Uri removeQueryParameters(Uri uri) {
        // Drops everything from the first '?' to the end, fragment included; a bare trailing '?'
        // stays because .+ needs at least one character. Example: a/p?x=1#f becomes a/p.
        String newUriStr = uri.toString().replaceAll("\\?.+$", "");
        return Uri.parse(newUriStr);
    }

    public static Uri removeQueryParameter(Uri uri, String key) {
        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
        // Without this flag the sanitizer would ignore every parameter not registered by name, and
        // none are registered here.
        sanitizer.setAllowUnregisteredParamaters(true);
        // A Uri with no query gives null here, which becomes an empty string before parsing.
        sanitizer.parseQuery(StringUtils.defaultString(uri.getEncodedQuery()));

        // A null or absent key returns the original Uri untouched.
        if (key == null || !sanitizer.hasParameter(key)) {
            return uri;
        }

        // The query is rebuilt from the parsed pairs, so every other parameter is re-encoded by
        // appendQueryParameter and any fragment is not carried over.
        Builder uriB = removeQueryParameters(uri).buildUpon();
        for (@SuppressWarnings("deprecation")
        ParameterValuePair val : sanitizer.getParameterList()) {
            if (!key.equals(val.mParameter)) {
                uriB.appendQueryParameter(val.mParameter, val.mValue);
            }
        }

        return uriB.build();
    }

    public static Uri buildQuery(Uri uri, Bundle params) {
        if (uri == null || params == null || params.isEmpty()) {
            return uri;
        }

        Builder uriB = uri.buildUpon();
        for (String key : params.keySet()) {
            Object val = params.get(key);
            // Only String and Number values are appended, via toString; booleans, arrays and
            // nested Bundles are skipped silently. Existing parameters stay and the new ones
            // follow them.
            if (val != null && (val instanceof String || val instanceof Number)) {
                uriB.appendQueryParameter(key, val.toString());
            }
        }

        return uriB.build();
    }

    public static Uri buildQuery(Uri uri, Map<String, String> params) {
        if (uri == null || params == null || params.isEmpty()) {
            return uri;
        }

        Builder uriB = uri.buildUpon();
        for (Entry<String, String> e : params.entrySet()) {
            // Entries are appended in the map's iteration order, after any existing parameters.
            uriB.appendQueryParameter(e.getKey(), e.getValue());
        }

        return uriB.build();
    }
}
