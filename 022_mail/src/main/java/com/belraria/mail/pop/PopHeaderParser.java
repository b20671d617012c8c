/*
 * Reads a message's header block from a PopInputStream, using PopParser's readLine, buf, lastLine
 * and isEOF, and fills the Email with recipients, subject, message id and timestamp. parse
 * alternates between two steps. nextHeader joins folded continuation lines into one logical header
 * in lastLine, and parseHeader splits that header at its first colon and dispatches on the header
 * type. Address and subject bodies are RFC 2047 decoded first. Dates are tried against six regexes
 * and then against fixed SimpleDateFormat layouts, and the zone offset is carried in minutes. A
 * Received header supplies a timestamp only while none is set.
 */
package com.belraria.mail.pop;

import com.belraria.mail.Email;
import com.belraria.mail.EmailRecipient;
import com.belraria.mail.MessageParseException;
import com.belraria.mail.imap.Rfc2047Parser;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.pim.Recipient;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTimeZone;

public class PopHeaderParser extends PopParser {

	/**
	 * In all six patterns, groups 1 to 5 are day, month, year, hour and minute. Patterns 1 to 4
	 * need some text and a space before the day, such as "Sun, ", while 5 and 6 must start with
	 * the day. In 1 to 3 and 5, group 6 is the seconds. After that, pattern 1 has a numeric offset
	 * then zone letters, pattern 2 has letters then offset, and 3 and 5 have an offset then
	 * anything. Patterns 4 and 6 have no seconds, so group 6 is their offset.
	 */
	private static final Pattern
		datePattern1 = Pattern.compile(".* ([0-9]{1,2}) *([A-Za-z]{3}) *([0-9]{2,4}) *([0-9]{1,2}):([0-9]{2}):([0-9]{2}) *([+\\-0-9]*) *([A-Za-z]{2,3})"),
		datePattern2 = Pattern.compile(".* ([0-9]{1,2}) *([A-Za-z]{3}) *([0-9]{2,4}) *([0-9]{1,2}):([0-9]{2}):([0-9]{2}) *([A-Za-z]{2,3})*([+\\-0-9]*)"),
		datePattern3 = Pattern.compile(".* ([0-9]{1,2}) *([A-Za-z]{3}) *([0-9]{2,4}) *([0-9]{1,2}):([0-9]{2}):([0-9]{2}) *([+\\-0-9]*).*"),
		datePattern4 = Pattern.compile(".* ([0-9]{1,2}) *([A-Za-z]{3}) *([0-9]{2,4}) *([0-9]{1,2}):([0-9]{2}) *([+\\-0-9]*).*"),
		datePattern5 = Pattern.compile("([0-9]{1,2}) *([A-Za-z]{3}) *([0-9]{2,4}) *([0-9]{1,2}):([0-9]{2}):([0-9]{2}) *([+\\-0-9]*).*"),
	 	datePattern6 = Pattern.compile("([0-9]{1,2}) *([A-Za-z]{3}) *([0-9]{2,4}) *([0-9]{1,2}):([0-9]{2}) *([+\\-0-9]*).*");

	/**
	 * Keys are stored lowercase and filled once by the static block, so lookups must lowercase the
	 * name too.
	 */
	private static Map<String, HeaderType> headerTypeMap;
    static {
    	initHeaderTypeMap();
    }
    
    private enum HeaderType {
    	Bcc, 
    	Cc, 
    	Date, 
    	From, 
    	MessageId, 
    	Received, 
    	ReplyTo, 
    	Subject, 
    	To,
    	NotHandled;
    }
	
	public PopHeaderParser(final Email msg, final PopInputStream rd) {
		super(msg, rd);
	}

    private static void initHeaderTypeMap() {
        headerTypeMap = new HashMap<String, HeaderType>();
        headerTypeMap.put("Bcc".toLowerCase(),HeaderType.Bcc);
        headerTypeMap.put("Cc".toLowerCase(),HeaderType.Cc);
        headerTypeMap.put("Date".toLowerCase(),HeaderType.Date);
        headerTypeMap.put("From".toLowerCase(),HeaderType.From);
        headerTypeMap.put("Message-Id".toLowerCase(),HeaderType.MessageId);
        headerTypeMap.put("Received".toLowerCase(),HeaderType.Received);
        headerTypeMap.put("Reply-to".toLowerCase(),HeaderType.ReplyTo);
        headerTypeMap.put("Subject".toLowerCase(),HeaderType.Subject);
        headerTypeMap.put("To".toLowerCase(),HeaderType.To);
    }
    
