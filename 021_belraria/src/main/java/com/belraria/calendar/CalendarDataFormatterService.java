/*
 * Turns event times, repeat frequencies and alarm periods from service message payloads into
 * localized display strings, and answers each message with a small JSON text. Every pattern and
 * word is read from one shared static resource bundle. localeChange replaces that bundle, and
 * getStringForLocale loads it with the default locale if nothing has set it yet. The static
 * calendarService is set by the constructor and is used only to log that lazy load, so an instance
 * must exist before a static method runs with no bundle loaded.
 */
package com.belraria.calendar;

import com.belraria.luna.LSException;
import com.belraria.luna.service.ServiceMessage;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class CalendarDataFormatterService {
	
	static final String RESULT_KEY = "\"success\":";
	static final int min_alert_value = 60;
	public static ResourceBundle resources = null;
	/**
	 * Cleared on each successful locale change.
	 */
	static PeriodFormatter formatter = null;
	private static CalendarService calendarService = null;
	
	public CalendarDataFormatterService(CalendarService cal) {
		calendarService = cal;
	}
	
	/**
	 * A null or absent "locale" selects the JVM default locale. Otherwise both languageCode and
	 * countryCode are required, and getString throws JSONException if either is missing. If the
	 * bundle is not found, the previous bundle and formatter stay in place and only an error line
	 * is printed.
	 */
	public void localeChange(ServiceMessage msg) throws JSONException {
		JSONObject localeinfoJSON = msg.getJSONPayload();
		Locale locale;
		if(localeinfoJSON.isNull("locale")) {
			// use default locale
			locale = Locale.getDefault();
		} else {
			JSONObject loc = localeinfoJSON.getJSONObject("locale");
			String language = loc.getString("languageCode");
			String country = loc.getString("countryCode");
			
			locale = new Locale(language, country);
		}
		
		// Load the localized resource bundle
		try {
			resources = ResourceBundle.getBundle("com.belraria.calendar.LocalizationResources", locale);
			formatter = null; //  flush this so we get new one
		} catch (MissingResourceException mre) {
			System.err.println("properties file not found");
		}
	}
	
	/**
	 * Loads the bundle lazily in the default locale when none is set. ResourceBundle.getString
	 * throws MissingResourceException for a key the bundle lacks.
	 */
	private static String getStringForLocale(String wordToTranslate) {
		if(resources == null) {
			calendarService.doLog("Resource bundle not loaded while trying to get a string. Using current default locale!");
			resources = ResourceBundle.getBundle("com.belraria.calendar.LocalizationResources", Locale.getDefault());
		}
		return resources.getString(wordToTranslate);
	}


	/**
	 * Reads start and end as epoch millis, the allDay flag, and an optional timeformat that
	 * defaults to "HH12". Any other timeformat value selects the 24-hour patterns. Four branches,
	 * set by same day versus multi day and all-day versus timed, pick the patterns and the
	 * response type.
	 */
	public static void formatEventInfo(ServiceMessage msg) throws JSONException, LSException {
		JSONObject obj = msg.getJSONPayload();
		
		// build params
		String timeformat = "HH12";
		long utcStart = obj.getLong("start");
		long utcEnd = obj.getLong("end");
		boolean isAllDay = obj.getBoolean("allDay");
		if(obj.has("timeformat")) {
			timeformat = obj.getString("timeformat");
		}
		
		// Only the date fields are compared, so a 09:00 start and a 17:00 end on the same day give
		// 0 and take the single-day branch.
		DateTimeComparator dtc = DateTimeComparator.getDateOnlyInstance();
		boolean isSameDay = dtc.compare(utcStart, utcEnd) == 0;
		
		String resultStr = null;
		String format = null;
		String [] params = new String[5];
		String type = null;
		
		if(isSameDay) {
			if(isAllDay) {
				DateTimeFormatter fmt = DateTimeFormat.forPattern(getStringForLocale("dateFormat"));
				// This branch alone sets resultStr directly, so it skips the MessageFormat step
				// below.
				resultStr = fmt.print(utcStart);				
				type = "all-day-single";
			} else {
				format = getStringForLocale("eventDurationTimedSingle");
				DateTimeFormatter fmt = DateTimeFormat.forPattern(getStringForLocale("dateFormat"));
				params[0] = fmt.print(utcStart);
				
				if(timeformat.equals("HH12")) {
					fmt = DateTimeFormat.forPattern(getStringForLocale("timeFormat12"));
				} else {
					fmt = DateTimeFormat.forPattern(getStringForLocale("timeFormat24"));
				}			
				params[1] = fmt.print(utcStart);
				params[2] = fmt.print(utcEnd);
				type = "hourly-single";
			}
		} else {
			// type is not set here, so JSONObject.quote(null) writes the response type as an empty
			// string.
			if(isAllDay) {
				DateTimeFormatter fmt = DateTimeFormat.forPattern(getStringForLocale("dateFormat"));
				params[0] = fmt.print(utcStart);
				params[1] = fmt.print(utcEnd);
				format = getStringForLocale("eventDurationMultiple");
			} else {
				format = getStringForLocale("eventDurationMultiple");
				DateTimeFormatter fmt;
				if(timeformat.equals("HH12")) {
					fmt = DateTimeFormat.forPattern(getStringForLocale("dateTimeFormat12"));
				} else {
					fmt = DateTimeFormat.forPattern(getStringForLocale("dateTimeFormat24"));
				}
				params[0] = fmt.print(utcStart);
				params[1] = fmt.print(utcEnd);
				type = "hourly-multi";
			}
		}
	
		// Fills {0}, {1} and {2} of the localized pattern from params. Slots no branch wrote stay
		// null.
		if(resultStr == null) {
			resultStr = MessageFormat.format(format, (Object[])params);
		}
		
		// The values are escaped with JSONObject.quote, but the keys are written bare.
		msg.respond("{type:" + JSONObject.quote(type) + ",value:" + JSONObject.quote(resultStr) + "}");
	}
	
	/**
	 * Equal start and end on a timed event gives validNoDurationEvent, and an end before the start
	 * gives invalidEvent. Everything else, including equal all-day times, is formatted as a
	 * period. getStringForLocale("validEvent") runs before resources is handed to
	 * CalendarPeriodFormatter, so the bundle is loaded by then.
	 */
	public static void formatEventDuration(ServiceMessage msg) throws JSONException, LSException {
		JSONObject obj = msg.getJSONPayload();
		
		long utcStart = obj.getLong("start");
		long utcEnd = obj.getLong("end");
		boolean isAllDay = obj.getBoolean("allDay");
		
		String resultStr = null;
		if(utcEnd == utcStart && isAllDay == false) {
			resultStr = getStringForLocale("validNoDurationEvent");
		} else if(utcEnd < utcStart) {
			resultStr = getStringForLocale("invalidEvent");
		} else {
			String format = getStringForLocale("validEvent");
			String [] params = new String[1];

			if(isAllDay) {
				// For an end two days after the start, the period is 0 years, 0 months, 2 days,
				// and the step below makes it 3 days. Equal all-day times become 1 day. Once the
				// span reaches a month or more, no day is added.
				Period p = new Period(utcStart, utcEnd, PeriodType.yearMonthDay());
				
				// manually account for last day
				if(p.getMonths() == 0 && p.getYears() == 0) {
					p = p.plusDays(1);
				}
				
				params[0] = CalendarPeriodFormatter.getForLocale(resources, p);
			} else {
				Period p = new Period(utcStart, utcEnd, PeriodType.yearMonthDayTime());
				params[0] = CalendarPeriodFormatter.getForLocale(resources, p);
			}
		
			if(resultStr == null) {
				resultStr = MessageFormat.format(format, (Object[])params);
			}
		}
		
		// Unlike the other responses, this key is quoted: {"success":"..."}.
		msg.respond("{\"" +
						"success"+
					"\":" + 
						JSONObject.quote(resultStr) +
					"}");
	}
	
	/**
	 * Maps each frequency in "list" to its text and keeps the input order. Items are quoted and
	 * joined with ", ", so an empty list answers {list:[]}.
	 */
	public static void formatRepeatStrings(ServiceMessage msg) throws JSONException, LSException {
		JSONObject obj = msg.getJSONPayload();
		
		JSONArray arr = obj.getJSONArray("list");
		long utcStart = obj.getLong("start");
		DateTime dt = new DateTime(utcStart);
		String resultStr = "";

		for(int i=0;i<arr.length(); i++) {
			String freq = arr.getString(i);
			String itemStr = formatRepeatInfo(dt, freq);
			if(resultStr.length() > 0) { resultStr += ", "; }
			resultStr += JSONObject.quote(itemStr);
		}		
		
		msg.respond("{list:[" + resultStr + "]}");
	}
	
	/**
	 * The four known names map to repeatString0 to repeatString3. Any other string falls back to
	 * repeatString41.
	 */
	public static String formatRepeatInfo(DateTime dt, String freq) {
		String resultStr;
		if(freq.equals("never")) {
			resultStr = getStringForLocale("repeatString0");
		} else if(freq.equals("daily")) {
			resultStr = getStringForLocale("repeatString1");
		} else if(freq.equals("weekday")) {
			resultStr = getStringForLocale("repeatString2");
		} else if(freq.equals("weekly")) {
			resultStr = getStringForLocale("repeatString3");
		} else {
			resultStr = getStringForLocale("repeatString41");
		}
		
		return resultStr;
	}
	
	/**
	 * Each list item is either "none" (in any letter case) or an ISO-8601 period string. Each item
	 * becomes one quoted, localized text in the response list.
	 */
	public static void formatAlarmStrings(ServiceMessage msg) throws JSONException, LSException {
		JSONObject obj = msg.getJSONPayload();

		String resultStr = "";
		JSONArray arr = obj.getJSONArray("list");

		for(int i=0;i<arr.length(); i++) {
			String itemStr;
			String period = arr.getString(i);
			
			// Drop the leading sign and treat a bare minute period (P30M) as a time period (PT30M)
			if(period.startsWith("-")) {
				period = period.substring(1);
			}
			
			if(period.startsWith("P") && !period.startsWith("PT") && period.endsWith("M")) {
				period = "PT" + period.substring(1);
			}
						
			// "none" does not start with "P", so the rewrites above leave it unchanged.
			if(period.equalsIgnoreCase("none")) {
				itemStr = getStringForLocale("noAlarmString");
			} else {
				// Zero length alarm - show "At start"
				String format = getStringForLocale("alarmString0");
				// A worked case: "-P30M" loses its sign and becomes "PT30M", which parses as 30
				// minutes rather than 30 months.
				Period p = new Period(period);
				// Joda's toStandardSeconds throws if the period has years or months, so only day
				// and time fields are expected here.
				if(p.toStandardSeconds().getSeconds() == 0) {
					itemStr = getStringForLocale("atStartTime");
				} else {
					// Normalizing carries overflow into larger fields, so PT90M becomes 1 hour 30
					// minutes before formatting.
					Period formattedp = p.normalizedStandard(PeriodType.yearMonthDayTime());
					itemStr = CalendarPeriodFormatter.getForLocale(resources, formattedp);
					itemStr = MessageFormat.format(format, itemStr);
				}
			}
			if(resultStr.length() > 0) { resultStr += ", "; }
			resultStr += JSONObject.quote(itemStr);
		}
		msg.respond("{list:[" + resultStr + "]}");
	}
}
