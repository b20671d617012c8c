package com.belraria.mail.eas;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Reads the parts of an iCalendar RRULE (and its EXDATE lines) that EAS recurrences carry.
 * EAS days of week are a bit mask: Sunday 1, Monday 2, ... Saturday 64.
 */
public class EasRecurrenceParser {
	private static final String[] DAYS = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };

	private static String part(String rrule, String name) {
		if (rrule == null)
			return null;
		// The name must follow the start, ';' or ':', so it is not matched in the middle of
		// another part's name; the value runs to the next ';' or line end.
		Matcher m = Pattern.compile("(?:^|[;:])" + name + "=([^;\\r\\n]*)").matcher(rrule);
		return m.find() ? m.group(1) : null;
	}

	/** The BYDAY days as a mask, or the weekday of start when there is no BYDAY. */
	public static int getDayOfWeek(String rrule, long startTimestamp) {
		String byDay = part(rrule, "BYDAY");
		if (byDay == null) {
			int jodaDay = new DateTime(startTimestamp).getDayOfWeek(); // 1 Monday .. 7 Sunday
			// Joda's Sunday 7 becomes bit 0 through % 7: Monday gives 1 << 1 = 2, Sunday 1 << 0 =
			// 1.
			return 1 << (jodaDay % 7);
		}
		int mask = 0;
		for (String d : byDay.split(","))
			mask = getDayOfWeek(mask, d.replaceAll("^[+-]?\\d+", ""));
		return mask;
	}

	/** mask with the bit of the two-letter day code added. */
	public static int getDayOfWeek(int mask, String day) {
		// Bit i follows the DAYS order, Sunday first; an unknown code leaves the mask unchanged.
		for (int i = 0; i < DAYS.length; i++) {
			if (DAYS[i].equalsIgnoreCase(day))
				return mask | (1 << i);
		}
		return mask;
	}

	/** BYMONTHDAY, or 0 when absent. */
	public static int getDayOfMonth(String rrule) {
		String v = part(rrule, "BYMONTHDAY");
		try {
			// Only the first value is used, so BYMONTHDAY=1,15 gives 1; an unparsable value gives
			// 0.
			return v == null ? 0 : Integer.parseInt(v.split(",")[0]);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static String getByDay(String rrule) {
		return part(rrule, "BYDAY");
	}

	public static String getCount(String rrule) {
		return part(rrule, "COUNT");
	}

	public static String getInterval(String rrule) {
		return part(rrule, "INTERVAL");
	}

	public static String getUntil(String rrule) {
		return part(rrule, "UNTIL");
	}

	/** The dates of the EXDATE lines (a new, changeable list). */
	public static List<LocalDate> getExDates(String rrule) {
		List<LocalDate> dates = new ArrayList<LocalDate>();
		if (rrule == null)
			return dates;
		// Every EXDATE line counts, with or without parameters before the colon.
		Matcher m = Pattern.compile("EXDATE[^:]*:([^\\r\\n]*)").matcher(rrule);
		while (m.find()) {
			for (String d : m.group(1).split(",")) {
				d = d.trim();
				// Only the first eight characters are kept, so a time part and its zone are
				// dropped; shorter entries are skipped.
				if (d.length() >= 8)
					dates.add(LocalDate.parse(d.substring(0, 8), DateTimeFormat.forPattern("yyyyMMdd")));
			}
		}
		return dates;
	}

	/** A date-time in iCalendar or EAS form: 20091231T000000Z, 20091231 or ISO 8601. */
	public static DateTime parseDateTime(String value) {
		// A null value throws here.
		String v = value.trim();
		// A dash marks extended ISO form, read as UTC when it carries no offset.
		if (v.indexOf('-') >= 0)
			return ISODateTimeFormat.dateTimeParser().withZoneUTC().parseDateTime(v);
		if (v.length() == 8)
			return DateTimeFormat.forPattern("yyyyMMdd").withZoneUTC().parseDateTime(v);
		// Without a trailing Z the time is taken in the JVM's default zone; fractional seconds are
		// cut, so 20091231T120000.5Z reads as 12:00:00 UTC.
		boolean utc = v.endsWith("Z");
		String body = utc ? v.substring(0, v.length() - 1) : v;
		if (body.indexOf('.') >= 0)
			body = body.substring(0, body.indexOf('.'));
		return DateTimeFormat.forPattern("yyyyMMdd'T'HHmmss").withZone(utc ? DateTimeZone.UTC : DateTimeZone.getDefault())
				.parseDateTime(body);
	}
}
