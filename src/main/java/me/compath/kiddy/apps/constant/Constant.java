package me.compath.kiddy.apps.constant;

/**
 * Build-time settings. The server bases come from the system properties kiddy.api and
 * kiddy.mypocket and default to the stand-ins on this machine's loopback.
 */
public final class Constant {

    private static final String BASE = System.getProperty("kiddy.api", "http://127.0.0.1:18080");

    /**
     * JSON API base without a trailing slash; every path appended to it starts with "/".
     */
    public static final String API_ENDPOINT = BASE + "/api";

    /**
     * Web site base; UrlsCommand returns paths starting with "/" that are appended to it.
     */
    public static final String URL = BASE;

    public static final String URL_PASSWORD_RECOVERY = BASE + "/password/recovery";

    public static final String PARSE_APPLICATIONID = "YOUR_PARSE_APPLICATION_ID";
    public static final String PARSE_CLIENTKEY = "YOUR_PARSE_CLIENT_KEY";
    public static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";

    /**
     * MyPocket REST base; ends with a slash.
     */
    public static final String MYPOCKET_API = System.getProperty("kiddy.mypocket", "http://127.0.0.1:18081") + "/rest/";

    private Constant() {
    }
}
