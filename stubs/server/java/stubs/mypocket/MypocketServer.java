/*
 * Stand-in for the Mypocket cloud-storage REST service that the app's Mypocket screens call
 * (MypocketCommand, MypocketFile): login token, folders, tags with sharing, upload, tagging,
 * download and the monthly photo feed. Written from the app's callers only; state is in memory,
 * accounts (and their first photos) come from stubs/mypocket/accounts.json on the classpath.
 * Listens on 127.0.0.1, port = system property kiddy.mypocket.port (default 18081), paths under /rest/.
 * Requests other than login carry the header "X-Token: <token>" from users/v1/token.
 */
package stubs.mypocket;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class MypocketServer {
    public static final String TOKEN_HEADER = "X-Token";
    public static final String PHOTO_ROOT_FOLDER_NAME = "フォト";
    public static final long TOKEN_LIFETIME_MILLIS = 60 * 60 * 1000L;

    private static final Pattern WSSE = Pattern.compile(
            "UsernameToken Username=(.*?), PasswordText=(.*), AccessKey=([^,]*), UsernameType=(\\S*)");
    private static final Gson GSON = new Gson();
    private static MypocketServer sDefault;

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private long nextId = 1000;

    /** One account of the service. */
    public static class Account {
        public String loginId;
        public String password;
        public String usernameType;
        public String rootFolderId;
        /** Bytes the account may store; an upload past it fails with MPRS1301E. */
        public long capacity = Long.MAX_VALUE;
        public final Map<String, Item> items = new LinkedHashMap<>();
        public final Map<String, Tag> tags = new LinkedHashMap<>();
    }

    /** A folder or a file in an account. parentId "" = top level. */
    public static class Item {
        public String id;
        public String parentId;
        public boolean folder;
        public String name;
        public String comment = "";
        public String shotDate;
        public String clockwiseRotateAngle = "0";
        public String latitude;
        public String longitude;
        public byte[] bytes;
        public List<String> tagIds = new ArrayList<>();
    }

    /** A tag; shared when passphrase is not empty. */
    public static class Tag {
        public String id;
        public String title;
        public String passphrase = "";
        public String password = "";

        public boolean isShared() {
            return !passphrase.isEmpty();
        }
    }

    private static class Session {
        Account account;
        long expiresAt;
    }

    private static class AccountData {
        String loginId;
        String password;
        String usernameType;
        List<Map<String, String>> photos;
    }

    public MypocketServer(int port) throws IOException {
        reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/rest/", this::handle);
    }

    public static synchronized MypocketServer startDefault() {
        if (sDefault == null) {
            try {
                MypocketServer s = new MypocketServer(Integer.getInteger("kiddy.mypocket.port", 18081));
                s.server.start();
                sDefault = s;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return sDefault;
    }

    public static void main(String[] args) {
        MypocketServer s = startDefault();
        System.out.println("Mypocket stand-in on http://127.0.0.1:" + s.getPort() + "/rest/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    // ---- state for tests ----

    /** Drops all state and loads the accounts of the data file again. */
    public synchronized void reset() {
        accounts.clear();
        sessions.clear();
        List<AccountData> list;
        try (InputStream in = MypocketServer.class.getResourceAsStream("/stubs/mypocket/accounts.json")) {
            list = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                    new TypeToken<List<AccountData>>() {}.getType());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (AccountData d : list) {
            Account a = new Account();
            a.loginId = d.loginId;
            a.password = d.password;
            a.usernameType = d.usernameType;
            a.rootFolderId = createFolder(a, "", PHOTO_ROOT_FOLDER_NAME, "").id;
            accounts.put(a.loginId, a);
            if (d.photos == null) {
                continue;
            }
            for (Map<String, String> p : d.photos) {
                Item item = addFile(a.loginId, a.rootFolderId, p.get("fileName"), p.get("comment"),
                        p.get("shotDate"), null, null, resource(p.get("image")));
                if (p.get("clockwiseRotateAngle") != null) {
                    item.clockwiseRotateAngle = p.get("clockwiseRotateAngle");
                }
            }
        }
    }

    public synchronized Account getAccount(String loginId) {
        return accounts.get(loginId);
    }

    /** Folders and files directly in a folder ("" = top level). */
    public synchronized List<Item> getChildren(String loginId, String folderId) {
        List<Item> list = new ArrayList<>();
        for (Item i : accounts.get(loginId).items.values()) {
            if (i.parentId.equals(folderId)) {
                list.add(i);
            }
        }
        return list;
    }

    /** First folder with that name anywhere in the account, or null. */
    public synchronized Item findFolder(String loginId, String name) {
        for (Item i : accounts.get(loginId).items.values()) {
            if (i.folder && i.name.equals(name)) {
                return i;
            }
        }
        return null;
    }

    /** All files (not folders) of the account. */
    public synchronized List<Item> getFiles(String loginId) {
        List<Item> list = new ArrayList<>();
        for (Item i : accounts.get(loginId).items.values()) {
            if (!i.folder) {
                list.add(i);
            }
        }
        return list;
    }

    public synchronized List<Tag> getTags(String loginId) {
        return new ArrayList<>(accounts.get(loginId).tags.values());
    }

    /** Stores a file as an upload would; shotDate "yyyy-MM-dd'T'HH:mm:ss+09:00" or null (= now). */
    public synchronized Item addFile(String loginId, String folderId, String fileName, String comment,
                                     String shotDate, String latitude, String longitude, byte[] bytes) {
        Item i = new Item();
        i.id = newId();
        i.parentId = folderId;
        i.name = fileName;
        i.comment = comment == null ? "" : comment;
        i.shotDate = shotDate != null && !shotDate.isEmpty() ? shotDate : now();
        i.latitude = latitude;
        i.longitude = longitude;
        i.bytes = bytes;
        accounts.get(loginId).items.put(i.id, i);
        return i;
    }

    /** Issues a token for the account as a login would. */
    public synchronized String newToken(String loginId) {
        Session s = new Session();
        s.account = accounts.get(loginId);
        s.expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS;
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, s);
        return token;
    }

    /** The account a live token belongs to, or null (unknown or expired). */
    public synchronized Account accountOf(String token) {
        Session s = sessions.get(token);
        return s == null || s.expiresAt <= System.currentTimeMillis() ? null : s.account;
    }

    /** Makes every issued token expired (the next call answers MPRS1274E). */
    public synchronized void expireTokens() {
        for (Session s : sessions.values()) {
            s.expiresAt = 0;
        }
    }

    public synchronized void expireToken(String token) {
        Session s = sessions.get(token);
        if (s != null) {
            s.expiresAt = 0;
        }
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath().substring("/rest/".length());
            String method = ex.getRequestMethod();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            if (path.equals("users/v1/token") && method.equals("GET")) {
                login(ex);
                return;
            }
            Account a = authorize(ex);
            if (a == null) {
                return;
            }
            String[] p = path.split("/", -1);
            if (path.equals("storage/v1/feed") && method.equals("GET")) {
                feed(ex, a, query);
            } else if (p.length == 4 && path.startsWith("storage/v1/folders/") && method.equals("POST")) {
                Map<String, String> body = jsonBody(ex);
                String parentId = decode(p[3]);
                if (!parentId.isEmpty() && !isFolder(a, parentId)) {
                    error(ex, 404, "MPRS0404E", "folder not found");
                    return;
                }
                Item folder = createFolder(a, parentId, body.get("title"), body.get("comment"));
                json(ex, 200, map("folderId", folder.id));
            } else if (path.equals("storage/v1/tags") && method.equals("GET")) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Tag t : a.tags.values()) {
                    list.add(map("tagId", t.id, "title", t.title));
                }
                json(ex, 200, map("tags", list));
            } else if (path.equals("storage/v1/tags") && method.equals("POST")) {
                Tag t = new Tag();
                t.id = newId();
                t.title = jsonBody(ex).get("title");
                a.tags.put(t.id, t);
                json(ex, 200, map("tagId", t.id, "title", t.title));
            } else if (p.length == 4 && path.startsWith("storage/v1/tags/") && method.equals("PUT")) {
                updateTag(ex, a, a.tags.get(decode(p[3])));
            } else if (p.length == 5 && path.startsWith("storage/v1/files/") && p[4].equals("upload")
                    && method.equals("POST")) {
                upload(ex, a, decode(p[3]));
            } else if (p.length == 4 && path.startsWith("storage/v1/files/") && method.equals("PUT")) {
                Item file = a.items.get(decode(p[3]));
                if (file == null || file.folder) {
                    error(ex, 404, "MPRS0404E", "file not found");
                    return;
                }
                if ("1".equals(query.get("mode"))) {
                    String ids = ex.getRequestHeaders().getFirst("X-TagIds");
                    file.tagIds = new ArrayList<>();
                    for (String id : (ids == null ? "" : ids).split(",")) {
                        if (a.tags.containsKey(id.trim())) {
                            file.tagIds.add(id.trim());
                        }
                    }
                }
                json(ex, 200, map("fileId", file.id));
            } else if (p.length == 4 && path.startsWith("storage/v1/files/") && method.equals("GET")) {
                download(ex, a.items.get(decode(p[3])), query.get("mode"));
            } else {
                error(ex, 404, "MPRS0404E", "not found: " + method + " " + path);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            error(ex, 500, "MPRS0500E", String.valueOf(e));
        }
    }

    private void login(HttpExchange ex) throws IOException {
        String wsse = ex.getRequestHeaders().getFirst("X-WSSE");
        Matcher m = WSSE.matcher(wsse == null ? "" : wsse.trim());
        Account a = m.matches() ? accounts.get(m.group(1)) : null;
        if (a == null) {
            error(ex, 401, "MPRS1259E", "unknown login id");
        } else if (!a.usernameType.equals(m.group(4))) {
            // the id is of the other kind: the app retries type "1" as "0" on this code
            error(ex, 401, "MPRS1274E", "login id type mismatch");
        } else if (!a.password.equals(m.group(2))) {
            error(ex, 401, "MPRS1260E", "wrong password");
        } else {
            json(ex, 200, map("token", newToken(a.loginId)));
        }
    }

    private Account authorize(HttpExchange ex) throws IOException {
        Session s = sessions.get(ex.getRequestHeaders().getFirst(TOKEN_HEADER));
        if (s == null || s.expiresAt <= System.currentTimeMillis()) {
            error(ex, 401, "MPRS1274E", "token expired");
            return null;
        }
        return s.account;
    }

    /** q = "key=value+key=value" (searchStartDate/searchEndDate or searchFolderId[/searchName]). */
    private void feed(HttpExchange ex, Account a, Map<String, String> query) throws IOException {
        Map<String, String> q = plusPairs(query.get("q"));
        Map<String, String> option = plusPairs(query.get("option"));
        boolean folders = "folder".equals(option.get("fileType"));
        List<Item> hits = new ArrayList<>();
        for (Item i : a.items.values()) {
            String day = i.shotDate.substring(0, 10);
            if (i.folder != folders
                    || q.containsKey("searchFolderId") && !i.parentId.equals(q.get("searchFolderId"))
                    || q.containsKey("searchName") && !i.name.equals(q.get("searchName"))
                    || q.containsKey("searchStartDate") && day.compareTo(q.get("searchStartDate")) < 0
                    || q.containsKey("searchEndDate") && day.compareTo(q.get("searchEndDate")) > 0) {
                continue;
            }
            hits.add(i);
        }
        // sort 6: shot date, newest first
        hits.sort((l, r) -> l.shotDate.equals(r.shotDate)
                ? Long.compare(Long.parseLong(r.id), Long.parseLong(l.id)) : r.shotDate.compareTo(l.shotDate));
        int limit = query.containsKey("showlimit") ? Integer.parseInt(query.get("showlimit")) : 36;
        int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
        List<Map<String, Object>> files = new ArrayList<>();
        for (int n = (page - 1) * limit; n >= 0 && n < hits.size() && n < page * limit; n++) {
            Item i = hits.get(n);
            files.add(i.folder ? map("fileId", i.id, "fileName", i.name, "comment", i.comment)
                    : map("fileId", i.id, "fileName", i.name, "shotDate", i.shotDate.substring(0, 10),
                    "comment", i.comment, "clockwiseRotateAngle", i.clockwiseRotateAngle));
        }
        // no "files" key when nothing matches (the app shows its no-image view)
        json(ex, 200, files.isEmpty() ? map() : map("files", files));
    }

    private void updateTag(HttpExchange ex, Account a, Tag t) throws IOException {
        if (t == null) {
            error(ex, 404, "MPRS0404E", "tag not found");
            return;
        }
        Map<String, String> body = jsonBody(ex);
        if (body.get("title") != null) {
            t.title = body.get("title");
        }
        if ("1".equals(body.get("passphraseSetup")) && !t.isShared()) {
            t.passphrase = randomText("abcdefghjkmnpqrstuvwxyz23456789", 8);
            t.password = randomText("0123456789", 4);
        } else if ("0".equals(body.get("passphraseSetup"))) {
            t.passphrase = "";
            t.password = "";
        }
        json(ex, 200, map("tagId", t.id, "title", t.title, "passphrase", t.passphrase, "password", t.password));
    }

    private void upload(HttpExchange ex, Account a, String folderId) throws IOException {
        if (!isFolder(a, folderId)) {
            error(ex, 404, "MPRS0404E", "folder not found");
            return;
        }
        byte[] bytes = readBody(ex);
        long used = 0;
        for (Item i : a.items.values()) {
            used += i.bytes == null ? 0 : i.bytes.length;
        }
        if (used + bytes.length > a.capacity) {
            error(ex, 507, "MPRS1301E", "storage capacity exceeded");
            return;
        }
        com.sun.net.httpserver.Headers h = ex.getRequestHeaders();
        String slug = h.getFirst("Slug");
        Item i = addFile(a.loginId, folderId, slug == null ? "" : decode(slug),
                h.getFirst("X-Comment") == null ? "" : decode(h.getFirst("X-Comment")),
                h.getFirst("X-ShotDate"), h.getFirst("X-Latitude"), h.getFirst("X-Longitude"), bytes);
        json(ex, 200, map("fileId", i.id));
    }

    /** mode 1 = thumbnail (160 px), 2 = reduced (640 px), 3 = original bytes. */
    private void download(HttpExchange ex, Item file, String mode) throws IOException {
        if (file == null || file.folder) {
            error(ex, 404, "MPRS0404E", "file not found");
            return;
        }
        byte[] bytes = file.bytes;
        if ("1".equals(mode) || "2".equals(mode)) {
            bytes = scaled(bytes, "1".equals(mode) ? 160 : 640);
        }
        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        send(ex, 200, bytes);
    }

    // ---- helpers ----

    private Item createFolder(Account a, String parentId, String title, String comment) {
        Item f = new Item();
        f.id = newId();
        f.parentId = parentId;
        f.folder = true;
        f.name = title;
        f.comment = comment == null ? "" : comment;
        f.shotDate = now();
        a.items.put(f.id, f);
        return f;
    }

    private boolean isFolder(Account a, String id) {
        Item i = a.items.get(id);
        return i != null && i.folder;
    }

    private String newId() {
        return Long.toString(nextId++);
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+09:00'");
        f.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return f.format(new Date());
    }

    private String randomText(String chars, int length) {
        StringBuilder b = new StringBuilder();
        for (int n = 0; n < length; n++) {
            b.append(chars.charAt(random.nextInt(chars.length())));
        }
        return b.toString();
    }

    private static byte[] scaled(byte[] bytes, int max) throws IOException {
        BufferedImage src = ImageIO.read(new java.io.ByteArrayInputStream(bytes));
        if (src == null || Math.max(src.getWidth(), src.getHeight()) <= max) {
            return bytes;
        }
        double r = (double) max / Math.max(src.getWidth(), src.getHeight());
        int w = Math.max(1, (int) Math.round(src.getWidth() * r));
        int h = Math.max(1, (int) Math.round(src.getHeight() * r));
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(dst, "jpg", out);
        return out.toByteArray();
    }

    private static byte[] resource(String name) {
        try (InputStream in = MypocketServer.class.getResourceAsStream("/stubs/mypocket/" + name)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    m.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                } else if (!pair.isEmpty()) {
                    m.put(decode(pair), "");
                }
            }
        }
        return m;
    }

    /** "a=1+b=2" (already URL-decoded) to a map. */
    private static Map<String, String> plusPairs(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null) {
            for (String pair : s.split("\\+")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    m.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return m;
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static Map<String, String> jsonBody(HttpExchange ex) throws IOException {
        Map<String, String> m = GSON.fromJson(new String(readBody(ex), StandardCharsets.UTF_8),
                new TypeToken<Map<String, String>>() {}.getType());
        return m == null ? new HashMap<>() : m;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int n = 0; n < kv.length; n += 2) {
            m.put((String) kv[n], kv[n + 1]);
        }
        return m;
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        json(ex, status, map("errors", map("code", code, "message", message)));
    }

    private static void json(HttpExchange ex, int status, Object body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(ex, status, GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
