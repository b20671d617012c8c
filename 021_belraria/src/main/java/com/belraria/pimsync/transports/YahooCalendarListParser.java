package com.belraria.pimsync.transports;

import com.belraria.pim.YahooCalendar;
import com.belraria.pimsync.services.YahooCalendarSyncService;

import java.util.List;
import java.util.Map;

/**
 * Reads the calendars of the account's calendar home (PROPFIND reply): each collection with a ctag
 * becomes a YahooCalendar with its path, display name and ctag.
 */
public class YahooCalendarListParser extends DavMultistatusHandler {
	private final List<YahooCalendar> calendars;

	public YahooCalendarListParser(YahooCalendarSyncService service, List<YahooCalendar> calendars) {
		this.calendars = calendars;
	}

	protected void response(String href, Map<String, String> props) {
		// Responses without a ctag are not taken as calendars.
		String ctag = props.get("getctag");
		if (ctag == null || ctag.length() == 0) {
			return;
		}
		YahooCalendar cal = new YahooCalendar();
		// Normalized to end in "/", e.g. "/cal/home" becomes "/cal/home/".
		cal.webDavPath = href.endsWith("/") ? href : href + "/";
		cal.ctag = ctag;
		String name = props.get("displayname");
		// A missing or empty display name becomes "Calendar".
		cal.setName((name == null || name.length() == 0) ? "Calendar" : name);
		calendars.add(cal);
	}
}
