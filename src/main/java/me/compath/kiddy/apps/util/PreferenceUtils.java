/*
 * Keeps the app's per-install state in one private SharedPreferences file: login identity,
 * one-time UI flags, counters, timestamps and external account values, each under a fixed string
 * key. The typed getters and setters go through the generic get and put helpers at the bottom,
 * which open the file lazily and commit each write synchronously. setUser is the login path: it
 * stores the identity, pushes user id and language to the Parse installation, then registers the
 * Firebase token, which only proceeds once a user id is stored. A failed registration starts up to
 * three background Firebase instance-id resets, counted in a static field.
 */
package me.compath.kiddy.apps.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.parse.ParseInstallation;

import org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.command.CommandResponse;
import me.compath.kiddy.apps.command.FcmTokensCommand;
import me.compath.kiddy.apps.model.Family;
import me.compath.kiddy.apps.model.User;
import me.compath.kiddy.apps.util.service.MixpanelUtils;

public class PreferenceUtils {
    private static final String TAG = PreferenceUtils.class.getCanonicalName();

    /**
     * Name of the file opened in private mode by getPrivatePreferences; renaming it leaves every
     * value stored so far behind, and all getters fall back to their defaults.
     */
    private static final String PREF_KEY_PRIVATE = "kiddyPrivatePreferences";
    /**
     * Writes seconds precision plus a numeric zone offset such as +0900. getCutoffDate parses with
     * the same pattern text, so the two must change together.
     */
    private static final DateFormat CUTOFF_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZ");

    /**
     * Cached by getPrivatePreferences on first use and null until then; context is kept alongside
     * it and is only read there.
     */
    private static SharedPreferences pref;
    private static Context context;

    // keys
    private static final String KEY_LAST_VERSION = "lastVersion";
    /**
     * Set once by isOnceStarted; a missing key reads as false, which is how a fresh install is
     * detected.
     */
    private static final String KEY_ONCE_STARTED = "onceStarted";
    /**
     * Holds the user id as a long; 0, the default when the key is absent, means logged out for
     * isLogined.
     */
    private static final String KEY_LOGIN_ID = "userId";
    /**
     * Written by setUser only while it is still 0, and overwritten by setFamily whenever a family
     * is chosen.
     */
    private static final String KEY_FAMILY_ID = "familyId";
    private static final String KEY_AUTH_TOKEN = "authToken";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_CUTOFF_DATE = "cutoffDate";
    private static final String KEY_POST_COUNT = "postCount";
    private static final String KEY_DIARY_POPUP_FIRST_CLOSED = "diaryPopupFirstClosed";
    private static final String KEY_DIARY_CHILD_POPUP_FIRST_CLOSED = "diaryChildPopupFirstClosed";
    private static final String KEY_BOOK_PREORDER_CAMPAIGN_POPUP_FIRST_CLOSED = "photobookPreorderCampaignPopupFirstClosed";
    private static final String KEY_CHILD_POPUP_FIRST_CLOSED = "childPopupFirstClosed";
    private static final String KEY_POST_CAMERA_OPENED = "postCameraOpened";
    private static final String KEY_POST_EDIT_OPENED = "postEditOpened";
    private static final String KEY_REVIEWED = "reviewed";
    private static final String KEY_LAST_POPUP_POST_COUNT = "lastPopupPostCount";
    private static final String KEY_PROFILE_EDIT_OPENED = "profileEditOpened";
    private static final String KEY_ALBUM_POPUP_OPENED = "albumPopupOpened";
    private static final String KEY_INVITE_FAMILY_POPUP_OPENED = "inviteFamilyPopupOpened";
    /**
     * These two key texts carry a suffix, so changing it makes both flags read false again for
     * every user.
     */
    private static final String KEY_NYC_POPUP_A_OPENED = "nycPopupAOpened-2015";
    private static final String KEY_NYC_POPUP_B_OPENED = "nycPopupBOpened-2015";
    private static final String KEY_Mypocket_LOGIN_TYPE = "mypocket_login_type";
    private static final String KEY_Mypocket_LOGIN_ID = "mypocket_loginid";
    private static final String KEY_Mypocket_PASSWORD = "mypocket_password";
    private static final String KEY_Mypocket_TOKEN = "mypocket_token";
    private static final String KEY_Mypocket_FOLDER_ID = "mypocket_folderid";
    private static final String KEY_Mypocket_TAG_ID = "mypocket_tagid";
    /**
     * Stores epoch milliseconds as a long, unlike the cutoff date, which is stored as formatted
     * text.
     */
    private static final String KEY_LAST_PENJAMIN_VIEWED = "lastPenjaminViewed";
    private static final String KEY_V2_ACCOUNTS_VERIFIED = "v2AccountsVerified";
    private static final String KEY_V2_TUTORIAL_DONE = "v2TutorialDone";

