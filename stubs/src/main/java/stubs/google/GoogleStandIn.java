/*
 * Stand-in for the Google services pimsync talks to: ClientLogin, the Contacts GData feeds (v3) and the
 * Calendar GData feeds (v1). One plain HTTP server on loopback (system property "google.port", default
 * 7491) holding one account (system properties "google.user", default user@gmail.example, and
 * "google.password", default secret) with two contacts and one calendar of two events, in memory:
 *   POST /accounts/ClientLogin                       SID/LSID/Auth lines; 403 Error=BadAuthentication
 *   GET  /m8/feeds/groups/default/full               the "My Contacts" system group
 *   GET  /m8/feeds/contacts/default/full             contacts (updated-min, updated-max, start-index,
 *                                                    max-results, showdeleted), POST adds one (201)
 *   GET|PUT|DELETE /m8/feeds/contacts/default/full/<id>   one contact (If-Match etag on PUT/DELETE)
 *   GET  /calendar/feeds/default/allcalendars/full   the calendar list (alternate link = event feed)
 *   GET  /calendar/feeds/<cal>/private/full          events (start-min or updated-min, start-index,
 *                                                    max-results), POST adds one (201)
 *   PUT|DELETE /calendar/feeds/<cal>/private/full/<id>/<version>   one event (edit URL)
 * Every feed call needs "Authorization: GoogleLogin auth=<token from ClientLogin>".
 * Point pimsync at it with -Dgoogle.clientlogin.url=http://127.0.0.1:7491/accounts/ClientLogin
 * -Dgoogle.contacts.url=http://127.0.0.1:7491/m8/feeds/contacts/ -Dgoogle.groups.url=http://127.0.0.1:7491/m8/feeds/groups/
 * -Dgoogle.calendar.url=http://127.0.0.1:7491/calendar/feeds/default/allcalendars/full
 */
package stubs.google;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every request reaches one synchronized handler. It applies X-HTTP-Method-Override, lets
 * ClientLogin through, checks the single stored token and routes by path prefix. Contacts and
 * events share one id counter and live in insertion-ordered maps. A delete only marks an entry, so
 * the feeds can still list it.
 */
public class GoogleStandIn {
	public static final int DEFAULT_PORT = 7491;
	static final String ATOM = "http://www.w3.org/2005/Atom";
	static final String GD = "http://schemas.google.com/g/2005";
	static final String GROUP_ID_PATH = "/m8/feeds/groups/default/base/6";

	/** A contact as the feed shows it. */
	public static class GContact {
		public String id;
		public int version = 1;
		public long updated;
		public String title = "";
		public String notes;
		public final List<String> emails = new ArrayList<String>();
		public final List<String> phones = new ArrayList<String>();
		public boolean deleted;
	}

	/** An event of the one calendar. */
	public static class GEvent {
		public String id;
		public int version = 1;
		public long updated;
		public String title = "";
		public String content = "";
		public String where = "";
		public String start;
		public String end;
		public boolean cancelled;
	}

	private final HttpServer server;
	private final String base;
	private final String user;
	private final String password;
	private String token = null;
	public final Map<String, GContact> contacts = new LinkedHashMap<String, GContact>();
	public final Map<String, GEvent> events = new LinkedHashMap<String, GEvent>();
	private int nextId = 1;

