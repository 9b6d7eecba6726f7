/*
 * Talks to the MyPocket storage API under Constant.MYPOCKET_API by driving AQuery directly instead
 * of extending Command. Public methods build URLs, query strings and header or body maps, then
 * hand off to a query-string get with explicit headers, a byte get for images, or put and post,
 * which both end in request. The string get and request parse the reply as JSON, wrap it in a
 * MypocketCommandResponse and call success or error on the MypocketCommandCallback; the image get
 * wraps raw bytes instead. login sends credentials in an X-WSSE header, and apart from
 * downLoadImage the other calls take their headers from
 * MypocketUtils.getMypocketAPIHeaderParameter() and folder or tag ids from PreferenceUtils.
 */
package me.compath.kiddy.apps.command;

import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.constant.Constant;
import me.compath.kiddy.apps.util.AjaxUtils;
import me.compath.kiddy.apps.util.JsonUtils;
import me.compath.kiddy.apps.util.MypocketUtils;
import me.compath.kiddy.apps.util.PreferenceUtils;
import me.compath.kiddy.apps.util.QueryUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;

/**
 * MypocketCommand
 */
public class MypocketCommand {
    private final static String TAG = MypocketCommand.class.getCanonicalName();
    /**
     * Sent as "showlimit" by both searchPhotos and searchFolder.
     */
    private static final int FILES_SHOW_LIMIT = 36;                            // 1ページの表示件数
    private static final int FILES_SORT_TYPE_SHOT_DATE_DESC = 6;               // 写真日付の降順でソートする
    public static final String KIDDY_FOLDER_NAME = "KiDDY";                    // KiDDYフォルダ名
    public static final String KIDDY_TAG_NAME = "KiDDY";                       // KiDDYタグ名
    public static final String PHOTO_ROOT_FOLDER_NAME = "フォト";
    public static final String MYPOCKET_LOGIN_TYPE_COCOAID = "0";             // ログイン種別：COCOAID
    public static final String MYPOCKET_LOGIN_TYPE_MYCOCOAID = "1";           // ログイン種別：MYCOCOAID
    private static final String TAG_PASSPHRASE_MODE_DELETE = "0";              // 情報共有モード：OFF
    private static final String TAG_PASSPHRASE_MODE_CREATE = "1";              // 情報共有モード：ON
    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String CONTENT_TYPE_OCTET = "application/octet-stream";
    private static final String MYPOCKET_TOKEN_MODE_GENERA = "0";              // ログインAPIのトークン取得モード

    /**
     * Created during class initialisation, so the application field is read once then and reused
     * for every AQuery this instance builds.
     */
    private static MypocketCommand sInstance = new MypocketCommand();
    public static MypocketCommand getInstance() { return sInstance; }
    private KiddyApplication application = KiddyApplication.getApp();

    /**
     * コンストラクタ
     */
    private MypocketCommand() {}


    /**
     * ログイン
     *
     * @param loginType  ログイン種別（0:CocoaID 1:MyCocoaID）
     * @param loginID    ログインID(loginTypeによって中身変わる)
     * @param password   パスワード
     * @param callback
     */
    public void login(String loginType, String loginID, String password, final MypocketCommandCallback callback) {
        // The header value is a comma-separated list of name=value pairs filled by position from
        // loginID, password, the access key and loginType, in that order.
        String xwsse = String.format(
                "UsernameToken Username=%s, PasswordText=%s, AccessKey=%s, UsernameType=%s",
                loginID, password, "YOUR_MYPOCKET_ACCESS_KEY", loginType);

        Map<String, String> header = new HashMap<>();
        header.put("X-WSSE", xwsse);

        // API URL組み立て
        String url = String.format("%s%s", Constant.MYPOCKET_API, "users/v1/token");

        get(callback, url, header, "mode", MYPOCKET_TOKEN_MODE_GENERA);
    }

    /**
     * ログイン(自動)
     *
     * @param callback
     */
    public void autoLogin(final MypocketCommandCallback callback) {
        // 保存済みのログイン種別・ログインID・パスワードを取得する
        String loginType = PreferenceUtils.getMypocketLoginType();
        String loginID = PreferenceUtils.getMypocketLoginID();
        String password = MypocketUtils.loadPassword();
        // Delegates to login with the saved values, so request building and reply handling are the
        // same as a manual login.
        login(loginType, loginID, password, callback);
    }

