/*
 * Runs a two-way sync between an account's local calendars and events and a CalDAV server, with
 * the session cookie header as the HTTP credential. sync() fetches cookies, opens a
 * modification-number window with beginSync, refreshes the calendar list, reconciles the events of
 * each changed calendar and then stores its ctag, and closes the window with endSync. The fields
 * set by beginSync (session, window bounds, changed events, new calendar paths) are shared state.
 * CalDavSyncEngine reads that state back through deviceHasChanges, wasModifiedOnDevice and
 * wasDeletedOnDevice. Each server call that fails with LoginException is retried once with freshly
 * forced cookies.
 */
package com.belraria.pimsync.services;

import com.belraria.accounts.Account;
import com.belraria.accounts.ActiveRecordFolder;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Attribute;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.activerecord.SyncEvent;
import com.belraria.oasis.activerecord.SyncService;
import com.belraria.oasis.activerecord.SyncSession;
import com.belraria.oasis.util.Base64;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.parser.ParseException;
import com.belraria.pim.Calendar;
import com.belraria.pim.CalendarEvent;
import com.belraria.pim.LoginException;
import com.belraria.pim.YahooCalendar;
import com.belraria.pim.YahooEvent;
import com.belraria.pimsync.PIMSyncService;
import com.belraria.pimsync.auth.YahooAuthenticationService;
import com.belraria.pimsync.auth.YahooCookies;
import com.belraria.pimsync.auth.YahooLoginException;
import com.belraria.pimsync.data.WebDavSyncStatus;
import com.belraria.pimsync.transports.CalDavSyncEngine;
import com.belraria.pimsync.transports.CalDavTransport;
import com.belraria.pimsync.transports.ICalGenerator;
import com.belraria.pimsync.transports.YahooCalendarListParser;
import com.belraria.pimsync.transports.YahooCalendarSyncStatusParser;
import com.belraria.pimsync.transports.YahooGetEventsParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Holds per-sync state in instance fields, so one instance should run one sync at a time;
 * beginSync must run before the device-change queries give meaningful answers.
 */
public class YahooCalendarSyncService implements CalendarSyncService
{
	private static final ServiceLogger logger = PIMSyncService.instanceLogger;
	/**
	 * The server base URL can be overridden with the yahoo.caldav.url system property; every URL
	 * built below is this host followed by a server-relative path.
	 */
	private static final String CALDAV_HOST = System.getProperty("yahoo.caldav.url", "https://Caldav.calendar.yahoo.com");
	
	YahooAuthenticationService authService;
	
	/**
	 * Non-null only between beginSync and endSync; endSync uses the null check to stay a no-op
	 * when no session was opened.
	 */
	SyncSession syncSession = null;
	/**
	 * Bounds of the modification-number window read from the session; local changes between these
	 * two numbers count as device changes for this sync.
	 */
	long lastModNum;
	long currModNum;
	/**
	 * Local event changes in the current window, or null outside a sync, which deviceHasChanges
	 * treats as no changes.
	 */
	List<EventChange> changedEvents = null;
	/**
	 * Server-relative paths of calendars first seen in this sync, filled by updateCalendarList and
	 * read by wasDeletedOnDevice.
	 */
	List<String> newCalendars = null;

	/**
	 * Pairs one local change record with the id it should be matched against, which is either the
	 * changed event's own id or its parent's id.
	 */
	public class EventChange 
	{
		SyncEvent.Record eventMod;
		long id;
		
		public EventChange(SyncEvent.Record eventMod, long id)
		{
			this.eventMod = eventMod;
			this.id = id;
		}
	}

	//////////////////////////////////////////////////////////////////////////
	// CalendarSyncService Implementation
	
	@Override
	public Class<? extends Calendar> getCalendarClass()
	{
		return YahooCalendar.class;
	}

	@Override
	public Class<? extends CalendarEvent> getCalendarEventClass()
	{
		return YahooEvent.class;
	}
	
