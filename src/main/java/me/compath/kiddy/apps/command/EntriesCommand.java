/*
 * Singleton wrapping the entries API. It covers month listings (current, previous, next and
 * stamped), tag search with paging, create, update, delete, and like or unlike. Month queries send
 * year and month as query parameters after checking both are positive. The tag query checks for a
 * non-blank tag, a non-negative offset and a positive limit. Create and update JSON-encode entry
 * fields under "entry", and create also uploads the photo and location. The nested callbacks
 * decode the payload into one entry, a list, a list with a total count, or the ids of users who
 * liked an entry.
 */
package me.compath.kiddy.apps.command;

import android.graphics.Bitmap;

import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.constant.Constant;
import me.compath.kiddy.apps.model.Entry;
import me.compath.kiddy.apps.util.JsonUtils;

import org.apache.commons.lang3.Validate;

public class EntriesCommand extends Command {

    private static final String TAG = EntriesCommand.class.getCanonicalName();

    private static EntriesCommand sInstance = new EntriesCommand();

    public static EntriesCommand getInstance() {
        return sInstance;
    }

    private KiddyApplication application;

    private EntriesCommand() {
        application = KiddyApplication.getApp();
    }

    public void get(long familyId, int year, int month, CommandCallback callback) {
        // Only positivity is checked, so month 13 passes and reaches the server unchanged; a
        // failed check throws IllegalArgumentException before any request is made.
        Validate.isTrue(year > 0);
        Validate.isTrue(month > 0);
        Validate.notNull(callback);

        String url = Constant.API_ENDPOINT + "/families/" + familyId + "/entries";
        get(application, callback, url, "year", year, "month", month);
    }

    /**
     * Same checks and query parameters as get, sent to the prev path.
     */
    public void getPrev(long familyId, int year, int month, CommandCallback callback) {
        Validate.isTrue(year > 0);
        Validate.isTrue(month > 0);
        Validate.notNull(callback);

        String url = Constant.API_ENDPOINT + "/families/" + familyId + "/entries/prev";
        get(application, callback, url, "year", year, "month", month);
    }

    /**
     * Same checks and query parameters as get, sent to the next path.
     */
    public void getNext(long familyId, int year, int month, CommandCallback callback) {
        Validate.isTrue(year > 0);
        Validate.isTrue(month > 0);
        Validate.notNull(callback);

        String url = Constant.API_ENDPOINT + "/families/" + familyId + "/entries/next";
        get(application, callback, url, "year", year, "month", month);
    }

    /**
     * Same checks and query parameters as get, sent to the stamped path.
     */
    public void getStamped(long familyId, int year, int month, CommandCallback callback) {
        Validate.isTrue(year > 0);
        Validate.isTrue(month > 0);
        Validate.notNull(callback);

        String url = Constant.API_ENDPOINT + "/families/" + familyId + "/entries/stamped";
        get(application, callback, url, "year", year, "month", month);
    }

    /**
     * A blank tag, a negative offset or a zero limit is rejected before the request is built.
     */
    public void getTagged(long familyId, String tag, int offset, int limit, CommandCallback callback) {
        Validate.notBlank(tag);
        Validate.isTrue(offset >= 0);
        Validate.isTrue(limit > 0);
        Validate.notNull(callback);

        String url = Constant.API_ENDPOINT + "/families/" + familyId + "/entries/tagged";
        get(application, callback, url, "tag", tag, "offset", offset, "limit", limit);
    }

    public void create(Entry entry, CommandCallback callback) {
        Validate.notNull(entry);

        Map<String, Object> entryParams = new HashMap<>();
        entryParams.put("title", entry.getTitle());
        entryParams.put("comment", entry.getComment());
        entryParams.put("lat", entry.getLat());
        entryParams.put("lng", entry.getLng());
        entryParams.put("tagged_children", entry.getTaggedChildrenCsvStr());
        // There is no null fallback here, unlike a child's birthday, so a null getTakenAt throws
        // NullPointerException before anything is sent.
        entryParams.put("taken_at", entry.getTakenAt().getTimeInMillis() / 1000);
        entryParams.put("on_postcard", entry.isOnPostcard());

        Map<String, Object> params = new HashMap<>();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Create requires an image: a null getImage throws here, before any request is made.
        entry.getImage().compress(Bitmap.CompressFormat.JPEG, 100, bos);
        params.put("photo", bos.toByteArray());
        params.put("entry", JsonUtils.toJson(entryParams));

        String url = Constant.API_ENDPOINT + "/families/" + entry.getFamilyId() + "/entries";
        post(application, callback, url, params);
    }

