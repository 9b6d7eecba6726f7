/*
 * Singleton wrapping the children API: it fetches one child or a family's children, and it
 * creates, updates and deletes children. Create and update encode the fields the same way. Display
 * name, gender and birthday in seconds go into a JSON string under "child". When a photo is sent,
 * it goes as JPEG bytes under "photo". The two get overloads are told apart only by callback type,
 * so the same long is read as a child id or a family id depending on which callback is passed.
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
import me.compath.kiddy.apps.model.Child;
import me.compath.kiddy.apps.util.JsonUtils;

import org.apache.commons.lang3.Validate;

public class ChildrenCommand extends Command {

    private static final String TAG = ChildrenCommand.class.getCanonicalName();

    private static ChildrenCommand sInstance = new ChildrenCommand();

    public static ChildrenCommand getInstance() {
        return sInstance;
    }

    private KiddyApplication application;

    private ChildrenCommand() {
        application = KiddyApplication.getApp();
    }

    /**
     * Chosen when a ChildCallback is passed; childId goes straight into the path.
     */
    public void get(long childId, ChildCallback callback) {
        Validate.notNull(callback);

        String url = Constant.API_ENDPOINT + "/children/" + childId;
        get(application, callback, url);
    }

    /**
     * Chosen when a ChildrenCallback is passed, with the id used as a family id in the URL.
     */
    public void get(long familyId, ChildrenCallback callback) {
        Validate.notNull(callback);

        String url = Constant.API_ENDPOINT + "/families/" + familyId + "/children";
        get(application, callback, url);
    }

    public void create(Child child, CommandCallback callback) {
        Validate.notNull(child);

        Map<String, Object> childParams = new HashMap<>();
        childParams.put("display_name", child.getDisplayName());
        childParams.put("gender", child.getGender());
        if (child.getBirthday() != null) {
            // Calendar milliseconds become Unix seconds by integer division, for example
            // 1500000000123 becomes 1500000000.
            childParams.put("birthday", child.getBirthday().getTimeInMillis() / 1000);
        } else {
            // A missing birthday is sent as 0 rather than left out of the JSON.
            childParams.put("birthday", 0);
        }

        Map<String, Object> params = new HashMap<>();
        params.put("child", JsonUtils.toJson(childParams));
        if (child.getImage() != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Quality 100 is the least lossy JPEG setting, so the upload is the largest JPEG form
            // of this bitmap.
            child.getImage().compress(Bitmap.CompressFormat.JPEG, 100, bos);
            params.put("photo", bos.toByteArray());
        }

        String url = Constant.API_ENDPOINT + "/families/" + child.getFamilyId() + "/children";
        post(application, callback, url, params);
    }

    public void update(Child child, CommandCallback callback) {
        Validate.notNull(child);

        Map<String, Object> childParams = new HashMap<>();
        childParams.put("display_name", child.getDisplayName());
        childParams.put("gender", child.getGender());
        if (child.getBirthday() != null) {
            childParams.put("birthday", child.getBirthday().getTimeInMillis() / 1000);
        } else {
            childParams.put("birthday", 0);
        }

        Map<String, Object> params = new HashMap<>();
        params.put("child", JsonUtils.toJson(childParams));
        // The photo is uploaded only when isPhotoChanged is true and an image is present;
        // otherwise only the JSON fields are posted.
        if (child.isPhotoChanged() && child.getImage() != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            child.getImage().compress(Bitmap.CompressFormat.JPEG, 100, bos);
            params.put("photo", bos.toByteArray());
        }

        // Update posts to the child's own URL, while create posts under the family.
        String url = Constant.API_ENDPOINT + "/children/" + child.getId();
        post(application, callback, url, params);
    }

    public void delete(Child child, CommandCallback callback) {
        Validate.notNull(child);

        String url = Constant.API_ENDPOINT + "/children/" + child.getId();
        // Sent as an HTTP DELETE with no extra query parameters.
        delete(application, callback, url);
    }

    public static abstract class ChildCallback implements CommandCallback {

        @Override
        public void success(CommandResponse response) {
            Child child = response.getResponse(Child.class);
            success(child);
        }

        public abstract void success(Child child);
    }

    public static abstract class ChildrenCallback implements CommandCallback {

        @Override
        public void success(CommandResponse response) {
            Type type = new TypeToken<List<Child>>(){}.getType();
            List<Child> children = response.getResponse(type);
            success(children);
        }

        public abstract void success(List<Child> children);
    }
}