	/**
	 * Must run before getChangedEvents-based queries: it opens the session and sets both window
	 * bounds, which getChangedEvents needs, then resets the new-calendar list for this run.
	 */
	protected void beginSync(Account account) throws ActiveRecordException
	{
		SyncService sync = SyncService.getSyncService(Database.getDatabase(), account.getIdAsString());
		syncSession = SyncSession.begin(sync);
		lastModNum = syncSession.getLastSyncModificationNumber(getCalendarEventClass());
		currModNum = syncSession.getCurrentModificationNumber();
		changedEvents = getChangedEvents();
		newCalendars = new ArrayList<String>();
	}

	/**
	 * Saves currModNum as the new last-sync number, so the next sync's window starts where this
	 * one ended; clearing changedEvents makes deviceHasChanges false afterwards.
	 */
	protected void endSync() throws ActiveRecordException 
	{
		if (syncSession != null)
		{
			syncSession.setLastSyncModificationNumber(getCalendarEventClass(), currModNum);
			syncSession.end();
			syncSession = null;
			changedEvents = null;
		}
	}
	
	/**
	 * Reads the change records in the window and drops those flagged as sync changes, i.e. edits
	 * this service saved itself with setSyncChange(true). For a CHANGED record whose event has a
	 * parent, a second entry reuses the same record under the parent id. For example, an edit to
	 * instance 42 whose parent is 7 adds entries for both 42 and 7, so wasModifiedOnDevice(7) is
	 * also true.
	 */
	private List<EventChange> getChangedEvents() throws ActiveRecordException
	{
		List<EventChange> changedEvents = new ArrayList<EventChange>(); 
		
		List<SyncEvent.Record> syncEvents = syncSession.getEvents(getCalendarEventClass(), lastModNum, currModNum);
		if ( syncEvents != null )
		{
			for (SyncEvent.Record eventMod : syncEvents)
			{
				// don't include changes we made ourselves
				if (!eventMod.isSyncChange())
				{
					changedEvents.add(new EventChange(eventMod, eventMod.getId()));
					
					// A changed event instance also marks its parent event as changed
					if ( eventMod.getType() == SyncEvent.Type.CHANGED )
					{
						// The lookup runs only for CHANGED records; a null result skips the parent
						// entry instead of failing.
						YahooEvent event = (YahooEvent)ActiveRecord.findById(CalendarEvent.class, eventMod.getId());
						if ( event != null && event.parent.get() != null )
						{
							changedEvents.add(new EventChange(eventMod, event.parent.get().getId()));
						}						
					}
				}
			}			
		}
		return changedEvents;
	}

	
	/**
	 * True only when a sync is in progress and at least one non-sync local change was found.
	 */
	public boolean deviceHasChanges()
	{
		if ( changedEvents != null )
		{
			if ( changedEvents.size() > 0 )
				return true;
		}
		return false;
	}
	
	/**
	 * Returns the type test of the first entry whose id matches, so an id whose first record is
	 * DELETED or ADDED reports false even if a later record is CHANGED.
	 */
	public boolean wasModifiedOnDevice(long eventId)
	{
		if ( deviceHasChanges() )
		{
			for (EventChange eventChange : changedEvents)
			{
				if ( eventChange.id == eventId )
				{
					return (eventChange.eventMod.getType() == SyncEvent.Type.CHANGED);
				}
			}
		}
		return false;
	}

	/**
	 * Matches DELETED records by reading the stored webDavPath of the deleted row from the
	 * session. A path under a calendar added during this sync returns false even when it matches,
	 * and a failed field read also returns false instead of stopping the sync.
	 */
	public boolean wasDeletedOnDevice(String eventWebDavPath)
	{
		if ( deviceHasChanges() )
		{
			// A fresh Attribute is reused for every record; readField fills its value, which is
			// compared only when readField returns true.
			Attribute webDavPathAttr = new Attribute("webDavPath", String.class);

			for (EventChange eventChange : changedEvents)
			{
				if ( eventChange.eventMod.getType() == SyncEvent.Type.DELETED )
				{
					try
					{
						if (syncSession.readField(YahooEvent.class, eventChange.eventMod, webDavPathAttr))
						{
							if ( eventWebDavPath.equals(webDavPathAttr.getValue()) )
							{
								// events under a calendar added during this sync are not treated as deleted on the device
								for ( String newCalWebDavPath : newCalendars )
								{
									// Prefix test: a new calendar's path such as
									// /dav/u/Calendar/Work/ covers any event path that starts with
									// it.
									if ( eventWebDavPath.startsWith(newCalWebDavPath) )
										return false;
								}
								return true;
							}
						}
					}
					catch ( ActiveRecordException are ) 
					{
						return false;
					}
				}
			}
		}
		
		return false;
	}
		
