package com.belraria.mail;

import com.belraria.pim.LocalDate;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * DateFormatter handles formatting dates and times in different ways as well as parsing them.
 * 
 * All the parse methods return timestamps (milliseconds since epoch).
 * All the format methods return human readable Strings.
 */
public class DateFormatter
{
    /**
     * These shared SimpleDateFormat instances are not thread-safe, so concurrent callers can
     * corrupt results.
     */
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
    
    /**
     * Convert a LocalDate to a string in the M/d/yy format.
     * 
     * @return The date as a string, or null if the input represents a null date.
     */
    public static String localDateToString(int localDateInt)
    {
        if (localDateInt == LocalDate.nullDateInt)
            return null;
        
        LocalDate localDate = new LocalDate(localDateInt);

        // Calendar.getInstance carries the current time of day; only year, month and day are set,
        // and the M/d/yy format ignores the time.
        Calendar calendar = Calendar.getInstance();
        calendar.set(
            localDate.getYear(), localDate.getMonth() - 1, localDate.getDay());

        return dateFormatNoTime.format(calendar.getTime());
    }

    private static DateFormat defaultDateFormat = DateFormat.getInstance();
    
    public static String timestampToString(long timestamp)
    {
        return DateFormatter.defaultDateFormat.format(new Date(timestamp));
    }
    
    private static boolean isToday(long timestamp) throws ParseException
    {
        // Both times go through the default format and are then parsed as M/d/yy, so parsing
        // depends on the default locale pattern starting with the date.
        String now = timestampToString(timestamp),
               today = timestampToString(Calendar.getInstance().getTimeInMillis());
        Date date = DateFormatter.dateFormatNoTime.parse(now),
             todayDate = DateFormatter.dateFormatNoTime.parse(today);
        return date.equals(todayDate);
    }
    
    private static boolean isThisYear(long timestamp) throws ParseException
    {
        // Compared with equals because both are boxed Integers; == would compare references.
        Integer thisYear = Calendar.getInstance().get(Calendar.YEAR);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(timestamp));
        Integer year = calendar.get(Calendar.YEAR);

        return year.equals(thisYear);
    }
    
    public static String timestampToContextualString(long timestamp)
    {
        try {
            if (isToday(timestamp)) {
                return DateFormatter.dateFormatTimeOnly.format(timestamp);
            } else if (isThisYear(timestamp)) {
                return DateFormatter.dateFormatNoYear.format(timestamp);
            }
        } catch (ParseException pe) {
        	//use default format
        	System.err.println("Couldn't parse date...");
        }
        
        return defaultDateFormat.format(timestamp);
    }
    
    public static String timestampToDayOfWeek(long timestamp) {
        return DateFormatter.dateFormatDayOfWeekOnly.format(timestamp);
    }
    
    /**
     * Parse a gdata time string and return a timestamp for the Etc/UTC timezone.
     * 
     * @return Timestamp for the given timezone in milliseconds
     */
    public static long gdataRecurrenceTimestampToTime(String timestamp) {
        // "Etc/UTC" is used as the timezone.
        return gdataTimestampToTime(timestamp, "Etc/UTC");
    }

    /**
     * Convert a time string with the format yyyy-MM-dd'T'HH:mm:ss.SSS+0000 into a string with the
     * format yyyyMMdd'T'HHmmss
     * 
     * @return A string
     */
    public static String gdataConvertTimeToRecurrenceTimestamp(String timestamp) {
        
        // For example, 2009-01-19T08:00:00.000-0800 becomes 20090119T080000; any offset is
        // dropped, not applied.
        StringBuffer stringBuffer = new StringBuffer();
        
        // Example: 2009-01-19T08:00:00.000-0800
        String year = timestamp.substring(0, 4);
        String month = timestamp.substring(5, 7);
        String day = timestamp.substring(8, 10);

        stringBuffer.append(year + month + day);
        
        // If they're not just sending a date, append the time part as well
        if (timestamp.length() > 10) {
            String hour = timestamp.substring(11, 13);
            String minute = timestamp.substring(14, 16);
            String second = timestamp.substring(17, 19);
            
            stringBuffer.append("T"+hour+minute+second);
        }
        
        return stringBuffer.toString();
    }
    
    /**
     * Parse a gdata time string yyyy-MM-dd'T'HH:mm:ss.SSS+0000 and return a timestamp for the given
     * timezone. If timezone is null, it will use the default timezone.
     * 
     * @return Timestamp for the given timezone in milliseconds
     */
    public static long gdataTimestampToTime(String timestamp, String tz) {
                
        //anything smaller than yyyy-mm-dd is invalid
        if (timestamp == null || timestamp.length() < 10) {
            // 0 signals invalid input and cannot be told apart from the epoch.
            return 0;
        }

        int year = Integer.parseInt(timestamp.substring(0, 4));
        int month = Integer.parseInt(timestamp.substring(5, 7));
        int day = Integer.parseInt(timestamp.substring(8, 10));

        Calendar cal;
        
        // If they're not just sending a date, convert the time stamp into a long
        if (timestamp.length() > 10) {
            
            int hour = Integer.parseInt(timestamp.substring(11, 13));
            int minute = Integer.parseInt(timestamp.substring(14, 16));
            int second = Integer.parseInt(timestamp.substring(17, 19));
            int millis = 0;
            
            // Milliseconds are read only when the string has at least 24 characters, e.g.
            // "...:00.123Z".
            if (timestamp.length() >= 24) {
                millis = Integer.parseInt(timestamp.substring(20, 23));
            }
            
            cal = Calendar.getInstance();
            // Fields are set before the timezone, so they are taken in the default zone and the
            // instant is kept when the zone changes; the trailing offset in the string is ignored.
            cal.set(year, month - 1, day, hour, minute, second);
            cal.set(Calendar.MILLISECOND, millis);
            if (tz != null) {
                cal.setTimeZone(TimeZone.getTimeZone(tz));
            }
        } else {
            // If they've only sent a date, just generate the calendar object
            cal = Calendar.getInstance();
            // Only the date is given, so the time of day is set to midnight.
            cal.set(year, month - 1, day, 0, 0, 0);
            cal.set(Calendar.MILLISECOND, 0);
            if (tz != null) {
                cal.setTimeZone(TimeZone.getTimeZone(tz));
            }
        }
        
        return cal.getTimeInMillis();
    }
    
    /**
     * Format a timestamp in milliseconds as a GData timestamp in UTC.
     * 
     * @return A gdata timestamp as a String with yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
     */
    public static String timeToGDataTimestamp(long time) {
        
        TimeZone utc = TimeZone.getTimeZone("Etc/UTC");
        Calendar cal = Calendar.getInstance(utc);
        cal.setTimeInMillis(time);
        
        // The shared formatter's zone is changed on every call, which also affects other users of
        // this formatter.
        dateFormatGDataTimestamp.setTimeZone(utc);
        
        return dateFormatGDataTimestamp.format(cal.getTime());
    }

}
