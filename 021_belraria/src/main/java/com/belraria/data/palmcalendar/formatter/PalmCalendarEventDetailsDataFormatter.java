/*
 * Static helpers that turn Joda-Time instants, ISO-8601 period strings and repeat-frequency codes
 * into display text for an event's detail view. Each DT variant unwraps a DateTime to epoch
 * milliseconds and delegates to the long overload of the same purpose, so both paths produce the
 * same text. Millisecond values are printed and compared in Joda's default time zone, and the
 * style formatters (fullDate, longDate, shortTime) follow the default locale. The word-based
 * period text comes from PeriodFormat.getDefault, which prints English phrases such as "15
 * minutes". There is no shared mutable state; formatters are built on each call.
 */
package com.belraria.data.palmcalendar.formatter;

import com.belraria.oasis.util.DebugLogger;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormat;
import org.joda.time.format.PeriodFormatter;

public class PalmCalendarEventDetailsDataFormatter
{
    protected static final DebugLogger logger = DebugLogger.getLogger(PalmCalendarEventDetailsDataFormatter.class.getName());

    static final int kRow1 = 0;
    static final int kRow2 = 1;
    
    /**
     * Pattern letters follow Joda's DateTimeFormat syntax, and the pattern is compiled anew on
     * every call.
     */
    public static String formatStringDT(DateTime dt, String format)
    {
        return formatString(dt.getMillis(), format);
    }

    public static String formatString(long utcTime, String format)
    {
        DateTimeFormatter fmt = DateTimeFormat.forPattern(format);

        return fmt.print(utcTime);
    }
    
    public static String formatTimeDT(DateTime dt)
    {
        return formatTime(dt.getMillis());
    }

    /**
     * Uses the locale's short time style rather than a fixed pattern, so the output varies by
     * locale.
     */
    public static String formatTime(long utcStart)
    {
        DateTimeFormatter fmt = DateTimeFormat.shortTime();

        return fmt.print(utcStart);
    }

    public static String formatEventInfoDT(DateTime dtStart, DateTime dtEnd, boolean isAllDay)
    {
        return formatEventInfo(dtStart.getMillis(), dtEnd.getMillis(), isAllDay);
    }

    /**
     * Builds a hand-made 12-hour text such as "2:05pm - 3:30pm" followed by the start's weekday,
     * month and day-of-month; on different days, each time is followed by its own date. It shares
     * its name with the three-argument overload, which returns a period description instead.
     */
    public static String formatEventDuration(long start, long end)
    {        
        StringBuffer buffer = new StringBuffer();
        boolean isSameDay = false;
        
        //check if same day
        DateTimeComparator dtc = DateTimeComparator.getDateOnlyInstance();
        // The date-only comparator ignores time of day, so 23:00 and 00:30 on the next calendar
        // day count as different days.
        isSameDay = (dtc.compare(start, end) == 0);
        
        //start time:
        DateTime startTime = new DateTime(start);
        int startHour = startTime.getHourOfDay();    
        int startMinute = startTime.getMinuteOfHour(); 
                
        //end time:
        DateTime endTime = new DateTime (end);
        int endHour = endTime.getHourOfDay();
        int endMinute = endTime.getMinuteOfHour();
       
              
        if (isSameDay)      //same day
        {
            //Start Time
            buffer.append(startHour % 12 == 0 ? 12 : (startHour % 12));
            buffer.append(":");
            // Zero-pads single-digit minutes, so minute 5 prints as "05".
            if (startMinute < 10)
            {
                buffer.append("0");
            }
            buffer.append(startMinute);
            // Hours 12 through 23 are pm; 0 through 11 are am.
            buffer.append(startHour >= 12 ? "pm" : "am");
                                    
            buffer.append(" - ");
            
            //End Time
            buffer.append(endHour % 12 == 0 ? 12 : (endHour % 12));
            buffer.append(":");
            if (endMinute < 10)
            {
                buffer.append("0");
            }
            buffer.append(endMinute);
            buffer.append(endHour >= 12 ? "pm" : "am");
            
            buffer.append(" ");
           
            
            //Day and Date
            String day = startTime.dayOfWeek().getAsText(); //Wednesday
            buffer.append(day);
            buffer.append(", ");

            String month = startTime.monthOfYear().getAsText(); //February
            buffer.append(month);       
            buffer.append(" ");
            
            String date = startTime.dayOfMonth().getAsText();   //3
            buffer.append(date);

        }
        else                //different day
        {      
            //Start Time
            buffer.append(startHour % 12 == 0 ? 12 : (startHour % 12));
            buffer.append(":");
            if (startMinute < 10)
            {
                buffer.append("0");
            }
            buffer.append(startMinute);
            buffer.append(startHour >= 12 ? "pm" : "am");
            
            buffer.append(" ");
            
            //Day and Date
            String day = startTime.dayOfWeek().getAsText(); //Wednesday
            buffer.append(day);
            buffer.append(", ");

            String month = startTime.monthOfYear().getAsText(); //February
            buffer.append(month);       
            buffer.append(" ");
            
            String date = startTime.dayOfMonth().getAsText();   //3
            buffer.append(date);
            
            
            buffer.append(" - ");

            //End Time
            buffer.append(endHour % 12 == 0 ? 12 : (endHour % 12));
            buffer.append(":");
            if (endMinute < 10)
            {
                buffer.append("0");
            }
            buffer.append(endMinute);
            buffer.append(endHour >= 12 ? "pm" : "am");
            
            buffer.append(" ");
 
            //Day and Date
            day = endTime.dayOfWeek().getAsText(); //Wednesday
            buffer.append(day);
            buffer.append(", ");

            month = endTime.monthOfYear().getAsText(); //February
            buffer.append(month);       
            buffer.append(" ");
            
            date = endTime.dayOfMonth().getAsText();   //3
            buffer.append(date);
        }

        
        return buffer.toString();
    }
    
