/*
 * Reads iCalendar text one unfolded content line at a time and fills a YahooEvent from the first
 * VEVENT found at a given offset. parse calls getContentLine, which moves the shared contentIndex
 * cursor forward, and sends each property by name to a handler. BEGIN pushes and END pops a
 * component stack, and each handler checks the top of that stack, so a property only counts inside
 * the right VEVENT, VALARM or VTIMEZONE. Callers can call parse again on the same string at the
 * returned offset to read the next event, then read the attendees it built through getAttendees.
 */
package com.belraria.pimsync.transports;

import com.belraria.pim.YahooEvent;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Stack;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.format.ISODateTimeFormat;
import org.joda.time.format.ISOPeriodFormat;

public class ICalParser {
	/**
	 * Cursor into the iCalendar string; getContentLine moves it past each consumed line, including
	 * folded continuations.
	 */
	private int contentIndex = 0;
	/**
	 * Holds a DURATION value that arrived before DTSTART; parseStart applies it once the start is
	 * known.
	 */
	private String duration = null;
	private Stack<String> components = null;
	/**
	 * TZID parameter of the last DTSTART, reused as the zone for RECURRENCE-ID, RRULE UNTIL and
	 * EXDATE output.
	 */
	private String tzId = null;
	private String alarmAction = null;
	private boolean alarmSet = false;
	private LinkedHashMap<String,Attendee> attendees = null;
	/**
	 * Builds up as "RRULE:..." followed by "\r\nEXDATE..." lines, in whichever order the two kinds
	 * of property arrive.
	 */
	private String rrule = null;
	/**
	 * Counts VEVENTs that have ended; once it is non-zero, the next BEGIN:VEVENT stops the parse.
	 */
	private int		eventCount = 0;
	private String prodid = null;
	/**
	 * Raw text of the VALARM block being read, including its BEGIN and END lines.
	 */
	private String currentVAlarm = null;
	/**
	 * Set at every TRIGGER and cleared only when a trigger is taken into event.alarm; while it is
	 * set, END:VALARM copies the raw block to event.valarm.
	 */
	private boolean alarmNotSupported = true;
	/**
	 * A TRIGGER that came before its ACTION, kept so parseACTION can process it afterwards.
	 */
	private ContentLine pendingTrigger = null;
	
	/**
	 * Resets per-event state; prodid, alarmNotSupported, currentVAlarm and pendingTrigger keep
	 * their values across calls.
	 */
	void initParse() {
		contentIndex = 0;
		duration = null;
		tzId = null;
		alarmAction = null;
		alarmSet = false;
		components = new Stack<String>();
		attendees = new LinkedHashMap<String,Attendee>();
		rrule = "";
		eventCount = 0;
	}
	
