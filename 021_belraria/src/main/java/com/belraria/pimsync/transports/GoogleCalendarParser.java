package com.belraria.pimsync.transports;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.parser.Attribute;
import com.belraria.parser.DefaultSAXHandler;
import com.belraria.parser.ParseException;
import com.belraria.parser.SAXParser;
import com.belraria.pim.Calendar;
import com.belraria.pim.CalendarEventAttendee;
import com.belraria.pim.GoogleEvent;
import com.belraria.pimsync.PIMSyncService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Handlers for parsing calendar entries from Google.
 *
 */
public class GoogleCalendarParser extends DefaultSAXHandler
{
	protected static final ServiceLogger logger = PIMSyncService.instanceLogger;
	private final static boolean		DEBUG = false;
	private StringBuffer debugBuffer;
	private static final long millisInDay = 24*60*60*1000L;
	// Parser state variables.

	private GoogleEvent	currentEvent = null;
        private boolean isDeleted = false;
	private DateTimeZone	timeZone = null;
	private DateTimeZone eventTimeZone = null;
	private StringBuffer cdata = null;

	private boolean oldAttendeesDeleted = false;	// Event has updated or new attendees, delete old ones
	private CalendarEventAttendee	currentAttendee = null;
	private boolean inOriginalEvent = false;
	private boolean isRecurring = false;
        private boolean isAllDay = false;
        private boolean doSave = false;
	private boolean hadOriginalEvent = false;
	private boolean eventCancelled = false;
	private boolean overrideNewSave = false;
	private Hashtable<String, ArrayList<GoogleEvent>> childEvents = new Hashtable<String, ArrayList<GoogleEvent>>();

	// Used for automated pagination of results. This is set from the values
	// of the opensearch:totalResults, opensearch:startIndex and
	// opensearch:itemsPerPage elements.
	public int	totalResults	= 0;
	public int	startIndex	= 0;
	public int	itemsPerPage	= 0;
	
	// Database changes are collected in this batch.
	private Batch	batch = null;

	// Did the Parser actually change table
	public boolean tableChanged = false;

	// Calendar the parsed events belong to.
	public Calendar calendar = null;	// Parsers are tied to particular calendars for now
	public List<String> list = null;	// edit URLs of events marked as deleted; these are not imported

	/**
	 * Construct a Parser to process responses from the Google Calendar service.
	 *
	 * @param cal
	 */
	public GoogleCalendarParser( Calendar cal)
	{
		calendar = cal;
	}

	/**
	 * @param cal
	 * @param list edit URLs of events marked as deleted
	 */
	public GoogleCalendarParser( Calendar cal, List<String> list)
	{
		calendar = cal;
		this.list = list;
	}
	/**
	 * Called at the beginning of the XML document.
	 *
	 * Resets the pagination values and starts a new batch.
	 */
	public void startDocument()
	{
		totalResults	= 0;
		startIndex	= 0;
		itemsPerPage	= 0;
		batch		= new Batch();
	}