    /**
     * For example, " SUBJECT" is trimmed and lowercased to "subject". Unknown names map to
     * NotHandled instead of null, because a switch on a null enum throws NullPointerException.
     */
    private HeaderType getHeaderType(final String name) {
    	final String fName = name.trim().toLowerCase();
    	final HeaderType type = headerTypeMap.get(fName); 
    	return (type == null) ? HeaderType.NotHandled : type;
    }
    
	/**
	 * Each round parses the logical header that nextHeader has just completed, so the last header
	 * is handled in the round that reaches EOF.
	 */
	public void parse() throws ActiveRecordException, IOException, MessageParseException {
		while (!isEOF) {
			nextHeader();			
			parseHeader();
		}
        if (logger.isFineLoggable)
            logger.fine("Found mail on " + new Date(msg.getTimeStamp()) + " with UID '" + msg.getServerId()+"'");
	}
	
	/**
	 * Keeps a one-line lookahead. The header being completed sits in lastLine, and buf ends up
	 * holding the line that stopped the joining, which becomes lastLine on the next call.
	 */
	private void nextHeader() throws IOException, MessageParseException {
		if (buf != null) {
			lastLine = buf.toString();
		}
		while(true){
			readLine();
			if(isEOF) break;
			String currentLine = buf.toString();
			// When isCRLF holds for the previous line, the header block is over and all remaining
			// input is consumed up to EOF.
			if(isCRLF(lastLine)){ //end of header
				skipToTermination(); // should be ".\r\n"
				break;
			}else if(isCRLF(currentLine) || !isFolded(currentLine.charAt(0))){
				break;
			}else{
				// The continuation is appended with its line break, which parseHeader strips later
				// with replaceAll.
				lastLine += buf.toString();
			}
		}
	}

	private void skipToTermination() throws IOException, MessageParseException {
		while (!isEOF) {
			readLine();
		}
		return;
	}
	
	private void parseHeader() throws ActiveRecordException, MessageParseException {
		final String header = lastLine;
		// Lines without a colon, such as the blank separator line, are ignored.
		if (header == null || header.indexOf(":") == -1) {
			return;
		}

		// remove the "CRLF" from the header string
		final String unfoldedHeader = header.replaceAll("\r\n", "");			

		// The split uses the first colon only, so "Subject: Re: hi" keeps "Re: hi" as its body.
		final String fieldName = unfoldedHeader.substring(0, unfoldedHeader.indexOf(':'));
		final String fieldBody = unfoldedHeader.substring(unfoldedHeader.indexOf(':') + 1).trim();

		// recipient roles: 0 = sender, 1 = to, 2 = cc, 3 = bcc, 4 = reply-to
		Rfc2047Parser parser;
		final HeaderType type = getHeaderType(fieldName);
		switch(type){
			case Bcc:
				parser = new Rfc2047Parser(fieldBody);
				parseAddressees(3, parser.decode());
				break;
			case Cc:
				parser = new Rfc2047Parser(fieldBody);
				parseAddressees(2, parser.decode());
				break;
			// A Date that parses always overwrites any timestamp already taken from a Received
			// header.
			case Date:
				try {
					parseDate(fieldBody);
				} catch (final MessageParseException e) {
					if (msg.getTimeStamp() <= 0) { // was no earlier date parsed in 'Received' header line?
						throw e; // nope, the exception is ok
					} else {
						// yes, a date has been parsed earlier so a valid timestamp doesn't appear in this header
						logger.warning("Skipping exception since timestamp is already parsed earlier: " + e);						
					}
				}
				break;
			case From:
				parser = new Rfc2047Parser(fieldBody);
				parseAddressees(0, parser.decode());
				break;
			case MessageId:
				msg.setMessageId(fieldBody);
				break;
			case Received:
				// parseReceived does nothing once a timestamp exists, so only the first Received
				// header with a parseable date counts.
				parseReceived(fieldBody);
				break;
			case ReplyTo:
				parser = new Rfc2047Parser(fieldBody);
				parseAddressees(4, parser.decode());
				break;
			case Subject:
				parser = new Rfc2047Parser(fieldBody);
				msg.setSummary(parser.decode());
				break;
			case To:
				parser = new Rfc2047Parser(fieldBody);
				parseAddressees(1, parser.decode());
				break;
			default:
				break;
		}

		if (logger.isFinestLoggable) { 
			logger.finest("[POP]" + fieldName + ": " + fieldBody);
		}
		
	}