	/**
	 * Parses one VEVENT starting at startIndex.
	 * 
	 * @return the index where the next VEVENT begins, or 0 if there is none.
	 */
	int parse(YahooEvent event, String ical, int startIndex) {
		ContentLine cl;
		// Offset where the line just read begins, so returning it rewinds to the BEGIN:VEVENT of
		// the next event.
		int prevIndex = 0;

		// Must run before contentIndex is set, because it zeroes the cursor.
		initParse();
		contentIndex = startIndex;
		
		cl = getContentLine(ical);
		// The loop ends with a return of 0 when getContentLine yields null, meaning there is no
		// terminated line left or the line has no colon.
		while ( cl != null ) {
			if ( cl.name.equals("BEGIN") ) {
				String component = parseBeginComponent(cl);
				if ( component.equals("VEVENT") ) {					
					// Example: the first event ends and BEGIN:VEVENT of the second starts at
					// offset 500; prevIndex is then 500, so the next call starts on that BEGIN
					// line.
					if ( eventCount > 0 ) {
						/* Go just up to start of second event */
						return prevIndex;
					}
					event.otherIcal = "";
				} else if ( component.equals("VALARM") )  { 
					// The push has already happened, so the check after the dispatch also copies
					// this BEGIN:VALARM line into currentVAlarm.
					currentVAlarm = "";
					alarmAction = null;
					pendingTrigger = null;
				}
			} else if ( cl.name.equals("END") ) {
				String component = parseEndComponent(cl);
				if ( component.equals("VEVENT") ) {
					eventCount++;
					doEndEvent(event);
				} else if ( component.equals("VALARM") )  {  					
					// The pop has already removed VALARM, so the check after the dispatch no
					// longer matches; the END line has to be added here.
					currentVAlarm += cl.line;
					if ( alarmNotSupported ) {
						event.valarm += currentVAlarm;
					}
				}
			} else if ( cl.name.equals("SUMMARY") ) {
				parseSummary(cl, event);
			} else if ( cl.name.equals("LOCATION") ) {
				parseLocation(cl, event);
			} else if ( cl.name.equals("DESCRIPTION") ) {
				parseDescription(cl, event);
			} else if ( cl.name.equals("DTSTART") ) {
				parseStart(cl, event);
			} else if ( cl.name.equals("DTEND") ) {
				parseEnd(cl, event);
			} else if ( cl.name.equals("DURATION") ) {
				parseDuration(cl, event);
			} else if ( cl.name.equals("UID") ) {
				parseUID(cl, event);
			} else if ( cl.name.equals("RRULE") ) {
				parseRRUle(cl, event);
			} else if ( cl.name.equals("EXDATE") ) {
				parseEXDATE(cl, event);
			} else if ( cl.name.equals("TZID") ) {
				parseTZID(cl, event);
			} else if ( cl.name.equals("ACTION") ) {
				parseACTION(cl, event);
			} else if ( cl.name.equals("TRIGGER") ) {
				parseTRIGGER(cl, event);
			} else if ( cl.name.equals("ATTENDEE") ) {
				parseATTENDEE(cl, event);
			} else if ( cl.name.equals("ORGANIZER") ) {
				parseORGANIZER(cl, event);
			} else if ( cl.name.equals("RECURRENCE-ID") ) {
				parseRECURRENCE_ID(cl, event);
			} else if ( cl.name.equals("PRODID") ) {
				parsePRODID(cl, event);
			} else if ( cl.name.equals("STATUS") ) {
				parseSTATUS(cl, event);
			} else if ( cl.name.equals("CLASS") ) {
				parseCLASS(cl, event);
			} else if ( cl.name.equals("TRANSP") ) {
				parseTRANSP(cl, event);
			} else if ( cl.name.equals("DTSTAMP") ) {
				parseDTSTAMP(cl, event);
			} else if ( cl.name.equals("SEQUENCE") ) {
				parseSEQUENCE(cl, event);
			} else {
				parseOther(cl, event);
			}
			// Copies every line inside an alarm after its handler runs, so the ACTION and TRIGGER
			// lines are kept in the raw block as well.
			if ( inVALARM() ) { 
				currentVAlarm += cl.line;
			}
			prevIndex = contentIndex;
			cl = getContentLine(ical);
		}
		return 0;
	}
	
	private void parseOther(ContentLine cl, YahooEvent event) {
		// Only lines whose innermost component is VEVENT are kept, with their line breaks and
		// folds as found; lines in a nested VALARM are left out.
		if ( inVEVENT() ) {
			event.otherIcal += cl.line;
		}		
	}
	
	private void parseSEQUENCE(ContentLine cl, YahooEvent event) {
		if ( inVEVENT() ) {
			// A value that is not a number throws NumberFormatException, which leaves parse.
			event.sequence = Long.parseLong(cl.value);
		}				
	}
	
	private void parseDTSTAMP(ContentLine cl, YahooEvent event) {
		if ( inVEVENT() ) {
			event.dtstamp = cl.value;
		}
	}
	
	private void parseTRANSP(ContentLine cl, YahooEvent event) {
		if ( inVEVENT() ) {
			event.transp = cl.value;
		}
	}
	
	private void parseCLASS(ContentLine cl, YahooEvent event) {
		if ( inVEVENT() ) {
			event.classification = cl.value;
		}		
	}
	
