/*
 * Caches the JSON built for event and busy-day queries in two small LRU caches keyed by the query
 * parameters, so a repeated query skips the finder and serialization. On a miss, getEvents asks
 * CalendarEventFinder for a CalendarRange, and getBusyDays passes the slices it finds through
 * BusyDays. Each result is then stored and its length added to a running tally. A third cache
 * holds parsed recurrence-rule iterables for each event id, next to a list of ids whose rule
 * failed to parse. eventChanged and eventDeleted drop entries from that cache, while clear resets
 * the JSON caches and the failure list.
 */
package com.belraria.calendar;

import com.google.ical.compat.jodatime.LocalDateIterable;
import com.google.ical.compat.jodatime.LocalDateIteratorFactory;
import com.belraria.calendar.cache.LRUCache;
import com.belraria.calendar.cache.LinkedListLRUCache;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.pim.CalendarEvent;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class CalendarCache
{
    /**
     * Turns on the timing and size log lines; the hit and clear messages print either way.
     */
    private static final boolean DEBUG = true;

    private LRUCache<String, String> getEventsJsonCache;
    // TODO: Implement using byte counting. Having a fixed item size for
    // cache isn't ideal
    private static final int GET_EVENTS_JSON_CACHE_SIZE = 5;
    /**
     * Running total of key and value lengths in code points; it is only logged and reset by clear,
     * never used to limit the cache.
     */
    private int getEventsJsonCacheSize = 0;

    private LinkedListLRUCache<Long, LocalDateIterable> rruleIterCache;
    /**
     * Created on the first parse failure; ids in it are not parsed again until clear empties it.
     */
    private List<Long> corruptedRRuleCache;

    private LRUCache<String, String> getBusyDaysJsonCache;
    // TODO: Implement using byte counting. Having a fixed item size for
    // cache isn't ideal
    private static final int GET_BUSY_DAYS_CACHE_SIZE = 3;
    private int getBusyDaysJsonCacheSize = 0;

    /**
     * Static, so each new CalendarCache replaces the service for every instance; getRruleIter logs
     * rule failures through it.
     */
    private static CalendarService calendarService;

    public CalendarCache(CalendarService cal)
    {
        calendarService = cal;
        // TODO: Make cache size configurable
        getEventsJsonCache = new LinkedListLRUCache<String, String>(GET_EVENTS_JSON_CACHE_SIZE);
        getBusyDaysJsonCache = new LinkedListLRUCache<String, String>(GET_BUSY_DAYS_CACHE_SIZE);
    }

    public void init() throws ActiveRecordException, ParseException
    {
        // Pre-parse yesterday, today, and tomorrow
        LocalDate startDate = new DateTime().minusDays(1).toLocalDate();
        LocalDate endDate = new DateTime().plusDays(1).toLocalDate();

        // The range covers yesterday from 00:00 through tomorrow, in the default time zone.
        DateTime startDateTime = startDate.toDateTimeAtStartOfDay();
        // plusDays(1) then minusMillis(1) gives the last millisecond of tomorrow rather than its
        // start.
        DateTime endDateTime = endDate.plusDays(1).toDateTimeAtStartOfDay().minusMillis(1);
        // Fills the getEvents cache ahead of time; a later call reuses this entry only with the
        // same start, end, calendar 0, useSlices false and freeTimes true, since all of them form
        // the key.
        getEvents(startDateTime, endDateTime, 0, false, true);
    }

    public synchronized String getEvents(DateTime start, DateTime end, long calendarId, boolean useSlices, boolean freeTimes)
            throws ActiveRecordException, ParseException
    {
        // The key joins start, "-", end and calendarId with no separator before the id, then
        // useSlices and freeTimes, so calls differing only in those flags get separate entries.
        String jsonCacheKey = new StringBuffer().append(start).append("-").append(end).append(calendarId)
                .append("-").append(useSlices).append("-").append(freeTimes).toString();

        String json = getEventsJsonCache.get(jsonCacheKey);
        if (json != null)
        {
            System.out.println("CalendarCache: getEvents() LRU hit.");
            return json;
        }

        long queryStart = System.currentTimeMillis();
        CalendarRange range = CalendarEventFinder.find(this, start, end, calendarId, useSlices, freeTimes);
        long queryEnd = System.currentTimeMillis();
        range.setMaxNoteLen(100);

        json = range.toJSONString();
        long jsonEnd = System.currentTimeMillis();

        if (DEBUG)
        {
            System.out.println("CalendarCache: getEvents() database query took " + (queryEnd - queryStart) + "ms.");
            System.out.println("CalendarCache: getEvents() JSON generation took " + (jsonEnd - queryEnd) + "ms.");
        }

        // put may return a removed value; when it does, that value's length is taken off the
        // tally.
        String removedJson = getEventsJsonCache.put(jsonCacheKey, json);

        // Sizes are code point counts, so a character outside the Basic Multilingual Plane counts
        // once although it takes two chars.
        int keySize = jsonCacheKey.codePointCount(0, jsonCacheKey.length());
        int valueSize = json.codePointCount(0, json.length());

        getEventsJsonCacheSize += keySize + valueSize;

        if (removedJson != null)
        {
            int removedSize = removedJson.codePointCount(0, removedJson.length());
            getEventsJsonCacheSize -= keySize + removedSize;
        }

        if (DEBUG)
            System.out.println("CalendarCache: added " + (keySize + valueSize)
                    + " bytes to the getEvents() LRU cache (new size = " + getEventsJsonCacheSize + " bytes).");

        return json;
    }

    public synchronized String getBusyDays(DateTime start, DateTime end, long calendarId) throws ActiveRecordException
    {
        // Unlike getEvents, this key has no flags: start, end and calendar id alone pick out a
        // busy-days result, with the id appended straight after end.
        String jsonCacheKey = new StringBuffer().append(start).append("-").append(end).append(calendarId).toString();

        String json = getBusyDaysJsonCache.get(jsonCacheKey);
        if (json != null)
        {
            System.out.println("CalendarCache: getBusyDays() LRU hit.");
            return json;
        }

        List<EventSlice> events = CalendarEventFinder.findRegularEvents(this, start, end, calendarId);
        // BusyDays works on local dates, so the time of day in start and end changes which slices
        // are found but not the number of day slots.
        BusyDays days = new BusyDays(start.toLocalDate(), end.toLocalDate(), calendarId);
        for (EventSlice slice : events)
        {
            // Relies on every found slice starting between the two local dates, since
            // checkEventSlice indexes days by the slice's start day.
            days.checkEventSlice(slice);
        }

        json = days.toJSONString();

        String removedJson = getBusyDaysJsonCache.put(jsonCacheKey, json);

        int keySize = jsonCacheKey.codePointCount(0, jsonCacheKey.length());
        int valueSize = json.codePointCount(0, json.length());

        getBusyDaysJsonCacheSize += keySize + valueSize;

        if (removedJson != null)
        {
            int removedSize = removedJson.codePointCount(0, removedJson.length());
            getBusyDaysJsonCacheSize -= keySize + removedSize;
        }

        if (DEBUG)
            System.out.println("CalendarCache: added " + (keySize + valueSize)
                    + " bytes to the geBusyDays() LRU cache (new size = " + getBusyDaysJsonCacheSize + " bytes).");

        return json;
    }

    public LocalDateIterable getRruleIter(CalendarEventAdapter event) throws ParseException
    {
        return getRruleIter(Long.valueOf(event.getId()), event.getRrule(), event.getStart().toLocalDate());
    }

    public LocalDateIterable getRruleIter(EventSlice slice) throws ParseException
    {
        return getRruleIter(Long.valueOf(slice.id), slice.rrule, slice.start.toLocalDate());
    }

    private LocalDateIterable getRruleIter(Long id, String rrule, LocalDate start) throws ParseException
    {
        // Created on first use, with room for 500 iterables keyed by event id.
        if (rruleIterCache == null)
            rruleIterCache = new LinkedListLRUCache<Long, LocalDateIterable>(500);

        LocalDateIterable iter = rruleIterCache.get(id);
        // The corruptedRRuleCache check skips events whose recurrence rule
        // already failed to parse, so a corrupted recurring event is only
        // reported once instead of on every lookup.
        if (iter == null && (corruptedRRuleCache == null || !corruptedRRuleCache.contains(id)))
        {
            try
            {
                // Parsing happens only on a miss; a successful result is stored under the event
                // id, so later lookups for that event reuse it.
                iter = LocalDateIteratorFactory.createLocalDateIterable(rrule, start, true);
                rruleIterCache.put(id, iter);
            }
            catch (ParseException e)
            {
                if (corruptedRRuleCache == null)
                    corruptedRRuleCache = new ArrayList<Long>();
                calendarService.doLog("RRule corruption in event!");
                corruptedRRuleCache.add(id);
                // The caller gets null for a broken rule, now and on every later lookup while the
                // id stays in corruptedRRuleCache.
                iter = null;
            }
        }

        return iter;

    }

    /**
     * rruleIterCache is kept across clear; emptying corruptedRRuleCache means a broken rule is
     * parsed and logged again on its next lookup.
     */
    public synchronized void clear()
    {
        System.out.println("CalendarCache: cleared cache!");
        if (getEventsJsonCache != null)
        {
            getEventsJsonCache.clear();
        }
        if (getBusyDaysJsonCache != null)
        {
            getBusyDaysJsonCache.clear();
        }

        if (corruptedRRuleCache != null)
        {
            corruptedRRuleCache.clear();
        }

        getEventsJsonCacheSize = 0;
        getBusyDaysJsonCacheSize = 0;
    }

    public void eventChanged(CalendarEvent calendarEvent)
    {
        if (rruleIterCache != null && calendarEvent.isRecurring())
        {
            // Only recurring events are touched; storing null for the id makes the next get miss,
            // so getRruleIter parses the event's current rule again.
            rruleIterCache.put(calendarEvent.getId(), null);
        }
    }

    public void eventDeleted(Long eventId)
    {
        // Only ids that have a cached iterable are touched; storing null makes later lookups miss.
        if (rruleIterCache != null && rruleIterCache.get(eventId) != null)
        {
            rruleIterCache.put(eventId, null);
        }
    }
}
