package com.belraria.dataimport.importer;

import com.belraria.calendar.IcalContentLines;
import com.belraria.accounts.Account;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.pim.Calendar;
import com.belraria.pim.CalendarEvent;
import com.belraria.pim.LocalCalendar;
import com.belraria.pim.LocalDate;

import java.io.Reader;
import java.text.ParseException;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Represents a single event in an iCal file and can save itself to WebOS
 * tables. Typically an iCal file contains several events, and they should each
 * be saved by creating a new instance of this class and calling the saveItem
 * method.
 * 
 */
public class ICalendarEvent extends PIMItem {
	// The event containing all ICS information gathered so far. This is saved
	// to the DB with the saveItem method.
	protected CalendarEvent event = null;
	protected long utcStartTime = 0;
	protected boolean isDateOnly = false;
	protected long utcEndTime = 0;
	protected LocalDate startDate = null;
	protected LocalDate endDate = null;

	protected TimeZone dateTimeZone = TimeZone.getTimeZone("UTC");
	protected Calendar localCalendar = LocalCalendar.get();

	protected ICalendarEvent() {
		pimType = "Calendar";
	}

	/**
	 * Creates an ICalendarEvent from a Reader that provides a string containing
	 * the ICS iCal data in MIME directory format. The data is broken into lines
	 * in the super class according to the MIME directory specification for
	 * triggering the parsing.
	 * 
	 * @param in
	 *            the reader providing the data.
	 */
	public ICalendarEvent(Reader in) {
		setItemString(unfold(readAll(in)));
	}

	/**
	 * Creates an event in WebOS for this class and saves it. The event is saved
	 * to the first writable calendar of the account identified by the
	 * accountId, else it will be saved to the local calendar.
	 * 
	 * @throws ActiveRecordException
	 * @throws Exception
	 */
	protected void saveItem(Batch batch, String acctDomain, String accountId)
			throws ActiveRecordException, Exception {

		// Start each save with an empty component stack so nesting left from an earlier call does
		// not leak into this event.
		stack.clear();

		Calendar selectedCalendar = null;
		Account acct = ActiveRecord.findById(Account.class, ActiveRecord
				.getIdAsLong(accountId));
		List<Calendar> calendars = null;
		if (acct != null) {
			calendars = ActiveRecord.find(acct.getFolder().sqlAll(
					Calendar.class));

			// The first calendar that is not read-only wins; if there is none, or no account, the
			// event goes to the local calendar.
			for (Calendar c : calendars) {
				if (!c.isReadOnly) {
					selectedCalendar = c;
					break;
				}
			}
		}

		if (selectedCalendar != null) {
			// Instantiated through the calendar's own event class so account calendars get their
			// specific event subclass.
			event = (CalendarEvent) selectedCalendar.getCalendarEventClass().newInstance();
			event.calendar.set(batch, selectedCalendar);
		} else {
			event = new CalendarEvent();
			event.calendar.set(batch, localCalendar);
			// Only locally stored events get a backup ID.
			event.setBackupID(System.nanoTime());
		}

		for (int i = 0; i < lines.length; i++) {
			MimeDirInfo mimeDirLine = new MimeDirInfo(lines[i]);
			if (!adjustStack(mimeDirLine)) {
				// Lines outside any BEGIN/END component are ignored.
				if (!stack.isEmpty()) {
					writeToEventData(mimeDirLine);

				}
			}
		}

		// The zone is the last TZID seen on DTSTART or DTEND, else UTC.
		event.timeZoneId = dateTimeZone.getID();

		event.startTimestamp = utcStartTime;

		// A missing or unparseable DTEND leaves 0, which makes the event all-day with zero length.
		if (utcEndTime == 0) {
			event.setAllDay(true);
			event.endTimestamp = utcStartTime;
		} else {
			event.endTimestamp = utcEndTime;
		}

		// Clamp so an end before the start never gets saved.
		if (event.endTimestamp < event.startTimestamp)
			event.endTimestamp = event.startTimestamp;

		if (null == event.note)
			event.note = "";

		event.save(batch);
	}

	protected void notifyClassRefreshEvent() {
		Database.notifyClassRefreshEvent(CalendarEvent.class);
	}


