package me.compath.kiddy.apps.util;

import android.os.Environment;

import java.util.Locale;

/**
 * Locale and storage queries.
 */
public class EnvironmentUtils {

    private static final String TAG = EnvironmentUtils.class.getCanonicalName();

    /**
     * The device's default locale; its toString() (e.g. "ja_JP") is sent as "lang".
     */
    public static Locale getLocale() {
        return Locale.getDefault();
    }

    public static boolean isJapanese() {
        return Locale.JAPANESE.getLanguage().equals(getLocale().getLanguage());
    }

    /**
     * True when the external storage is mounted read-write.
     */
    public static boolean isSdCardWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