    /**
     * MyPocket写真一覧取得(期間指定)
     *
     * @param startDate
     * @param endDate
     * @param page
     * @param callback
     */
    public void searchPhotos(String startDate, String endDate, int page, final MypocketCommandCallback callback) {
        // API URL組み立て
        String url = String.format("%s%s", Constant.MYPOCKET_API, "storage/v1/feed");

        // API Query組み立て
        String query = String.format("searchStartDate=%s+searchEndDate=%s", startDate, endDate);
        // Conditions inside q and option are joined with '+', e.g. start A and end B give q
        // "searchStartDate=A+searchEndDate=B", and option limits results to photo files with
        // pngFlg on.
        String option = String.format("fileType=%s+extension=%s+pngFlg=%s", "file", "photo", "on");

        // API実行
        get(callback, url, MypocketUtils.getMypocketAPIHeaderParameter(),
                "q", query,
                "page", page,
                "showlimit", FILES_SHOW_LIMIT,
                "option", option,
                "sort", FILES_SORT_TYPE_SHOT_DATE_DESC,
                "reload", "on");
    }


    /**
     * 検索フォルダID にあるフォルダ一覧
     *
     * @param folderId
     * @param folderName
     * @param callback
     */
    public void searchFolder(String folderId, String folderName, final MypocketCommandCallback callback) {
        // API URL組み立て
        String url = String.format("%s%s", Constant.MYPOCKET_API, "storage/v1/feed");

        // API Query組み立て
        String query;
        // A null or empty folderName drops the name condition, so only searchFolderId is sent;
        // with folder F and name KiDDY the query becomes "searchFolderId=F+searchName=KiDDY".
        if (StringUtils.isNotEmpty(folderName)) {
            query = String.format("searchFolderId=%s+searchName=%s", folderId, folderName);
        } else {
            query = String.format("searchFolderId=%s", folderId);
        }
        String option = String.format("fileType=%s", "folder");

        // API実行
        get(callback, url, MypocketUtils.getMypocketAPIHeaderParameter(),
                "q", query,
                "page", 1,
                "showlimit", FILES_SHOW_LIMIT,
                "option", option,
                "sort", FILES_SORT_TYPE_SHOT_DATE_DESC,
                "reload", "on");
    }


    /**
     * フォルダ作成
     *
     * @param parentFolderId 親フォルダID
     * @param folderName     フォルダタイトル
     * @param callback
     */
    public void createFolder(String parentFolderId, String folderName, final MypocketCommandCallback callback) {
        // API URL組み立て
        String url = String.format("%s%s/%s", Constant.MYPOCKET_API, "storage/v1/folders", parentFolderId);

        // The folder name is used for both title and comment, and the parent folder id goes into
        // the path.
        Map<String, Object> params = new HashMap<>();
        params.put("title", folderName);
        params.put("comment", folderName);

        // Goes through the JSON post, so the body is this map as JSON and the headers come from
        // request.
        post(callback, url, params);
    }


    /**
     * タグ一覧
     *
     * @param callback
     */
    public void getAllTags(final MypocketCommandCallback callback) {
        // API URL組み立て
        String url = String.format("%s%s", Constant.MYPOCKET_API, "storage/v1/tags");
        get(callback, url, MypocketUtils.getMypocketAPIHeaderParameter(),
                "reload", "on");
    }

    /**
     * タグ作成
     *
     * @param tagName  タグ名
     * @param callback
     */
    public void createTag(String tagName, final MypocketCommandCallback callback) {
        // API URL組み立て
        String url = String.format("%s%s", Constant.MYPOCKET_API, "storage/v1/tags");
        Map<String, Object> params = new HashMap<>();
        // Posts {"title": tagName} as JSON through the same path as createFolder.
        params.put("title", tagName);
        post(callback, url, params);
    }

