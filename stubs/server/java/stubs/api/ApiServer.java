/*
 * Stand-in for the app's backend API server (Constant.API_ENDPOINT = <base>/api), written from the
 * app's command/*Command callers. It also serves the images whose URLs it hands out
 * (<base>/images/...), the web site's pages under /web/ (those named by /urls/{page} and the
 * app's url_* strings) and the password recovery page (Constant.URL = <base>). Replies use the
 * envelope {"meta":{"code","type","detail"},"response":...}.
 * Operator content (news, notices, print schedule, web page paths) comes from the classpath
 * resource stubs/api/operator.json. Listens on 127.0.0.1, port = system property kiddy.api.port
 * (default 18080).
 */
package stubs.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class ApiServer {

    static final ZoneOffset JST = ZoneOffset.ofHours(9);
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final List<String> ROLES = Arrays.asList("admin", "can_post", "can_view");

    private static ApiServer sDefault;

    private final HttpServer server;
    private final ApiState state = new ApiState();
    private final JsonObject operator;

    /** Starts once per JVM on the kiddy.api.port setting and returns the running server. */
    public static synchronized ApiServer startDefault() {
        if (sDefault == null) {
            sDefault = new ApiServer(Integer.getInteger("kiddy.api.port", 18080));
        }
        return sDefault;
    }

    public static void main(String[] args) {
        ApiServer s = startDefault();
        System.out.println("API stand-in listening on " + s.getBaseUrl());
    }

    public ApiServer(int port) {
        try (InputStream in = ApiServer.class.getResourceAsStream("/stubs/api/operator.json")) {
            if (in == null) {
                throw new IllegalStateException("stubs/api/operator.json is not on the classpath");
            }
            operator = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-stub");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** The server's data, for tests. */
    public ApiState state() {
        return state;
    }

    /** Operator content as loaded from operator.json (tests may change it). */
    public JsonObject operator() {
        return operator;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // HTTP

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/api/")) {
                int code = 200;
                Map<String, Object> meta = new LinkedHashMap<>();
                Object payload = null;
                try {
                    Req r = new Req(ex);
                    synchronized (state) {
                        payload = route(r);
                    }
                    meta.put("code", 200);
                    meta.put("type", null);
                    meta.put("detail", null);
                } catch (ApiError e) {
                    code = e.code;
                    meta.put("code", e.code);
                    meta.put("type", e.type);
                    meta.put("detail", e.getMessage());
                } catch (RuntimeException e) {
                    code = 500;
                    meta.put("code", 500);
                    meta.put("type", "server_error");
                    meta.put("detail", "サーバーでエラーが発生しました (" + e + ")");
                }
                Map<String, Object> env = new LinkedHashMap<>();
                env.put("meta", meta);
                env.put("response", payload);
                send(ex, code, "application/json; charset=utf-8", GSON.toJson(env).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/images/")) {
                byte[] img = state.image(path.substring("/images/".length()));
                if (img == null) {
                    send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "image/jpeg", img);
                }
            } else if (path.equals("/password/recovery") || path.startsWith("/web/")) {
                String title = path.equals("/password/recovery") ? "パスワード再設定" : path;
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                        + "</title></head><body><h1>" + title + "</h1><p>" + ex.getRequestURI()
                        + "</p></body></html>";
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static class ApiError extends RuntimeException {
        final int code;
        final String type;

        ApiError(int code, String type, String detail) {
            super(detail);
            this.code = code;
            this.type = type;
        }
    }

    /** One API request: path below /api (no trailing slash), query, form fields, files and token. */
    class Req {
        final String method;
        final String path;
        final String rawQuery;
        final Map<String, String> query;
        final Map<String, String> form = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final String base;
        final String token;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath().substring(4).replaceAll("/+$", "");
            rawQuery = ex.getRequestURI().getRawQuery();
            query = parseForm(rawQuery);
            Headers h = ex.getRequestHeaders();
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = h.getFirst("Content-Type");
            if (ct != null && ct.toLowerCase().startsWith("multipart/")) {
                parseMultipart(body, ct.replaceFirst("(?i).*boundary=", "").replaceFirst(";.*", "").replace("\"", ""));
            } else {
                form.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
            String host = h.getFirst("Host");
            base = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
            token = findToken(h);
        }

        private String findToken(Headers h) {
            String auth = h.getFirst("Authorization");
            if (auth != null) {
                return auth.trim().replaceFirst("^(Token|Bearer)\\s+", "").replaceFirst("^token=", "")
                        .replace("\"", "").trim();
            }
            if (h.getFirst("X-Auth-Token") != null) {
                return h.getFirst("X-Auth-Token");
            }
            if (param("auth_token") != null) {
                return param("auth_token");
            }
            String cookie = h.getFirst("Cookie");
            if (cookie != null) {
                for (String c : cookie.split(";\\s*")) {
                    if (c.startsWith("auth_token=")) {
                        return c.substring("auth_token=".length());
                    }
                }
            }
            return null;
        }

        private void parseMultipart(byte[] body, String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                    break;
                }
                start += 2; // CRLF after the delimiter
                int next = indexOf(body, delim, start);
                if (next < 0) {
                    break;
                }
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next - 2); // CRLF before the delimiter
                String name = headers.replaceFirst("(?s).*\\bname=\"([^\"]*)\".*", "$1");
                if (headers.contains("filename=")) {
                    files.put(name, content);
                } else {
                    form.put(name, new String(content, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }

        /** Form field, else query parameter. */
        String param(String key) {
            return form.containsKey(key) ? form.get(key) : query.get(key);
        }

        /** The authenticated user; 401 without a valid token. */
        ApiState.User me() {
            ApiState.User u = state.userByToken(token);
            if (u == null) {
                throw new ApiError(401, "invalid_auth", "ログインしてください");
            }
            return u;
        }

        /** A form field that holds a JSON object (user, child, entry, family, album). */
        JsonObject json(String key) {
            String s = param(key);
            if (s == null) {
                throw new ApiError(400, "bad_request", "パラメータ " + key + " がありません");
            }
            return JsonParser.parseString(s).getAsJsonObject();
        }

        int intParam(String key, int def) {
            String s = param(key);
            try {
                return s == null || s.isEmpty() ? def : Integer.parseInt(s);
            } catch (NumberFormatException e) {
                throw new ApiError(400, "bad_request", "パラメータ " + key + " が正しくありません");
            }
        }

        YearMonth yearMonth() {
            try {
                return YearMonth.of(intParam("year", 0), intParam("month", 0));
            } catch (DateTimeException e) {
                throw new ApiError(400, "bad_request", "年月の指定が正しくありません");
            }
        }

        String url(String imagePath) {
            return imagePath == null ? null : base + "/images/" + imagePath;
        }
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null || s.isEmpty()) {
            return map;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // Routing

    private Object route(Req r) {
        if (r.method.equals("GET") && r.path.startsWith("/urls/")) {
            return urls(r, r.path.substring("/urls/".length()));
        }
        List<Long> ids = new ArrayList<>();
        for (String seg : r.path.split("/")) {
            if (seg.matches("\\d+")) {
                ids.add(Long.parseLong(seg));
            }
        }
        long a = ids.size() > 0 ? ids.get(0) : 0;
        long b = ids.size() > 1 ? ids.get(1) : 0;
        switch (r.method + " " + r.path.replaceAll("/\\d+(?=/|$)", "/#")) {
            case "POST /accounts/easy_signup": return easySignup(r);
            case "POST /accounts/login": return login(r);
            case "POST /accounts/register_email": return registerEmail(r);
            case "GET /users/self": return self(r);
            case "POST /users/#": return updateUser(r, a);
            case "GET /families/#/users": return familyUsers(r, a);
            case "POST /families/#/user_role/#": return updateRole(r, a, b);
            case "DELETE /families/#/user_role/#": return kickout(r, a, b);
            case "GET /families/self": return myFamilies(r);
            case "GET /families/search": return searchFamilies(r);
            case "GET /families/#": return getFamily(r, a);
            case "POST /families": return createFamily(r);
            case "POST /families/#": return updateFamily(r, a);
            case "DELETE /families/#": return deleteFamily(r, a);
            case "POST /families/#/set_flag": return setFlag(r, a);
            case "POST /families/#/join": return join(r, a);
            case "POST /families/#/notification_setting": return notificationSetting(r, a);
            case "POST /families/#/update_invitation_code": return updateInvitationCode(r, a);
            case "GET /children/#": return getChild(r, a);
            case "GET /families/#/children": return getChildren(r, a);
            case "POST /families/#/children": return createChild(r, a);
            case "POST /children/#": return updateChild(r, a);
            case "DELETE /children/#": return deleteChild(r, a);
            case "GET /families/#/entries": return monthEntries(r, a, false, 0);
            case "GET /families/#/entries/stamped": return monthEntries(r, a, true, 0);
            case "GET /families/#/entries/prev": return monthEntries(r, a, false, -1);
            case "GET /families/#/entries/next": return monthEntries(r, a, false, 1);
            case "GET /families/#/entries/tagged": return taggedEntries(r, a);
            case "POST /families/#/entries": return createEntry(r, a);
            case "POST /entries/#": return updateEntry(r, a);
            case "DELETE /entries/#": return deleteEntry(r, a);
            case "POST /entries/#/like": return like(r, a, true);
            case "DELETE /entries/#/like": return like(r, a, false);
            case "GET /families/#/activity": return activities(r, a, 0, 0);
            case "GET /families/#/activity/#/oldest": return activities(r, a, b, -1);
            case "GET /families/#/activity/#/latest": return activities(r, a, b, 1);
            case "POST /families/#/message": return createMessage(r, a);
            case "DELETE /families/#/message/#": return deleteMessage(r, a, b);
            case "POST /fcm_tokens/register": return registerFcmToken(r);
            case "GET /layouts/schedule": return schedule(r);
            case "GET /news": return news();
            case "GET /notices/current": return currentNotice();
            case "GET /print_orders/unfinished": return unfinishedPrintOrders(r);
            case "POST /albums": return createAlbum(r);
            default: throw notFound("ページ");
        }
    }

    private static ApiError notFound(String what) {
        return new ApiError(404, "not_found", what + "が見つかりません");
    }

    private static ApiError forbidden(String detail) {
        return new ApiError(403, "forbidden", detail);
    }

    /** The caller's membership of an existing family; 404 / 403 otherwise. */
    private ApiState.Member member(ApiState.User me, long familyId) {
        if (state.family(familyId) == null) {
            throw notFound("ファミリー");
        }
        ApiState.Member m = state.member(familyId, me.id);
        if (m == null) {
            throw forbidden("このファミリーのメンバーではありません");
        }
        return m;
    }

    private ApiState.Member poster(ApiState.User me, long familyId) {
        ApiState.Member m = member(me, familyId);
        if (m.role.equals("can_view")) {
            throw forbidden("投稿する権限がありません");
        }
        return m;
    }

    private ApiState.Member admin(ApiState.User me, long familyId) {
        ApiState.Member m = member(me, familyId);
        if (!m.role.equals("admin")) {
            throw forbidden("管理者の権限がありません");
        }
        return m;
    }

    private ApiState.Activity addActivity(long familyId, long userId, String type, String action, Long entryId,
            Long messageId) {
        ApiState.Activity act = new ApiState.Activity();
        act.id = state.nextId();
        act.family_id = familyId;
        act.user_id = userId;
        act.type = type;
        act.action = action;
        act.entry_id = entryId;
        act.family_message_id = messageId;
        act.created_at = Instant.now();
        state.activities.add(act);
        return act;
    }

    // JSON field helpers

    private static boolean has(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull();
    }

    private static String str(JsonObject o, String key) {
        return has(o, key) ? o.get(key).getAsString() : null;
    }

    /** Epoch seconds to an instant; 0 or absent means not set. */
    private static Instant epoch(JsonObject o, String key) {
        long s = has(o, key) ? o.get(key).getAsLong() : 0;
        return s == 0 ? null : Instant.ofEpochSecond(s);
    }

    static String date(Instant t) {
        return t == null ? null : ISO.format(t.atOffset(JST));
    }

    // Accounts

    private Object authReply(Req r, ApiState.User u, String token) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("auth_token", token);
        m.put("user", userJson(r, u, state.member(u.family_id, u.id)));
        return m;
    }

    private Object easySignup(Req r) {
        String familyId = r.param("family_id");
        String code = r.param("invitation_code");
        ApiState.Family f = null;
        if (familyId != null || code != null) {
            f = familyId == null || !familyId.matches("\\d+") ? null : state.family(Long.parseLong(familyId));
            if (f == null || !f.invitation_code.equals(code)) {
                throw new ApiError(404, "invalid_invitation_code", "招待コードが正しくありません");
            }
        }
        ApiState.User u = state.newUser();
        if (f == null) {
            state.join(state.newFamily(null), u, "admin");
        } else {
            state.join(f, u, "can_post");
            addActivity(f.id, u.id, "family_member", "join", null, null);
        }
        return authReply(r, u, state.newToken(u.id));
    }

    private Object login(Req r) {
        ApiState.User u = state.findUserByEmail(r.param("email"));
        if (u == null || u.password == null || !u.password.equals(r.param("password"))) {
            throw new ApiError(401, "invalid_credentials", "メールアドレスまたはパスワードが正しくありません");
        }
        return authReply(r, u, state.newToken(u.id));
    }

    private void setEmail(ApiState.User u, String email) {
        ApiState.User other = state.findUserByEmail(email);
        if (other != null && other.id != u.id) {
            throw new ApiError(409, "email_taken", "このメールアドレスは既に登録されています");
        }
        u.email = email;
    }

    private Object registerEmail(Req r) {
        ApiState.User me = r.me();
        String email = r.param("email");
        String password = r.param("password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            throw new ApiError(422, "validation_error", "メールアドレスとパスワードを入力してください");
        }
        setEmail(me, email);
        me.password = password;
        return authReply(r, me, r.token);
    }

    // Users

    private Map<String, Object> userJson(Req r, ApiState.User u, ApiState.Member m) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("id", u.id);
        j.put("family_id", u.family_id);
        j.put("email", u.email);
        j.put("first_name", u.first_name);
        j.put("last_name", u.last_name);
        j.put("image_url", r.url(u.photo));
        j.put("display_name", u.display_name);
        j.put("gender", u.gender);
        j.put("birthday", date(u.birthday));
        j.put("created_at", date(u.created_at));
        j.put("notify_news", u.notify_news);
        j.put("notify_kiddy_magazine", u.notify_kiddy_magazine);
        j.put("user_role", m == null ? null : m.role);
        j.put("activity_last_viewed_at", m == null ? null : date(m.activity_last_viewed_at));
        return j;
    }

    private Object self(Req r) {
        ApiState.User me = r.me();
        return userJson(r, me, state.member(me.family_id, me.id));
    }

    private Object familyUsers(Req r, long familyId) {
        member(r.me(), familyId);
        return state.members(familyId).stream().map(m -> userJson(r, state.user(m.user_id), m))
                .collect(Collectors.toList());
    }

    private Object updateUser(Req r, long userId) {
        ApiState.User me = r.me();
        if (me.id != userId) {
            throw forbidden("他のユーザーの情報は変更できません");
        }
        JsonObject o = r.json("user");
        if (has(o, "email")) {
            setEmail(me, str(o, "email"));
        }
        if (o.has("display_name")) {
            me.display_name = str(o, "display_name");
        }
        if (o.has("birthday")) {
            me.birthday = epoch(o, "birthday");
        }
        if (has(o, "password") && !str(o, "password").isEmpty()) {
            me.password = str(o, "password");
        }
        if (has(o, "notify_news")) {
            me.notify_news = o.get("notify_news").getAsBoolean();
        }
        if (has(o, "notify_kiddy_magazine")) {
            me.notify_kiddy_magazine = o.get("notify_kiddy_magazine").getAsBoolean();
        }
        if (r.files.containsKey("photo")) {
            me.photo = storeImage("users", r.files.get("photo"));
        }
        return userJson(r, me, state.member(me.family_id, me.id));
    }

    private long adminCount(long familyId) {
        return state.members(familyId).stream().filter(m -> m.role.equals("admin")).count();
    }

    private ApiState.Member otherMember(long familyId, long userId) {
        ApiState.Member m = state.member(familyId, userId);
        if (m == null) {
            throw notFound("メンバー");
        }
        return m;
    }

    private Object updateRole(Req r, long familyId, long userId) {
        admin(r.me(), familyId);
        ApiState.Member m = otherMember(familyId, userId);
        String role = r.param("user_role");
        if (!ROLES.contains(role)) {
            throw new ApiError(400, "bad_request", "権限の指定が正しくありません");
        }
        if (m.role.equals("admin") && !role.equals("admin") && adminCount(familyId) == 1) {
            throw new ApiError(422, "validation_error", "管理者がいなくなるため変更できません");
        }
        m.role = role;
        return userJson(r, state.user(userId), m);
    }

    private Object kickout(Req r, long familyId, long userId) {
        admin(r.me(), familyId);
        ApiState.Member m = otherMember(familyId, userId);
        if (m.role.equals("admin") && adminCount(familyId) == 1) {
            throw new ApiError(422, "validation_error", "管理者がいなくなるため退出させられません");
        }
        state.members.remove(m);
        state.resetDefaultFamily(state.user(userId));
        return Collections.emptyMap();
    }

    // Families

    private Map<String, Object> familyJson(Req r, ApiState.Family f, ApiState.Member m) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("id", f.id);
        j.put("plan_id", f.plan_id);
        j.put("billing_code", f.billing_code);
        j.put("order_year", f.order_year);
        j.put("order_month", f.order_month);
        j.put("user_role", m.role);
        j.put("display_name", f.display_name);
        j.put("nickname", m.nickname);
        j.put("activity_unread_count", state.activities(f.id).stream()
                .filter(a -> a.user_id != m.user_id && (m.activity_last_viewed_at == null
                        || a.created_at.isAfter(m.activity_last_viewed_at))).count());
        j.put("notification_enable", m.notification_enable);
        j.put("invitation_code", f.invitation_code);
        j.put("icon_image_url", r.url(f.icon));
        j.put("entries_count", state.entries(f.id).size());
        j.put("created_at", date(f.created_at));
        j.put("flags", f.flags);
        return j;
    }

    private Object myFamilies(Req r) {
        ApiState.User me = r.me();
        return state.members.stream().filter(m -> m.user_id == me.id)
                .map(m -> familyJson(r, state.family(m.family_id), m)).collect(Collectors.toList());
    }

    private Object searchFamilies(Req r) {
        String code = r.param("invitation_code");
        ApiState.Family f = code == null ? null : state.findFamilyByCode(code);
        if (f == null) {
            return Collections.emptyList();
        }
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("id", f.id);
        j.put("invitation_code", f.invitation_code);
        j.put("display_name", f.display_name);
        j.put("icon_image_url", r.url(f.icon));
        j.put("created_at", date(f.created_at));
        j.put("flags", Collections.emptyMap());
        return Collections.singletonList(j);
    }

    private Object getFamily(Req r, long familyId) {
        ApiState.Member m = member(r.me(), familyId);
        return familyJson(r, state.family(familyId), m);
    }

    private Object createFamily(Req r) {
        ApiState.User me = r.me();
        JsonObject o = r.json("family");
        ApiState.Family f = state.newFamily(str(o, "display_name"));
        if (r.files.containsKey("photo")) {
            f.icon = storeImage("families", r.files.get("photo"));
        }
        return familyJson(r, f, state.join(f, me, "admin"));
    }

    private Object updateFamily(Req r, long familyId) {
        ApiState.Member m = admin(r.me(), familyId);
        ApiState.Family f = state.family(familyId);
        JsonObject o = r.json("family");
        if (o.has("display_name")) {
            f.display_name = str(o, "display_name");
        }
        if (o.has("nickname")) {
            m.nickname = str(o, "nickname");
        }
        if (has(o, "plan_id")) {
            f.plan_id = o.get("plan_id").getAsLong();
        }
        if (o.has("billing_code")) {
            f.billing_code = str(o, "billing_code");
        }
        if (has(o, "order_year")) {
            f.order_year = o.get("order_year").getAsInt();
        }
        if (has(o, "order_month")) {
            f.order_month = o.get("order_month").getAsInt();
        }
        if (r.files.containsKey("photo")) {
            f.icon = storeImage("families", r.files.get("photo"));
        }
        return familyJson(r, f, m);
    }

    private Object deleteFamily(Req r, long familyId) {
        admin(r.me(), familyId);
        List<ApiState.Member> gone = state.members(familyId);
        state.members.removeAll(gone);
        state.families.remove(familyId);
        state.children.values().removeIf(c -> c.family_id == familyId);
        state.entries.values().removeIf(e -> e.family_id == familyId);
        state.messages.values().removeIf(m -> m.family_id == familyId);
        state.activities.removeIf(a -> a.family_id == familyId);
        state.albums.values().removeIf(a -> a.family_id == familyId);
        for (ApiState.Member m : gone) {
            state.resetDefaultFamily(state.user(m.user_id));
        }
        return Collections.emptyMap();
    }

    private Object setFlag(Req r, long familyId) {
        ApiState.Member m = member(r.me(), familyId);
        ApiState.Family f = state.family(familyId);
        if (r.param("name") == null) {
            throw new ApiError(400, "bad_request", "フラグ名がありません");
        }
        f.flags.put(r.param("name"), Boolean.parseBoolean(r.param("value")));
        return familyJson(r, f, m);
    }

    private Object join(Req r, long familyId) {
        ApiState.User me = r.me();
        ApiState.Family f = state.family(familyId);
        if (f == null) {
            throw notFound("ファミリー");
        }
        if (!f.invitation_code.equals(r.param("invitation_code"))) {
            throw new ApiError(422, "invalid_invitation_code", "招待コードが正しくありません");
        }
        ApiState.Member m = state.member(familyId, me.id);
        if (m == null) {
            m = state.join(f, me, "can_post");
            addActivity(familyId, me.id, "family_member", "join", null, null);
        }
        return familyJson(r, f, m);
    }

    private Object notificationSetting(Req r, long familyId) {
        ApiState.Member m = member(r.me(), familyId);
        m.notification_enable = Boolean.parseBoolean(r.param("notify_enable"));
        return familyJson(r, state.family(familyId), m);
    }

    private Object updateInvitationCode(Req r, long familyId) {
        ApiState.Member m = admin(r.me(), familyId);
        ApiState.Family f = state.family(familyId);
        f.invitation_code = state.newInvitationCode();
        return familyJson(r, f, m);
    }

    // Children

    private Map<String, Object> childJson(Req r, ApiState.Child c) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("id", c.id);
        j.put("family_id", c.family_id);
        j.put("image_url", r.url(c.photo));
        j.put("display_name", c.display_name);
        j.put("gender", c.gender);
        j.put("birthday", date(c.birthday));
        j.put("created_at", date(c.created_at));
        return j;
    }

    private ApiState.Child existingChild(long childId) {
        ApiState.Child c = state.child(childId);
        if (c == null) {
            throw notFound("子ども");
        }
        return c;
    }

    private void applyChild(Req r, ApiState.Child c) {
        JsonObject o = r.json("child");
        if (o.has("display_name")) {
            c.display_name = str(o, "display_name");
        }
        if (has(o, "gender")) {
            c.gender = o.get("gender").getAsInt();
        }
        if (o.has("birthday")) {
            c.birthday = epoch(o, "birthday");
        }
        if (r.files.containsKey("photo")) {
            c.photo = storeImage("children", r.files.get("photo"));
        }
    }

    private Object getChild(Req r, long childId) {
        ApiState.Child c = existingChild(childId);
        member(r.me(), c.family_id);
        return childJson(r, c);
    }

    private Object getChildren(Req r, long familyId) {
        member(r.me(), familyId);
        return state.children(familyId).stream().map(c -> childJson(r, c)).collect(Collectors.toList());
    }

    private Object createChild(Req r, long familyId) {
        poster(r.me(), familyId);
        ApiState.Child c = new ApiState.Child();
        c.family_id = familyId;
        applyChild(r, c);
        c.id = state.nextId();
        c.created_at = Instant.now();
        state.children.put(c.id, c);
        return childJson(r, c);
    }

    private Object updateChild(Req r, long childId) {
        ApiState.Child c = existingChild(childId);
        poster(r.me(), c.family_id);
        applyChild(r, c);
        return childJson(r, c);
    }

    private Object deleteChild(Req r, long childId) {
        ApiState.Child c = existingChild(childId);
        poster(r.me(), c.family_id);
        state.children.remove(childId);
        for (ApiState.Entry e : state.entries.values()) {
            e.tags.remove(childId);
        }
        return Collections.emptyMap();
    }

    // Entries

    private Map<String, Object> entryJson(Req r, ApiState.Entry e) {
        ApiState.User poster = state.user(e.user_id);
        ApiState.Member pm = state.member(e.family_id, e.user_id);
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("id", e.id);
        j.put("user_id", e.user_id);
        j.put("family_id", e.family_id);
        j.put("image_url", r.url("photos/" + e.photo + "_640.jpg"));
        j.put("image_url_s", r.url("photos/" + e.photo + "_s.jpg"));
        j.put("title", e.title);
        j.put("comment", e.comment);
        j.put("created_at", date(e.created_at));
        j.put("updated_at", date(e.updated_at));
        j.put("taken_at", date(e.taken_at));
        j.put("lat", e.lat);
        j.put("lng", e.lng);
        j.put("tagged_children", e.tags.stream().map(String::valueOf).collect(Collectors.joining(",")));
        j.put("on_postcard", e.on_postcard);
        j.put("taken_user_display_name", poster == null ? null : poster.display_name);
        j.put("taken_user_nickname", pm == null ? null : pm.nickname);
        j.put("liked_users", new ArrayList<>(e.liked_users));
        j.put("is_deleted", e.is_deleted);
        return j;
    }

    private ApiState.Entry existingEntry(long entryId) {
        ApiState.Entry e = state.entry(entryId);
        if (e == null || e.is_deleted) {
            throw notFound("投稿");
        }
        return e;
    }

    private static YearMonth month(Instant t) {
        return YearMonth.from(t.atOffset(JST));
    }

    /** Entries of the month (dir 0), or of the nearest earlier (-1) / later (1) month that has any. */
    private Object monthEntries(Req r, long familyId, boolean stamped, int dir) {
        member(r.me(), familyId);
        YearMonth ym = r.yearMonth();
        List<ApiState.Entry> all = state.entries(familyId).stream().filter(e -> !stamped || e.on_postcard)
                .collect(Collectors.toList());
        YearMonth target = dir == 0 ? ym : all.stream().map(e -> month(e.taken_at))
                .filter(m -> dir < 0 ? m.isBefore(ym) : m.isAfter(ym))
                .reduce((x, y) -> (dir < 0) == x.isAfter(y) ? x : y).orElse(null);
        return all.stream().filter(e -> month(e.taken_at).equals(target))
                .sorted(Comparator.comparing((ApiState.Entry e) -> e.taken_at).thenComparingLong(e -> e.id))
                .map(e -> entryJson(r, e)).collect(Collectors.toList());
    }

    private Object taggedEntries(Req r, long familyId) {
        member(r.me(), familyId);
        long tag = Long.parseLong(r.param("tag"));
        List<ApiState.Entry> tagged = state.entries(familyId).stream().filter(e -> e.tags.contains(tag))
                .sorted(Comparator.comparing((ApiState.Entry e) -> e.taken_at).thenComparingLong(e -> e.id)
                        .reversed())
                .collect(Collectors.toList());
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("entries", tagged.stream().skip(r.intParam("offset", 0)).limit(r.intParam("limit", 30))
                .map(e -> entryJson(r, e)).collect(Collectors.toList()));
        j.put("total", tagged.size());
        return j;
    }

    private void applyEntry(JsonObject o, ApiState.Entry e) {
        if (o.has("title")) {
            e.title = str(o, "title");
        }
        if (o.has("comment")) {
            e.comment = str(o, "comment");
        }
        if (has(o, "lat")) {
            e.lat = o.get("lat").getAsDouble();
        }
        if (has(o, "lng")) {
            e.lng = o.get("lng").getAsDouble();
        }
        if (o.has("tagged_children")) {
            e.tags.clear();
            String csv = str(o, "tagged_children");
            for (String id : csv == null ? new String[0] : csv.split(",")) {
                if (!id.trim().isEmpty()) {
                    e.tags.add(Long.parseLong(id.trim()));
                }
            }
        }
        if (has(o, "taken_at")) {
            e.taken_at = Instant.ofEpochSecond(o.get("taken_at").getAsLong());
        }
        if (has(o, "on_postcard")) {
            e.on_postcard = o.get("on_postcard").getAsBoolean();
        }
    }

    private Object createEntry(Req r, long familyId) {
        ApiState.User me = r.me();
        poster(me, familyId);
        byte[] photo = r.files.get("photo");
        if (photo == null) {
            throw new ApiError(400, "bad_request", "写真がありません");
        }
        ApiState.Entry e = new ApiState.Entry();
        e.family_id = familyId;
        e.user_id = me.id;
        applyEntry(r.json("entry"), e);
        e.id = state.nextId();
        e.created_at = Instant.now();
        e.updated_at = e.created_at;
        if (e.taken_at == null) {
            e.taken_at = e.created_at;
        }
        e.photo = ApiState.randomKey();
        state.images.put("photos_org/" + e.photo + "_org.jpg", photo);
        state.images.put("photos/" + e.photo + "_640.jpg", scale(photo, 640));
        state.images.put("photos/" + e.photo + "_s.jpg", scale(photo, 240));
        state.entries.put(e.id, e);
        addActivity(familyId, me.id, "entry", "create", e.id, null);
        return entryJson(r, e);
    }

    /** Admin of the entry's family or its poster. */
    private void checkEntryOwner(ApiState.User me, ApiState.Entry e) {
        ApiState.Member m = member(me, e.family_id);
        if (!m.role.equals("admin") && e.user_id != me.id) {
            throw forbidden("この投稿を変更する権限がありません");
        }
    }

    private Object updateEntry(Req r, long entryId) {
        ApiState.Entry e = existingEntry(entryId);
        checkEntryOwner(r.me(), e);
        applyEntry(r.json("entry"), e);
        e.updated_at = Instant.now();
        return entryJson(r, e);
    }

    private Object deleteEntry(Req r, long entryId) {
        ApiState.User me = r.me();
        ApiState.Entry e = existingEntry(entryId);
        checkEntryOwner(me, e);
        e.is_deleted = true;
        e.updated_at = Instant.now();
        addActivity(e.family_id, me.id, "entry", "destroy", e.id, null);
        return Collections.emptyMap();
    }

    private Object like(Req r, long entryId, boolean add) {
        ApiState.User me = r.me();
        ApiState.Entry e = existingEntry(entryId);
        member(me, e.family_id);
        if (add && e.liked_users.add(me.id)) {
            addActivity(e.family_id, me.id, "like", "create", e.id, null);
        } else if (!add && e.liked_users.remove(me.id)) {
            state.activities.removeIf(a -> a.type.equals("like") && a.user_id == me.id
                    && Long.valueOf(e.id).equals(a.entry_id));
        }
        return entryJson(r, e);
    }

    /** Reads the JPEG and writes it again with its longer side scaled to size px (bytes as they are if unreadable). */
    static byte[] scale(byte[] jpeg, int size) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(jpeg));
            if (src == null) {
                return jpeg;
            }
            double f = (double) size / Math.max(src.getWidth(), src.getHeight());
            int w = Math.max(1, (int) Math.round(src.getWidth() * f));
            int h = Math.max(1, (int) Math.round(src.getHeight() * f));
            BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = dst.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(dst, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            return jpeg;
        }
    }

    /** Stores a user / family / child picture under a new path (the app caches images by URL). */
    private String storeImage(String kind, byte[] jpeg) {
        String path = kind + "/" + ApiState.randomKey() + ".jpg";
        state.images.put(path, jpeg);
        return path;
    }

    // Activities and messages

    private Map<String, Object> messageJson(ApiState.Message m) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("id", m.id);
        j.put("user_id", m.user_id);
        j.put("family_id", m.family_id);
        j.put("content", m.content);
        j.put("created_at", date(m.created_at));
        return j;
    }

    private Map<String, Object> activityJson(Req r, ApiState.Activity a) {
        ApiState.User u = state.user(a.user_id);
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("id", a.id);
        j.put("type", a.type);
        j.put("action", a.action);
        j.put("created_at", date(a.created_at));
        j.put("user_id", a.user_id);
        j.put("user_display_name", u == null ? null : u.display_name);
        j.put("user_icon_url", u == null ? null : r.url(u.photo));
        j.put("entry", a.entry_id == null ? null : entryJson(r, state.entry(a.entry_id)));
        j.put("family_message", a.family_message_id == null ? null : messageJson(state.message(a.family_message_id)));
        return j;
    }

    /** Newest first: the first page (dir 0), older than aid (-1) or the ones just above aid (1). */
    private Object activities(Req r, long familyId, long aid, int dir) {
        ApiState.Member m = member(r.me(), familyId);
        List<ApiState.Activity> all = state.activities(familyId);
        int limit = r.intParam("limit", 20);
        List<ApiState.Activity> page;
        if (dir > 0) {
            page = all.stream().filter(a -> a.id > aid).limit(limit).collect(Collectors.toList());
            Collections.reverse(page);
        } else {
            Collections.reverse(all);
            page = all.stream().filter(a -> dir == 0 || a.id < aid).skip(dir == 0 ? r.intParam("offset", 0) : 0)
                    .limit(limit).collect(Collectors.toList());
        }
        m.activity_last_viewed_at = Instant.now();
        return page.stream().map(a -> activityJson(r, a)).collect(Collectors.toList());
    }

    private Object createMessage(Req r, long familyId) {
        ApiState.User me = r.me();
        member(me, familyId);
        String content = r.param("content");
        if (content == null || content.trim().isEmpty()) {
            throw new ApiError(422, "validation_error", "メッセージを入力してください");
        }
        ApiState.Message msg = new ApiState.Message();
        msg.id = state.nextId();
        msg.family_id = familyId;
        msg.user_id = me.id;
        msg.content = content;
        msg.created_at = Instant.now();
        state.messages.put(msg.id, msg);
        addActivity(familyId, me.id, "family_message", "create", null, msg.id);
        return messageJson(msg);
    }

    private Object deleteMessage(Req r, long familyId, long messageId) {
        ApiState.User me = r.me();
        ApiState.Member m = member(me, familyId);
        ApiState.Message msg = state.message(messageId);
        if (msg == null || msg.family_id != familyId) {
            throw notFound("メッセージ");
        }
        if (!m.role.equals("admin") && msg.user_id != me.id) {
            throw forbidden("このメッセージを削除する権限がありません");
        }
        state.messages.remove(messageId);
        state.activities.removeIf(a -> Long.valueOf(messageId).equals(a.family_message_id));
        return Collections.emptyMap();
    }

    // FCM, operator content, print orders, web pages, albums

    private Object registerFcmToken(Req r) {
        ApiState.User me = r.me();
        String token = r.param("fcm_token");
        if (token == null || token.isEmpty()) {
            throw new ApiError(400, "bad_request", "FCMトークンがありません");
        }
        ApiState.FcmToken t = new ApiState.FcmToken();
        t.token = token;
        t.user_id = me.id;
        t.lang = r.param("lang");
        t.updated_at = Instant.now();
        state.fcmTokens.put(token, t);
        return Collections.emptyMap();
    }

    /** Cutoff: day cutoff_day of the month after year/month, 23:59:59 +09:00. */
    private Object schedule(Req r) {
        YearMonth next = r.yearMonth().plusMonths(1);
        int day = operator.getAsJsonObject("print_schedule").get("cutoff_day").getAsInt();
        OffsetDateTime cutoff = next.atDay(Math.min(day, next.lengthOfMonth())).atTime(23, 59, 59).atOffset(JST);
        return Collections.singletonMap("cutoff_date", ISO.format(cutoff));
    }

    private Object news() {
        JsonArray list = new JsonArray();
        for (JsonElement el : operator.getAsJsonArray("news")) {
            JsonObject n = el.getAsJsonObject().deepCopy();
            n.add("postedAt", n.get("posted_at"));
            list.add(n);
        }
        return list;
    }

    /** The first notice whose starts_at / ends_at period holds now, else {}. */
    private Object currentNotice() {
        Instant now = Instant.now();
        for (JsonElement el : operator.getAsJsonArray("notices")) {
            JsonObject n = el.getAsJsonObject();
            if ((!has(n, "starts_at") || !OffsetDateTime.parse(str(n, "starts_at")).toInstant().isAfter(now))
                    && (!has(n, "ends_at") || OffsetDateTime.parse(str(n, "ends_at")).toInstant().isAfter(now))) {
                JsonObject j = n.deepCopy();
                j.add("is_important", n.get("important"));
                j.add("is_update", n.get("update"));
                return j;
            }
        }
        return Collections.emptyMap();
    }

    /** The caller's photobook orders still awaiting payment. */
    private Object unfinishedPrintOrders(Req r) {
        ApiState.User me = r.me();
        List<ApiState.Album> open = state.albums.values().stream()
                .filter(a -> a.user_id == me.id && !a.status.equals("finished")).collect(Collectors.toList());
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("count", open.size());
        j.put("latest", open.stream().map(a -> a.created_at).max(Comparator.naturalOrder()).map(ApiServer::date)
                .orElse(null));
        return j;
    }

    /**
     * The web page path for a key, with the request's own parameters (family_id, album_id) kept;
     * an empty path (no such page at the moment) stays empty.
     */
    private Object urls(Req r, String page) {
        r.me();
        JsonObject urls = operator.getAsJsonObject("urls");
        if (!has(urls, page)) {
            throw notFound("ページ");
        }
        String path = str(urls, page);
        String q = r.rawQuery;
        return Collections.singletonMap("url", path.isEmpty() || q == null || q.isEmpty() ? path : path + "?" + q);
    }

    private Object createAlbum(Req r) {
        ApiState.User me = r.me();
        JsonObject o = r.json("album");
        ApiState.Album al = new ApiState.Album();
        al.family_id = has(o, "family_id") ? o.get("family_id").getAsLong() : 0;
        member(me, al.family_id);
        al.user_id = me.id;
        al.title = str(o, "title");
        al.print_type = str(o, "print_type");
        for (String key : new String[] {"covers", "pages"}) {
            List<Long> ids = key.equals("covers") ? al.covers : al.pages;
            for (JsonElement one : has(o, key) ? o.getAsJsonArray(key) : new JsonArray()) {
                for (JsonElement id : one.getAsJsonArray()) {
                    ApiState.Entry e = state.entry(id.getAsLong());
                    if (e == null || e.is_deleted || e.family_id != al.family_id) {
                        throw new ApiError(422, "validation_error", "アルバムに使えない写真が含まれています");
                    }
                    ids.add(e.id);
                }
            }
        }
        al.id = state.nextId();
        al.status = "awaiting_payment";
        al.created_at = Instant.now();
        state.albums.put(al.id, al);
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("id", al.id);
        j.put("family_id", al.family_id);
        j.put("familyId", al.family_id);
        j.put("title", al.title);
        j.put("print_type", al.print_type);
        j.put("printType", al.print_type);
        j.put("item_type", null);
        j.put("itemType", null);
        j.put("item_id", null);
        j.put("itemId", null);
        j.put("pages", al.pages.size());
        j.put("covers", al.covers.size());
        return j;
    }
}
