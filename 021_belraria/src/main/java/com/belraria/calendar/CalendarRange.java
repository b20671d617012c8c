/*
 * Holds one lazily filled CalendarDay slot for each date from start to end inclusive, all tied to
 * one calendar id and free-times flag. Events are routed to their date's slot, creating the day on
 * first use. Dates outside the range are ignored. The range can be cut down to a sub-range or
 * serialized as JSON, and days never filled are emitted as fresh empty days.
 */
package com.belraria.calendar;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONSerializable;

class CalendarRange implements JSONSerializable {
    LocalDate start;
    LocalDate end;
    CalendarDay[] days;
    long calendarId;
    boolean freeTimes;
    private int maxNoteLen = -1;  // -1 means no max

    CalendarRange(LocalDate start, LocalDate end, long calendarId, boolean freeTimes) {
        super();
        this.start = start;
        this.end = end;
        // The count is inclusive of both ends: a start of Jan 1 and an end of Jan 3 give 3 slots.
        // The end must not be before the start, or the array size is zero or negative.
        int numDays = Days.daysBetween(start, end).getDays() + 1;
        days = new CalendarDay[numDays];
        this.calendarId = calendarId;
        this.freeTimes = freeTimes;
    }

    void addEventToDate(LocalDate date, EventOccurrence e) {
        CalendarDay day = getOrCreate(date);
        if(day != null) {
            day.addEvent(e);
        }
    }

    void addAllDayEventToDate(LocalDate date, EventOccurrence e) {
        CalendarDay day = getOrCreate(date);
        if(day != null) {
            day.addAllDayEvent(e);
        }
    }

    /**
     * A date outside the range gives null, which both add methods treat as "drop the event".
     * Synchronized so two threads cannot each create a separate CalendarDay for the same slot.
     */
    synchronized CalendarDay getOrCreate(LocalDate date) {
        int index = getIndexOfDate(date);
        if(index == -1) {
            return null;
        }

        CalendarDay day = days[index];
        if(day == null) {
            day = new CalendarDay(date, calendarId, freeTimes);
            days[index] = day;
        }
        return day;
    }

    /**
     * Replaces any day already stored for that date, and silently ignores days outside the range.
     */
    synchronized void addDay(CalendarDay day) {
        int index = getIndexOfDate(day.date);
        if(index == -1) return;

        days[index] = day;
    }
    
    /**
     * The index is the day offset from start. For example, start Jan 1 and date Jan 4 give index
     * 3, and any negative or too-large offset maps to -1.
     */
    private int getIndexOfDate(LocalDate date) {
        int index = Days.daysBetween(start, date).getDays();
        if(index < 0 || index >= days.length) {
            return -1;
        }
        return index;
    }

    /**
     * Updates only the days created so far. Empty slots pick up the new id when they are created
     * later.
     */
    synchronized void switchCalendarId(long calendarId) {
        this.calendarId = calendarId;

        for(final CalendarDay day : days) {
            if(day != null) {
                day.calendarId = this.calendarId;
            }
        }
    }

    /**
     * The new range stores the same CalendarDay objects rather than copies, so later changes to a
     * day show up in both ranges. Days outside the new bounds are skipped, and addDay would drop
     * them anyway.
     */
    CalendarRange toCalendarRange(LocalDate start, LocalDate end) {
        CalendarRange newRange = new CalendarRange(start, end, calendarId, freeTimes);

        for(final CalendarDay day : days) {
            if(day == null
            || day.date.isBefore(start)
            || day.date.isAfter(end))
            {
                continue;
            }

            newRange.addDay(day);
        }
        return newRange;
    }
    
    public JSONObject toJSONObject() {
		try {
    	    return new JSONObject(toJSONString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new JSONObject();
    }

    /**
     * Empty slots get a temporary day built from start plus the slot offset, which is not stored
     * back, so the output always has one entry per date.
     */
    public String toJSONString() {
		
		final StringBuilder json = new StringBuilder(24 * 1024);
    	
    	json.append("{\"days\":[");
        for(int i=0; i<days.length; i++) {
            CalendarDay day = days[i];
            if(day == null) {
                day = new CalendarDay(start.plusDays(i), calendarId, freeTimes);
            }
            // The note limit is pushed onto every day just before writing, stored days included.
            day.setMaxNoteLen(maxNoteLen);
            json.append(day.toJSONString());

            if(i < days.length-1) {
                json.append(",");
            }
        }
                
        json.append("]}");
		
		return json.toString();
    }
    
    public int getObjectCount(){
    	// Null slots add nothing. Only days that actually exist contribute their own counts on top
    	// of the base of 3.
    	int count = 3;
    	for(final CalendarDay day : days) {
    		if (day != null){
    			count += day.getObjectCount();
    		}
    	}
    	return count;
    }
    
	public int getMaxNoteLen() {
		return maxNoteLen;
	}

	public void setMaxNoteLen(int maxNoteLen) {
		this.maxNoteLen = maxNoteLen;
	}

}
