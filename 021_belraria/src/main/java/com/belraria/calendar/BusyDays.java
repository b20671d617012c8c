/*
 * Turns a date range and a list of event slices into a compact per-day busy summary. The
 * constructor makes one slot for each calendar day, counting both ends. checkEventSlice is called
 * once per slice and marks the morning, afternoon and evening sections of the day the slice starts
 * on. Separate flags record slices that belong to the requested calendar. toJSONString then writes
 * each day's six flags as a single character, and toJSONObject parses that string back into an
 * object.
 */
package com.belraria.calendar;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Interval;
import org.joda.time.LocalDate;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONSerializable;

class BusyDays
    implements JSONSerializable
{

    private static int BUSY_DAY_CHAR_LENGTH = 125;
    private int requestedNumberOfDays;
    private LocalDate startDate;
    /**
     * One slot per day, counted from startDate; a slot stays null until a slice lands on that day,
     * and a null slot is written as an all-clear day.
     */
    private BusyDay days[];
    private long calendarId;

    BusyDays(LocalDate startDate, LocalDate endDate, long calendarId)
    {
        this.startDate = startDate;
        this.calendarId = calendarId;

        Days daysCalc = Days.daysBetween(startDate, endDate);
        // daysBetween leaves out the end day, so one is added: a start and end two days apart give
        // 3 slots, and equal dates give 1.
        requestedNumberOfDays = daysCalc.getDays() + 1;
        days = new BusyDay[requestedNumberOfDays];
    }

    void checkEventSlice(EventSlice e)
    {
        Interval eventDuration;
        try
        {
            // Joda throws IllegalArgumentException when the end is before the start; such a slice
            // becomes a zero-length interval at its start, so it is still tested against the
            // sections.
            eventDuration = new Interval(e.start, e.end);
        }
        catch (IllegalArgumentException ex)
        {
            eventDuration = new Interval(e.start, e.start);
        }
        // Only the day holding the slice's start is marked, even when the slice runs past
        // midnight. That day must lie inside the range, or the index is negative or past
        // days.length and the array access throws.
        int startDateIndex = Days.daysBetween(startDate, e.start.toLocalDate()).getDays();

        BusyDay eventDay = getOrCreateBusyDay(startDateIndex);

        // Beginning of day
        if (!eventDay.beg && eventDuration.overlaps(eventDay.begInterval)) eventDay.beg = true;
        // Middle of day
        if (!eventDay.mid && eventDuration.overlaps(eventDay.midInterval)) eventDay.mid = true;
        // End of day
        if (!eventDay.end && eventDuration.overlaps(eventDay.endInterval)) eventDay.end = true;

        /* Event explicitly added to this calendar */
        if (calendarId != -1L && calendarId == e.calendarId)
        {
            // Beginning of day
            if (!eventDay.calBeg && eventDuration.overlaps(eventDay.begInterval)) eventDay.calBeg = true;
            // Middle of day
            if (!eventDay.calMid && eventDuration.overlaps(eventDay.midInterval)) eventDay.calMid = true;
            // End of day
            if (!eventDay.calEnd && eventDuration.overlaps(eventDay.endInterval)) eventDay.calEnd = true;
        }
    }

    /**
     * Flags for three sections of one day: beg/mid/end are set by any slice, the cal* flags only
     * by slices whose calendarId matches. getOrCreateBusyDay fills in the intervals.
     */
    private class BusyDay
    {
        boolean beg;
        boolean mid;
        boolean end;

        boolean calBeg;
        boolean calMid;
        boolean calEnd;

        long beginningOfDay;

        private static final int BEG_INTERVAL_END = 12;
        Interval begInterval;

        private static final int MID_INTERVAL_END = 17;
        Interval midInterval;

        Interval endInterval;
    }

    /**
     * Builds a slot only on first use, so days without events stay null; it is synchronized on
     * this BusyDays.
     */
    private synchronized BusyDay getOrCreateBusyDay(int index)
    {
        // TODO: Add days that span multiple days, like spring break

        BusyDay busyDay = days[index];
        if (busyDay != null)
        {
            return busyDay;
        }
        busyDay = new BusyDay();
        DateTime beginningOfDay = getStartOfDay(index);

        busyDay.beginningOfDay = beginningOfDay.getMillis();
        // Each section ends one minute before the next begins: the morning runs from 00:00 to
        // 11:59 and the afternoon from 12:00 to 16:59, with the day starting in the default time
        // zone.
        busyDay.begInterval = new Interval(beginningOfDay.getMillis(), beginningOfDay
                .plusHours(BusyDay.BEG_INTERVAL_END).minusMinutes(1).getMillis());
        busyDay.midInterval = new Interval(beginningOfDay.plusHours(BusyDay.BEG_INTERVAL_END).getMillis(),
                beginningOfDay.plusHours(BusyDay.MID_INTERVAL_END).minusMinutes(1).getMillis());
        // Runs up to the last millisecond of the day
        busyDay.endInterval = new Interval(beginningOfDay.plusHours(BusyDay.MID_INTERVAL_END).getMillis(), beginningOfDay
                .plusMillis(beginningOfDay.millisOfDay().getMaximumValue()).getMillis());
        days[index] = busyDay;
        return busyDay;
    }

    private DateTime getStartOfDay(int index)
    {
        LocalDate date = startDate.plusDays(index);
        return date.toDateTimeAtStartOfDay();
    }

    /**
     * 64 characters, one for each possible 6-bit state, so the state is the index: state 5 maps to
     * '5' and state 15 to 'F'.
     */
    private static final char[] state2token = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz+-"
            .toCharArray();

    private void busyDayToJSON(int index, StringBuffer buffer)
    {
        // Returns a token for each day. Each day was previously serialized to JSON taking 125 characters. The token is a single character
        // that acts as a sort of bit mask, our protocol which simply embeds details about the day into the first 6 bits of each token.
        final BusyDay day = days[index];
        // Bits 0-2 hold the flags for any slice and bits 3-5 the calendar-specific ones. A day
        // busy in the morning and evening gives 1|4 = 5; add a matching-calendar slice in the
        // morning and it becomes 13, token 'D'.
        int state = 0;
        if (day != null)
        {  // Change state based on which "sections" of the day are "busy".
            if (day.beg)
                state |= 1;
            if (day.mid)
                state |= 2;
            if (day.end)
                state |= 4;
            if (day.calBeg)
                state |= 8;
            if (day.calMid)
                state |= 16;
            if (day.calEnd)
                state |= 32;
        }
        // There are 64 states, so we can just look up the token.
        buffer.append(state2token[state]);
    }

    /**
     * Older encoding with one JSON object per day; an empty slot has no BusyDay to read, so its
     * date is worked out again from the index.
     */
    private String OLD_busyDayToJSON(int index)
    {
        BusyDay day = days[index];
        StringBuffer buffer = new StringBuffer(BUSY_DAY_CHAR_LENGTH);
        if (day == null)
        {
            buffer.append("{\"busyBeg\":false,\"busyMid\":false,\"busyEnd\":false,\"busyCalBeg\":false,\"busyCalMid\":false,\"busyCalEnd\":false,");
            buffer.append("\"date\":");
            buffer.append(this.getStartOfDay(index).getMillis());
            buffer.append("}");
        }
        else
        {
            buffer.append("{\"busyBeg\":");
            buffer.append(day.beg);
            buffer.append(",\"busyMid\":");
            buffer.append(day.mid);
            buffer.append(",\"busyEnd\":");
            buffer.append(day.end);
            buffer.append(",\"busyCalBeg\":");
            buffer.append(day.calBeg);
            buffer.append(",\"busyCalMid\":");
            buffer.append(day.calMid);
            buffer.append(",\"busyCalEnd\":");
            buffer.append(day.calEnd);
            buffer.append(",\"date\":" + day.beginningOfDay + "}");
        }
        return buffer.toString();
    }

    @Override
    public JSONObject toJSONObject()
    {
        JSONObject obj = null;
        try
        {
            // On a JSONException the stack trace is printed and an empty object is returned
            // instead of throwing.
            obj = new JSONObject(toJSONString());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            obj = new JSONObject();
        }
        return obj;
    }

    public String OLD_toJSONString()
    {
        StringBuffer buffer = new StringBuffer((requestedNumberOfDays - 1) + (requestedNumberOfDays * BUSY_DAY_CHAR_LENGTH)
                + 9);

        buffer.append("{\"days\":[");
        for (int i = 0; i < days.length; i++)
        {
            if (i == days.length - 1)
            {
                buffer.append(OLD_busyDayToJSON(i));
            }
            else
            {
                buffer.append(OLD_busyDayToJSON(i));
                buffer.append(",");
            }
        }
        buffer.append("]}");
        return buffer.toString();
    }

    @Override
    public String toJSONString()
    {
        // One token per day, plus room for the fixed text and the start millis.
        StringBuffer buffer = new StringBuffer(requestedNumberOfDays + 64);

        buffer.append("{ date: ");
        // Only day 0's start millis are written; each following token stands for the next calendar
        // day in order.
        buffer.append(getStartOfDay(0).getMillis());
        buffer.append(", days: '");

        for (int i = 0; i < days.length; i++)
        {
            busyDayToJSON(i, buffer);
        }
        
        // The token list ends with a single quote char and is enclosed by the curly braces. "' }"
        buffer.append("' }");

        return buffer.toString();
    }
}