	/**
	 * Cookies are fetched before the session is opened, so a login failure there leaves no session
	 * to end. Every ActiveRecordException from the session or the calendar list is wrapped as
	 * FatalSyncException.
	 */
	public boolean sync(Account account) throws IOException, LoginException, FatalSyncException 
	{
		authService = YahooAuthenticationService.getService();
		logger.warning("Yahoo CalDav Sync Begin");

		YahooCookies cookies = getCookies(account);
		
		try
		{
			beginSync(account);
		}
		catch ( ActiveRecordException are )
		{
			throw new FatalSyncException(are);
		}

		List<YahooCalendar> changedCalendars;
		try
		{
			changedCalendars = updateCalendarList(account, cookies);
		}
		catch ( ActiveRecordException are )
		{
			throw new FatalSyncException(are);
		}
		
		// Each calendar's events are reconciled before its ctag is saved, so a sync that fails
		// part-way leaves the old ctag and the calendar is treated as changed again next time.
		for ( YahooCalendar calendar : changedCalendars )
		{
			updateEvents(account, calendar, cookies);
			updateCalendarCTag(account, calendar);
		}

		// Refresh notifications go out only when at least one calendar was added or changed.
		if ( changedCalendars.size() > 0 )
		{
			Database.notifyClassRefreshEvent(Calendar.class);
			Database.notifyClassRefreshEvent(YahooEvent.class);
		}
		
		try
		{
			endSync();
		}
		catch ( ActiveRecordException are )
		{
			throw new FatalSyncException(are);
		}
		logger.warning("Yahoo CalDav Sync End");
		return true;
	}
	
	
	//////////////////////////////////////////////////////////////////////////
	// Calendar Management
	//////////////////////////////////////////////////////////////////////////
	
	private void updateCalendarCTag(Account account, YahooCalendar calendar) throws FatalSyncException
	{
		// Store the calendar's new ctag once its events have been synced
		try
		{
			YahooCalendar updatedcal = ActiveRecord.findById(YahooCalendar.class, calendar.getId());
			updatedcal.ctag = calendar.ctag;
			updatedcal.setSyncChange(true);
			updatedcal.save();
		} 
		catch ( ActiveRecordException are )
		{
			throw new FatalSyncException(are);
		}	
	}

	/**
	 * Builds server and device status lists for one calendar and lets CalDavSyncEngine split them
	 * into six sets. Device-side adds, updates and removals run first, then server-side ones, each
	 * in its own pass.
	 */
	private void updateEvents(Account account, YahooCalendar calendar, YahooCookies cookies) throws IOException, FatalSyncException, LoginException
	{
		List<WebDavSyncStatus> serverStatus = getServerSyncStatus(account, calendar, cookies);
		List<WebDavSyncStatus> deviceStatus = getDeviceSyncStatus(calendar);
		
		CalDavSyncEngine syncEngine = new CalDavSyncEngine(this, deviceStatus, serverStatus);
		
		addEventsToDevice(account, calendar, cookies, syncEngine.getAddToDevice());
		updateEventsOnDevice(account, calendar, cookies, syncEngine.getUpdateDevice());
		removeEventsFromDevice(account, calendar, cookies, syncEngine.getRemoveFromDevice());

		addEventsToServer(account, calendar, cookies, syncEngine.getAddToServer());
		updateEventsOnServer(account, calendar, cookies, syncEngine.getUpdateServer());
		removeEventsFromServer(account, calendar, cookies, syncEngine.getRemoveFromServer());
	}
	
