/*
 * Families holds the current user's family list, fetched through the shared FamiliesCommand, and
 * tracks load progress in a LoadStatus. loadSelf and searchFamily both replace the same list and
 * end in the private success or error helpers, which update the status and post an Event.
 * loadUnreadCount refreshes unread counts on families already in the list and posts an
 * UnreadCountEvent.
 */
package me.compath.kiddy.apps.model;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.command.CommandResponse;
import me.compath.kiddy.apps.command.FamiliesCommand;
import me.compath.kiddy.apps.command.FamiliesCommand.FamiliesCallback;
import me.compath.kiddy.apps.model.BaseEvent.EventType;

import org.apache.commons.collections.CollectionUtils;

public class Families {

    private static final String TAG = Families.class.getCanonicalName();

    /**
     * Set to loading when loadSelf starts, then to succeeded or failed by the helpers below.
     */
    private LoadStatus loadStatus = new LoadStatus();

    /**
     * Shared by loadSelf and searchFamily, so after a search a cached loadSelf reports the search
     * results.
     */
    private List<Family> families = new ArrayList<Family>();
    private KiddyApplication application = KiddyApplication.getApp();
    private FamiliesCommand command = FamiliesCommand.getInstance();

    public LoadStatus getLoadStatus() {
        return loadStatus;
    }

    public void loadSelf() {
        this.loadSelf(true);
    }

    /**
     * With useCache and a non-empty list, success is reported immediately without a request; an
     * empty list always triggers a fetch.
     */
    public void loadSelf(boolean useCache) {
        loadStatus.loading();
        if (useCache && CollectionUtils.isNotEmpty(families)) {
            this.success();
        } else {
            command.getSelf(new FamiliesCallback() {

                @Override
                public void success(List<Family> response) {
                    families = response;
                    Families.this.success();
                }

                @Override
                public void error(CommandResponse response) {
                    Families.this.error(response.getMeta().detail);
                }
            });
        }
    }

    /**
     * Returns silently when nothing is loaded yet. Only families already in the list are updated,
     * matched by id; new families in the response are ignored, and errors post no event.
     */
    public void loadUnreadCount() {
        if (CollectionUtils.isEmpty(families)) {
            return;
        }
        command.getSelf(new FamiliesCallback() {

            @Override
            public void success(List<Family> response) {
                for (Family family : families) {
                    for (Family loaded : response) {
                        if (family.getId() == loaded.getId()) {
                            family.setActivityUnreadCount(loaded.getActivityUnreadCount());
                            break;
                        }
                    }
                }

                UnreadCountEvent event = new UnreadCountEvent(EventType.LOADED, true);
                EventBus.getDefault().post(event);
            }

            @Override
            public void error(CommandResponse response) {

            }
        });
    }

    public void searchFamilyByInvitationCode(String invitationCode) {
        this.searchFamily("invitation_code", invitationCode);
    }

    /**
     * The query is passed through as alternating key and value arguments, as in
     * ("invitation_code", code).
     */
    public void searchFamily(Object... query) {
        command.searchFamilies(new FamiliesCallback() {

            @Override
            public void success(List<Family> response) {
                families = response;
                Families.this.success();
            }

            @Override
            public void error(CommandResponse response) {
                Families.this.error(response.getMeta().detail);
            }
        }, query);
    }

    /**
     * The event's source is this object; its response field is left unset.
     */
    private void success() {
        loadStatus.success();
        Event event = new Event(EventType.LOADED, true);
        event.setSource(this);
        EventBus.getDefault().post(event);
    }

    /**
     * The failure event carries the message but no source.
     */
    private void error(String error) {
        this.loadStatus.failed();
        this.loadStatus.setFailedMessage(error);
        Event event = new Event(EventType.LOADED, false);
        event.setMessage(error);
        EventBus.getDefault().post(event);
    }

    public List<Family> getFamilies() {
        return families;
    }

    @Data
    @EqualsAndHashCode(callSuper = false)
    public static class Event extends BaseEvent {

        private Families source;
        private Families response;

        public Event(EventType eventType, boolean success) {
            super(eventType, success, null);
        }
    }

    @Data
    @EqualsAndHashCode(callSuper = false)
    public static class UnreadCountEvent extends BaseEvent {

        public UnreadCountEvent(EventType eventType, boolean success) {
            super(eventType, success, null);
        }
    }
}