    /**
     *
     * 保存されたアプリのバージョンを取得
     *
     * @return String 最新のバージョン
     *
     */
    public static String getLastVersion() {
        // Returns null until setLastVersion has stored a value.
        return getString(KEY_LAST_VERSION);
    }

    /**
     *
     * アプリのバージョンを保存
     *
     * @param lastVersion 最新のバージョン
     *
     */
    public static void setLastVersion(String lastVersion) {
        // Committed immediately, so the stored version survives even if the app stops right after
        // this call.
        putString(KEY_LAST_VERSION, lastVersion);
    }

    /**
     * @return キャンペーン期間中か否か
     */
    public static boolean isInPhotobookCampaign() {
        // Both calendars start from the current instant in the device's default time zone; only
        // the fields set below change on the deadline, so its milliseconds keep the value read at
        // creation.
        Calendar now = Calendar.getInstance();
        Calendar to = Calendar.getInstance();
        to.set(Calendar.YEAR, 2013);
        to.set(Calendar.MONTH, Calendar.SEPTEMBER);
        to.set(Calendar.DAY_OF_MONTH, 12);
        to.set(Calendar.HOUR_OF_DAY, 23);
        to.set(Calendar.MINUTE, 59);
        to.set(Calendar.SECOND, 59);

        // Returns true up to and including the deadline second and false once the current time is
        // after it; Calendar.MONTH is zero-based, which is why the SEPTEMBER constant is used.
        if (now.after(to)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     *
     * アプリが最初に起動された時＝初回起動チェック
     *
     * @return 初回起動か否か
     *
     */
    public static boolean isOnceStarted() {
        // Returns false only on the first call after install, or after the file is cleared, and
        // records that call, so every later call returns true; a second check in the same start
        // already sees true.
        boolean wasStarted = true;
        if (!getBoolean(KEY_ONCE_STARTED)) {
            wasStarted = false;
            putBoolean(KEY_ONCE_STARTED, true);
        }
        return wasStarted;
    }

    /**
     *
     * ユーザのログインをチェック
     *
     * @return ログイン済みか否か
     *
     */
    public static boolean isLogined() {
        // A nonzero stored user id counts as logged in; registerFcmToken relies on this check to
        // skip work while logged out.
        return 0 != PreferenceUtils.getUserId();
    }

    /**
     *
     * ファミリーIDを取得
     *
     * @return long ファミリーID
     *
     */
    public static long getFamilyId() {
        // Returns 0 when no family has been stored yet; setUser uses that 0 to decide whether to
        // write the user's own family.
        return getLong(KEY_FAMILY_ID);
    }

    /**
     *
     * ユーザーIDを取得
     *
     * @return long ユーザーID
     *
     */
    public static long getUserId() {
        // Returns 0 when the key is absent, which isLogined treats as logged out.
        return getLong(KEY_LOGIN_ID);
    }

    /**
     * 認証トークンを取得します。
     *
     * @return 認証トークン。
     */
    public static String getAuthToken() {
        // Returns null until setUser has stored a non-empty token.
        return getString(KEY_AUTH_TOKEN);
    }

    /**
     * メールアドレスが登録されているかどうかをチェック。
     * TODO: バリデーションしていないので正しくないと思う。
     *
     * @return
     */
    public static boolean isEmailRegistered() {
        // True for any stored text of length one or more; a missing key reads as null and gives
        // false.
        return StringUtils.isNotEmpty(getEmail());
    }

    /**
     *
     * ログインユーザーのEmailアドレスを取得
     *
     * @return String ユーザーのEmailアドレス
     *
     */
    public static String getEmail() {
        // setUser writes this key; a user with a null email removes it.
        return getString(KEY_EMAIL);
    }

    /**
     *
     * ログインユーザーを設定
     *
     * @param userData ログインユーザー
     *
     */
    public static void setUser(User userData) {
        // The user id is stored first because updateParseInformation and registerFcmToken below
        // read it back from the preferences, and registerFcmToken returns early while it is 0.
        PreferenceUtils.putLong(KEY_LOGIN_ID, userData.getId());
        // Editor.putString with a null value removes the key, so a user without email also clears
        // a previously stored one.
        PreferenceUtils.putString(KEY_EMAIL, userData.getEmail());
        // A family already chosen (nonzero) is kept, so logging in again does not override a
        // setFamily choice; the user's own family id is used only when none is stored.
        if (PreferenceUtils.getFamilyId() == 0) {
            PreferenceUtils.putLong(KEY_FAMILY_ID, userData.getFamilyId());
        }
        // An empty or null token leaves any stored token in place rather than erasing it.
        if (StringUtils.isNotEmpty(userData.getAuthToken())) {
            PreferenceUtils.putString(KEY_AUTH_TOKEN, userData.getAuthToken());
        }
        // Sends the user id, locale and the user's two notification settings to the Parse
        // installation.
        updateParseInformation(userData);
        // A fresh login restores the full budget of three resets before registering.
        resetEliminateFcmTokenRetryCount();
        registerFcmToken();
    }

    /**
     *
     * ログインユーザーのファミリー情報を設定
     *
     * @param familyData 選択されたファミリー
     *
     */
    public static void setFamily(final Family familyData) {
        // Mixpanelのファミリー変更を送信
        if (getFamilyId() != familyData.getId()) {
            // The event fires only when the id differs from the stored one, so reselecting the
            // current family is not tracked; the id is sent as a string.
            Map<String, Object> params = new HashMap<String, Object>() {{
                put("family_id", String.valueOf(familyData.getId()));
            }};
            MixpanelUtils.track("Diary - Select Family", params);
        }

        // Stored even when unchanged, overwriting any family id that setUser wrote.
        PreferenceUtils.putLong(KEY_FAMILY_ID, familyData.getId());
    }

    /**
     *
     * 見ることができるカットオフデートを取得
     *
     * @return Calendar カットオフデート
     *
     */
    public static Calendar getCutoffDate() {
        // A ParseException, or no stored text yet, is turned into null. The stored text is expected
        // to come from setCutoffDate, which writes this same pattern.
        Calendar cutoffDate = null;
        try {
            // The Calendar is created before parsing so that, on success, it carries the device's
            // default time zone set to the parsed instant.
            cutoffDate = Calendar.getInstance();
            Date parsedDate = org.apache.commons.lang3.time.DateUtils
                    .parseDate(getString(KEY_CUTOFF_DATE), "yyyy-MM-dd'T'HH:mm:ssZZ");
            cutoffDate.setTime(parsedDate);

        } catch (ParseException | IllegalArgumentException e) {
            // Both a malformed value and a missing key are logged here at error level before null
            // is returned.
            Log.e(TAG, e.getMessage(), e);
            cutoffDate = null;
        }
        return cutoffDate;
    }


    /**
     *
     * カットオフデートをセット
     *
     * @param cal セットするカットオフデート
     *
     */
    public static void setCutoffDate(Calendar cal) {
        // Only the instant is kept: cal.getTime() drops the Calendar's own zone and the shared
        // formatter writes it in the default zone.
        PreferenceUtils.putString(KEY_CUTOFF_DATE, CUTOFF_DATE_FORMAT.format(cal.getTime()));
    }

    /**
     *
     * ペンジャミンカレンダーの最終閲覧日時
     *
     * @return Calendar 最終閲覧日時
     *
     */
    public static Calendar getLastPenjaminViewed() {
        Calendar cal = Calendar.getInstance();
        // When nothing is stored, getLong returns 0 and the result is the Unix epoch, so any real
        // viewing time compares as later.
        cal.setTimeInMillis(PreferenceUtils.getLong(KEY_LAST_PENJAMIN_VIEWED));
        return cal;
    }

    /**
     *
     * ペンジャミンカレンダーの最終閲覧日時をセット
     *
     * @param cal 閲覧日時
     *
     */
    public static void setLastPenjaminViewed(Calendar cal) {
        // Only the millisecond instant is kept; the calendar's time zone is not stored.
        PreferenceUtils.putLong(KEY_LAST_PENJAMIN_VIEWED, cal.getTimeInMillis());
    }

    /**
     *
     * 投稿した数を取得
     *
     * @return int 投稿した数
     *
     */
    public static int getPostCount() {
        // 0 when nothing is stored; shouldProfileBadgeBeShown compares this against 3.
        return getInt(KEY_POST_COUNT);
    }

    /**
     *
     * 日記を投稿した数をセット
     *
     * @param postCount 投稿した数
     *
     */
    public static void setPostCount(int postCount) {
        // Overwrites rather than increments, so callers pass the full count.
        PreferenceUtils.putInt(KEY_POST_COUNT, postCount);
    }

    /**
     *
     * すでに日記ポップアップが閉じられているかを取得。
     * true -> 日記ポップアップが閉じられたことがある。
     * false -> 日記ポップアップが閉じられたことがない。
     *
     * @return boolean 日記ポップアップが閉じられたことがあるか否か
     *
     */
    public static boolean isDiaryPopupFirstClosed() {
        // Like every flag getter here, a key never written reads as false, so each popup counts as
        // not yet closed on a fresh install.
        return getBoolean(KEY_DIARY_POPUP_FIRST_CLOSED);
    }


    /**
     *
     * 日記ポップアップが閉じられたことがあるか否かを設定。
     *
     * @param diaryPopupFirstClosed true : 一度閉じたことがある。
     *                              false : 閉じたことがない。
     *
     */
    public static void setDiaryPopupFirstClosed(boolean diaryPopupFirstClosed) {
        // Each flag setter commits immediately through putBoolean, so the flag is on disk before
        // the call returns.
        PreferenceUtils.putBoolean(KEY_DIARY_POPUP_FIRST_CLOSED, diaryPopupFirstClosed);
    }

    /**
     *
     * すでに日記ヒダリウエポップアップが閉じられているかを取得。
     * true -> 日記ヒダリウエポップアップが閉じられたことがある。
     * false -> 日記ヒダリウエポップアップが閉じられたことがない。
     *
     * @return boolean 日記ヒダリウエポップアップが閉じられたことがあるか否か
     *
     */
    public static boolean isDiaryChildPopupFirstClosed() {
        // Separate key from the diary popup flag, so closing one popup does not mark the other.
        return getBoolean(KEY_DIARY_CHILD_POPUP_FIRST_CLOSED);
    }

    /**
     *
     * 日記ヒダリウエポップアップが閉じられたことがあるか否かを設定。
     *
     * @param diaryChildPopupFirstClosed true : 一度閉じたことがある。
     *                              false : 閉じたことがない。
     *
     */
    public static void setDiaryChildPopupFirstClosed(boolean diaryChildPopupFirstClosed) {
        PreferenceUtils.putBoolean(KEY_DIARY_CHILD_POPUP_FIRST_CLOSED, diaryChildPopupFirstClosed);
    }

    /**
     *
     * すでにポップアップが閉じられているかを取得。
     * true -> フォトブックキャンペーンポップアップが閉じられたことがある。
     * false -> フォトブックキャンペーンポップアップが閉じられたことがない。
     *
     * @return boolean フォトブックキャンペーンポップアップが閉じられたことがあるか否か
     *
     */
    public static boolean isPhotobookPreorderCampaignPopupFirstClosed() {
        return getBoolean(KEY_BOOK_PREORDER_CAMPAIGN_POPUP_FIRST_CLOSED);
    }

    /**
     *
     * フォトブックキャンペーンポップアップが閉じられたことがあるか否かを設定。
     *
     * @param photobookPreorderCampaignPopupFirstClosed true : 一度閉じたことがある。
     *                                                 false : 閉じたことがない。
     *
     */
    public static void setPhotobookPreorderCampaignPopupFirstClosed(boolean photobookPreorderCampaignPopupFirstClosed) {
        PreferenceUtils.putBoolean(KEY_BOOK_PREORDER_CAMPAIGN_POPUP_FIRST_CLOSED, photobookPreorderCampaignPopupFirstClosed);
    }


    /**
     *
     * すでに子ポップアップが閉じられているかを取得。
     * true -> 子ポップアップが閉じられたことがある。
     * false -> 子ポップアップが閉じられたことがない。
     *
     * @return boolean 子ポップアップが閉じられたことがあるか否か
     *
     */
    public static boolean isChildPopupFirstClosed() {
        // Reads false until setChildPopupFirstClosed(true) has run.
        return getBoolean(KEY_CHILD_POPUP_FIRST_CLOSED);
    }


    /**
     *
     * 子ポップアップが閉じられたことがあるか否かを設定。
     *
     * @param childPopupFirstClosed true : 一度閉じたことがある。
     *                              false : 閉じたことがない。
     *
     */
    public static void setChildPopupFirstClosed(boolean childPopupFirstClosed) {
        PreferenceUtils.putBoolean(KEY_CHILD_POPUP_FIRST_CLOSED, childPopupFirstClosed);
    }


    /**
     *
     * カメラボタンが押されていたかどうかをチェックを取得。
     * true -> カメラボタンが押されたことがある。
     * false -> カメラボタンが押されたことがない。
     *
     * @return boolean カメラボタンが押されたことがあるか否か
     *
     */
    public static boolean isPostCameraOpened() {
        // Reads false until setPostCameraOpened(true) has run; a later false resets it.
        return getBoolean(KEY_POST_CAMERA_OPENED);
    }


    /**
     *
     * カメラボタンが押された設定。
     *
     * @param postCameraOpened true : カメラボタンが押されたことがある。
     *                              false : カメラボタンが押されたことがない。
     *
     */
    public static void setPostCameraOpened(boolean postCameraOpened) {
        PreferenceUtils.putBoolean(KEY_POST_CAMERA_OPENED, postCameraOpened);
    }


    /**
     *
     * 画像編集画面に遷移したかどうかをチェックを取得。
     * true -> 画像編集画面に遷移したことがある。
     * false -> 画像編集画面に遷移したことがない。
     *
     * @return boolean 画像編集画面に遷移したことがあるか否か
     *
     */
    public static boolean isPostEditOpened() {
        return getBoolean(KEY_POST_EDIT_OPENED);
    }


    /**
     *
     * 画像編集画面に遷移した設定。
     *
     * @param postEditOpened true : 画像編集画面に遷移した(=らくがきを使用)。
     *                              false : 画像編集画面に遷移しなかった。
     *
     */
    public static void setPostEditOpened(boolean postEditOpened) {
        PreferenceUtils.putBoolean(KEY_POST_EDIT_OPENED, postEditOpened);
    }


    /**
     *
     * すでにレビュー依頼が起動されているかチェックを取得。
     * true -> レビュー依頼が起動されたことがある。
     * false -> レビュー依頼を起動されたことがない。
     *
     * @return boolean レビュー依頼が起動されたことがあるか否か
     *
     */
    public static boolean isReviewed() {
        // Reads false until setReviewed(true) has run; a fresh install always starts unreviewed.
        return getBoolean(KEY_REVIEWED);
    }


    /**
     *
     * ストア評価フラグを設定
     *
     * @param reviewed
     *
     */
    public static void setReviewed(boolean reviewed) {
        PreferenceUtils.putBoolean(KEY_REVIEWED, reviewed);
    }


    /**
     *
     * ポップアップ表示したときに、
     * 「あとでかく」を選択して最後に表示されたときの日記投稿数
     *
     *
     * @return 「あとでかく」を選択して最後に表示されたときの日記投稿数
     *
     */
    public static int getLastPopupPostCount() {
        // Defaults to 0 until setLastPopupPostCount has run.
        return PreferenceUtils.getInt(KEY_LAST_POPUP_POST_COUNT);
    }


    /**
     *
     * ポップアップ表示したときに、
     * 「あとでかく」を選択して最後に表示されたときの日記投稿数を保存
     *
     * @param postCount
     *
     */
    public static void setLastPopupPostCount(int postCount) {
        // Stored under its own key, apart from the post count, so the two numbers change
        // independently.
        PreferenceUtils.putInt(KEY_LAST_POPUP_POST_COUNT, postCount);
    }


    /**
     *
     * すでにユーザプロフィール画面に遷移したかどうかチェックを取得。
     * true -> ユーザプロフィール画面に遷移したことがある。
     * false -> ユーザプロフィール画面に遷移したことがない。
     *
     * @return boolean ユーザプロフィール画面に遷移したことがあるか否か
     *
     */
    public static boolean isProfileEditOpened() {
        // Reads false until setProfileEditOpened(true) has run.
        return getBoolean(KEY_PROFILE_EDIT_OPENED);
    }


    /**
     *
     * すでにユーザプロフィール画面への遷移を設定
     * true -> ユーザプロフィール画面に遷移した。
     * false -> ユーザプロフィール画面に遷移しなかった。
     *
     * @param profileEditOpened
     *
     */
    public static void setProfileEditOpened(boolean profileEditOpened) {
        PreferenceUtils.putBoolean(KEY_PROFILE_EDIT_OPENED, profileEditOpened);
    }


    /**
     *
     * すでにアルバムポップアップが開かれているかどうかチェックを取得。
     * true -> アルバムポップアップが開かれたことがある。
     * false -> アルバムポップアップが開かれたことがない。
     *
     * @return boolean アルバムポップアップが開かれたことがあるか否か
     *
     */
    public static boolean isAlbumPopupOpened() {
        // Reads false until setAlbumPopupOpened(true) has run.
        return getBoolean(KEY_ALBUM_POPUP_OPENED);
    }


    /**
     *
     * すでにアルバムポップアップが開かれたことの設定
     * true -> アルバムポップアップが開かれた。
     * false -> アルバムポップアップが開かれなかった。
     *
     * @param albumPopupOpened
     *
     */
    public static void setAlbumPopupOpened(boolean albumPopupOpened) {
        PreferenceUtils.putBoolean(KEY_ALBUM_POPUP_OPENED, albumPopupOpened);
    }


    /**
     *
     * すでにファミリーポップアップが開かれているかを取得。
     * true -> ファミリーポップアップが開かれたことがある。
     * false -> ファミリーポップアップが開かれたことがない。
     *
     * @return boolean ファミリーポップアップが開かれたことがあるか否か
     *
     */
    public static boolean isInviteFamilyPopupOpened() {
        // Reads false until setInviteFamilyPopupOpened(true) has run.
        return getBoolean(KEY_INVITE_FAMILY_POPUP_OPENED);
    }


    /**
     *
     * すでにファミリーポップアップが開かれたことの設定
     * true -> ファミリーポップアップが開かれた。
     * false -> ファミリーポップアップが開かれなかった。
     *
     * @param inviteFamilyPopupOpened
     *
     */
    public static void setInviteFamilyPopupOpened(boolean inviteFamilyPopupOpened) {
        PreferenceUtils.putBoolean(KEY_INVITE_FAMILY_POPUP_OPENED, inviteFamilyPopupOpened);
    }


    /**
     * Popup A and popup B have separate keys, so each is tracked on its own; both read false until
     * set.
     */
    public static boolean isNycPopupAOpened() {
        return getBoolean(KEY_NYC_POPUP_A_OPENED);
    }

    public static void setNycPopupAOpened(boolean f) {
        PreferenceUtils.putBoolean(KEY_NYC_POPUP_A_OPENED, f);
    }

    public static boolean isNycPopupBOpened() {
        return getBoolean(KEY_NYC_POPUP_B_OPENED);
    }

    public static void setNycPopupBOpened(boolean f) {
        PreferenceUtils.putBoolean(KEY_NYC_POPUP_B_OPENED, f);
    }

    /**
     *
     * Mypocketログイン方法を取得
     *
     * @return String Mypocketログイン方法
     *
     */
    public static String getMypocketLoginType() {
        return getString(KEY_Mypocket_LOGIN_TYPE);
    }

    /**
     * Stored as given; a null type removes the key through putString.
     */
    public static void setMypocketLoginType(String type) {
        PreferenceUtils.putString(KEY_Mypocket_LOGIN_TYPE, type);
    }

    /**
     *
     * MypocketユーザーIDを取得
     *
     * @return String MypocketユーザーID
     *
     */
    public static String getMypocketLoginID() {
        // Returns null until setMypocketLoginID has run; clearMypocketInfo leaves this key in
        // place.
        return getString(KEY_Mypocket_LOGIN_ID);
    }

    /**
     *
     * MypocketユーザーIDを保存する
     *
     * @param loginID mypocket ユーザーID
     *
     */
    public static void setMypocketLoginID(String loginID) {
        PreferenceUtils.putString(KEY_Mypocket_LOGIN_ID, loginID);
    }


    /**
     *
     * Mypocketトークンを取得
     *
     * @return String Mypocketトークン
     *
     */
    public static String getMypocketToken() {
        // Returns null after clearMypocketInfo, which removes this key together with the folder
        // and tag ids.
        return getString(KEY_Mypocket_TOKEN);
    }


    /**
     * A null token removes the key, the same as clearing it.
     */
    public static void setMypocketToken(String token) {
        PreferenceUtils.putString(KEY_Mypocket_TOKEN, token);
    }


    /**
     *
     * Mypocketパスワードを取得
     *
     * @return String Mypocketパスワード
     *
     */
    public static String getMypocketPassword() {
        return getString(KEY_Mypocket_PASSWORD);
    }


    /**
     *
     * Mypocketパスワードをセット
     *
     * @param password
     *
     */
    public static void setMypocketPassword(String password) {
        PreferenceUtils.putString(KEY_Mypocket_PASSWORD, password);
    }


    /**
     *
     * マイポケットフォルダーIDを取得
     *
     * @return String マイポケットフォルダーID
     *
     */
    public static String getMypocketFolderId() {
        // Also removed by clearMypocketInfo, so this reads null after that call.
        return getString(KEY_Mypocket_FOLDER_ID);
    }


    /**
     *
     * マイポケットフォルダーIDをセット
     *
     * @param mypocketFolderId フォルダーID
     *
     */
    public static void setMypocketFolderId(String mypocketFolderId) {
        PreferenceUtils.putString(KEY_Mypocket_FOLDER_ID, mypocketFolderId);
    }


    /**
     *
     * マイポケットタグID
     *
     * @return
     *
     */
    public static String getMypocketTagId() {
        // Returns null when never set or after clearMypocketInfo.
        return getString(KEY_Mypocket_TAG_ID);
    }


    /**
     * マイポケットタグIDをセット
     *
     * @param mypocketTagId
     *
     */
    public static void setMypocketTagId(String mypocketTagId) {
        PreferenceUtils.putString(KEY_Mypocket_TAG_ID, mypocketTagId);
    }


    /**
     * マイポケットログアウト
     */
    public static void clearMypocketInfo() {
        // Removes token, tag id and folder id through one editor so they disappear in a single
        // commit; login type, login id and password stay stored.
        Editor edit = getPrivatePreferences().edit();
        edit.remove(PreferenceUtils.KEY_Mypocket_TOKEN);
        edit.remove(PreferenceUtils.KEY_Mypocket_TAG_ID);
        edit.remove(PreferenceUtils.KEY_Mypocket_FOLDER_ID);
        edit.commit();
    }


    /**
     * v2のアカウントが認証されているかどうか。
     *
     * @return
     */
    public static boolean isV2AccountsVerified() {
        // Set through setV2AccountVerify, whose name does not follow this getter's; reads false
        // until it has run.
        return getBoolean(KEY_V2_ACCOUNTS_VERIFIED);
    }


    /**
     * v2のアカウントが認証したことを設定。
     *
     * @param flag true : 認証済み、false : 認証が必要
     */
    public static void setV2AccountVerify(boolean flag) {
        PreferenceUtils.putBoolean(KEY_V2_ACCOUNTS_VERIFIED, flag);
    }


    /**
     * v2のチュートリアルを完了したかどうかを取得する。
     *
     * @return
     */
    public static boolean isV2TutorialDone() {
        // Reads false on a fresh install until setV2TutorialDone(true) has run.
        return getBoolean(KEY_V2_TUTORIAL_DONE);
    }


    /**
     * v2のチュートリアルを完了したかどうかを設定する。
     *
     * @param flag true : 完了済み、false : 未完了
     */
    public static void setV2TutorialDone(boolean flag) {
        PreferenceUtils.putBoolean(KEY_V2_TUTORIAL_DONE, flag);
    }

    /**
     * ペンジャミンバッジを表示すべきか取得します。常にfalse。
     *
     * @return
     */
    public static boolean shouldPenjaminBadgeBeShown() {
        // Fixed to false whatever is stored, so shouldAccountBadgeBeShown follows the profile
        // badge alone.
        return false;
    }

    /**
     * プロフィールバッジを表示すべきか取得します。
     *
     * @return
     */
    public static boolean shouldProfileBadgeBeShown() {
        // Example: 3 posts and no stored email gives true; 2 posts, or any stored non-empty email,
        // gives false.
        return 3 <= getPostCount() && !isEmailRegistered();
    }


    /**
     * True when either badge applies; the profile check always runs because the first operand is
     * false.
     */
    public static boolean shouldAccountBadgeBeShown() {
        return shouldPenjaminBadgeBeShown() || shouldProfileBadgeBeShown();
    }


    /**
     * Generic accessors behind every typed method above: a missing key returns null here, 0 for
     * int, long and float, and false for boolean. Reading a key stored with another type throws
     * ClassCastException from SharedPreferences.
     */
    public static String getString(String name) {
        return getPrivatePreferences().getString(name, null);
    }

    public static void putString(String name, String value) {
        // Each put opens its own editor and commits synchronously on the calling thread, so
        // writing several keys, as setUser does, costs one disk write per key.
        Editor edit = getPrivatePreferences().edit();
        edit.putString(name, value);
        edit.commit();
    }

    public static int getInt(String name) {
        return getPrivatePreferences().getInt(name, 0);
    }

    public static void putInt(String name, int value) {
        Editor edit = getPrivatePreferences().edit();
        edit.putInt(name, value);
        edit.commit();
    }

    public static long getLong(String name) {
        return getPrivatePreferences().getLong(name, 0);
    }

    public static void putLong(String name, long value) {
        Editor edit = getPrivatePreferences().edit();
        edit.putLong(name, value);
        edit.commit();
    }

    public static float getFloat(String name) {
        return getPrivatePreferences().getFloat(name, 0);
    }

    public static void putFloat(String name, float value) {
        Editor edit = getPrivatePreferences().edit();
        edit.putFloat(name, value);
        edit.commit();
    }

    public static boolean getBoolean(String name) {
        return getPrivatePreferences().getBoolean(name, false);
    }

    public static void putBoolean(String name, boolean value) {
        Editor edit = getPrivatePreferences().edit();
        edit.putBoolean(name, value);
        edit.commit();
    }

    private static SharedPreferences getPrivatePreferences() {
        // Opens the file once from the application context and caches it;
        // KiddyApplication.getApp() must already return the application before the first
        // preference access.
        if (pref == null) {
            context = KiddyApplication.getApp().getApplicationContext();
            pref = context.getSharedPreferences(PREF_KEY_PRIVATE, Context.MODE_PRIVATE);
        }
        return pref;
    }

    /**
     * Refreshes the installation's user id and language only; passing null skips the notification
     * settings.
     */
    public static void updateParseInformation() {
        updateParseInformation(null);
    }

    private static void updateParseInformation(User user) {
        // With no current installation the whole update is skipped; otherwise the fields are set
        // in order and saved asynchronously by saveInBackground.
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        if (installation != null) {
            updateParseBasicInformation(installation);
            updateParseUserInformation(installation, user);
            installation.saveInBackground();
        }
    }

    /**
     * Push notificationに使われるユーザの端末情報を更新します。
     *
     * @param installation
     */
    private static void updateParseBasicInformation(ParseInstallation installation) {
        // user_id is only written while logged in; nothing here removes a value saved earlier on
        // the installation.
        if (PreferenceUtils.getUserId() != 0) {
            installation.put("user_id", PreferenceUtils.getUserId());
        }
        // lang is the locale's toString form, for example ja_JP.
        installation.put("lang", EnvironmentUtils.getLocale().toString());
    }

    /**
     * Push notificationに使われるユーザ情報を更新します。
     *
     * @param installation
     * @param user
     */
    private static void updateParseUserInformation(ParseInstallation installation, User user) {
        if (user != null) {
            // These values come from the User object, so they are only refreshed on the setUser
            // path.
            installation.put("notify_kiddy_magazine", user.getNotifyKiddyMagazine());
            installation.put("notify_news", user.getNotifyNews());
        }
    }

    /**
     * Push notificationに使われるユーザ情報を更新します。
     *
     * @param installation
     */
    public static void updateParseUserInformation(ParseInstallation installation) {
        // A null argument falls back to the current installation, and if that is also null nothing
        // is sent. This writes the same two fields as updateParseBasicInformation, not the
        // notification settings, then saves in the background.
        if (installation == null) {
            installation = ParseInstallation.getCurrentInstallation();
        }
        if (installation != null) {
            if (PreferenceUtils.getUserId() != 0) {
                installation.put("user_id", PreferenceUtils.getUserId());
            }
            installation.put("lang", EnvironmentUtils.getLocale().toString());
            installation.saveInBackground();
        }
    }

    /**
     * Cap on resets after failed registrations; the counter is static process state, starting at 0
     * in each process and shared by every registration.
     */
    private static final int ELIMINATE_FCMTOKEN_RETRYCOUNT_MAX = 3;
    private static int eliminateFcmTokenRetryCount = 0;

    public static void resetEliminateFcmTokenRetryCount() {
        eliminateFcmTokenRetryCount = 0;
    }

    /**
     * fcm_tokenを登録する。
     */
    public static void registerFcmToken() {
        // Nothing is sent while logged out; setUser calls this right after storing the user id,
        // which makes the check pass on login.
        if (!PreferenceUtils.isLogined() || FirebaseInstanceId.getInstance() == null) {
            return;
        }
        // getToken returns null while Firebase has not yet issued a token; then nothing is
        // registered and no reset is scheduled.
        String fcmToken = FirebaseInstanceId.getInstance().getToken();
        if (StringUtils.isNotEmpty(fcmToken)) {
            // The server receives the token with the same locale string that is sent to Parse as
            // lang.
            String lang = EnvironmentUtils.getLocale().toString();
            FcmTokensCommand.getInstance().register(fcmToken, lang, new FcmTokensCommand.FcmTokenCallback() {
                @Override
                public void success(CommandResponse response) {
                    Log.d(TAG, "success fcm_token register");
                    // Success restores the full reset budget for later failures.
                    PreferenceUtils.resetEliminateFcmTokenRetryCount();
                }

                @Override
                public void error(CommandResponse response) {
                    Log.d(TAG, "failure fcm_token register");
                    // Example: with the counter at 0, 1 and 2, each error starts a reset and
                    // advances it to 1, 2 and 3; a fourth consecutive error only logs.
                    if (eliminateFcmTokenRetryCount < ELIMINATE_FCMTOKEN_RETRYCOUNT_MAX) {
                        eliminateFcmTokenRetryCount++;
                        PreferenceUtils.eliminateFcmToken();
                    }
                }
            });
        }
    }

    private static void eliminateFcmToken() {
        // deleteInstanceId is a blocking network call, so it runs on a new plain thread; getToken
        // right after asks Firebase for a fresh token, and this method does not send that token to
        // the server.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                    FirebaseInstanceId.getInstance().getToken();
                } catch (IOException e) {
                    Log.e(TAG, "failure FirebaseInstanceId.getInstance().deleteInstanceId()", e);
                }
            }
        }).start();
    }

}