	/**
	 * Each event is deleted by its stored path. The first attempt uses the cookies passed in; on
	 * LoginException one retry uses forced new cookies, and a second failure propagates.
	 */
	private void removeEventsFromServer(Account account, YahooCalendar calendar, YahooCookies cookies, List<WebDavSyncStatus> events) throws IOException, LoginException
	{
		// Remove events from server
		if ( events.size() > 0 )
		{
			for ( WebDavSyncStatus eventStatus : events )
			{
				URL url = getEventURL(eventStatus.getWebDavPath());
				
				String response = "";
				try
				{
					response = CalDavTransport.deleteEvent(url, null, cookies.getHTTPHeader());
				}
				catch ( LoginException le )
				{
					response = CalDavTransport.deleteEvent(url, null, getCookies(account, true).getHTTPHeader());
				}
				
				logger.warning("deleteEvent: " + response);
			}
			
		}				
	}
	
	/**
	 * Looks up each event by id and skips ids no longer found or events whose generated iCalendar
	 * text is null or empty. Each uploaded event gets the returned etag and, if it had none, a
	 * path built from calendar path plus guid plus .ics.
	 */
	private void updateEventsOnServer(Account account, YahooCalendar calendar, YahooCookies cookies, List<WebDavSyncStatus> events) throws IOException, FatalSyncException, LoginException
	{
		// Update events on server
		if ( events.size() > 0 )
		{			
			YahooEvent event = null;
			for ( WebDavSyncStatus eventStatus : events )
			{
				try
				{
					// An ActiveRecordException here aborts the whole sync, not just this event.
					event = (YahooEvent)ActiveRecord.findById(CalendarEvent.class, eventStatus.getId());
					if ( event != null )
					{
						URL url = getEventURL(calendar, event);
						String ical = ICalGenerator.generateICalObject(event);
	
						if ( ical != null && ical.length() > 0 )
						{
							logger.warning("ical: " + ical);		
							try
							{
								event.etag = CalDavTransport.postUpdateEvent(url, null, cookies.getHTTPHeader(), ical);
							}
							catch ( LoginException le )
							{
								event.etag = CalDavTransport.postUpdateEvent(url, null, getCookies(account, true).getHTTPHeader(), ical);
							}

							// Only a value starting with a quote is trimmed, and both the first
							// and last characters are dropped: "\"abc123\"" becomes "abc123".
							if ( event.etag != null && event.etag.startsWith("\"") ) 
							{
								// strip the surrounding quotes from the etag
								event.etag = event.etag.substring(1, event.etag.length()-1);
							}
							logger.warning("postUpdateEvent: " + event.etag);
								
							// The stored path is built from the calendar path and the guid only
							// when the event has no path yet.
							if ( event.webDavPath == null || event.webDavPath.length() == 0 )
								event.webDavPath = calendar.webDavPath + event.guid + ".ics";
							// This event was modified by us, so don't consider it a change at the end of this sync
							event.setSyncChange(true);
							event.save();
						}
					}
				}
				catch ( ActiveRecordException are )
				{
					throw new FatalSyncException(are);
				}
			}			
		}		
	}

