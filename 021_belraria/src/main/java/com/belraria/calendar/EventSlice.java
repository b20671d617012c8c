/*
 * Holds a lightweight, immutable view of an event row, read from an ActiveRecordSlice by field
 * name, or copied from another slice with new start and end times.
 */
package com.belraria.calendar;

import com.belraria.oasis.activerecord.ActiveRecordSlice;

import org.joda.time.DateTime;

class EventSlice {
    public final long id;
    public final long startTimestamp;
    public final long endTimestamp;
    public final DateTime start;
    public final DateTime end;
    public final long endValidity;
    public final long calendarId;
    public final String rrule;
    public final boolean allDay;
    public final String timeZoneId;

    /**
     * Each field is cast and unboxed directly, so a missing or null value raises a
     * NullPointerException, and a value of another type raises a ClassCastException.
     */
    EventSlice(ActiveRecordSlice eventSlice) {
        id = eventSlice.getId();
        startTimestamp = (Long) eventSlice.getField("startTimestamp");
        start = new DateTime(startTimestamp);
        endTimestamp = (Long) eventSlice.getField("endTimestamp");
        end = new DateTime(endTimestamp);
        endValidity = (Long) eventSlice.getField("endValidity");
        calendarId = (Long) eventSlice.getField("calendarId");
        rrule =  (String) eventSlice.getField("rrule");
        allDay =  (Boolean) eventSlice.getField("allDay");
        timeZoneId =  (String) eventSlice.getField("timeZoneId");
    }

    /**
     * Everything except the times is copied from the source slice, and both the timestamps and the
     * DateTime values come from the new start and end.
     */
    EventSlice(EventSlice event, DateTime start, DateTime end) {
    	this.id = event.id;
    	this.start = start;
		this.startTimestamp = start.getMillis();
		this.end = end;
		this.endTimestamp = end.getMillis();
		this.endValidity = event.endValidity;
		this.calendarId = event.calendarId;
		this.rrule = event.rrule;
		this.allDay = event.allDay;
		this.timeZoneId = event.timeZoneId;
    }

    /**
     * An empty rule string counts as non-recurring, just like null.
     */
    boolean isRecurring() {
        return rrule != null && rrule.length() > 0;
    }
}