    /**
     * 情報共有設定
     *
     * @param passphraseSetup  情報共有設定値(空の場合は送信しない)
     * @param callback
     */
    public void updateTag(String passphraseSetup, final MypocketCommandCallback callback) {
        // API URL組み立て
        String url = String.format("%s%s/%s", Constant.MYPOCKET_API, "storage/v1/tags", PreferenceUtils.getMypocketTagId());

        // API Query組み立て
        Map<String, String> params = new HashMap<>();
        // title is always set to KIDDY_TAG_NAME, and passphraseSetup is added only when it is
        // non-empty, so shareCheck sends a title-only body.
        params.put("title", KIDDY_TAG_NAME);
        if (StringUtils.isNotEmpty(passphraseSetup)) {
            params.put("passphraseSetup", passphraseSetup);
        }

        // Non-null params with null headers make put send this map as a JSON body with no extra
        // headers.
        put(callback, url, params, null);
    }

    /**
     * 情報共有(ON)
     *
     * @param callback
     */
    public void shareOn(final MypocketCommandCallback callback) {
        // Sends the passphrase mode "1" to the tag stored in preferences.
        updateTag(TAG_PASSPHRASE_MODE_CREATE, callback);
    }

    /**
     * 情報共有(OFF)
     *
     * @param callback
     */
    public void shareOff(final MypocketCommandCallback callback) {
        // Sends the passphrase mode "0" to the same tag.
        updateTag(TAG_PASSPHRASE_MODE_DELETE, callback);
    }

    /**
     * 情報共有状態チェック
     *
     * @param callback
     */
    public void shareCheck(final MypocketCommandCallback callback) {
        // An empty value makes updateTag leave out passphraseSetup, so the PUT carries only the
        // title and the caller reads the current state from the reply.
        updateTag("", callback);
    }

    /**
     * 画像データダウンロード
     *
     * @param url
     * @param callback
     */
    public void downLoadImage(String url, final MypocketCommandCallback callback) {
        get(callback, url);
    }

    /**
     * 画像アップロード
     *
     * @param fileName
     * @param comment
     * @param shotDate
     * @param lat
     * @param lng
     * @param image
     * @param callback
     */
    public void uploadImage(String fileName, String comment, String shotDate, String lat, String lng, byte[] image, final MypocketCommandCallback callback) {
        // API URL組み立て
        String url = String.format("%s%s/%s/%s", Constant.MYPOCKET_API, "storage/v1/files", PreferenceUtils.getMypocketFolderId(), "upload");

        Map<String, String> params = new HashMap<>();
        // Slug and X-Comment are URL-encoded with UTF-8 because this map becomes request headers;
        // shot date, latitude and longitude are sent as given, and the comment and shot date are
        // left out when empty.
        params.put("Slug", urlEncode(fileName));
        if (StringUtils.isNotEmpty(comment)) {
            params.put("X-Comment", urlEncode(comment));
        }
        if (StringUtils.isNotEmpty(shotDate)) {
            params.put("X-ShotDate", shotDate);
        }
        params.put("X-Latitude", lat);
        params.put("X-Longitude", lng);
        // The image bytes become the raw body sent as application/octet-stream, and this map is
        // added as extra headers after the standard MyPocket ones.
        post(callback, url, image, params);
    }

    /**
     * 画像タグ付け
     *
     * @param fileId
     * @param callback
     */
    public void updateFileTag(String fileId, final MypocketCommandCallback callback) {
        // API URL組み立て
        String url = String.format("%s%s/%s?mode=1", Constant.MYPOCKET_API, "storage/v1/files", fileId);

        Map<String, String> params = new HashMap<>();
        // The stored tag id is sent as the X-TagIds header, while mode=1 is already fixed in the
        // URL's query.
        params.put("X-TagIds", PreferenceUtils.getMypocketTagId());

        // Null params make put use application/octet-stream with no entity, so the tag id reaches
        // the server only through the header.
        put(callback, url, null, params);
    }