	/**
	 * Unlike the update path, a new guid is assigned before the URL and iCalendar text are built,
	 * and the iCalendar text is posted without an emptiness check. The stored path is always
	 * rebuilt from the calendar path and the new guid.
	 */
	private void addEventsToServer(Account account, YahooCalendar calendar, YahooCookies cookies, List<WebDavSyncStatus> events) throws IOException, FatalSyncException, LoginException
	{
		// Add events to server
		if ( events.size() > 0 )
		{			
			YahooEvent event = null;
			for ( WebDavSyncStatus eventStatus : events )
			{
				try
				{
					event = (YahooEvent)ActiveRecord.findById(CalendarEvent.class, eventStatus.getId());
					if ( event != null )
					{
						// Generate new guid for event and create event on server
						event.guid = event.createUID();
						URL url = getEventURL(calendar, event);
						String ical = ICalGenerator.generateICalObject(event);
						
						logger.warning("ical: " + ical);
						
						try
						{
							event.etag = CalDavTransport.postNewEvent(url, null, cookies.getHTTPHeader(), ical);
						}
						catch ( LoginException le )
						{
							event.etag = CalDavTransport.postNewEvent(url, null, getCookies(account, true).getHTTPHeader(), ical);
						}
						// As in the update path, a null etag from postNewEvent is left as it is.
						if (event.etag != null && event.etag.startsWith("\""))  
						{
							// strip the surrounding quotes from the etag
							event.etag = event.etag.substring(1, event.etag.length()-1);
						}
						logger.warning("postNewEvent: " + event.etag);
						
						// Overwrites any existing path: calendar path /dav/u/Calendar/Work/ and
						// guid g1 give /dav/u/Calendar/Work/g1.ics.
						event.webDavPath = calendar.webDavPath + event.guid + ".ics";
						// This event was modified by us, so don't consider it a change at the end of this sync
						event.setSyncChange(true);
						event.save();
					}
				
				}
				catch ( ActiveRecordException are )
				{
					throw new FatalSyncException(are);
				}
			}		
		}
	}	

	/**
	 * Finds the local event by both calendar foreign key and path, so an event with the same path
	 * in another calendar is not touched. Each deletion is flagged as a sync change before
	 * delete().
	 */
	private void removeEventsFromDevice(Account account, YahooCalendar calendar, YahooCookies cookies, List<WebDavSyncStatus> events) throws IOException, FatalSyncException
	{
		// Remove events from device
		if ( events.size() > 0 )
		{
			logger.warning("removeEventsFromDevice Begin");
			for ( WebDavSyncStatus eventStatus : events )
			{
				logger.warning("removeEventsFromDevice: event deleted - " + eventStatus.getWebDavPath());
				try
				{
					YahooEvent event = ActiveRecord.findFirst(Sql.all(YahooEvent.class).
							where(CalendarEvent.calendarRelationship.getForeignKeyColumnName() + " = ? AND webDavPath = ?", calendar.getId(), eventStatus.getWebDavPath()));
					// Mark the deletion as our own change so it isn't reported as a device change
					event.setSyncChange(true);
					event.delete();
				}
				catch (ActiveRecordException are)
				{
					throw new FatalSyncException(are);
				}
			}
			logger.warning("removeEventsFromDevice End");
		}	
	}

	/**
	 * Fetches all listed events in one request by joining one D:href element per path, then parses
	 * them into a batch that is executed in one step. The parser's third argument is true here and
	 * false in addEventsToDevice; that flag is the only difference between the two methods.
	 */
	private void updateEventsOnDevice(Account account, YahooCalendar calendar, YahooCookies cookies, List<WebDavSyncStatus> events) throws IOException, LoginException
	{
		if ( events.size() > 0 )
		{
			logger.warning("updateEventsOnDevice Begin");
			URL eventUrl = getEventListURL(calendar);
			// A null URL from a malformed calendar path skips the request silently.
			if ( eventUrl != null )
			{
				String href = "";
				for (WebDavSyncStatus event : events)
				{
					href += "<D:href>" + event.getWebDavPath() + "</D:href>";
				}

				InputStream result = null;
				try
				{
					// The "1" passed here, as in the other transport calls, is sent as the request
					// depth.
					result = CalDavTransport.getEvents(eventUrl, null, cookies.getHTTPHeader(), "1", href);
				}
				catch ( LoginException le )
				{
					result = CalDavTransport.getEvents(eventUrl, null, getCookies(account, true).getHTTPHeader(), "1", href);
				}

				Batch batch = new Batch();
				YahooGetEventsParser parser = new YahooGetEventsParser(batch, calendar, true);
				try
				{
					parser.parse(result);
				} 
				catch ( ParseException pe )
				{
					// Parse and batch failures are turned into a plain IOException with no cause
					// attached, which stops the whole sync.
					throw new IOException();
				}
				
				try
				{
					batch.execute();
				}
				catch ( ActiveRecordException are )
				{
					throw new IOException();
				}
			}
			logger.warning("updateEventsOnDevice End");
		}
	}