    public void update(Entry entry, CommandCallback callback) {
        Validate.notNull(entry);

        // Update sends only these fields; location and photo are not part of the request.
        Map<String, Object> entryParams = new HashMap<>();
        entryParams.put("title", entry.getTitle());
        entryParams.put("comment", entry.getComment());
        entryParams.put("tagged_children", entry.getTaggedChildrenCsvStr());
        entryParams.put("taken_at", entry.getTakenAt().getTimeInMillis() / 1000);
        entryParams.put("on_postcard", entry.isOnPostcard());

        Map<String, Object> params = new HashMap<>();
        params.put("entry", JsonUtils.toJson(entryParams));

        // Update is a POST to the entry's own URL, not a PUT.
        String url = Constant.API_ENDPOINT + "/entries/" + entry.getId();
        post(application, callback, url, params);
    }

    public void delete(Entry entry, CommandCallback callback) {
        Validate.notNull(entry);

        String url = Constant.API_ENDPOINT + "/entries/" + entry.getId();
        delete(application, callback, url);
    }

    public void putLike(Entry entry, EntryLikeCallback callback) {
        Validate.notNull(entry);

        // An empty map makes the like a POST with no form fields.
        Map<String, Object> params = new HashMap<>();

        // Like and unlike share one URL; POST adds the like and DELETE removes it.
        String url = Constant.API_ENDPOINT + "/entries/" + entry.getId() + "/like";
        post(application, callback, url, params);
    }

    public void deleteLike(Entry entry, EntryLikeCallback callback) {
        Validate.notNull(entry);

        String url = Constant.API_ENDPOINT + "/entries/" + entry.getId() + "/like";
        delete(application, callback, url);
    }

    public static abstract class EntryCallback implements CommandCallback {

        @Override
        public void success(CommandResponse response) {
            Entry entry = response.getResponse(Entry.class);
            success(entry);
        }

        public abstract void success(Entry entry);
    }

    public static abstract class EntriesCallback implements CommandCallback {

        @Override
        public void success(CommandResponse response) {
            Type type = new TypeToken<List<Entry>>(){}.getType();
            List<Entry> entries = response.getResponse(type);
            success(entries);
        }

        public abstract void success(List<Entry> entries);
    }

    public static abstract class EntriesAndTotalCallback implements CommandCallback {

        @Override
        public void success(CommandResponse response) {
            // The payload is first decoded as a generic map, and then its "entries" value is
            // reconverted into List<Entry>.
            Type type = new TypeToken<Map<String, Object>>(){}.getType();
            Map<String, Object> map = response.getResponse(type);
            List<Entry> entries = JsonUtils.reconvert(map.get("entries"), new TypeToken<List<Entry>>(){}.getType());
            // Gson reads JSON numbers in an untyped map as Double, so the total is taken as a
            // Number and truncated, for example 42.0 becomes 42; a missing total throws
            // NullPointerException.
            Number total = (Number) map.get("total");
            success(entries, total.intValue());
        }

        public abstract void success(List<Entry> entries, int total);
    }

    public static abstract class EntryLikeCallback implements CommandCallback {

        @Override
        public void success(CommandResponse response) {
            Type type = new TypeToken<Map<String, Object>>(){}.getType();
            Map<String, Object> map = response.getResponse(type);
            // The numeric ids in the map are reconverted into Long values through an explicit
            // TypeToken.
            List<Long> likedUsers = JsonUtils.reconvert(map.get("liked_users"), new TypeToken<List<Long>>(){}.getType());
            success(likedUsers);
        }

        public abstract void success(List<Long> likedUsers);
    }
}
