/*
 * Collects a path/etag status into the caller's list for each response handed to it whose getetag
 * property is present and non-empty.
 */
package com.belraria.pimsync.transports;

import com.belraria.pimsync.data.WebDavSyncStatus;

import java.util.List;
import java.util.Map;

/**
 * Reads the etags of a calendar's events (REPORT reply) into path/etag statuses.
 */
public class YahooCalendarSyncStatusParser extends DavMultistatusHandler {
	private final List<WebDavSyncStatus> statuses;

	public YahooCalendarSyncStatusParser(List<WebDavSyncStatus> statuses) {
		this.statuses = statuses;
	}

	protected void response(String href, Map<String, String> props) {
		String etag = props.get("getetag");
		// Responses with no or empty etag add nothing; the etag is stored exactly as given, quotes
		// included.
		if (etag != null && etag.length() > 0) {
			statuses.add(new WebDavSyncStatus(href, etag));
		}
	}
}
