/*
 * Exposes create, read, update and delete calls for calendars and events over the Luna service
 * bus, plus a change-tracking protocol for outside syncers. Each public handler reads the JSON
 * payload, parses ids, and limits lookups to CALENDAR-service accounts whose app id matches the
 * caller, answering "not found" otherwise. Writes run inside a SyncSession opened on one named
 * sync service and, unless trackChange is true, are flagged as sync changes, which getChanges
 * skips. createEvent and updateEvent share setEvent. A tracker calls startTracking once, then
 * repeats getChanges and doneWithChanges, passing back the token to advance its stored
 * modification number.
 */
package com.belraria.calendar;

import com.belraria.accounts.Account;
import com.belraria.accounts.AccountManager;
import com.belraria.luna.LSException;
import com.belraria.luna.service.LunaServiceThread;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Attribute;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.LunaARService;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.activerecord.SyncEvent;
import com.belraria.oasis.activerecord.SyncService;
import com.belraria.oasis.activerecord.SyncSession;
import com.belraria.pim.CRUDCalendar;
import com.belraria.pim.CRUDCalendarEvent;
import com.belraria.pim.Calendar;
import com.belraria.pim.CalendarEvent;
import com.belraria.pim.CalendarEventAttendee;
import com.belraria.pim.EasTimezone;

import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods marked PublicMethod are the callable entry points; each answers through respond,
 * respondTrue or respondError on the message it receives, and returns early after sending an
 * error.
 */
public class CalendarCRUDService extends LunaARService
{
	/**
	 * Name of the SyncService on which every write handler begins its SyncSession before saving
	 * and ends it afterwards; tracker services from getSyncInfoForParams use other names.
	 */
	private static final String CRUD_FAKE_SYNC_SERVICE = "CalendarCRUDServiceFakeSyncer";
	private JSONArray tzList = null;
	/**
	 * Output modes for rruleTZ in getEventCRUDJSON, picked by getTimeZoneFormat from the tzFormat
	 * parameter: 0 by default, 1 for "id", 2 for "object".
	 */
	public static final int TIMEZONE_FORMAT_NONE = 0;
	public static final int TIMEZONE_FORMAT_ID = 1;
	public static final int TIMEZONE_FORMAT_EAS = 2;

	/**
	 * Creates a calendar in the caller's account folder and answers with its new id as a string,
	 * for example {"calendarId": "12"}. accountId must name a CALENDAR account of this app and a
	 * calendar object must be present; name, externalId and isDataReadOnly are optional.
	 */
	@LunaServiceThread.PublicMethod
	public void createCalendar(ServiceMessage msg) throws LSException, JSONException, ActiveRecordException
	{
		JSONObject params = msg.getJSONPayload();
		String appId = msg.getApplicationID();

		String accountId = params.optString("accountId");
		if (accountId == null || accountId.length() == 0) {
			msg.respondError("ErrorGenericInvalidParameter", "Missing Required Parameter: accountId");
			return;
		}

		// getAccount returns null both for unknown tags and for accounts owned by another app, so
		// both cases give the same error.
		Account acct = getAccount(accountId, appId);

		if (acct == null) {
			msg.respondError("ErrorGenericInvalidParameter", "Account not found");
			return;
		}

		JSONObject calObj = params.optJSONObject("calendar");
		if (calObj == null) {
			msg.respondError("ErrorGenericInvalidParameter", "Missing Required Parameter: calendar");
			return;
		}

		String name = calObj.optString("name");
		String externalId = calObj.optString("externalId");

		Calendar cal;
		// A missing or empty name falls back to the no-argument CRUDCalendar constructor.
		if (name != null && name.length() > 0)
			cal = new CRUDCalendar(name);
		else {
			cal = new CRUDCalendar();
		}
		// A read-only account forces the calendar read-only whatever the request says;
		// isDataReadOnly is only honoured for writable accounts, and getBoolean throws
		// JSONException if that key holds a non-boolean.
		if (acct.isDataIsReadOnly()) {
		    cal.isReadOnly = true;
		} else if (calObj.has("isDataReadOnly")) {
		    cal.isReadOnly = calObj.getBoolean("isDataReadOnly");
		}
		if (externalId != null) {
			cal.setExternalId(externalId);
		}
		// set in fake service for trap refresh events
		SyncService s = SyncService.getSyncService(Database.getDatabase(), CRUD_FAKE_SYNC_SERVICE);
		// The session has to be open before push so the insert happens inside it; it is ended
		// straight after the push.
		SyncSession session = SyncSession.begin(s);

		// Unless trackChange is sent as true, the calendar is flagged as a sync change; getChanges
		// skips records whose isSyncChange is set, so such writes do not reach trackers.
		if (!params.has("trackChange") || !params.optBoolean("trackChange")) {
			cal.setSyncChange(true);
		}
		acct.getFolder().push(cal);
		session.end();
		// Observers of the Calendar class are told to refresh only after the session has ended.
		Database.notifyClassRefreshEvent(com.belraria.pim.Calendar.class);
		// The id is read after push has stored the calendar in the folder.
		msg.respond("{\"calendarId\": \"" + Long.toString(cal.getId()) + "\"}");
	}