	/**
	 * Called at the end of the XML document.
	 *
	 * Links the collected exception events to their parents and executes the batch.
	 */
	public void endDocument()
	{
        GoogleEvent parentEvent = null;
        GoogleEvent child = null;
        try
        {
        	// Everything's parsed now, lets try to save all parent refs
        	for (Map.Entry<String, ArrayList<GoogleEvent>> entry: childEvents.entrySet())
        	{
        		String	eventUrl = entry.getKey();
        		ArrayList<GoogleEvent> childList= entry.getValue();
        		if (eventUrl == null || childList == null)
        			continue;
        		
        		// Exception entries are keyed by the href of their gd:originalEvent, which is
        		// looked up here as the parent's guid. If the parent is not stored yet, its
        		// children are left unlinked and no EXDATE is added.
        		parentEvent = ActiveRecord.findFirst(Sql.all(GoogleEvent.class).where("guid = ?", eventUrl));

        		if (parentEvent == null)
        			continue;
        		// Each child date is excluded from the parent's series as an all-day EXDATE, so
        		// the parent and its exception do not both show. The list always ends with a
        		// comma, which is cut off below.
        		StringBuffer sbExDates = new StringBuffer();
        		sbExDates.append("\r\nEXDATE;VALUE=DATE:");
        		for (int i=0;i<childList.size(); i++)
        		{
        			child = childList.get(i);
        			// Stored children are reloaded because another entry may have saved them
        			// within this same document. If the reload returns null, that child is
        			// skipped.
        			if (!child.isNewRecord())
        			   child = ActiveRecord.reload(child);
                                if (child!=null) {
                                    child.setSyncChange(true);
                                    child.parent.set( batch, parentEvent);
                                    // The exception's original start is excluded, or its new start
                                    // when the original is not known. An exception moved from
                                    // 2011-11-07 to 2011-11-08 adds "20111107,".
                                    if (child.originalTimestamp <= 0)
                                            sbExDates.append(new LocalDate(child.startTimestamp).toString(ISODateTimeFormat.basicDate())).append(",");
                                    if (child.originalTimestamp > 0)
                                            sbExDates.append(new LocalDate(child.originalTimestamp).toString(ISODateTimeFormat.basicDate())).append(",");
                                }
        		}
        		String exdates = sbExDates.toString();
        		// strip final , char
        		parentEvent.rrule += exdates.substring(0, exdates.length() - 1);
                        parentEvent.setSyncChange(true);
        		parentEvent.save(batch);
        	}
        	// Everything parsed in this document, including the parent links, is executed here in
        	// one batch.
        	batch.execute();
        }
        catch (ActiveRecordException e)
        {
        	logger.warning("exception when trying to associate all children to their parents", e);
        }

        // Done, release this hashtable
        childEvents.clear();
	}