	public GoogleStandIn(int port, String user, String password) throws IOException {
		this.user = user;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		long now = System.currentTimeMillis();
		addContact("Alice Example", "alice@example.com", "555-0101", now - 3600000);
		addContact("Bob Example", "bob@example.com", "555-0102", now - 3600000);
		addEvent("Team meeting", "Room 1", now + 24 * 3600000L, now + 25 * 3600000L, now - 3600000);
		addEvent("Dentist", "Main St", now + 48 * 3600000L, now + 49 * 3600000L, now - 3600000);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized GContact addContact(String title, String email, String phone, long updated) {
		GContact c = new GContact();
		c.id = Integer.toString(nextId++);
		c.title = title;
		if (email != null) c.emails.add(email);
		if (phone != null) c.phones.add(phone);
		c.updated = updated;
		contacts.put(c.id, c);
		return c;
	}

	private synchronized GEvent addEvent(String title, String where, long start, long end, long updated) {
		GEvent e = new GEvent();
		e.id = "e" + (nextId++);
		e.title = title;
		e.where = where;
		e.start = iso(start);
		e.end = iso(end);
		e.updated = updated;
		events.put(e.id, e);
		return e;
	}

	static String iso(long t) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(t));
	}

	static long parseIso(String s) {
		return org.joda.time.DateTime.parse(s).getMillis();
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String method = ex.getRequestMethod();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
			if (override != null) {
				method = override;
			}
			if (path.equals("/accounts/ClientLogin")) {
				login(ex);
				return;
			}
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (token == null || auth == null || !auth.equals("GoogleLogin auth=" + token)) {
				reply(ex, 401, "text/plain", "Token invalid");
				return;
			}
			if (path.startsWith("/m8/feeds/groups/")) {
				groups(ex);
			} else if (path.startsWith("/m8/feeds/contacts/default/full")) {
				String id = path.length() > "/m8/feeds/contacts/default/full/".length() ? path.substring("/m8/feeds/contacts/default/full/".length()) : null;
				contactsCall(ex, method, id, q);
			} else if (path.startsWith("/m8/feeds/photos/")) {
				reply(ex, 404, "text/plain", "No photo");
			} else if (path.equals("/calendar/feeds/default/allcalendars/full")) {
				calendars(ex);
			} else if (path.startsWith("/calendar/feeds/work/private/full")) {
				String rest = path.substring("/calendar/feeds/work/private/full".length());
				eventsCall(ex, method, rest.length() > 1 ? rest.substring(1).split("/")[0] : null, q);
			} else {
				reply(ex, 404, "text/plain", "Not found");
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	private void login(HttpExchange ex) throws IOException {
		Map<String, String> form = query(new String(body(ex), "UTF-8"));
		if (user.equals(form.get("Email")) && password.equals(form.get("Passwd"))) {
			if (token == null) {
				token = UUID.randomUUID().toString().replace("-", "");
			}
			reply(ex, 200, "text/plain", "SID=sid" + token + "\nLSID=lsid" + token + "\nAuth=" + token + "\n");
		} else {
			reply(ex, 403, "text/plain", "Error=BadAuthentication\n");
		}
	}

	private void groups(HttpExchange ex) throws IOException {
		StringBuilder sb = feedStart("Groups", 1, 1, 25, System.currentTimeMillis());
		sb.append("<entry gd:etag='\"g1\"'><id>").append(base).append(GROUP_ID_PATH).append("</id>")
				.append("<updated>").append(iso(0)).append("</updated>")
				.append("<category scheme='http://schemas.google.com/g/2005#kind' term='http://schemas.google.com/contact/2008#group'/>")
				.append("<title>System Group: My Contacts</title>")
				.append("<gContact:systemGroup id='Contacts'/></entry></feed>");
		reply(ex, 200, "application/atom+xml; charset=UTF-8", sb.toString());
	}

	private void contactsCall(HttpExchange ex, String method, String id, Map<String, String> q) throws Exception {
		if (id == null && method.equals("GET")) {
			// The only query parameters read are updated-min, updated-max, start-index,
			// max-results and showdeleted. Others that the real Contacts API accepts, such as q,
			// orderby or group, are silently ignored.
			long min = q.containsKey("updated-min") ? parseIso(q.get("updated-min")) : Long.MIN_VALUE;
			long max = q.containsKey("updated-max") ? parseIso(q.get("updated-max")) : Long.MAX_VALUE;
			boolean showDeleted = "true".equals(q.get("showdeleted"));
			List<GContact> match = new ArrayList<GContact>();
			for (GContact c : contacts.values()) {
				if (c.updated >= min && c.updated < max && (showDeleted || !c.deleted)) {
					match.add(c);
				}
			}
			int start = q.containsKey("start-index") ? Integer.parseInt(q.get("start-index")) : 1;
			int count = q.containsKey("max-results") ? Integer.parseInt(q.get("max-results")) : 25;
			StringBuilder sb = feedStart("Contacts", match.size(), start, count, System.currentTimeMillis());
			for (int i = start - 1; i < match.size() && i < start - 1 + count; i++) {
				contactXml(sb, match.get(i));
			}
			sb.append("</feed>");
			reply(ex, 200, "application/atom+xml; charset=UTF-8", sb.toString());
			return;
		}
		if (id == null && method.equals("POST")) {
			GContact c = addContact("", null, null, System.currentTimeMillis());
			readContact(body(ex), c);
			replyEntry(ex, 201, c);
			return;
		}
		GContact c = (id == null) ? null : contacts.get(id);
		if (c == null || c.deleted) {
			reply(ex, 404, "text/plain", "Contact not found");
			return;
		}
		String ifMatch = ex.getRequestHeaders().getFirst("If-Match");
		if (!method.equals("GET") && ifMatch != null && !ifMatch.equals("*") && !ifMatch.equals(etag(c))) {
			reply(ex, 412, "text/plain", "Etags mismatch");
			return;
		}
		if (method.equals("GET")) {
			replyEntry(ex, 200, c);
		} else if (method.equals("PUT")) {
			c.emails.clear();
			c.phones.clear();
			readContact(body(ex), c);
			c.version++;
			c.updated = System.currentTimeMillis();
			replyEntry(ex, 200, c);
		} else if (method.equals("DELETE")) {
			c.deleted = true;
			c.version++;
			c.updated = System.currentTimeMillis();
			reply(ex, 200, "text/plain", "");
		} else {
			reply(ex, 405, "text/plain", "Method not allowed");
		}
	}

	private static String etag(GContact c) {
		return "\"c" + c.id + "v" + c.version + "\"";
	}

	private void replyEntry(HttpExchange ex, int code, GContact c) throws IOException {
		StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>");
		int at = sb.length();
		contactXml(sb, c);
		sb.insert(at + "<entry".length(), " xmlns='" + ATOM + "' xmlns:gd='" + GD + "' xmlns:gContact='http://schemas.google.com/contact/2008'");
		ex.getResponseHeaders().set("ETag", etag(c));
		reply(ex, code, "application/atom+xml; charset=UTF-8", sb.toString());
	}

	private void contactXml(StringBuilder sb, GContact c) {
		String self = base + "/m8/feeds/contacts/default/full/" + c.id;
		sb.append("<entry gd:etag='").append(esc(etag(c))).append("'>");
		sb.append("<id>").append(base).append("/m8/feeds/contacts/default/base/").append(c.id).append("</id>");
		sb.append("<updated>").append(iso(c.updated)).append("</updated>");
		sb.append("<app:edited xmlns:app='http://www.w3.org/2007/app'>").append(iso(c.updated)).append("</app:edited>");
		sb.append("<category scheme='http://schemas.google.com/g/2005#kind' term='http://schemas.google.com/contact/2008#contact'/>");
		sb.append("<title>").append(esc(c.title)).append("</title>");
		if (c.notes != null) {
			sb.append("<content type='text'>").append(esc(c.notes)).append("</content>");
		}
		sb.append("<link rel='http://schemas.google.com/contacts/2008/rel#photo' type='image/*' href='").append(base)
				.append("/m8/feeds/photos/media/default/").append(c.id).append("'/>");
		sb.append("<link rel='self' type='application/atom+xml' href='").append(self).append("'/>");
		sb.append("<link rel='edit' type='application/atom+xml' href='").append(self).append("'/>");
		if (c.deleted) {
			sb.append("<gd:deleted/>");
		}
		for (String e : c.emails) {
			sb.append("<gd:email rel='http://schemas.google.com/g/2005#home' address='").append(esc(e)).append("'/>");
		}
		for (String p : c.phones) {
			sb.append("<gd:phoneNumber rel='http://schemas.google.com/g/2005#mobile'>").append(esc(p)).append("</gd:phoneNumber>");
		}
		sb.append("<gContact:groupMembershipInfo deleted='false' href='").append(base).append(GROUP_ID_PATH).append("'/>");
		sb.append("</entry>");
	}

	private static void readContact(byte[] xml, GContact c) throws Exception {
		Element entry = parse(xml);
		c.title = text(entry, ATOM, "title");
		String content = text(entry, ATOM, "content");
		c.notes = (content.length() == 0) ? null : content;
		NodeList emails = entry.getElementsByTagNameNS(GD, "email");
		for (int i = 0; i < emails.getLength(); i++) {
			c.emails.add(((Element) emails.item(i)).getAttribute("address"));
		}
		NodeList phones = entry.getElementsByTagNameNS(GD, "phoneNumber");
		for (int i = 0; i < phones.getLength(); i++) {
			c.phones.add(phones.item(i).getTextContent().trim());
		}
	}

	private void calendars(HttpExchange ex) throws IOException {
		StringBuilder sb = feedStart("Calendars", 1, 1, 25, System.currentTimeMillis());
		sb.append("<entry><id>").append(base).append("/calendar/feeds/default/allcalendars/full/work</id>")
				.append("<updated>").append(iso(0)).append("</updated><title type='text'>Work</title>")
				.append("<link rel='alternate' type='application/atom+xml' href='").append(base).append("/calendar/feeds/work/private/full'/>")
				.append("<gCal:color value='#2952A3'/></entry></feed>");
		reply(ex, 200, "application/atom+xml; charset=UTF-8", sb.toString());
	}

	private void eventsCall(HttpExchange ex, String method, String id, Map<String, String> q) throws Exception {
		if (id == null && method.equals("GET")) {
			List<GEvent> match = new ArrayList<GEvent>();
			for (GEvent e : events.values()) {
				// When start-min is present, updated-min, updated-max and start-max are not
				// applied at all, and cancelled events are dropped. The real Calendar API combines
				// these filters.
				if (q.containsKey("start-min")) {
					if (!e.cancelled && parseIso(e.end) >= parseIso(q.get("start-min"))) match.add(e);
				} else {
					long min = q.containsKey("updated-min") ? parseIso(q.get("updated-min")) : Long.MIN_VALUE;
					long max = q.containsKey("updated-max") ? parseIso(q.get("updated-max")) : Long.MAX_VALUE;
					if (e.updated >= min && e.updated < max) match.add(e);
				}
			}
			int start = q.containsKey("start-index") ? Integer.parseInt(q.get("start-index")) : 1;
			int count = q.containsKey("max-results") ? Integer.parseInt(q.get("max-results")) : 25;
			StringBuilder sb = feedStart("Work", match.size(), start, count, System.currentTimeMillis());
			for (int i = start - 1; i < match.size() && i < start - 1 + count; i++) {
				eventXml(sb, match.get(i));
			}
			sb.append("</feed>");
			reply(ex, 200, "application/atom+xml; charset=UTF-8", sb.toString());
			return;
		}
		if (id == null && method.equals("POST")) {
			GEvent e = addEvent("", "", 0, 0, System.currentTimeMillis());
			readEvent(body(ex), e);
			replyEvent(ex, 201, e);
			return;
		}
		GEvent e = (id == null) ? null : events.get(id);
		if (e == null || e.cancelled) {
			reply(ex, 404, "text/plain", "Event not found");
			return;
		}
		// PUT and DELETE neither check If-Match nor compare the version segment of the edit URL,
		// so a stale edit URL still succeeds. The real Calendar GData service rejects an outdated
		// version with 409 Conflict.
		if (method.equals("PUT")) {
			readEvent(body(ex), e);
			e.version++;
			e.updated = System.currentTimeMillis();
			replyEvent(ex, 200, e);
		} else if (method.equals("DELETE")) {
			e.cancelled = true;
			e.version++;
			e.updated = System.currentTimeMillis();
			reply(ex, 200, "text/plain", "");
		} else {
			reply(ex, 405, "text/plain", "Method not allowed");
		}
	}

	private void replyEvent(HttpExchange ex, int code, GEvent e) throws IOException {
		StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>");
		int at = sb.length();
		eventXml(sb, e);
		sb.insert(at + "<entry".length(), " xmlns='" + ATOM + "' xmlns:gd='" + GD + "'");
		reply(ex, code, "application/atom+xml; charset=UTF-8", sb.toString());
	}

	private void eventXml(StringBuilder sb, GEvent e) {
		sb.append("<entry>");
		sb.append("<id>").append(base).append("/calendar/feeds/work/private/full/").append(e.id).append("</id>");
		sb.append("<updated>").append(iso(e.updated)).append("</updated>");
		sb.append("<title type='text'>").append(esc(e.title)).append("</title>");
		sb.append("<content type='text'>").append(esc(e.content)).append("</content>");
		sb.append("<link rel='edit' type='application/atom+xml' href='").append(base).append("/calendar/feeds/work/private/full/")
				.append(e.id).append("/").append(e.version).append("'/>");
		sb.append("<gd:eventStatus value='http://schemas.google.com/g/2005#event.").append(e.cancelled ? "canceled" : "confirmed").append("'/>");
		sb.append("<gd:where valueString='").append(esc(e.where)).append("'/>");
		sb.append("<gd:when startTime='").append(e.start).append("' endTime='").append(e.end).append("'/>");
		sb.append("</entry>");
	}

	private static void readEvent(byte[] xml, GEvent e) throws Exception {
		Element entry = parse(xml);
		e.title = text(entry, ATOM, "title");
		e.content = text(entry, ATOM, "content");
		NodeList where = entry.getElementsByTagNameNS(GD, "where");
		e.where = (where.getLength() > 0) ? ((Element) where.item(0)).getAttribute("valueString") : "";
		NodeList when = entry.getElementsByTagNameNS(GD, "when");
		if (when.getLength() > 0) {
			e.start = ((Element) when.item(0)).getAttribute("startTime");
			e.end = ((Element) when.item(0)).getAttribute("endTime");
		}
	}

	private StringBuilder feedStart(String title, int total, int start, int count, long updated) {
		StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>");
		sb.append("<feed xmlns='").append(ATOM).append("' xmlns:openSearch='http://a9.com/-/spec/opensearch/1.1/'")
				.append(" xmlns:gContact='http://schemas.google.com/contact/2008' xmlns:gd='").append(GD).append("'")
				.append(" xmlns:gCal='http://schemas.google.com/gCal/2005' gd:etag='W/\"f").append(updated).append("\"'>");
		sb.append("<id>").append(esc(user)).append("</id><updated>").append(iso(updated)).append("</updated>");
		sb.append("<title>").append(esc(title)).append("</title>");
		sb.append("<gCal:timezone value='UTC'/>");
		sb.append("<openSearch:totalResults>").append(total).append("</openSearch:totalResults>");
		sb.append("<openSearch:startIndex>").append(start).append("</openSearch:startIndex>");
		sb.append("<openSearch:itemsPerPage>").append(count).append("</openSearch:itemsPerPage>");
		return sb;
	}

	private static Element parse(byte[] xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document d = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		return d.getDocumentElement();
	}

	private static String text(Element parent, String ns, String name) {
		NodeList l = parent.getElementsByTagNameNS(ns, name);
		return (l.getLength() > 0) ? l.item(0).getTextContent() : "";
	}

	static String esc(String s) {
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}

	static byte[] body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) != -1) out.write(b, 0, n);
		return out.toByteArray();
	}

	static Map<String, String> query(String raw) throws IOException {
		Map<String, String> m = new HashMap<String, String>();
		if (raw == null) return m;
		for (String pair : raw.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) m.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		return m;
	}

	static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
		byte[] data = text.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(data);
			out.close();
		}
		ex.close();
	}

	public static void main(String[] args) throws IOException {
		GoogleStandIn s = new GoogleStandIn(Integer.getInteger("google.port", DEFAULT_PORT),
				System.getProperty("google.user", "user@gmail.example"), System.getProperty("google.password", "secret"));
		System.out.println("Google stand-in on " + s.base);
	}
}
