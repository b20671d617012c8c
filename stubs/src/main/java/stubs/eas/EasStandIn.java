/*
 * Runs an ActiveSync server on loopback for one user with Basic authentication. Each WBXML request
 * body is decoded into a Node tree and each reply is written with Wbxml, which turns a tag into
 * its index in the shared tag table plus 5. Callers fill the eight fixed folders through the add
 * methods. Sync sends each collection's items once, recording their server ids in delivered, and
 * add wakes any Ping waiting on the same monitor. A command it does not handle gets an empty 200
 * answer.
 */
package stubs.eas;

import com.belraria.mail.eas.EASWbxml;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.kxml2.wap.WbxmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stands in for a Microsoft Exchange ActiveSync server (the platform's corporate mail, calendar,
 * contacts and tasks server). A plain HTTP server on loopback that answers
 * POST /Microsoft-Server-ActiveSync?Cmd=... with WBXML (the MS-ASWBXML code pages of
 * com.belraria.mail.eas.EASWbxml): OPTIONS, Provision, FolderSync, Sync (items added on the
 * server are sent once per collection), SendMail/SmartReply/SmartForward (kept in sentMail, and
 * with SaveInSent=T a copy in Sent Items),
 * Search (GAL), MeetingResponse (kept in meetingResponses), ItemOperations/Fetch and Ping (held
 * open until new items arrive or the heartbeat passes). One user, Basic authentication.
 *
 * Run alone: java -cp ... stubs.eas.EasStandIn <port> <user> <password>
 */
public class EasStandIn {
	static final int AIRSYNC = 0, CONTACTS = 1, EMAIL = 2, CALENDAR = 4, MOVE = 5, FOLDERS = 7, MEETING = 8,
			TASKS = 9, PING = 13, PROVISION = 14, SEARCH = 15, GAL = 16, BASE = 17, ITEMOPS = 20;

	/** One item of a collection: its server id and its fields as (page, tag, value). */
	public static class Item {
		public final String serverId;
		final List<Object[]> fields = new ArrayList<Object[]>();
		String body;

		Item(String serverId) {
			this.serverId = serverId;
		}

		public Item field(int page, String tag, String value) {
			fields.add(new Object[] { page, tag, value });
			return this;
		}
	}

	final String user;
	final String password;
	final HttpServer server;
	final Map<String, List<Item>> collections = new LinkedHashMap<String, List<Item>>();
	final Map<String, Set<String>> delivered = new HashMap<String, Set<String>>();
	final List<String[]> gal = new ArrayList<String[]>();
	public final List<String> sentMail = new ArrayList<String>();
	public final List<String> meetingResponses = new ArrayList<String>();
	public final List<String> commands = new ArrayList<String>();
	int nextId = 1;
	int syncKey = 1;

	public EasStandIn(int port, String user, String password) throws IOException {
		this.user = user;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/Microsoft-Server-ActiveSync", this::handle);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		for (String id : new String[] { "1", "2", "3", "4", "5", "6", "7", "8" })
			collections.put(id, new ArrayList<Item>());
	}

	public EasStandIn start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	static final String[][] FOLDER_LIST = {
		// serverId, parentId, displayName, type
		{ "1", "0", "Inbox", "2" }, { "2", "0", "Drafts", "3" }, { "3", "0", "Deleted Items", "4" },
		{ "4", "0", "Sent Items", "5" }, { "5", "0", "Outbox", "6" }, { "6", "0", "Tasks", "7" },
		{ "7", "0", "Calendar", "8" }, { "8", "0", "Contacts", "9" },
	};

