/*
 * Stand-in for the backup servers that 007/021 backup (BackupService) talks to: the backup JSON
 * web service (preference BKUP_WSJ) and the SyncML backup server (preference BKUP), as one plain
 * HTTP server on loopback (system property "backupserver.port", default 7495). The account server
 * stand-in serves both URLs as the BKUP_SRV preferences.
 *   POST /syncml?op=...   the store the SyncML client replacement (com.funambol.syncclient.spds.
 *                         SyncManager) uploads to and downloads from; see there for the requests.
 *                         A backup session's items are kept when it ends: files (registry type 0
 *                         and file type 2 items) by key, and the database records found in the
 *                         active-record items (type 1: gzip XML <i><k>1^class^backupID</k><v>json
 *                         </v></i>; type 4: deletions 3^class^backupID). A restore sends the
 *                         registry items, then the records as one gzip'd SQLite database (table
 *                         backup_data: ID, TABLENAME, DATA), then the files.
 *   POST /ws/<method>     getRestoreItemInfo, optOutFromBackup, getDevices, getBackupDevicesEx,
 *                         migrateDataOne (bodies In<Name>{accountAlias, authToken, deviceID, ...});
 *   GET  /ws/getBackupTimes the daily backup slot (02:00 UTC plus an offset of 15 minutes).
 * Data is kept in memory per account and device (the device id up to the first '#').
 * Credentials: when "backupserver.accountserver" names the account server's service URL, a token
 * counts only if that server knows it (getAccountInfo); otherwise any non-empty token counts.
 * A refused token gets HTTP 401 (SyncML) or error 4004 (web service).
 */
