/*
 * Unit tests pinning CommonUtil's calendar arithmetic: listing dates in a range, cutting a range
 * into week, month and quarter groups, month calendars, whether a day closes a period, the next
 * planned run time, and padded table cells. The day helper parses yyyyMMdd through
 * CommonUtil.stringToDate into a Calendar, so these tests also depend on that parser.
 */
package cn.com.selralor.tstar.op.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

public class CommonUtilTest {

    private static Calendar day(String yyyyMMdd) {
        Calendar c = Calendar.getInstance();
        c.setTime(CommonUtil.stringToDate(yyyyMMdd, "yyyyMMdd"));
        return c;
    }

    @Test
    public void rangesByDayWeekMonthAndQuarter() {
        // Both ends are included: 30 Dec, 31 Dec and 1 Jan make 3.
        assertEquals(3, CommonUtil.findDatesByRange(day("20241230").getTime(), day("20250101").getTime()).size());

        // 2024-12-30 is a Monday
        List<List<String>> weeks = CommonUtil.getDaysByWeekRange("20241228", "20250106");
        // Groups start on Monday: 28 and 29 Dec form a partial first group, 30 Dec to 5 Jan a full
        // week, and 6 Jan a group alone.
        assertEquals(Arrays.asList("20241228", "20241229"), weeks.get(0));
        assertEquals(7, weeks.get(1).size());
        assertEquals("20241230", weeks.get(1).get(0));
        assertEquals(Arrays.asList("20250106"), weeks.get(2));

        // 30 Jan to 2 Mar splits into Jan 30 to 31, all of February 2024 (29 days, a leap year),
        // and Mar 1 to 2.
        List<List<String>> months = CommonUtil.getDaysByMonthRange("20240130", "20240302");
        assertEquals(3, months.size());
        assertEquals(29, months.get(1).size());

        // 30 to 31 Mar, then the whole second quarter (30 + 31 + 30 = 91 days), then 1 Jul alone.
        List<List<String>> quarters = CommonUtil.getDaysByQuarterRange(day("20240330"), day("20240701"));
        assertEquals(3, quarters.size());
        assertEquals(Arrays.asList("20240330", "20240331"), quarters.get(0));
        assertEquals(91, quarters.get(1).size());
    }

    @Test
    public void monthCalendarAndWholePeriods() {
        // The month is the zero-based Calendar constant, and entries are yyyyMMdd strings for each
        // day of the month.
        String[] feb = CommonUtil.getMonthCalendar(2024, Calendar.FEBRUARY);
        assertEquals(29, feb.length);
        assertEquals("20240201", feb[0]);
        assertEquals("20240229", feb[28]);
        assertEquals(31, CommonUtil.getMonthCalendar(2023, Calendar.DECEMBER).length);

        // jugeDate is true on the last day of a period: 5 Jan 2025 is a Sunday and closes a
        // Monday-start week, 29 Feb 2024 closes the month, and 30 Jun closes Q2, while 31 May
        // closes no quarter.
        assertTrue(CommonUtil.jugeDate("w", day("20250105")));
        assertFalse(CommonUtil.jugeDate("w", day("20250106")));
        assertTrue(CommonUtil.jugeDate("m", day("20240229")));
        assertTrue(CommonUtil.jugeDate("q", day("20240630")));
        assertFalse(CommonUtil.jugeDate("q", day("20240531")));
    }

    @Test
    public void nextRunTimeIsTheNextPlannedMoment() {
        // now is taken before the call, so a daily result must fall strictly after it and within
        // the next 24 hours, at the given hour and minute.
        long now = System.currentTimeMillis();
        Calendar d = Calendar.getInstance();
        d.setTimeInMillis(CommonUtil.getNextRunTime(new String[] {"01", "30"}, "d"));
        assertTrue(d.getTimeInMillis() > now && d.getTimeInMillis() <= now + 86400000L);
        assertEquals(1, d.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, d.get(Calendar.MINUTE));

        Calendar w = Calendar.getInstance();
        w.setTimeInMillis(CommonUtil.getNextRunTime(new String[] {"02", "00"}, "w"));
        // A weekly result falls on a Monday within the next 7 days.
        assertEquals(Calendar.MONDAY, w.get(Calendar.DAY_OF_WEEK));
        assertTrue(w.getTimeInMillis() > now && w.getTimeInMillis() <= now + 7 * 86400000L);

        Calendar q = Calendar.getInstance();
        // A quarterly result falls on the 1st of January, April, July or October, that is, a month
        // index divisible by 3.
        q.setTimeInMillis(CommonUtil.getNextRunTime(new String[] {"00", "00"}, "q"));
        assertEquals(1, q.get(Calendar.DAY_OF_MONTH));
        assertEquals(0, q.get(Calendar.MONTH) % 3);
        assertTrue(q.getTimeInMillis() > now);
    }

    @Test
    public void tableColumns() {
        // The cell is " | " plus the value left-aligned to the given width: "d" at width 6 gets
        // five trailing spaces, and 3 at width 3 gets two. printString repeats its text the given
        // number of times.
        assertEquals(" | d     ", CommonUtil.getStringlengthTab("d", 6));
        assertEquals(" | 3  ", CommonUtil.getStringlengthTab(3, 3));
        assertEquals("---", CommonUtil.printString("-", 3));
    }
}
