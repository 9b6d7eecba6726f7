/*
 * Holds the monthly cutoff date for layout printing as a process-wide singleton. loadSchedule
 * fetches the cutoff for the current year and month, stores it in memory and in preferences, and
 * posts an Event. getCutoffDate reads the saved value when none is held in memory and moves a
 * passed cutoff into the current month. isStampAvailable decides availability by comparing the
 * current time with that cutoff.
 */
package me.compath.kiddy.apps.model;

import android.util.Log;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import lombok.Data;
import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.command.Command;
import me.compath.kiddy.apps.command.CommandResponse;
import me.compath.kiddy.apps.command.LayoutsCommand;
import me.compath.kiddy.apps.util.PreferenceUtils;

import org.apache.commons.lang3.time.DateUtils;

public class Layouts {
    private static final String TAG = Layouts.class.getCanonicalName();
    private static Layouts sInstance = new Layouts();

    private KiddyApplication application;
    private LayoutsCommand command;

    private Calendar cutoffDate;

    public static Layouts getInstance() {
        return sInstance;
    }

    private Layouts() {
        application = KiddyApplication.getApp();
        command = LayoutsCommand.getInstance();
    }

    /**
     * True only while the current time is before the cutoff and falls in the cutoff's month or the
     * month before it. For a cutoff of March 20, a current time of March 10 or February 25 gives
     * true, January 5 gives false, and March 25 gives false because the cutoff has passed.
     */
    public boolean isStampAvailable(Calendar date) {
        // When current month equal print month,
        // Cutoff date already passed is not available
        Calendar now = Calendar.getInstance();
        Calendar cutoffDate = getCutoffDate();
        if (now.before(cutoffDate)) {
            if (now.get(Calendar.YEAR) == cutoffDate.get(Calendar.YEAR) &&
                    now.get(Calendar.MONTH) == cutoffDate.get(Calendar.MONTH)) {
                return true;
            }

            // previous month cutoff date
            Calendar cutoff = Calendar.getInstance();
            cutoff.setTime(cutoffDate.getTime());
            cutoff.add(Calendar.MONTH, -1);
            if (now.get(Calendar.YEAR) == cutoff.get(Calendar.YEAR) &&
                    now.get(Calendar.MONTH) == cutoff.get(Calendar.MONTH)) {
                return true;
            }
            return false;
        }

        return false;
    }


    public void loadSchedule() {
        Calendar date = Calendar.getInstance();
        int year = date.get(Calendar.YEAR);
        // Calendar months start at zero, so one is added to send months 1 to 12.
        int month = date.get(Calendar.MONTH) + 1;
        command.schedule(year, month, new Command.CommandCallback() {
            @Override
            public void success(CommandResponse response) {
                // Expects the response body to be a map whose cutoff_date value is a timestamp
                // string with a time zone offset.
                String dateStr = (String)((Map) response.getResponse()).get("cutoff_date");
                Date date = null;
                try {
                    date = DateUtils.parseDate(dateStr, "yyyy-MM-dd'T'HH:mm:ssZZ");
                } catch (ParseException e) {
                    Log.e(TAG, e.getMessage(), e);
                    // An unreadable date keeps the previous cutoff and is reported as a failure.
                    Event postEvent = new Event(Event.EventType.LOADED, false);
                    postEvent.setLayouts(Layouts.this);
                    EventBus.getDefault().post(postEvent);
                    return;
                }

                // A new Calendar is assigned instead of changing the old one, and it is saved so
                // getCutoffDate can restore it after a restart.
                cutoffDate = Calendar.getInstance();
                cutoffDate.setTime(date);

                PreferenceUtils.setCutoffDate(cutoffDate);

                Event postEvent = new Event(Event.EventType.LOADED, true);
                postEvent.setLayouts(Layouts.this);
                EventBus.getDefault().post(postEvent);
            }

            @Override
            public void error(CommandResponse response) {
                Event postEvent = new Event(Event.EventType.LOADED, false);
                postEvent.setLayouts(Layouts.this);
                postEvent.setMessage(response.getMeta().detail);
                EventBus.getDefault().post(postEvent);
            }
        });
    }

    /**
     * Returns the shared field itself, so callers that change it also change the stored cutoff.
     */
    public Calendar getCutoffDate() {
        if (cutoffDate == null) {
            cutoffDate = PreferenceUtils.getCutoffDate();
        }

        Calendar now = Calendar.getInstance();
        // A passed cutoff takes the current year and month but keeps its day and time. For
        // example, a cutoff of January 20 10:00 checked on March 25 becomes March 20 10:00, which
        // has still passed, so it counts as past for the rest of the month. The result is saved
        // again.
        if (now.after(cutoffDate)) {
            cutoffDate.set(Calendar.YEAR, now.get(Calendar.YEAR));
            cutoffDate.set(Calendar.MONTH, now.get(Calendar.MONTH));
            PreferenceUtils.setCutoffDate(cutoffDate);
        }
        return cutoffDate;
    }

    @Data
    public static class Event extends BaseEvent {
        private Layouts layouts;

        public Event(EventType type, boolean success) {
            super(type, success, null);
        }
    }
}