	/**
	 * Looks up one calendar either by calendarId or, when that key is absent, by externalId inside
	 * a given account; calendarId wins when both are sent. A calendar whose account belongs to
	 * another app gets the same "Calendar not found" as a missing one.
	 */
	@LunaServiceThread.PublicMethod
	public void getCalendar(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException
	{
		JSONObject params = msg.getJSONPayload();
		String appId = msg.getApplicationID();

		if (params.has("calendarId")) {
			String calendarIdParam = params.optString("calendarId");
			if (calendarIdParam == null || calendarIdParam.length() == 0) {
				msg.respondError("ErrorGenericInvalidParameter", "Missing Required Parameter: calendarId");
				return;
			}
			
			long calendarId = 0;
			try {
				// A non-numeric id such as "12a" makes parseLong throw and is answered as an
				// invalid calendarId.
				calendarId = Long.parseLong(calendarIdParam);
			} catch (NumberFormatException ex) {
				msg.respondError("ErrorGenericInvalidParameter", "Invalid calendarId");
				return;
			}
			
			Calendar cal = ActiveRecord.findById(Calendar.class, calendarId);
	
			if (cal != null) {
				Account acct = cal.getAccount();
				
				if ( (acct == null) || (acct.getAppID() == null) || (!acct.getAppID().equals(appId)) ) {
					msg.respondError("ErrorGenericInvalidParameter", "Calendar not found");
					return;
				}			
	
				msg.respond(getCalendarCRUDJSON(cal));
			} else
			msg.respondError("ErrorGenericInvalidParameter", "Calendar not found");
		}
		else if(params.has("externalId")) {
			String externalId = params.getString("externalId");
			String accountId = null;
			// An externalId alone is not enough, because it is only looked up within one account.
			if(!params.has("accountId")) {
				msg.respondError("ErrorGenericInvalidParameter","Need to Pass Account Id along with ExternalId");
				return;
			}
			else {
				accountId = params.getString("accountId");
			}
			Account acct = getAccount(accountId, appId);
			if (acct == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Account not found");
				return;
			}
			// The search runs over this account's folder only, so the same externalId in another
			// account is not matched; the first match is returned.
			Calendar cal = 	ActiveRecord.findFirst(acct.getFolder().sqlAll(Calendar.class).where("externalId =?",new Object[]{externalId})); 
			if(cal != null) {
				msg.respond(getCalendarCRUDJSON(cal));			
			} else {
				msg.respondError("ErrorGenericInvalidParameter","Calendar not found"); 
			}
		}
		else {
			msg.respondError("ErrorGenericInvalidParameter","Need to Pass CalendarId or ExternalId");;
		}
	}

	/**
	 * Returns every calendar in the account's folder as {"calendars": [...]}, joining the
	 * per-calendar JSON strings by hand; an account with no calendars gives an empty array.
	 */
	@LunaServiceThread.PublicMethod
	public void listCalendars(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException
	{
		JSONObject params = msg.getJSONPayload();
		String appId = msg.getApplicationID();

		String accountId = params.optString("accountId");
		if (accountId == null || accountId.length() == 0) {
			msg.respondError("ErrorGenericInvalidParameter", "Missing Required Parameter: accountId");
			return;
		}

		Account acct = getAccount(accountId, appId);
		if (acct == null) {
			msg.respondError("ErrorGenericInvalidParameter", "Account not found");
			return;
		}

		List<Calendar> calendars = ActiveRecord.find(acct.getFolder().sqlAll(Calendar.class));

		StringBuffer sb = new StringBuffer("{\"calendars\": [");
		int len = calendars.size();
		for (int i = 0; i < len; i++) {
			// The separator goes before every element but the first, giving "a, b, c" with no
			// trailing comma.
			if (i > 0)
				sb.append(", ");
			sb.append(getCalendarCRUDJSON(calendars.get(i)));
		}
		sb.append("]}");
		msg.respond(sb.toString());
	}

	/**
	 * Renames a calendar and/or replaces its externalId. calendar, calendarId and name are read
	 * with get methods, which throw JSONException when the key is missing, so the name key must be
	 * present even when the name is not being changed.
	 */
	@LunaServiceThread.PublicMethod
	public void updateCalendar(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException
	{
		JSONObject params = msg.getJSONPayload();
		String appId = msg.getApplicationID();

		JSONObject calParams = params.getJSONObject("calendar");
		if (calParams == null) {
			msg.respondError("ErrorGenericInvalidParameter", "Calendar object missing");
			return;
		}

		String calendarIdParam = calParams.getString("calendarId");
		if (calendarIdParam == null || calendarIdParam.length() == 0) {
			msg.respondError("ErrorGenericInvalidParameter", "Calendar object invalid - Missing required field: calendarId");
			return;
		}
		long calendarId = 0;
		try {
			calendarId = Long.parseLong(calendarIdParam);
		} catch (NumberFormatException ex) {
			msg.respondError("ErrorGenericInvalidParameter", "Invalid calendarId");
			return;
		}

		String name = calParams.getString("name");
		String externalId= calParams.optString("externalId");

		Calendar cal = ActiveRecord.findById(Calendar.class, calendarId);
		if (cal == null) {
			msg.respondError("ErrorGenericInvalidParameter", "Calendar not found");
			return;
		}

		Account acct = cal.getAccount();
		// Same ownership check as getCalendar: another app's calendar is reported as not found.
		if (acct == null || acct.getAppID() == null || !acct.getAppID().equals(appId)) {
			msg.respondError("ErrorGenericInvalidParameter", "Calendar not found");
			return;
		}
		// An empty name leaves the stored name as it is.
		if (name != null && name.length() > 0)
			cal.name = name;
		if(externalId != null) {
			cal.externalId = externalId;
		}
		// set in fake service for trap refresh events
		SyncService s = SyncService.getSyncService(Database.getDatabase(), CRUD_FAKE_SYNC_SERVICE);
		SyncSession session = SyncSession.begin(s);

		if (!params.has("trackChange") || !params.optBoolean("trackChange")) {
			cal.setSyncChange(true);
		}
		// The save happens inside the session and before the refresh notice, in the same order as
		// createCalendar.
		cal.save();
		session.end();
		Database.notifyClassRefreshEvent(com.belraria.pim.Calendar.class);
		msg.respondTrue();
	}

	/**
	 * Deletes a calendar of the caller's app. The trackChange choice, held in isSync, is passed
	 * both to setSyncChange and to deleteWithSyncInfo.
	 */
	@LunaServiceThread.PublicMethod
	public void deleteCalendar(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException
	{
		JSONObject params = msg.getJSONPayload();
		String appId = msg.getApplicationID();

		String calendarIdParam = params.optString("calendarId");
		if (calendarIdParam == null || calendarIdParam.length() == 0) {
			msg.respondError("ErrorGenericInvalidParameter", "Missing Required Parameter: calendarId");
			return;
		}
		
		long calendarId = 0;
		try {
			calendarId = Long.parseLong(calendarIdParam);
		} catch (NumberFormatException ex) {
			msg.respondError("ErrorGenericInvalidParameter", "Invalid calendarId");
			return;
		}
		
		Calendar cal = ActiveRecord.findById(Calendar.class, calendarId);
		if (cal != null) {
			Account acct = cal.getAccount();
			
			if ( (acct == null) || (acct.getAppID() == null) || (!acct.getAppID().equals(appId)) ) {
				msg.respondError("ErrorGenericInvalidParameter", "Calendar not found");
				return;
			}			
			
			// set in fake service for trap refresh events
			SyncService s = SyncService.getSyncService(Database.getDatabase(), CRUD_FAKE_SYNC_SERVICE);
			SyncSession session = SyncSession.begin(s);

			// isSync is true unless the caller explicitly sent trackChange as true.
			Boolean isSync = false;
			if (!params.has("trackChange") || !params.optBoolean("trackChange")) {
				isSync = true;
			}
			
			cal.setSyncChange(isSync);
			cal.deleteWithSyncInfo(isSync);
			Database.notifyClassRefreshEvent(com.belraria.pim.Calendar.class);
			// The answer is sent before the session is ended.
			msg.respondTrue();
			session.end();
		} else {
			msg.respondError("ErrorGenericInvalidParameter", "Calendar not found");
		}
	}

	/**
	 * Delegates to setEvent in create mode. A null result means setEvent has already sent the
	 * error, so nothing more is answered; on success the reply is {"eventId":"<id>"}.
	 */
	@LunaServiceThread.PublicMethod
	public void createEvent(ServiceMessage msg) throws LSException, JSONException, ActiveRecordException
	{
	    CalendarEvent event = setEvent(msg, true); 
		if(event != null) {
	        msg.respond("{\"eventId\":\"" + event.getId() + "\"}");
		}
	}
	
	/**
	 * Shared body of createEvent (newEvent true) and updateEvent (false). Creating reads
	 * calendarId and a nested event object; updating reads every field, eventId included, straight
	 * from the top-level payload. Each failed check sends its own error and returns null, and the
	 * outer finally ends the SyncSession on every return and on thrown exceptions.
	 */
	private CalendarEvent setEvent(ServiceMessage msg,boolean newEvent) throws LSException, JSONException, ActiveRecordException
	{
		JSONObject params = msg.getJSONPayload();
		String appId = msg.getApplicationID();

		// set in fake service for trap refresh events
		SyncService s = SyncService.getSyncService(Database.getDatabase(), CRUD_FAKE_SYNC_SERVICE);
		// Opened before any validation so that every write below, the parent save included, takes
		// place inside this session.
		SyncSession session = SyncSession.begin(s);
		
		try {
		long calendarId = 0;
		JSONObject eventParam;
		if( newEvent ) {
			String calendarIdParam = params.optString("calendarId");
			if (calendarIdParam == null || calendarIdParam.length() == 0) {
				msg.respondError("ErrorGenericInvalidParameter", "Missing Required Parameter: calendarId");
				return null;
			}
			try {
				calendarId = Long.parseLong(calendarIdParam);
			} catch (NumberFormatException ex) {
				msg.respondError("ErrorGenericInvalidParameter", "Invalid calendarId");
				return null;
			}			
			eventParam = params.optJSONObject("event");
			if (eventParam == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Missing Required Parameter: event");
				return null;
			}					
		}
		else {
			// In update mode the payload itself is the event, so trackChange and the event fields
			// share one object.
			eventParam = params;
		}
		String startParam = eventParam.optString("startTimestamp");
		if (startParam == null || startParam.length() == 0) {
			msg.respondError("ErrorGenericInvalidParameter", "Missing Required Parameter: event.startTimestamp");
			return null;
		}

		long start = 0;
		try {
			start = Long.parseLong(startParam);
		} catch (NumberFormatException ex) {
			msg.respondError("ErrorGenericInvalidParameter", "Invalid event.startTimestamp");
			return null;
		}

		String endParam = eventParam.optString("endTimestamp");
		if (endParam == null || endParam.length() == 0) {
			msg.respondError("ErrorGenericInvalidParameter", "Missing Required Parameter: event.endTimestamp");
			return null;
		}

		long end = 0;
		try {
			end = Long.parseLong(endParam);
		} catch (NumberFormatException ex) {
			msg.respondError("ErrorGenericInvalidParameter", "Invalid event.endTimestamp");
			return null;
		}

		// Equal timestamps pass, so start 1000 with end 1000 is accepted while end 999 is refused.
		if (end < start) {
			msg.respondError("ErrorGenericInvalidParameter", "endTimestamp before startTimestamp");
			return null;
		}
		Calendar calendar = null;
		CalendarEvent event = null;

		if( newEvent) {
			// The calendar is looked up only when creating; an update keeps the event in its
			// current calendar.
			calendar = ActiveRecord.findById(Calendar.class, calendarId);
			if (calendar == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Calendar not found");
				return null;
			} 

			Account acct = calendar.getAccount();
			if ( (acct == null) || (acct.getAppID() == null) || (!acct.getAppID().equals(appId)) ) {
				msg.respondError("ErrorGenericInvalidParameter", "Calendar not found");
				return null;
			}
			// now check anything specific to new events
			event = new com.belraria.pim.CRUDCalendarEvent();
		}
		else {
			String eventIdParam = eventParam.optString("eventId");
			if (eventIdParam == null || eventIdParam.length() == 0) {
				msg.respondError("ErrorGenericInvalidParameter", "Missing Required Parameter: event.eventId");
				return null;
			}

			long eventId = 0;
			try {
				eventId = Long.parseLong(eventIdParam);
			} catch (NumberFormatException ex) {
				msg.respondError("ErrorGenericInvalidParameter", "Invalid eventId");
				return null;
			}
			// An update must name an existing event whose account belongs to the caller's app.
			event = ActiveRecord.findById(CalendarEvent.class, eventId);
			if (event == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Event not found");
				return null;
			}
			Account acct = event.getAccount();
			if ( (acct == null) || (acct.getAppID() == null) || (!acct.getAppID().equals(appId)) ) {
				msg.respondError("ErrorGenericInvalidParameter", "Event not found");
				return null;
			}
		}

		// Only a new event can become an exception to a recurring parent; a parentId sent with an
		// update is not read.
		if(newEvent) {
			String parentIdParam = eventParam.optString("parentId");
			if (parentIdParam != null && parentIdParam.length() > 0) {
				long parentId = 0;
				try {
					parentId = Long.parseLong(parentIdParam);
				}
				catch (NumberFormatException ex) {
					msg.respondError("ErrorGenericInvalidParameter", "Invalid parentId");
					return null;
				}
				CalendarEvent parent = ActiveRecord.findById(CalendarEvent.class, parentId);
				if (parent == null) {
					msg.respondError("ErrorGenericInvalidParameter", "parentId is invalid, failed to find existing record.");
					return null;
				}
				Account parentAcct = parent.getAccount();
				if ( (parentAcct == null) || (parentAcct.getAppID() == null) || (!parentAcct.getAppID().equals(appId)) ) {
					msg.respondError("ErrorGenericInvalidParameter", "parentId is invalid, failed to find existing record.");
					return null;
				}
				// The parent must be recurring; an exception to a single event is refused.
				if (parent.isRecurring() == false) {
					msg.respondError("ErrorGenericInvalidParameter", "Parent is not a recurring event -- can not create an exception to a non-recurring event.");
					return null;
				}
	
				// The parent link is set only when originalStartTimestamp is also sent; a valid
				// parentId without it yields a plain event. Once linked, the parent is flagged as
				// a sync change and saved at once with its own save, outside the batch.
				String originalTimestampParam = eventParam.optString("originalStartTimestamp");
				if (originalTimestampParam != null && originalTimestampParam.length() > 0) {
					try {
						event.originalTimestamp = Long.parseLong(originalTimestampParam);
					} catch (NumberFormatException ex) {
						msg.respondError("ErrorGenericInvalidParameter", "Invalid originalStartTimestamp");
						return null;
					}					
					event.parent.set(parent);
					
					// update version on parent
					parent.setSyncChange(true);
					parent.save();					
				}						
			}
		}	
		// Start and end are always overwritten; subject, location, note and allday change only
		// when their keys are present.
		event.startTimestamp = start;
		event.endTimestamp = end;
		if (eventParam.has("subject")) {
			event.subject = eventParam.getString("subject");
		}
		if (eventParam.has("location")) {
			event.location = eventParam.getString("location");
		}
		if (eventParam.has("note")) {
			event.note = eventParam.getString("note");
		}
		if (eventParam.has("allday")) {
			event.setAllDay(eventParam.getBoolean("allday"));
		}
		// alarm has no keep-current case: a request without it, an update included, sets it to
		// "none".
		if (eventParam.has("alarm")) {
			event.alarm = eventParam.getString("alarm");
		} else {
			event.alarm = "none";
		}
		// A non-empty rrule must parse as iCalendar content under the device's default time zone
		// and then needs a usable rruleTZ; a missing or unusable rruleTZ rejects the event.
		// Without an rrule the recurrence is cleared and the zone becomes the Joda default zone
		// id.
		if (eventParam.has("rrule") && eventParam.getString("rrule").length() > 0) {
			String rrule = eventParam.getString("rrule");
			try {
				IcalContentLines.parse(rrule, TimeZone.getDefault(), true);
				event.rrule = rrule;
			} catch (ParseException exc) {
				msg.respondError("ErrorGenericInvalidParameter", "RRULE is invalid.");
				return null;				
			}
			event.timeZoneId = parseRRuleTZ(eventParam);
			if (event.timeZoneId == null) {
				msg.respondError("ErrorGenericInvalidParameter", "rruleTZ is invalid.");
				return null;				
			}
		} else {
			event.rrule = null;
			event.timeZoneId = DateTimeZone.getDefault().getID();
		}

		// Passing null as the default leaves the stored externalId untouched when the key is
		// absent.
		String externalId = eventParam.optString("externalId", null);
		if (externalId != null) {
			event.setExternalId(externalId);
		}
		
		// For a single event endValidity equals endTimestamp. For a recurring one it is the sent
		// endValidity, or Long.MAX_VALUE when that is missing or 0; for example endValidity "5000"
		// stores 5000, while none stores Long.MAX_VALUE, which getEventCRUDJSON reports back as 0.
		if (event.rrule == null) {
			event.endValidity = event.endTimestamp;
		} else {
			event.endValidity = Long.MAX_VALUE;
			long endValidity = 0;
			String endValidityParam = eventParam.optString("endValidity");
			if (endValidityParam != null && endValidityParam.length() > 0) {
				try {
					endValidity = Long.parseLong(endValidityParam);
				} catch (NumberFormatException ex) {
					msg.respondError("ErrorGenericInvalidParameter", "Invalid endValidity");
					return null;
				}
			}
			if (endValidity != 0) {
				event.endValidity = endValidity;
			}
		}

		// The batch gathers the calendar link, attendee removals, attendee inserts and the event
		// save so that all of them run together in execute.
		Batch batch = new Batch();
		if (newEvent) {
			event.calendar.set(batch, calendar);
		}
		
		// On update all existing attendees are deleted first, so the sent list fully replaces them
		// and an update without attendees leaves none.
		if (newEvent == false ) {
			ActiveRecord.delete(batch, event.attendees.sqlAll());
		}

		JSONArray attendees = eventParam.optJSONArray("attendees");
		if (attendees != null) {
			// Each attendee needs name, email and organizer; a missing key throws JSONException
			// out of the method before the batch runs, with the finally still ending the session.
			for (int i = 0; i < attendees.length(); i++) {
				JSONObject attendee = attendees.getJSONObject(i);
				CalendarEventAttendee temp = new CalendarEventAttendee();
				temp.name = attendee.getString("name");
				temp.email = attendee.getString("email");
				temp.organizer = attendee.getBoolean("organizer");

				event.attendees.push(batch, temp);
			}
		}

		// Same trackChange rule as the calendar handlers: the flag is set unless trackChange is
		// true.
		if (!params.has("trackChange") || !params.optBoolean("trackChange")) {
			event.setSyncChange(true);
		}
		event.save(batch);
		
		// Nothing added to the batch is written before this call, so an early error return above
		// leaves the event and its attendees as they were.
		batch.execute();
		Database.notifyClassRefreshEvent(CalendarEvent.class);
		return event;
		} finally {
			session.end();
		}
	}
	
	/**
	 * Reads rruleTZ either as an object, handed to rruleTZ, or as a plain zone id checked with
	 * validTimeZone. Returns null when the value cannot be used, which setEvent answers as an
	 * invalid rruleTZ.
	 */
	public static String parseRRuleTZ(JSONObject eventParam) {
		String rruleTZ = null;
		JSONObject tz = eventParam.optJSONObject("rruleTZ");
		if (tz != null) {
			rruleTZ = CalendarCRUDService.rruleTZ(tz);
		} else {
			rruleTZ = eventParam.optString("rruleTZ");
			if (rruleTZ != null && !validTimeZone(rruleTZ)) {
				rruleTZ = null;
			}
		}
	    return rruleTZ;
	}
	
	/**
	 * Turns a time-zone object into the string stored in timeZoneId. A non-empty timeZoneId is
	 * returned unchanged if Joda knows it, else null. Without one, the EAS fields are read:
	 * minutes, seconds and millis default to 0 through optInt, all other fields are required, and
	 * any missing one makes the method return null.
	 */
	public static String rruleTZ(JSONObject jsonTimeZone) {
		if (jsonTimeZone != null) {
			String id = jsonTimeZone.optString("timeZoneId");
			if (id == null || id.length() <= 0) {
				try {
					int bias = jsonTimeZone.getInt("bias");
					String standardName = jsonTimeZone.getString("standardName");
					int sYear = jsonTimeZone.getInt("standardYear");
					int sMonth = jsonTimeZone.getInt("standardMonth");
					int sDayOfWeek = jsonTimeZone.getInt("standardDayOfWeek");
					int sDay = jsonTimeZone.getInt("standardDay");
					int sHour = jsonTimeZone.getInt("standardHour");
					int sMinute = jsonTimeZone.optInt("standardMinute");
					int sSecond = jsonTimeZone.optInt("standardSecond");
					int sMillis = jsonTimeZone.optInt("standardMillis");
					int standardBias = jsonTimeZone.getInt("standardBias");
					String daylightName = jsonTimeZone.getString("daylightName");
					int dYear = jsonTimeZone.getInt("daylightYear");
					int dMonth = jsonTimeZone.getInt("daylightMonth");
					int dDayOfWeek = jsonTimeZone.getInt("daylightDayOfWeek");
					int dDay = jsonTimeZone.getInt("daylightDay");
					int dHour = jsonTimeZone.getInt("daylightHour");
					int dMinute = jsonTimeZone.optInt("daylightMinute");
					int dSecond = jsonTimeZone.optInt("daylightSecond");
					int dMillis = jsonTimeZone.optInt("daylightMillis");
					int daylightBias = jsonTimeZone.getInt("daylightBias");
				
					// Each transition's time of day is folded into milliseconds, for example hour
					// 2, minute 30 gives 2*3600000 + 30*60000 = 9000000. The constructor takes day
					// before dayOfWeek, the opposite of the order the fields are read above.
					EasTimezone tz = new EasTimezone(bias, standardName, standardBias, 
													 sYear, sMonth, sDay, sDayOfWeek, (sHour * 60 * 60 * 1000) + (sMinute * 60 * 1000) + (sSecond * 1000) + sMillis,
													 daylightName, daylightBias, 
													 dYear, dMonth, dDay, dDayOfWeek, (dHour * 60 * 60 * 1000) + (dMinute * 60 * 1000) + (dSecond * 1000) + dMillis);
					// The encoded form is what gets stored; getEventCRUDJSON later rebuilds an
					// EasTimezone from it.
					return tz.getEncodedTimeZone();					
				} catch (JSONException exc) {
					return null;
				}
			} else {
				if (!validTimeZone(id)) {
					return null;
				}
				
				return id;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Returns true when Joda resolves the id; DateTimeZone.forID throws IllegalArgumentException
	 * for unknown ids, which gives false.
	 */
	private static boolean validTimeZone(String tz)
	{
		try {
			DateTimeZone zone = DateTimeZone.forID(tz);
			if (zone != null) {
				return true;
			}
		} catch (IllegalArgumentException exc) {
			// Fall through
		}
	
		return false;
	}


	/**
	 * Fetches one event by eventId or, when that key is absent, by externalId within an account,
	 * and answers with its JSON and attendees, with rruleTZ in the format chosen by tzFormat.
	 */
	@LunaServiceThread.PublicMethod
	public void getEvent(ServiceMessage msg) throws LSException, JSONException, ActiveRecordException, ParseException
	{
		JSONObject params = msg.getJSONPayload();
		String appId = msg.getApplicationID();
		if( !params.has("eventId")) { 
			if(params.has("externalId")) {
				String externalId = params.getString("externalId");
				String accountId = null;
				if(!params.has("accountId")) {
					msg.respondError("ErrorGenericInvalidParameter","AccountId must be passed with externalId");
					return;
				}
				accountId = params.getString("accountId");
				Account acct = getAccount(accountId, appId);
				if (acct == null) {
					msg.respondError("ErrorGenericInvalidParameter", "Account not found");
					return;
				}
				// The subquery keeps only events stored in folders of this account, so the same
				// externalId elsewhere is not found.
				CalendarEvent event = ActiveRecord.findFirst(Sql.all(CalendarEvent.class).where("com_belraria_accounts_ActiveRecordFolder_id IN (select id from com_belraria_accounts_ActiveRecordFolder where com_belraria_accounts_Account_id = ?) AND externalId = ?",new Object[] {acct.getId(),externalId}));
				if (event != null) {
					List<CalendarEventAttendee> attendees = ActiveRecord.find(event.attendees.sqlAll());
					msg.respond(getEventCRUDJSON(event, attendees,getTimeZoneFormat(params)));
				} 
				else {
					msg.respondError("ErrorGenericInvalidParameter", "Event not found");
				}
			}
			else {
				msg.respondError("ErrorGenericInvalidParameter", "No EventId or ExternalId passed");
			}
			// Ends the externalId path; the eventId path below runs only when eventId was sent.
			return;
		}
		String eventIdParam = params.optString("eventId");
		if (eventIdParam == null || eventIdParam.length() == 0) {
			msg.respondError("ErrorGenericInvalidParameter", "Missing Required Parameter: eventId");
			return;
		}

		long eventId = 0;
		try {
			eventId = Long.parseLong(eventIdParam);
		} catch (NumberFormatException ex) {
			msg.respondError("ErrorGenericInvalidParameter", "Invalid eventId");
			return;
		}

		CalendarEvent event = ActiveRecord.findById(CalendarEvent.class, eventId);

		if (event != null) {
			Account acct = event.getAccount();

			if ( (acct == null) || (acct.getAppID() == null) || (!acct.getAppID().equals(appId)) ) {
				msg.respondError("ErrorGenericInvalidParameter", "Event not found");
				return;
			}
			List<CalendarEventAttendee> attendees = ActiveRecord.find(event.attendees.sqlAll());
			msg.respond(getEventCRUDJSON(event, attendees,getTimeZoneFormat(params)));
		} else
			msg.respondError("ErrorGenericInvalidParameter", "Event not found");
	}

	/**
	 * Pages through one calendar's events. offset and limit are both required; startTime and
	 * endTime filter by time only when both are non-zero, otherwise every event of the calendar is
	 * eligible.
	 */
	@LunaServiceThread.PublicMethod
	public void listEvents(ServiceMessage msg) throws LSException, JSONException, ActiveRecordException, ParseException
	{
		JSONObject params = msg.getJSONPayload();
		String appId = msg.getApplicationID();

		String calendarIdParam = params.optString("calendarId");
		if (calendarIdParam == null || calendarIdParam.length() == 0) {
			msg.respondError("ErrorGenericInvalidParameter", "Missing Required Parameter: calendarId");
			return;
		}
		long calendarId = 0;
		try {
			calendarId = Long.parseLong(calendarIdParam);
		} catch (NumberFormatException ex) {
			msg.respondError("ErrorGenericInvalidParameter", "Invalid calendarId");
			return;
		}
		Calendar cal = ActiveRecord.findById(Calendar.class, calendarId);
		if (cal != null) {
			Account acct = cal.getAccount();
			
			// Unlike the other handlers the ownership test is written positively, with the failure
			// answered in the else branch.
			if ( (acct != null) && (acct.getAppID() != null) && (acct.getAppID().equals(appId)) ) {
				long start = params.optLong("startTime");
				long end = params.optLong("endTime");
				
				final SqlFind<CalendarEvent> query;
				if (start != 0 && end != 0)
				{
					// The where text and its parameters come from CalendarEventFinder called with
					// the same arguments, so placeholders and values line up.
					String where = CalendarEventFinder.createQueryWhere(start, end, false);
					Object[] whereParams =CalendarEventFinder.createQueryParams( start, end, false);
					// Joining with the calendar row whose id matches limits the results to this
					// calendar.
					query = Sql.join(Sql.all(CalendarEvent.class).where(where, whereParams),
							 Sql.all(Calendar.class).where("id = ?", calendarId));
				}
				else
				{
					query = Sql.join(Sql.all(CalendarEvent.class),
							Sql.all(Calendar.class).where("id = ?", calendarId));
					
				}
	
				try {
					// getInt throws JSONException when the key is missing or not numeric, which is
					// answered as a missing parameter.
					query.offset(params.getInt("offset"));
				}
				catch (JSONException ex) {
					msg.respondError("ErrorGenericInvalidParameter", "Missing Required Parameter: offset");
					return;
				}
				
				try {
					query.limit(params.getInt("limit"));
				}
				catch (JSONException ex) {
					msg.respondError("ErrorGenericInvalidParameter", "Missing Required Parameter: limit");
					return;
				}				
				
				List<CalendarEvent> records = ActiveRecord.find(query);
				StringBuffer sb = new StringBuffer("{\"events\": [");
				int len = records.size();
				for (int i = 0; i < len; i++) {
					if (i > 0)
						sb.append(", ");
					CalendarEvent event = records.get(i);
					// Attendees are fetched with a separate query for each event in the page.
					sb.append(getEventCRUDJSON(event, ActiveRecord.find(event.attendees.sqlAll()),getTimeZoneFormat(params)));
				}
				sb.append("]}");
				msg.respond(sb.toString());
			} 
			else {
				msg.respondError("ErrorGenericInvalidParameter", "Calendar not found");
			}
		} else {
			msg.respondError("ErrorGenericInvalidParameter", "Calendar not found");
		}
		
	}

	/**
	 * Delegates to setEvent in update mode and answers true only on success, since setEvent has
	 * already sent any error.
	 */
	@LunaServiceThread.PublicMethod
	public void updateEvent(ServiceMessage msg) throws LSException, JSONException, ActiveRecordException
	{
	    CalendarEvent event = setEvent(msg, false);
	    if(event != null) {
	    	msg.respondTrue();
	    }
	}

	/**
	 * Deletes one event of the caller's app by eventId inside a session on the CRUD sync service,
	 * flagged as a sync change unless trackChange is true.
	 */
	@LunaServiceThread.PublicMethod
	public void deleteEvent(ServiceMessage msg) throws LSException, JSONException, ActiveRecordException {
		JSONObject params = msg.getJSONPayload();
		String appId = msg.getApplicationID();

		String eventIdParam = params.optString("eventId");
		if (eventIdParam == null || eventIdParam.length() == 0) {
			msg.respondError("ErrorGenericInvalidParameter", "Missing Required Parameter: eventId");
			return;
		}

		long eventId = 0;
		try {
			eventId = Long.parseLong(eventIdParam);
		} catch (NumberFormatException ex) {
			msg.respondError("ErrorGenericInvalidParameter", "Invalid eventId");
			return;
		}
		
		CalendarEvent event = ActiveRecord.findById(CalendarEvent.class, eventId);

		if (event != null) {
			Account acct = event.getAccount();

			if ( (acct == null) || (acct.getAppID() == null) || (!acct.getAppID().equals(appId)) ) {
				msg.respondError("ErrorGenericInvalidParameter", "Event not found");
				return;
			}
			

			SyncService s = SyncService.getSyncService(Database.getDatabase(), CRUD_FAKE_SYNC_SERVICE);
			SyncSession session = SyncSession.begin(s);

			if (!params.has("trackChange") || !params.optBoolean("trackChange")) {
				event.setSyncChange(true);
			}
			event.delete();
			Database.notifyClassRefreshEvent(CalendarEvent.class);
			// The answer is sent before the session is ended, as in deleteCalendar.
			msg.respondTrue();
			session.end();
		} else
			msg.respondError("ErrorGenericInvalidParameter", "Event not found");
	}

	/**
	 * Builds the calendar reply object with the id as a string.
	 */
	private String getCalendarCRUDJSON(Calendar cal) throws JSONException {
		JSONObject json = new JSONObject();
		json.put( "calendarId", Long.toString(cal.getId()) );
		json.put( "name", cal.getName() );
		json.put( "externalId",cal.externalId);
		return json.toString();
	}

	/**
	 * Builds the reply object for one event. Ids are sent as strings, timestamps as numbers, and
	 * rruleTZ only for events with a non-empty rrule.
	 */
	private String getEventCRUDJSON(CalendarEvent event, List<CalendarEventAttendee> attendees, int timeZoneFormat) throws JSONException, ActiveRecordException, ParseException
	{
		JSONObject json = new JSONObject();
		json.put( "eventId", Long.toString(event.getId()) );
		json.put( "calendarId", Long.toString(event.calendar.getId()) );
		json.put( "subject", event.subject );
		json.put( "location", event.location );
		json.put( "note", event.note);
		json.put( "startTimestamp", event.startTimestamp );
		json.put( "endTimestamp", event.endTimestamp );
		json.put( "allday", event.isAllDay() );
		json.put( "alarm", event.alarm );
		json.put( "rrule", event.rrule);
		if (event.rrule != null && event.rrule.length() > 0) {
			// Format 0 returns a stored EAS encoding as its JSON object and a plain id unchanged;
			// format 1 returns a zone id either way; format 2 always builds an EasTimezone from
			// the stored value and returns its object with timeZoneId added.
			switch (timeZoneFormat) {
				case TIMEZONE_FORMAT_NONE:
				{
					if (isEASTimeZone(event.timeZoneId)) {
						EasTimezone tz = new EasTimezone(event.timeZoneId);
						json.put("rruleTZ", tz.getJSONObject());						
					}
					else {
						json.put("rruleTZ", event.timeZoneId);
					}
					break;
				}
				case TIMEZONE_FORMAT_ID:
				{
					if (isEASTimeZone(event.timeZoneId)) {
						EasTimezone tz = new EasTimezone(event.timeZoneId);
						json.put("rruleTZ", tz.getTimeZoneID());						
					}
					else {
						json.put("rruleTZ", event.timeZoneId);
					}
					break;
				}
				case TIMEZONE_FORMAT_EAS:
				{
					EasTimezone tz = new EasTimezone(event.timeZoneId);
					JSONObject tzObj = tz.getJSONObject();
					tzObj.put("timeZoneId", tz.getTimeZoneID());
					json.put("rruleTZ", tzObj);
				}
				
			}
		}
		json.put("externalId",event.externalId);
		// parentId is the linked parent's id, set only for exceptions created with both parentId
		// and originalStartTimestamp.
		json.put("parentId", event.parent.getId());
		json.put("originalStartTimestamp",event.originalTimestamp);
		if (event.endValidity == Long.MAX_VALUE) {
			// Open-ended recurrences are stored as Long.MAX_VALUE but reported as 0
			json.put("endValidity", 0);
		} else {
			json.put("endValidity", event.endValidity);
		}
		JSONArray jsonAttendees = new JSONArray();
		for (int i = 0; i < attendees.size(); i++) {
			CalendarEventAttendee attendee = attendees.get(i);
			JSONObject jsonAttendee = new JSONObject();
			jsonAttendee.put("name", attendee.name);
			jsonAttendee.put("email", attendee.email);
			jsonAttendee.put("organizer", attendee.organizer);
			jsonAttendees.put(jsonAttendee);
		}
		json.put("attendees", jsonAttendees);
		return json.toString();
	}	
	
	/**
	 * Tells a stored EAS encoding apart from a zone id by length alone: anything longer than 200
	 * characters counts as encoded.
	 */
	private boolean isEASTimeZone(String tzId) {
		if (tzId.length() > 200) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Starts a tracker by storing the current modification number as the last-synced number for
	 * both Calendar and CalendarEvent. A tracker whose CalendarEvent number is already above 0 is
	 * refused, so each trackerId can only be started once.
	 */
	@LunaServiceThread.PublicMethod
	public void startTracking(ServiceMessage msg) throws LSException, JSONException, ActiveRecordException {
		SyncInfo info = new SyncInfo();
		getSyncInfoForParams(msg, info);
		// A null sync service means getSyncInfoForParams has already answered with an error.
		if (info.sync == null) {
			return;
		}
		SyncSession session = null;
		try {
			session = SyncSession.begin(info.sync);
			long lastModNum = session.getLastSyncModificationNumber(CalendarEvent.class);
			if (lastModNum > 0) {
				msg.respondError("ErrorGenericOperationNotPermitted", "startTracking cannot be called twice for the same trackerId");
				return;
			}
			long curr = session.getCurrentModificationNumber();
			session.setLastSyncModificationNumber(CalendarEvent.class, curr);
			session.setLastSyncModificationNumber(Calendar.class, curr);
		} finally {
			if (session != null) {
				session.end();
			}
		}
		msg.respondTrue();
	}
	/**
	 * Filled by getSyncInfoForParams with the tracker's sync service and the account tag the
	 * caller sent; sync stays null when validation failed.
	 */
	private static class SyncInfo {
		SyncService sync;
		String acctId;
	}
	/**
	 * Checks accountId against the calling app and names the tracker's SyncService after the
	 * account's numeric id followed by trackerId, so id 7 with trackerId "abc" gives "7abc". Each
	 * error path returns with info left empty.
	 */
	private void getSyncInfoForParams(ServiceMessage msg, SyncInfo info) throws JSONException, ActiveRecordException, LSException {
		JSONObject params = msg.getJSONPayload();
		if (!params.has("accountId")) {
			msg.respondError("ErrorGenericInvalidParameter", "Need to Pass AccountId ");
			return;
		}
		String accountId = params.getString("accountId");
 
		String trackerId = params.optString("trackerId");
		Account acct = getAccount(accountId, msg.getApplicationID());
		if (acct == null) {
			msg.respondError("ErrorGenericInvalidParameter", "Account not found");
			return;
		}
        info.sync = SyncService.getSyncService(Database.getDatabase(),acct.getId()+trackerId);
        info.acctId = accountId;
	}

	/**
	 * Reports Calendar and CalendarEvent records changed or deleted since the tracker's last
	 * acknowledged number, without advancing it; the returned token is the current number, which
	 * the caller passes to doneWithChanges.
	 */
	@LunaServiceThread.PublicMethod
	public void getChanges(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		SyncInfo info = new SyncInfo();
		getSyncInfoForParams(msg, info);
		if (info.sync == null) {
			return;
		}
	       JSONObject response = new JSONObject();
		SyncSession session = null;
		try {
			session = SyncSession.begin(info.sync);
			long lastModNum = session.getLastSyncModificationNumber(CalendarEvent.class);
			long currModNum = session.getCurrentModificationNumber();
			// Zero means startTracking has never stored a number for this tracker.
			if (lastModNum == 0) {
				msg.respondError("ErrorGenericOperationNotPermitted", "startTracking must be called before getChanges");
				return;
			} 
				// Both lists cover the same window from lastModNum to currModNum, so one token
				// stands for both.
				List<SyncEvent.Record> calEvents = session.getEvents(Calendar.class, lastModNum, currModNum);
				List<SyncEvent.Record> events = session.getEvents(CalendarEvent.class, lastModNum, currModNum);
					JSONObject eventObj = new JSONObject();
					JSONObject calObj = new JSONObject();
					response.put("token",String.valueOf(currModNum));
					// initialiaze the returned response
					eventObj.put("changed",new JSONArray());
					eventObj.put("deleted",new JSONArray());
					calObj.put("changed", new JSONArray());
					calObj.put("deleted", new JSONArray());
					// append wraps each object in a new array, giving
					// {"token":..,"events":[{"changed":[],"deleted":[]}],"calendar":[{...}]}; the
					// entries appended later to eventObj and calObj still show because the
					// response holds those same objects.
					response.append("events",eventObj);
					response.append("calendar",calObj);
	               for (SyncEvent.Record event : calEvents) {
	            	   // Records flagged as sync changes are skipped, which leaves out writes made
	            	   // without trackChange true.
	            	   if(event.isSyncChange()) continue;
	            	   Account acct = AccountManager.findAccountByTagAndService(info.acctId,"CALENDAR");
	            	   if(acct == null) continue;
	            	   JSONObject eventJson = new JSONObject();
	            	   eventJson.put("id", String.valueOf(event.getId()));
	            	   // A changed calendar is listed only if it still exists and belongs to this
	            	   // account.
	            	   if (event.getType() == SyncEvent.Type.CHANGED) {
		            	   Calendar cal = ActiveRecord.findFirst(Sql.all(Calendar.class).where(Sql.whereIs(Calendar.accountRelationship, acct.getId()) + " AND id = ?", event.getId()));
	            		   if(cal == null) continue;
	            		   calObj.append("changed",eventJson);
	            	   }
	            	   else if (event.getType() == SyncEvent.Type.DELETED) {
		                   final Attribute calIdAttr = new Attribute("id", String.class);
			               final Attribute calExtIdAttr = new Attribute("externalId", String.class);
		                   final Attribute acctAttr = new Attribute(Calendar.accountRelationship.getForeignKeyColumnName(), Long.class);
		                   // For a deletion the row no longer exists, so its id, externalId and
		                   // account key are read through the session; a deletion belonging to
		                   // another account is dropped.
		                   if (session.readFields(Calendar.class, event, Arrays.asList(calIdAttr,acctAttr,calExtIdAttr))) {
			            	   String calId = (String)calIdAttr.getValue();
			            	   String calExtId = (String)calExtIdAttr.getValue();
			            	   if(calId == null) continue;
			            	   Long acctId = (Long)acctAttr.getValue();
			            	   if (acctId != acct.getId()) {
			            		   continue;
			            	   }
			            	   if(calExtId != null) {
			            		   eventJson.put("externalId", calExtId);
			            	   }
		            		   calObj.append("deleted", eventJson);            		   
		            	   }
	            	   }
	               }
	               for (SyncEvent.Record event : events) {
	            	   // Skip sync change events
	            	   if(event.isSyncChange()) continue;
	            	   JSONObject eventJson = new JSONObject();
	            	   eventJson.put( "id", String.valueOf(event.getId()));
	            	   // A changed event is listed only if it still exists in a folder of this
	            	   // account.
	            	   if (event.getType() == SyncEvent.Type.CHANGED) {
	            		   Account acct = AccountManager.findAccountByTagAndService(info.acctId,"CALENDAR");
	            		   CalendarEvent e = ActiveRecord.findFirst(Sql.all(CalendarEvent.class).where(" id= ? AND com_belraria_accounts_ActiveRecordFolder_id IN (select id from com_belraria_accounts_ActiveRecordFolder where com_belraria_accounts_Account_id = ?) ", event.getId(),acct.getId()));
	            		   if (e != null) {
            	    		   eventObj.append("changed", eventJson);
	            		   }
	            	   } else if (event.getType() == SyncEvent.Type.DELETED) {
		                   final Attribute calIdAttr = new Attribute(CalendarEvent.calendarRelationship.getForeignKeyColumnName(), Long.class);
	            		   final Attribute eventExtIdAttr = new Attribute("externalId", String.class);
	            		   // A deleted event is tied to the account through its calendar, which
	            		   // must still exist; if that calendar was deleted too, the event is left
	            		   // out.
	            		   if (session.readFields(CalendarEvent.class, event, Arrays.asList(calIdAttr, eventExtIdAttr))) {
	            			   Long calId = (Long)calIdAttr.getValue();
	            			   Calendar calOfDeletedRecord = ActiveRecord.findById(Calendar.class, calId);
	            			   if (calOfDeletedRecord == null) {
	            				   continue;
	            			   }
	            			   if (!info.acctId.equals(calOfDeletedRecord.account.get().getAccountTag())) {
           		    			   System.out.println("got deleted event but it's for a different account, skipping");
	            				   continue;
	            			   }
	            			   String eventExtId = (String) eventExtIdAttr.getValue();
	            			   if(eventExtId != null) {
	            				    eventJson.put("externalId", eventExtId);
	            			   }
	            			   eventObj.append("deleted", eventJson);
	            		   }
	            	   }
	               }
		} finally {
			if (session != null) {
				session.end();
			}
		}
		msg.respond(response.toString());
	}

	/**
	 * Acknowledges a token from getChanges by storing it as the last-synced number for both
	 * classes. The token must be larger than the stored number: with 40 stored, token "55" is
	 * accepted, while 40 or lower gets "invalid token".
	 */
	@LunaServiceThread.PublicMethod
	public void doneWithChanges(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		SyncInfo info = new SyncInfo();
		getSyncInfoForParams(msg, info);
		if (info.sync == null) {
			return;
		}
		JSONObject params = msg.getJSONPayload();
		 if (params.has("token")) {
			 String currModNumStr = params.getString("token");
			 long currModNum = Long.parseLong(currModNumStr);
			 SyncSession session = null;
			try {
				session = SyncSession.begin(info.sync);
				 long lastModNum = session.getLastSyncModificationNumber(CalendarEvent.class);
				 if (lastModNum == 0) {
					msg.respondError("ErrorGenericOperationNotPermitted", "startTracking must be called before doneWithChanges");
					return;
				 }
			     if (currModNum <= lastModNum) {
			    	 msg.respondError("ErrorGenericOperationNotPermitted","invalid token");
			    	 return;
			     }
			     session.setLastSyncModificationNumber(CalendarEvent.class, currModNum);
			     session.setLastSyncModificationNumber(Calendar.class, currModNum);
			 } finally {
			     if (session != null) {
			    	 session.end();
			     }
			 }
			 msg.respondTrue();
		 } else {
			 msg.respondError("ErrorGenericInvalidParameter", "Need to pass the token to call doneWithChanges");
		 }
	}

	/**
	 * Finds the CALENDAR-service account with this tag and returns it only when it belongs to the
	 * calling app; otherwise returns null.
	 */
	private Account getAccount(String accountId, String appId) throws ActiveRecordException
	{
		Account acct = AccountManager.findAccountByTagAndService(accountId,
				"CALENDAR");
		if (acct != null && acct.getAppID() != null && acct.getAppID().equals(appId)) {
			return acct;
		}
		return null;
	}
	
	/**
	 * Maps tzFormat "id" to TIMEZONE_FORMAT_ID and "object" to TIMEZONE_FORMAT_EAS; any other
	 * value, or none, gives TIMEZONE_FORMAT_NONE.
	 */
	private int getTimeZoneFormat(JSONObject params) {
		int timeZoneFormat = TIMEZONE_FORMAT_NONE;
		String tzFormatParam = params.optString("tzFormat");
		if (tzFormatParam != null && tzFormatParam.length() > 0) {
			if (tzFormatParam.equals("id")) {
				timeZoneFormat = TIMEZONE_FORMAT_ID;
			}
			else if (tzFormatParam.equals("object")) {
				timeZoneFormat = TIMEZONE_FORMAT_EAS;
			}
		}
		return timeZoneFormat;
	}
}