    /**
     * Mypocket用 基底の GET Method.
     * Mypocket API を呼び出す際は Header 情報の設定が必要なため、専用
     *
     * @param callback 処理結果コールバック
     * @param url      リクエスト URI
     * @param header   ヘッダー情報
     * @param params   クエリ情報（key-value の可変長引数）
     */
    protected void get(final MypocketCommandCallback callback, String url, final Map<String, String> header, Object... params) {
        // クエリは常に付与する
        String query = QueryUtils.createRequestQuery(params);
        // StringUtils.defaultString turns a null query into an empty string, so the URL always
        // ends with '?' followed by whatever query was built.
        String fullUrl = url + "?" + StringUtils.defaultString(query);

        AjaxCallback<String> ajaxCallback = new AjaxCallback<String>() {
            @Override
            public void callback(String url, String object, AjaxStatus ajaxStatus) {
                // レスポンスにエラー情報もある可能性があるため、ここで先に JSON に展開
                Map<String, Object> data = JsonUtils.fromJson(object == null && ajaxStatus.getError() != null ? ajaxStatus.getError() : object);
                MypocketCommandResponse response;

                // If parsing gives null, the reply is rebuilt from the HTTP status instead, e.g.
                // status 500 becomes code "500" with the status message; a null body with error
                // text has that text parsed first, so JSON error replies still reach the response
                // object.
                if (data == null) {
                    response = MypocketCommandResponse.createErrorResponse(Integer.toString(ajaxStatus.getCode()), ajaxStatus.getMessage());
                } else {
                    response = new MypocketCommandResponse(data);
                }

                // The branch depends on MypocketCommandResponse.isSuccess(), not on the HTTP
                // status, and exactly one of success or error runs for each reply.
                if (response.isSuccess()) {
                    callback.success(response);
                } else {
                    callback.error(response);
                }
            }
        };

        ajaxCallback.url(fullUrl);
        ajaxCallback.type(String.class);

        // header must not be null; every entry is copied onto the request, as login does with its
        // single X-WSSE entry.
        for (Map.Entry<String, String> entry : header.entrySet()) {
            ajaxCallback.header(entry.getKey(), entry.getValue());
        }

        // A new AQuery bound to the application context is made per call; ajax starts the request
        // and the callback above runs once the reply arrives.
        AQuery aq = new AQuery(application);
        aq.ajax(ajaxCallback);
    }

    /**
     * 画像のダウンロード
     *
     * @param callback
     * @param url
     */
    protected void get(final MypocketCommandCallback callback, String url) {
        AjaxCallback<byte[]> ajaxCallback = new AjaxCallback<byte[]>() {
            @Override
            public void callback(String url, byte[] object, AjaxStatus ajaxStatus) {
                MypocketCommandResponse response;
                // Only a null byte array counts as failure here; any non-null body is stored as
                // the image without any JSON parsing.
                if (object == null) {
                    response = MypocketCommandResponse.createErrorResponse(Integer.toString(ajaxStatus.getCode()), ajaxStatus.getMessage());
                } else {
                    // The no-argument response carries just the image bytes, and its isSuccess()
                    // result picks the branch below.
                    response = new MypocketCommandResponse();
                    response.setImage(object);
                }

                // result 処理
                if (response.isSuccess()) {
                    callback.success(response);
                } else {
                    callback.error(response);
                }
            }
        };

        // Setup is delegated to AjaxUtils.prepareCallback with byte[] as the result type; unlike
        // the other helpers, no MyPocket header map is added here.
        AjaxUtils.prepareCallback(ajaxCallback, application, url, byte[].class);

        AQuery aq = new AQuery(application);
        aq.ajax(ajaxCallback);
    }