    /**
     * Chooses among four layouts by whether both instants share a calendar date and whether the
     * event is all-day.
     */
    public static String formatEventInfo(long utcStart, long utcEnd, boolean isAllDay)
    {
        String resultStr;
        boolean isSameDay = false;
        
        //check if same day
        DateTimeComparator dtc = DateTimeComparator.getDateOnlyInstance();
        isSameDay = (dtc.compare(utcStart, utcEnd) == 0);
        
        if (isSameDay) //same day
        {
            if (isAllDay)
            {
                // A single all-day date shows only the full date, with no times.
                DateTimeFormatter fmt = DateTimeFormat.fullDate();
                resultStr = fmt.print(utcStart);
            }
            else
            {

                // Timed single-day events show the full date, a newline, then "start to end" in
                // short time style.
                DateTimeFormatter fmt = DateTimeFormat.fullDate();
                resultStr = fmt.print(utcStart);
                
                resultStr = resultStr + "\n";
                fmt = DateTimeFormat.shortTime();
                resultStr = resultStr + fmt.print(utcStart);
                
                resultStr = resultStr + " to ";
                resultStr = resultStr + fmt.print(utcEnd);
            }
        }
        else    //different day
        {
            if (isAllDay)
            {
                DateTimeFormatter fmt = DateTimeFormat.fullDate();
                // A multi-day all-day event shows two full dates separated by " to" and a newline.
                resultStr = fmt.print(utcStart);
                
                resultStr = resultStr + " to\n";
                resultStr = resultStr + fmt.print(utcEnd);
            }
            else
            {
                // Timed multi-day events use the long date style with each time appended after a
                // comma.
                DateTimeFormatter fmtDate = DateTimeFormat.longDate();
                DateTimeFormatter fmtTime = DateTimeFormat.shortTime();
                resultStr = fmtDate.print(utcStart);
                resultStr = resultStr + ", ";
                resultStr = resultStr + fmtTime.print(utcStart);
                
                resultStr = resultStr + " to\n";
                
                resultStr = resultStr + fmtDate.print(utcEnd);
                resultStr = resultStr + ", ";
                resultStr = resultStr + fmtTime.print(utcEnd);
            }
        }
        
        return resultStr;
    }
    
