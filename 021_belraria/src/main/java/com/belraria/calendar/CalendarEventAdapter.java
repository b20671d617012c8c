/*
 * Gives one read interface over an event stored either as a CalendarEvent or as an EventSlice, and
 * wraps an ActiveRecordSlice in a new EventSlice. Each constructor sets one of the two fields and
 * leaves the other null. Every getter reads the slice when present and otherwise the event.
 * getAllDayEnd and getTimeZone derive values from the stored fields: the last second of an all-day
 * span, and a java TimeZone from the stored id.
 */
package com.belraria.calendar;

import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.pim.CalendarEvent;
import com.belraria.pim.EasTimezone;

import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

class CalendarEventAdapter {
	final EventSlice slice;
	final CalendarEvent event;
	
	CalendarEventAdapter(CalendarEvent event){
		slice = null;
		this.event = event;	
	}
	CalendarEventAdapter(EventSlice slice){
		this.slice = slice;
		this.event = null;
	}
	CalendarEventAdapter(ActiveRecordSlice slice){
		this.slice = new EventSlice(slice);
		this.event = null;
	}
	long getId(){
		if (slice != null){
			return slice.id;
		}else {
			return event.getId();
		}
	}
	DateTime getStart(){
		if (slice != null){
			return new DateTime(slice.startTimestamp);
		}else {
			return new DateTime(event.startTimestamp);
		}
	}
	DateTime getEnd(){
		if (slice != null){
			return new DateTime(slice.endTimestamp);
		}else {
			return new DateTime(event.endTimestamp);
		}
	}
	DateTime getAllDayEnd(){
		if (slice != null){
			return getAllDayEndTime(slice.startTimestamp, slice.endTimestamp);
		}else {
			return getAllDayEndTime(event.startTimestamp, event.endTimestamp);
		}
	}
	long getStartTimestamp(){
		if (slice != null){
			return slice.startTimestamp;
		}else {
			return event.startTimestamp;
		}
	}
	long getEndTimestamp(){
		if (slice != null){
			return slice.endTimestamp;
		}else {
			return event.endTimestamp;
		}
	}
	/**
	 * Adds the whole days between start and end, truncated, to the start, then sets the time to
	 * 23:59:59.000 in the default zone. A 23-hour span adds 0 days and ends on the start day. A
	 * span of exactly 86,400,000 ms adds one day and ends at 23:59:59 on the next day.
	 */
	DateTime getAllDayEndTime(long startTimeStamp, long endTimeStamp) {		
		final long millisInDay = 1000 * 60 * 60 * 24;
		int numDaysToAdd = (int) ((endTimeStamp - startTimeStamp) / millisInDay);
		long millisToAdd = numDaysToAdd * millisInDay;

		return new DateTime(startTimeStamp).plus(millisToAdd).withTime(23, 59, 59, 0);
	}
	long getEndValidity(){
		if (slice != null){
			return slice.endValidity;
		}else {
			return event.endValidity;
		}
	}
	String getTimeZoneId(){
		if (slice != null){
			return slice.timeZoneId;
		}else {
			return event.timeZoneId;
		}
	}
	long calendarId(){
		if (slice != null){
			return slice.calendarId;
		}else {
			return event.getCalendarId();
		}
	}
	String getRrule(){
		if (slice != null){
			return slice.rrule;
		}else {
			return event.rrule;
		}
	}
	boolean isAllDay(){
		if (slice != null){
			return slice.allDay;
		}else {
			return event.isAllDay();
		}
	}
	boolean isRecurring(){
		if (slice != null){
			return slice.isRecurring();
		}else {
			return event.isRecurring();
		}
	}
	
	/**
	 * A null or empty id gives UTC. An id longer than 200 characters is parsed as a serialized EAS
	 * zone. Anything else is looked up as a Joda zone id.
	 */
	public TimeZone getTimeZone(){
		String timeZoneId = getTimeZoneId();
		
		TimeZone zone;
		
		if(timeZoneId == null || timeZoneId.length() == 0) {
			return DateTimeZone.UTC.toTimeZone();
		} else if(timeZoneId.length() > 200) {
			// long ids are serialized EAS time zones
			EasTimezone e = new EasTimezone(timeZoneId);
			zone = e.getTimeZone();
		} else {  // zone id, e.g. "US/Pacific"
			try {
				// DateTimeZone.forID throws IllegalArgumentException for an id it does not know,
				// which the catch below turns into UTC.
				zone = DateTimeZone.forID(timeZoneId).toTimeZone();
				
			} catch (Exception e) {
				// unknown ids fall back to UTC
				return DateTimeZone.UTC.toTimeZone();	
			}
		}
		
		return zone;
	}
}
