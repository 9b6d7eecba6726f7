/*
 * Requests one page of entries tagged with a child, using the family id from preferences, the
 * child's id as a string, and the given offset and limit. The result is posted on the default
 * EventBus as an Event carrying that page and the server's total count, or the meta detail on
 * failure. Nothing is cached or kept between calls.
 */
package me.compath.kiddy.apps.model;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import lombok.Data;
import lombok.EqualsAndHashCode;
import me.compath.kiddy.apps.command.CommandResponse;
import me.compath.kiddy.apps.command.EntriesCommand;
import me.compath.kiddy.apps.util.PreferenceUtils;

/**
 * 「タグ付け済み子供エントリ作品」
 */
public class TaggedChildEntries extends Entries {
    @SuppressWarnings("unused")
    private static final String TAG = TaggedChildEntries.class.getCanonicalName();

    private static final DateFormat SDF = new SimpleDateFormat("yyyyMM", Locale.getDefault());

    /**
     * offset and limit go to the server unchanged; with offset 20, limit 20 and total 45, the next
     * page starts at 40 and returns the last 5.
     */
    public void loadEntriesOf(final Child child, int offset, int limit) {
        this.command.getTagged(
                PreferenceUtils.getFamilyId(),
                String.valueOf(child.getId()),
                offset,
                limit,
                new EntriesCommand.EntriesAndTotalCallback() {
                    @Override
                    public void success(List<Entry> entries, int total) {
                        // The child is carried so that a subscriber loading several children can
                        // match each event to its request.
                        Event event = new Event(BaseEvent.EventType.LOADED, true, child);
                        event.setEntries(entries);
                        event.setTotal(total);
                        EventBus.getDefault().post(event);
                    }

                    @Override
                    public void error(CommandResponse response) {
                        Event event = new Event(BaseEvent.EventType.LOADED, false, child);
                        event.setMessage(response.getMeta().detail);
                        EventBus.getDefault().post(event);
                    }
                });
    }

    /**
     * entries and total are set only on success; after a failure they stay null and 0, and only
     * the message is filled.
     */
    @Data
    @EqualsAndHashCode(callSuper = false)
    public static class Event extends BaseEvent {
        private final Child child;

        private TaggedChildEntries taggedChildEntries;

        private List<Entry> entries;
        private int total;

        public Event(EventType type, boolean success, Child child) {
            super(type, success, null);
            this.child = child;
        }
    }

}
