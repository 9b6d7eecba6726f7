/*
 * Keeps one family's member list in memory, loads it through the users command and announces
 * results as a Users.Event on the default EventBus. Each instance registers itself on the bus when
 * built. This lets it publish load results and also hear User.Event, so it can drop its list when
 * a listed member is updated. loadStatus tracks progress for callers to read.
 */
package me.compath.kiddy.apps.model;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.command.CommandResponse;
import me.compath.kiddy.apps.command.UsersCommand;

import org.apache.commons.collections.CollectionUtils;

public class Users {

    private static final String TAG = Users.class.getCanonicalName();

    protected LoadStatus loadStatus = new LoadStatus();
    private KiddyApplication application = KiddyApplication.getApp();
    private UsersCommand command = UsersCommand.getInstance();
    /**
     * getUsers returns this same list, so callers see it cleared or refilled in place.
     */
    private List<User> usersCache = new ArrayList<>();
    private long familyId;

    public Users(long familyId) {
        this.familyId = familyId;
        EventBus.getDefault().register(this);
    }

    public LoadStatus getLoadStatus() {
        return loadStatus;
    }

    public long getFamilyId() {
        return familyId;
    }

    @Override protected void finalize() throws Throwable {
        try {
            super.finalize();
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    public void loadUsers() {
        loadUsers(true);
    }

    public void loadUsers(boolean cache) {
        loadStatus.loading();
        // With cache true and a non-empty list, the result is posted synchronously from the cached
        // list before this method returns. An empty list always triggers a request, so a family
        // with no members is fetched on every call.
        if (cache && CollectionUtils.isNotEmpty(usersCache)) {
            success(usersCache);
        } else {
            command.getUsers(familyId, new UsersCommand.UsersCallback() {
                @Override
                public void success(List<User> response) {
                    // The list is replaced rather than appended, so repeated loads do not
                    // duplicate members.
                    usersCache.clear();
                    usersCache.addAll(response);
                    Users.this.success(response);
                }

                @Override
                public void error(CommandResponse response) {
                    Users.this.error(response.getMeta().detail);
                }
            });
        }
    }

    private void success(List<User> users) {
        loadStatus.success();
        Event event = new Event(BaseEvent.EventType.LOADED, true);
        // Source and familyId let subscribers ignore events from other Users instances, since
        // every instance posts the same event class.
        event.setSource(this);
        event.setFamilyId(familyId);
        event.setUsers(users);
        EventBus.getDefault().post(event);
    }

    private void error(String message) {
        loadStatus.failed();
        loadStatus.setFailedMessage(message);
        Event event = new Event(BaseEvent.EventType.LOADED, false);
        event.setSource(this);
        event.setFamilyId(familyId);
        event.setMessage(message);
        EventBus.getDefault().post(event);
    }

    public List<User> getUsers() {
        return usersCache;
    }

    // Drops the cache when one of the cached users was created or updated.
    public void onEvent(User.Event event) {
        if ((event.getType() == BaseEvent.EventType.CREATED ||
                event.getType() == BaseEvent.EventType.UPDATED) && event.getSource() != null) {
            for (User user : usersCache) {
                // Members are matched by id only. Clearing the list and setting it unloaded makes
                // the next loadUsers(true) go to the server.
                if (user.getId() == event.getSource().getId()) {
                    usersCache.clear();
                    loadStatus.unloaded();
                    break;
                }
            }
        }
    }

    @Data
    @EqualsAndHashCode(callSuper=false)
    public static class Event extends BaseEvent {

        private long familyId;
        private List<User> users;
        private Users source;

        public Event(EventType type, boolean success) {
            super(type, success, null);
        }

        @Override
        public boolean canEqual(Object other) {
            return other instanceof Event;
        }
    }
}
