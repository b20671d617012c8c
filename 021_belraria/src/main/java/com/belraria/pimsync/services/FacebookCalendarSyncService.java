/*
 * Replaces the stored events of the account's Facebook calendar with the events fetched for the
 * "attending" RSVP status. sync logs in, finds or creates the calendar and has getEvents queue a
 * delete of all current events plus a save of each fetched one into a single batch. It then stamps
 * the sync key, runs the batch and notifies refresh listeners for both classes. A failed login is
 * only logged; parse and active-record errors become FatalSyncException.
 */
package com.belraria.pimsync.services;

import com.belraria.accounts.Account;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.parser.ParseException;
import com.belraria.pim.Calendar;
import com.belraria.pim.CalendarEvent;
import com.belraria.pim.FacebookCalendar;
import com.belraria.pim.FacebookEvent;
import com.belraria.pim.LoginException;
import com.belraria.pimsync.PIMSyncService;
import com.belraria.pimsync.data.FacebookAccount;
import com.belraria.pimsync.transports.FacebookTransport;

import java.io.IOException;
import java.util.Hashtable;

import org.joda.time.DateTime;

public class FacebookCalendarSyncService implements CalendarSyncService {
	
	private static final ServiceLogger logger = PIMSyncService.instanceLogger;

	/**
	 * Field list requested for each event from the transport.
	 */
	private static final String EVENT_FIELDS =	"eid, name, tagline, nid, pic, pic_big, " +
												"pic_small, host, description, event_type, " +
												"event_subtype, start_time, end_time, " +
												"creator, update_time, location, venue";
	/**
	 * Only events carrying this RSVP status are fetched.
	 */
	private static final String RSVP_STATUS = "attending";
	
	public FacebookCalendarSyncService() {}
	
	public boolean sync(Account baseAccount) throws IOException, FatalSyncException, LoginException {
		FacebookAccount account = (FacebookAccount) baseAccount;
		try {
			if (!FacebookTransport.login(account)) {
				logger.warning("Failed to sync Facebook calendar -- login failed!");
				// Reports success, so a failed login ends the run without raising an error to the
				// caller.
				return true;
			}
		} catch (ParseException e) {
			throw new FatalSyncException(e);
		}
		try {
			Batch batch = new Batch();
			FacebookCalendar calendar = ActiveRecord.findFirst(account.getFolder().sqlAll(FacebookCalendar.class));
			if (calendar == null) {
				// A new calendar is linked to the account inside the batch; nothing is stored
				// until batch.execute runs.
				calendar = new FacebookCalendar();
				calendar.account.set(batch, account);
			}
			getEvents(account, calendar, batch);
			// The sync key is the current time in epoch milliseconds, as a decimal string.
			calendar.setSyncKey(Long.toString((new DateTime()).getMillis()));
			// Runs only after every delete and save has been queued, so the replacement is applied
			// in one batch.
			batch.execute();
			Database.notifyClassRefreshEvent(FacebookEvent.class);
			Database.notifyClassRefreshEvent(FacebookCalendar.class);
		} catch (ActiveRecordException e) {
			logger.warning("", e);
			throw new FatalSyncException(e);
		}
		return true;
	}
	
	private void getEvents(FacebookAccount account, FacebookCalendar calendar, Batch b) throws IOException, FatalSyncException {
		Hashtable<String, FacebookEvent> eventsTable = FacebookTransport.getEventsInfo(account, EVENT_FIELDS, RSVP_STATUS);
		try {
			// The delete of all existing events is queued ahead of the saves, so the fetched set
			// replaces the stored one instead of merging with it.
			ActiveRecord.delete(b, calendar.events.sqlAll());
			for (String eid : eventsTable.keySet()) {
				FacebookEvent event = eventsTable.get(eid);
				event.calendar.set(b, calendar);
				event.save(b);
			}
		} catch (ActiveRecordException e) {
			logger.warning("", e);
			throw new FatalSyncException(e);
		}
	}
	
	public Class<? extends Calendar> getCalendarClass() {
		return FacebookCalendar.class;
	}
	public Class<? extends CalendarEvent> getCalendarEventClass() {
		return FacebookEvent.class;
	}
}