	/**
	 * Same fetch, parse and batch flow as updateEventsOnDevice, with the parser flag set to false.
	 */
	private void addEventsToDevice(Account account, YahooCalendar calendar, YahooCookies cookies, List<WebDavSyncStatus> events) throws IOException, LoginException
	{
		if ( events.size() > 0 )
		{
			logger.warning("addEventsToDevice Begin");
			URL eventUrl = getEventListURL(calendar);
			if ( eventUrl != null )
			{
				String href = "";
				for (WebDavSyncStatus event : events)
				{
					href += "<D:href>" + event.getWebDavPath() + "</D:href>";
				}

				InputStream result = null;
				try
				{
					result = CalDavTransport.getEvents(eventUrl, null, cookies.getHTTPHeader(), "1", href);
				}
				catch ( LoginException le )
				{
					result = CalDavTransport.getEvents(eventUrl, null, getCookies(account, true).getHTTPHeader(), "1", href);
				}

				Batch batch = new Batch();
				YahooGetEventsParser parser = new YahooGetEventsParser(batch, calendar, false);
				try
				{
					parser.parse(result);
				} 
				catch ( ParseException pe )
				{
					throw new IOException();
				}
				
				try
				{
					batch.execute();
				}
				catch ( ActiveRecordException are )
				{
					throw new IOException();
				}
			}
			logger.warning("addEventsToDevice End");
		}
	}

	/**
	 * Reads only top-level events of this calendar, since rows with a parent event are excluded.
	 * Each row keeps only webDavPath and etag, ordered by webDavPath, and becomes one
	 * WebDavSyncStatus.
	 */
	private List<WebDavSyncStatus> getDeviceSyncStatus(YahooCalendar calendar) throws FatalSyncException
	{
		// Get sync status of all events on the device
		List<WebDavSyncStatus> syncStatus = new ArrayList<WebDavSyncStatus>();

		try
		{
			SqlFind<ActiveRecordSlice> query = Sql.all(YahooEvent.class).
					where(CalendarEvent.calendarRelationship.getForeignKeyColumnName() + " = ? AND " + Sql.whereNone(CalendarEvent.parentEventRelationship), calendar.getId()).
					slices("webDavPath", "etag").orderBy("webDavPath");

			List<ActiveRecordSlice> slices = ActiveRecord.find(query);
			for (ActiveRecordSlice slice : slices)
			{
				syncStatus.add(new WebDavSyncStatus(slice));
			}
		}
		catch ( ActiveRecordException are)
		{
			throw new FatalSyncException(are);
		}
		return syncStatus;
	}

	/**
	 * Asks the server for the etags of events whose time falls in a window from one month before
	 * today to two months after it. The list is sorted by WebDavSyncStatus's natural order before
	 * it is returned. A malformed calendar URL yields an empty list, which the engine receives
	 * like a calendar with no server events.
	 */
	private List<WebDavSyncStatus> getServerSyncStatus(Account account, YahooCalendar calendar, YahooCookies cookies) throws IOException, LoginException
	{
		// Get sync status of the server's events between 1 month ago and 2 months into the future
		List<WebDavSyncStatus> syncStatus = new ArrayList<WebDavSyncStatus>();
		URL eventUrl = getEventListURL(calendar);
		if ( eventUrl != null )
		{
			// Both bounds are built as the local date in yyyyMMdd form followed by a fixed
			// T000000Z, i.e. midnight of that day written with a UTC marker.
			String queryStart = (new DateTime()).minusMonths(1).toString("yyyyMMdd") + "T000000Z";
			String queryEnd = (new DateTime()).plusMonths(2).toString("yyyyMMdd") + "T000000Z";
			String filter = "<C:comp-filter name=\"VCALENDAR\">" +
							"<C:comp-filter name=\"VEVENT\">" + 
							"<C:time-range start=\"" + queryStart + "\" end=\"" + queryEnd + "\"/>" + 
							"</C:comp-filter>" + 
							"</C:comp-filter>";
			
			InputStream result = null;
			try
			{
				result = CalDavTransport.reportWithFilter(eventUrl, null, cookies.getHTTPHeader(), "1", "<D:getetag/>", filter);
			}
			catch ( LoginException le )
			{
				result = CalDavTransport.reportWithFilter(eventUrl, null, getCookies(account, true).getHTTPHeader(), "1", "<D:getetag/>", filter);
			}

			YahooCalendarSyncStatusParser parser = new YahooCalendarSyncStatusParser(syncStatus);			
			try
			{
				parser.parse(result);
			}
			catch ( ParseException pe )
			{
				throw new IOException();
			}				
		}
		
		Collections.sort(syncStatus);
		
		return syncStatus;
	}