	private void parseSTATUS(ContentLine cl, YahooEvent event) {
		if ( inVEVENT() ) {
			event.status = cl.value;
		}		
	}
	
	private void parsePRODID(ContentLine cl, YahooEvent event) {
		// Recorded in any component, because PRODID sits in VCALENDAR outside the event;
		// doEndEvent copies it at END:VEVENT, and a value from an earlier call stays in effect.
		prodid = cl.value;
	}
	
	private void parseRECURRENCE_ID(ContentLine cl, YahooEvent event) {
		if ( inVEVENT() ) {
			boolean isDateTime = true;
			String value = cl.params == null ? null : cl.params.get("VALUE");
			if ( value != null && value.equals("DATE") ) {
				isDateTime = false;
			}
			// Uses the zone of the event's DTSTART, not a TZID on this line; if DTSTART has not
			// been seen yet, tzId is null and the default zone applies.
			event.originalTimestamp = getMillisFromDate(cl.value, isDateTime, tzId);
		}
	}
	
	private void doEndEvent(YahooEvent event) {
		if ( prodid != null ) {
			event.prodid = prodid;
		}
		// Also true when only EXDATE lines were gathered, in which case the text begins with
		// "\r\nEXDATE".
		if ( rrule != null && rrule.length() > 0 ) {
			event.rrule = rrule;
		}
	}
	
	private void parseORGANIZER(ContentLine cl, YahooEvent event) {
		if ( inVEVENT() ) {
			// The map is keyed by the raw property value, so an organizer also listed as ATTENDEE
			// shares a single entry.
			Attendee	a = attendees.get(cl.value);
			if ( a == null ) {
				a = new Attendee();
				attendees.put(cl.value, a);
			}
			a.organizer = true;
			String email = null;
			// The prefix test ignores case and needs at least one character after "mailto:";
			// "MAILTO:x" gives email "x", while a bare "mailto:" gives none.
			if ( cl.value.length() > "mailto:".length() && cl.value.substring(0, "mailto:".length()).equalsIgnoreCase("mailto:") ) {
				int index = "mailto:".length();
				email = cl.value.substring(index);
				a.email = email;
			}
			// For the display name, CN comes first, then the address after the prefix, then the
			// raw value.
			String value = cl.params == null ? null : cl.params.get("CN");
			if ( value != null ) {
				a.name = value;
			} else if ( email != null ) {
				a.name = email;
			} else {
				a.name = cl.value;
			}
		}		
	}
	
	private void parseATTENDEE(ContentLine cl, YahooEvent event) {
		if ( inVEVENT() ) {
			Attendee	a = attendees.get(cl.value);
			if ( a == null ) {
				a = new Attendee();
				attendees.put(cl.value, a);							
			}
			String status = cl.params == null ? null : cl.params.get("PARTSTAT");
			// Only ACCEPTED, DECLINED and TENTATIVE are mapped; any other PARTSTAT keeps the
			// existing status, which starts as "unknown".
			if ( status != null ) {
				if ( status.equals("ACCEPTED") ) {
					a.status = "accepted";
				} else if ( status.equals("DECLINED") ) {
					a.status = "declined";
				} else if ( status.equals("TENTATIVE") ) {
					a.status = "tentative";
				}
			}
			String email = null;
			if ( cl.value.length() > "mailto:".length() && cl.value.substring(0, "mailto:".length()).equalsIgnoreCase("mailto:") ) {
				int index = "mailto:".length();
				email = cl.value.substring(index);
				a.email = email;
			}
			String value = cl.params == null ? null : cl.params.get("CN");
			if ( value != null ) {
				a.name = value;
			} else if ( email != null ) {
				a.name = email;
			} else {
				a.name = cl.value;
			}
		}
	}
	
