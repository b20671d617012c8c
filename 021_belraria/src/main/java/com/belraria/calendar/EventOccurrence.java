/*
 * Represents one dated occurrence of an event, built either from a full CalendarEvent or from a
 * lighter EventSlice, and serialized to JSON for display. Times are converted to decimal hours,
 * where one hour is 100 units. The overlap count and index fields are left for other code in the
 * package to fill in. Only occurrences built from a full event carry subject, location, note,
 * alarm and the recurs-forever flag.
 */
package com.belraria.calendar;

import com.belraria.pim.CalendarEvent;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONSerializable;

public class EventOccurrence implements JSONSerializable {
	protected int overlapCount = 0;
	protected int overlapIndex = 0;
	/**
	 * Fifty decimal units equal thirty minutes, which is the minimum displayed length of an
	 * occurrence.
	 */
	private static int HALF_HOUR_LENGTH = 50;
	
    protected final LocalDate date;
    protected final DateTime start;
    protected final DateTime end;
    protected final int startDecimal;
    protected final int endDecimal;
    protected final long calendarId;
    private final boolean isAllDay;
    private final long id;
    private final boolean fromSlice;
    private final CalendarEventAdapter adapter;

    private final String subject;
    private final String location;
    private final String note;
    private final String alarm;
    private final boolean recursForever;
	
	private int maxNoteLen = -1;  // -1 means no max
    
    private final long duration;
    private final DateTime actualStart;

    private static final String ID = "id";
    private static final String START_DECIMAL = "start_decimal";
    private static final String END_DECIMAL = "end_decimal";
    private static final String OVERLAP_COUNT = "overlap_count";
    private static final String OVERLAP_INDEX = "overlap_index";
    private static final String START = "start";
    private static final String END = "end";
    private static final String ALLDAY = "allDay";
    private static final String SUBJECT = "subject";
    private static final String LOCATION = "location";
    private static final String NOTE = "note";
    private static final String ALARM = "alarm";
    private static final String CALENDAR_ID = "calendarId";
    private static final String RECURS_FOREVER = "isRecurringForever";

    protected EventOccurrence(CalendarEvent e, DateTime start, DateTime end, LocalDate day, DateTime actualStart) {
    	this.fromSlice = false;
    	this.id = e.getId();
    	this.calendarId = e.getCalendarId();
        this.start = start;
        this.end = end;
        this.date = day;
        this.duration = e.endTimestamp - e.startTimestamp;
        
        // Without an explicit start, a given day is combined with the time of day of start.
        // Otherwise the event's own start timestamp is used.
        if(actualStart != null) {
        	this.actualStart = actualStart;
        } else if(day != null) {
            this.actualStart = day.toDateTimeAtStartOfDay().plus(start.getMillisOfDay());
        } else {
            this.actualStart = new DateTime(e.startTimestamp);
        }            

        // Minutes are scaled to hundredths of an hour with integer division. For 9:30, 900 + 300 /
        // 6 = 950, and 9:10 gives 900 + 16 = 916.
        this.startDecimal = start.getHourOfDay() * 100 + ((start.getMinuteOfHour() * 10) / 6);
        
        int endDecimal = end.getHourOfDay() * 100 + ((end.getMinuteOfHour() * 10) / 6);
        // Short or inverted spans are stretched to half an hour. A start of 950 with an end of 975
        // becomes 1000, and an end at midnight (0) after a start of 2300 becomes 2350.
        this.endDecimal = (endDecimal - startDecimal < HALF_HOUR_LENGTH) ? startDecimal + HALF_HOUR_LENGTH : endDecimal;
        
        this.isAllDay = e.isAllDay();
    	this.subject = e.subject;
        this.location = e.location;
        this.note = e.note;
        this.alarm = e.alarm;
        // True only for a recurring event whose validity end is Long.MAX_VALUE.
        this.recursForever = e.isRecurring() && e.endValidity == Long.MAX_VALUE; 
        this.adapter = new CalendarEventAdapter(e);
    }

    /**
     * A slice carries no text fields, so they stay null and are never written to JSON.
     */
    protected EventOccurrence(EventSlice e, DateTime start, DateTime end, LocalDate day, DateTime actualStart) {
    	this.fromSlice = true;
    	this.id = e.id;
    	this.calendarId = e.calendarId;
        this.start = start;
        this.end = end;
        this.date = day;
        this.duration = e.endTimestamp - e.startTimestamp;
        
        if(actualStart != null) {
        	this.actualStart = actualStart;
        } else {
            this.actualStart = new DateTime(e.startTimestamp);
        }            

        this.startDecimal = start.getHourOfDay() * 100 + ((start.getMinuteOfHour() * 10) / 6);
        
        int endDecimal = end.getHourOfDay() * 100 + ((end.getMinuteOfHour() * 10) / 6);
        this.endDecimal = (endDecimal - startDecimal < HALF_HOUR_LENGTH) ? startDecimal + HALF_HOUR_LENGTH : endDecimal;
        
        this.isAllDay = e.allDay;
    	this.subject = null;
        this.location = null;
        this.note = null;
        this.alarm = null;
        this.recursForever = false;
        this.adapter = new CalendarEventAdapter(e);
    }
    
    public JSONObject toJSONObject() {
    	
        JSONObject json = new JSONObject();
        
		try {

	        final long actualStartMillis = actualStart.getMillis();

	        if(!isAllDay) {
				// The occurrence start and end in milliseconds are appended, so repeated
				// occurrences of one event get distinct ids. For example, id 7, a start of 1000
				// and a duration of 500 give "7-1000-1500".
				json.put(ID, ""+id+"-"+actualStartMillis+"-"+(actualStartMillis + duration)); // id has to incorporate duration that's not a part of event id

			} else {
				// All-day occurrences take their end millis from the adapter, not from start plus
				// duration.
				final DateTime endTime = adapter.getAllDayEndTime(actualStartMillis, (actualStartMillis+duration));
				json.put(ID, ""+id+"-"+actualStartMillis+"-"+ endTime.getMillis()); // id has to incorporate duration that's not a part of event id
			}


            json.put(START_DECIMAL, startDecimal);
            json.put(END_DECIMAL, endDecimal);
            json.put(OVERLAP_COUNT, overlapCount);
            json.put(OVERLAP_INDEX, overlapIndex);
            json.put(START, start.getMillis());
    		json.put(END, end.getMillis());
    		json.put(ALLDAY, isAllDay);
            // The calendar id is written as a string with an "id" prefix, not as a number.
            json.put(CALENDAR_ID, "id" + calendarId);
            
			
	        if (!fromSlice) {
	    		json.put(SUBJECT, subject);
	    		json.put(LOCATION, location);
	    		
				if(note != null) {
					// A negative limit means no truncation. For example, a limit of 10 on a
					// 25-character note keeps the first 10 characters, and a missing note is
					// written as an empty string.
					if(maxNoteLen >= 0 && maxNoteLen < note.length()) {
		                json.put(NOTE, note.substring(0, maxNoteLen));
					} else {
		                json.put(NOTE, note);
					}
	            } else {
		            json.put(NOTE, "");
	            }

	    		json.put(ALARM, alarm);
	    		json.put(RECURS_FOREVER, recursForever);
	        }
	        
		} catch (JSONException e) {
			// On failure the object is returned with whatever keys were already put.
			e.printStackTrace();
		}

        return json;
    }
    
    public String toJSONString() {
    	return toJSONObject().toString();
    }
    
	public int getMaxNoteLen() {
		return maxNoteLen;
	}

	public void setMaxNoteLen(int maxNoteLen) {
		this.maxNoteLen = maxNoteLen;
	}

}