    public static String formatDateTimeInfoDT(DateTime dt, boolean isAllDay)
    {
        return formatDateTimeInfo(dt.getMillis(), isAllDay);
    }
    
    
    /**
     * Describes a single instant, adding a second line with the short time unless the event is
     * all-day.
     */
    public static String formatDateTimeInfo (long utcStart, boolean isAllDay)
    {
        String resultStr;
        
        
        //show single date
        if (isAllDay)
        {
            DateTimeFormatter fmt = DateTimeFormat.fullDate();
            resultStr = fmt.print(utcStart);
        }
        else
        {
            DateTimeFormatter fmt = DateTimeFormat.fullDate();
            resultStr = fmt.print(utcStart);
            
            resultStr = resultStr + "\n";
            fmt = DateTimeFormat.shortTime();
            resultStr = resultStr + fmt.print(utcStart);
        }
            
        
                
        return resultStr;
    }
    
    
    public static String formatEventDurationDT(DateTime dtStart, DateTime dtEnd, boolean isAllDay)
    {
        return formatEventDuration(dtStart.getMillis(), dtEnd.getMillis(), isAllDay);
    }    
    
    /**
     * Produces a sentence such as "The event is 1 hour and 30 minutes long."; an end earlier than
     * the start yields a fixed invalid message instead.
     */
    public static String formatEventDuration(long utcStart, long utcEnd, boolean isAllDay)
    {
        PeriodFormatter formatter = PeriodFormat.getDefault();
        
        String resultStr = "";
        //check if utcStart is later than utcEnd
        if (utcEnd < utcStart)
        {
            resultStr = "The event is invalid.";            
        }
        else
        {
            resultStr = "The event is ";  
            
            if (isAllDay)
            {
                //switch to "Period" with only day values;
                Period p = new Period(utcStart, utcEnd, PeriodType.yearMonthDay());
                // All-day spans under a month gain one day, so an inclusive range is shown: start
                // and end on the same midnight gives 0 days, printed as "1 day". Spans of a month
                // or more are not adjusted.
                if (p.getMonths() == 0 && p.getYears() == 0)
                {
                    p = p.plusDays(1);
                }
                resultStr = resultStr + formatter.print(p);
            }
            else
            {
                // Timed events keep hours, minutes and seconds, so a 90-minute event prints as "1
                // hour and 30 minutes".
                Period p = new Period(utcStart, utcEnd, PeriodType.yearMonthDayTime());
                resultStr = resultStr + formatter.print(p);
            }
            resultStr = resultStr + " long.";
        }
        
        return resultStr;
    }
    
