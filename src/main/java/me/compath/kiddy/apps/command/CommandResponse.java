/*
 * Envelope for every API reply: a meta block with code, type and detail, plus an untyped payload.
 * Callers convert the payload to a model class or generic type through JsonUtils.reconvert.
 */
package me.compath.kiddy.apps.command;

import java.lang.reflect.Type;

import me.compath.kiddy.apps.util.JsonUtils;

public class CommandResponse {

    private static final String TAG = CommandResponse.class.getCanonicalName();

    private Meta meta;
    private Object response;

    public CommandResponse() {

    }

    /**
     * Used when a reply yields no meta; the HTTP status code, error text and message fill the meta
     * instead.
     */
    public CommandResponse(int code, String type, String detail) {
        meta = new Meta();
        meta.code = code;
        meta.type = type;
        meta.detail = detail;
    }

    public Meta getMeta() {
        return meta;
    }

    public boolean isStatusOK() {
        // Only code 200 counts as OK. A reply without meta is not OK.
        return meta != null && meta.code == 200;
    }

    public Object getResponse() {
        return response;
    }

    public <T> T getResponse(Class<T> type) {
        return JsonUtils.reconvert(response, type);
    }

    public <T> T getResponse(Type type) {
        return JsonUtils.reconvert(response, type);
    }

    public class Meta {
        public int code;
        public String type;
        public String detail;
    }
}