	/**
	 * Called when the XML parser encounters the start a new element.
	 *
	 * @param name
	 * @param attributes
	 */
	public void startElement( String name, Attribute[] attributes )
	{
		String element = name.toLowerCase();

		// A new entry starts, so all per-entry flags are reset. Otherwise state from the previous
		// entry would affect this one.
		if ( element.equals( "entry" ) )
		{
			currentEvent = null;
			isRecurring = false;
                        isAllDay = false;
			eventTimeZone = null;
                        isDeleted = false;
			inOriginalEvent = false;
			hadOriginalEvent = false;
			eventCancelled = false;
			overrideNewSave = false;

			oldAttendeesDeleted = false;
		}
		else if ( element.equals( "gcal:timezone" ) )
		{
			String tzId = findAttribute(attributes, "value");
			// The feed-level time zone is kept across entries and used for date-only values. An
			// unknown id makes forID throw.
			timeZone = DateTimeZone.forID(tzId);
		}
                else if (element.equals("gd:eventstatus")) {
                        String value = findAttribute(attributes, "value");
                        // value is used before the null check on the next lines, so a
                        // gd:eventStatus without a value attribute throws.
                        Boolean hascancelled = value.contains("canceled");
                        if (hascancelled) {
                            // When no originalEvent has been seen yet, the cancellation deletes
                            // the whole entry. Once an originalEvent has been seen, it only marks
                            // a cancelled instance, whose times are then ignored.
                            if(!hadOriginalEvent)
                                isDeleted = ((value != null) && hascancelled);
                            else
                                eventCancelled = true;
                        }
                }
		else if ( element.equals( "id" ) || 
                        element.equals( "title" ) || 
                        element.equals( "content" ) ||
                        element.equals("gd:recurrence") ||
                        element.equals( "opensearch:totalresults" ) ||
                        element.equals( "opensearch:startindex" ) ||
                        element.equals( "opensearch:itemsperpage" ) )
		{
			// Character data is collected only for these elements. getCdata hands the text to
			// endElement and turns collection off again.
			cdata = new StringBuffer();
		}
		else if ( currentEvent == null)	// Event had some sort of error, don't process any of the following items as they will fail of null
			return;
		else if ( element.equals( "gd:when" ) )
		{
			try
			{
                            DateTimeFormatter formatter = ISODateTimeFormat.dateTime().withOffsetParsed();

                            String startTimeStr = findAttribute(attributes, "startTime");
                            String endTimeStr = findAttribute(attributes, "endTime");
                            if (inOriginalEvent)		// Specifies the time of a non-recurring event instance within a recurring event
                            {
                                    // Just save time
                                    if (startTimeStr.length() != 10) // not a date
                                        currentEvent.originalTimestamp = formatter.parseDateTime(startTimeStr).getMillis();
                                    else //RFC 3339 Date value like 2011-11-07
                                        currentEvent.originalTimestamp = new LocalDate(startTimeStr, timeZone).toDateTimeAtStartOfDay().getMillis();
                            }
                            else if ((startTimeStr!=null && endTimeStr!=null) && !isRecurring&&!eventCancelled)
                            {
                                    if (startTimeStr.length() == 10) // RFC 3339 Date value like 2011-11-07
                                    {
                                        LocalDate startDate = new LocalDate(startTimeStr, timeZone);
                                        LocalDate endDate = new LocalDate(endTimeStr, timeZone);
                                            
                                        currentEvent.startTimestamp = startDate.toDateTimeAtStartOfDay().getMillis();
                                        // An all-day end date is exclusive, so the stored end is
                                        // one minute before that day's midnight. An event on
                                        // 2011-11-07 with end 2011-11-08 therefore ends at 23:59
                                        // on the 7th.
                                        currentEvent.endTimestamp = endDate.toDateTimeAtStartOfDay().minusMinutes(1).getMillis();

                                        currentEvent.setAllDay (true);
                                        isAllDay = true;
                                    }
                                    else    // date-time value
                                    {
                                        DateTime startTime = formatter.parseDateTime(startTimeStr);
                                        DateTime endTime = formatter.parseDateTime(endTimeStr);
                                        if (timeZone != null) {
                                                startTime = startTime.withZone(timeZone);
                                                endTime = endTime.withZone(timeZone);
                                        }
                                        currentEvent.startTimestamp = startTime.getMillis();
                                        currentEvent.endTimestamp = endTime.getMillis();
                                    }
                            }
                        }
                        catch (IllegalArgumentException e)
                        {
                                if (currentEvent != null)
                                {
                                        String subj = currentEvent.subject == null ? "" : currentEvent.subject;
                                        String guid = currentEvent.guid == null ? "" : currentEvent.guid;
                                        System.err.println(subj + " (" + guid + ")");
                                } else
                                        System.err.println("currentEvent == null");
                                e.printStackTrace();
                                logger.warning("Unable to parse event's time - skipping one event ");
                                // A null currentEvent makes every later element of this entry be
                                // skipped. The entry is then never saved.
                                currentEvent = null;
                        }
		}
		else if ( element.equals( "gd:where" ) )
		{
			currentEvent.location = findAttribute( attributes, "valueString");
		}

		else if ( element.equals( "gd:who" ) )
		{
			String who = findAttribute( attributes, "valueString");
			String email = findAttribute( attributes, "email");

			try
			{
				// Delete any old attendees and organizer once per entry
				if (!oldAttendeesDeleted) {
                                    //trigger a save because the organizer or the attendeess are changed
                                    currentEvent.setSyncChange(true);
                                    currentEvent.deleteOrganizerAndAttendees( batch);
                                    oldAttendeesDeleted = true;
                                }

				String rel = findAttribute( attributes, "rel" );
				// rel is assumed to be present; a gd:who without a rel attribute throws here.
				if ( rel.contains( "event.organizer" ) )
				{
					currentEvent.setOrganizer( who, email, batch);
				}
				else
				{
					currentAttendee = new CalendarEventAttendee( who, email );
				}
			}
			catch (ActiveRecordException e)
			{
				currentEvent = null;
				logger.warning( "Error adding attendees - skipping one event" );
			}
		}
		// Get the reminder type and method.
                //get the reminder only when an alert method was set
		else if ( element.equals( "gd:reminder" ) )
		{
                    StringBuffer sbAlarm = new StringBuffer();
                    // This builds a negative ISO duration before the event: minutes="15" gives
                    // "-PT15M". The length check below rejects the bare "-PT" prefix.
                    sbAlarm.append("-PT"); //prepare the substring like -PT (minutes|hour|days) before event e.g. -PT15M
                    String method = findAttribute(attributes, "method");
                    // method is assumed to be present; a gd:reminder without a method attribute
                    // throws here.
                    if (method.equals("alert")) {
                        String days = findAttribute(attributes, "days");
                        if (days != null) {
                            sbAlarm.append(Integer.parseInt(days)).append("D");
                        }
                        // Note: these day, hour, minute values are mutual exclusive but that's not checked here
                        String hours = findAttribute(attributes, "hours");
                        if (hours != null) {
                            sbAlarm.append(Integer.parseInt(hours)).append("H");
                        }
                        String minutes = findAttribute(attributes, "minutes");
                        if (minutes != null) {
                            sbAlarm.append(Integer.parseInt(minutes)).append("M");
                        }
                        if (sbAlarm.length()>3) {
                            currentEvent.alarm = sbAlarm.toString();
                        }
                    }
		}

		else if ( element.equals( "link" ) )
		{
			// For event updates, a link will exist to the edit URL
			String rel = findAttribute( attributes, "rel" );
			// A link without a rel attribute throws here.
			if (!rel.equals("edit") )
				return;
			String href = findAttribute( attributes, "href");
                        if (href != null) {
                            //don't save if the edit URL is unchanged or the event is marked as deleted
                            if( (currentEvent.editUrl != null && currentEvent.editUrl.compareTo(href) == 0) || checkIsDeleted(href)) {
                                    doSave = false;
                            } else {
                                    doSave = true;
                                    currentEvent.editUrl = href;
                            }
                        }
		}

		else if ( element.equals( "gd:attendeestatus" ) )
		{
			String status = "unknown";
			String value = findAttribute( attributes, "value");
                        if (value!=null && currentAttendee!=null) {
                            if (value.contains("accepted") )
                                    status = "accepted";
                            else if (value.contains("declined"))
                                    status = "declined";
                            else if (value.contains("tentative"))
                                    status = "tentative";

                            currentAttendee.status = status;
                        }
		}

		// If there's an entry for an original event, the fields below this refer
		// to the exception time fof the event.
		else if ( element.equals( "gd:originalevent" ) )
		{
			inOriginalEvent = true;
			hadOriginalEvent = true;	// In case whole event is cancelled so we know this wasn't a new event we were trying to delete
			// An exception entry is queued for parent linking only if it will actually be stored.
			// doSave and overrideNewSave come from the link element, so that element must come
			// before gd:originalEvent.
			if (doSave || (!overrideNewSave && currentEvent.isNewRecord()) ) {
				String href = findAttribute( attributes, "href");

				// Collect the exception events per parent
				ArrayList<GoogleEvent> childList = childEvents.get( href );
				if (childList == null) {
					childList = new ArrayList<GoogleEvent>();
					childEvents.put(href, childList);
				}
				childList.add(currentEvent);
			}
		}
	}

