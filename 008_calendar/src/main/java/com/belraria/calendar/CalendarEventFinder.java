package com.belraria.calendar;

import com.google.ical.compat.jodatime.LocalDateIterable;
import com.google.ical.compat.jodatime.LocalDateIterator;
import com.google.ical.compat.jodatime.LocalDateIteratorFactory;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.activerecord.Column;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.pim.Calendar;
import com.belraria.pim.CalendarEvent;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class CalendarEventFinder
{
	/**
	 * A fixed 86,400,000 ms day; every "spans multiple days" test and the iterator back-off below
	 * measure against this, not against the real length of a DST transition day.
	 */
	private static final int millisInDay = 24 * 60 * 60 * 1000; // 24hours * 60 mins/hr * 60 secs/min * 1000 millis/sec
	
	/**
	 * Builds a CalendarRange covering start..end by date and files each matching event under the
	 * dates it touches. useSlices selects whether rows are loaded as ActiveRecordSlice column
	 * subsets or as full CalendarEvent records; both go through the same CalendarEventAdapter
	 * path.
	 */
	public static CalendarRange find(CalendarCache calendarCache, DateTime start, DateTime end, long calendarId, boolean useSlices, boolean freeTimes) throws ActiveRecordException, ParseException
	{
		CalendarRange range = new CalendarRange(start.toLocalDate(), end.toLocalDate(), calendarId, freeTimes);
		long queryStart = start.getMillis();
		long queryEnd = end.getMillis();
		
		if (useSlices) {
			SqlFind<ActiveRecordSlice> query = createQueryUsingSlices(queryStart, queryEnd, false, calendarId);
			List<ActiveRecordSlice> slices = ActiveRecord.find(query);
			List<CalendarEventAdapter> events = new ArrayList<CalendarEventAdapter>(slices.size());
			
			for (ActiveRecordSlice slice : slices) {
				addToRange(range, new CalendarEventAdapter(slice), start, end, calendarCache);
			}
		} else {
			SqlFind<CalendarEvent> query = createQuery(queryStart, queryEnd, false, calendarId);
			List<CalendarEvent> records = ActiveRecord.find(query);
			List<CalendarEventAdapter> events = new ArrayList<CalendarEventAdapter>(records.size());
			
			for (CalendarEvent record : records) {
				addToRange(range, new CalendarEventAdapter(record), start, end, calendarCache);
			}
		}
		return range;
	}
	
	/**
	 * Non-recurring events are placed directly, or split per day when they cross midnight.
	 * Recurring events are expanded into occurrences first. All-day and timed items go to separate
	 * lists in the range.
	 */
	private static void addToRange(CalendarRange range, CalendarEventAdapter event, DateTime start, DateTime end, CalendarCache calendarCache) throws ActiveRecordException, ParseException {
		if(!event.isRecurring()) { // event is not recurring
			int startMillisOfDay = event.getStart().getMillisOfDay();
			boolean spansMultipleDays = false;
			if(event.isAllDay()) {
				// For all-day events only a duration strictly longer than one day counts as
				// multi-day, so a normal single all-day event (exactly 86,400,000 ms) stays on one
				// date.
				spansMultipleDays = ((event.getEndTimestamp()-event.getStartTimestamp()) > millisInDay);
			} else {
				// For timed events the start's offset into the day is added to the duration. A
				// 23:00 start lasting 1h gives 82,800,000 + 3,600,000 = 86,400,000, which is >=
				// one day, so an event ending exactly at midnight is still treated as spanning.
				spansMultipleDays = ((startMillisOfDay + (event.getEndTimestamp()-event.getStartTimestamp()))>=millisInDay);
			}
			if(spansMultipleDays) {
				for (EventOccurrence occurrence : expandRegularEvent(start.toLocalDate(), end.toLocalDate(), event)) {
					LocalDate occurenceStartDate = occurrence.start.toLocalDate();
					if(event.isAllDay()) {
						range.addAllDayEventToDate(occurenceStartDate, occurrence);
					} else {
						range.addEventToDate(occurenceStartDate, occurrence);
					}
				}
			} else {
				EventOccurrence occurrence;
				// The adapter wraps either a slice or a full event; the occurrence must be built
				// from whichever one is set.
				if (event.slice != null) {
					occurrence = new EventOccurrence(event.slice, event.getStart(), event.getEnd(), null, null);
				} else {
					occurrence = new EventOccurrence(event.event, event.getStart(), event.getEnd(), null, null);
				}
				if(event.isAllDay()) {
					range.addAllDayEventToDate(event.getStart().toLocalDate(), occurrence);
				} else {
					range.addEventToDate(event.getStart().toLocalDate(), occurrence);
				}
			}
		} else { // event is recurring
			if(event.isAllDay()) {
				for (EventOccurrence occurrence : expandRecurrence(calendarCache, event, start.toLocalDate(), end.toLocalDate())) {
					range.addAllDayEventToDate(occurrence.date, occurrence);
				}
			} else {
				for (EventOccurrence occurrence : expandRecurrence(calendarCache, event, start.toLocalDate(), end.toLocalDate())) {
					range.addEventToDate(occurrence.date, occurrence);
				}
			}
		}
		
	}
	
	/**
	 * Returns timed events only (excludeAllDayEvents is true, so the query adds allDay = false).
	 * Each result is a single-day piece, because multi-day events and occurrences are split at day
	 * boundaries.
	 */
	public static List<EventSlice> findRegularEvents(CalendarCache calendarCache, DateTime start, DateTime end, long calId) throws ActiveRecordException
	{
		List<EventSlice> splitSlices = new ArrayList<EventSlice>();
		long queryStart = start.getMillis();
		long queryEnd = end.getMillis();
		LocalDate queryStartLocal = start.toLocalDate();
		LocalDate queryEndLocal = end.toLocalDate();
		SqlFind<ActiveRecordSlice> query = createQueryUsingSlices(queryStart, queryEnd, true, calId);
		List<ActiveRecordSlice> events = ActiveRecord.find(query);
		
		for (ActiveRecordSlice slice : events) {
			try {
			// A ParseException from one slice is printed and only that slice is dropped; the
			// remaining slices are still processed.
			EventSlice eventSlice = new EventSlice(slice);
			
			if(!eventSlice.isRecurring()) {
				DateTime sliceStart = eventSlice.start;
				DateTime sliceEnd = eventSlice.end;
				int startMillisOfDay = eventSlice.start.getMillisOfDay();
				long duration = eventSlice.endTimestamp-eventSlice.startTimestamp;
				boolean spansMultipleDays = ((startMillisOfDay + duration)>=millisInDay);
				if(spansMultipleDays) {
					splitSlices.addAll(splitMultidaySlice(queryStartLocal, queryEndLocal, sliceStart, sliceEnd, eventSlice));
				} else {
					splitSlices.add(eventSlice);
				}
			} else {
				for (EventSlice occurrenceSlice : expandRecurrence(calendarCache, eventSlice, start.toLocalDate(), end.toLocalDate())) {
					DateTime sliceStart = occurrenceSlice.start;
					DateTime sliceEnd = occurrenceSlice.end;
					int startMillisOfDay = occurrenceSlice.start.getMillisOfDay();
					long duration = occurrenceSlice.endTimestamp-occurrenceSlice.startTimestamp;
					boolean spansMultipleDays = ((startMillisOfDay + duration)>=millisInDay);
					if(spansMultipleDays) {
						splitSlices.addAll(splitMultidaySlice(queryStartLocal, queryEndLocal, sliceStart, sliceEnd, occurrenceSlice));
					} else {
						splitSlices.add(occurrenceSlice);
					}
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	} 
	
	return splitSlices;
}
	/**
	 * Placeholder order here must match createQueryParams exactly. A null or empty rrule both
	 * count as non-recurring. Non-recurring rows match if they start in the period, end in it, or
	 * enclose it. Recurring rows match if they start before the period ends and stay valid past
	 * its start.
	 */
	protected static String createQueryWhere(long queryStart, long queryEnd, boolean excludeAllDayEvents) {
		//Regular event:  Event starts between start and end of query period;  or event ends between start and end of query period; or event occurs partially before start and ends after end of query period
		//Recurrence:  Event starts before end of query period, and its validity period ends after start of query period
		
		String where = "((rrule IS NULL OR rrule = ?) AND (";
		where += "(? <= startTimestamp AND ? >= startTimestamp)";
		where += " OR (? <= endTimestamp AND ? >= endTimestamp)";
		where += " OR (? >= startTimestamp AND ? <= endTimestamp)";
		where += "))";
		where += " OR ((rrule NOT NULL AND rrule != ?)AND ? < endValidity AND ? > startTimestamp)";
		
		// The allDay placeholder is prepended, so its parameter must come first in the params
		// array.
		if(excludeAllDayEvents) {
			where = "allDay = ? AND (" + where + ")";
		} 
		return where;
	}
	
	/**
	 * 10 values fill the base clause: "" for the rrule test, three start/end pairs, "" again, then
	 * start and end for the recurrence test. An 11th value, false for allDay, leads when all-day
	 * events are excluded.
	 */
	protected static Object[] createQueryParams(long queryStart, long queryEnd, boolean excludeAllDayEvents) {
		Object[] params = null;
		if(excludeAllDayEvents) {
			params = new Object[]{false,"",queryStart,queryEnd,queryStart,queryEnd,queryStart,queryEnd,"",queryStart,queryEnd};
		} else {
			params = new Object[]{"",queryStart,queryEnd,queryStart,queryEnd,queryStart,queryEnd,"",queryStart,queryEnd};
		}
		return params;
	}
	
	private static SqlFind<CalendarEvent> createQuery(long queryStart, long queryEnd, boolean excludeAllDayEvents, long calId)
	{
		String where = createQueryWhere(queryStart, queryEnd, excludeAllDayEvents);
		Object[] params = createQueryParams(queryStart, queryEnd, excludeAllDayEvents);
		
		// A calId of zero or less means all calendars. The join then drops events whose calendar
		// has excludeFromAll set.
		if (calId <= 0) {
			return Sql.join(Sql.all(CalendarEvent.class).where(where, params), Sql.all(Calendar.class).where("excludeFromAll = 0"));
		} else {
			return Sql.all(CalendarEvent.class).where(where, params);
		}
	}
	
	private static SqlFind<ActiveRecordSlice> createQueryUsingSlices(long queryStart, long queryEnd, boolean excludeAllDayEvents, long calId)
	{
		String where = createQueryWhere(queryStart, queryEnd, excludeAllDayEvents);
		Object[] params = createQueryParams(queryStart, queryEnd, excludeAllDayEvents);

		// The foreign-key column is aliased to "calendarId" so slices expose it under a fixed
		// name, whatever the relationship's actual column is called.
		Column calendarId = Column.create(CalendarEvent.calendarRelationship.getForeignKeyColumnName(), Long.TYPE).alias("calendarId");
		
		if (calId <= 0) {
			return Sql.join(Sql.all(CalendarEvent.class).where(where, params).slices(new Object[]{calendarId, "startTimestamp", "endTimestamp", "rrule", "endValidity", "allDay", "timeZoneId"}), Sql.all(Calendar.class).where("excludeFromAll = 0"));
		} else {
			return Sql.all(CalendarEvent.class).where(where, params).slices(new Object[]{calendarId, "startTimestamp", "endTimestamp", "rrule", "endValidity", "allDay", "timeZoneId"});
		}
	}
	
	/**
	 * Expands one recurring event into occurrences that touch queryStart..queryEnd. Multi-day
	 * occurrences come back already split per day. An empty list is returned when the cache has no
	 * rule iterator for the event.
	 */
	public static List<EventOccurrence> expandRecurrence(CalendarCache calendarCache, CalendarEventAdapter event, LocalDate queryStart, LocalDate queryEnd) throws ParseException, ActiveRecordException
	{
		List<EventOccurrence> occurrences = new ArrayList<EventOccurrence>();
		TimeZone tz = event.getTimeZone();
		
		// get the event start time with respect to the start of the day at the event timezone.
		LocalTime startAtEventTimezone = new LocalTime(event.getStartTimestamp(), DateTimeZone.UTC);
		// Shifts the UTC time of day into the event's own zone, adding DST savings when the first
		// occurrence fell in daylight time. The rule dates are read on this shifted scale.
		startAtEventTimezone = startAtEventTimezone.plusMillis(tz.getRawOffset());
		if(tz.inDaylightTime(new Date(event.getStartTimestamp()))) {
			startAtEventTimezone = startAtEventTimezone.plusMillis(tz.getDSTSavings());
		}
		
		// where the event start time falls within the day
		int startMillisOfDay = startAtEventTimezone.getMillisOfDay();
		long endValidity = event.getEndValidity();
		long duration = event.getEndTimestamp() - event.getStartTimestamp();
		boolean spansMultipleDays = ((startMillisOfDay + duration)>=millisInDay);
		LocalDate recurrenceEndDate = new LocalDate(endValidity);
		DateTime recurrenceEndDateTime = new DateTime(endValidity);

		LocalDateIterable iterable = calendarCache.getRruleIter(event);
		if(iterable == null) {
			return occurrences;
		}
		
		LocalDateIterator dateIter = iterable.iterator();
		
		// Backs the iterator up by the number of whole days an occurrence can run, plus two, so
		// earlier occurrences that still reach into the query range are seen. Example: a 22:00
		// start lasting 30h gives (79,200,000 + 108,000,000) / 86,400,000 = 2, so it backs up 4
		// days.
		dateIter.advanceTo(queryStart.minusDays((int) (((startMillisOfDay + duration)/millisInDay))).minusDays(2));

		DateTimeZone localTimeZone = new DateTime().getZone(); // get the current time zone (for feeding into toDateTime)

		while (dateIter.hasNext()) {
			LocalDate eventDate = dateIter.next(); // eventDate will always be a UTC date bc rrule also contains "UTC" at end

			// get this occurrence's date by adding the startMillisOfDay in UTC time.
			DateTime rruleDateTime = eventDate.toDateTimeAtStartOfDay(DateTimeZone.UTC).plusMillis(startMillisOfDay);
			
			// rrule times have been advanced by the timezone so we need to put them back on the timezone scale 
			// by subtracting the timeoffset
			DateTime utcDateTime = rruleDateTime.minusMillis(tz.getRawOffset());
			
			// check whether this time is in dst
			boolean needDSTAdjustment = tz.inDaylightTime(utcDateTime.toDate());
			if(needDSTAdjustment) {
				utcDateTime = utcDateTime.minusMillis(tz.getDSTSavings());
			}
			
			// convert the occurence datetime in utc time into the current time's timezone
			DateTime occurrenceStart = utcDateTime.toDateTime(localTimeZone);
			LocalDate occurenceDate = occurrenceStart.toLocalDate();
			
			// check if we're past either the end of the repeat or the last date that we're considering
			Boolean isInfinite = false;

			// An endValidity of Long.MAX_VALUE marks an open-ended rule; the end-of-validity check
			// is skipped for it.
			if(event.slice != null) {
				isInfinite = (event.slice.endValidity == Long.MAX_VALUE);
			} else {
				isInfinite = (event.event.endValidity == Long.MAX_VALUE);
			}
			
			// LocalDate is encoded in UTC, so compare with UTC date.  
			// DateTime is encoded in this Timezone (but can compare instants with other datetimes anywhere)
			Boolean finiteCheck = (!isInfinite && (occurrenceStart.isAfter(recurrenceEndDateTime) || occurenceDate.isAfter(recurrenceEndDate)));
			// Dates come back in ascending order, so the first occurrence past validity or past
			// queryEnd ends the loop.
			if(finiteCheck || occurenceDate.isAfter(queryEnd)) { 
				break;
			}
			
			// for this case, the occurence date is before the start of queryStart and it doesn't span multiple days.
			// in this case, we don't need to do anything
			if(occurenceDate.isBefore(queryStart) && !spansMultipleDays) {
				// Occurrences before the range are only kept when they are multi-day, since they
				// may still cover dates inside it.
				continue;

			}
			
			// okay, so either this is a multi-day event so we can't throw out the start date for the 
			// first day and the occurence has a valid start date.
			if(spansMultipleDays) {
				// Splitting clips to queryStart..queryEnd, so a multi-day occurrence that began
				// before the range contributes only its in-range days.
				occurrences.addAll(splitRecurEvent(queryStart, queryEnd, occurrenceStart,occurrenceStart.plus(duration), event));
			} else {
				if (event.slice != null) {
					occurrences.add(new EventOccurrence(event.slice, occurrenceStart, occurrenceStart.plus(duration),occurrenceStart.toLocalDate(),occurrenceStart));
				} else {
					occurrences.add(new EventOccurrence(event.event, occurrenceStart, occurrenceStart.plus(duration),occurrenceStart.toLocalDate(),occurrenceStart));
				}
			}
		}
		return occurrences;
	}

	/**
	 * Same expansion as the adapter overload, producing EventSlice pieces instead of
	 * EventOccurrence. The time-zone steps and loop exit rules must stay in step with it.
	 */
	public static List<EventSlice> expandRecurrence(CalendarCache calendarCache, EventSlice slice, LocalDate queryStart, LocalDate queryEnd) throws ParseException, ActiveRecordException
	{
		List<EventSlice> slices = new ArrayList<EventSlice>();
		TimeZone tz = new CalendarEventAdapter(slice).getTimeZone();
		
		// get the event start time with respect to the start of the day at the event timezone.
		LocalTime startAtEventTimezone = new LocalTime(slice.startTimestamp, DateTimeZone.UTC);
		startAtEventTimezone = startAtEventTimezone.plusMillis(tz.getRawOffset());
		if(tz.inDaylightTime(new Date(slice.startTimestamp))) {
			startAtEventTimezone = startAtEventTimezone.plusMillis(tz.getDSTSavings());
		}
		
		// where the event start time falls within the day
		int startMillisOfDay = startAtEventTimezone.getMillisOfDay();
		long endValidity = slice.endValidity;
		long duration = slice.endTimestamp - slice.startTimestamp;
		boolean spansMultipleDays = ((startMillisOfDay + duration)>=millisInDay);
		LocalDate recurrenceEndDate = new LocalDate(endValidity);
		DateTime recurrenceEndDateTime = new DateTime(endValidity);

		LocalDateIterable iterable = calendarCache.getRruleIter(slice);
		if(iterable == null) {
			return slices;
		}
		
		LocalDateIterator dateIter = iterable.iterator();
		
		dateIter.advanceTo(queryStart.minusDays((int) (((startMillisOfDay + duration)/millisInDay))).minusDays(2));

		DateTimeZone localTimeZone = new DateTime().getZone(); // get the current time zone (for feeding into toDateTime)

		while (dateIter.hasNext()) {
			LocalDate eventDate = dateIter.next(); // eventDate will always be a UTC date bc rrule also contains "UTC" at end

			// get this occurrence's date by adding the startMillisOfDay in UTC time.
			DateTime rruleDateTime = eventDate.toDateTimeAtStartOfDay(DateTimeZone.UTC).plusMillis(startMillisOfDay);
			
			// rrule times have been advanced by the timezone so we need to put them back on the timezone scale 
			// by subtracting the timeoffset
			DateTime utcDateTime = rruleDateTime.minusMillis(tz.getRawOffset());
			
			// check whether this time is in dst
			boolean needDSTAdjustment = tz.inDaylightTime(utcDateTime.toDate());
			if(needDSTAdjustment) {
				utcDateTime = utcDateTime.minusMillis(tz.getDSTSavings());
			}
			
			// convert the occurence datetime in utc time into the current time's timezone
			DateTime occurrenceStart = utcDateTime.toDateTime(localTimeZone);
			LocalDate occurenceDate = occurrenceStart.toLocalDate();
			
			// check if we're past either the end of the repeat or the last date that we're considering
			Boolean isInfinite = (slice.endValidity == Long.MAX_VALUE);
			
			// LocalDate is encoded in UTC, so compare with UTC date.  
			// DateTime is encoded in this Timezone (but can compare instants with other datetimes anywhere)
			Boolean finiteCheck = (!isInfinite && (occurrenceStart.isAfter(recurrenceEndDateTime) || occurenceDate.isAfter(recurrenceEndDate)));
			if(finiteCheck || occurenceDate.isAfter(queryEnd)) { 
				break;
			}
			
			// for this case, the occurence date is before the start of queryStart and it doesn't span multiple days.
			// in this case, we don't need to do anything
			if(occurenceDate.isBefore(queryStart) && !spansMultipleDays) {
				continue;

			}
			
			// okay, so either this is a multi-day event so we can't throw out the start date for the 
			// first day and the occurence has a valid start date.
			if(spansMultipleDays) {
				slices.addAll(splitMultidaySlice(queryStart, queryEnd, occurrenceStart,occurrenceStart.plus(duration), slice));
			} else {
				slices.add(new EventSlice(slice,occurrenceStart, occurrenceStart.plus(duration)));
			}
		}
		return slices;
	}
	
	/**
	 * Given a recurring event and a range, it will split the event into 
	 * its representative days and add each day or part thereof to an occurrence of the occurrence list.
	 * all-day events are split up into days, so if the event is all day, you must use the event's
	 * end-date as the end time when dividing it.  Regular events are split at the day boundaries
	 * of the range.
	 */
	public static List<EventOccurrence> splitRecurEvent(LocalDate queryStart, LocalDate queryEnd, DateTime startt, DateTime endt, CalendarEventAdapter event) {
		List<EventOccurrence> occurrences = new ArrayList<EventOccurrence>();
		List<Interval> datesInRange = new ArrayList<Interval>();
		
		
		for(LocalDate temp = queryStart; !temp.isAfter(queryEnd); temp = temp.plusDays(1)) {
			// Day intervals end 1 ms before the next midnight, so an event ending exactly at
			// midnight does not produce an empty piece on the following day.
			Interval i = new Interval(temp.toDateTimeAtStartOfDay(), temp.plusDays(1).toDateTimeAtStartOfDay().minusMillis(1));
			datesInRange.add(i);
		}
		Interval eventInterval;
		try {
			if(event.isAllDay()) {
				eventInterval = new Interval(startt, event.getAllDayEndTime(startt.getMillis(),endt.getMillis()));
				
			} else {
				eventInterval = new Interval(startt,endt);
			}
		} catch(IllegalArgumentException e) {
			eventInterval = new Interval(startt, startt);
		}
		
		for(Interval i: datesInRange) {
			Interval overlapInterval = i.overlap(eventInterval);
			if(overlapInterval != null) {
				EventOccurrence occurrence;
				if (event.slice != null) {
					occurrence = new EventOccurrence(event.slice, overlapInterval.getStart(),overlapInterval.getEnd(),overlapInterval.getStart().toLocalDate(), startt);
				} else {
					occurrence = new EventOccurrence(event.event, overlapInterval.getStart(),overlapInterval.getEnd(),overlapInterval.getStart().toLocalDate(), startt);
				}
				occurrences.add(occurrence);
			}
		}
		return occurrences;
	}
	
	/**
	 * Clips a slice to each local day of queryStart..queryEnd and returns one EventSlice per day
	 * it overlaps. Days with no overlap give nothing.
	 */
	public static List<EventSlice> splitMultidaySlice(LocalDate queryStart, LocalDate queryEnd, DateTime startt, DateTime endt, EventSlice slice) {
		List<EventSlice> eSlices = new ArrayList<EventSlice>();
		List<Interval> datesInRange = new ArrayList<Interval>();
		
		
		for(LocalDate temp = queryStart; !temp.isAfter(queryEnd); temp = temp.plusDays(1)) {
			Interval i = new Interval(temp.toDateTimeAtStartOfDay(), temp.plusDays(1).toDateTimeAtStartOfDay().minusMillis(1));
			datesInRange.add(i);
		}
		Interval eventInterval;
		try {
			if(slice.allDay) {
				CalendarEventAdapter adapter = new CalendarEventAdapter(slice);
				eventInterval = new Interval(startt, adapter.getAllDayEnd());
				
			} else {
				eventInterval = new Interval(startt,endt);
			}
		} catch(IllegalArgumentException e) {
			eventInterval = new Interval(startt, startt);
		}
		
		for(Interval i: datesInRange) {
			Interval overlapInterval = i.overlap(eventInterval);
			if(overlapInterval != null) {
				EventSlice eSlice = new EventSlice(slice,overlapInterval.getStart(), overlapInterval.getEnd());
				eSlices.add(eSlice);
			}
		}
		return eSlices;
	}
	
	/**
	 * Splits a single non-recurring event across the days start..end. The pieces carry no original
	 * date or start, unlike recurring pieces.
	 */
	public static List<EventOccurrence> expandRegularEvent(LocalDate start, LocalDate end, CalendarEventAdapter event) {
		List<EventOccurrence> occurrences = new ArrayList<EventOccurrence>();
		List<Interval> datesInRange = new ArrayList<Interval>();
		
		//add all of the 1-day interval boundaries to datesInRange
		for(LocalDate temp = start; !temp.isAfter(end); temp = temp.plusDays(1)) {
			Interval i = new Interval(temp.toDateTimeAtStartOfDay(), temp.plusDays(1).toDateTimeAtStartOfDay().minusMillis(1));
			datesInRange.add(i);
		}
		Interval eventInterval;
		try {
			if(event.isAllDay()) {
				eventInterval = new Interval(event.getStart(), event.getAllDayEnd());
			} else {
				eventInterval = new Interval(event.getStart(), event.getEnd());
			}
		} catch(IllegalArgumentException e) {
			eventInterval = new Interval(event.getStart(), event.getStart());
		}
		
		for(Interval i: datesInRange) {
			Interval overlapInterval = i.overlap(eventInterval);
			if(overlapInterval != null) {
				EventOccurrence occurrence;
				if (event.slice != null) {
					occurrence = new EventOccurrence(event.slice, overlapInterval.getStart(),overlapInterval.getEnd(),null,null);
				} else {
					occurrence = new EventOccurrence(event.event, overlapInterval.getStart(),overlapInterval.getEnd(),null,null);
				}
				
				occurrences.add(occurrence);
			}
		}
		return occurrences;
	}
	
	/**
	 * Returns the start, in the current default zone, of the first occurrence on or after start.
	 * Returns null for non-recurring events, for a rule that fails to parse, or when no occurrence
	 * falls within endValidity.
	 */
	public static DateTime getStartOfNextOccurrence(CalendarEvent event, LocalDate start)
	{
		LocalTime startAtEventTimezone = new LocalTime(event.startTimestamp, DateTimeZone.UTC);
		TimeZone tz = new CalendarEventAdapter(event).getTimeZone();
		DateTimeZone localTimeZone = new DateTime().getZone();
		startAtEventTimezone = startAtEventTimezone.plusMillis(tz.getRawOffset());
		
		if(tz.inDaylightTime(new Date(event.startTimestamp))) {
			startAtEventTimezone = startAtEventTimezone.plusMillis(tz.getDSTSavings());
		}

        int startMillisOfDay = startAtEventTimezone.getMillisOfDay();
		
        if ((event.rrule != null) && (event.rrule.length() > 0))
        {
	        try
	        {
				DateTime eventStart = event.getStartTimeInDefaultTimeZone();
				LocalDate recurrenceEndDate = new LocalDate(event.endValidity);
	            
				// The dates run in ascending order, so the first one past recurrenceEndDate ends
				// the search.
				for (LocalDate date : LocalDateIteratorFactory.createLocalDateIterable(event.rrule, eventStart.toLocalDate(), true))
				{
					if (date.isAfter(recurrenceEndDate))
						break;
					
					if (date.isAfter(start) || date.isEqual(start))
					{
						return calculateStartOfOccurence(date, startMillisOfDay, tz, localTimeZone);
					}
				}
	        }
	        catch (ParseException e)
	        {
	        	// We are going to return null right after the if block.
			}
        }
        
        return null;
	}
	
	/**
	 * Maps a rule date back to an instant. Midnight UTC plus the zone-shifted time of day, minus
	 * the raw offset, minus DST savings when that instant is in daylight time, gives the instant,
	 * which is then shown in the local zone.
	 */
	private static DateTime calculateStartOfOccurence(LocalDate eventDate, int startMillisOfDay, TimeZone tz, DateTimeZone localTimeZone)
	{    
		// get this occurrence's start time by taking this day's date and adding the startMillisOfDay in UTC time.
    	// rrule times have been advanced by the timezone so we need to put them back on the timezone scale 
    	// by subtracting the timeoffset
    	// check whether this time is in dst
    	// need to convert the occurence datetime in utc time into the current timezone
		DateTime rruleDateTime = eventDate.toDateTimeAtStartOfDay(DateTimeZone.UTC).plusMillis(startMillisOfDay);
		DateTime utcDateTime = rruleDateTime.minusMillis(tz.getRawOffset());

		boolean needDSTAdjustment = tz.inDaylightTime(utcDateTime.toDate());
		if(needDSTAdjustment) {
			utcDateTime = utcDateTime.minusMillis(tz.getDSTSavings());
		}
		
		// return the time zone anchored, adjusted occurence start time
		return utcDateTime.toDateTime(localTimeZone);
	}
}
