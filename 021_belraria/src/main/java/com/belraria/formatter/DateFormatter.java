/*
 * Converts between millisecond timestamps, packed LocalDate integers and the text forms shown to
 * users or exchanged as GData timestamps. All formatting goes through static DateFormat instances
 * that every caller shares, and the public String constants repeat their patterns.
 * timestampToContextualString picks the shortest fitting form by asking isToday and then
 * isThisYear, and otherwise uses the default locale format. The GData helpers cut fixed character
 * positions out of ISO-style strings rather than parsing them, so input must keep the YYYY-MM-DD
 * layout.
 */
package com.belraria.formatter;

import com.belraria.pim.LocalDate;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateFormatter {
	private static DateFormat defaultDateFormat = DateFormat.getInstance();
	private static DateFormat dateFormatNoTime = new SimpleDateFormat("M/d/yy");
	private static DateFormat dateFormatTimeOnly = new SimpleDateFormat("h:mm a");
	private static DateFormat dateFormatNoYear = new SimpleDateFormat("M/d");
	private static DateFormat dateFormatDayOfWeekOnly = new SimpleDateFormat("EEEE");
	private static DateFormat dateFormatGDataTimestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	
	public static final String DATE_FORMAT_NO_TIME = "M/d/yy";
	public static final String DATE_FORMAT_NO_YEAR = "M/d";
	public static final String DATE_FORMAT_TIME_ONLY = "h:mm a";
	public static final String DATE_FORMAT_YEAR_ONLY = "yyyy";
	public static final String DATE_FORMAT_DAY_OF_WEEK_ONLY = "EEEE";
	public static final String DATE_FORMAT_GDATA_TIMESTAMP = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	public static String localDateToString(int localDateInt) {
		// The sentinel for "no date" yields null rather than a string.
		if (localDateInt == LocalDate.nullDateInt) {
			return null;
		}
		LocalDate date = new LocalDate(localDateInt);
		
		Calendar c = Calendar.getInstance();
		// Calendar months are zero-based, so LocalDate month 8 becomes 7. The time of day left by
		// getInstance stays in the Calendar, but the M/d/yy pattern drops it.
		c.set(date.getYear(), date.getMonth() - 1, date.getDay());
		
		return dateFormatNoTime.format(c.getTime());
	}

	public static String timestampToString(long timestamp) {
		return defaultDateFormat.format(new Date(timestamp));
	}

	/**
	 * Both timestamps are rendered in the default format and read back with M/d/yy. parse reads
	 * only the leading date part, so the time is dropped and two moments on the same day compare
	 * equal. If the default format does not start with a date M/d/yy can read, ParseException
	 * reaches the caller.
	 */
	private static boolean isToday(long timestamp) throws ParseException {
		String now = timestampToString(timestamp);
		String t = timestampToString(Calendar.getInstance().getTimeInMillis());
		Date date = dateFormatNoTime.parse(now);
		Date today = dateFormatNoTime.parse(t);
		return date.equals(today);
	}

	/**
	 * Compares the YEAR fields in the default time zone. It declares ParseException but nothing
	 * here throws it.
	 */
	private static boolean isThisYear(long timestamp) throws ParseException {
		Integer thisYear = Calendar.getInstance().get(Calendar.YEAR);
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(timestamp));
		Integer year = c.get(Calendar.YEAR);
		return year.equals(thisYear);
	}

	/**
	 * Example: a timestamp from earlier today gives "3:05 PM", one from another day this year
	 * gives "8/31", and an older one gets the full default format. A ParseException is logged and
	 * also ends in the default format.
	 */
	public static String timestampToContextualString(long timestamp) {
		try {
			if (isToday(timestamp)) {
				// The long is boxed, and DateFormat.format(Object) reads a Number as epoch
				// milliseconds.
				return dateFormatTimeOnly.format(timestamp);
			} else if (isThisYear(timestamp)) {
				return dateFormatNoYear.format(timestamp);
			}
		} catch (ParseException e) {
			System.err.println("Couldn't parse date...");
		}
		return defaultDateFormat.format(timestamp);
	}
	
	public static String timestampToDayOfWeek(long timestamp) {
		return dateFormatDayOfWeekOnly.format(timestamp);
	}
	
	public static long gdataRecurrenceTimestampToTime(String timestamp) {
		// Recurrence timestamps are always read as UTC.
		return gdataTimestampToTime(timestamp, "Etc/UTC");
	}
	
	/**
	 * Converts a given date string in the format "2010-08-31T03:52:45.123Z" to a timeString
	 * which include date and time in format of "20100831T035245".
	 */
	public static String gdataConvertTimeToRecurrenceTimestamp(String timestamp) {
		// Example: "2010-08-31T03:52:45.123Z" gives "20100831T035245", and "2010-08-31" gives
		// "20100831". Milliseconds and the zone letter are dropped. A string longer than 10 but
		// shorter than 19 characters throws StringIndexOutOfBoundsException.
		StringBuffer stringBuffer = new StringBuffer();
		String year =  timestamp.substring(0, 4);
		String month =  timestamp.substring(5, 7);
		String day =  timestamp.substring(8, 10);
		stringBuffer.append(year + month + day);
		if (timestamp.length() > 10) {
			String hour =  timestamp.substring(11, 13);
			String minute =  timestamp.substring(14, 16);
			String second =  timestamp.substring(17, 19);
			stringBuffer.append("T" + hour + minute + second);
		}
		return stringBuffer.toString();
	}
	
	/**
	 * The date time string passed in is in the format of YYYY-MM-DD or YYYY-MM-DDTHH:mm:ss.SSSZ (ISO format)
	 * Where .SSS for the milliseconds are optional.
	 */
	public static long gdataTimestampToTime(String timestamp, String tz) {
		// Null or too-short input returns 0, the epoch, instead of throwing.
		if (timestamp == null || timestamp.length() < 10) {
			return 0;
		}
		// Non-digit characters at these positions throw NumberFormatException.
		int year = Integer.parseInt(timestamp.substring(0, 4));
		int month = Integer.parseInt(timestamp.substring(5,7));
		int day = Integer.parseInt(timestamp.substring(8,10));
		Calendar cal;
		if (timestamp.length() > 10) { // timestamp has time hh:mm:ss
			int hour = Integer.parseInt(timestamp.substring(11,13));
			int minute = Integer.parseInt(timestamp.substring(14,16));
			int second = Integer.parseInt(timestamp.substring(17,19));
			int millis = 0;
			// "2010-08-31T03:52:45.123Z" has 24 characters, so its millis are 123.
			// "2010-08-31T03:52:45Z" has 20, so its millis stay 0.
			if (timestamp.length() >= 24) {
				millis = Integer.parseInt(timestamp.substring(20,23));
			}
			cal = Calendar.getInstance();
			// set only stores the fields. The zone applied below is therefore the one
			// getTimeInMillis uses to read them, so 03:52 with "Etc/UTC" means 03:52 UTC. A null
			// tz leaves the default zone.
			cal.set(year, month - 1, day, hour, minute, second);
			cal.set(Calendar.MILLISECOND, millis);
			if (tz != null) {
				cal.setTimeZone(TimeZone.getTimeZone(tz));
			}
		} else { // timestamp has just date
			cal = Calendar.getInstance();
			// For a date-only string, the time of day and milliseconds are set to midnight.
			cal.set(year, month - 1, day, 0, 0, 0);
			cal.set(Calendar.MILLISECOND, 0);
			if (tz != null) {
				cal.setTimeZone(TimeZone.getTimeZone(tz));
			}
		}
		return cal.getTimeInMillis(); 
	}

	public static String timeToGDataTimestamp(long time) {
		// The shared formatter's zone is set to UTC on every call, so the literal 'Z' in the
		// pattern matches the output. Example: 0 gives "1970-01-01T00:00:00.000Z".
		TimeZone utc = TimeZone.getTimeZone("Etc/UTC");
		Calendar cal = Calendar.getInstance(utc);
		cal.setTimeInMillis(time);
		dateFormatGDataTimestamp.setTimeZone(utc);
		return dateFormatGDataTimestamp.format(cal.getTime());
	}
}