	static String easDate(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	static String compactDate(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	synchronized Item add(String collection, Item item) {
		collections.get(collection).add(item);
		notifyAll();
		return item;
	}

	public Item addMail(String from, String subject, String body) {
		Item i = new Item("1:" + (nextId++));
		i.field(EMAIL, "To", "\"" + user + "\" <" + user + ">").field(EMAIL, "From", from)
				.field(EMAIL, "Subject", subject).field(EMAIL, "DateReceived", easDate(System.currentTimeMillis()))
				.field(EMAIL, "DisplayTo", user).field(EMAIL, "Importance", "1").field(EMAIL, "Read", "0")
				.field(EMAIL, "MessageClass", "IPM.Note");
		i.body = body;
		return add("1", i);
	}

	/** A meeting request mail and its event in the calendar. */
	public Item addMeetingRequest(String organizer, String subject, long start, long end, String location) {
		String uid = "uid-" + nextId;
		Item event = new Item("7:" + (nextId++));
		event.field(CALENDAR, "CalTimeZone", "xP///wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA==")
				.field(CALENDAR, "AllDayEvent", "0").field(CALENDAR, "StartTime", compactDate(start))
				.field(CALENDAR, "EndTime", compactDate(end)).field(CALENDAR, "CalendarSubject", subject)
				.field(CALENDAR, "CalLocation", location).field(CALENDAR, "UID", uid)
				.field(CALENDAR, "Organizer_Email", organizer).field(CALENDAR, "Organizer_Name", organizer)
				.field(CALENDAR, "BusyStatus", "2").field(CALENDAR, "MeetingStatus", "3");
		add("7", event);
		Item i = new Item("1:" + (nextId++));
		i.field(EMAIL, "To", user).field(EMAIL, "From", organizer).field(EMAIL, "Subject", subject)
				.field(EMAIL, "DateReceived", easDate(System.currentTimeMillis())).field(EMAIL, "Read", "0")
				.field(EMAIL, "MessageClass", "IPM.Schedule.Meeting.Request");
		i.fields.add(new Object[] { EMAIL, "MeetingRequest", null });
		i.fields.add(new Object[] { EMAIL, "AllDayEvent", "0" });
		i.fields.add(new Object[] { EMAIL, "StartTime", easDate(start) });
		i.fields.add(new Object[] { EMAIL, "EndTime", easDate(end) });
		i.fields.add(new Object[] { EMAIL, "Location", location });
		i.fields.add(new Object[] { EMAIL, "Organizer", organizer });
		i.fields.add(new Object[] { EMAIL, "GlobalObjId", Base64.getEncoder().encodeToString(uid.getBytes(StandardCharsets.UTF_8)) });
		i.fields.add(new Object[] { EMAIL, "IntDBusyStatus", "2" });
		i.fields.add(new Object[] { EMAIL, "ResponseRequested", "1" });
		i.fields.add(new Object[] { EMAIL, "/MeetingRequest", null });
		i.body = "Meeting: " + subject;
		return add("1", i);
	}

	/** The copy in Sent Items of a mail sent with SaveInSent=T (its MIME text). */
	synchronized Item addSent(byte[] mime) throws Exception {
		jakarta.mail.internet.MimeMessage m = new jakarta.mail.internet.MimeMessage(null, new ByteArrayInputStream(mime));
		Item i = new Item("4:" + (nextId++));
		for (String[] h : new String[][] { { "To", m.getHeader("To", ",") }, { "Subject", m.getSubject() } }) {
			if (h[1] != null) // a field without a value would open a container
				i.field(EMAIL, h[0], h[1]);
		}
		i.field(EMAIL, "From", user).field(EMAIL, "DateReceived", easDate(System.currentTimeMillis())).field(EMAIL, "Read", "1")
				.field(EMAIL, "MessageClass", "IPM.Note");
		String text = text(m);
		i.body = text == null ? "" : text;
		return add("4", i);
	}

	/** The mail's text: its first text/plain or text/html part, null when it has none. */
	private static String text(jakarta.mail.Part p) throws Exception {
		if (p.isMimeType("text/plain") || p.isMimeType("text/html"))
			return String.valueOf(p.getContent());
		if (p.isMimeType("multipart/*")) {
			jakarta.mail.Multipart mp = (jakarta.mail.Multipart) p.getContent();
			for (int k = 0; k < mp.getCount(); k++) {
				String t = text(mp.getBodyPart(k));
				if (t != null)
					return t;
			}
		}
		return null;
	}

	public Item addEvent(String subject, long start, long end, String location) {
		Item i = new Item("7:" + (nextId++));
		i.field(CALENDAR, "AllDayEvent", "0").field(CALENDAR, "StartTime", compactDate(start))
				.field(CALENDAR, "EndTime", compactDate(end)).field(CALENDAR, "CalendarSubject", subject)
				.field(CALENDAR, "CalLocation", location).field(CALENDAR, "UID", "uid-" + i.serverId)
				.field(CALENDAR, "BusyStatus", "2").field(CALENDAR, "MeetingStatus", "0");
		return add("7", i);
	}

	public Item addContact(String first, String last, String email, String mobile) {
		Item i = new Item("8:" + (nextId++));
		i.field(CONTACTS, "FileAs", last + ", " + first).field(CONTACTS, "FirstName", first)
				.field(CONTACTS, "LastName", last).field(CONTACTS, "Email1Address", email)
				.field(CONTACTS, "MobileTelephoneNumber", mobile);
		return add("8", i);
	}

	public Item addTask(String subject, long due) {
		Item i = new Item("6:" + (nextId++));
		i.field(TASKS, "TaskSubject", subject).field(TASKS, "Complete", "0")
				.field(TASKS, "TaskDueDate", easDate(due)).field(TASKS, "TaskUTCDueDate", easDate(due))
				.field(TASKS, "TaskImportance", "1");
		return add("6", i);
	}

	public synchronized void addGalEntry(String displayName, String first, String last, String email, String phone) {
		gal.add(new String[] { displayName, first, last, email, phone });
	}

	// ---------------------------------------------------------------- HTTP

	void handle(HttpExchange ex) throws IOException {
		try {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
			if (!expected.equals(auth)) {
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"eas\"");
				reply(ex, 401, null);
				return;
			}
			if (ex.getRequestMethod().equals("OPTIONS")) {
				ex.getResponseHeaders().add("MS-Server-ActiveSync", "8.1");
				ex.getResponseHeaders().add("MS-ASProtocolVersions", "2.5,12.0,12.1");
				ex.getResponseHeaders().add("MS-ASProtocolCommands",
						"Sync,SendMail,SmartForward,SmartReply,GetAttachment,FolderSync,MoveItems,MeetingResponse,Search,Ping,Provision,ItemOperations");
				reply(ex, 200, null);
				return;
			}
			String cmd = query(ex.getRequestURI().getRawQuery()).get("Cmd");
			byte[] body = ex.getRequestBody().readAllBytes();
			synchronized (this) {
				commands.add(cmd);
			}
			byte[] out;
			// Mail is only recorded here, with a copy put in Sent Items when SaveInSent=T; unlike
			// a real server, it is never delivered to anyone.
			if ("SendMail".equals(cmd) || "SmartReply".equals(cmd) || "SmartForward".equals(cmd)) {
				synchronized (this) {
					sentMail.add(new String(body, StandardCharsets.UTF_8));
				}
				if ("T".equals(query(ex.getRequestURI().getRawQuery()).get("SaveInSent")))
					addSent(body);
				out = null;
			} else {
				Node request = Node.parse(body);
				out = answer(cmd, request);
			}
			reply(ex, 200, out);
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, null);
		}
	}

