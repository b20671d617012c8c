/*
 * Builds the whole object in one StringBuilder in a fixed order: the calendar header, the event's
 * identity and text fields, and the start and end. The start and end take one of three forms:
 * all-day date, local time with TZID, or UTC. Then come the optional rule, the status fields, the
 * attendees and a display alarm, followed by the stored raw lines and the closing END lines. Empty
 * text fields are left out rather than written blank.
 */
package com.belraria.pimsync.transports;

import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.pim.CalendarEventAttendee;
import com.belraria.pim.YahooEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Writes a YahooEvent as an iCalendar object for a CalDAV PUT: the fields the device edits, then the
 * properties and alarms kept as they came from the server (otherIcal, valarm). Lines end in CRLF.
 */
public class ICalGenerator {
	private static final String CRLF = "\r\n";
	private static final String DEFAULT_PRODID = "-//Belraria//PIM Sync//EN";

	public static String generateICalObject(YahooEvent event) throws ActiveRecordException {
		StringBuilder sb = new StringBuilder();
		sb.append("BEGIN:VCALENDAR").append(CRLF);
		sb.append("VERSION:2.0").append(CRLF);
		sb.append("PRODID:").append(event.prodid != null ? event.prodid : DEFAULT_PRODID).append(CRLF);
		sb.append("BEGIN:VEVENT").append(CRLF);
		sb.append("UID:").append(event.guid).append(CRLF);
		// A stored DTSTAMP is kept; otherwise the generation time is written in UTC form.
		sb.append("DTSTAMP:").append(event.dtstamp != null ? event.dtstamp : utc(System.currentTimeMillis())).append(CRLF);
		sb.append("SEQUENCE:").append(event.sequence).append(CRLF);
		line(sb, "SUMMARY", event.subject);
		line(sb, "LOCATION", event.location);
		line(sb, "DESCRIPTION", event.note);
		// The all-day case is checked before the time zone; its dates are computed in the event's
		// zone, or in UTC when it has none.
		if (event.isAllDay()) {
			sb.append("DTSTART;VALUE=DATE:").append(date(event.startTimestamp, event.timeZoneId)).append(CRLF);
			// The stored end is the last moment of the last day; iCalendar's all-day end is the next day.
			sb.append("DTEND;VALUE=DATE:").append(date(event.endTimestamp + 1, event.timeZoneId)).append(CRLF);
		} else if (event.timeZoneId != null && event.timeZoneId.length() > 0) {
			sb.append("DTSTART;TZID=").append(event.timeZoneId).append(":").append(local(event.startTimestamp, event.timeZoneId)).append(CRLF);
			sb.append("DTEND;TZID=").append(event.timeZoneId).append(":").append(local(event.endTimestamp, event.timeZoneId)).append(CRLF);
		} else {
			sb.append("DTSTART:").append(utc(event.startTimestamp)).append(CRLF);
			sb.append("DTEND:").append(utc(event.endTimestamp)).append(CRLF);
		}
		if (event.rrule != null && event.rrule.length() > 0) {
			String rule = event.rrule.trim();
			// Stored rules may lack the property name: "FREQ=WEEKLY" becomes "RRULE:FREQ=WEEKLY",
			// while a rule already starting with RRULE is written as is.
			sb.append(rule.startsWith("RRULE") ? rule : "RRULE:" + rule).append(CRLF);
		}
		if (event.transp != null) {
			sb.append("TRANSP:").append(event.transp).append(CRLF);
		}
		if (event.classification != null) {
			sb.append("CLASS:").append(event.classification).append(CRLF);
		}
		if (event.status != null) {
			sb.append("STATUS:").append(event.status).append(CRLF);
		}
		List<CalendarEventAttendee> attendees = event.getAttendees();
		if (attendees != null) {
			for (CalendarEventAttendee a : attendees) {
				// A name holding a colon, semicolon or comma is quoted, so "Doe, Jane" becomes
				// CN="Doe, Jane". A missing email leaves an empty mailto.
				String cn = (a.name != null) ? ";CN=" + quote(a.name) : "";
				String email = (a.email != null) ? a.email : "";
				if (a.organizer) {
					sb.append("ORGANIZER").append(cn).append(":mailto:").append(email).append(CRLF);
				} else {
					sb.append("ATTENDEE").append(cn).append(";PARTSTAT=").append(partstat(a.status)).append(":mailto:").append(email).append(CRLF);
				}
			}
		}
		// An empty alarm or the value none writes no VALARM; any other value is copied into
		// TRIGGER unchanged, e.g. -PT15M.
		if (event.alarm != null && event.alarm.length() > 0 && !event.alarm.equals("none")) {
			sb.append("BEGIN:VALARM").append(CRLF);
			sb.append("ACTION:DISPLAY").append(CRLF);
			sb.append("DESCRIPTION:Reminder").append(CRLF);
			sb.append("TRIGGER:").append(event.alarm).append(CRLF);
			sb.append("END:VALARM").append(CRLF);
		}
		raw(sb, event.valarm);
		raw(sb, event.otherIcal);
		sb.append("END:VEVENT").append(CRLF);
		sb.append("END:VCALENDAR").append(CRLF);
		return sb.toString();
	}

	/**
	 * Appends preserved iCalendar lines verbatim. It adds CRLF only when the block does not
	 * already end with a newline, so the next property starts on its own line.
	 */
	private static void raw(StringBuilder sb, String lines) {
		if (lines != null && lines.length() > 0) {
			sb.append(lines);
			if (!lines.endsWith("\n")) {
				sb.append(CRLF);
			}
		}
	}

	private static void line(StringBuilder sb, String name, String value) {
		if (value != null && value.length() > 0) {
			sb.append(name).append(":").append(escape(value)).append(CRLF);
		}
	}

	/** TEXT values escape backslash, semicolon, comma and newline (RFC 5545 3.3.11). */
	static String escape(String s) {
		// Backslash is doubled first, so the backslashes added for the other characters are not
		// doubled again. CRLF is replaced before a lone LF so that it becomes a single \n. For
		// example, "a;b\r\nc" becomes "a\;b\nc".
		return s.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\r\n", "\\n").replace("\n", "\\n");
	}

	private static String quote(String s) {
		return (s.indexOf(':') >= 0 || s.indexOf(';') >= 0 || s.indexOf(',') >= 0) ? "\"" + s + "\"" : s;
	}

	private static String partstat(String status) {
		// Any other status, null included, maps to NEEDS-ACTION.
		if ("accepted".equals(status)) return "ACCEPTED";
		if ("declined".equals(status)) return "DECLINED";
		if ("tentative".equals(status)) return "TENTATIVE";
		return "NEEDS-ACTION";
	}

	private static String utc(long t) {
		// A new formatter is made on each call, because SimpleDateFormat keeps state and is not
		// thread-safe.
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(t));
	}

	private static String local(long t, String tz) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		f.setTimeZone(TimeZone.getTimeZone(tz));
		return f.format(new Date(t));
	}

	private static String date(long t, String tz) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		f.setTimeZone(TimeZone.getTimeZone(tz == null ? "UTC" : tz));
		return f.format(new Date(t));
	}
}