	protected void writeToEventData(MimeDirInfo mimeDirLine)
			throws ActiveRecordException, Exception {
		if(stack.peek().equals("VEVENT")){
			if (mimeDirLine.getName().equals("SUMMARY"))
			{
				event.subject = mimeDirLine.getValue();
			}
			else if (mimeDirLine.getName().equals("LOCATION"))
			{
				event.location = mimeDirLine.getValue();
			}
			else if(mimeDirLine.getName().contains("DTSTART"))
			{
				String timeZoneId = mimeDirLine.getTimeZone();
				if(null!=timeZoneId && timeZoneId.length()>0){
					// This changes the zone used by every later line, including DTEND, RRULE and
					// EXDATE, so line order in the file matters.
					try {
						dateTimeZone = DateTimeZone.forID(timeZoneId).toTimeZone();
					} catch (IllegalArgumentException e) {
						// Unknown zone names keep the zone already in use.
					}
				}
				utcStartTime = MimeDirInfo.parseDateTime(mimeDirLine.getValue(),dateTimeZone);
			}
			else if(mimeDirLine.getName().equals("DTEND"))
			{
				String timeZoneId = mimeDirLine.getTimeZone();
				if(null!=timeZoneId && timeZoneId.length()>0){
					try {
						dateTimeZone = DateTimeZone.forID(timeZoneId).toTimeZone();
					} catch (IllegalArgumentException e) {
						// Unknown zone names keep the zone already in use.
					}
				}
				utcEndTime = MimeDirInfo.parseDateTime(mimeDirLine.getValue(), dateTimeZone);
			}
			else if(mimeDirLine.getName().equals("UID"))
			{
				// DO NOTHING
			}
			else if(mimeDirLine.getName().equals("RRULE"))
			{
				// The value fields were split on ';'; getWholeValue rejoins them into one rule
				// body.
				String rrule = "RRULE:" + mimeDirLine.getWholeValue();
				try {
					// validates the rule; throws ParseException if malformed
					IcalContentLines.parse(rrule, dateTimeZone, false);
					// The rule is put in front of any EXDATE lines already appended, so the RRULE
					// line comes first.
					event.rrule = (event.rrule==null) ? rrule : rrule+event.rrule;
					int index = rrule.indexOf("UNTIL=");
					// "RRULE:" sits at index 0, so UNTIL can never be found at 0 and index > 0 is
					// enough.
					if (index > 0) {
						int index2 = rrule.indexOf(';', index);
						// indexOf gives -1 when UNTIL is the last part, so the value runs to the
						// end.
						if (index2 <=0 ) {
							index2 = rrule.length();
						}
						// 6 skips the length of "UNTIL=".
						event.endValidity = MimeDirInfo.parseDateTime(rrule.substring(index+6, index2), dateTimeZone);
					}
				} catch (ParseException pe) {
					System.out.println("bad rrule: RRULE:" + rrule);
				}
			}
			else if(mimeDirLine.getName().equals("EXDATE")){
				String exDateValues = mimeDirLine.getValue();
				if(exDateValues!=null){
					StringTokenizer tokenizer = new StringTokenizer(exDateValues,",");
					while(tokenizer.hasMoreTokens()){
//						parse time and date
						long exDate = MimeDirInfo.parseDateTime(tokenizer.nextToken(),dateTimeZone);
						// Each excluded date becomes its own CRLF-separated line in yyyyMMdd form,
						// e.g. "\r\nEXDATE;VALUE=DATE:" followed by eight digits.
						String exceptionDate = "\r\nEXDATE;VALUE=DATE:" + (new org.joda.time.LocalDate(exDate, DateTimeZone.forTimeZone(dateTimeZone))).toString(ISODateTimeFormat.basicDate());
						event.rrule = (event.rrule==null)?exceptionDate:  (event.rrule + exceptionDate);
					}
				}
				System.out.println("------------ EVENT WITH EXDATE --------------"+event.rrule);
			}
			else if(mimeDirLine.getName().equals("DESCRIPTION"))
			{
				event.note = mimeDirLine.getValue();
			}else if(mimeDirLine.getName().equals("CLASS")){

			}else if(mimeDirLine.getName().equals("ORGANIZER")){
				event = addAttendee(event, mimeDirLine,true);
			}else if(mimeDirLine.getName().equals("ATTENDEE")){
				event = addAttendee(event, mimeDirLine,false);
			}

		}else if(stack.peek().equals("VALARM")){
			if(mimeDirLine.getName().equals("TRIGGER"))
			{
				// The raw TRIGGER text is stored without conversion to minutes.
				event.alarm = mimeDirLine.getValue();
			}
		}
	}

	private CalendarEvent addAttendee(CalendarEvent event, MimeDirInfo line, boolean isOragnizer)throws ActiveRecordException{
		String recipientName = "";
		// Without a CN parameter the name stays empty.
		int cnParamIndex = line.getParamIndex("CN");
		if(cnParamIndex>=0){
			recipientName = line.getParamValue(cnParamIndex, 0);
		}
		String recepientEmail = line.getValue();
		// Only the upper-case "MAILTO:" prefix is removed.
		if(recepientEmail!=null && recepientEmail.contains("MAILTO:")){
			recepientEmail = recepientEmail.replace("MAILTO:", "");
		}
		if(isOragnizer)
			event.setOrganizer(recipientName, recepientEmail);
		else
			event.addAttendee(recipientName, recepientEmail);

		return event;
	}

}
