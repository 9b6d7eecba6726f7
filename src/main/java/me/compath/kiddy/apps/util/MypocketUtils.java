package me.compath.kiddy.apps.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * MyPocket helpers: the headers of authenticated API calls, password storage and tag lookup.
 */
public class MypocketUtils {

    private static final String TAG = MypocketUtils.class.getCanonicalName();

    private static final String HEADER_TOKEN = "X-Token";

    /**
     * Headers for calls after login: the token stored at login (none while no token is stored).
     */
    public static Map<String, String> getMypocketAPIHeaderParameter() {
        Map<String, String> header = new HashMap<>();
        String token = PreferenceUtils.getMypocketToken();
        if (StringUtils.isNotEmpty(token)) {
            header.put(HEADER_TOKEN, token);
        }
        return header;
    }

    /**
     * The saved password; the same preference PreferenceUtils.getMypocketPassword reads, so an
     * empty value stays empty.
     */
    public static String loadPassword() {
        return PreferenceUtils.getMypocketPassword();
    }

    public static void savePassword(String password) {
        PreferenceUtils.setMypocketPassword(password);
    }

    /**
     * The tagId of the first tag titled tagName in a tag-list reply, or "" when there is none.
     * "tags" may be absent, a single Map, or a List of Maps.
     */
    @SuppressWarnings("unchecked")
    public static String searchTagIdByName(Map<String, Object> tagsResponse, String tagName) {
        Object tags = tagsResponse.get("tags");
        if (tags instanceof Map) {
            return matchTag((Map<String, Object>) tags, tagName);
        }
        if (tags instanceof List) {
            for (Map<String, Object> tag : (List<Map<String, Object>>) tags) {
                String tagId = matchTag(tag, tagName);
                if (StringUtils.isNotEmpty(tagId)) {
                    return tagId;
                }
            }
        }
        return "";
    }

    private static String matchTag(Map<String, Object> tag, String tagName) {
        if (tagName.equals(tag.get("title"))) {
            return StringUtils.defaultString((String) tag.get("tagId"));
        }
        return "";
    }
}