	/**
	 * Called when the XML parser reaches the end of an element.
	 *
	 * @param name
	 */
	public void endElement( String name )
	{
		String element = name.toLowerCase();

		if ( element.equals( "opensearch:totalresults" ) )
		{
                        // An empty or non-numeric element makes parseInt throw
                        // NumberFormatException, which is not caught here.
                        totalResults = Integer.parseInt( getCdata() );
			return;
		}
		else if ( element.equals( "opensearch:startindex" ) )
		{
                        startIndex = Integer.parseInt( getCdata() );
			return;
		}
		else if ( element.equals( "opensearch:itemsperpage" ) )
		{
                        itemsPerPage = Integer.parseInt( getCdata() );
			return;
		}
		// Load (or create) the item based on the unique GUID: this exists once per event.
		else if ( element.equals( "id" ) )
		{
                	String guid = getCdata();
                        SqlFind<GoogleEvent> find = Sql.all(GoogleEvent.class)
                               .where("guid = ?", guid);
                        try {
                            GoogleEvent event = ActiveRecord.findFirst(find);
				if (event != null) {
					currentEvent = event;
                                } else {
					currentEvent = new GoogleEvent();
					currentEvent.guid = guid;
				}
                        } catch (ActiveRecordException e) {
				currentEvent = null;
				logger.warning( "AR exception looking up an event - skipping one event" );
			}

		}
		// Event had some sort of error, don't process any of the following items as they will fail of null
		else if ( currentEvent == null)
		{
			return;
		}
		// At endEntry this is a processable entry
		else if ( element.equals( "entry" ) )
		{
			// The batch runs per entry only when something was saved or deleted. endDocument later
			// runs the remaining batch.
			Boolean doUpdate = false;
                        
			try
			{
                                boolean isFinerLoggable = logger.isLoggable( Level.FINER );
                                if (isDeleted) { //the server item was deleted
                                    if ( isFinerLoggable ) logger.finer( "Deleting new Event: " + currentEvent.subject );
                                    currentEvent.setSyncChange(true);
                                    currentEvent.delete( batch);
                                }
                                else { //update event to the local cache
                                        if ( isFinerLoggable ) logger.finer( "Getting new Event: " + currentEvent.subject );
                                        if (currentEvent != null) {
                                                // The time zone is chosen in order of preference:
                                                // the entry's own DTSTART TZID, then the feed zone,
                                                // then the device default.
                                                if (eventTimeZone!=null) { //set from DTSTART;TZID=... in gd:recurrence
                                                        currentEvent.timeZoneId = eventTimeZone.toString();
                                                } else if (timeZone != null) {
                                                     currentEvent.timeZoneId = timeZone.toString();
                                                } else {
                                                    currentEvent.timeZoneId = DateTimeZone.getDefault().toString();
                                                }	
                                        }    

					//assure a crossupdate later
                                        currentEvent.setSyncChange(true);

                                        if (!currentEvent.isNewRecord()) { // existing local event: save only if updated
                                                if (doSave) { //check if we got updated info
                                                        // Clear any recurring rule if we happen to get <gd:recurrence> before <gd:when>
                                                        if (!isRecurring) {
                                                                currentEvent.rrule = null;
                                                                currentEvent.endValidity = currentEvent.endTimestamp;
                                                        }

                                                        // Clear allDay flag unless this entry set it
                                                        if (!isAllDay) {
                                                            currentEvent.setAllDay(false);
                                                        }
                                                        currentEvent.save( batch);
                                                        doUpdate = true;
                                                }
                                        } else if (!overrideNewSave) {
                                            //event is new and  event wasn't deleted on server
                                            currentEvent.calendar.set(calendar);
                                            currentEvent.save( batch);
                                            doUpdate = true;
                                        }
                                }

				if (doUpdate) {
					batch.execute();
					tableChanged = true;
				}
				currentEvent = null;
			}

			catch (ActiveRecordException e)
			{
				logger.warning("", e);
			}

		}
		else if ( element.equals( "title" ) )
		{
                    currentEvent.subject = getCdata();
		}
		else if ( element.equals( "content" ) )
		{
			currentEvent.note = getCdata();
		}
		else if ( element.equals( "gd:recurrence" ) )
		{
			isRecurring = true;
			RecurrenceInfo recurrence = stripRrule( getCdata());

                        long duration = recurrence.end - recurrence.start;
                        // With a date-only UNTIL, the validity end is moved to midnight UTC of
                        // that day plus the event length. Events longer than a day then stay valid
                        // until their final occurrence ends.
                        if (recurrence.isUntilADate && duration > millisInDay) {
                            DateTime endValidity = new DateTime(recurrence.endValidity, DateTimeZone.UTC).toLocalDate().
                                                    	toDateTimeAtStartOfDay(DateTimeZone.UTC)
                                                        .plus(duration);
                                                                               
                            recurrence.endValidity = endValidity.getMillis();
                        }
                        
                        // Date-time EXDATEs are rewritten as date-only EXDATEs, matching the form
                        // endDocument appends.
                        if (recurrence.rrule.indexOf("EXDATE;VALUE=DATE-TIME:")>0)
                            currentEvent.rrule = modifyRRuleToDate(recurrence.rrule);
                        else
                            currentEvent.rrule = recurrence.rrule;

                        currentEvent.startTimestamp = recurrence.start;
                        currentEvent.endTimestamp = recurrence.end;
                        currentEvent.endValidity = recurrence.endValidity;

                        currentEvent.setAllDay(recurrence.allDay);
                        isAllDay = recurrence.allDay;

		}
		else if ( element.equals( "gd:who" ) )
		{
			try
			{
				if (currentAttendee != null)
	                       		currentEvent.addAttendee( currentAttendee, batch);
			}
			catch (ActiveRecordException e)
			{
				e.printStackTrace();
			}
			finally
			{
				currentAttendee = null;
			}
		}
		else if ( element.equals( "gd:originalevent" ) )
		{
			inOriginalEvent = false;
		}
	}

