package com.belraria.pimsync.transports;

import com.belraria.oasis.util.ServiceLogger;
import com.belraria.pim.LoginException;
import com.belraria.pimsync.net.HTTPClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The CalDAV requests of the Yahoo calendar engine: PROPFIND, REPORT (calendar-query and
 * calendar-multiget), PUT and DELETE. Each takes the URL, an Authorization header value (or null)
 * and the Cookie header value (or null). A 401 or 403 reply is a LoginException, so the caller can
 * get new credentials and retry; other errors are IOExceptions.
 */
public class CalDavTransport {
	private static final ServiceLogger logger = new ServiceLogger(CalDavTransport.class.getName());

	private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

	public static InputStream propFind(URL url, String authorization, String cookies, String depth, String props) throws IOException, LoginException {
		// The props, filter and hrefs fragments are inserted unescaped, so callers must pass
		// well-formed XML.
		String body = XML_HEADER + "<D:propfind xmlns:D=\"DAV:\"><D:prop>" + props + "</D:prop></D:propfind>";
		return request("PROPFIND", url, authorization, cookies, depth, body, "application/xml; charset=utf-8", null).body;
	}

	public static InputStream reportWithFilter(URL url, String authorization, String cookies, String depth, String props, String filter) throws IOException, LoginException {
		String body = XML_HEADER + "<C:calendar-query xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\">"
				+ "<D:prop>" + props + "</D:prop><C:filter>" + filter + "</C:filter></C:calendar-query>";
		return request("REPORT", url, authorization, cookies, depth, body, "application/xml; charset=utf-8", null).body;
	}

	/**
	 * The etag and iCalendar data of the events named by hrefs ("<D:href>..</D:href>" elements).
	 */
	public static InputStream getEvents(URL url, String authorization, String cookies, String depth, String hrefs) throws IOException, LoginException {
		String body = XML_HEADER + "<C:calendar-multiget xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\">"
				+ "<D:prop><D:getetag/><C:calendar-data/></D:prop>" + hrefs + "</C:calendar-multiget>";
		return request("REPORT", url, authorization, cookies, depth, body, "application/xml; charset=utf-8", null).body;
	}

	/** Creates the event resource; returns its new etag. */
	public static String postNewEvent(URL url, String authorization, String cookies, String ical) throws IOException, LoginException {
		// With If-None-Match "*", the PUT only creates. If the resource already exists, the server
		// refuses, and that non-2xx reply becomes an IOException.
		return request("PUT", url, authorization, cookies, null, ical, "text/calendar; charset=utf-8", "*").etag;
	}

	/** Replaces the event resource; returns its new etag. */
	public static String postUpdateEvent(URL url, String authorization, String cookies, String ical) throws IOException, LoginException {
		return request("PUT", url, authorization, cookies, null, ical, "text/calendar; charset=utf-8", null).etag;
	}

	/** Deletes the event resource; returns the status line of the reply. */
	public static String deleteEvent(URL url, String authorization, String cookies) throws IOException, LoginException {
		Reply r = request("DELETE", url, authorization, cookies, null, null, null, null);
		// The code as text, for example "204". Any non-2xx reply has already thrown.
		return Integer.toString(r.code);
	}

	private static class Reply {
		int code;
		String message;
		String etag;
		InputStream body;
	}

	private static Reply request(String method, URL url, String authorization, String cookies, String depth, String body,
			String contentType, String ifNoneMatch) throws IOException, LoginException {
		HTTPClient client;
		// Content-Type is sent only with a body. DELETE sends neither.
		if (body != null) {
			client = new HTTPClient(url, body.getBytes("UTF-8"));
			client.AddRequestHeader(HTTPClient.kContentTypeHeader, contentType);
		} else {
			client = new HTTPClient(url);
		}
		client.SetMethod(method);
		if (authorization != null) {
			client.AddRequestHeader(HTTPClient.kAuthorizationHeader, authorization);
		}
		if (cookies != null) {
			client.AddRequestHeader(HTTPClient.kCookieHeader, cookies);
		}
		// Depth is sent only by PROPFIND and REPORT. PUT and DELETE pass null.
		if (depth != null) {
			client.AddRequestHeader("Depth", depth);
		}
		if (ifNoneMatch != null) {
			client.AddRequestHeader("If-None-Match", ifNoneMatch);
		}
		Reply r = new Reply();
		try {
			r.code = client.SendRequest();
			// The ETag is read before Close. It is null when the reply has none.
			r.etag = client.GetResponseHeader("ETag");
			String text = client.GetResultString();
			r.message = (text == null) ? "" : text;
		} finally {
			client.Close(false);
		}
		// This is checked before the 2xx test, so refused credentials surface as LoginException
		// rather than IOException.
		if (r.code == HTTPClient.kResultUnauthorized || r.code == HTTPClient.kResultForbidden) {
			logger.warning("CalDAV " + method + " refused: " + r.code);
			throw new LoginException();
		}
		// Any 2xx passes, including 207 multistatus replies to PROPFIND and REPORT.
		if (r.code < 200 || r.code >= 300) {
			throw new IOException("CalDAV " + method + " failed: " + r.code);
		}
		// The stream is rebuilt from text read before Close, so it outlives the closed connection.
		// A null text gives an empty stream.
		r.body = new ByteArrayInputStream(r.message.getBytes("UTF-8"));
		return r;
	}
}
