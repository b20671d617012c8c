/*
 * Synchronizes an Exchange ActiveSync calendar collection with local calendar records, in both
 * directions. Incoming Add, Change and Delete commands are read from a WBXML pull parser. parseAdd
 * and parseChange pass each ApplicationData element to parseEvent, which fills an EasEvent, builds
 * its RRULE text through parseRecurrence and parseExceptions, and queues writes on a Batch. The
 * command handler executes that Batch only when it reaches the command's end tag. Outgoing changes
 * go through serializeItem, which writes the event, its attendees, its recurrence and its
 * exception children, and builds a time zone block with getEasTimeZone when the event holds none.
 * A SyncListener, when one is set, is told about each item changed or deleted.
 */
package com.belraria.mail.eas;

import com.belraria.accounts.Account;
import com.belraria.mail.MailLogger;
import com.belraria.mail.transports.SyncListener;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Relationship;
import com.belraria.oasis.activerecord.SyncSession;
import com.belraria.oasis.util.Base64;
import com.belraria.oasis.util.StringUtils;
import com.belraria.pim.Calendar;
import com.belraria.pim.CalendarEvent;
import com.belraria.pim.CalendarEventAttendee;
import com.belraria.pimsync.services.CalendarSyncService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.Minutes;
import org.joda.time.Period;
import org.joda.time.format.ISODateTimeFormat;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One EAS calendar folder, stored as a Calendar record whose events association holds EasEvent
 * rows matched to the server by their eventId column.
 */
public class EasCalendar extends Calendar implements EasCollection, CalendarSyncService {
	private static final long serialVersionUID = 1L;
	/**
	 * Server-side id of this collection; the class itself only stores it and hands it back.
	 */
	private String serverId;
	
	/**
	 * Transient, so it is not serialized with the record; it stays null until setSyncListener is
	 * called, and every notification checks for null first.
	 */
	private transient SyncListener listener;
	protected static final MailLogger logger = MailLogger.getLogger();
	
	/**
	 * Maps an EAS CalRecurrence_Type value, used as the index, to an RRULE FREQ name: types 2 and
	 * 3 both give MONTHLY and types 5 and 6 both give YEARLY; parseRecurrence drops any type
	 * outside 0..6.
	 */
	static String freq[] = { "DAILY", "WEEKLY", "MONTHLY", "MONTHLY", "WTF", "YEARLY", "YEARLY"};
	
	public EasCalendar() {
		// The super constructor receives "Outlook", and syncSource marks records of this calendar
		// as coming from EAS.
		super("Outlook");
		syncSource = "EAS";
	}
	
	public String getServerId() {
		return serverId;
	}
	
	public void setServerId(String id) {
		serverId = id;
	}
	
	public String getCollectionName() {
		return "Calendar";
	}
	
	public void setSyncListener(SyncListener listener) {
		this.listener = listener;
	}
				