	/**
	 * Lists the server's calendars with their display names and ctags, then reconciles them with
	 * the calendars in the account folder. A known calendar counts as changed when its ctag
	 * differs or when any device change exists. An unknown one is recorded in newCalendars and
	 * pushed into the folder. Any local calendar whose path is absent from the server list is
	 * deleted.
	 */
	private List<YahooCalendar> updateCalendarList(Account account, YahooCookies cookies) throws IOException, ActiveRecordException, FatalSyncException, LoginException
	{
		List<YahooCalendar> changedCalendars = new ArrayList<YahooCalendar>();
		logger.warning("updateCalendarList Begin");
		URL calendarUrl = getCalendarListURL(account);
		if ( calendarUrl != null )
		{
			InputStream result = null;
			String props = "<D:displayname/><CS:getctag xmlns:CS=\"http://calendarserver.org/ns/\"/>"; 
			try
			{
				result = CalDavTransport.propFind(calendarUrl, null, cookies.getHTTPHeader(), "1", props);
			}
			catch (LoginException le)
			{
				result = CalDavTransport.propFind(calendarUrl, null, getCookies(account, true).getHTTPHeader(), "1", props);
			}
				
			List<YahooCalendar> calendars = new ArrayList<YahooCalendar>();
			YahooCalendarListParser parser = new YahooCalendarListParser(this, calendars);
			try
			{
				parser.parse(result);
			} 
			catch ( ParseException pe ) 
			{
				// Unlike the event fetches, a parse error here is fatal.
				throw new FatalSyncException(pe);	
			}
			Association.Many<ActiveRecordFolder> folder = account.getFolder();

			for ( YahooCalendar calendar : calendars )
			{
				YahooCalendar localCal = ActiveRecord.findFirst(folder.sqlAll(YahooCalendar.class).where("webDavPath = ?", calendar.webDavPath));
				if ( localCal != null )
				{
					// We have the same calendar, but if the ctag has changed then the calendar has been modified
					if ( deviceHasChanges() || !calendar.ctag.equals(localCal.ctag) )
					{
						logger.warning("updateCalendarList: Calendar changed - " + localCal.webDavPath);
						localCal.ctag = calendar.ctag;
						// The new ctag is saved in updateCalendarCTag() after the events are synced
						changedCalendars.add(localCal);
					}
				}
				else
				{
					logger.warning("updateCalendarList: Calendar added - " + calendar.webDavPath);
					// remember new calendars for the 'wasDeletedOnDevice' function
					newCalendars.add(calendar.webDavPath);
					changedCalendars.add(calendar);
					// push the new calendar into the account's folder
					folder.push(calendar);
				}
			}
			// New calendars were pushed into the folder above, so they appear in this query and
			// match their own server entry instead of being deleted.
			List<YahooCalendar> localCals = ActiveRecord.find(folder.sqlAll(YahooCalendar.class));
			for ( YahooCalendar localCal : localCals )
			{
				// Nested scan compares paths exactly; with n local and m remote calendars it does
				// up to n times m comparisons.
				Boolean calExists = false;
				for ( YahooCalendar remoteCal : calendars )
				{
					if ( remoteCal.webDavPath.equals(localCal.webDavPath) )
					{
						calExists = true;
						break;
					}
				}
				if ( !calExists )
				{
					logger.warning("updateCalendarList: Calendar deleted - " + localCal.webDavPath);
					localCal.setSyncChange(true);
					localCal.delete();
				}
			} 	
		}
		logger.warning("updateCalendarList End");
		return changedCalendars;
	}

	
	//////////////////////////////////////////////////////////////////////////
	// Yahoo! API helpers
	//////////////////////////////////////////////////////////////////////////
	
