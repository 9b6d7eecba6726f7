/*
 * Stand-in for the app's backend API server: the data it keeps, in memory for the life of the
 * process (users, auth tokens, families with members and roles, children, entries with likes,
 * family messages, the activity feed, albums, FCM tokens and the stored JPEG images).
 * ApiServer changes it while holding its lock; tests read it through the public accessors.
 */
package stubs.api;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class ApiState {

    public static class User {
        public long id;
        public String email;
        public String password;
        public String display_name;
        public String first_name;
        public String last_name;
        public int gender;
        public Instant birthday;
        /** Image path under /images/, null when no photo. */
        public String photo;
        public boolean notify_news = true;
        public boolean notify_kiddy_magazine = true;
        /** Default family, 0 when the user belongs to none. */
        public long family_id;
        public Instant created_at;
    }

    public static class Family {
        public long id;
        public String display_name;
        /** Image path under /images/, null when no icon. */
        public String icon;
        public String invitation_code;
        public long plan_id;
        public String billing_code;
        public int order_year;
        public int order_month;
        public Map<String, Boolean> flags = new LinkedHashMap<>();
        public Instant created_at;
    }

    public static class Member {
        public long family_id;
        public long user_id;
        /** admin, can_post or can_view. */
        public String role;
        public String nickname;
        public boolean notification_enable = true;
        public Instant activity_last_viewed_at;
        public Instant joined_at;
    }

    public static class Child {
        public long id;
        public long family_id;
        public String display_name;
        public int gender;
        public Instant birthday;
        public String photo;
        public Instant created_at;
    }

    public static class Entry {
        public long id;
        public long family_id;
        public long user_id;
        public String title;
        public String comment;
        public double lat;
        public double lng;
        public Instant taken_at;
        public boolean on_postcard;
        public List<Long> tags = new ArrayList<>();
        public Set<Long> liked_users = new LinkedHashSet<>();
        /** Photo key: images are photos/KEY_640.jpg, photos/KEY_s.jpg and photos_org/KEY_org.jpg. */
        public String photo;
        public boolean is_deleted;
        public Instant created_at;
        public Instant updated_at;
    }

    public static class Message {
        public long id;
        public long family_id;
        public long user_id;
        public String content;
        public Instant created_at;
    }

    public static class Activity {
        public long id;
        public long family_id;
        public long user_id;
        /** entry, like, family_message or family_member. */
        public String type;
        /** create, destroy or join. */
        public String action;
        public Long entry_id;
        public Long family_message_id;
        public Instant created_at;
    }

    public static class Album {
        public long id;
        public long family_id;
        public long user_id;
        public String title;
        public String print_type;
        public List<Long> covers = new ArrayList<>();
        public List<Long> pages = new ArrayList<>();
        /** awaiting_payment until paid on the web; finished afterwards. */
        public String status;
        public Instant created_at;
    }

    public static class FcmToken {
        public String token;
        public long user_id;
        public String lang;
        public Instant updated_at;
    }

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Long> tokens = new HashMap<>();
    final Map<Long, Family> families = new LinkedHashMap<>();
    final List<Member> members = new ArrayList<>();
    final Map<Long, Child> children = new LinkedHashMap<>();
    final Map<Long, Entry> entries = new LinkedHashMap<>();
    final Map<Long, Message> messages = new LinkedHashMap<>();
    final List<Activity> activities = new ArrayList<>();
    final Map<Long, Album> albums = new LinkedHashMap<>();
    final Map<String, FcmToken> fcmTokens = new LinkedHashMap<>();
    /** JPEG bytes by path under /images/. */
    final Map<String, byte[]> images = new HashMap<>();
    private long seq;

    /** One increasing sequence for all ids, so activity ids grow over time. */
    long nextId() {
        return ++seq;
    }

    static String randomKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    synchronized User newUser() {
        User u = new User();
        u.id = nextId();
        u.created_at = Instant.now();
        users.put(u.id, u);
        return u;
    }

    synchronized Family newFamily(String displayName) {
        Family f = new Family();
        f.id = nextId();
        f.display_name = displayName;
        f.invitation_code = newInvitationCode();
        f.created_at = Instant.now();
        families.put(f.id, f);
        return f;
    }

    String newInvitationCode() {
        String code;
        do {
            code = randomKey().substring(0, 8);
        } while (findFamilyByCode(code) != null);
        return code;
    }

    synchronized Member join(Family f, User u, String role) {
        Member m = new Member();
        m.family_id = f.id;
        m.user_id = u.id;
        m.role = role;
        m.joined_at = Instant.now();
        members.add(m);
        if (u.family_id == 0) {
            u.family_id = f.id;
        }
        return m;
    }

    /** Points the user's default family at another of its families (or 0) once it left this one. */
    void resetDefaultFamily(User u) {
        if (u != null && member(u.family_id, u.id) == null) {
            List<Family> fs = familiesOf(u.id);
            u.family_id = fs.isEmpty() ? 0 : fs.get(0).id;
        }
    }

    // Accessors for tests (and the server).

    public synchronized User user(long id) {
        return users.get(id);
    }

    public synchronized User findUserByEmail(String email) {
        for (User u : users.values()) {
            if (u.email != null && u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    public synchronized User userByToken(String token) {
        Long id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    /** Issues a new auth token for the user (several per user are fine). */
    public synchronized String newToken(long userId) {
        String t = randomKey();
        tokens.put(t, userId);
        return t;
    }

    /** A registered user with a family of its own (admin), as easy sign-up plus registration leaves it. */
    public synchronized User createUser(String email, String password, String displayName) {
        User u = newUser();
        u.email = email;
        u.password = password;
        u.display_name = displayName;
        join(newFamily(null), u, "admin");
        return u;
    }

    public synchronized Family family(long id) {
        return families.get(id);
    }

    public synchronized Family findFamilyByCode(String code) {
        for (Family f : families.values()) {
            if (f.invitation_code.equals(code)) {
                return f;
            }
        }
        return null;
    }

    public synchronized Member member(long familyId, long userId) {
        for (Member m : members) {
            if (m.family_id == familyId && m.user_id == userId) {
                return m;
            }
        }
        return null;
    }

    /** Members of a family in joining order. */
    public synchronized List<Member> members(long familyId) {
        return members.stream().filter(m -> m.family_id == familyId).collect(Collectors.toList());
    }

    /** Families of a user in joining order. */
    public synchronized List<Family> familiesOf(long userId) {
        return members.stream().filter(m -> m.user_id == userId).map(m -> families.get(m.family_id))
                .collect(Collectors.toList());
    }

    public synchronized Child child(long id) {
        return children.get(id);
    }

    public synchronized List<Child> children(long familyId) {
        return children.values().stream().filter(c -> c.family_id == familyId).collect(Collectors.toList());
    }

    public synchronized Entry entry(long id) {
        return entries.get(id);
    }

    /** Entries of a family that are not deleted, in posting order. */
    public synchronized List<Entry> entries(long familyId) {
        return entries.values().stream().filter(e -> e.family_id == familyId && !e.is_deleted)
                .collect(Collectors.toList());
    }

    public synchronized Message message(long id) {
        return messages.get(id);
    }

    public synchronized List<Message> messages(long familyId) {
        return messages.values().stream().filter(m -> m.family_id == familyId).collect(Collectors.toList());
    }

    /** Activities of a family, oldest first. */
    public synchronized List<Activity> activities(long familyId) {
        return activities.stream().filter(a -> a.family_id == familyId).collect(Collectors.toList());
    }

    public synchronized List<Album> albums(long familyId) {
        return albums.values().stream().filter(a -> a.family_id == familyId).collect(Collectors.toList());
    }

    public synchronized Collection<FcmToken> fcmTokens() {
        return new ArrayList<>(fcmTokens.values());
    }

    /** Stored image by its path under /images/ (e.g. "photos/KEY_640.jpg"), or null. */
    public synchronized byte[] image(String path) {
        return images.get(path);
    }

    // Seeding for tests.

    /** Adds the user to the family with the role (admin, can_post or can_view). */
    public synchronized Member addMember(long familyId, long userId, String role) {
        return join(families.get(familyId), users.get(userId), role);
    }

    /** Takes the user out of the family (as an admin's removal does). */
    public synchronized void removeMember(long familyId, long userId) {
        members.remove(member(familyId, userId));
        resetDefaultFamily(users.get(userId));
    }

    /** A child of the family; birthday may be null. */
    public synchronized Child addChild(long familyId, String displayName, int gender, Instant birthday) {
        Child c = new Child();
        c.id = nextId();
        c.family_id = familyId;
        c.display_name = displayName;
        c.gender = gender;
        c.birthday = birthday;
        c.created_at = Instant.now();
        children.put(c.id, c);
        return c;
    }

    /** An entry posted by the user, tagged with the children; the JPEG serves as all its sizes. */
    public synchronized Entry addEntry(long familyId, long userId, String title, Instant takenAt, byte[] jpeg,
            Long... tags) {
        Entry e = new Entry();
        e.id = nextId();
        e.family_id = familyId;
        e.user_id = userId;
        e.title = title;
        e.taken_at = takenAt;
        e.tags.addAll(Arrays.asList(tags));
        e.photo = randomKey();
        images.put("photos_org/" + e.photo + "_org.jpg", jpeg);
        images.put("photos/" + e.photo + "_640.jpg", jpeg);
        images.put("photos/" + e.photo + "_s.jpg", jpeg);
        e.created_at = Instant.now();
        e.updated_at = e.created_at;
        entries.put(e.id, e);
        return e;
    }

    /** A photobook order of the user awaiting payment, placed at the given time. */
    public synchronized Album addAlbum(long familyId, long userId, String title, Instant createdAt) {
        Album al = new Album();
        al.id = nextId();
        al.family_id = familyId;
        al.user_id = userId;
        al.title = title;
        al.status = "awaiting_payment";
        al.created_at = createdAt;
        albums.put(al.id, al);
        return al;
    }

    /** Forgets everything (between tests). */
    public synchronized void reset() {
        users.clear();
        tokens.clear();
        families.clear();
        members.clear();
        children.clear();
        entries.clear();
        messages.clear();
        activities.clear();
        albums.clear();
        fcmTokens.clear();
        images.clear();
    }
}