	private void parseTRIGGER(ContentLine cl, YahooEvent event) {
		if ( inVALARM() ) {
			// Marks the block to be kept raw unless this trigger turns out to be accepted below.
			alarmNotSupported = true;
			if ( alarmAction == null ) {
				pendingTrigger = cl;
			}
			// Only DISPLAY alarms are converted. If ACTION is not known yet, the trigger waits in
			// pendingTrigger for a replay.
			if ( alarmAction == null || !alarmAction.equals("DISPLAY") ) {
				return;
			}
			// A trigger passes only if it is relative: VALUE is absent or DURATION, and RELATED is
			// absent or START.
			if ( cl.params != null ) {
				if ( cl.params.containsKey("VALUE") ) {
					String value = cl.params.get("VALUE");
					if ( value != null && !value.equals("DURATION") )  {
						return;
					}
				}
				if ( cl.params.containsKey("RELATED") ) {
					String related = cl.params == null ? null : cl.params.get("RELATED");
					if  ( related != null && !related.equals("START") ) {
						return;
					}
				}
			}
			// Only the first accepted trigger per parse call sets event.alarm; later alarms stay
			// marked as not supported and are kept raw.
			if ( alarmSet ) {
				return;
			}			
			event.alarm = cl.value;
			alarmSet = true;
			alarmNotSupported = false;
		}
	}
	
	private void parseACTION(ContentLine cl, YahooEvent event) {
		if ( inVALARM() ) {
			alarmAction = cl.value;
			if ( pendingTrigger != null ) {
				ContentLine trigger = pendingTrigger;
				// Cleared before the replay so the stored trigger is handled only once; with
				// alarmAction now set, the replay cannot store it again.
				pendingTrigger = null;
				parseTRIGGER(trigger, event);
			}
		}		
	}
	
	private void parseTZID(ContentLine cl, YahooEvent event) {
		if ( inVTIMEZONE() ) {
			// Applies only inside VTIMEZONE; a TZID parameter on a later DTSTART replaces this
			// value.
			event.timeZoneId = cl.value;
		}		
	}
	
	
	private void parseRRUle(ContentLine cl, YahooEvent event) {
		if ( inVEVENT() ) {		
			// Keeps any EXDATE lines gathered earlier, starting at the first "\r\n", so an EXDATE
			// that comes before RRULE is not lost.
			int ex = rrule.indexOf("\r\n");
			rrule = "RRULE:" + cl.value + (ex >= 0 ? rrule.substring(ex) : "");	
			// Long.MAX_VALUE marks an open-ended series unless an UNTIL is found below.
			event.endValidity = Long.MAX_VALUE;
			int index = cl.value.indexOf("UNTIL=");
			// UNTIL is only found when it does not start the value (index greater than 0); the
			// value runs to the next ';' or to the end.
			if ( index > 0 ) {
				int end = cl.value.indexOf(';', index);
				if ( end <= 0 ) {
					end = cl.value.length();
				}
				String value = cl.value.substring(index + 6, end);
				boolean isDateTime = true;
				if ( value.indexOf('T') > 0 ) {
					isDateTime = true;
				} else {
					isDateTime = false;
				}
				event.endValidity = getMillisFromDate(value, isDateTime, tzId);
				if ( !isDateTime ) {
					// A date-only UNTIL moves to the last millisecond of that day: midnight plus
					// 86,399,999 ms.
					event.endValidity += (86400000 - 1);
				}
			} else {
				index = cl.value.indexOf("COUNT=");
			}
		}
	}
	
	private void parseEXDATE(ContentLine cl, YahooEvent event) {
		if ( inVEVENT() ) {
			String value = cl.params == null ? null : cl.params.get("VALUE");
			if ( value != null && value.equals("DATE") ) {
				rrule += "\r\nEXDATE;VALUE=DATE:" + cl.value;
			} else {
				String tzid = cl.params == null ? null : cl.params.get("TZID");
				// Each date-time is read in its own TZID, then written back as a basic yyyyMMdd
				// date in the DTSTART zone. That way the day matches what the event's start would
				// show.
				for ( String date : cl.value.split(",") ) {
					DateTime dt = new DateTime(getMillisFromDate(date, date.indexOf('T') > 0, tzid));
					rrule += "\r\nEXDATE;VALUE=DATE:" + dt.toDateTime(getZone(tzId)).toString(ISODateTimeFormat.basicDate());
				}
			}
		}		
	}
	