	// Splits a comma separated address list, honouring quotes and backslash escapes.
	// A comma inside an address enclosed in <> is not recognized and splits the address.
	private void parseAddressees(final int type, final String val) throws MessageParseException, ActiveRecordException {		
		int addrStart = 0, addrEnd;
		boolean eatCommasThisRound;
		final int valCharLen = val.length();

		while (addrStart >= 0) {
			addrEnd = addrStart;
			boolean inQuote = false;
			boolean skipNext = false;
			char ch = '\0';
			eatCommasThisRound = false;
			for(; addrEnd < valCharLen; addrEnd++) {
				ch = val.charAt(addrEnd);
				// The character after a backslash is taken literally, so an escaped quote or comma
				// neither toggles quoting nor splits.
				if (skipNext) {
					skipNext = false;
					continue;
				}
				// backslashed char?
				if (ch == '\\') {
					skipNext = true;
					continue;
				}
				// are we in a quoted string?
				if (inQuote) {
					if (ch == '"') {
						inQuote = false;
						continue;
					}
				} else if (ch == '"') {
					inQuote = true;
					continue;
				}
				// Not in a string - get the next token
				if (!inQuote && ch==',') {
					eatCommasThisRound = true;
					break;
				}
			}
			// Ok, should have a valid address here, so try fishing out a name & email address.
			final String addr = val.substring(addrStart, addrEnd);
			
			Recipient recipient;
			final int lt = addr.indexOf('<');
			// With no angle bracket, the whole item serves as both name and address.
			if (lt < 0) {
				// no angles, maybe no name
				recipient = new EmailRecipient(type, addr, addr);
			} else if (lt == 0) {
				// no name, the rest is address in email form, remove the < and >
				recipient = new EmailRecipient(type, addr.substring(1, addr.length()-1), addr.substring(1, addr.length()-1));
			} else {
				// General case is name <email>
				String email;
			    // The search for '>' starts at '<', so an earlier '>' is ignored.
			    final int gt = addr.indexOf('>', lt);
			    if (gt < 0) {
			    	// no final angle, illegal address...
			    	throw new MessageParseException("Illegal address: " + addr);
			    } 
				email = addr.substring(lt+1, gt);
				// lt is at least 1 here. Stopping at lt-1 drops the single character before '<',
				// which is normally the separating space.
				String name = addr.substring(0, lt-1);
				
				// trim quotes if present
				int quot = name.indexOf('"');
				// Takes the text between the first quote and the next unescaped quote. Indexing
				// into addr works because name is a prefix of addr, and any backslashes inside are
				// kept.
				if (quot >= 0) {
					boolean qskip = false;
					final int qlen = name.length();
					for (int i=quot+1; i<qlen; i++) {
						ch = name.charAt(i);
						if (qskip) {
							qskip = false;
						} else if (ch == '\\') {
							qskip = true;
						} else if (ch == '"') {
							name = addr.substring(quot+1, i);
							break;
						}
					}
				}
				recipient = new EmailRecipient(type, name, email);
			}
			
			msg.addAddress(recipient);
			
			// sender
			if (type == 0) {
				final String displayName = recipient.getDisplayName();
				if (!displayName.equals("")) {
					msg.setDisplayName(displayName);
				} else {
					msg.setDisplayName((recipient.getAddressString(false)));
				}
			}

			// chew up any commas
			if ( (addrEnd == valCharLen) || !eatCommasThisRound ) {
				break;
			}
            addrStart = addrEnd + 1;
		}
	}