	//this method checks the event edit url list if this url is an element of this list
	private Boolean checkIsDeleted(String eURL) {
            if (list != null) {
                for (String editUrl : list) {
                    if (editUrl.equals(eURL)) {
                        overrideNewSave = true;
                        return true;
                    }
                }
            }
            return false;
        }

    /**
     * Removes each "EXDATE;VALUE=DATE-TIME:" line and appends one date-only EXDATE line at the
     * end. Every UTC value matched on each line is kept; a line without one stays as it is.
     */
    private String modifyRRuleToDate(String inRRULE) {
        String rrule = null;
        String searchEXDate = "EXDATE;VALUE=DATE-TIME:";
        String lookingPattern = "(\\d+T\\d+Z)";
        int posEXDATE = 0, oldPostition = 0;
        Pattern pattern = Pattern.compile(lookingPattern);

        List<LocalDate> listEXDates = new ArrayList<LocalDate>();
        StringBuffer sbRRULE = new StringBuffer();
        do {
            oldPostition = posEXDATE;
            posEXDATE = inRRULE.indexOf(searchEXDate, posEXDATE);
            // The lookup starts where the last line ended, so each EXDATE line is handled once.
            // When no EXDATE is found, posEXDATE becomes -1 and the loop stops.
            if (posEXDATE != -1 && posEXDATE >= oldPostition) {
                //copy the text before this EXDATE line
                sbRRULE.append(inRRULE.substring(oldPostition, posEXDATE));

                int startEXDates = posEXDATE;
                //go to the end of line
                posEXDATE = inRRULE.indexOf("\n", posEXDATE);
                //if doesn't exists \n take the end of string
                if (posEXDATE == -1) {
                    posEXDATE = inRRULE.length() - 1;
                }
                posEXDATE++; //it's necessary for copying the part of string until the last char
                // take the actual EXDATE line
                String inExDates = inRRULE.substring(startEXDates, posEXDATE);
                Matcher matcher = pattern.matcher(inExDates);
                int found = listEXDates.size();
                while (matcher.find()) {
                    for (int i = 1; i <= matcher.groupCount(); i++) {
                        String sdate = matcher.group(i);
                        DateTimeFormatter formatter = ISODateTimeFormat.basicDateTimeNoMillis();
                        LocalDate exDate = formatter.parseDateTime(sdate).toLocalDate();
                        listEXDates.add(exDate);
                    }
                }
                // a line without UTC values is kept as it is
                if (found == listEXDates.size())
                    sbRRULE.append(inExDates);
            }
        } while (posEXDATE != -1);

        // Copies the text after the last EXDATE line. This step assumes oldPostition still points
        // at that remaining text.
        if (oldPostition < (inRRULE.length() - 1)) {
            sbRRULE.append(inRRULE.substring(oldPostition, inRRULE.length()));
        }

        if (listEXDates.size() > 0) {
            rrule = "\r\nEXDATE;VALUE=DATE:";
            for (int i = 0; i < listEXDates.size(); i++) {
                if (i==0) {
                    rrule += listEXDates.get(i).toString(ISODateTimeFormat.basicDate());
                } else {
                     rrule += ",";
                     rrule += listEXDates.get(i).toString(ISODateTimeFormat.basicDate());
                }
            }
        }
        // If no dates matched, rrule is null and nothing is appended.
        if (rrule != null)
            sbRRULE.append(rrule);
        return  sbRRULE.toString();
    }