	private DateTimeZone getZone(String id) {
		// Joda returns the default zone for a null id; an unknown id throws, and the default zone
		// is used here too.
		try {
			return DateTimeZone.forID(id);
		} catch ( IllegalArgumentException e ) {
			return DateTimeZone.getDefault();
		}
	}
	
	private void parseUID(ContentLine cl, YahooEvent event) {
		if ( inVEVENT() ) {
			event.guid = cl.value;
		}
	}
	
	private void parseDuration(ContentLine cl, YahooEvent event) {
		if ( inVEVENT() ) {
			// A start value of 0 is taken to mean that DTSTART has not been parsed yet, so the
			// duration is kept for parseStart.
			if ( event.startTimestamp != 0 ) {
				event.endTimestamp = addDuration(new DateTime(event.startTimestamp), cl.value, true).getMillis();
				if ( event.isAllDay() ) {
					// Makes an all-day end fall inside the last day: midnight plus P1D gives the
					// next midnight, minus 1 ms.
					event.endTimestamp -= 1;
				}
			} else {
				duration = cl.value;
			}
		}
	}
	
	private DateTime addDuration(DateTime date, String duration, boolean defaultAdd) {
		// A leading '-' or '+' overrides defaultAdd and is removed before the ISO period is
		// parsed.
		Boolean add = defaultAdd;
		if ( duration.startsWith("-") )  {
			duration = duration.substring(1);
			add = false;
		} else if ( duration.startsWith("+") ) {
			duration = duration.substring(1);
			add = true;
		}
		try {
			Period	p = ISOPeriodFormat.standard().parsePeriod(duration);
			return add ? date.plus(p) : date.minus(p);
		} catch ( Exception e ) { };
		return date;
	}
	
	private void parseEnd(ContentLine cl, YahooEvent event) {
		if ( inVEVENT() ) {
			boolean isDateTime = true;
			String value;
			String localTZId = null;
			// When numParams is above zero, params is never null, because addParam creates the map
			// before it counts a parameter.
			if ( cl.numParams > 0 ) {
				value = cl.params == null ? null : cl.params.get("VALUE");
				if ( value != null && value.equals("DATE") ) {
					isDateTime = false;
					event.setAllDay(true);
				} else {
					event.setAllDay(false);
				}
				// DTEND uses its own TZID parameter rather than the start zone kept in tzId.
				localTZId = cl.params.get("TZID");
			}
			event.endTimestamp =  getMillisFromDate(cl.value, isDateTime, localTZId);
			if ( event.isAllDay() ) {
				// A date-form DTEND is the day after the last day; subtracting 1 ms moves the end
				// to the last millisecond of the event's final day.
				event.endTimestamp -= 1;
			}
		}
	}
	
	private void parseStart(ContentLine cl, YahooEvent event) {
		if ( inVEVENT() ) {
			boolean isDateTime = true;
			String value;
			// Each DTSTART clears the stored zone, so a DTSTART without TZID falls back to the
			// default zone.
			tzId = null;
			if ( cl.numParams > 0 ) {
				value = cl.params == null ? null : cl.params.get("VALUE");
				if ( value != null && value.equals("DATE") ) {
					isDateTime = false;
					event.setAllDay(true);
				} else {
					event.setAllDay(false);
				}
				tzId = cl.params == null ? null : cl.params.get("TZID");
				if ( tzId != null ) {
					event.timeZoneId = tzId;
				}
			}
			event.startTimestamp = getMillisFromDate(cl.value, isDateTime, tzId);
			if ( duration != null ) {
				event.endTimestamp = addDuration(new DateTime(event.startTimestamp), duration, true).getMillis();
				if ( event.isAllDay() ) {
					event.endTimestamp -= 1;
				}
			}
		}		
	}
	
