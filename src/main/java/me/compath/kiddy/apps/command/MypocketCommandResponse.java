/*
 * Wraps a parsed API response as a string-keyed map, plus an optional image byte array. A response
 * counts as an error whenever the map holds an "errors" key. That value is read either as a list
 * of maps or as one map, each with "code" and "message" entries, and errorExists, getErrorMessage
 * and updateErrorMessage each branch on those two shapes. createErrorResponse builds the
 * single-map shape. getResponse returns the map itself or passes it to JsonUtils.reconvert to
 * build a typed object.
 */
package me.compath.kiddy.apps.command;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.compath.kiddy.apps.util.JsonUtils;

/**
 * マイポケットとのAPI通信におけるレスポンス情報を表す。
 * MypocketCommandResponse.getResponse()でレスポンスのデータを返す。
 * <br>
 * <br>
 * MypocketCommandResponseでは通信に成功した場合のデータとエラーの両方をもつ。<br>
 * <br>
 * 正常にレスポンスがきた場合<br>
 * レスポンスのJSONがそのままデータとして取得される。<br>
 * <br>
 * レスポンスにエラーが含まれている場合<br>
 * {"errors":[content] }<br>
 * というJSONがある場合、その内部のJSONがMapに入る。<br>
 */
public class MypocketCommandResponse {

    private static final String TAG = MypocketCommandResponse.class
            .getCanonicalName();

    /**
     * Non-null after the no-argument or error constructor. The map constructor stores the caller's
     * map by reference, so the caller's later changes show through here and the reverse.
     */
    private Map<String, Object> response = null;
    /**
     * Stays null until setImage is called; no constructor fills it.
     */
    private byte[] image = null;

    public MypocketCommandResponse() {
        response = new HashMap<String, Object>();
    }

    /**
     * Builds the single-map error shape: code "E" and message "m" give
     * {"errors":{"code":"E","message":"m"}}, which isError then reports as an error.
     */
    private MypocketCommandResponse(String errorCode, String errorMessage) {
        response = new HashMap<String, Object>();
        Map<String, Object> error = new HashMap<String, Object>();
        error.put("code", errorCode);
        error.put("message", errorMessage);
        response.put("errors", error);
    }

    public MypocketCommandResponse(Map<String, Object> response) {
        this.response = response;
    }

    public static MypocketCommandResponse createErrorResponse(String errorCode,
            String errorMessage) {
        return new MypocketCommandResponse(errorCode, errorMessage);
    }

    public boolean isError() {
        // Only the presence of the key counts, so an "errors" entry holding an empty list still
        // makes this true and isSuccess false.
        return response.containsKey("errors");
    }

    public boolean isSuccess() {
        return !isError();
    }

    /**
     * 指定したコードのエラーがレスポンスに含まれているかを返す。
     * 
     * @return 含まれている場合はtrue
     */
    public boolean errorExists(String code) {
        if (isError()) {
            // A list is scanned until the first entry whose code matches. Any other value under
            // "errors" is cast to a single map.
            if (response.get("errors") instanceof List<?>) {
                List<Map<String, Object>> errorList = (List<Map<String, Object>>) response
                        .get("errors");
                for (Map<String, Object> error : errorList) {
                    // Codes are compared with equals on the stored value, so a code stored as a
                    // number never matches the String argument.
                    if (error.get("code").equals(code)) {
                        return true;
                    }
                }
            } else {
                Map<String, Object> error = (Map<String, Object>) response
                        .get("errors");
                return error.get("code").equals(code);
            }
        }
        return false;
    }

    /**
     * エラーがレスポンスに含まれていない場合は空文字を返す。
     * エラーが存在する場合はtextView.setText(getErrorMessage())などとする。
     * 
     * @return エラーメッセージ
     */
    public String getErrorMessage() {
        String errorMessage = "";
        if (isError()) {
            if (response.get("errors") instanceof List<?>) {
                List<Map<String, Object>> errorList = (List<Map<String, Object>>) response
                        .get("errors");

                // Entries are joined as code:message with a newline between them: two errors give
                // "A:x\nB:y", and an empty list gives an empty string.
                StringBuilder builder = new StringBuilder();
                boolean isFirst = true;
                for (Map<String, Object> error : errorList) {
                    if (!isFirst) {
                        builder.append("\n");
                    } else {
                        isFirst = false;
                    }
                    builder.append(error.get("code")).append(":")
                            .append(error.get("message"));
                }
                errorMessage = builder.toString();
            } else {
                Map<String, Object> error = (Map<String, Object>) response
                        .get("errors");
                // A single error gives one code:message pair; a missing message prints as "null"
                // through String.format.
                errorMessage = String.format("%s:%s", error.get("code"),
                        error.get("message"));
            }
        }
        return errorMessage;
    }

    /**
     * エラーレスポンスを書き換える。
     * 
     * @param code
     * @param message
     */
    public void updateErrorMessage(String code, String message) {
        if (isError()) {
            if (response.get("errors") instanceof List<?>) {
                List<Map<String, Object>> rawErrors = (List<Map<String, Object>>) response
                        .get("errors");
                // Every entry with a matching code is rewritten, not only the first. The maps are
                // changed in place, so later getResponse and getErrorMessage calls see the new
                // text.
                for (Map<String, Object> error : rawErrors) {
                    if (error.get("code").equals(code)) {
                        error.put("message", message);
                    }
                }
            } else {
                Map<String, Object> error = (Map<String, Object>) response
                        .get("errors");
                if (error.get("code").equals(code)) {
                    error.put("message", message);
                }
            }
        }
    }

    public Map<String, Object> getResponse() {
        return response;
    }

    public <T> T getResponse(Class<T> type) {
        // Conversion is left to JsonUtils.reconvert. The Type overload below serves generic
        // targets such as lists, which a Class cannot describe.
        return JsonUtils.reconvert(response, type);
    }

    public <T> T getResponse(Type type) {
        return JsonUtils.reconvert(response, type);
    }

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

}
