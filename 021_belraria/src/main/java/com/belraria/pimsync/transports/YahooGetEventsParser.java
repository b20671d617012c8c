package com.belraria.pimsync.transports;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.pim.CalendarEvent;
import com.belraria.pim.CalendarEventAttendee;
import com.belraria.pim.YahooCalendar;
import com.belraria.pim.YahooEvent;

import java.util.Map;

/**
 * Reads events fetched by calendar-multiget into the calendar, in the caller's batch. Each resource's
 * first VEVENT is the event (on update the stored one with the same path, its old exceptions and
 * attendees dropped); later VEVENTs are its exceptions (RECURRENCE-ID), stored as its children.
 * All are marked as sync changes so they are not sent back.
 */
public class YahooGetEventsParser extends DavMultistatusHandler {
	private static final ServiceLogger logger = new ServiceLogger(YahooGetEventsParser.class.getName());

	private final Batch batch;
	private final YahooCalendar calendar;
	private final boolean update;

	public YahooGetEventsParser(Batch batch, YahooCalendar calendar, boolean update) {
		this.batch = batch;
		this.calendar = calendar;
		this.update = update;
	}

	protected void response(String href, Map<String, String> props) {
		String ical = props.get("calendar-data");
		String etag = props.get("getetag");
		// Resources lacking calendar data or an etag are skipped and nothing is stored.
		if (ical == null || ical.length() == 0 || etag == null) {
			return;
		}
		// Strips surrounding quotes: "\"abc\"" becomes "abc". A value starting with a quote is
		// taken to end with one.
		if (etag.startsWith("\"")) {
			etag = etag.substring(1, etag.length() - 1);
		}
		try {
			YahooEvent event = null;
			// On update the stored event is reused so its record stays. Its exceptions and
			// attendees are deleted and rebuilt from the new data.
			if (update) {
				event = ActiveRecord.findFirst(Sql.all(YahooEvent.class).where(
						CalendarEvent.calendarRelationship.getForeignKeyColumnName() + " = ? AND webDavPath = ?", calendar.getId(), href));
				if (event != null) {
					ActiveRecord.delete(batch, event.children.sqlAll());
					event.deleteOrganizerAndAttendees(batch);
				}
			}
			if (event == null) {
				event = new YahooEvent();
			}
			// Returns where the next VEVENT starts, or 0 or less when there is none.
			int next = parseInto(event, ical, 0);
			event.etag = etag;
			event.webDavPath = href;
			event.setSyncChange(true);
			// Only a new event is attached to the calendar; a reused one already belongs to it.
			if (event.isNewRecord()) {
				event.calendar.set(batch, calendar);
			}
			// Saved before its attendees and children, which refer to it.
			event.save(batch);
			addAttendees(event);
			while (next > 0) {
				YahooEvent child = new YahooEvent();
				next = parseInto(child, ical, next);
				child.setSyncChange(true);
				child.calendar.set(batch, calendar);
				child.parent.set(batch, event);
				child.save(batch);
				addAttendees(child);
			}
		} catch (ActiveRecordException e) {
			// A failure is logged and the next resource is still read. Rows already added to the
			// batch stay there.
			logger.warning("unable to store event " + href, e);
		}
	}

	/**
	 * Holds the parser of the latest parseInto, so addAttendees must follow the matching parseInto
	 * directly.
	 */
	private ICalParser lastParser;

	private int parseInto(YahooEvent event, String ical, int start) {
		lastParser = new ICalParser();
		// Reset so a reused event keeps no alarm or rule the new data lacks.
		event.valarm = "";
		event.rrule = null;
		return lastParser.parse(event, ical, start);
	}

	/** The attendees of the VEVENT parsed last, added once the event is saved in the batch. */
	private void addAttendees(YahooEvent event) throws ActiveRecordException {
		for (ICalParser.Attendee a : lastParser.getAttendees().values()) {
			if (a.organizer) {
				event.setOrganizer(a.name, a.email, batch);
			} else {
				CalendarEventAttendee attendee = new CalendarEventAttendee(a.name, a.email);
				attendee.status = a.status;
				event.addAttendee(attendee, batch);
			}
		}
	}
}