	/* 
	 * e.g.: 'Sun, 11 Apr 2010 11:08:16 -0400'
	 */
	private void parseDate(final String val) throws MessageParseException {
		// A missing date, or the literal text "null", leaves the timestamp untouched.
		if ( (val == null) || ("null".equalsIgnoreCase(val)) ) {
			if (logger.isFineLoggable)
				logger.fine("Date value is null from line: " + lastLine);
			return;
		}
		
		// The first full match wins. Patterns 5 and 6 reuse parseDate3 and parseDate4 because
		// their groups line up with patterns 3 and 4.
		Matcher m = datePattern1.matcher(val.trim());
		if (m.matches()) {
			parseDate1(msg, val, m);
			return;
		}
		m = datePattern2.matcher(val.trim());
		if (m.matches()) {
			parseDate2(msg, val, m);
			return;
		}
		m = datePattern3.matcher(val.trim());
		if (m.matches()) {
			parseDate3(msg, val, m);
			return;
		}
		m = datePattern4.matcher(val.trim());
		if (m.matches()) {
			parseDate4(msg, val, m);
			return;
		}
		m = datePattern5.matcher(val.trim());
		if (m.matches()) {
			parseDate3(msg, val, m);
			return;
		}
		m = datePattern6.matcher(val.trim());
		if (m.matches()) {
			parseDate4(msg, val, m);
			return;
		}
		
		// fall back to fixed formats
		final Locale EnUsLocale = new Locale("en", "US"); 
		SimpleDateFormat formatter;
		// Fallback formats are chosen by where the first '-' or ',' falls. Values shorter than 7
		// characters match none of them and are rejected.
		if (val.length() < 7) {
			throw new MessageParseException("Invalid date: '" + val + "'");
		}
		// Examples: "11-Apr-10 ..." has '-' at index 2, "Apr 1, 2010 ..." has ',' at index 5, and
		// "Apr 11, 2010 ..." has ',' at index 6. Anything else gets the day-month-year layout with
		// a numeric zone.
		if ((val.charAt(1) == '-') || (val.charAt(2) == '-'))
			formatter = new SimpleDateFormat("dd-MMM-yy h:mm:ss a", EnUsLocale);
		else if (val.charAt(5) == '-')
			formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", EnUsLocale);
		else if (val.charAt(5) == ',')
			formatter = new SimpleDateFormat("MMM d, yyyy h:mm:ss a", EnUsLocale);
		else if (val.charAt(6) == ',')
			formatter = new SimpleDateFormat("MMM dd, yyyy h:mm:ss a", EnUsLocale);
		else
			formatter = new SimpleDateFormat("dd MMM yyyy HH:mm:ss Z", EnUsLocale);
		try {
			// Layouts without a Z field are read in the formatter's default time zone. A
			// ParseException is rethrown wrapped as MessageParseException.
			final Date date = formatter.parse(val);
			msg.setTimeStamp(date.getTime());
		} catch (final ParseException pe) {
			throw new MessageParseException(pe);
		}
	}

	/**
	 * The date is whatever follows the last ';'. For example, "from a by b; Sun, 11 Apr 2010
	 * 11:08:16 -0400" yields "Sun, 11 Apr 2010 11:08:16 -0400". A parse failure is only logged, so
	 * a bad Received line never stops header parsing.
	 */
	private void parseReceived(String val) throws MessageParseException {
		if (msg.getTimeStamp() > 0) {
			// a timestamp is already retrieved, that's all we need
			return;
		} 
		
		int dateNdx = val.lastIndexOf(";");
		// A ';' as the last character leaves no date text, so the header is only logged.
		if ( (dateNdx >= 0) && (dateNdx+1 < val.length()) ) {
			String dateStr = val.substring(dateNdx+1, val.length());
			dateStr = dateStr.trim();
			dateStr = dateStr.replaceAll("\r\n", "");
			
			try {
				parseDate(dateStr);
			} catch (final MessageParseException e) {
				logger.warning("Skipping unparseable date in 'Received' header line: " + e);
			}
			
		} else {
			if (logger.isFinestLoggable)
				logger.finest("No date is found in 'Received' header line: " + val);
		}
	}