    /**
     * Times here are epoch milliseconds. endValidity defaults to Long.MAX_VALUE, which means the
     * series has no end.
     */
    private static class RecurrenceInfo
            {
                    String rrule;
                    long start;
                    long end;
                    long endValidity = Long.MAX_VALUE;
                    boolean allDay = false;
                    boolean isUntilADate = false;
            }

	/**
	 * Reads the iCalendar lines of gd:recurrence. RRULE, RDATE and EXDATE lines are kept, joined
	 * by CRLF, and DTSTART/DTEND are turned into start and end times. Reading stops at an embedded
	 * VTIMEZONE.
	 */
	private RecurrenceInfo stripRrule( String gdRecurrence )
	{
		RecurrenceInfo info = new RecurrenceInfo();
		StringBuffer rruleBuffer = new StringBuffer();

		try
		{
			// RRULE is in its own little rfc 2445 coded world.
			BufferedReader reader = new BufferedReader( new StringReader( gdRecurrence ) );
			String line = reader.readLine();
			while ( line != null )
			{
				if ( line.startsWith( "RRULE" ) || line.startsWith( "RDATE" ) || line.startsWith( "EXDATE" ) )
				{
					// Get the end date if this is an UNTIL rule.
					int pos = line.indexOf( "UNTIL=" );
					if ( pos > 0 )
					{
						int end = line.indexOf( ';', pos );
                                                if (end <= 0) {
                                                    end = line.length();
                                                }

						String str = line.substring( pos+6, end );
						DateTime endDate = parseDateString(str, null);

						// If no time present, assume end of day
                                                if ( !str.contains( "T" ) )
                                                {
                                                    info.isUntilADate = true;
                                                    // A date-only UNTIL counts up to 23:59:59 UTC on
                                                    // that day, so the last occurrence is still valid.
                                                    endDate = endDate.withTime(23, 59, 59, 0);
					}

                                                info.endValidity = endDate.getMillis();
					}

					if (rruleBuffer.length() > 0) {
                        rruleBuffer.append("\r\n").append(line);
                    } else {
                        rruleBuffer.append(line);
                    }
                } else if (line.startsWith("DTSTART;VALUE=DATE:")) {
                    String dtvalue = line.substring(19);
                    // The basic form 20111107 becomes 2011-11-07 so LocalDate can parse it in the
                    // feed zone.
                    dtvalue = dtvalue.substring(0, 4) + "-" + dtvalue.substring(4, 6) + "-" + dtvalue.substring(6, 8);
                    LocalDate startDate = new LocalDate(dtvalue, timeZone);
                    info.start = startDate.toDateTimeAtStartOfDay().getMillis();
                    info.allDay = true;
                } else if (line.startsWith("DTEND;VALUE=DATE:")) {
                    String dtvalue = line.substring(17);
                    dtvalue = dtvalue.substring(0, 4) + "-" + dtvalue.substring(4, 6) + "-" + dtvalue.substring(6, 8);
                    LocalDate endDate = new LocalDate(dtvalue, timeZone);
                    info.end = endDate.toDateTimeAtStartOfDay().minusMillis(1000 * 60).getMillis();
                } else if (line.startsWith("DTSTART;TZID=")) {
                    int index = line.indexOf(':');
                    String tzid = line.substring(13, index);
                    // This zone later becomes the event's timeZoneId, taking precedence over the
                    // feed zone.
                    this.eventTimeZone = DateTimeZone.forID(tzid);

                    DateTime startTime = parseDateString(line.substring(index + 1), this.eventTimeZone);
                    info.start = startTime.getMillis();
                } else if (line.startsWith("DTEND;TZID=")) {
                    int index = line.indexOf(':');
                    String tzid = line.substring(11, index);

                    DateTime endTime = parseDateString(line.substring(index + 1), DateTimeZone.forID(tzid));
                    info.end = endTime.getMillis();
                } else if (line.startsWith("DTSTART")) { // always UTC timezone
                    int index = line.indexOf(':');
                    // The final character, the 'Z', is removed before parsing. The value is then
                    // read as UTC.
                    DateTime startTime = parseDateString(line.substring(index + 1, line.length() - 1), null);

                    info.start = startTime.getMillis();
                } else if (line.startsWith("DTEND")) { // always UTC timezone
                    int index = line.indexOf(':');
                    DateTime endTime = parseDateString(line.substring(index + 1, line.length() - 1), null);

                    info.end = endTime.getMillis();
                } else if (line.startsWith("BEGIN:VTIMEZONE")) { // Extended format
                    break;
                }
                line = reader.readLine();
                                }
                        }
                        catch (IOException e)
                        {
                                e.printStackTrace();
                        }

			info.rrule = rruleBuffer.toString();
                        
                return info;
	}