package stubs.backup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BackupServer {

	public static final int DEFAULT_PORT = 7495;

	/** One uploaded item. */
	static final class Item {
		String key;
		String type;
		char state;
		byte[] content;
	}

	/** One database record of a device. */
	static final class Row {
		long id;
		String table;
		String data;
	}

	/** What is kept for one device of an account. */
	static final class Device {
		final String id;
		final Map<String, Item> files = new LinkedHashMap<String, Item>();
		final Map<String, Row> rows = new LinkedHashMap<String, Row>();
		long nextRowId = 1;
		long lastBackupTime;

		Device(String id) {
			this.id = id;
		}
	}

	/** A sync session. */
	static final class Session {
		String alias;
		String device;
		int mode;
		final List<Item> pending = new ArrayList<Item>();
		List<Item> restore;
	}

	private final Map<String, Map<String, Device>> accounts = new HashMap<String, Map<String, Device>>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final HttpServer server;

	public BackupServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/syncml", this::syncml);
		server.createContext("/ws/", this::ws);
	}

	public BackupServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The SyncML (BKUP) and web service (BKUP_WSJ) URLs of this server. */
	public String syncmlUrl() {
		return "http://127.0.0.1:" + getPort() + "/syncml";
	}

	public String wsUrl() {
		return "http://127.0.0.1:" + getPort() + "/ws/";
	}

	/** True when the token is one the account server gave out (or any token, with no account server set). */
	static boolean tokenValid(String alias, String token) {
		if (alias == null || alias.isEmpty() || token == null || token.isEmpty()) {
			return false;
		}
		String accountServer = System.getProperty("backupserver.accountserver");
		if (accountServer == null) {
			return true;
		}
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(accountServer + "getAccountInfo").openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = c.getOutputStream()) {
				out.write(new JSONObject().put("authToken", token).toString().getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"AccountInfo\"");
			}
		} catch (Exception e) {
			System.err.println("backup server: account server not reached: " + e);
			return false;
		}
	}

	private synchronized Device device(String alias, String deviceId) {
		Map<String, Device> devices = accounts.get(alias.toLowerCase());
		if (devices == null) {
			devices = new LinkedHashMap<String, Device>();
			accounts.put(alias.toLowerCase(), devices);
		}
		Device d = devices.get(deviceId);
		if (d == null) {
			d = new Device(deviceId);
			devices.put(deviceId, d);
		}
		return d;
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) {
					q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	private static void answer(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		}
		ex.close();
	}

	/** The keys of the files kept for the account, on all its devices. */
	public synchronized List<String> fileKeys(String alias) {
		List<String> keys = new ArrayList<String>();
		Map<String, Device> devices = accounts.get(alias.toLowerCase());
		if (devices != null) {
			for (Device d : devices.values()) {
				keys.addAll(d.files.keySet());
			}
		}
		return keys;
	}

	// ---- SyncML replacement ----

	private void syncml(HttpExchange ex) throws IOException {
		try {
			Map<String, String> q = query(ex);
			byte[] body = ex.getRequestBody().readAllBytes();
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String user = null;
			String password = null;
			if (auth != null && auth.startsWith("Basic ")) {
				String up = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
				int i = up.indexOf(':');
				user = i < 0 ? up : up.substring(0, i);
				password = i < 0 ? "" : up.substring(i + 1);
			}
			if (!tokenValid(user, password)) {
				answer(ex, 401, new byte[0]);
				return;
			}
			String deviceId = ex.getRequestHeaders().getFirst("X-Device-Id");
			deviceId = deviceId == null ? "" : deviceId.split("#")[0];
			String op = q.get("op");
			String id = q.get("session");
			Session s;
			synchronized (this) {
				s = id == null ? null : sessions.get(id);
			}
			if ("begin".equals(op)) {
				if (id != null) {
					answer(ex, s == null ? 410 : 200, s == null ? new byte[0] : id.getBytes(StandardCharsets.UTF_8));
					return;
				}
				s = new Session();
				s.alias = user;
				s.device = deviceId;
				s.mode = Integer.parseInt(q.get("mode"));
				if (s.mode == 205) {
					s.restore = restoreItems(device(user, deviceId));
				}
				id = UUID.randomUUID().toString();
				synchronized (this) {
					sessions.put(id, s);
				}
				answer(ex, 200, id.getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (s == null || !s.alias.equals(user)) {
				answer(ex, 410, new byte[0]);
				return;
			}
			if ("put".equals(op)) {
				s.pending.addAll(parseItems(body));
				answer(ex, 200, new byte[0]);
			} else if ("get".equals(op)) {
				int index = Integer.parseInt(q.get("index"));
				if (index >= s.restore.size()) {
					answer(ex, 200, new byte[0]);
					return;
				}
				Item item = s.restore.get(index);
				ex.getResponseHeaders().set("X-Key", b64(item.key));
				ex.getResponseHeaders().set("X-Type", b64(item.type));
				answer(ex, 200, item.content);
			} else if ("end".equals(op)) {
				synchronized (this) {
					sessions.remove(id);
					if (s.mode == 202) {
						keep(device(s.alias, s.device), s.pending);
					}
				}
				answer(ex, 200, new byte[0]);
			} else {
				answer(ex, 400, new byte[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			answer(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String b64(String s) {
		return Base64.getUrlEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	private static String unb64(String s) {
		return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8);
	}

	/** Items of a put body: "<state> <key> <type> <length>\n" then the bytes, repeated. */
	static List<Item> parseItems(byte[] body) {
		List<Item> items = new ArrayList<Item>();
		int pos = 0;
		while (pos < body.length) {
			int nl = pos;
			while (body[nl] != '\n') {
				nl++;
			}
			String[] head = new String(body, pos, nl - pos, StandardCharsets.UTF_8).split(" ");
			Item item = new Item();
			item.state = head[0].charAt(0);
			item.key = unb64(head[1]);
			item.type = unb64(head[2]);
			int length = Integer.parseInt(head[3]);
			item.content = new byte[length];
			System.arraycopy(body, nl + 1, item.content, 0, length);
			items.add(item);
			pos = nl + 1 + length;
		}
		return items;
	}

	/** The metadata type (key 0 of "0=t|1=luid|...") of an item. */
	static int metadataType(String type) {
		for (String kv : type.split("\\|")) {
			if (kv.startsWith("0=")) {
				return Integer.parseInt(kv.substring(2));
			}
		}
		return -1;
	}

	/** Keeps what a finished backup session brought. */
	void keep(Device d, List<Item> items) throws Exception {
		for (Item item : items) {
			int t = metadataType(item.type);
			if (t == 1 || t == 4) {
				for (String[] kv : entries(item.content)) {
					String[] key = kv[0].split("\\^");
					String rowKey = key[1] + "^" + key[2];
					if (key[0].equals("1")) {
						Row r = d.rows.get(rowKey);
						if (r == null) {
							r = new Row();
							r.id = d.nextRowId++;
							r.table = key[1];
							d.rows.put(rowKey, r);
						}
						r.data = kv[1];
					} else {
						d.rows.remove(rowKey);
					}
				}
			} else if (item.state == 'D') {
				d.files.remove(item.key);
			} else {
				d.files.put(item.key, item);
			}
		}
		d.lastBackupTime = System.currentTimeMillis();
	}

	/** The key/value entries of an active-record item (gzip'd XML). */
	static List<String[]> entries(byte[] gzip) throws Exception {
		List<String[]> out = new ArrayList<String[]>();
		Document doc;
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(gzip))) {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
		NodeList items = doc.getElementsByTagName("i");
		for (int n = 0; n < items.getLength(); n++) {
			Element i = (Element) items.item(n);
			out.add(new String[] { i.getElementsByTagName("k").item(0).getTextContent(),
					i.getElementsByTagName("v").item(0).getTextContent() });
		}
		return out;
	}

	/** What a restore sends: registry items, the records as a database, then the files. */
	synchronized List<Item> restoreItems(Device d) throws Exception {
		List<Item> out = new ArrayList<Item>();
		for (Item i : d.files.values()) {
			if (metadataType(i.type) == 0) {
				out.add(i);
			}
		}
		if (!d.rows.isEmpty()) {
			Item db = new Item();
			db.key = "PalmDatabase_restore.db3";
			db.type = "0=1|1=PalmDatabase_restore.db3|7=1|";
			db.state = 'N';
			db.content = database(d.rows.values());
			out.add(db);
		}
		for (Item i : d.files.values()) {
			if (metadataType(i.type) != 0) {
				out.add(i);
			}
		}
		return out;
	}

	/** The records as a gzip'd SQLite database with the table backup_data. */
	static byte[] database(Iterable<Row> rows) throws Exception {
		File f = File.createTempFile("backup_data", ".db3");
		try {
			try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f.getPath())) {
				try (Statement st = c.createStatement()) {
					st.executeUpdate("CREATE TABLE backup_data (ID INTEGER PRIMARY KEY, TABLENAME TEXT, DATA TEXT)");
				}
				try (PreparedStatement ps = c.prepareStatement("INSERT INTO backup_data (ID, TABLENAME, DATA) VALUES (?, ?, ?)")) {
					for (Row r : rows) {
						ps.setLong(1, r.id);
						ps.setString(2, r.table);
						ps.setString(3, r.data);
						ps.executeUpdate();
					}
				}
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
				gz.write(Files.readAllBytes(f.toPath()));
			}
			return bytes.toByteArray();
		} finally {
			f.delete();
		}
	}

	// ---- JSON web service ----

	private void ws(HttpExchange ex) throws IOException {
		String answer;
		try {
			String method = ex.getRequestURI().getPath().substring("/ws/".length());
			if (method.equals("getBackupTimes")) {
				JSONArray times = new JSONArray();
				times.put(new JSONObject().put("id", "1").put("startTime", "0200").put("endTime", "0400"));
				times.put(new JSONObject().put("id", "2").put("startTime", "1").put("endTime", "ACTIVE"));
				times.put(new JSONObject().put("id", "3").put("startTime", "15").put("endTime", "OFFSET"));
				answer = new JSONObject().put("OutAllBackupTimes", new JSONObject().put("bkupTimes", times)).toString();
			} else {
				JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				answer = call(method, body);
			}
		} catch (Exception e) {
			answer = error("4000", String.valueOf(e));
		}
		answer(ex, 200, answer.getBytes(StandardCharsets.UTF_8));
	}

	static String error(String code, String message) {
		try {
			return new JSONObject().put("JSONException", new JSONObject().put("errorCodes", code).put("message", message)).toString();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	String call(String method, JSONObject body) throws Exception {
		if (method.equals("migrateDataOne")) {
			JSONObject in = body.getJSONObject("InMigrateData");
			String alias = in.getString("accountAlias");
			if (!tokenValid(alias, in.optString("authToken"))) {
				return error("4004", "Invalid credentials");
			}
			synchronized (this) {
				Map<String, Device> devices = accounts.get(alias.toLowerCase());
				Device from = devices == null ? null : devices.get(in.getString("oldDeviceID"));
				if (from == null) {
					return error("4010", "No backup for device " + in.getString("oldDeviceID"));
				}
				Device to = device(alias, in.getString("newDeviceID"));
				to.files.clear();
				to.files.putAll(from.files);
				to.rows.clear();
				to.rows.putAll(from.rows);
				to.nextRowId = from.nextRowId;
			}
			return new JSONObject().put("OutMigrateData", new JSONObject().put("status", "success")).toString();
		}
		JSONObject in = body.has("InMigrationDaoEx") ? body.getJSONObject("InMigrationDaoEx") : body.getJSONObject("InMigrationDao");
		String alias = in.getString("accountAlias");
		if (!tokenValid(alias, in.optString("authToken"))) {
			return error("4004", "Invalid credentials");
		}
		String deviceId = in.getString("deviceID");
		if (method.equals("getRestoreItemInfo")) {
			List<Item> items = restoreItems(device(alias, deviceId));
			JSONObject out = new JSONObject().put("size", String.valueOf(items.size()));
			if (items.size() == 1) {
				out.put("restoreItems", new JSONObject().put("itemSize", items.get(0).content.length));
			} else {
				JSONArray a = new JSONArray();
				for (Item i : items) {
					a.put(new JSONObject().put("itemSize", i.content.length));
				}
				out.put("restoreItems", a);
			}
			return new JSONObject().put("OutAllRestoreItem", out).toString();
		}
		if (method.equals("optOutFromBackup")) {
			synchronized (this) {
				Map<String, Device> devices = accounts.get(alias.toLowerCase());
				if (devices != null) {
					devices.remove(deviceId);
				}
			}
			return "";
		}
		if (method.equals("getDevices") || method.equals("getBackupDevicesEx")) {
			JSONArray a = new JSONArray();
			synchronized (this) {
				Map<String, Device> devices = accounts.get(alias.toLowerCase());
				if (devices != null) {
					for (Device d : devices.values()) {
						if (d.lastBackupTime > 0) {
							a.put(new JSONObject().put("deviceID", d.id).put("lastBackupTime", String.valueOf(d.lastBackupTime)));
						}
					}
				}
			}
			return new JSONObject().put("OutAllDevices", new JSONObject().put("devices", a)).toString();
		}
		return error("4001", "Unknown method " + method);
	}

	public static void main(String[] args) throws Exception {
		BackupServer s = new BackupServer(Integer.getInteger("backupserver.port", DEFAULT_PORT)).start();
		System.out.println("backup server listening on " + s.syncmlUrl() + " and " + s.wsUrl());
	}
}
