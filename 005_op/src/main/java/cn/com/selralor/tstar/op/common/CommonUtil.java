/*
 * Date helpers for job scheduling: they turn inclusive yyyyMMdd ranges into single days or into
 * week, month and quarter groups, check whether a range ends on a period boundary, compute the
 * next run time in epoch milliseconds, pad console table columns, and add date-named input
 * directories to a Hadoop job. groupDays walks the ascending days from findDatesByRange and opens
 * a new group whenever the period key changes. Each call builds its own SimpleDateFormat and
 * Calendar, so no formatter state is shared between threads; calendars use the default time zone.
 */
package cn.com.selralor.tstar.op.common;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 作业调度用到的日期、打印与输入路径工具
 */
public class CommonUtil {

	private static Logger logger = LoggerFactory.getLogger(CommonUtil.class);

	/**
	 * 表格列：" | " 加左对齐、补足 width 位的值
	 */
	public static String getStringlengthTab(String value, int width) {
		// Math.max keeps the width at least 1, because a "%-0s" pattern throws; longer values are
		// not cut, so ("ab", 4) gives " | ab  " and ("abcdef", 4) gives " | abcdef".
		return " | " + String.format("%-" + Math.max(width, 1) + "s", value == null ? "" : value);
	}

	public static String getStringlengthTab(int value, int width) {
		return getStringlengthTab(String.valueOf(value), width);
	}

