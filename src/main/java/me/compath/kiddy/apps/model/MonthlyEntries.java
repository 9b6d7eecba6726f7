/*
 * Loads one calendar month of a family's entries, either all of them or only the stamped ones, and
 * reports each result by posting an Event on the default EventBus. The int-based loaders always
 * call the inherited command, update the matching LoadStatus, store the response under a
 * year-month-kind key such as "202403_ALL" and post the event. The Calendar-based loaders look in
 * that cache first and re-post a cached list without any request. Cached lists live in a
 * weak-keyed map whose keys the one-minute cache holds strongly, so a month stays available for at
 * least a minute after it is written. arrange groups a loaded list by day for display.
 */
package me.compath.kiddy.apps.model;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.EqualsAndHashCode;
import me.compath.kiddy.apps.command.CommandResponse;
import me.compath.kiddy.apps.command.EntriesCommand;

import org.apache.commons.collections.CollectionUtils;

/**
 * 「月ごとのエントリ作品」
 */
public class MonthlyEntries extends Entries {

    private static final String TAG = MonthlyEntries.class.getCanonicalName();

    /**
     * Selects which list is meant: ALL comes from command.get, STAMPED from command.getStamped,
     * and the constant's name is the suffix of every cache key.
     */
    public static enum Kind {
        ALL,
        STAMPED
    }

    /**
     * Builds the year-month prefix for Calendar lookups, matching the "%04d%02d" prefix of the
     * int-based keys for the same month, e.g. March 2024 gives "202403".
     */
    private static final DateFormat SDF = new SimpleDateFormat("yyyyMM", Locale.getDefault());

    /**
     * Tracks ALL loads, while loadStampedStatus tracks STAMPED loads; each is set to loading
     * before a request and to success or failed in its callback.
     */
    protected LoadStatus loadStatus = new LoadStatus();
    protected LoadStatus loadStampedStatus = new LoadStatus();

    /**
     * Keys are held weakly, so an entry can vanish once nothing else references its key string,
     * and getCache then returns null for a month that was loaded earlier.
     */
    protected Map<String, List<Entry>> entryCache = new WeakHashMap<>();

    // Holds strong references to the keys for a while so the weak cache keeps recent months
    protected Cache<String, List<Entry>> timeLimitedCache = CacheBuilder.newBuilder()
            .expireAfterWrite(1, TimeUnit.MINUTES)
            .build();

    public MonthlyEntries(long familyId) {
        this.setFamilyId(familyId);
    }

    public LoadStatus getLoadStatus() {
        return loadStatus;
    }

    public LoadStatus getLoadStampedStatus() {
        return loadStampedStatus;
    }


    protected List<Entry> getCache(Calendar date, Kind kind) {
        String key = SDF.format(date.getTime()) + "_" + kind.name();
        return entryCache.get(key);
    }

    /**
     * The month is 1-based here, so getCache(2024, 3, Kind.ALL) looks up "202403_ALL".
     */
    protected List<Entry> getCache(int year, int month, Kind kind) {
        String key = String.format(Locale.getDefault(), "%04d%02d_%s", year, month, kind.name());
        return entryCache.get(key);
    }

    /**
     * The same key object goes into both caches, and the reference held by timeLimitedCache is
     * what keeps the weak entry alive; synchronized keeps both puts together.
     */
    protected synchronized void putCache(int year, int month, Kind kind, List<Entry> entries) {
        String key = String.format(Locale.getDefault(), "%04d%02d_%s", year, month, kind.name());
        timeLimitedCache.put(key, entries);
        entryCache.put(key, entries);

    }


    /**
     * Always requests from the server, with month 1-based; only a successful response is cached,
     * and an error posts a failed event carrying the meta detail as its message.
     */
    public void loadEntriesOf(final int year, final int month) {
        loadStatus.loading();
        this.command.get(getFamilyId(), year, month, new EntriesCommand.EntriesCallback() {
            @Override
            public void success(List<Entry> response) {
                loadStatus.success();
                putCache(year, month, Kind.ALL, response);
                MonthlyEntries.this.success(new Event(BaseEvent.EventType.LOADED, true, Kind.ALL, year, month), response);
            }

            @Override
            public void error(CommandResponse response) {
                loadStatus.failed();
                loadStatus.setFailedMessage(response.getMeta().detail);
                MonthlyEntries.this.error(new Event(BaseEvent.EventType.LOADED, false, Kind.ALL, year, month), response.getMeta().detail);
            }
        });
    }

