/*
 * Turns a calendar event into the Atom XML entry the Google calendar feed takes, and keeps the
 * server id and edit URL of that entry. toXml escapes the text fields, then writes either a
 * recurrence block timed by formatICalTime in the event's zone or a when element timed by
 * formatTime. It adds the reminder from reminderXml and links an exception to its parent's server
 * id. Times come from the start, end and original timestamps in milliseconds.
 */
package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecordException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * An event of a Google calendar: guid is the entry's id URL on the server and editUrl the URL
 * its edits go to. toXml gives the Atom entry the calendar feed takes.
 */
public class GoogleEvent extends CalendarEvent {

    private static final long serialVersionUID = 1L;

    public String guid;
    public String editUrl;

    public GoogleEvent() {
    }

    /** The server's id of the event; null until the server has it. */
    public String getEventId() {
        return guid;
    }

    public void setEventId(String eventId) {
        guid = eventId;
    }

    public void setEventEditURL(String editUrl) {
        this.editUrl = editUrl;
    }

    /**
     * Replaces the five XML special characters so text can sit in element content or in
     * single-quoted attributes, and turns null into an empty string. For example, Tom's "A&B"
     * becomes Tom&apos;s &quot;A&amp;B&quot;.
     */
    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '\'': sb.append("&apos;"); break;
            case '"': sb.append("&quot;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private String formatTime(long t) {
        SimpleDateFormat f;
        // All-day dates are formatted in the event's zone, or UTC when it has none, so the
        // calendar date is the one in that zone. Timed values are always written in UTC with a Z
        // suffix.
        if (allDay) {
            f = new SimpleDateFormat("yyyy-MM-dd");
            f.setTimeZone(TimeZone.getTimeZone(timeZoneId == null ? "UTC" : timeZoneId));
        } else {
            f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return f.format(new Date(t));
    }

    private String formatICalTime(long t) {
        // No zone suffix is written here; the TZID or VALUE=DATE parameter added in toXml tells
        // the reader how to read these values.
        SimpleDateFormat f = new SimpleDateFormat(allDay ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss");
        f.setTimeZone(TimeZone.getTimeZone(timeZoneId == null ? "UTC" : timeZoneId));
        return f.format(new Date(t));
    }

    /**
     * The Atom entry of the event: title, content, where and either a when (single event), a
     * recurrence (series, with DTSTART/DTEND in the event's zone) or, for an exception, the
     * original event it replaces. The alarm (minutes before, as "-PT15M" or a number) becomes a
     * reminder.
     */
    public String toXml() throws ActiveRecordException {
        StringBuilder sb = new StringBuilder(512);
        sb.append("<entry xmlns='http://www.w3.org/2005/Atom' xmlns:gd='http://schemas.google.com/g/2005'>");
        sb.append("<category scheme='http://schemas.google.com/g/2005#kind' term='http://schemas.google.com/g/2005#event'/>");
        sb.append("<title type='text'>").append(escape(subject)).append("</title>");
        sb.append("<content type='text'>").append(escape(note)).append("</content>");
        sb.append("<gd:where valueString='").append(escape(location)).append("'/>");
        String reminder = reminderXml();
        if (isRecurring()) {
            String tz = timeZoneId == null ? "UTC" : timeZoneId;
            StringBuilder rec = new StringBuilder();
            String valueType = allDay ? ";VALUE=DATE" : ";TZID=" + tz;
            rec.append("DTSTART").append(valueType).append(':').append(formatICalTime(startTimestamp)).append("\r\n");
            rec.append("DTEND").append(valueType).append(':').append(formatICalTime(endTimestamp)).append("\r\n");
            String rule = rrule.trim();
            // A rule is accepted with or without its RRULE: prefix. For example, "FREQ=WEEKLY"
            // becomes RRULE:FREQ=WEEKLY, and each line ends in CRLF.
            rec.append(rule.startsWith("RRULE") ? rule : "RRULE:" + rule).append("\r\n");
            // The recurrence text is escaped too, and the reminder is placed beside it rather than
            // inside a when.
            sb.append("<gd:recurrence>").append(escape(rec.toString())).append("</gd:recurrence>");
            sb.append(reminder);
        } else {
            sb.append("<gd:when startTime='").append(formatTime(startTimestamp)).append("' endTime='")
                    .append(formatTime(endTimestamp)).append("'>").append(reminder).append("</gd:when>");
        }
        CalendarEvent p = parent.get();
        // Only an event whose parent is a GoogleEvent the server already knows gets originalEvent,
        // which names the replaced occurrence by its original start time.
        if (p instanceof GoogleEvent && ((GoogleEvent) p).guid != null) {
            sb.append("<gd:originalEvent href='").append(escape(((GoogleEvent) p).guid)).append("'>");
            sb.append("<gd:when startTime='").append(formatTime(originalTimestamp)).append("'/>");
            sb.append("</gd:originalEvent>");
        }
        sb.append("</entry>");
        return sb.toString();
    }

    private String reminderXml() {
        if (alarm == null || alarm.length() == 0 || alarm.equals("none")) {
            return "";
        }
        // The minute count is built from every digit in the alarm. An H anywhere multiplies it by
        // 60, otherwise a D multiplies it by 1440. For example, "-PT2H" gives 120 minutes and
        // "-P1D" gives 1440.
        String digits = alarm.replaceAll("[^0-9]", "");
        if (digits.length() == 0) {
            return "";
        }
        long minutes = Long.parseLong(digits);
        if (alarm.toUpperCase().contains("H")) {
            minutes *= 60;
        } else if (alarm.toUpperCase().contains("D")) {
            minutes *= 24 * 60;
        }
        return "<gd:reminder minutes='" + minutes + "' method='alert'/>";
    }
}