	/**
	 * Expects the basic format yyyyMMdd with an optional THHmmss. A trailing Z or a date with no
	 * time is taken as UTC; otherwise the value is read in the given zone, or UTC when none is
	 * given.
	 */
	private static DateTime parseDateString(String str, DateTimeZone timezone) {
                // Parse start timestamp.
                int year = Integer.parseInt( str.substring( 0, 4 ) );
                int month = Integer.parseInt( str.substring( 4, 6 ) );
                int day = Integer.parseInt( str.substring( 6, 8 ) );
                int hour = (str.contains("T")) ? Integer.parseInt( str.substring( 9, 11 ) ) : 0;
                int minute = (str.contains("T")) ? Integer.parseInt( str.substring( 11, 13 ) ) : 0;
                int sec = (str.contains("T")) ? Integer.parseInt( str.substring( 13, 15 ) ) : 0;

                //If it has the Z UTC identifier at end
                DateTime date;
                if (timezone == null) timezone = DateTimeZone.UTC;
                
                if (str.indexOf('Z') > 0 || !str.contains("T")) {
                    date = new DateTime( year, month, day, hour, minute, sec, 0, DateTimeZone.UTC);
                } else {
                    date = new DateTime( year, month, day, hour, minute, sec, 0, timezone);
                }
                return date;
	}

