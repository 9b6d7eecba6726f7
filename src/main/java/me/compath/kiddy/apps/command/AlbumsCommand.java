/*
 * Singleton that posts new albums to the API and supplies callback adapters that turn a successful
 * reply into one Album or a list of them. create flattens the album into a map and JSON-encodes
 * that map into a single "album" form field. It then sends the field through the shared post in
 * Command. The callbacks decode CommandResponse's payload with JsonUtils.reconvert before handing
 * typed results to the subclass.
 */
package me.compath.kiddy.apps.command;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.constant.Constant;
import me.compath.kiddy.apps.model.Album;
import me.compath.kiddy.apps.model.Entry;
import me.compath.kiddy.apps.util.JsonUtils;

import org.apache.commons.lang3.Validate;

public class AlbumsCommand extends Command {

    private static final String TAG = AlbumsCommand.class.getCanonicalName();

    /**
     * Built when the class loads, and the constructor reads KiddyApplication.getApp(), so this
     * class must first be touched after the application's onCreate has stored that instance.
     */
    private static AlbumsCommand sInstance = new AlbumsCommand();

    public static AlbumsCommand getInstance() {
        return sInstance;
    }

    private KiddyApplication application;

    private AlbumsCommand() {
        application = KiddyApplication.getApp();
    }

    public void create(Album album, CommandCallback callback) {
        Validate.notNull(album);

        Map<String, Object> albumParams = new HashMap<>();
        albumParams.put("family_id", album.getFamilyId());
        albumParams.put("title", album.getTitle());
        albumParams.put("print_type", album.getPrintType());
        // Each cover id is wrapped in its own one-element list, so entries with ids 5 and 9 give
        // [[5],[9]]; pages are built the same way.
        List<List<Long>> covers = new ArrayList<>();
        for (Entry entry : album.getCoverEntries()) {
            List<Long> cover = new ArrayList<>();
            cover.add(entry.getId());
            covers.add(cover);
        }
        albumParams.put("covers", covers);
        List<List<Long>> pages = new ArrayList<>();
        for (Entry entry : album.getPageEntries()) {
            List<Long> page = new ArrayList<>();
            page.add(entry.getId());
            pages.add(page);
        }
        albumParams.put("pages", pages);

        Map<String, Object> params = new HashMap<>();
        // The album goes out as one JSON string under "album", not as separate form fields.
        params.put("album", JsonUtils.toJson(albumParams));

        String url = Constant.API_ENDPOINT + "/albums/";
        post(application, callback, url, params);
    }

    public static abstract class AlbumCallback implements CommandCallback {

        @Override
        public void success(CommandResponse response) {
            Album album = response.getResponse(Album.class);
            success(album);
        }

        public abstract void success(Album album);
    }

    public static abstract class AlbumsCallback implements CommandCallback {

        @Override
        public void success(CommandResponse response) {
            // The anonymous TypeToken subclass keeps the List<Album> generic type, which a plain
            // Class object cannot express.
            Type type = new TypeToken<List<Album>>(){}.getType();
            List<Album> albums = response.getResponse(type);
            success(albums);
        }

        public abstract void success(List<Album> albums);
    }
}
