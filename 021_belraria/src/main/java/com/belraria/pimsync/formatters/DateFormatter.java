/*
 * Converts between epoch-millisecond times, packed LocalDate ints and display or GData timestamp
 * strings, using formatters held in static fields and shared by every caller.
 * timestampToContextualString picks a format by calling isToday and isThisYear, and isToday
 * depends on the default formatter's output. The GData parsers read fields at fixed character
 * positions and build the instant with a Calendar in a given zone. timeToGDataTimestamp formats in
 * UTC and leaves the shared GData formatter set to UTC.
 */
package com.belraria.pimsync.formatters;

import com.belraria.pim.LocalDate;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateFormatter {
    /**
     * SHORT date and SHORT time style for the default locale; isToday parses its output back with
     * the "M/d/yy" formatter.
     */
    private static DateFormat defaultDateFormat = DateFormat.getInstance();
    private static DateFormat dateFormatNoTime = new SimpleDateFormat("M/d/yy");  // 1/1/08
    private static DateFormat dateFormatTimeOnly = new SimpleDateFormat("h:mm a");  // 8:00 PM
    private static DateFormat dateFormatNoYear = new SimpleDateFormat("M/d");  // 1/1
    private static DateFormat dateFormatDayOfWeekOnly = new SimpleDateFormat("EEEE");  // "Tuesday"
    /**
     * timeToGDataTimestamp sets this instance's zone to UTC before each use, so the literal 'Z'
     * agrees with the formatted fields.
     */
    private static DateFormat dateFormatGDataTimestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); // 2008-08-18T20:34:14.000Z
    
    public final static String DATE_FORMAT_NO_TIME = "M/d/yy";
    public final static String DATE_FORMAT_NO_YEAR = "M/d";
    public final static String DATE_FORMAT_TIME_ONLY = "h:mm a";
    public final static String DATE_FORMAT_YEAR_ONLY = "yyyy";
    public final static String DATE_FORMAT_DAY_OF_WEEK_ONLY = "EEEE";
    public final static String DATE_FORMAT_GDATA_TIMESTAMP = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    public static String localDateToString(int localDateInt) {
    	// The sentinel for an unset date yields null rather than a string.
    	if (localDateInt == LocalDate.nullDateInt) {
    		return null;
    	}
    	LocalDate date = new LocalDate(localDateInt);
    	// getInstance carries the current time of day, but "M/d/yy" prints only the date, so a
    	// LocalDate with year 2008, month 1, day 1 gives "1/1/08".
    	Calendar c = Calendar.getInstance(); // current date and time
    	c.set(date.getYear(), date.getMonth()-1, date.getDay()); // Calendar month value starts at 0
    	return dateFormatNoTime.format(c.getTime());
    }
    
    public static String timestampToString(long timestamp) {
        return defaultDateFormat.format(new Date(timestamp));
    }
    
    /**
     * Compares calendar days by formatting both instants with the default formatter and parsing
     * each back with "M/d/yy"; DateFormat.parse reads only the leading date text, so the time is
     * dropped and equal Dates mean the same local day.
     */
    private static boolean isToday(long timestamp) throws ParseException {
    	String s1 = timestampToString(timestamp);
    	String s2 = timestampToString(Calendar.getInstance().getTimeInMillis());
        Date date1 = dateFormatNoTime.parse(s1);
        Date date2 = dateFormatNoTime.parse(s2);
        return date1.equals(date2);
    }
    
    private static boolean isThisYear(long timestamp) throws ParseException {
        // Both years come from the default zone, so the comparison is by local calendar year.
        Integer year1 = Calendar.getInstance().get(Calendar.YEAR);
        
        Calendar c2 = Calendar.getInstance();
        c2.setTime(new Date(timestamp));
        Integer year2 = c2.get(Calendar.YEAR);

        return year2.equals(year1);
    }
    
    /**
     * When showing a UI list of dates we generally 
     * don't show the year or date unless certain conditions are met.
     * We show just the time if it's "today", date if currently showing 
     * something from "this year" and a full string otherwise.
     * @param timestamp
     * @return formatted date
     */
    public static String timestampToContextualString(long timestamp) {
        // Every assignment follows the checks, so s is still null whenever the catch runs, and the
        // catch falls back to the full default format.
        String s = null;
        try {
            // A timestamp from earlier today prints like "8:00 PM", one from an earlier day this
            // year like "1/1", and anything else gets the default date and time.
            if (isToday(timestamp)) {
                s = dateFormatTimeOnly.format(timestamp);
            } else if (isThisYear(timestamp)) {
                s = dateFormatNoYear.format(timestamp);
            } else {
                s = defaultDateFormat.format(timestamp);
            }
        } catch (ParseException ex) {
            System.err.println("Couldn't parse date...");
            if (s == null) {
                s = defaultDateFormat.format(timestamp);
            }
        }
        return s;
    }
    
    public static String timestampToDayOfWeek(long timestamp) {
        return dateFormatDayOfWeekOnly.format(timestamp);
    }
    
    /* parses recurrences in gdata format */
    public static long gdataRecurrenceTimestampToTime(String timestamp) {
        // Recurrence times are read as UTC, whatever the default zone.
        return gdataTimestampToTime(timestamp, "Etc/UTC");
    }

    /* convert times to timestamp recurrences in gdata format */
    public static String gdataConvertTimeToRecurrenceTimestamp(String timestamp) {
        // Reorders fixed positions into compact form: "2008-08-18T20:34:14.000Z" becomes
        // "20080818T203414" and a date-only "2008-08-18" becomes "20080818"; input longer than 10
        // characters needs at least 19.
        StringBuffer stringBuffer = new StringBuffer();
        String year = timestamp.substring(0, 4);
        String month = timestamp.substring(5, 7);
        String day = timestamp.substring(8, 10);
        stringBuffer.append(year + month + day);
        if(timestamp.length() > 10) {
            String hour = timestamp.substring(11, 13);
            String minute = timestamp.substring(14, 16);
            String second = timestamp.substring(17, 19);
            stringBuffer.append("T" + hour + minute + second);
        }
        return stringBuffer.toString();
    }
    
    public static long gdataTimestampToTime(String timestamp, String tz) {
        // Null or too-short input maps to 0, the epoch, instead of throwing.
        if(timestamp == null || timestamp.length() < 10) {
            return 0;
        }

        // Separators are never checked; "2008-08-18T20:34:14.000Z" gives 2008, 8, 18, then 20, 34,
        // 14, and millis 0 from positions 20 to 22.
        int year = Integer.parseInt(timestamp.substring(0, 4));
        int month = Integer.parseInt(timestamp.substring(5, 7));
        int day = Integer.parseInt(timestamp.substring(8, 10));
        Calendar cal;
        if(timestamp.length() > 10) {
            int hour = Integer.parseInt(timestamp.substring(11, 13));
            int minute = Integer.parseInt(timestamp.substring(14, 16));
            int second = Integer.parseInt(timestamp.substring(17, 19));
            
            int millis = 0;
            //Sometimes the millis aren't present.  Is that valid?
            if(timestamp.length() >= 24) {        // if milliseconds are present
            	millis = Integer.parseInt(timestamp.substring(20, 23));
            }
            cal = Calendar.getInstance();
            cal.set(year, month - 1, day, hour, minute, second);
            // The six-field set leaves MILLISECOND at the current instant's value, so it is set
            // explicitly here and in the date-only branch.
            cal.set(Calendar.MILLISECOND, millis);
            // The zone is set before getTimeInMillis computes the instant from the fields; a null
            // tz leaves the default zone.
            if(tz != null) {
                cal.setTimeZone(TimeZone.getTimeZone(tz));
            }
        } else {
            cal = Calendar.getInstance();
            cal.set(year, month - 1, day, 0, 0, 0);
            cal.set(Calendar.MILLISECOND, 0);
            if(tz != null) {
                cal.setTimeZone(TimeZone.getTimeZone(tz));
            }
        }
        return cal.getTimeInMillis();
    }
    
    public static String timeToGDataTimestamp(long time) {
    	// Epoch millis become a UTC string such as "2008-08-18T20:34:14.000Z".
    	TimeZone tzUtc = TimeZone.getTimeZone("Etc/UTC");
    	Calendar cal = Calendar.getInstance(tzUtc);
    	cal.setTimeInMillis(time);
    	dateFormatGDataTimestamp.setTimeZone(tzUtc);
    	return dateFormatGDataTimestamp.format(cal.getTime());
    }
}
