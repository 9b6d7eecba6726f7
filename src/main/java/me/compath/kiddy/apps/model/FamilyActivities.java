/*
 * Loads pages of a family's activity timeline through one shared instance and reports each result
 * as a FamilyActivities.Event on the default EventBus. Every event names the family and a Kind, so
 * subscribers can tell which list, and which end of it, a result belongs to. The offset load and
 * getOldestThanCriteriaId both report OLDEST, while getLatestThanCriteriaId reports LATEST.
 * Nothing is returned directly; failures arrive as events with success false and the server's
 * detail message.
 */
package me.compath.kiddy.apps.model;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.command.CommandResponse;
import me.compath.kiddy.apps.command.FamilyActivitiesCommand;

public class FamilyActivities {
    private static final String TAG = FamilyActivities.class.getCanonicalName();

    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares the same command.
     */
    private static FamilyActivities sInstance = new FamilyActivities();

    public static FamilyActivities getInstance() {
        return sInstance;
    }

    /** アプリケーションオブジェクト (shorthand) */
    protected KiddyApplication application = KiddyApplication.getApp();

    /** 家族コマンド (shorthand) */
    protected FamilyActivitiesCommand command = FamilyActivitiesCommand.getInstance();

    /**
     * Offset/limit page request tagged OLDEST, the same Kind as the criteria-based older load, so
     * one subscriber path can handle both. family must be non-null because its id is read before
     * the request is sent.
     */
    public void loadActivitiesOf(final Family family, int offset, int limit) {
        command.get(family.getId(), offset, limit, new FamilyActivitiesCommand.FamilyActivitiesCallback() {

            @Override
            public void success(List<FamilyActivity> response) {
                Event e = new Event(BaseEvent.EventType.LOADED, true, family, Event.Kind.OLDEST);
                // Copies the response into a new ArrayList, the type the event stores, so the
                // event does not share the list object the callback received.
                e.setActivities(new ArrayList<FamilyActivity>(response));
                EventBus.getDefault().post(e);
            }

            @Override
            public void error(CommandResponse response) {
                Event e = new Event(BaseEvent.EventType.LOADED, false, family, Event.Kind.OLDEST);
                e.setMessage(response.getMeta().detail);
                EventBus.getDefault().post(e);
            }

        });
    }

    /**
     * Passes criteriaActivity's id and limit to getOldestThanCriteriaId and tags the result
     * OLDEST. Both family and criteriaActivity must be non-null, since their ids are read up
     * front.
     */
    public void loadActivitiesOldestThanHolds(final Family family,
            FamilyActivity criteriaActivity, int limit) {
        command.getOldestThanCriteriaId(family.getId(), criteriaActivity.getId(), limit,
                new FamilyActivitiesCommand.FamilyActivitiesCallback() {
                    @Override
                    public void success(List<FamilyActivity> response) {
                        Event e = new Event(BaseEvent.EventType.LOADED, true, family, Event.Kind.OLDEST);
                        e.setActivities(new ArrayList<FamilyActivity>(response));
                        EventBus.getDefault().post(e);
                    }

                    @Override
                    public void error(CommandResponse response) {
                        Event e = new Event(BaseEvent.EventType.LOADED, false, family, Event.Kind.OLDEST);
                        e.setMessage(response.getMeta().detail);
                        EventBus.getDefault().post(e);
                    }

                });
    }

    /**
     * Mirrors the method above through getLatestThanCriteriaId and tags the result LATEST, so
     * subscribers can add the result at the other end of the list.
     */
    public void loadActivitiesLatestThanHolds(final Family family,
            FamilyActivity criteriaActivity, int limit) {
        command.getLatestThanCriteriaId(family.getId(), criteriaActivity.getId(), limit,
                new FamilyActivitiesCommand.FamilyActivitiesCallback() {
                    @Override
                    public void success(List<FamilyActivity> response) {
                        Event e = new Event(BaseEvent.EventType.LOADED, true, family, Event.Kind.LATEST);
                        e.setActivities(new ArrayList<FamilyActivity>(response));
                        EventBus.getDefault().post(e);
                    }

                    @Override
                    public void error(CommandResponse response) {
                        Event e = new Event(BaseEvent.EventType.LOADED, false, family, Event.Kind.LATEST);
                        e.setMessage(response.getMeta().detail);
                        EventBus.getDefault().post(e);
                    }

                });
    }

    /**
     * kind and family are fixed at construction. activities is set only on success, so it is null
     * in failed events.
     */
    public static class Event extends BaseEvent {

        /**
         * 種類。
         */
        public enum Kind {
            /**
             * 古いほう。
             */
            OLDEST,
            /**
             * 新しいほう。
             */
            LATEST,
        }

        /**
         * 種類。
         */
        private final FamilyActivities.Event.Kind kind;

        public FamilyActivities.Event.Kind getKind() {
            return kind;
        }

        /**
         * どのファミリーのアクティビティに関するイベントか。
         */
        private final Family family;

        public Family getFamily() {
            return family;
        }

        /**
         * アクティビティの配列。
         */
        private ArrayList<FamilyActivity> activities;

        public ArrayList<FamilyActivity> getActivities() {
            return activities;
        }

        public void setActivities(ArrayList<FamilyActivity> activities) {
            this.activities = activities;
        }

        public Event(EventType eventType, boolean success, Family family,
                FamilyActivities.Event.Kind kind) {
            super(eventType, success, null);
            this.family = family;
            this.kind = kind;
        }

        @Override
        public boolean canEqual(Object other) {
            return other instanceof Event;
        }

        /**
         * Compares kind, family and activities with null-aware checks. family is compared by
         * reference, because Family keeps Object's equals; the lists are compared element by
         * element through ArrayList.equals.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof Event)) {
                return false;
            }
            Event other = (Event) o;
            if (!other.canEqual(this)) {
                return false;
            }
            Kind thisKind = getKind();
            Kind otherKind = other.getKind();
            if (thisKind == null ? otherKind != null : !thisKind.equals(otherKind)) {
                return false;
            }
            Family thisFamily = getFamily();
            Family otherFamily = other.getFamily();
            if (thisFamily == null ? otherFamily != null : !thisFamily.equals(otherFamily)) {
                return false;
            }
            ArrayList<FamilyActivity> thisActivities = getActivities();
            ArrayList<FamilyActivity> otherActivities = other.getActivities();
            return thisActivities == null ? otherActivities == null : thisActivities.equals(otherActivities);
        }

        @Override
        public int hashCode() {
            // Example: with all three fields null, the result is ((0 + 59) * 59 + 0) * 59 + 0 =
            // 205379.
            Kind thisKind = getKind();
            int result = (thisKind == null ? 0 : thisKind.hashCode()) + 59;
            Family thisFamily = getFamily();
            result = result * 59 + (thisFamily == null ? 0 : thisFamily.hashCode());
            ArrayList<FamilyActivity> thisActivities = getActivities();
            return result * 59 + (thisActivities == null ? 0 : thisActivities.hashCode());
        }

        @Override
        public String toString() {
            return "FamilyActivities.Event(kind=" + getKind() + ", family=" + getFamily() + ", activities="
                    + getActivities() + ")";
        }
    }

}
