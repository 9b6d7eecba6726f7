/*
 * Application subclass that sets up crash reporting, Parse, fonts, analytics and a short-lived
 * in-memory cache when the process starts, and exposes the instance, app name, version and
 * Mixpanel client through static getters. The command singletons read getApp() in their
 * constructors, so they depend on onCreate having stored the instance first. The app name and
 * version are read from the package manager, and the version is compared with the stored last
 * version to decide whether the AQuery disk cache is cleared. getCache and putCache share one
 * Guava cache.
 */
package me.compath.kiddy.apps;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.Parse;

import io.fabric.sdk.android.Fabric;

import java.util.concurrent.TimeUnit;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.constant.Constant;
import me.compath.kiddy.apps.model.Layouts;
import me.compath.kiddy.apps.util.PreferenceUtils;
import me.compath.kiddy.apps.util.service.MixpanelUtils;

import org.androidannotations.annotations.EApplication;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

@EApplication
public class KiddyApplication extends Application {

    private static final String TAG = KiddyApplication.class.getCanonicalName();

    private static KiddyApplication sInstance;
    private static String sAppName;
    private static String sAppVersion;
    private static MixpanelAPI sMixpanel;

    public static KiddyApplication getApp() {
        return sInstance;
    }

    public static String getAppName() {
        return sAppName;
    }

    public static String getAppVersion() {
        return sAppVersion;
    }

    public static MixpanelAPI getMixpanel() {
        return sMixpanel;
    }

    /**
     * Entries are dropped 30 seconds after their last put, whether or not they were read in
     * between.
     */
    private Cache<String, Object> cache;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before any other setup so that getApp() returns this instance to anything reached
        // later in onCreate.
        sInstance = this;

        // Initialize Crashlytics and Answers
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());

        // Enable Parse
        Parse.initialize(this, Constant.PARSE_APPLICATIONID, Constant.PARSE_CLIENTKEY);
        PreferenceUtils.updateParseInformation();

        // Load AppInfo
        ApplicationInfo aInfo = getApplicationInfo();
        PackageManager pMgr = getPackageManager();
        sAppName = aInfo.loadLabel(pMgr).toString();
        final String pName = getPackageName();
        try {
            final PackageInfo pInfo = pMgr.getPackageInfo(pName, 0);
            // If the package lookup fails, the empty catch lets startup continue and sAppVersion
            // stays null.
            sAppVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {}

        // Initialize Calligraphy
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(getString(R.string.font_regular))
                .setFontAttrId(R.attr.fontPath)
                .build());

        // Initialize the Cache
        cache = CacheBuilder.newBuilder().expireAfterWrite(30, TimeUnit.SECONDS).build();

        // Enable Mixpanel
        sMixpanel = MixpanelAPI.getInstance(getApplicationContext(), Constant.MIXPANEL_TOKEN);
        MixpanelUtils.identify();

        // Clean Android Query Cache if the app version is updated
        if (!TextUtils.equals(PreferenceUtils.getLastVersion(), sAppVersion)) {
            PreferenceUtils.setLastVersion(sAppVersion);
            AQUtility.cleanCacheAsync(this);
        }

        // Load Schedule
        Layouts.getInstance().loadSchedule();
    }

    @Override
    public void onTerminate() {
        // Sends queued analytics events before the process ends.
        sMixpanel.flush();
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Empties AQuery's in-memory bitmap cache to give memory back when the system runs low.
        BitmapAjaxCallback.clearCache();
    }

    public Object getCache(String key) {
        // Returns null when the key was never stored, was removed, or expired.
        return cache.getIfPresent(key);
    }

    public void putCache(String key, Object value) {
        // Guava caches reject null values, so a null removes the key instead; a later getCache for
        // that key returns null either way.
        if (value == null) {
            cache.invalidate(key);
        } else {
            cache.put(key, value);
        }
    }
}