	/**
	 * Reads fixed positions, yyyyMMdd for dates and yyyyMMdd'T'HHmmss for date-times, with an
	 * optional trailing Z for UTC. A TZID that Joda does not know falls back to the default zone.
	 * Input that is too short throws StringIndexOutOfBoundsException, and input that is not
	 * numeric throws NumberFormatException.
	 */
	private long getMillisFromDate(String value, boolean isDateTime, String tzId) {
		DateTime dt;
		if ( isDateTime ) {
			int year = Integer.parseInt(value.substring(0, 4));
			int month = Integer.parseInt(value.substring(4, 6));
			int day = Integer.parseInt(value.substring(6, 8));
			int hour = Integer.parseInt(value.substring(9, 11));
			int min = Integer.parseInt(value.substring(11,13));
			int sec = Integer.parseInt(value.substring(13, 15));
			boolean isUTC = value.endsWith("Z");
			if ( isUTC ) {
				dt = new DateTime(year, month, day, hour, min, sec, 0, DateTimeZone.UTC);
			} else if ( tzId != null ) {
				try {
					dt = new DateTime(year, month, day, hour, min, sec, 0, DateTimeZone.forID(tzId));	
				} catch ( IllegalArgumentException e ) {
					dt = new DateTime(year, month, day, hour, min, sec, 0);					
				}
			} else {
				dt = new DateTime(year, month, day, hour, min, sec, 0);
			}
		} else {
			int year = Integer.parseInt(value.substring(0, 4));
			int month = Integer.parseInt(value.substring(4, 6));
			int day = Integer.parseInt(value.substring(6, 8));
			boolean isUTC = value.endsWith("Z");
			if ( isUTC ) {
				dt = new DateTime(year, month, day, 0, 0, 0, 0, DateTimeZone.UTC);
			} else if ( tzId != null ) {
				try {
					dt = new DateTime(year, month, day, 0, 0, 0, 0, DateTimeZone.forID(tzId));
				} catch ( IllegalArgumentException e ) {
					dt = new DateTime(year, month, day, 0, 0, 0, 0);
				}
			} else {
				dt = new DateTime(year, month, day, 0, 0, 0, 0);
			}
		} 
			
		return dt.getMillis();			
	}
	
	private void parseDescription(ContentLine cl, YahooEvent event) {
		if ( inVEVENT() ) {
			event.note = iCalUnEscape(cl.value);
		}
	}
	
	private void parseLocation(ContentLine cl, YahooEvent event) {
		if ( inVEVENT() ) {
			event.location = iCalUnEscape(cl.value);
		}
	}
	
	private void parseSummary(ContentLine cl, YahooEvent event) {
		if ( inVEVENT() ) {
			event.subject = iCalUnEscape(cl.value);
		}
	}
	
	private String parseBeginComponent(ContentLine cl) {
		components.push(cl.value);
		return cl.value;
	}

	/**
	 * Pops whatever component is on top, whatever name the END line gives; with an empty stack it
	 * returns the END line's own value.
	 */
	private String parseEndComponent(ContentLine cl) {
		if ( !components.empty() ) {
			return components.pop();
		}
		return cl.value;
	}
	
	private String getCurrentComponent() {
		if ( components.empty() ) {
			return null;
		}
		return components.peek();
	}
	
	private boolean inVEVENT() {
		String c = getCurrentComponent();
		if ( c != null && c.equals("VEVENT") ) {
			return true;
		}
		return false;
	}
	
	private boolean inVTIMEZONE() {
		String c = getCurrentComponent();
		if ( c != null && c.equals("VTIMEZONE") ) {
			return true;
		}
		return false;
	}
	
