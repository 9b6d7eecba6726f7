package me.compath.kiddy.apps.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.model.Entry;

/**
 * File and media helpers for picked, cropped and saved photos, and for handing entry lists to
 * other activities.
 */
public class FileUtils {

    private static final String TAG = FileUtils.class.getCanonicalName();

    private static final String MIME_TYPE_JPEG = "image/jpeg";

    /**
     * The file path behind a file or content Uri, or null when it cannot be resolved.
     */
    public static String getRealPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Saves the bitmap as a JPEG (quality 100) in the app's external pictures directory, under
     * fileName or, when it is null, a name from the current time. Returns the file path, or null
     * when the write fails.
     */
    public static String saveJpegToSdCard(Bitmap bitmap, String fileName) {
        File dir = KiddyApplication.getApp().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            return null;
        }
        dir.mkdirs();
        if (fileName == null) {
            fileName = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date()) + ".jpg";
        }
        File file = new File(dir, fileName);
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "[saveJpegToSdCard] " + e.getMessage(), e);
            return null;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Log.e(TAG, "[saveJpegToSdCard] " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Registers the image file in the MediaStore and returns its content Uri (null when the
     * insert fails). A null mimeType means JPEG. From Android 10 the MediaStore takes no file
     * path, so the file's bytes are copied into the new item instead.
     */
    public static Uri saveToMediaStore(Context context, String path, String mimeType) {
        File file = new File(path);
        ContentValues values = new ContentValues();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        }
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType != null ? mimeType : MIME_TYPE_JPEG);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try (OutputStream os = resolver.openOutputStream(uri)) {
                os.write(java.nio.file.Files.readAllBytes(file.toPath()));
            } catch (IOException e) {
                Log.e(TAG, "[saveToMediaStore] " + e.getMessage(), e);
            }
        }
        return uri;
    }

    /**
     * Writes the entries as a serialized ArrayList&lt;Entry&gt; to the app-private file fileName,
     * which EntryActivity and GalleryActivity read back with an ObjectInputStream. True on
     * success.
     */
    public static boolean putEntriesFile(Context context, List<Entry> entries, String fileName) {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            oos.writeObject(new ArrayList<>(entries));
            return true;
        } catch (IOException e) {
            Log.e(TAG, "[putEntriesFile] " + e.getMessage(), e);
            return false;
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    Log.e(TAG, "[putEntriesFile] " + e.getMessage(), e);
                }
            }
        }
    }
}