	private URL getEventListURL(YahooCalendar calendar)
	{
		URL url = null;
		try
		{
			// The calendar path is appended as-is, so it is expected to start with a slash; a
			// MalformedURLException gives null instead of throwing.
			url = new URL(CALDAV_HOST + calendar.webDavPath);
		} 
		catch (MalformedURLException e)
		{
			url = null;
		}		
		return url;
	}
	
	private URL getCalendarListURL(Account account)
	{
		URL url = null;
		
		String login = account.getLogin();
		String accountName;
		if ( login.toLowerCase().endsWith("yahoo.com") )
		{
			int ampIndex = login.indexOf("@");
			if ( ampIndex != -1 )
				accountName = login.substring(0,ampIndex);
			else
				accountName = login;
		}
		else
		{
			accountName = login;
		}

		try
		{
			url = new URL(CALDAV_HOST + "/dav/" + accountName + "/Calendar/");
		} 
		catch (MalformedURLException e)
		{
			url = null;
		}
		
		return url;
	}
	
	/**
	 * Prefers the event's stored path; without one it builds calendar path plus guid plus .ics,
	 * the same form the server-side add and update methods store.
	 */
	private URL getEventURL(YahooCalendar calendar, YahooEvent event)
	{
		URL url = null;
		try
		{
			if ( event.webDavPath != null && event.webDavPath.length() > 0 )
				url = new URL(CALDAV_HOST + event.webDavPath);
			else
				url = new URL(CALDAV_HOST + calendar.webDavPath + event.guid + ".ics");
		} 
		catch (MalformedURLException e)
		{
			url = null;
		}				
		return url;
	}

	private URL getEventURL(String eventWebDavPath)
	{
		URL url = null;
		try
		{
			url = new URL(CALDAV_HOST + eventWebDavPath);
		} 
		catch (MalformedURLException e)
		{
			url = null;
		}				
		return url;
	}

	/**
	 * Requests a fresh token from the login and stored password on every call; YahooLoginException
	 * is turned into LoginException without its cause.
	 */
	private String getAuthToken(Account account) throws IOException, LoginException
	{
		// obtain Yahoo! authentication for PIM access
		String username = account.getLogin();
		String password = account.getCredentials().getPassword();
		try 
		{
			return authService.requestYahooAuthToken(authService.createTokenRequest(username, password), account);
		}
		catch (YahooLoginException e)
		{
			throw new LoginException();
		}
	}
	
	private YahooCookies getCookies(Account account) throws IOException, LoginException
	{
		return getCookies(account, false);
	}

	/**
	 * Each call first obtains a new auth token and then requests cookies with that token.
	 * force=true sets forceRetrieval, which is how the LoginException retries ask for new cookies.
	 */
	private YahooCookies getCookies(Account account, boolean force) throws IOException, LoginException
	{
		YahooAuthenticationService.CookiesRequest cr = authService.createCookiesRequest(account.getLogin(), getAuthToken(account));
		cr.setForceRetrieval(force);
		try
		{
			return authService.requestYahooCookies(cr);
		}
		catch (YahooLoginException e)
		{
			throw new LoginException();
		}		
	}

	private String getBasicAuthentication(Account account)
	{
		// Builds an HTTP Basic credential: login and password joined by a colon, Base64-encoded
		// from the platform default charset bytes, after the "Basic " prefix.
		return "Basic " + Base64.encodeBytes((account.getLogin() + ':' + account.getCredentials().getPassword()).getBytes());
	}

}
