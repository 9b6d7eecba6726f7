package me.compath.kiddy.apps.util;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Map;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * One Gson instance for the API payloads. JSON keys are the Java field names as declared.
 * Calendar values are written as ISO-8601 strings with a numeric offset and no fraction
 * ("2016-05-10T00:00:00+09:00", the value's own zone) and read from that form or from a number of
 * epoch seconds. Bitmap fields of the models are never (de)serialised.
 */
public class JsonUtils {

    private static final String TAG = JsonUtils.class.getCanonicalName();

    /**
     * ZZZ always prints the offset as +HH:MM; ZZ also parses "Z".
     */
    private static final String FORMAT_WRITE = "yyyy-MM-dd'T'HH:mm:ssZZZ";
    private static final FastDateFormat FORMAT_READ = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ssZZ");

    private static final Gson GSON = new GsonBuilder()
            .registerTypeHierarchyAdapter(Calendar.class, new CalendarAdapter().nullSafe())
            .setExclusionStrategies(new BitmapExclusionStrategy())
            .create();

    /**
     * Null for null, empty or unparseable input.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            Log.w(TAG, "[fromJson] " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads a JSON object as a map (numbers become Double). Null for null, empty or unparseable
     * input.
     */
    public static Map<String, Object> fromJson(String json) {
        try {
            return GSON.fromJson(json, new TypeToken<Map<String, Object>>() {
            }.getType());
        } catch (JsonParseException e) {
            Log.w(TAG, "[fromJson] " + e.getMessage());
            return null;
        }
    }

    /**
     * Maps an already parsed value (Map, List, String, Double...) onto the given type.
     */
    public static <T> T reconvert(Object source, Class<T> type) {
        return GSON.fromJson(GSON.toJsonTree(source), type);
    }

    public static <T> T reconvert(Object source, Type type) {
        return GSON.fromJson(GSON.toJsonTree(source), type);
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    /**
     * Skips Bitmap fields (User, Family, Child, FamilyActivity keep their decoded image there):
     * Gson would otherwise reflect into the Bitmap class itself.
     */
    private static class BitmapExclusionStrategy implements ExclusionStrategy {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return false;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return Bitmap.class.isAssignableFrom(clazz);
        }
    }

    private static class CalendarAdapter extends TypeAdapter<Calendar> {
        @Override
        public void write(JsonWriter out, Calendar value) throws IOException {
            out.value(FastDateFormat.getInstance(FORMAT_WRITE, value.getTimeZone()).format(value));
        }

        @Override
        public Calendar read(JsonReader in) throws IOException {
            Calendar cal = Calendar.getInstance();
            if (in.peek() == JsonToken.NUMBER) {
                cal.setTimeInMillis((long) (in.nextDouble() * 1000));
            } else {
                String s = in.nextString();
                try {
                    cal.setTime(FORMAT_READ.parse(s));
                } catch (ParseException e) {
                    throw new JsonSyntaxException("Unparseable date: " + s, e);
                }
            }
            return cal;
        }
    }
}