	/**
	 * When n is zero or negative the loop never runs and the result is an empty string.
	 */
	public static String printString(String str, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(str);
		}
		return sb.toString();
	}

	public static Date stringToDate(String str, String fmt) {
		try {
			SimpleDateFormat format = new SimpleDateFormat(fmt);
			// Strict parsing rejects an impossible day such as the 31st of a 30-day month instead
			// of rolling it into the next month.
			format.setLenient(false);
			return format.parse(str);
		} catch (ParseException e) {
			// The checked ParseException becomes an unchecked exception, so the yyyyMMdd range
			// methods can call this without a throws clause.
			throw new IllegalArgumentException("date " + str + " does not match " + fmt, e);
		}
	}

	public static String dateFormat(String fmt, Date date) {
		return new SimpleDateFormat(fmt).format(date);
	}

	/**
	 * 结束日期是否为一个完整周期（周日、月末、季末）的最后一天，不是则提示最后一个周期不完整
	 */
	public static boolean jugeDate(String perId, Calendar end) {
		// The caller's Calendar is cloned so it is not moved; a period is whole when the day after
		// end starts a new one: a Monday for "w", day 1 for "m", day 1 of month index 0, 3, 6 or 9
		// for "q". Any other perId counts as whole.
		Calendar next = (Calendar) end.clone();
		next.add(Calendar.DATE, 1);
		boolean whole;
		switch (perId) {
			case "w":
				whole = next.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY;
				break;
			case "m":
				whole = next.get(Calendar.DAY_OF_MONTH) == 1;
				break;
			case "q":
				whole = next.get(Calendar.DAY_OF_MONTH) == 1 && next.get(Calendar.MONTH) % 3 == 0;
				break;
			default:
				whole = true;
		}
		if (!whole) {
			logger.warn("the last period ending {} is not complete", dateFormat("yyyyMMdd", end.getTime()));
		}
		return whole;
	}

	/**
	 * 起止日期（含）之间的每一天
	 */
	public static List<Date> findDatesByRange(Date start, Date end) {
		List<Date> dates = new ArrayList<Date>();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(start);
		// Inclusive of end; if start is after end the list is empty.
		while (!calendar.getTime().after(end)) {
			dates.add(calendar.getTime());
			calendar.add(Calendar.DATE, 1);
		}
		return dates;
	}

	/**
	 * 起止日期（yyyyMMdd，含）按周（周一至周日）分组，每组按日期升序
	 */
	public static List<List<String>> getDaysByWeekRange(String start, String end) {
		return groupDays(stringToDate(start, "yyyyMMdd"), stringToDate(end, "yyyyMMdd"), "w");
	}

	/**
	 * 起止日期（yyyyMMdd，含）按自然月分组
	 */
	public static List<List<String>> getDaysByMonthRange(String start, String end) {
		return groupDays(stringToDate(start, "yyyyMMdd"), stringToDate(end, "yyyyMMdd"), "m");
	}

	/**
	 * 起止日期（含）按季度分组
	 */
	public static List<List<String>> getDaysByQuarterRange(Calendar start, Calendar end) {
		return groupDays(start.getTime(), end.getTime(), "q");
	}

	private static List<List<String>> groupDays(Date start, Date end, String perId) {
		List<List<String>> groups = new ArrayList<List<String>>();
		String lastKey = null;
		Calendar calendar = Calendar.getInstance();
		for (Date date : findDatesByRange(start, end)) {
			calendar.setTime(date);
			String key;
			if ("w".equals(perId)) {
				// (DAY_OF_WEEK + 5) % 7 is the number of days since Monday: Sunday 1 gives 6,
				// Monday 2 gives 0, Saturday 7 gives 5, so the key is that week's Monday.
				calendar.add(Calendar.DATE, -((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7));
				key = dateFormat("yyyyMMdd", calendar.getTime());
			} else if ("m".equals(perId)) {
				key = dateFormat("yyyyMM", date);
			} else {
				// MONTH / 3 yields 0 to 3, giving keys from year + "Q0" to year + "Q3".
				key = calendar.get(Calendar.YEAR) + "Q" + calendar.get(Calendar.MONTH) / 3;
			}
			// Days arrive in ascending order, so each key forms one contiguous group; the null
			// lastKey makes the first day open the first group.
			if (!key.equals(lastKey)) {
				groups.add(new ArrayList<String>());
				lastKey = key;
			}
			groups.get(groups.size() - 1).add(dateFormat("yyyyMMdd", date));
		}
		return groups;
	}

	/**
	 * 下次运行时间：hhmm 为 {时, 分}；d 每天、w 每周一、m 每月一日、q 每季度首日的该时刻，取当前之后最近的一次
	 */
	public static long getNextRunTime(String[] hhmm, String perId) {
		Calendar now = Calendar.getInstance();
		Calendar next = (Calendar) now.clone();
		// A missing hour or minute element throws ArrayIndexOutOfBoundsException, and non-numeric
		// text throws NumberFormatException.
		next.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hhmm[0].trim()));
		next.set(Calendar.MINUTE, Integer.parseInt(hhmm[1].trim()));
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		switch (perId) {
			case "w":
				// Moves 0 to 6 days forward to a Monday: Sunday 1 gives (2 - 1 + 7) % 7 = 1,
				// Tuesday 3 gives 6.
				next.add(Calendar.DATE, (Calendar.MONDAY - next.get(Calendar.DAY_OF_WEEK) + 7) % 7);
				break;
			case "m":
				next.set(Calendar.DAY_OF_MONTH, 1);
				break;
			case "q":
				next.set(Calendar.DAY_OF_MONTH, 1);
				// Steps back to the quarter's first month: May (index 4) goes back 1 to April
				// (index 3).
				next.add(Calendar.MONTH, -(next.get(Calendar.MONTH) % 3));
				break;
			default:
				break;
		}
		// The candidate can be in the past or equal to now; it advances by whole periods until it
		// is strictly later, so a run time equal to now moves to the next period.
		while (!next.after(now)) {
			switch (perId) {
				case "w":
					next.add(Calendar.DATE, 7);
					break;
				case "m":
					next.add(Calendar.MONTH, 1);
					break;
				case "q":
					next.add(Calendar.MONTH, 3);
					break;
				default:
					next.add(Calendar.DATE, 1);
			}
		}
		return next.getTimeInMillis();
	}

	/**
	 * 某年某月（month 同 Calendar.MONTH，从 0 起）的每一天，yyyyMMdd
	 */
	public static String[] getMonthCalendar(int year, int month) {
		Calendar calendar = Calendar.getInstance();
		// clear() drops the current time of day, so every generated date is at midnight;
		// getActualMaximum then gives the month's length of 28 to 31 days.
		calendar.clear();
		calendar.set(year, month, 1);
		String[] days = new String[calendar.getActualMaximum(Calendar.DAY_OF_MONTH)];
		for (int i = 0; i < days.length; i++) {
			days[i] = dateFormat("yyyyMMdd", calendar.getTime());
			calendar.add(Calendar.DATE, 1);
		}
		return days;
	}

	/**
	 * 把 op.input.root 下按日期命名的各个输入目录加入作业输入，不存在的跳过
	 */
	public static void addInputpaths(Job job, List<String> dates, Map<String, String> conf) throws IOException {
		String root = conf.get("op.input.root");
		// The file system comes from the job's configuration, so paths resolve against its default
		// file system.
		FileSystem fs = FileSystem.get(job.getConfiguration());
		for (String date : dates) {
			Path path = new Path(root, date);
			if (fs.exists(path)) {
				FileInputFormat.addInputPath(job, path);
			} else {
				// Missing dates are only logged; if none exist the job gets no input paths from
				// this call.
				logger.warn("input path {} does not exist", path);
			}
		}
	}
}
