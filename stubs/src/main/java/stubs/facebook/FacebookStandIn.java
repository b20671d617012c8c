/*
 * Stand-in for the Facebook REST server (restserver.php) that pimsync's FacebookTransport, the facebook
 * service and the photo upload class call. One plain HTTP server on loopback (system property
 * "facebook.port", default 7492) with one user (system properties "facebook.user", default
 * user@facebook.example, and "facebook.password", default secret, uid 1000) and two friends, in memory.
 * Every call is a POST (form or multipart/form-data) or GET to /restserver.php whose sig is the MD5 of the
 * sorted name=value pairs (file parts left out) followed by the application secret. Methods:
 *   auth.login {email, password}          XML session_key, uid, expires; error_code 401 on a wrong password
 *   friends.get                           JSON array of the friends' uids
 *   fql.query {query}                     XML rows: "... FROM user ..." (the friends; honours
 *                                         profile_update_time > n, uid IN (..) and LIMIT o,m) and
 *                                         "... FROM event ..." (the events the user attends)
 *   users.getContactInfo {uids}           JSON contact details, in the order of uids
 *   facebook.photos.upload {photo file}   JSON {"pid": ..}; the upload is kept (uploads())
 * Calls other than auth.login need the session_key handed out by auth.login.
 * Point the code at it with -Dfacebook.restserver.url=http://127.0.0.1:7492/restserver.php
 */
package stubs.facebook;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All requests go through one synchronized handler. It merges the query, form and multipart
 * parameters, checks the signature before anything else, and then dispatches on the method. A new
 * auth.login replaces the one stored session key, so a key handed out earlier stops working.
 */
public class FacebookStandIn {
	public static final int DEFAULT_PORT = 7492;
	static final String SECRET = "belraria-facebook-secret";
	static final String USER_UID = "1000";

	/** A friend of the user. */
	static class Friend {
		String uid, first, last, email, cell;
		long updateTime;

		Friend(String uid, String first, String last, String email, String cell, long updateTime) {
			this.uid = uid;
			this.first = first;
			this.last = last;
			this.email = email;
			this.cell = cell;
			this.updateTime = updateTime;
		}
	}

	private final HttpServer server;
	private final String user;
	private final String password;
	private String session = null;
	private final List<Friend> friends = new ArrayList<Friend>();
	private final List<byte[]> uploads = new ArrayList<byte[]>();

	public FacebookStandIn(int port, String user, String password) throws IOException {
		this.user = user;
		this.password = password;
		long now = System.currentTimeMillis() / 1000;
		friends.add(new Friend("2001", "Carol", "Friend", "carol@example.com", "555-0201", now - 3600));
		friends.add(new Friend("2002", "Dave", "Friend", "dave@example.com", "555-0202", now - 3600));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/restserver.php", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The photos uploaded so far. */
	public synchronized List<byte[]> uploads() {
		return new ArrayList<byte[]>(uploads);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> p = new HashMap<String, String>();
			byte[] photo = null;
			String raw = ex.getRequestURI().getRawQuery();
			if (raw != null) p.putAll(form(raw));
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			byte[] body = body(ex);
			if (type != null && type.startsWith("multipart/form-data")) {
				photo = multipart(body, type.substring(type.indexOf("boundary=") + "boundary=".length()), p);
			} else if (body.length > 0) {
				p.putAll(form(new String(body, "UTF-8")));
			}
			String method = p.get("method");
			if (!sign(p).equals(p.get("sig"))) {
				error(ex, p, 104, "Incorrect signature");
				return;
			}
			if ("auth.login".equals(method)) {
				if (user.equals(p.get("email")) && password.equals(p.get("password"))) {
					session = UUID.randomUUID().toString().replace("-", "");
					reply(ex, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><auth_login_response><session_key>" + session
							+ "</session_key><uid>" + USER_UID + "</uid><expires>0</expires></auth_login_response>");
				} else {
					error(ex, p, 401, "Invalid login or password");
				}
				return;
			}
			if (session == null || !session.equals(p.get("session_key"))) {
				error(ex, p, 102, "Session key invalid or no longer valid");
				return;
			}
			if ("friends.get".equals(method)) {
				StringBuilder sb = new StringBuilder("[");
				for (Friend f : friends) {
					sb.append(sb.length() > 1 ? "," : "").append(f.uid);
				}
				reply(ex, "application/json", sb.append("]").toString());
			} else if ("fql.query".equals(method)) {
				fql(ex, p.get("query"));
			} else if ("users.getContactInfo".equals(method)) {
				StringBuilder sb = new StringBuilder("[");
				for (String uid : p.get("uids").split(",")) {
					for (Friend f : friends) {
						if (f.uid.equals(uid.trim())) {
							sb.append(sb.length() > 1 ? "," : "").append("{\"uid\":\"").append(f.uid).append("\",\"email\":\"")
									.append(f.email).append("\",\"cell\":\"").append(f.cell).append("\"}");
						}
					}
				}
				reply(ex, "application/json", sb.append("]").toString());
			} else if ("facebook.photos.upload".equals(method)) {
				if (photo == null) {
					error(ex, p, 324, "Requires upload file");
					return;
				}
				uploads.add(photo);
				reply(ex, "application/json", "{\"pid\":\"" + USER_UID + "_" + uploads.size() + "\",\"aid\":\"" + USER_UID + "_1\"}");
			} else {
				error(ex, p, 3, "Unknown method");
			}
		} catch (Exception e) {
			e.printStackTrace();
			byte[] data = String.valueOf(e).getBytes("UTF-8");
			ex.sendResponseHeaders(500, data.length);
			ex.getResponseBody().write(data);
			ex.close();
		}
	}

