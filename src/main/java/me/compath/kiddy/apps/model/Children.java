/*
 * Keeps one family's children in an in-memory cache that loadChildren fills from the server or
 * serves directly. Each load reports its outcome both through LoadStatus and as a Children.Event
 * on the EventBus, and the event carries the family id and this instance so subscribers can tell
 * families apart. willMakeChange empties the cache, so the next load fetches again.
 */
package me.compath.kiddy.apps.model;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.command.ChildrenCommand;
import me.compath.kiddy.apps.command.CommandResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.time.DateUtils;

public class Children {
    private static final String TAG = Children.class.getCanonicalName();
    /**
     * Set to loading at each load, then to success or failed, and back to unloaded by
     * willMakeChange.
     */
    @Getter
    private LoadStatus loadStatus = new LoadStatus();

    private KiddyApplication application = KiddyApplication.getApp();
    private ChildrenCommand command = ChildrenCommand.getInstance();

    private List<Child> childrenCache = new ArrayList<Child>();

    @Getter
    private long familyId;

    @Data
    @EqualsAndHashCode(callSuper = false)
    public static class Event extends BaseEvent {
        private long familyId;
        List<Child> children;
        private Children source;

        public Event(EventType type, boolean success) {
            super(type, success, null);
        }
    }

    public Children(long familyId) {
        this.familyId = familyId;
    }

    public void loadChildren() {
        loadChildren(true);
    }

    /**
     * The cache is used only when it is non-empty, so a family with no children always refetches.
     * A cache hit posts its event synchronously, before this method returns.
     */
    public void loadChildren(boolean cache) {
        loadStatus.loading();
        if (cache && CollectionUtils.isNotEmpty(childrenCache)) {
            success(childrenCache);
        } else {
            command.get(getFamilyId(), new ChildrenCommand.ChildrenCallback() {
                @Override
                public void success(List<Child> response) {
                    // The cache is filled before the event is posted, so subscribers that call
                    // getChildren already see the new list.
                    putCache(response);
                    Children.this.success(response);
                }

                @Override
                public void error(CommandResponse response) {
                    Children.this.error(response.getMeta().detail);
                }
            });
        }
    }

    /**
     * Replaces the contents and keeps the same list object, so references obtained from
     * getChildren stay current.
     */
    private void putCache(List<Child> children) {
        childrenCache.clear();
        childrenCache.addAll(children);
    }

    private void success(List<Child> response) {
        loadStatus.success();
        Event event = new Event(BaseEvent.EventType.LOADED, true);
        event.setFamilyId(getFamilyId());
        event.setChildren(response);
        event.setSource(this);
        EventBus.getDefault().post(event);
    }

    private void error(String message) {
        loadStatus.failed();
        loadStatus.setFailedMessage(message);

        Event event = new Event(BaseEvent.EventType.LOADED, false);
        event.setFamilyId(getFamilyId());
        event.setMessage(message);
        event.setSource(this);
        EventBus.getDefault().post(event);
    }

    /**
     * Returns the live cache list, not a copy, and it is empty until a load succeeds.
     */
    public List<Child> getChildren() {
        return childrenCache;
    }

    /**
     * Linear scan of the cache. Returns null when the id is absent or nothing is loaded.
     */
    public Child getChild(long id) {
        for (Child child : childrenCache) {
            if (child.getId() == id) {
                return child;
            }
        }

        return null;
    }

    /**
     * DateUtils.isSameDay also compares the year, so a birthday matches only its exact date and
     * not later anniversaries. A null value returns false.
     */
    public boolean isBirthday(Calendar value) {
        boolean result = false;
        if (value != null) {
            for (Child child : childrenCache) {
                Calendar birthday = child.getBirthday();
                if (birthday != null) {
                    if (DateUtils.isSameDay(birthday, value)) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     *  This should be called if will made change to joined children, like delete or create or edit one child of this family.
     */
    protected void willMakeChange(long familyId) {
        loadStatus.unloaded();
        childrenCache.clear();
    }
}
