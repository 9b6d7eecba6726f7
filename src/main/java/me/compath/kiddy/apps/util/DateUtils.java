package me.compath.kiddy.apps.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date arithmetic and formatting for the diary and profile screens. Not to be confused with
 * org.apache.commons.lang3.time.DateUtils, which other classes use for isSameDay and truncate.
 */
public class DateUtils {

    private static final String TAG = DateUtils.class.getCanonicalName();

    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    /**
     * Formats with a SimpleDateFormat pattern in the default locale.
     */
    public static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * The birthday as a long date of the context's locale, or "" when it is not set.
     */
    public static String getBirthdayString(Context context, Calendar birthday) {
        if (birthday == null) {
            return "";
        }
        return android.text.format.DateFormat.getLongDateFormat(context).format(birthday.getTime());
    }

    /**
     * English ordinal suffix of a day of month: "st", "nd", "rd" or "th".
     */
    public static String getDateSuffix(int dayOfMonth) {
        if (dayOfMonth >= 11 && dayOfMonth <= 13) {
            return "th";
        }
        switch (dayOfMonth % 10) {
        case 1:
            return "st";
        case 2:
            return "nd";
        case 3:
            return "rd";
        default:
            return "th";
        }
    }

    /**
     * Months since 1970 counting January 1970 as 1.
     */
    public static int getEpochMonth(Calendar date) {
        return (date.get(Calendar.YEAR) - 1970) * 12 + date.get(Calendar.MONTH) + 1;
    }

    /**
     * Whole years from from to to (an age).
     */
    public static int getRelativeYear(Calendar from, Calendar to) {
        return getRelativeMonth(from, to) / 12;
    }

    /**
     * Whole months from from to to; a month is complete once the day of month is reached.
     */
    public static int getRelativeMonth(Calendar from, Calendar to) {
        int months = (to.get(Calendar.YEAR) - from.get(Calendar.YEAR)) * 12
                + to.get(Calendar.MONTH) - from.get(Calendar.MONTH);
        if (to.get(Calendar.DAY_OF_MONTH) < from.get(Calendar.DAY_OF_MONTH)) {
            months--;
        }
        return months;
    }

    /**
     * Calendar days from from to to, ignoring the time of day (0 on the same day).
     */
    public static int getRelativeDate(Calendar from, Calendar to) {
        return (int) ((toUtcDay(to) - toUtcDay(from)) / MILLIS_PER_DAY);
    }

    private static long toUtcDay(Calendar date) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        return utc.getTimeInMillis();
    }
}
