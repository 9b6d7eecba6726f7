/*
 * Keeps one app-wide snapshot of the signed-in user, the families they belong to and the family
 * they are currently viewing. The load methods start asynchronous user and family requests, and
 * the results come back through the onEvent handlers. The handlers update the shared state and
 * load statuses, pick the current family, and post CurrentUserEvent or CurrentFamilyEvent so
 * screens can refresh. A successful user load also starts the unfinished print order load, whose
 * result arrives in its own handler. Role checks combine the loaded user with the member list of
 * the current family.
 */
package me.compath.kiddy.apps.model;

import android.content.Context;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import me.compath.kiddy.R;
import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.util.PreferenceUtils;
import me.compath.kiddy.apps.util.service.MixpanelUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class FamilyContext {
    /**
     * Created once when the class loads, so the bus registration in the constructor happens
     * exactly once for the life of the process.
     */
    private static FamilyContext sInstance = new FamilyContext();
    private User currentUser;
    private Families joinedFamilies;

    /**
     * Keyed by family id and rebuilt from scratch on every successful families load; each value
     * starts its own children and member loads when built.
     */
    private Map<Long, FamilyObject> joinedFamilyMap = new HashMap<>();
    private LoadStatus currentUserLoadStatus = new LoadStatus();
    private LoadStatus currentFamilyLoadStatus = new LoadStatus();

    /**
     * Stays null until a families load succeeds, and is set back to null when that load returns no
     * families.
     */
    private FamilyObject currentFamilyObject = null;

    @Getter
    private UnfinishedPrintOrder unfinishedPrintOrder;

    public static FamilyContext getInstance() {
        return sInstance;
    }

    private FamilyContext() {
        currentUser = new User();
        joinedFamilies = new Families();

        // Registration is what routes the posted load results into the onEvent methods below;
        // without it the load statuses would stay loading forever.
        EventBus.getDefault().register(this);
    }

    public LoadStatus getCurrentUserLoadStatus() {
        return currentUserLoadStatus;
    }

    public LoadStatus getCurrentFamilyLoadStatus() {
        return currentFamilyLoadStatus;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            super.finalize();
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public Families getJoinedFamilies() {
        return joinedFamilies;
    }

    public FamilyObject getCurrentFamilyObject() {
        return currentFamilyObject;
    }

    /**
     * Finds the current user by id in the current family's member list. Returns UNKNOWN when the
     * user load has not succeeded, when no family is selected, when the member list is empty, or
     * when the user is not among the members.
     */
    public User.UserRole getCurrentUserRole() {
        if (currentUserLoadStatus.isSuccess() && getCurrentFamilyObject() != null) {
            List<User> users = getCurrentFamilyObject().getJoinedUsers().getUsers();
            if (!CollectionUtils.isEmpty(users)) {
                for (User u : users) {
                    if (u.getId() == currentUser.getId()) {
                        return u.getUserRole();
                    }
                }
                return User.UserRole.UNKNOWN;
            } else {
                return User.UserRole.UNKNOWN;
            }
        } else {
            return User.UserRole.UNKNOWN;
        }
    }

    public boolean isCurrentUserAdmin() {
        return getCurrentUserRole() == User.UserRole.ADMIN;
    }

    public boolean isCurrentUserPostAuthority() {
        return getCurrentUserRole() == User.UserRole.ADMIN || getCurrentUserRole() == User.UserRole.CAN_POST;
    }

    /**
     * Admins may edit any entry, while CAN_POST members may edit only entries whose user id
     * matches their own. The entry must not be null.
     */
    public boolean isCurrentUserEditEntry(Entry entry) {
        User.UserRole role = getCurrentUserRole();
        boolean isAdmin = role == User.UserRole.ADMIN;
        boolean isAuthority = (role == User.UserRole.CAN_POST) && (entry.getUserId() == currentUser.getId());
        return isAdmin || isAuthority;
    }

    public MonthlyEntries getCurrentMonthlyEntries() {
        if (currentFamilyObject != null) {
            return currentFamilyObject.getMonthlyEntries();
        } else {
            return null;
        }
    }

    /**
     * Follows the order of the joined families list, looking up each family's object by id in the
     * map.
     */
    public List<FamilyObject> getFamilyObjects() {
        List<FamilyObject> familyObjects = new ArrayList<>();
        for (Family f : joinedFamilies.getFamilies()) {
            familyObjects.add(joinedFamilyMap.get(f.getId()));
        }
        return familyObjects;
    }

    /**
     * Needs a current family already selected, since its id is read first. Asking for the current
     * id or an unknown id does nothing. Otherwise the choice is saved so the next families load
     * restores it, and a CHANGED event is posted.
     */
    public void changeFamily(long familyId) {
        if (currentFamilyObject.getFamily().getId() != familyId) {
            if (joinedFamilyMap.keySet().contains(familyId)) {
                currentFamilyObject = joinedFamilyMap.get(familyId);
                PreferenceUtils.setFamily(currentFamilyObject.getFamily());

                Event postEvent = new Event(Event.EventType.CHANGED, true);
                postEvent.setSource(this);
                EventBus.getDefault().post(postEvent);
            }
        }
    }

    public boolean isFamilyEmpty() {
        // Gives true only once the families load has finished and no family was selected, which
        // separates "has no families" from "not loaded yet".
        return getCurrentFamilyLoadStatus().isLoaded() && getCurrentFamilyObject() == null;
    }

    /**
     * Returns true and does nothing when a family is already selected. Otherwise it starts a full
     * reload and returns false, and the results arrive later as events.
     */
    public static boolean refresh() {
        boolean refreshed;
        FamilyContext fc = getInstance();
        refreshed = fc.currentFamilyObject != null;
        if(!refreshed) {
            fc.loadSelf();
        }
        return refreshed;
    }

    public void loadSelf() {
        loadCurrentUser(false);
        loadFamilies(false);
    }

    public void loadCurrentUser(boolean cache) {
        // Marked loading before the request so callers can tell a pending load from a finished
        // one; the handlers later set success or failed.
        currentUserLoadStatus.loading();
        currentUser.loadSelf(cache);
    }

    public void loadFamilies(boolean cache) {
        currentFamilyLoadStatus.loading();
        joinedFamilies.loadSelf(cache);
    }

    /**
     * Copies the fields into the existing user object instead of replacing it, because the handler
     * recognises its own results by comparing the event source with this same instance.
     */
    private void copyCurrentUserNecessaryFields(User dest, User from) {
        dest.setId(from.getId());
        dest.setFamilyId(from.getFamilyId());
        dest.setEmail(from.getEmail());
        dest.setFirstName(from.getFirstName());
        dest.setLastName(from.getLastName());
        dest.setImageUrl(from.getImageUrl());
        dest.setDisplayName(from.getDisplayName());
        dest.setGender(from.getGender());
        dest.setBirthday(from.getBirthday());
        dest.setCreatedAt(from.getCreatedAt());
        dest.setNotifyNews(from.getNotifyNews());
        dest.setNotifyKiddyMagazine(from.getNotifyKiddyMagazine());
    }

    public void onEvent(User.Event event) {
        // Identity check ignores events from other User instances loading on the same bus.
        if (event.getSource() == currentUser) {
            if (event.isSuccess()) {
                copyCurrentUserNecessaryFields(currentUser, event.getResponse());
                currentUserLoadStatus.success();
                // Print order loading is started here because it depends on the signed-in user;
                // its result is picked up by onEvent(UnfinishedPrintOrder.Event).
                MixpanelUtils.people(event.getResponse());
                UnfinishedPrintOrder.load();

                CurrentUserEvent postEvent = new CurrentUserEvent(Event.EventType.LOADED, true);
                postEvent.setSource(this);
                EventBus.getDefault().post(postEvent);
            } else {
                currentUserLoadStatus.failed();
                currentUserLoadStatus.setFailedMessage(event.getMessage());

                CurrentUserEvent postEvent = new CurrentUserEvent(Event.EventType.LOADED, false);
                postEvent.setSource(this);
                postEvent.setMessage(event.getMessage());
                EventBus.getDefault().post(postEvent);
            }
        }
    }

    public void onEvent(Families.Event event) {
        // Only responds to loads started on this context's own families instance.
        if (event.getSource() == joinedFamilies) {
            if (event.isSuccess()) {
                currentFamilyLoadStatus.success();
                // Cleared first so that families no longer in the response stop resolving. The
                // dropped member lists leave the bus, which would otherwise keep them for good.
                for (FamilyObject dropped : joinedFamilyMap.values()) {
                    EventBus.getDefault().unregister(dropped.getJoinedUsers());
                }
                joinedFamilyMap.clear();

                if (CollectionUtils.isNotEmpty(joinedFamilies.getFamilies())) {
                    for (Family f : joinedFamilies.getFamilies()) {
                        FamilyObject familyObj = new FamilyObject(f);
                        joinedFamilyMap.put(f.getId(), familyObj);
                    }

                    // Prefers the saved family id when it is still among the joined families, and
                    // otherwise falls back to the first one. For example, with saved id 7 and
                    // families [3, 5], family 3 is chosen and saved.
                    if (joinedFamilyMap.get(PreferenceUtils.getFamilyId()) != null) {
                        currentFamilyObject = joinedFamilyMap.get(PreferenceUtils.getFamilyId());
                    } else {
                        currentFamilyObject = joinedFamilyMap.get(joinedFamilies.getFamilies().get(0).getId());
                    }
                    PreferenceUtils.setFamily(currentFamilyObject.getFamily());
                } else {
                    currentFamilyObject = null;
                }

                CurrentFamilyEvent postEvent = new CurrentFamilyEvent(Event.EventType.LOADED, true);
                postEvent.setSource(this);
                EventBus.getDefault().post(postEvent);
            } else {
                currentFamilyLoadStatus.failed();
                currentFamilyLoadStatus.setFailedMessage(event.getMessage());

                CurrentFamilyEvent postEvent = new CurrentFamilyEvent(Event.EventType.LOADED, false);
                postEvent.setSource(this);
                postEvent.setMessage(event.getMessage());
                EventBus.getDefault().post(postEvent);
            }
        }
    }

    public void onEvent(UnfinishedPrintOrder.Event event) {
        // A failed print order load leaves the previously held order in place.
        if (event.isSuccess()) {
            this.unfinishedPrintOrder = event.getResponse();
        }
    }



    /**
     * Base event posted by this context. Lombok generates the accessor for the source, and the two
     * subclasses let subscribers listen only for user or only for family results.
     */
    @Data
    public static class Event extends BaseEvent {
        private FamilyContext source;

        public Event(EventType type, boolean success) {
            super(type, success, null);
        }
    }

    public static class CurrentUserEvent extends Event {
        public CurrentUserEvent(EventType type, boolean success) {
            super(type, success);
        }
    }

    public static class CurrentFamilyEvent extends Event {
        public CurrentFamilyEvent(EventType type, boolean success) {
            super(type, success);
        }
    }

    @Getter
    public static class FamilyObject {

        @Setter
        private Family family;
        private Children joinedChildren;
        private Users joinedUsers;
        private MonthlyEntries monthlyEntries;
        private TaggedChildEntries childEntries;

        public FamilyObject(Family family) {
            this.family = family;

            joinedChildren = new Children(family.getId());
            joinedUsers = new Users(family.getId());
            monthlyEntries = new MonthlyEntries(family.getId());
            childEntries = new TaggedChildEntries();

            joinedChildren.loadChildren();

            joinedUsers.loadUsers();
        }

        /**
         * Searches the children linearly and returns the first match's display name, or null when
         * no child has that id.
         */
        public String getChildName(long childId) {
            String name = null;
            for (Child c : joinedChildren.getChildren()) {
                if (c.getId() == childId) {
                    name = c.getDisplayName();
                    break;
                }
            }
            return name;
        }

        /**
         * Uses the family's own display name when it is set. Otherwise, once the children have
         * loaded and there is at least one, the first child's name is formatted into a family
         * name. In every other case the default name string is used.
         */
        public String getFamilyName() {
            String fname;
            Context context = KiddyApplication.getApp().getApplicationContext();
            if (StringUtils.isNotEmpty(family.getDisplayName())) {
                fname = family.getDisplayName();
            } else {
                if (this.joinedChildren.getLoadStatus().isSuccess()) {
                    List<Child> children = this.joinedChildren.getChildren();
                    if (children.size() > 0) {
                        String name = children.get(0).getDisplayName();
                        fname = String.format(context.getString(R.string.format_family_dialy_name), name);
                    } else {
                        fname = context.getString(R.string.default_family_dialy_name);
                    }
                } else {
                    fname = context.getString(R.string.default_family_dialy_name);
                }
            }
            return fname;
        }
    }

}