	/**
	 * Helper: returns the character data for the current tag.
	 *
	 * @return
	 */
	protected String getCdata()
	{
		// Reading clears the buffer, so a second call for the same element returns an empty
		// string.
		String retval = cdata == null ? "" : cdata.toString();
		cdata = null;
		return retval;
	}

	/**
	 * Called to handle character data.  This is typically where we find the values
	 * for each element.
	 *
	 * @param chars
	 * @param start
	 * @param length
	 */
	public void characters( char[] chars, int start, int length )
	{
		if ( cdata != null )
		{
			cdata.append( chars, start, length );
		}
	}

	/**
	 * Helper: Search through the attributes of a tag to find a tag.
	 *
	 * @param attributes the attribute array to search
	 * @param name the name of the tag to find
	 * @return the value of the attribute, or null if not found.
	 */
	protected String findAttribute( Attribute[] attributes, String name )
	{
		if ( attributes != null )
		{
			for ( int i = 0; i < attributes.length; ++i )
			{
				if ( attributes[i].name.equals( name ) )
				{
					// Names are matched case-sensitively and the first match wins.
					return attributes[i].value;
				}
			}
		}
		return null;
	}

	/**
	 * Parse an InputStream with this handler.
	 *
	 * @param networkInputStream
	 * @throws ParseException
	 */
	public void parse( InputStream networkInputStream ) throws ParseException
	{
                SAXParser parser = new SAXParser();
                parser.setSAXHandler( this );
                parser.parse( networkInputStream );
	}

}