    /**
     * Calendar.MONTH is zero-based, hence the +1. A cache hit re-posts the list without changing
     * loadStatus.
     */
    public void loadEntriesOf(Calendar date) {
        final int year = date.get(Calendar.YEAR);
        final int month = date.get(Calendar.MONTH) + 1;

        List<Entry> cache = getCache(date, Kind.ALL);
        // isNotEmpty is false for both null and an empty list, so a month cached as empty is
        // fetched again.
        if (CollectionUtils.isNotEmpty(cache)) {
            MonthlyEntries.this.success(new Event(BaseEvent.EventType.LOADED, true, Kind.ALL, year, month), cache);
            return;
        }

        this.loadEntriesOf(year, month);
    }

    /**
     * Same flow as loadEntriesOf(int, int), but it goes through getStamped, loadStampedStatus and
     * the STAMPED cache key.
     */
    public void loadStampedEntriesOf(final int year, final int month) {
        loadStampedStatus.loading();
        this.command.getStamped(getFamilyId(), year, month, new EntriesCommand.EntriesCallback() {
            @Override
            public void success(List<Entry> response) {
                loadStampedStatus.success();
                putCache(year, month, Kind.STAMPED, response);
                MonthlyEntries.this.success(new Event(BaseEvent.EventType.LOADED, true, Kind.STAMPED, year, month), response);
            }

            @Override
            public void error(CommandResponse response) {
                loadStampedStatus.failed();
                loadStampedStatus.setFailedMessage(response.getMeta().detail);
                MonthlyEntries.this.error(new Event(BaseEvent.EventType.LOADED, false, Kind.STAMPED, year, month), response.getMeta().detail);
            }
        });
    }

    /**
     * Zero-based Calendar month is shifted to 1-based, then the STAMPED cache is tried before any
     * request.
     */
    public void loadStampedEntriesOf(Calendar date) {
        final int year = date.get(Calendar.YEAR);
        final int month = date.get(Calendar.MONTH) + 1;

        List<Entry> cache = getCache(date, Kind.STAMPED);
        if (CollectionUtils.isNotEmpty(cache)) {
            MonthlyEntries.this.success(new Event(BaseEvent.EventType.LOADED, true, Kind.STAMPED, year, month), cache);
            return;
        }

        this.loadStampedEntriesOf(year, month);
    }

    /**
     * Groups entries by day of month, keeping their order.
     */
    public static Map<Integer, List<Entry>> arrange(List<Entry> entries) {
        // LinkedHashMap keeps days in first-seen order, so entries taken on the 5th, 3rd and 5th
        // give {5: [first, third], 3: [second]}; null or empty input gives an empty map.
        Map<Integer, List<Entry>> map = new LinkedHashMap<>();
        if (CollectionUtils.isNotEmpty(entries)) {
            for (Entry entry : entries) {
                // Calendar.DATE is the day of the month, so entries from different months that
                // share a day number fall into the same group.
                int date = entry.getTakenAt().get(Calendar.DATE);

                List<Entry> daily = map.get(date);
                if (daily == null) {
                    daily = new ArrayList<>();
                    map.put(date, daily);
                }

                daily.add(entry);
            }
        }
        return map;
    }

    /**
     * Lombok generates getters for every field and setters for the non-final ones; equals ignores
     * BaseEvent's fields. success and error fill monthlyEntries, and success also fills entries,
     * before posting.
     */
    @Data
    @EqualsAndHashCode(callSuper = false)
    public static class Event extends BaseEvent {
        private final Kind kind;
        private final int year;
        private final int month;

        private MonthlyEntries monthlyEntries;

        private List<Entry> entries;

        public Event(EventType type, boolean success, Kind kind, int year, int month) {
            super(type, success, null);
            this.kind = kind;
            this.year = year;
            this.month = month;
        }
    }

    /**
     * Attaches this model and the list, then posts; entries is set only on this path.
     */
    private void success(Event event, List<Entry> response) {
        event.setMonthlyEntries(this);
        event.setEntries(response);
        EventBus.getDefault().post(event);
    }

    /**
     * On failure entries stays null and only the message is set.
     */
    private void error(Event event, String message) {
        event.setMonthlyEntries(this);
        event.setMessage(message);
        EventBus.getDefault().post(event);
    }

    /**
     * Reads only the cache and never starts a load, so it returns null for a month not loaded or
     * already dropped from the weak map.
     */
    public List<Entry> getEntries(int year, int month, Kind kind) {
        return getCache(year, month, kind);
    }



}