	static Map<String, String> query(String q) throws IOException {
		Map<String, String> m = new HashMap<String, String>();
		if (q != null) {
			for (String kv : q.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0)
					m.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
			}
		}
		return m;
	}

	static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
		if (body != null)
			ex.getResponseHeaders().add("Content-Type", "application/vnd.ms-sync.wbxml");
		ex.sendResponseHeaders(code, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream os = ex.getResponseBody();
			os.write(body);
			os.close();
		}
		ex.close();
	}

	byte[] answer(String cmd, Node request) throws Exception {
		Wbxml w = new Wbxml();
		if ("Provision".equals(cmd)) {
			w.open(PROVISION, "Provision").text(PROVISION, "Status", "1").open(PROVISION, "Policies").open(PROVISION, "Policy")
					.text(PROVISION, "PolicyType", "MS-EAS-Provisioning-WBXML").text(PROVISION, "Status", "1")
					.text(PROVISION, "PolicyKey", request.find("PolicyKey") == null ? "1001" : "1002");
			if (request.find("PolicyKey") == null) {
				w.open(PROVISION, "Data").open(PROVISION, "EASProvisionDoc").text(PROVISION, "DevicePasswordEnabled", "0")
						.text(PROVISION, "MaxAttachmentSize", "1048576").close().close();
			}
			w.close().close().close();
		} else if ("FolderSync".equals(cmd)) {
			// Only SyncKey 0 gets the folder list; any other key, valid or not, gets no changes
			// and the fixed key F1, where a real server rejects an unknown key.
			boolean initial = "0".equals(request.value("SyncKey"));
			w.open(FOLDERS, "SyncCmd").text(FOLDERS, "Status", "1").text(FOLDERS, "SyncKey", "F1");
			w.open(FOLDERS, "Changes").text(FOLDERS, "Count", initial ? String.valueOf(FOLDER_LIST.length) : "0");
			if (initial) {
				for (String[] f : FOLDER_LIST) {
					w.open(FOLDERS, "Add").text(FOLDERS, "ServerId", f[0]).text(FOLDERS, "ParentId", f[1])
							.text(FOLDERS, "DisplayName", f[2]).text(FOLDERS, "Type", f[3]).close();
				}
			}
			w.close().close();
		} else if ("Sync".equals(cmd)) {
			sync(request, w);
		} else if ("Ping".equals(cmd)) {
			ping(request, w);
		} else if ("Search".equals(cmd)) {
			search(request, w);
		} else if ("MeetingResponse".equals(cmd)) {
			// The response is only recorded and CalendarId is a fixed value; the calendar item is
			// left unchanged, while a real server updates or removes the event.
			Node r = request.find("Request");
			synchronized (this) {
				meetingResponses.add(r.value("RequestId") + " " + r.value("UserResponse"));
				System.out.println("EAS MeetingResponse " + r.value("RequestId") + " " + r.value("UserResponse"));
			}
			w.open(MEETING, "MeetingResponse").open(MEETING, "Result").text(MEETING, "RequestId", r.value("RequestId"))
					.text(MEETING, "Status", "1").text(MEETING, "CalendarId", "7:meeting").close().close();
		} else if ("ItemOperations".equals(cmd)) {
			String id = request.value("ServerId");
			Item item = itemById(id);
			w.open(ITEMOPS, "IO_ItemOperations").text(ITEMOPS, "IO_Status", "1").open(ITEMOPS, "IO_Response")
					.open(ITEMOPS, "IO_Fetch").text(ITEMOPS, "IO_Status", item == null ? "6" : "1");
			if (item != null) {
				w.text(AIRSYNC, "ServerId", id).open(ITEMOPS, "IO_Properties");
				body(w, item);
				w.close();
			}
			w.close().close().close();
		} else if ("MoveItems".equals(cmd)) {
			// Nothing is moved: the item stays in its collection and DstMsgId repeats the source
			// id, where a real server moves the item and gives it a new id in the destination
			// folder.
			w.open(MOVE, "MoveItems").open(MOVE, "Response").text(MOVE, "SrcMsgId", request.value("SrcMsgId"))
					.text(MOVE, "Status", "3").text(MOVE, "DstMsgId", request.value("SrcMsgId")).close().close();
		} else {
			return null;
		}
		return w.bytes();
	}

	synchronized Item itemById(String id) {
		for (List<Item> items : collections.values()) {
			for (Item i : items) {
				if (i.serverId.equals(id))
					return i;
			}
		}
		return null;
	}

	static void body(Wbxml w, Item item) throws IOException {
		String text = item.body == null ? "" : item.body;
		w.open(BASE, "Body").text(BASE, "Type", "1")
				.text(BASE, "EstimatedDataSize", String.valueOf(text.getBytes(StandardCharsets.UTF_8).length))
				.text(BASE, "Data", text).close();
	}

	/**
	 * Client changes sent in the request (Add, Change, Delete) are never read or applied, and only
	 * Add is ever sent back; a real server stores client changes and also sends changes and
	 * deletions.
	 */
	synchronized void sync(Node request, Wbxml w) throws IOException {
		w.open(AIRSYNC, "Sync").open(AIRSYNC, "Collections");
		for (Node c : request.findAll("Collection")) {
			String id = c.value("CollectionId");
			String key = c.value("SyncKey");
			w.open(AIRSYNC, "Collection");
			if (c.value("Class") != null)
				w.text(AIRSYNC, "Class", c.value("Class"));
			// One counter serves every collection and the client's key is never checked, unlike a
			// real server, which answers a stale or unknown key with status 3.
			w.text(AIRSYNC, "SyncKey", String.valueOf(++syncKey)).text(AIRSYNC, "CollectionId", id)
					.text(AIRSYNC, "Status", collections.containsKey(id) ? "1" : "8");
			Node fetch = c.find("Fetch");
			if (fetch != null) {
				Item item = itemById(fetch.value("ServerId"));
				w.open(AIRSYNC, "Responses").open(AIRSYNC, "Fetch").text(AIRSYNC, "ServerId", fetch.value("ServerId"))
						.text(AIRSYNC, "Status", item == null ? "8" : "1");
				if (item != null) {
					w.open(AIRSYNC, "ApplicationData");
					body(w, item);
					w.close();
				}
				w.close().close();
			}
			if (!"0".equals(key) && collections.containsKey(id)) {
				Set<String> sent = delivered.computeIfAbsent(id, k -> new HashSet<String>());
				List<Item> fresh = new ArrayList<Item>();
				for (Item i : collections.get(id)) {
					if (!sent.contains(i.serverId))
						fresh.add(i);
				}
				if (!fresh.isEmpty()) {
					w.open(AIRSYNC, "Commands");
					for (Item i : fresh) {
						sent.add(i.serverId);
						w.open(AIRSYNC, "Add").text(AIRSYNC, "ServerId", i.serverId).open(AIRSYNC, "ApplicationData");
						for (Object[] f : i.fields) {
							String tag = (String) f[1];
							if (tag.startsWith("/"))
								w.close();
							else if (f[2] == null)
								w.open((Integer) f[0], tag);
							else
								w.text((Integer) f[0], tag, (String) f[2]);
						}
						if (i.body != null)
							body(w, i);
						w.close().close();
					}
					w.close();
				}
			}
			w.close();
		}
		w.close().close();
	}

	void ping(Node request, Wbxml w) throws Exception {
		int heartbeat = 30;
		try {
			heartbeat = Integer.parseInt(request.value("HeartbeatInterval"));
		} catch (Exception e) {
			// default
		}
		List<String> changed = new ArrayList<String>();
		// The hold is capped at 30 seconds whatever HeartbeatInterval asks, and a missing or
		// unreadable value also gives 30; a real server holds for the requested interval within
		// its own limits.
		long until = System.currentTimeMillis() + Math.min(heartbeat, 30) * 1000L;
		synchronized (this) {
			while (true) {
				for (Node f : request.findAll("Folder")) {
					String id = f.value("Id");
					Set<String> sent = delivered.computeIfAbsent(id, k -> new HashSet<String>());
					List<Item> items = collections.get(id);
					if (items != null) {
						for (Item i : items) {
							if (!sent.contains(i.serverId) && !changed.contains(id))
								changed.add(id);
						}
					}
				}
				long left = until - System.currentTimeMillis();
				if (!changed.isEmpty() || left <= 0)
					break;
				wait(left);
			}
		}
		w.open(PING, "Ping").text(PING, "Status", changed.isEmpty() ? "1" : "2");
		if (!changed.isEmpty()) {
			w.open(PING, "Folders");
			for (String id : changed)
				w.text(PING, "Folder", id);
			w.close();
		}
		w.close();
	}

	synchronized void search(Node request, Wbxml w) throws IOException {
		String q = request.value("Query");
		List<String[]> hits = new ArrayList<String[]>();
		for (String[] g : gal) {
			for (String v : g) {
				// A hit is any entry with a field that starts with the query, ignoring case, and
				// the request's Range is not read, so every hit comes back in one answer.
				if (q != null && v != null && v.toLowerCase().startsWith(q.toLowerCase())) {
					hits.add(g);
					break;
				}
			}
		}
		w.open(SEARCH, "Search").text(SEARCH, "Status", "1").open(SEARCH, "Response").open(SEARCH, "Store")
				.text(SEARCH, "Status", "1");
		for (String[] g : hits) {
			w.open(SEARCH, "Result").open(SEARCH, "Properties").text(GAL, "GAL_DisplayName", g[0])
					.text(GAL, "GAL_FirstName", g[1]).text(GAL, "GAL_LastName", g[2]).text(GAL, "GAL_EmailAddress", g[3])
					.text(GAL, "GAL_Phone", g[4]).close().close();
		}
		w.text(SEARCH, "Range", hits.isEmpty() ? "0-0" : "0-" + (hits.size() - 1)).text(SEARCH, "Total", String.valueOf(hits.size()));
		w.close().close().close();
	}

	// ---------------------------------------------------------------- WBXML

	/** Writes WBXML with each element on the code page it is named for. */
	static class Wbxml {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		int page = 0;

		Wbxml() {
			out.write(3); // version 1.3
			out.write(1); // unknown public id
			out.write(106); // UTF-8
			out.write(0); // no string table
		}

		int token(int p, String name) {
			String[] tags = EASWbxml.EASTags[p];
			for (int i = 0; i < tags.length; i++) {
				if (tags[i].equals(name))
					return i + 5;
			}
			throw new IllegalArgumentException(name + " is not on page " + p);
		}

		void select(int p) {
			if (p != page) {
				out.write(0);
				out.write(p);
				page = p;
			}
		}

		Wbxml open(int p, String name) {
			int t = token(p, name);
			select(p);
			out.write(t | 0x40);
			return this;
		}

		Wbxml close() {
			out.write(1);
			return this;
		}

		Wbxml text(int p, String name, String value) {
			int t = token(p, name);
			select(p);
			if (value == null || value.isEmpty()) {
				out.write(t);
				return this;
			}
			out.write(t | 0x40);
			out.write(3);
			byte[] b = value.getBytes(StandardCharsets.UTF_8);
			out.write(b, 0, b.length);
			out.write(0);
			out.write(1);
			return this;
		}

		byte[] bytes() {
			return out.toByteArray();
		}
	}

	/** A request as a tree of named elements (names from all code pages). */
	static class Node {
		final String name;
		String text;
		final List<Node> children = new ArrayList<Node>();

		Node(String name) {
			this.name = name;
		}

		static Node parse(byte[] body) throws Exception {
			Node root = new Node("");
			if (body.length == 0)
				return root;
			WbxmlParser p = new WbxmlParser();
			for (int i = 0; i < EASWbxml.EASTags.length; i++)
				p.setTagTable(i, EASWbxml.EASTags[i]);
			p.setInput(new ByteArrayInputStream(body), null);
			List<Node> stack = new ArrayList<Node>();
			stack.add(root);
			for (int ev = p.next(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
				if (ev == XmlPullParser.START_TAG) {
					Node n = new Node(p.getName());
					stack.get(stack.size() - 1).children.add(n);
					stack.add(n);
				} else if (ev == XmlPullParser.END_TAG) {
					stack.remove(stack.size() - 1);
				} else if (ev == XmlPullParser.TEXT) {
					stack.get(stack.size() - 1).text = p.getText();
				}
			}
			return root;
		}

		Node find(String n) {
			for (Node c : children) {
				if (c.name.equals(n))
					return c;
				Node f = c.find(n);
				if (f != null)
					return f;
			}
			return null;
		}

		List<Node> findAll(String n) {
			List<Node> all = new ArrayList<Node>();
			for (Node c : children) {
				if (c.name.equals(n))
					all.add(c);
				all.addAll(c.findAll(n));
			}
			return all;
		}

		String value(String n) {
			Node f = find(n);
			return f == null ? null : f.text;
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7497;
		EasStandIn s = new EasStandIn(port, args.length > 1 ? args[1] : "user@example.com",
				args.length > 2 ? args[2] : "password").start();
		s.addMail("boss@example.com", "Welcome", "Welcome to Exchange");
		s.addEvent("Team meeting", System.currentTimeMillis() + 86400000L, System.currentTimeMillis() + 90000000L, "Room 1");
		s.addContact("Erin", "Example", "erin@example.com", "5551234");
		s.addTask("File the report", System.currentTimeMillis() + 172800000L);
		s.addTask("Book the room", System.currentTimeMillis() + 259200000L);
		s.addMeetingRequest("boss@example.com", "Budget review", System.currentTimeMillis() + 3600000L,
				System.currentTimeMillis() + 7200000L, "Room 9");
		s.addGalEntry("Frank Gallery", "Frank", "Gallery", "frank@example.com", "5550000");
		System.out.println("EAS stand-in on http://127.0.0.1:" + s.getPort() + " for " + s.user);
	}
}