	private void fql(HttpExchange ex, String query) throws IOException {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><fql_query_response list=\"true\">");
		// The query text is only searched for FROM user or FROM event and for a few fixed
		// patterns. Unlike the real FQL service, the selected column list is ignored, and every
		// row always carries the same columns.
		if (query.contains("FROM user")) {
			long since = -1;
			Matcher m = Pattern.compile("profile_update_time > (\\d+)").matcher(query);
			if (m.find()) since = Long.parseLong(m.group(1));
			List<String> extra = new ArrayList<String>();
			m = Pattern.compile("OR uid IN \\(([^)]*)\\)").matcher(query);
			if (m.find()) {
				for (String s : m.group(1).split(",")) extra.add(s.trim());
			}
			int offset = 0, max = Integer.MAX_VALUE;
			m = Pattern.compile("LIMIT (\\d+),(\\d+)").matcher(query);
			if (m.find()) {
				offset = Integer.parseInt(m.group(1));
				max = Integer.parseInt(m.group(2));
			}
			List<Friend> rows = new ArrayList<Friend>();
			for (Friend f : friends) {
				if (since < 0 || f.updateTime > since || extra.contains(f.uid)) rows.add(f);
			}
			for (int i = offset; i < rows.size() && i < offset + max; i++) {
				Friend f = rows.get(i);
				sb.append("<user><uid>").append(f.uid).append("</uid><first_name>").append(f.first).append("</first_name><last_name>")
						.append(f.last).append("</last_name><name>").append(f.first).append(' ').append(f.last).append("</name><profile_update_time>")
						.append(f.updateTime).append("</profile_update_time></user>");
			}
		} else if (query.contains("FROM event")) {
			// Event rows ignore the query's conditions entirely: one fixed event starting three
			// days from now is always returned. The real service answers from the user's stored
			// events.
			long start = System.currentTimeMillis() / 1000 + 3 * 24 * 3600;
			sb.append("<event><eid>3001</eid><name>Birthday party</name><description>Cake</description><start_time>").append(start)
					.append("</start_time><end_time>").append(start + 3 * 3600).append("</end_time><location>Carol's</location></event>");
		}
		reply(ex, "text/xml", sb.append("</fql_query_response>").toString());
	}

	private void error(HttpExchange ex, Map<String, String> p, int code, String msg) throws IOException {
		if ("JSON".equalsIgnoreCase(p.get("format"))) {
			reply(ex, "application/json", "{\"error_code\":" + code + ",\"error_msg\":\"" + msg + "\"}");
		} else {
			reply(ex, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><error_response><error_code>" + code + "</error_code><error_msg>"
					+ msg + "</error_msg></error_response>");
		}
	}

	static String sign(Map<String, String> p) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<String, String>(p).entrySet()) {
			if (!e.getKey().equals("sig")) sb.append(e.getKey()).append('=').append(e.getValue());
		}
		sb.append(SECRET);
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	/** Puts the text parts into p and returns the file part's bytes (or null). */
	static byte[] multipart(byte[] body, String boundary, Map<String, String> p) throws IOException {
		String text = new String(body, "ISO-8859-1");
		byte[] file = null;
		for (String part : text.split("--" + Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0) continue;
			String headers = part.substring(0, headerEnd);
			String content = part.substring(headerEnd + 4);
			if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
			Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			if (!m.find()) continue;
			if (headers.contains("filename=")) {
				file = content.getBytes("ISO-8859-1");
			} else {
				p.put(m.group(1), new String(content.getBytes("ISO-8859-1"), "UTF-8"));
			}
		}
		return file;
	}

	static Map<String, String> form(String raw) throws IOException {
		Map<String, String> m = new HashMap<String, String>();
		for (String pair : raw.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) m.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		return m;
	}

	static byte[] body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) != -1) out.write(b, 0, n);
		return out.toByteArray();
	}

	static void reply(HttpExchange ex, String type, String text) throws IOException {
		byte[] data = text.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		FacebookStandIn s = new FacebookStandIn(Integer.getInteger("facebook.port", DEFAULT_PORT),
				System.getProperty("facebook.user", "user@facebook.example"), System.getProperty("facebook.password", "secret"));
		System.out.println("Facebook stand-in on port " + s.getPort());
	}
}