	private boolean inVALARM() {
		String c = getCurrentComponent();
		if ( c != null && c.equals("VALARM") ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Does the character at index continue a folded line: a SPACE or TAB after the line break
	 * 
	 * @param s			The string to examine.
	 * @param index		Index to start examining.
	 * @return true if the line at index is a continuation.
	 */
	private boolean isFolded(String s, int index) {
		// The index just past a line break is tested; at the end of the string there is no
		// continuation.
		if ( index < s.length() && (s.charAt(index) == ' ' || s.charAt(index) == '\t') ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Turns \n, \r, \\, \;, \, and \" into their characters, drops any other escaped character
	 * together with its backslash, and decodes &amp;, &lt; and &gt;. A lone backslash at the very
	 * end throws StringIndexOutOfBoundsException.
	 */
	private String iCalUnEscape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		char c;
		int i = 0;
		while ( i < s.length() ) {
			c = s.charAt(i);
			if ( c == '\\' ) {
				c = s.charAt(i + 1);
				switch ( c ) {
					case 'n':
						sb.append('\n');
						break;
					case 'r':	
						sb.append('\r');
						break;
					case '\\':
					case ';':
					case ',':
					case '"':
						sb.append(c);
						break;
				}
				i += 2;
			} else if ( c == '&' ) {
				if ( s.startsWith("&amp;", i) ) {
					sb.append('&');
					i += 5;
				} else if ( s.startsWith("&lt;", i) ) {
					sb.append('<');
					i += 4;
				} else if (s.startsWith("&gt;", i) ) {
					sb.append('>');
					i += 4;
				} else {
					sb.append('&');
					i += 1;
				}
			} else {
				sb.append(c);
				i += 1;
			}
		}
		return sb.toString();
	}
	
	class ContentLine {
		/**
		 * Raw text of the line as read, including folds and its line terminator.
		 */
		String 	line;
		String	name;
		String	value;
		int 	numParams = 0;
		HashMap<String,String> params = null;
		
		void parseNameParams() {
	 		// Splits "NAME;P1=a;P2=b" into parameters and cuts the name down to "NAME".
	 		int start = name.indexOf(';');
			if ( start >= 0 ) {
				int first = start;
				int end = name.indexOf(';', start + 1);
				while ( end > 0 ) {
					addParam(name.substring(start + 1, end));
					start = end;
					end = name.indexOf(';', start + 1);
				}
				addParam(name.substring(start + 1));
				name = name.substring(0, first);
			}
		}
			
		private void addParam(String s) {
			int eq = s.indexOf('=');
			// A parameter without '=' is skipped and not counted. A repeated name overwrites the
			// earlier value, yet numParams counts both.
			if ( eq > 0 ) {
				if ( params == null ) {
					params = new HashMap<String,String>();
				}
				String value = s.substring(eq + 1);
				if ( value.startsWith("\"") ) {
					// Removes the first and last characters when the value begins with a double
					// quote.
					value = value.substring(1,value.length() - 1);
				}
				params.put(s.substring(0,eq), value);
				numParams++;
			}
		}
	}
	
	ContentLine getContentLine(String s) {
		String cls = "";
		int start = contentIndex;
		int end; 
		boolean more = false;
		int sizeLineEnd = 2;
		do {
			// A line feed alone is looked for only when no CRLF follows the cursor. If neither is
			// found, nothing is consumed, so a last line without a terminator is never returned.
			end = s.indexOf("\r\n", contentIndex);
			if ( end < 0 ) {
				end = s.indexOf("\n", contentIndex);
				sizeLineEnd = 1;
			}
			if ( end >= 0 ) {
				cls +=  s.substring(contentIndex, end);
				contentIndex = end + sizeLineEnd;
				more = isFolded(s, contentIndex);
				if ( more ) {
					// Skips the single space or tab that marks a fold; the folded parts are joined
					// with no break between them.
					contentIndex++;
				}
			}
		} while ( more );
		
		// The first colon separates the name and its parameters from the value; a line with no
		// colon yields null, which ends parse.
		int sep = cls.indexOf(':');
		if ( sep >= 0 ) {
			ContentLine cl = new ContentLine();
			cl.line = s.substring(start, contentIndex);
			cl.name = cls.substring(0, sep);
			cl.parseNameParams();
			cl.value = cls.substring(sep + 1);
			return cl;
		} else {
			return null;
		}
	}

	class Attendee {
		public String	name;
		public String email;
		public boolean organizer = false;
		public String  status = "unknown";
	}
	
	/**
	 * Returns the live map built by the last parse call; the next call to initParse replaces it.
	 */
	public LinkedHashMap<String,Attendee> getAttendees() {
		return attendees;
	}
}
