package com.belraria.calendar;

import com.google.ical.values.IcalObject;
import com.google.ical.values.RDateList;
import com.google.ical.values.RRule;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * The parse of an iCalendar recurrence block (RRULE/EXRULE and RDATE/EXDATE content lines) that
 * the calendar code asks of RecurrenceIteratorFactory.parseContentLines, which the served
 * google-rfc-2445 release keeps private.
 */
public final class IcalContentLines {

	/**
	 * Unfolding: a line break followed by one space or tab is dropped, joining the continuation to
	 * its line.
	 */
	private static final Pattern FOLD = Pattern.compile("(?:\\r\\n?|\\n)[ \\t]");
	private static final Pattern NEWLINE = Pattern.compile("[\\r\\n]+");
	private static final Pattern RULE = Pattern.compile("^(?:R|EX)RULE[:;]", Pattern.CASE_INSENSITIVE);
	private static final Pattern DATE = Pattern.compile("^(?:R|EX)DATE[:;]", Pattern.CASE_INSENSITIVE);

	private IcalContentLines() {
	}

	/**
	 * One object per line: an RRule for RRULE/EXRULE, an RDateList for RDATE/EXDATE. A bad line
	 * throws when strict, and is left out otherwise.
	 */
	public static IcalObject[] parse(String rdata, TimeZone tzid, boolean strict) throws ParseException {
		String unfolded = FOLD.matcher(rdata).replaceAll("").trim();
		List<IcalObject> out = new ArrayList<IcalObject>();
		// Blank input gives an empty array rather than one failed line.
		if (unfolded.length() == 0) {
			return new IcalObject[0];
		}
		String[] lines = NEWLINE.split(unfolded);
		for (int i = 0; i < lines.length; i++) {
			// Trimmed for matching; an unknown line is still reported untrimmed, with its index as
			// the offset.
			String line = lines[i].trim();
			try {
				if (RULE.matcher(line).lookingAt()) {
					out.add(new RRule(line));
				} else if (DATE.matcher(line).lookingAt()) {
					out.add(new RDateList(line, tzid));
				} else {
					throw new ParseException(lines[i], i);
				}
			} catch (ParseException e) {
				if (strict) {
					throw e;
				}
			} catch (IllegalArgumentException e) {
				if (strict) {
					throw e;
				}
			}
		}
		return out.toArray(new IcalObject[out.size()]);
	}
}
