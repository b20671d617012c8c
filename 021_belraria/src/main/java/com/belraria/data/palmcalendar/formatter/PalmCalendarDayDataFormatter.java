package com.belraria.data.palmcalendar.formatter;

import com.belraria.oasis.util.DebugLogger;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class PalmCalendarDayDataFormatter
{
    protected static final DebugLogger logger = DebugLogger.getLogger(PalmCalendarDayDataFormatter.class.getName());

    /**
     * At most this many all-day events fit in the collapsed list; more switch to the expanded
     * view.
     */
    static final int kMaxNumberOfAllDayEventsInCollapsedList = 1;

    /*
     * Formats the day date with the given pattern, e.g. "EEE MMM d".
     */
    public static String formatDayTitle(LocalDate dayDate, String format)
    {
        DateTimeFormatter formatter = DateTimeFormat.forPattern(format);
        return dayDate.toString(formatter);
    }

    /**
     * Times equal to the day's start or end, or exactly noon, use keyTimeFormat; every other time
     * uses format.
     */
    public static String formatTime(LocalTime dayStartTime, LocalTime dayEndTime, LocalTime localTime, String format, String keyTimeFormat)
    {
        String resultStr = null;
        
        //===============//
        // Special Cases //
        //===============//
        if (   localTime.getHourOfDay() == dayStartTime.getHourOfDay()
            && localTime.getMinuteOfHour() == dayStartTime.getMinuteOfHour())
        {
            DateTimeFormatter formatter = DateTimeFormat.forPattern(keyTimeFormat);
            resultStr = localTime.toString(formatter);
        }
        else if (   localTime.getHourOfDay() == dayEndTime.getHourOfDay()
                 && localTime.getMinuteOfHour() == dayEndTime.getMinuteOfHour())
        {
            DateTimeFormatter formatter = DateTimeFormat.forPattern(keyTimeFormat);
            resultStr = localTime.toString(formatter);
        }
        else if (   localTime.getHourOfDay() == 12   // 12 O'Clock (Noon)
                 && localTime.getMinuteOfHour() == 0)
        {
            DateTimeFormatter formatter = DateTimeFormat.forPattern(keyTimeFormat);
            resultStr = localTime.toString(formatter);
        }
        else
        {
            DateTimeFormatter formatter = DateTimeFormat.forPattern(format);
            resultStr = localTime.toString(formatter);
        }

        return resultStr;
    }

    /*
     * Formats the day date with the given pattern and keeps only the first
     * character of the result.
     */
    public static String formatDayName(LocalDate dayDate, String formatStr)
    {
        DateTimeFormatter formatter = DateTimeFormat.forPattern(formatStr);
        String dayName = dayDate.toString(formatter);
        String resultStr = dayName;
        // Shortens the formatted name to its first character, e.g. "Wed" becomes "W"; an empty or
        // one-character result is returned unchanged.
        if (dayName.length() > 1)
        {
            resultStr = dayName.substring(0, 1);
        }
        return resultStr;
    }

    /*
     * Returns the string "visible" if there is at least one and only one
     * allDayEvent.
     */
    public static String showAllDayEventsMin(int allDaySize)
    {
        // With the limit at 1, only exactly one all-day event gives "visible"; zero events hide
        // both views.
        if (allDaySize > 0
            && (allDaySize <= kMaxNumberOfAllDayEventsInCollapsedList))
            return "visible";
        else
            return "invisible";
    }

    /*
     * Returns the string "visible" if there is more than one allDayEvents.
     */
    public static String showAllDayEventsMax(int allDaySize)
    {
        // Visible only when the count exceeds the collapsed-list limit, so at most one of the min
        // and max views is visible.
        if (allDaySize > kMaxNumberOfAllDayEventsInCollapsedList)
            return "visible";
        else
            return "invisible";
    }

    /*
     * Returns the subject, or "All-day Event" / "Event" if there is none.
     */
    public static String formatEventSubject(String subject, boolean allDay)
    {
        String resultStr = allDay ? "All-day Event" : "Event";
        // Null and empty subjects both fall back to the default label.
        if (subject != null && subject.length() > 0)
        {
            resultStr = subject;
        }
        return resultStr;
    }

    /*
     * Returns "(location)" and the note, separated by a newline when both
     * are present.
     */
    public static String formatEventOther(String location, String note)
    {
        String resultStr = "";
        String text = location;
        if (text != null && text.length() > 0)
        {
            resultStr = String.format("(%s)", text);
        }

        text = note;
        if (text != null && text.length() > 0)
        {
            // The newline goes in only when a location came first, so a note alone has no leading
            // line break.
            if (resultStr.length() > 0)
            {
                resultStr = resultStr + "\n";
            }
            resultStr = resultStr + text;
        }
        return resultStr;
    }

}
