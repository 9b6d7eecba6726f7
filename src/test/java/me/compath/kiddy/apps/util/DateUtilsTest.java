/*
 * Pins DateUtils against fixed dates built in the default time zone: whole years and months of
 * age, day differences, month numbering from January 1970, and English ordinal suffixes.
 */
package me.compath.kiddy.apps.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class DateUtilsTest {

    private static Calendar date(int year, int month, int day) {
        // Calendar months start at 0, so callers pass months from 1 and the helper subtracts one.
        return new GregorianCalendar(year, month - 1, day);
    }

    @Test
    public void countsAgeMonthsAndDays() {
        Calendar birthday = date(2012, 8, 20);
        Calendar today = date(2016, 1, 19);
        assertEquals(3, DateUtils.getRelativeYear(birthday, today));
        // From 20 August 2012 to 19 January 2016 is 40 whole months, because the 20th has not come
        // yet. On the 20th the count becomes 41.
        assertEquals(40, DateUtils.getRelativeMonth(birthday, today));
        assertEquals(41, DateUtils.getRelativeMonth(birthday, date(2016, 1, 20)));
        assertEquals(0, DateUtils.getRelativeDate(today, today));
        // January's 31 days plus 29 days of February in the leap year 2016 make 60.
        assertEquals(60, DateUtils.getRelativeDate(date(2016, 1, 1), date(2016, 3, 1)));
    }

    @Test
    public void epochMonthCountsJanuary1970AsOneAndSuffixesFollowEnglish() {
        assertEquals(1, DateUtils.getEpochMonth(date(1970, 1, 31)));
        assertEquals(13, DateUtils.getEpochMonth(date(1971, 1, 1)));
        assertEquals("st", DateUtils.getDateSuffix(1));
        assertEquals("nd", DateUtils.getDateSuffix(22));
        assertEquals("rd", DateUtils.getDateSuffix(3));
        // 11 and 13 end in 1 and 3 but still take "th".
        assertEquals("th", DateUtils.getDateSuffix(11));
        assertEquals("th", DateUtils.getDateSuffix(13));
    }
}