	// Sun, 10 Oct 10 8:59:10 PDT
	private void parseDate1(final Email msg, final String date, final Matcher m) throws MessageParseException {		
		// The numeric offset in group 7 takes precedence, and the zone letters in group 8 are used
		// only when the offset is empty. With neither present the offset is 0, which means UTC.
		final GregorianCalendar calendar = getParsedCalendar(date, m, true);
		int tzint=0;
		String tz = m.group(7);
		if (tz != null && tz.trim().length() > 0) {
			tzint = getTimezoneFromOffset(tz, date);
		} else {
			String tzID = m.group(8);
			if (tzID != null && tzID.trim().length()>0) {
				tzint = getTimezoneFromID(tzID);
			}
		}
		setMessageTimestamp(msg, calendar, tzint);
		
		if (logger.isFinestLoggable) {
			logger.finest("******(pattern1) " + date + " equals day=" + calendar.get(GregorianCalendar.DATE) + " month=" + calendar.get(GregorianCalendar.MONTH) + " year=" + calendar.get(GregorianCalendar.YEAR) +
			" hour=" + calendar.get(GregorianCalendar.HOUR) +
			" minute=" + calendar.get(GregorianCalendar.MINUTE) +
			" second=" + calendar.get(GregorianCalendar.SECOND) +
			" tz=" + tzint);
		}
	}
	
	// Sun, 11 Apr 2010 11:08:16 -0400
	private void parseDate2(final Email msg, final String date, final Matcher m) throws MessageParseException {
		final GregorianCalendar calendar = getParsedCalendar(date, m, true);
		int tzint=0;
		
		// This is the reverse of parseDate1. Zone letters in group 7 win, and the numeric offset
		// in group 8 is the fallback.
		String tzID = m.group(7);
		if (tzID != null && tzID.trim().length() > 0){
			tzint = getTimezoneFromID(tzID);
		} else {
			//could have a numeric offset instead.
			String tz = m.group(8);
			if (tz != null && tz.trim().length() > 0) {
				tzint = getTimezoneFromOffset(tz, date);
			}
		}
		setMessageTimestamp(msg, calendar, tzint);

		if (logger.isFinestLoggable) {
			logger.finest("******(pattern2) " + date + " equals day=" + calendar.get(GregorianCalendar.DATE) + " month=" + calendar.get(GregorianCalendar.MONTH) + " year=" + calendar.get(GregorianCalendar.YEAR) +
			" hour=" + calendar.get(GregorianCalendar.HOUR) +
			" minute=" + calendar.get(GregorianCalendar.MINUTE) +
			" second=" + calendar.get(GregorianCalendar.SECOND) +
			" tz=" + tzint);
		}
	}
	
	// Sat, 24 Jul 2010 16:29:53 +0000 (UTC)
	private void parseDate3(final Email msg, final String date, final Matcher m) throws MessageParseException {
		final GregorianCalendar calendar = getParsedCalendar(date, m, true);
		int tzint=0;
		String tz = m.group(7);
		if (tz != null && tz.trim().length() > 0) {
			tzint = getTimezoneFromOffset(tz, date);
		}
		setMessageTimestamp(msg, calendar, tzint);
		
		if (logger.isFinestLoggable) {
			logger.finest("******(pattern3) " + date + " equals day=" + calendar.get(GregorianCalendar.DATE) + " month=" + calendar.get(GregorianCalendar.MONTH) + " year=" + calendar.get(GregorianCalendar.YEAR) +
			" hour=" + calendar.get(GregorianCalendar.HOUR) +
			" minute=" + calendar.get(GregorianCalendar.MINUTE) +
			" second=" + calendar.get(GregorianCalendar.SECOND) +
			" tz=" + tzint);
		}
	}

	// Sun, 11 Apr 2010 11:08 -0400
	private void parseDate4(final Email msg, final String date, final Matcher m) throws MessageParseException {
		final GregorianCalendar calendar = getParsedCalendar(date, m, false);
		int tzint=0;
		// In patterns 4 and 6 the offset is group 6, because there is no seconds group.
		String tz = m.group(6);
		if (tz != null && tz.trim().length() > 0) {
			tzint = getTimezoneFromOffset(tz, date);
		}
		setMessageTimestamp(msg, calendar, tzint);
		
		if (logger.isFinestLoggable) {
			logger.finest("******(pattern4) " + date + " equals day=" + calendar.get(GregorianCalendar.DATE) + " month=" + calendar.get(GregorianCalendar.MONTH) + " year=" + calendar.get(GregorianCalendar.YEAR) +
			" hour=" + calendar.get(GregorianCalendar.HOUR) +
			" minute=" + calendar.get(GregorianCalendar.MINUTE) +
			" second=" + calendar.get(GregorianCalendar.SECOND) +
			" tz=" + tzint);
		}
		
	}