	/**
	 * Reads one Add command up to its closing Add tag. Nothing is written until that tag is
	 * reached, so a document that ends early leaves the database untouched. The listener is told
	 * only after the Batch has run.
	 */
	public void parseAdd(WbxmlParser xpp) throws ActiveRecordException, IOException, XmlPullParserException {
		int eventType = xpp.next();
		Batch b = new Batch();
		EasEvent c = new EasEvent();
		
		do {
			if (eventType == XmlPullParser.START_TAG) {
				String tag = xpp.getName();
				
				if (tag.equals("ServerId")) {
					String serverId = EasParser.getTagValue(xpp, tag);
					// If an event with this server id already exists, its delete is queued in the
					// same Batch as the new insert, so a repeated Add replaces the event instead
					// of duplicating it.
					EasEvent preExisting = ActiveRecord.findFirst(events.sqlAll(EasEvent.class).where("eventId = ?", serverId));
					if (preExisting != null) {
						preExisting.setSyncChange(true);
						preExisting.delete(b);
					}
					c.setEventId(serverId);
					logger.warning("EAS adding calendar event with server id: " + serverId);
				}
				else if (tag.equals("ApplicationData")) {
					// change is false here, so parseEvent pushes c into events through Batch b
					// instead of saving an existing row.
					parseEvent(c, xpp, false, tag, b);
				}					
			} else if (eventType == XmlPullParser.END_TAG) {
				if (xpp.getName().equals("Add")) {
					b.execute();
					if (listener != null)
						listener.onCollectionItemChanged(c);
					return;
				}
			}
			eventType = xpp.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
	}
	
	/**
	 * Writes the element only when a value is present; a null leaves the element out entirely.
	 */
	void updateField(WbxmlSerializer s, String tag, String val) throws IOException {
		if (val != null)
			s.wbxText(tag, val);
	}
	
	/**
	 * Writes one event as ClientId or ServerId followed by ApplicationData. Exception children,
	 * which have a non-zero parent id, are skipped, because serializeExceptions writes them nested
	 * inside their master event.
	 */
	public void serializeItem(EasItem item, WbxmlSerializer s, Double protocolVersion) throws ActiveRecordException, IOException, XmlPullParserException {
		EasEvent c = (EasEvent) item;
		boolean newEvent = false;
		
		if (c.parent.getId() != 0) {
			logger.warning("EAS skipping calendar exception serialization: " + c.getId());
			return;			
		}

		String id = c.getEventId();
		// An event the server has not seen yet is sent with a ClientId. When none exists, one is
		// made from the current millis and saved at once, so a retried upload sends the same
		// ClientId.
		if (id == null) {
			id = c.getClientId();
			if (id == null || id.length() <= 0) {
				id = Long.valueOf(System.currentTimeMillis()).toString();
				c.setClientId(id);
				c.update(new String[]{"clientId"});
			}
			s.wbxText("ClientId", id);
			newEvent = true;
		} else
			s.wbxText("ServerId", c.getEventId());
		s.wbxStart("ApplicationData");
		// parseEvent stores the server's CalTimeZone text in timeZoneId, and a value longer than
		// 200 characters is sent back as it is. Shorter or missing values are replaced by a block
		// built from the device's default zone.
		if (c.timeZoneId != null && c.timeZoneId.length() > 200) {
			s.wbxText("CalTimeZone", c.timeZoneId);
		} else {
			// No stored time zone block for the event, so build one from the default time zone
			s.wbxText("CalTimeZone", getEasTimeZone(c.startTimestamp));
		}

		// The UID is generated once, from the current millis plus the record id, and saved, so
		// later uploads keep the same UID.
		if (c.guid == null || c.guid.length() <= 0) {
			c.guid = Long.valueOf(System.currentTimeMillis()).toString() + c.getIdAsString();
			c.update(new String[]{"guid"});
		}
		s.wbxText("UID", c.guid);
		// CalDTStamp is always the time of serialization, not a stored value.
		s.wbxText("CalDTStamp", EasParser.longToEASDateTime(new DateTime().getMillis(), false));
		
		serializeBasicFields(s, c, protocolVersion);
		String mStatus="MeetingStatus";
		// extraCrap holds the unrecognized tags that parseEvent kept as quoted tag/value pairs. A
		// stored MeetingStatus is echoed back when its value is one of 0, 1, 3 or 5; for example,
		// text containing "MeetingStatus""3" sends 3.
		String extraInfoStr = c.getExtraCrap();
		if (null !=extraInfoStr && !"".equals(extraInfoStr))
		{
			Pattern p = Pattern.compile(mStatus);
			Matcher m = p.matcher(extraInfoStr);
			if (m.find()) {
				// This second pattern expects the tag and its value each in double quotes with
				// nothing between them; a MeetingStatus entry in any other form falls through to
				// the default of 1.
				p = Pattern.compile("\""+mStatus+"\"\"([0,1,3,5])\"");
				m = p.matcher(extraInfoStr);
				if (m.find()) {
					s.wbxText(mStatus, m.group(1));
				}
				else
				{
					logger.fine("INVALID MeetingStatus value in DB: "+ extraInfoStr);
					//Set Meeting Status as 1 in case of garbage value in DB 0->1 --> Invite Sent
					logger.fine("Setting MeetingStatus value as 1: "+ extraInfoStr);
					s.wbxText(mStatus, "1");
				}			
			}
			else
			{
				s.wbxText(mStatus, "1");
			}
		}
		else
		{
			logger.fine("No MeetingStatus value in DB, extraInfoStr is NULL");
			//set Meeting Status as 1 if there is no value in the DB 0 --> 1 --> Invite Sent
			logger.fine("Setting MeetingStatus value as 1: "+ extraInfoStr);
			s.wbxText(mStatus, "1");
		}
		
		// The organizer is always sent for a new event; for an existing event it is sent only when
		// the protocol version is 12.0 or higher.
		if (newEvent || !(protocolVersion < 12.0)) {
			CalendarEventAttendee org = c.getOrganizer();			
			if (org != null && org.name != null && org.email != null) {
				s.wbxText("Organizer_Name", org.name);
				s.wbxText("Organizer_Email", org.email);
			}
		}
		
		// Only rows with organizer = 0 are listed, because the organizer row that parseEvent
		// pushes with organizer set to true is already sent through the Organizer_ tags.
		List<CalendarEventAttendee> attendees = ActiveRecord.find(c.attendees.sqlAll().where("organizer = ?", 0));
		if (attendees != null && !attendees.isEmpty()) {
			s.wbxStart("Attendees");
			for (CalendarEventAttendee att : attendees) {
				s.wbxStart("Attendee");
				s.wbxText("Attendee_Name", att.name);
				s.wbxText("Attendee_Email", att.email);
				s.wbxEnd("Attendee");
			}
			s.wbxEnd("Attendees");
		}

		serializeEventDuration(s, c);
		
		// Sensitivity is not stored per event, so every upload sends 0.
		s.wbxText("CalendarSensitivity", "0"); // normal
		
		// Picks the EAS recurrence type by searching the rrule text for FREQ, in the order daily,
		// weekly, monthly, yearly. An rrule matching none of these still gets a CalRecurrence
		// block, but without a type.
		if (c.isRecurring()) {
			s.wbxStart("CalRecurrence");
			if (c.rrule.contains("FREQ=DAILY")) {
				s.wbxText("CalRecurrence_Type", "0"); // EAS value for daily
			} else if (c.rrule.contains("FREQ=WEEKLY")) {
				s.wbxText("CalRecurrence_Type", "1"); // EAS value for weekly
				int dayOfWeek = EasRecurrenceParser.getDayOfWeek(c.rrule, c.startTimestamp);
				s.wbxText("CalRecurrence_DayOfWeek", String.valueOf(dayOfWeek));
			} else if (c.rrule.contains("FREQ=MONTHLY")) {
				int dayOfMonth = EasRecurrenceParser.getDayOfMonth(c.rrule);
				// A positive BYMONTHDAY gives type 2 with that day. Otherwise type 3 is built from
				// BYDAY, and when BYDAY is absent no week or day is written.
				if (dayOfMonth > 0) {
					s.wbxText("CalRecurrence_Type", "2"); // EAS value for monthly on day N
					s.wbxText("CalRecurrence_DayOfMonth", String.valueOf(dayOfMonth));
				} else {
					s.wbxText("CalRecurrence_Type", "3"); // EAS value for monthly on nth weekday
					String byDay = EasRecurrenceParser.getByDay(c.rrule);
					if (byDay != null) {
						// BYDAY is expected in the form of a week, negative for the last week,
						// followed by a two-letter day code. For example, "2TU" gives week "2"
						// and day "TU", and "-1FR" gives week "5" and day "FR".
						int split = byDay.length() - 2;
						String weekOfMonth = byDay.substring(0, split);
						// Any negative week, not only -1, becomes 5; for example, "-2MO" is also
						// sent as week 5.
						if (weekOfMonth.startsWith("-"))
							weekOfMonth = "5";
						s.wbxText("CalRecurrence_WeekOfMonth", weekOfMonth);
						int dayOfWeek = EasRecurrenceParser.getDayOfWeek(0, byDay.substring(split));
						s.wbxText("CalRecurrence_DayOfWeek", String.valueOf(dayOfWeek));
					}
				}
			} else if (c.rrule.contains("FREQ=YEARLY")) {
				s.wbxText("CalRecurrence_Type", "5"); // EAS value for yearly on specific day
				// The day and month come from the start timestamp read in the default zone; any
				// BYMONTH or BYMONTHDAY in the rrule is not consulted.
				DateTime startDate = new DateTime(c.startTimestamp);
				s.wbxText("CalRecurrence_DayOfMonth", String.valueOf(startDate.getDayOfMonth()));
				s.wbxText("CalRecurrence_MonthOfYear", String.valueOf(startDate.getMonthOfYear()));
			}
			
			String count = EasRecurrenceParser.getCount(c.rrule);
			if (count != null) {		
				s.wbxText("CalRecurrence_Occurrences", count);
			}			
			
			// A missing INTERVAL is sent as an explicit 1, while COUNT and UNTIL are written only
			// when present.
			String interval = EasRecurrenceParser.getInterval(c.rrule);
			if (interval != null) {
				s.wbxText("CalRecurrence_Interval", interval);
			} else {
				s.wbxText("CalRecurrence_Interval", "1");
			}
			
			String until =  EasRecurrenceParser.getUntil(c.rrule);
			if (until != null) {
				s.wbxText("CalRecurrence_Until", until);
			}
			
			s.wbxEnd("CalRecurrence");
		}
				
		// Exceptions go inside ApplicationData after the recurrence, as the last part of the
		// event.
		serializeExceptions(s, c, protocolVersion);
		
		s.wbxEnd("ApplicationData");
	}
	
	/**
	 * Writes modified child occurrences as Exception_IsDeleted 0, then each remaining EXDATE as a
	 * deleted occurrence. parseException adds an EXDATE for every modified instance as well as for
	 * deleted ones, so each child's date is removed from the list first; otherwise that occurrence
	 * would also be sent as deleted.
	 */
	private void serializeExceptions(WbxmlSerializer s, EasEvent event, double protocolVersion) throws ActiveRecordException, IOException {
		List<LocalDate> exdates = EasRecurrenceParser.getExDates(event.rrule);
		List<CalendarEvent> children = event.children.getAll();
		
		// The Exceptions wrapper is opened and closed only when there is at least one EXDATE or
		// child.
		boolean haveExceptions = (exdates != null && exdates.size() > 0) || (children != null && children.size() > 0);
		if (haveExceptions)
			s.wbxStart("Exceptions");
		
		if (children != null && children.size() > 0) {
			for (CalendarEvent child : children) {
				long originalStart = ((EasEvent) child).getExceptionStartTime();
				// A child's original date comes from its stored exception start time, or from its
				// own start when that is 0.
				LocalDate startDate = new LocalDate(originalStart != 0 ? originalStart : child.startTimestamp);
				exdates.remove(startDate);
				
				s.wbxStart("Exception");
				
				s.wbxText("Exception_IsDeleted", "0");
				
				serializeEventDuration(s, child);
								
				// Exception_StartTime is the original date plus the master's time of day. For
				// example, a master at 09:30 gives a millisOfDay of 34,200,000, which is added to
				// local midnight of the child's date.
				int millisOfDay = (new DateTime(event.startTimestamp)).getMillisOfDay();
				DateTime originalTime = startDate.toDateTimeAtStartOfDay().plusMillis(millisOfDay);
				s.wbxText("Exception_StartTime", EasParser.longToEASDateTime(originalTime.getMillis(), false));
				
				serializeBasicFields(s, child, protocolVersion);
			
				s.wbxEnd("Exception");
			}
		}
		
		/* for exceptions that have been deleted */
		for (LocalDate exdate : exdates) {
			s.wbxStart("Exception");
			
			s.wbxText("Exception_IsDeleted", "1");
			
			// Deleted occurrences use the same date-plus-master-time rule, since an EXDATE carries
			// only a date.
			int millisOfDay = (new DateTime(event.startTimestamp)).getMillisOfDay();
			DateTime originalTime = exdate.toDateTimeAtStartOfDay().plusMillis(millisOfDay);
			
			s.wbxText("Exception_StartTime", EasParser.longToEASDateTime(originalTime.getMillis(), false));
			
			s.wbxEnd("Exception");
		}

		if (haveExceptions)
			s.wbxEnd("Exceptions");
	}
	
	/**
	 * Writes subject, location and note, both for master events and for exceptions. Location and
	 * note are left out when they are null or empty.
	 */
	private void serializeBasicFields(WbxmlSerializer s, CalendarEvent c, double protocolVersion) throws IOException {	
		s.wbxText("CalendarSubject", c.subject);	
		if (c.location != null && c.location.length() > 0)
			s.wbxText("CalLocation", c.location);
			
		if (c.note != null && c.note.length() > 0) {
			// Below protocol 12.0 the note goes out as CalBody, with each LF not already preceded
			// by CR turned into CRLF, so "a\nb\r\nc" becomes "a\r\nb\r\nc". The converted text is
			// also assigned back to c.note. From 12.0 on, it goes out as a Body of type 1 (plain
			// text).
			if (protocolVersion < 12.0) {
				/* convert bare LF to CRLF */
				c.note = c.note.replaceAll("(?<!\r)\n", "\r\n");
				updateField(s, "CalBody", c.note);
			} else
				s.wbxStart("Body")
				   .wbxText("Type", "1") // plain text
				   .wbxText("Data", c.note)
				 .wbxEnd("Body");
		}
	}
	
	/**
	 * Writes busy status, start, end and reminder. All-day events are sent as free, from local
	 * midnight of the start day to local midnight after the end day.
	 */
	private void serializeEventDuration(WbxmlSerializer s, CalendarEvent c) throws IOException {
		if (c.isAllDay()) {
			s.wbxText("BusyStatus", "0"); // EAS value for free
			s.wbxText("AllDayEvent", "1");
			
			DateTime start = (new LocalDate(c.startTimestamp)).toDateTimeAtStartOfDay();
			// This undoes the minus 1 ms applied by parseEvent. A stored end of 23:59:59.999 on
			// day D falls on LocalDate D, and adding one day gives midnight at the start of D+1,
			// the exclusive end EAS expects.
			DateTime end = (new LocalDate(c.endTimestamp)).plusDays(1).toDateTimeAtStartOfDay();
			s.wbxText("StartTime", EasParser.longToEASDateTime(start.getMillis(), false));
			s.wbxText("EndTime", EasParser.longToEASDateTime(end.getMillis(), false));
		} else {
			s.wbxText("BusyStatus", "2"); // EAS value for busy
			s.wbxText("StartTime", EasParser.longToEASDateTime(c.startTimestamp, false));
			s.wbxText("EndTime", EasParser.longToEASDateTime(c.endTimestamp, false));
		}
		
		// alarm holds an ISO period such as "-PT15M", the form parseEvent writes. The sign is
		// stripped, and Period parses "PT15M" as 15 minutes. Values of two characters or fewer,
		// and "none", send no reminder.
		if (c.alarm != null) {			
			String alm = c.alarm;
			if (alm != null && alm.length() > 2 && !alm.equals("none")) {
				char ch = alm.charAt(0);
				if (ch == '-' || ch == '+')
					alm = alm.substring(1);
				Period p;
				try {
					p = new Period(alm);
				} 
				catch (IllegalArgumentException e) {
					logger.warning("EAS failed to parse reminder time for event: " + c.getIdAsString(), e);
					// On a malformed period only the reminder is left out, because it is the last
					// element this method writes.
					return;
				}
				
				Minutes m = p.toStandardMinutes();
				s.wbxText("Reminder_MinsBefore", String.valueOf(m.getMinutes()));
			}
		}
	}
	
	/**
	 * Reads a 12.0-style nested Body element and returns its Data text. It returns "" when there
	 * is no Data child, and stops at the closing Body tag.
	 */
	private String parseBody12(WbxmlParser xpp) throws ActiveRecordException, IOException, XmlPullParserException {
		String res = "";
		int eventType = xpp.next();
		
		do {
			if (eventType == XmlPullParser.START_TAG) {
				String tag = xpp.getName();
				
				if (tag.equals("Data")) {
					res = EasParser.getTagValue(xpp, tag);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (xpp.getName().equals("Body")) {
					return res;
				}
			}
			eventType = xpp.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
		return res;
	}
	
	/**
	 * Reads tags into c until endTag closes. For a master event it queues the save on the batch
	 * and returns c. For an exception (exceptionStartTime set) it returns c unsaved, skipping the
	 * final fix-ups. It returns null for a change that carries only CalDTStamp, or when the
	 * document ends first.
	 */
	public EasEvent parseEvent(EasEvent c, WbxmlParser xpp, boolean change, String endTag, Batch batch) throws ActiveRecordException, IOException, XmlPullParserException {
		boolean hasReminder = false;
		int tagCount = 0;
		String lastTagName = "";
		int eventType = xpp.next();
		StringBuilder rrule = new StringBuilder(256);
		StringBuilder exdate = new StringBuilder(128);
		CalendarEventAttendee organizer = new CalendarEventAttendee();
		
		// A change carries the full set of exceptions and attendees, so the old children and
		// attendee rows are queued for deletion first; the listener hears of each child deleted.
		if (change) {
			List<CalendarEvent> children = ActiveRecord.find(c.children.sqlAll());
			for (CalendarEvent child : children) {
				child.setSyncChange(true);
				child.delete(batch);
				if (listener != null)
					listener.onCollectionItemDeleted((EasItem) child);
			}
			ActiveRecord.delete(batch, c.attendees.sqlAll());
		}
		
		// Collects every tag not handled below as a quoted tag/value pair; serializeItem later
		// reads MeetingStatus back from this text.
		StringBuilder extraCrap = new StringBuilder(1024);
		do {
			if (eventType == XmlPullParser.START_TAG) {
				String tag = xpp.getName();
				// tagCount and lastTagName let the end-tag handling spot an update whose only
				// content is a CalDTStamp.
				++tagCount;
				lastTagName = tag;
				
				if (tag.equals("Exception_StartTime")) {
					c.exceptionStartTime = EasParser.EASDateTimeToLong(EasParser.getTagValue(xpp, tag));
				} else if (tag.equals("CalTimeZone")) {
					c.timeZoneId = EasParser.getTagValue(xpp, tag);
				} else if (tag.equals("StartTime")) {
					c.startTimestamp = EasParser.EASDateTimeToLong(EasParser.getTagValue(xpp, tag));
				} else if (tag.equals("EndTime")) {
					c.endTimestamp = EasParser.EASDateTimeToLong(EasParser.getTagValue(xpp, tag));
				} else if (tag.equals("Organizer_Name")) {
					organizer.name = EasParser.getTagValue(xpp, tag);
				} else if (tag.equals("Organizer_Email")) {
					organizer.email = EasParser.getTagValue(xpp, tag);
				} else if (tag.equals("Exception_IsDeleted")) {
					c.isDeleted = EasParser.getTagValue(xpp, tag).equals("1");
				} else if (tag.equals("Body") || tag.equals("CalBody")) {
					// When getTagValue yields null, the Body is treated as the nested 12.0 form
					// and read with parseBody12.
					String str = EasParser.getTagValue(xpp, tag);
					if (str == null) {
						str = parseBody12(xpp);
					}
					c.note = str;
				} else if (tag.equals("CalendarSubject")) {
					c.subject = EasParser.getTagValue(xpp, tag);
				} else if (tag.equals("CalLocation")) {
					c.location = EasParser.getTagValue(xpp, tag);
				} else if (tag.equals("Reminder_MinsBefore")) {
					String reminder = EasParser.getTagValue(xpp, tag);
					if (reminder != null && reminder.length() > 0) {
						hasReminder = true;
						// A reminder of 15 minutes is stored as "-PT15M", the form
						// serializeEventDuration parses back.
						c.alarm = "-PT" + reminder + "M";
					}
				} else if (tag.equals("AllDayEvent")) {
					String allDay = EasParser.getTagValue(xpp, tag);
					if (allDay != null)
						c.setAllDay(allDay.equals("1"));
				} else if (tag.equals("BusyStatus")) {
					// A non-numeric BusyStatus is ignored, leaving the previous value in place.
					try {
						c.setBusyStatus(Integer.parseInt(EasParser.getTagValue(xpp, tag)));
					} catch (NumberFormatException e) {}
				} else if (tag.equals("Exceptions")) {
					parseExceptions(c, xpp, exdate, batch);
				} else if (tag.equals("UID")) {
					c.guid = EasParser.getTagValue(xpp, tag); 
				} else if (tag.equals("GlobalObjId")) {
					// UID and GlobalObjId both set guid, so whichever appears later in the element
					// wins.
					c.guid = EasParser.parseGlobalObjId(EasParser.getTagValue(xpp, tag));
				} else if (tag.equals("CalRecurrence") || tag.equals("CalRecurrences")) {
					parseRecurrence(rrule, c, xpp);
				} else if (tag.equals("Attendees")) {
					parseAttendees(c, xpp, batch);
				} else if (!tag.equals("Categories") && !tag.contains("Body") && !tag.equals("Type") && !tag.equals("EstimatedDataSize")
						 && !tag.equals("Truncated")) {
					String val = EasParser.getTagValue(xpp, tag);
					if (val != null) {
						extraCrap.append(StringUtils.quote(tag));
						extraCrap.append(StringUtils.quote(val));
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (xpp.getName().equals(endTag)) {
					// An organizer row is added only when both name and email arrived; it is
					// marked as organizer so serializeItem can tell it apart from the other
					// attendees.
					if (organizer.name != null && organizer.email != null) {
						organizer.organizer = true;
						c.attendees.push(batch, organizer);
					}
					// EXDATE lines follow the RRULE line in one string, for example
					// "RRULE:FREQ=WEEKLY;INTERVAL=1\r\nEXDATE;VALUE=DATE:YYYYMMDD".
					if (exdate.length() > 0) {
						rrule.append(exdate.toString());
					}
					String rr = rrule.toString();
					// An empty result leaves c.rrule as it was.
					if (rr.length() > 0)
						c.rrule = rr;
					if (extraCrap.length() > 0)
						c.setExtraCrap(extraCrap.toString());
					
					// For an exception, parseException finishes the remaining work, including
					// inheriting fields from the master, and its caller stores the result.
					if (c.exceptionStartTime != 0) {
						// exceptions are stored by the caller
						return c;
					}
					
					// The only tag received was CalDTStamp, and returning null tells parseChange
					// to discard the batch, including the deletes queued above.
					if (tagCount == 1 && lastTagName.toLowerCase().equals("caldtstamp")) {
						// we received a change we were responsible for (loop)
						// skip updating local copy
						logger.log(Level.FINEST, "Skipping change to EAS event since nothing changed.");
						return null;
					}
					
					// Clearing alarm when no reminder tag came means a reminder removed on the
					// server is also removed locally.
					if (!hasReminder)
						c.alarm = null;
					
					c.setSyncChange(true);
					// All-day end times are moved 1 ms back so they fall inside the last day;
					// serializeEventDuration adds the day back on upload.
					if (c.isAllDay())
						c.endTimestamp -= 1;
					
					// Add inserts the event into this calendar's events, while Change saves the
					// existing row.
					if (!change)
						events.push(batch, c);
					else
						c.save(batch);
					
					return c;
				}
			}
			eventType = xpp.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
		return null;
	}
	
	/**
	 * Gathers the CalRecurrence_ values, where -1 means absent, and appends one RRULE line to
	 * rrule when the block closes. Integer.parseInt throws on a non-numeric value.
	 * CalRecurrence_Until also sets endValidity.
	 */
	private void parseRecurrence(StringBuilder rrule, EasEvent e, WbxmlParser xpp) throws ActiveRecordException, IOException, XmlPullParserException {
		int eventType = xpp.next();
		
		int type = -1, interval = -1, dow = -1, dom = -1, wom = -1, moy = -1, count = -1;
		String until = null;
		do {
			if (eventType == XmlPullParser.START_TAG) {
				String tag = xpp.getName();
				String val = EasParser.getTagValue(xpp, tag);
				if (tag.equals("CalRecurrence_Type")) {
					type = Integer.parseInt(val);
				} else if (tag.equals("CalRecurrence_Interval")) {
					interval = Integer.parseInt(val);
				} else if (tag.equals("CalRecurrence_DayOfWeek")) {
					dow = Integer.parseInt(val);
				} else if (tag.equals("CalRecurrence_DayOfMonth")) {
					dom = Integer.parseInt(val);
				} else if (tag.equals("CalRecurrence_WeekOfMonth")) {
					wom = Integer.parseInt(val);
				} else if (tag.equals("CalRecurrence_MonthOfYear")) {
					moy = Integer.parseInt(val);
				} else if (tag.equals("CalRecurrence_Occurrences")) {
					count = Integer.parseInt(val);
				} else if (tag.equals("CalRecurrence_Until")) {
					until = val;
					DateTime endValidity = EasRecurrenceParser.parseDateTime(until);
					e.endValidity = endValidity.getMillis();
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				// Both the CalRecurrence and the CalRecurrences element names are accepted,
				// matching the tags that parseEvent routes here.
				if (xpp.getName().startsWith("CalRecurrence")) {
					// With a missing or out-of-range type nothing is appended, so the event is
					// stored as non-recurring.
					if (type < 0 || type >= freq.length)
						return;
					rrule.append("RRULE:FREQ=");
					rrule.append(freq[type]);
					if (interval > 0) {
						rrule.append(";INTERVAL=");
						rrule.append(interval);
					}
					if (count > 0) {
						rrule.append(";COUNT=");
						rrule.append(count);
					}
					if (until != null) {
						rrule.append(";UNTIL=");
						rrule.append(until);
					}
					
					// DayOfWeek is a bitmask with Sunday as bit 0. For example, 42 (2 + 8 + 32)
					// gives "BYDAY=MO,WE,FR". With a week of month, week 2 and mask 4 give "2TU",
					// and week 5 becomes -1, giving "-1TU", which serializeItem maps back to week
					// 5.
					if (dow > 0) {
						rrule.append(";BYDAY=");
						String[] days = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
						int mask = 1;
						boolean first = true;
						for (int i = 0; i < 7; i++) {
							if ((dow & mask) != 0) {
								if (!first)
									rrule.append(',');
								if (wom > 0)
									rrule.append(wom < 5 ? wom : -1);
								rrule.append(days[i]);
								first = false;
							}
							mask <<= 1;
						}
					}
					
					if (dom > 0) {
						rrule.append(";BYMONTHDAY=");
						rrule.append(dom);
					}
					
					if (moy > 0) {
						rrule.append(";BYMONTH=");
						rrule.append(moy);
					}
					
					return;
				}
			}
			eventType = xpp.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
	}
	
	/**
	 * Parses each Exception inside Exceptions. Kept exceptions are pushed into events and, through
	 * Batch b, into the master's children, and the listener is told about each one. exdate
	 * collects EXDATE lines for parseEvent to append.
	 */
	private void parseExceptions(EasEvent c, WbxmlParser xpp, StringBuilder exdate, Batch b) throws ActiveRecordException, IOException, XmlPullParserException {
		int eventType = xpp.next();
		do {
			if (eventType == XmlPullParser.START_TAG) {
				String tag = xpp.getName();
				if (tag.equals("Exception")) {
					EasEvent exception = parseException(c, xpp, exdate);
					if (exception != null) {
						// This push into events is made without the batch, while the child link
						// goes through b.
						events.push(exception);
						c.children.push(b, exception);
						if (listener != null)
							listener.onCollectionItemChanged(exception);
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (xpp.getName().equals("Exceptions")) {
					return;
				}
			}
			eventType = xpp.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
	}
	
	/**
	 * Parses one Exception into a new EasEvent, using its own Batch for attendee rows, and adds an
	 * EXDATE for its original date. It returns null for deleted occurrences, or for ones without
	 * an original start or times, and otherwise returns the filled exception.
	 */
	private EasEvent parseException(EasEvent c, WbxmlParser xpp, StringBuilder exdate) throws ActiveRecordException, IOException, XmlPullParserException {
		Batch b = new Batch();
		EasEvent e = new EasEvent();
		e.setSyncChange(true);
		
		parseEvent(e, xpp, false, "Exception", b);
		
		if (e.getExceptionStartTime() != 0) {
			// Modified occurrences get an EXDATE too, so the master's rule no longer produces that
			// date and only the child shows it.
			if (e.isDeleted || (e.startTimestamp != 0 && e.endTimestamp != 0)) {
				exdate.append("\r\nEXDATE;VALUE=DATE:");
				exdate.append((new LocalDate(e.getExceptionStartTime()).toString(ISODateTimeFormat.basicDate())));
			}
			if (!e.isDeleted && e.startTimestamp != 0 && e.endTimestamp != 0) {
				// populate with the master values for the fields whose values are not present in the exception
				if (e.note == null)
					e.note = c.note;
				if (e.subject == null)
					e.subject = c.subject;
				if (e.location == null)
					e.location = c.location;
				if (e.alarm == null)
					e.alarm = c.alarm;
				// When the exception is not all-day, it takes the master's all-day flag instead.
				if (!e.isAllDay())
					e.setAllDay(c.isAllDay());
				
				// copy the master's attendees onto the exception
				List<CalendarEventAttendee> atts = c.attendees.getAll();
				for (CalendarEventAttendee att : atts) {
					CalendarEventAttendee natt = new CalendarEventAttendee(att.name, att.email);
					e.attendees.push(b, natt);
				}
				
				// The attendee rows are written here, before the exception is returned to
				// parseExceptions.
				b.execute();
				
				// the caller of this method will push it into database
				return e;
			}
		}
		
		return null;
	}
	
	/**
	 * Builds one attendee from the Attendee element and queues it on the event's attendees when
	 * the element closes. Status 2, 3 and 4 map to tentative, accepted and declined; any other
	 * number leaves status unset, and a non-numeric value throws.
	 */
	private void parseAttendee(EasEvent c, WbxmlParser xpp, Batch b) throws ActiveRecordException, IOException, XmlPullParserException {
		CalendarEventAttendee att = new CalendarEventAttendee();
		int eventType = xpp.next();
		do {
			if (eventType == XmlPullParser.START_TAG) {
				String tag = xpp.getName();
				
				if (tag.equals("Attendee_Email")) {
					att.email = EasParser.getTagValue(xpp, tag);
				} else if (tag.equals("Attendee_Name")) {
					att.name = EasParser.getTagValue(xpp, tag);
				} else if (tag.equals("Attendee_Status")) {
					int status = Integer.parseInt(EasParser.getTagValue(xpp, tag));
					switch (status) {
					case 2:
						att.status = "tentative";
						break;
					case 3:
						att.status = "accepted";
						break;
					case 4:
						att.status = "declined";
						break;
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (xpp.getName().equals("Attendee")) {
					c.attendees.push(b, att);
					return;
				}
			}
			eventType = xpp.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
	}
	
	/**
	 * Calls parseAttendee for each Attendee until the closing Attendees tag.
	 */
	private void parseAttendees(EasEvent c, WbxmlParser xpp, Batch b) throws ActiveRecordException, IOException, XmlPullParserException {
		int eventType = xpp.next();
		do {
			if (eventType == XmlPullParser.START_TAG) {
				if (xpp.getName().equals("Attendee")) {
					parseAttendee(c, xpp, b);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (xpp.getName().equals("Attendees")) {
					return;
				}
			}
			eventType = xpp.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
	}

	/**
	 * Applies one Change command. An unknown ServerId leaves c null, so that ApplicationData is
	 * not applied. The listener is told before the batch runs, and all writes happen at the
	 * closing Change tag.
	 */
	public void parseChange(WbxmlParser xpp, String cmd) throws ActiveRecordException, IOException, XmlPullParserException {
		Batch b = new Batch();
		int eventType = xpp.next();
		EasEvent c = null;

		do {
			if (eventType == XmlPullParser.START_TAG) {
				String tag = xpp.getName();
				
				if (tag.equals("ServerId")) {
					String id = EasParser.getTagValue(xpp, tag);
					c = ActiveRecord.findFirst(events.sqlAll(EasEvent.class).where("eventId = ?", id));	
					logger.warning("EAS updating calendar event with server id: " + id);
				} 
				else if (tag.equals("ApplicationData") && c != null) {
					c = parseEvent(c, xpp, true, tag, b);
					// A null result means the change was ignored, so a fresh Batch drops the child
					// and attendee deletes parseEvent had queued.
					if (c == null)
						b = new Batch();
				}					
			} else if (eventType == XmlPullParser.END_TAG) {
				if (xpp.getName().equals("Change")) {
					if (c != null && listener != null)
						listener.onCollectionItemChanged(c);
					b.execute();
					return;
				}
			}
			eventType = xpp.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
	}
	
	/**
	 * Deletes the event for each ServerId, immediately rather than through a Batch. Exception ids
	 * are read as slices before the delete, so the listener can still be given each child's id. It
	 * stops at the closing tag named by cmd.
	 */
	public void parseDelete(WbxmlParser xpp, String cmd) throws ActiveRecordException, IOException, XmlPullParserException {
		int eventType = xpp.next();
		do {
			if (eventType == XmlPullParser.START_TAG) {
				String tag = xpp.getName();
				
				if (tag.equals("ServerId")) {
					String id = EasParser.getTagValue(xpp, tag);
					EasEvent eventToBeDeleted = ActiveRecord.findFirst(events.sqlAll(EasEvent.class).where("eventId = ?", id));	
					if (eventToBeDeleted != null) {
						logger.warning("EAS deleting calendar event with server id: " + id);

						List<ActiveRecordSlice> exceptions = ActiveRecord.find(eventToBeDeleted.children.sqlAll().slices());

						if (listener != null) {
							listener.onCollectionItemDeleted(eventToBeDeleted);
							for (ActiveRecordSlice exception : exceptions) {
								if (exception != null)
									listener.onCollectionItemDeleted(EasEvent.class, exception.getId()); 
							}
						}
						eventToBeDeleted.setSyncChange(true);
						eventToBeDeleted.delete();
					}
				} 
			} else if (eventType == XmlPullParser.END_TAG) {
				if (xpp.getName().equals(cmd))
					return;
			}
			eventType = xpp.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);

	}
	
	public void parseResponses(WbxmlParser xpp) throws ActiveRecordException, XmlPullParserException, IOException {
		// Status responses are handled by the shared EasCollectionCommon code, with this
		// collection passed in.
		EasCollectionCommon.parseResponses(xpp, this);
	}
	
	public Class<? extends Calendar> getCalendarClass() {
		return EasCalendar.class;
	}

	public Class<? extends CalendarEvent> getCalendarEventClass() {
		return EasEvent.class;
	}
	
	@Override
	public boolean sync(Account account) {
		// Never used for EasCalendar.
		return false;
	}	

	@Override
	public Class<? extends ActiveRecordBase> getItemClass() {
		return EasEvent.class;
	}

	@Override
	public Association.Many<CalendarEvent> getAssociation() {
		// The events association is the one that parseEvent and the delete lookups use.
		return events;
	}
		
	// <provisional for most_recent_wins>
	public long serializeLocalChanges(WbxmlSerializer s, Double protocolVersion, SyncSession session) 
		throws ActiveRecordException, IOException, XmlPullParserException {

		// Local changes are gathered and written by the shared EasCollectionCommon code.
		return EasCollectionCommon.serializeLocalChanges(this,s,protocolVersion,session);
	}
	@Override
	public String getItemClassRemoteIdField() {
		// The column matched against server ids, as in the eventId = ? lookups above.
		return "eventId";
	}

	@Override
	public Relationship<? extends ActiveRecordBase> getItemRelationship() {
		return CalendarEvent.calendarRelationship;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Class<? extends ActiveRecordBase> getCollectionClass() {
		// The cast through raw Class is needed because Class<EasCalendar> does not convert
		// directly to the requested wildcard type.
		return (Class<? extends ActiveRecordBase>) (Class) EasCalendar.class;
	}
	// </provisional for most_recent_wins>

	/*
	 * This function returns the EAS formatted string for time zone layout
	 * @param eventStartTime start time of the events
	 * @return Base-64 encoded string for EAS time zone block
	 * @throws UnsupportedEncodingException 
	 */
	private String getEasTimeZone(long eventStartTime) throws UnsupportedEncodingException {
		// Builds a 172-byte little-endian block: a 4-byte bias, a 64-byte standard name, a 16-byte
		// standard date, a 4-byte standard bias, then the daylight name, daylight date and
		// daylight bias (4+64+16+4+64+16+4 = 172). It returns the block Base64 encoded.
		final int STRING_LENGTH = 32;
		// allocate space for the time zone info buffer that goes to the server
		ByteBuffer buffer = ByteBuffer.allocate(172);
		buffer.order(ByteOrder.LITTLE_ENDIAN); // we need to reverse the bytes

		// grab the current time & default time zone
		long now = (new DateTime()).getMillis();
		DateTimeZone timeZone = DateTimeZone.getDefault();
		int bias, standardBias, daylightBias;
		DateTime standardDate, daylightDate;
		char[] standardName, daylightName;
		// Bias is in minutes, with the sign flipped from Joda's offset. For example, a UTC-5 zone
		// has an offset of -18,000,000 ms, which gives a bias of 300.
		bias = -(timeZone.getOffset(now)/1000)/60;
		
		// In standard time, the last transition is taken as the standard start and the next as the
		// daylight start. daylightBias is daylight minus standard; for example, with UTC-5 in
		// winter and UTC-4 in summer it is 240 - 300 = -60.
		if (timeZone.isStandardOffset(now)) {
			// current date is in standard time so set the standard block in the EAS time zone block
			standardDate = new DateTime(timeZone.previousTransition(now));
			standardName = timeZone.getName(now).toCharArray();
			standardBias = 0;
			
			// set the next known transition as the next day light savings start
			daylightDate = new DateTime(timeZone.nextTransition(now));
			daylightName = timeZone.getName(daylightDate.getMillis()).toCharArray();
			daylightBias = (-(timeZone.getOffset(daylightDate.getMillis())/1000)/60) - bias;
		} else {
			// current time is in daylight savings time so set the daylight savings block in the EAS time zone block
			daylightDate = new DateTime(timeZone.previousTransition(now));
			daylightName = timeZone.getName(now).toCharArray();
			// In daylight time, daylightBias is the current bias minus the bias at the last
			// transition, and that difference is then subtracted from bias.
			daylightBias = bias - (-(timeZone.getOffset(daylightDate.getMillis())/1000)/60);
			bias -= daylightBias;
			
			// set the next know transition as the next standard timer start
			standardDate = new DateTime(timeZone.nextTransition(now));
			standardName = timeZone.getName(standardDate.getMillis()).toCharArray();
			standardBias = 0;
		}
		
		// bias is the difference between UTC and the time zone
		buffer.putInt(bias);
		// put the standard name in the buffer
		for (int i = 0 ; i < STRING_LENGTH; i++) {
			if (i < standardName.length) {
				buffer.putChar(standardName[i]);
			} else {
				buffer.putShort((short)0);
			}
		}
		
		// once again, close enough.
		int hour = standardDate.getHourOfDay();
		int min = standardDate.getMinuteOfHour();
		// A transition at minute 59 is rounded up to the next hour, and the day of week is read
		// after this, so 23:59 becomes 00:00 on the following day.
		if (min == 59) {
			// just set it to midnight even if it's an hour off.
			standardDate = standardDate.plusMinutes(1);
			hour = standardDate.getHourOfDay();
			min = standardDate.getMinuteOfHour();
		}
		
		int dayOfWeek = standardDate.getDayOfWeek();
		if (dayOfWeek == 7) // joda is monday-sunday range of 1-7, eas is sunday-saturday 0-6
			dayOfWeek = 0;
		
		// set all information for standard time
		buffer.putShort((short)0); // we'll put all zeroes for the date as if produced by mac first.
		buffer.putShort((short)standardDate.getMonthOfYear());
		buffer.putShort((short)dayOfWeek);
		buffer.putShort((short)getWeekOfMonth(standardDate));
		buffer.putShort((short)hour);
		buffer.putShort((short)min);
		buffer.putShort((short)0);
		buffer.putShort((short)0);
		buffer.putInt(standardBias);
		
		// put the daylight name in the buffer
		for (int i = 0 ; i < STRING_LENGTH; i++) {
			if (i < daylightName.length) {
				buffer.putChar(daylightName[i]);
			} else {
				buffer.putShort((short)0);
			}
		}
		
		// once again, close enough.
		hour = daylightDate.getHourOfDay();
		min = daylightDate.getMinuteOfHour();
		if (min == 59) {
			daylightDate = daylightDate.plusMinutes(1);
			hour = daylightDate.getHourOfDay();
			min = daylightDate.getMinuteOfHour();
		}
		
		dayOfWeek = daylightDate.getDayOfWeek();
		if (dayOfWeek == 7) {
			dayOfWeek = 0;
		}
		
		// set all information for daylight savings time
		buffer.putShort((short)0); // we'll put all zeroes for the date as if produced by mac first.
		buffer.putShort((short)daylightDate.getMonthOfYear());
		buffer.putShort((short)dayOfWeek);
		buffer.putShort((short)getWeekOfMonth(daylightDate));
		buffer.putShort((short)hour);
		buffer.putShort((short)min);
		buffer.putShort((short)0);
		buffer.putShort((short)0);
		buffer.putInt(daylightBias);
		return Base64.encodeBytes(buffer.array(), 8);
	}
	
	/**
	 * Counts the month's Sundays that fall on or before the date's day of month. For a month
	 * starting on a Wednesday, the Sundays are days 5, 12, 19 and 26, so day 12 gives 2. Day 3
	 * gives 0, which becomes 1, and any count of 4 or more becomes 5.
	 */
	private int getWeekOfMonth(DateTime date) {
		// get basic values we need for calculating week of month
		int dayOfMonth = date.getDayOfMonth();
		int monthOfYear = date.getMonthOfYear();
		
		// get date at the beginning of the month
		LocalDate beginningOfMonth = date.toLocalDate().minusDays(dayOfMonth-1);
		// advance to the first sunday of the month
		int daysTillSunday = 7 - beginningOfMonth.getDayOfWeek();
        // The loop below counts each Sunday of the month that falls on or before the date.
        int weekOfMonth = 0;
        // Joda numbers Monday to Sunday as 1..7, so a month that starts on a Sunday gets 0 added
        // days and its first Sunday is day 1.
        LocalDate sunday = beginningOfMonth.plusDays(daysTillSunday);
        
        // go through each week calculating where we are
        while (dayOfMonth >= sunday.getDayOfMonth()
                && sunday.getMonthOfYear() == monthOfYear) {
            weekOfMonth++;
            sunday = sunday.plusWeeks(1);
        }
        
        // clamp to value range 1..5
        if (weekOfMonth <= 0) {
        	return 1;
        } else if (weekOfMonth >= 4) {
        	return 5;
        }
    
        return weekOfMonth;
	}

	/**
	 * Return true if this calendar has local changes that need sync'ing
	 * 
	 * @throws ActiveRecordException
	 */
	@Override
	public boolean hasLocalChangesPending(SyncSession session) throws ActiveRecordException {
		// The check is done by the shared EasCollectionCommon code.
		return EasCollectionCommon.hasLocalChangesPending(this,session);
	}
	
	@Override
	public void purgeLocalChanges() throws ActiveRecordException {
		// Does nothing, so nothing local is discarded for this collection.
		return;
	}

}
