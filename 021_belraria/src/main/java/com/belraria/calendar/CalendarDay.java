/*
 * Collects one day's timed and all-day event occurrences and writes them as JSON. When calendarId
 * is positive, only that calendar's events are kept. While writing, it runs the overlap
 * calculation on the kept timed events and records other calendars' timed events as busy times.
 * When free times are wanted, it also feeds every timed event into a FreeTime covering the day.
 * The add methods create their lists lazily, so either list may be null until an event is added.
 */
package com.belraria.calendar;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONSerializable;

class CalendarDay implements JSONSerializable {	
	
	LocalDate date;
	List<EventOccurrence> events;
	List<EventOccurrence> allDayEvents;
	long calendarId;
	boolean wantFreeTimes;
	final long minDuration = 30*60*1000; // 30 minutes
	/**
	 * -1 is the starting value and is passed to every kept timed event during serialization.
	 */
	private int maxNoteLen = -1;
	
	CalendarDay(LocalDate date, long calendarId,boolean wantFreeTimes){
		this.date = date;
		this.calendarId = calendarId;
		this.wantFreeTimes = wantFreeTimes;
		this.maxNoteLen = -1;
	}
	
	synchronized void addEvent(EventOccurrence e){
		if (events == null){
			events = new ArrayList<EventOccurrence>();
		}
		events.add(e);
	}
	
	synchronized void addAllDayEvent(EventOccurrence e){
		if (allDayEvents == null){
			allDayEvents = new ArrayList<EventOccurrence>();
		}
		allDayEvents.add(e);
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject result;
		
		try {
			// The object is built by reparsing the string form. On a parse failure, the stack
			// trace is printed and an empty object is returned.
			result = new JSONObject(toJSONString());
		} catch (JSONException e) {
			e.printStackTrace();
			result = new JSONObject();
		}
		
		return result;
	}

	@Override
	public String toJSONString() {		
		List<EventOccurrence> calendarSpecificEvents = new ArrayList<EventOccurrence>();
		
		BusyTime busyTimes = null;
		FreeTime freeTimes = null;
		if(wantFreeTimes) {
			// Times on this scale are hour*100 plus hundredths of an hour, so 2400 marks the end
			// of the day.
			freeTimes = new FreeTime(0, 2400); // handles whole day
		}
		
		
		
		JSONArray regularEventArray = new JSONArray();
		if(events != null) {
			for(EventOccurrence e : events) {
				// A calendarId of zero or less keeps events from every calendar.
				if(calendarId > 0 && calendarId != e.calendarId) {
					continue;
				}

				e.setMaxNoteLen(maxNoteLen); // propagate
				calendarSpecificEvents.add(e); // separate list for calculating overlaps
				regularEventArray.put(e);
			}
			
			// Overlaps are computed only among events of the selected calendar.
			EventOverlapCalculator.calculateOverlaps(calendarSpecificEvents);
			
			// This pass covers every timed event, so free times also count events from other
			// calendars.
			for(EventOccurrence e : events) {
				if(calendarId > 0 && calendarId != e.calendarId) {
					//not the calendar we care about, add it to busy times so "none" calendar gets marked properly
					if(busyTimes == null) {
						busyTimes = new BusyTime(e.startDecimal, e.endDecimal);
					} else {
						busyTimes.addTime(e.startDecimal, e.endDecimal);
					}
				}
				
				// short events use their exact start and end times
				if(wantFreeTimes) {
					int startDecimal = -1, endDecimal = -1;
					if((e.end.getMillis() - e.start.getMillis()) < minDuration) {
						// minutes*10/6 converts minutes into hundredths of an hour with integer
						// division. For example, 9:45 gives 900 + 75 = 975, and 10:20 gives 1000 +
						// 33 = 1033.
						startDecimal = (e.start.getHourOfDay()*100 + e.start.getMinuteOfHour()*10/6);
						endDecimal = (e.end.getHourOfDay()*100 + e.end.getMinuteOfHour()*10/6);
					}
					
					
					// otherwise use the event's own decimal times
					if(startDecimal == -1) { startDecimal = e.startDecimal; }
					if(endDecimal == -1) { endDecimal = e.endDecimal; }
					
					
					freeTimes.addEventTime(startDecimal, endDecimal);
				}
			}
		}

		JSONArray allDayEventArray = new JSONArray();
		if(allDayEvents != null) {
			for(EventOccurrence e : allDayEvents) {
				if(calendarId > 0 && calendarId != e.calendarId) {
					continue;
				}
				allDayEventArray.put(e);
			}
		}
		
		StringBuilder json = new StringBuilder();
		json.append("{\"date\":");
		// The day is written as the epoch millis of its start in the default time zone.
		json.append(this.date.toDateTimeAtStartOfDay().getMillis());
		json.append(",\"events\":");
		json.append(regularEventArray.toString());
		json.append(",\"allDayEvents\":");
		json.append(allDayEventArray.toString());
		if(wantFreeTimes && freeTimes != null) {
			json.append(",\"freeTimes\":");
			json.append(freeTimes.toJSONString());
		}
		// With no other-calendar events, busyTimes is written as an empty array.
		if(busyTimes == null) {
			json.append(",\"busyTimes\":[]}");
		} else {
			json.append(",\"busyTimes\":");
			json.append(busyTimes.toJSONString());
			json.append("}");
		}
		
		return json.toString();
	}

	public int getObjectCount() {
		
		// Starts from 2 and adds one per event in each list, counted before any calendar
		// filtering.
		int count = 2;
		
		if(events != null) {
			count += events.size();
		}
		if(allDayEvents != null) {
			count += allDayEvents.size();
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