    /**
     * Decides whether a reminder choice should appear selected: "custom" matches any period
     * outside the fixed list of presets (for example "PT10M"), while any other setting matches
     * only an identical period string.
     */
    public static boolean isAlarmSetting(String period, String setting)
    {

        if (setting.equals("custom"))
        {
            if ((!period.equals("none")) &&
                (!period.equals("PT5M")) &&
                (!period.equals("PT15M")) &&
                (!period.equals("PT30M")) &&
                (!period.equals("PT1H")) &&
                (!period.equals("P1D")))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (setting.equals(period))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    public static String formatAlarmButton(String period)
    {
        String resultStr = "";
        
        // "none" is matched case-insensitively; any other value is parsed as an ISO-8601 period,
        // so "PT15M" gives "15 minutes before", and an unparsable string throws
        // IllegalArgumentException from the Period constructor.
        if (period.equalsIgnoreCase("none"))
        {
            resultStr = "No Reminder";
            return resultStr;
        }
        else
        {            
            Period p = new Period(period);
            PeriodFormatter formatter = PeriodFormat.getDefault();        
            resultStr = String.format("%s before", formatter.print(p));  
            
        }
        
        return resultStr;
        
    }
    
    public static String formatRepeatButton(DateTime dt, String freq)
    {
        // Plain "monthly" is mapped to the day-of-month form, because formatRepeatInfo recognizes
        // only "monthly1" and "monthly2".
        if (freq.equals("monthly"))
        {
            freq = "monthly1";
        }
        
        return formatRepeatInfo(freq, dt);
    }
    
    public static String formatRepeatInfo(String freq, DateTime dt)
    {
        String resultStr;
        
        // Matched case-sensitively; an unrecognized code, including bare "monthly" passed here
        // directly, falls through to "Custom Repeat".
        if (freq.equals("never"))
        {
            resultStr = "No Repeat";
        }
        else if (freq.equals("daily"))
        {
            resultStr = "Every Day";
        }
        else if (freq.equals("weekly"))
        {
            //Every Tuesday
            DateTimeFormatter fmt = DateTimeFormat.forPattern("EEEE");
            resultStr = String.format("Every %s", fmt.print(dt));
        }
        else if (freq.equals("monthly1"))
        {
            //Every 4th of the Month
            resultStr = String.format("Every %s of the Month", numToSuffix(dt));      
        }
        else if (freq.equals("monthly2"))
        {
            //Every nth Tue of the Month
            DateTimeFormatter fmt = DateTimeFormat.forPattern("EE");
            resultStr = String.format("Every nth %s of the Month", fmt.print(dt));
        }
        else if (freq.equals("yearly"))
        {
            //Every May 4th
            DateTimeFormatter fmt = DateTimeFormat.forPattern("MMMM");
            // Joins the full month name with the ordinal day, for example "Every May 4th".
            resultStr = String.format("Every %s %s", fmt.print(dt), numToSuffix(dt));
        }
        else
        {
            resultStr = "Custom Repeat";
        }
        return resultStr;
    }
    public static String formatAlarmInfoDT(DateTime dt, String period)
    {
        return formatAlarmInfo(dt.getMillis(), period);
    }

    public static String formatAlarmInfo(long utcStart, String period)
    {
        String resultStr;
        
        // Here "PT0S" marks the absence of a reminder, whereas formatAlarmButton uses "none" for
        // that case.
        if (period.equalsIgnoreCase("PT0S"))
        {
            resultStr = "No reminder has been set for this event.";
            return resultStr;
        }
        else
        {
            Period p = new Period(period);
            PeriodFormatter formatter = PeriodFormat.getDefault();
            DateTime dt = new DateTime(utcStart);
            
            // The reminder time is the event start minus the period: a 10:00 start with "PT15M" is
            // reported at 9:45 on that date.
            dt = dt.minus(p);
            
            resultStr = "A reminder is set for ";
            resultStr = resultStr + formatter.print(p);
            resultStr = resultStr + " before the event";
            
            resultStr = resultStr + " at ";
            DateTimeFormatter fmt = DateTimeFormat.shortTime();
            resultStr = resultStr + fmt.print(dt);
            
            resultStr = resultStr + " on ";
            fmt = DateTimeFormat.longDate();
            resultStr = resultStr + fmt.print(dt);
            
            resultStr = resultStr + ".";
        }
        return resultStr;
    }
        
    /**
     * Falls back to a generic name when the subject is null or empty.
     */
    public static String formatSubject(String subject)
    {
        String resultStr;
        if (subject != null && subject.length() > 0)
        {
            resultStr = subject;
        }
        else
        {
            resultStr = "The Event";
        }
        return resultStr;
    }

    public static String formatRepeatMonthly(DateTime dt, boolean byDay)
    {
        String resultStr;
        // By date, for example "Monthly on the 25th"; otherwise by the full weekday name.
        if (byDay == false)
        {
            //Monthly on the 25th
            resultStr = String.format("Monthly on the %s", numToSuffix(dt));    
        }
        else
        {
            //Monthly on nth Tuesday
            DateTimeFormatter fmt = DateTimeFormat.forPattern("EEEE");
            resultStr = String.format("Monthly on nth %s", fmt.print(dt));
        }
        
        return resultStr;
        
        
    }
    
    /**
     * Appends an English ordinal suffix to the day-of-month. Because days run only from 1 to 31,
     * checking 11, 12 and 13 first covers every teen exception: 12 gives "12th", 21 gives "21st",
     * 22 gives "22nd", and 3 gives "3rd".
     */
    public static String numToSuffix(DateTime dt)
    {
       String resultStr;
        
       DateTimeFormatter fmt = DateTimeFormat.forPattern("d"); 
       resultStr = fmt.print(dt);  
       
       if (resultStr.equals("11") || resultStr.equals("12") || resultStr.equals("13"))
       {
           resultStr = resultStr +  "th";   
       }
       else if(resultStr.endsWith("1"))
       {
           resultStr = resultStr + "st";
       }
       else if(resultStr.endsWith("2"))
       {
           resultStr = resultStr + "nd";
       }
       else if(resultStr.endsWith("3"))
       {
           resultStr = resultStr + "rd";
       }
       else
       {
           resultStr = resultStr + "th";
       }
       return resultStr;
    }

}
