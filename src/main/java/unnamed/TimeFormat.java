/*
 * Formats and parses times, dates, durations and distances with localised patterns read once from
 * Platform strings when the class loads. Timestamps travel as TIMESTAMP messages holding seconds
 * since the epoch in field 1 and an offset in minutes in field 2. toCalendar adds the offset and
 * reads the result through a GMT calendar, so its fields give the wall time that offset describes.
 * The remaining helpers take plain Calendars or fixed-width digit strings.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class TimeFormat {
	public static String amText = Platform.getString(440);
	public static String pmText = Platform.getString(442);
	/**
	 * True only when that localised string is exactly "12".
	 */
	public static boolean use12HourClock = Platform.getString(441).equals("12");
	public static String datePattern = Platform.getString(46);
	public static String minutesPattern = Platform.getString(82);
	public static String hoursMinutesPattern = Platform.getString(81);
	public static String daysHoursMinutesPattern = Platform.getString(80);
	/** Distances: metres, kilometres, feet and miles. */
	public static String metresPattern = Platform.getString(68);
	public static String kilometresPattern = Platform.getString(69);
	public static String feetPattern = Platform.getString(70);
	public static String milesPattern = Platform.getString(72);

	public static MessageBuffer fromDate(Date date) {
		MessageBuffer buffer = new MessageBuffer(MessageSchema.TIMESTAMP);
		// Whole seconds only; milliseconds are truncated, and the offset field is not set here.
		buffer.setLong(1, date.getTime() / 1000);
		return buffer;
	}

	/**
	 * The text (field 6) of a trip's summary line, or an empty string when there is none.
	 */
	public static String toText(MessageBuffer buffer) {
		return SearchResult.readString(buffer, 6);
	}

	public static String currentTimeText() {
		return formatTime(Calendar.getInstance());
	}

	private static int getOffsetMillis(MessageBuffer buffer) {
		// Minutes become milliseconds: 330 becomes 19,800,000.
		return buffer.getInt(2) * 60000;
	}

	private static long getTimeMillis(MessageBuffer buffer) {
		return buffer.getLong(1) * 1000;
	}

	public static String formatGridMonthDay(MessageBuffer buffer) {
		return buffer.hasField(1) ? formatMonthDay(toCalendar(buffer)) : "";
	}

	public static String formatGridTime(MessageBuffer buffer) {
		return buffer != null && buffer.hasField(1) ? formatTime(toCalendar(buffer)) : "";
	}

	/**
	 * Writes four digits as hours then minutes, so 9:05 gives "0905", the layout that
	 * parseHourMinute reads back.
	 */
	public static String formatHourMinute(Calendar calendar) {
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		StringBuffer buf = new StringBuffer();
		buf.append(twoDigits(hour));
		buf.append(twoDigits(minute));
		return buf.toString();
	}

	/**
	 * Writes the year followed by a two-digit month and day, so month 3, day 5 ends in "0305";
	 * parseDate reads this back when the year has four digits.
	 */
	public static String formatCompactDate(Calendar calendar) {
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DATE);
		StringBuffer buf = new StringBuffer();
		buf.append(year);
		buf.append(twoDigits(month));
		buf.append(twoDigits(day));
		return buf.toString();
	}

	public static String formatMonthDay(Calendar calendar) {
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DATE);
		return StringUtil.format(datePattern, Integer.toString(month), Integer.toString(day));
	}

	private static Calendar toCalendar(MessageBuffer buffer) {
		long millis = getTimeMillis(buffer);
		long local = millis + (long) getOffsetMillis(buffer);
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.setTime(new Date(local));
		return cal;
	}

	/**
	 * An offset that differs from the device's current one counts as a different day without
	 * comparing dates; otherwise now and the timestamp are both shifted by that offset and their
	 * year, month and date are compared.
	 */
	public static boolean isDifferentDay(MessageBuffer buffer) {
		long now = System.currentTimeMillis();
		int localOffset = getLocalOffset();
		int offset = getOffsetMillis(buffer);
		if (offset != localOffset) {
			return true;
		} else {
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			cal.setTime(new Date(now + (long) localOffset));
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DATE);
			long local = getTimeMillis(buffer) + (long) offset;
			cal.setTime(new Date(local));
			return cal.get(Calendar.DATE) != day || cal.get(Calendar.MONTH) != month || cal.get(Calendar.YEAR) != year;
		}
	}

	public static int getLocalOffset() {
		Calendar calendar = Calendar.getInstance();
		TimeZone tz = TimeZone.getDefault();
		// Offset of the default zone at this moment, daylight saving included, computed from the
		// current time of day in milliseconds.
		return tz.getOffset(GregorianCalendar.AD, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), calendar.get(Calendar.DAY_OF_WEEK), calendar.get(Calendar.HOUR_OF_DAY) * 3600 * 1000 + calendar.get(Calendar.MINUTE) * 60 * 1000 + calendar.get(Calendar.SECOND) * 1000 + calendar.get(Calendar.MILLISECOND));
	}

	public static String formatDuration(int seconds) {
		// Anything under a minute is shown as one minute; seconds beyond whole minutes are
		// dropped.
		if (seconds < 60) {
			seconds = 60;
		}

		int days = seconds / 86400;
		int hours = seconds % 86400 / 3600;
		// 90061 seconds give 1 day, 1 hour (3661 / 3600) and 1 minute (61 / 60), so the days
		// pattern is used.
		int mins = seconds % 3600 % 3600 / 60;
		if (days > 0) {
			String day = Integer.toString(days);
			String hour = Integer.toString(hours);
			String min = Integer.toString(mins);
			return StringUtil.format(daysHoursMinutesPattern, new String[]{day, hour,
				min});
		} else if (hours > 0) {
			String hour = Integer.toString(hours);
			String min = Integer.toString(mins);
			return StringUtil.format(hoursMinutesPattern, hour, min);
		} else {
			return StringUtil.format(minutesPattern, Integer.toString(mins));
		}
	}

	/** A distance of metres, in kilometres from 1000 m. */
	public static String formatDistance(int metres) {
		if (metres < 1000)
			return StringUtil.format(metresPattern, Integer.toString(metres));
		// 1234 m gives 12 tenths, shown as 1.2; 15678 m gives 156 tenths, shown as 16.
		return StringUtil.format(kilometresPattern, tenths(metres / 100));
	}

	/** A count of tenths as "12.3", or "12" from 100 tenths up. */
	static String tenths(int value) {
		if (value >= 100)
			return Integer.toString((value + 5) / 10);
		return (value / 10) + "." + (value % 10);
	}

	private static String twoDigits(int number) {
		return number < 10 ? "0" + number : number + "";
	}

	public static String formatTime(Calendar cal) {
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		// The period is picked from the 24-hour value before any conversion, and that pattern
		// itself receives the hour and minute; 0:07 on a 12-hour clock passes 12 and 07 to the AM
		// pattern.
		String period = hour >= 12 ? pmText : amText;
		if (use12HourClock) {
			hour %= 12;
			if (hour == 0) {
				hour = 12;
			}
		}

		String minuteText = minute < 10 ? "0" + minute : "" + minute;
		return StringUtil.format(period, Integer.toString(hour), minuteText);
	}

	public static Date parseHourMinute(String value, Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		String trimmed = value.trim();
		// The value must be exactly four characters with no leading sign, otherwise the result is
		// null; the other fields are kept from the given date, and a parse failure also yields
		// null.
		if (trimmed.length() == 4 && trimmed.charAt(0) != '-' && trimmed.charAt(0) != '+') {
			try {
				calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(trimmed.substring(0, 2)));
				calendar.set(Calendar.MINUTE, Integer.parseInt(trimmed.substring(2, 4)));
				return calendar.getTime();
			} catch (NumberFormatException numberformatexception) {
				return null;
			} catch (IllegalArgumentException illegalargumentexception) {
				return null;
			}
		} else {
			return null;
		}
	}

	public static Date parseDate(String value, Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		String trimmed = value.trim();
		// Reads eight characters as year, month and day, making the month zero-based; the same
		// rules and null results apply as in parseHourMinute.
		if (trimmed.length() == 8 && trimmed.charAt(0) != '-' && trimmed.charAt(0) != '+') {
			try {
				calendar.set(Calendar.YEAR, Integer.parseInt(trimmed.substring(0, 4)));
				calendar.set(Calendar.MONTH, Integer.parseInt(trimmed.substring(4, 6)) - 1);
				calendar.set(Calendar.DATE, Integer.parseInt(trimmed.substring(6, 8)));
				return calendar.getTime();
			} catch (NumberFormatException numberformatexception) {
				return null;
			} catch (IllegalArgumentException illegalargumentexception) {
				return null;
			}
		} else {
			return null;
		}
	}
}