    /**
     * Mypocket用 基底の PUT Method.
     *
     * @param callback    処理結果コールバック
     * @param url         リクエスト URI
     * @param params      リクエスト BODY
     * @param headerParam リクエスト ヘッダー
     */
    protected void put(final MypocketCommandCallback callback, final String url, final Map<String, String> params, final Map<String, String> headerParam) {
        StringEntity se = null;
        String contentType;
        // With params the body is UTF-8 JSON; without them the content type is
        // application/octet-stream and se stays null, so request attaches no entity.
        if(params != null) {
            contentType = CONTENT_TYPE_JSON;
            try {
                String json = JsonUtils.toJson(params);
                se = new StringEntity(json, CONTENT_TYPE_JSON, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // If encoding fails the error is logged and se stays null, so the request still
                // goes out without a body.
                Log.e(TAG, "[post] " + e.getMessage(), e);
            }
        } else {
            contentType = CONTENT_TYPE_OCTET;
        }

        request(callback, AQuery.METHOD_PUT, url, contentType, se, headerParam);
    }

    /**
     * Mypocket用 基底の POST Method.(画像アップロード用)
     *
     * @param callback    処理結果コールバック
     * @param url         リクエスト URI
     * @param body        リクエスト BODY
     * @param headerParam リクエスト ヘッダー
     */
    protected void post(final MypocketCommandCallback callback, final String url, final byte[] body, final Map<String, String> headerParam) {
        // The byte array is wrapped directly as the entity, so the upload body is the raw image.
        ByteArrayEntity bae = new ByteArrayEntity(body);
        request(callback, AQuery.METHOD_POST, url, CONTENT_TYPE_OCTET, bae, headerParam);
    }

    /**
     * Mypocket用 基底の POST Method.(画像以外)
     *
     * @param callback 処理結果コールバック
     * @param url      リクエスト URI
     * @param params   リクエスト BODY
     */
    protected void post(final MypocketCommandCallback callback, final String url, final Map<String, Object> params) {
        StringEntity se = null;

        try {
            String json = JsonUtils.toJson(params);
            se = new StringEntity(json, CONTENT_TYPE_JSON, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "[post] " + e.getMessage(), e);
        }

        // No extra headers are passed, so only the standard MyPocket headers and the JSON
        // Content-Type are set.
        request(callback, AQuery.METHOD_POST, url, CONTENT_TYPE_JSON, se, null);
    }

    /**
     * Mypocket用 基底のリクエスト Method.
     *
     * @param callback    処理結果コールバック
     * @param url         リクエスト URI
     * @param contentType コンテンツタイプ
     * @param entity      送信データ
     * @param headerParam リクエスト ヘッダー
     */
    protected void request(final MypocketCommandCallback callback, final int method,
                           final String url, final String contentType, final HttpEntity entity,
                           final Map<String, String> headerParam) {

        AjaxCallback<String> ajaxCallback = new AjaxCallback<String>() {
            @Override
            public void callback(String url, String object, AjaxStatus ajaxStatus) {
                // レスポンスにエラー情報もある可能性があるため、ここで先に JSON に展開
                Map<String, Object> data = JsonUtils.fromJson(object == null && ajaxStatus.getError() != null ? ajaxStatus.getError() : object);
                MypocketCommandResponse response;

                // Same parsing rule as the string get: error text is parsed when the body is null,
                // and the HTTP status code and message are used when nothing parses.
                if (data == null) {
                    response = MypocketCommandResponse.createErrorResponse(Integer.toString(ajaxStatus.getCode()), ajaxStatus.getMessage());
                } else {
                    response = new MypocketCommandResponse(data);
                }

                // result 処理
                if (response.isSuccess()) {
                    callback.success(response);
                } else {
                    callback.error(response);
                }
            }
        };

        Map<String, Object> postParams = new HashMap<>();
        if (entity != null) {
            // AQuery treats an HttpEntity stored under the "%entity" key of the params map as the
            // raw request body; without one the map stays empty.
            postParams.put("%entity", entity);
        }

        ajaxCallback.url(url);
        ajaxCallback.method(method);
        ajaxCallback.type(String.class);

        // Standard MyPocket headers are set first and headerParam entries after them, so a header
        // with the same name in headerParam is applied later.
        Map<String, String> headers = MypocketUtils.getMypocketAPIHeaderParameter();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            ajaxCallback.header(entry.getKey(), entry.getValue());
        }

        if (headerParam != null) {
            // 追加のヘッダー情報を設定
            for (Map.Entry<String, String> entry : headerParam.entrySet()) {
                ajaxCallback.header(entry.getKey(), entry.getValue());
            }
        }

        // Content-Type is set last, after both header maps, so it is applied after any
        // Content-Type those maps carry.
        ajaxCallback.header("Content-Type", contentType);

        AQuery aq = new AQuery(application);
        // This overload takes the url, the params map and the result type, sending the entity from
        // postParams with the method set on the callback.
        aq.ajax(url, postParams, String.class, ajaxCallback);
    }

    /**
     * Applies form-style UTF-8 encoding, so "my photo.jpg" becomes "my+photo.jpg"; if
     * UnsupportedEncodingException is thrown, an empty string is returned.
     */
    private String urlEncode(String source) {
        String value = "";

        try {
            value = URLEncoder.encode(source, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        return value;
    }


    /**
     * CommandCallback Interface.
     */
    public interface MypocketCommandCallback {
        /**
         * Each helper above calls exactly one of these two methods for every reply, choosing by
         * MypocketCommandResponse.isSuccess().
         */
        public abstract void success(MypocketCommandResponse response);

        public abstract void error(MypocketCommandResponse response);
    }

}