	/**
	 * Month is 0-based (Jan = 0), as Calendar expects. Two-digit years follow RFC 5322: 00-49
	 * mean 20xx and 50-99 mean 19xx. Fields not set here, such as milliseconds, keep the current time's
	 * values.
	 */
	private GregorianCalendar getParsedCalendar(final String date, final Matcher m, boolean containsSeconds)
			throws MessageParseException {
		// The digit-only groups cannot make parseInt fail. A 3- or 4-digit year is used as
		// written, and without seconds, group 6 (the offset) is not read and seconds are set to 0.
		final int day = Integer.parseInt(m.group(1));			
		final int month = monthNumber(m.group(2));
		if (month < 0) {
			throw new MessageParseException("Invalid month in date: '" + date + "'");
		}
		final int parsedYear = Integer.parseInt(m.group(3));
		final int year  = (m.group(3).length() != 2) ? parsedYear
				: (parsedYear < 50 ? 2000 + parsedYear : 1900 + parsedYear);
		final int hour  = Integer.parseInt(m.group(4));
		final int minute = Integer.parseInt(m.group(5));
		final int second = !containsSeconds ? 0 : Integer.parseInt(m.group(6));
		
		final GregorianCalendar calendar = new GregorianCalendar();
		calendar.set(year, month, day, hour, minute, second);
		return calendar;
	}
	
	/**
	 * Matching is exact and case-sensitive, so "apr" returns -1, which getParsedCalendar turns
	 * into a MessageParseException.
	 */
	private int monthNumber(String monthString ) {
	    final String[] months = {
	            "Jan", "Feb", "Mar", "Apr", "May", "Jun",
	            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
	        };		
	    for (int j = 0; j < 12; j++) {
	    	if (months[j].equals(monthString)) return j;
	    }
	    return -1;
	}

	private int getTimezoneFromOffset(String tz, final String date) throws MessageParseException {
		if (tz.startsWith("+")) tz = tz.substring(1);
		try {
			// Examples: "-0400" gives -4*60 + 0 = -240. "+0530" gives 5*60 + 30 = 330. "-0530"
			// gives -300 + (-30) = -330, because Java's division and remainder both keep the sign.
			// Text such as "+-" or an empty string throws NumberFormatException.
			final int hhmm=Integer.parseInt(tz);
			final int tzint=(hhmm/100)*60 + hhmm%100; // hours and minutes of the offset, in minutes
			if (logger.isFinestLoggable)
				logger.finest("$$tzint: " + tzint);
			return tzint;
		} catch (NumberFormatException nfe) {
			throw new MessageParseException("Invalid timezone in date '" + date + "'");
		}
	}
	
	private int getTimezoneFromID(final String tzID) {
		final TimeZone tz = TimeZone.getTimeZone(tzID.trim());
		// The raw offset is in milliseconds; dividing by 60000 gives minutes. An ID TimeZone
		// does not know falls back to GMT, giving 0.
		int tzint = tz.getRawOffset()/60000;
		
		// daylight saving zones get their fixed offsets, the raw offset ignores daylight saving time
		if(("PDT".equalsIgnoreCase(tzID))){
			tzint = -7*60;
		}
		else if(("EDT".equalsIgnoreCase(tzID))){
			tzint = -4*60;
		}else if(("CDT".equalsIgnoreCase(tzID))){
			tzint = -5*60;
		}else if(("MDT".equalsIgnoreCase(tzID))){
			tzint = -6*60;
		}
		if (logger.isFinestLoggable) {
			logger.finest("####raw offset: " + tzint);
		}
		return tzint;
	}
	
	/**
	 * After set(), the calendar has not yet computed its time, so the fixed offset given here is
	 * the zone its wall-clock fields are read in. For example, 11:08:16 with tzint -240 becomes
	 * 15:08:16 UTC.
	 */
	private void setMessageTimestamp(Email msg, GregorianCalendar calendar, int tzint) {
		// tzint is in minutes. DateTimeZone.forOffsetMillis accepts less than 24 hours either
		// way, so a larger parsed offset raises IllegalArgumentException.
		DateTimeZone dtz = DateTimeZone.forOffsetMillis(tzint * 60000);
		calendar.setTimeZone(dtz.toTimeZone());
		msg.setTimeStamp(calendar.getTimeInMillis());
	}

}
