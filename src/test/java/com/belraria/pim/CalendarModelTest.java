/*
 * Builds calendar records on a fresh test database for each test. A helper creates an event of
 * whatever class the given calendar reports, links it to that calendar and saves it. The tests
 * check the validity window of single and recurring events, exceptions tied to their series, and
 * deletion through a calendar.
 */
package com.belraria.pim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Scope;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rule fields of recurring events, their exceptions, and calendars with their events.
 */
public class CalendarModelTest {

	Database db;
	Scope scope;

	@Before
	public void setUp() throws Exception {
		db = Database.getTestDatabase(CalendarModelTest.class);
		db.delete();
		scope = Scope.use(db);
	}

	@After
	public void tearDown() {
		scope.leave();
		db.close();
	}

	/**
	 * Asking the calendar for its event class gives each calendar kind its own event subclass;
	 * every event lasts one hour, 3600000 ms.
	 */
	private static CalendarEvent event(Calendar cal, long start, String rrule) throws Exception {
		CalendarEvent e = cal.getCalendarEventClass().newInstance();
		e.initEvent();
		e.startTimestamp = start;
		e.endTimestamp = start + 3600000L;
		e.rrule = rrule;
		e.calendar.set(cal);
		e.save();
		return e;
	}

	@Test
	public void recurringEventsAndTheirExceptions() throws Exception {
		LocalCalendar cal = LocalCalendar.get();
		// A second get returns the same stored calendar, not a new one.
		assertEquals(cal.getId(), LocalCalendar.get().getId());

		CalendarEvent single = event(cal, 1000000L, null);
		assertFalse(single.isRecurring());
		// A single event is valid until it ends, while an open-ended series stays valid up to
		// Long.MAX_VALUE.
		assertEquals(single.endTimestamp, single.endValidity);

		CalendarEvent series = event(cal, 2000000L, "FREQ=WEEKLY;BYDAY=MO");
		assertTrue(series.isRecurring());
		assertEquals(Long.MAX_VALUE, series.endValidity);
		assertEquals(cal.getId(), series.getCalendarId());

		// The occurrence one week after the series start, 7 × 86400000 ms, is moved two hours
		// later; originalTimestamp keeps the time it replaces.
		CalendarEvent exception = event(cal, 2000000L + 7 * 86400000L + 7200000L, null);
		exception.originalTimestamp = 2000000L + 7 * 86400000L;
		exception.parent.set(series);
		exception.save();
		assertEquals(1, series.children.getAll().size());

		// an exception goes with its series
		series.delete();
		// The one event left is the single event.
		assertEquals(1, ActiveRecord.findAll(CalendarEvent.class).size());
	}

	@Test
	public void eachCalendarKindMakesItsEventsAndDeletesThem() throws Exception {
		YahooCalendar yahoo = new YahooCalendar();
		yahoo.webDavPath = "/dav/ann/Calendar/";
		yahoo.save();
		YahooEvent e = (YahooEvent) event(yahoo, 5000000L, null);
		e.updateEvent();
		e.updateEvent();
		assertEquals(2, e.sequence);

		// Two are counted after one addAttendee and one setOrganizer, so the organizer is listed
		// among the attendees.
		e.addAttendee("Bo", "bo@example.com");
		e.setOrganizer("Ann", "ann@example.com");
		assertEquals(2, e.getAttendees().size());
		assertEquals(GoogleEvent.class, new GoogleCalendar().getCalendarEventClass());
		assertEquals(CRUDCalendarEvent.class, new CRUDCalendar("x").getCalendarEventClass());

		// Deleting with sync info removes the calendar and its events. The count of all events
		// reaches zero because this test made only this one.
		yahoo.deleteWithSyncInfo(true);
		assertEquals(0, ActiveRecord.findAll(CalendarEvent.class).size());
		assertEquals(0, ActiveRecord.findAll(YahooCalendar.class).size());
	}
}
