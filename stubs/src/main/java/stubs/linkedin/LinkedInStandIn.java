/*
 * Stand-in for the LinkedIn mobile web service that pimsync's LinkedInTransport calls (OAuth 1.0 with
 * HMAC-SHA1 signatures in the query string). One plain HTTP server on loopback (system property
 * "linkedin.port", default 7494) with one member (system properties "linkedin.user", default
 * user@linkedin.example, and "linkedin.password", default secret) and two connections, in memory.
 * The signatures are not checked (the consumer secret stays hidden in the code); their parameters must be there.
 *   GET  /oauth/request_token               oauth_token=<request token>&oauth_token_secret=..
 *   POST /oauth/login_authorize {oauth_token, login, password}  member_id, first_name, last_name,
 *                                            oauth_token, oauth_token_secret (the access token); 401 on a wrong password
 *   GET  /contacts.xml?start&limit[&since]  <members> of the connections changed after since (ms), gzip when
 *                                            asked; needs the access token (401 otherwise)
 * Point the code at it with -Dlinkedin.url=http://127.0.0.1:7494
 */
package stubs.linkedin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

public class LinkedInStandIn {
	public static final int DEFAULT_PORT = 7494;

	/** A connection of the member. */
	public static class Connection {
		public String id, first, last, email, title, company;
		public long modified;

		Connection(String id, String first, String last, String email, String title, String company, long modified) {
			this.id = id;
			this.first = first;
			this.last = last;
			this.email = email;
			this.title = title;
			this.company = company;
			this.modified = modified;
		}
	}

	private final HttpServer server;
	private final String user;
	private final String password;
	private final Map<String, String> requestTokens = new HashMap<String, String>();
	private String accessToken = null;
	public final Map<String, Connection> connections = new LinkedHashMap<String, Connection>();

	public LinkedInStandIn(int port, String user, String password) throws IOException {
		this.user = user;
		this.password = password;
		long now = System.currentTimeMillis();
		connections.put("li-1", new Connection("li-1", "Grace", "Linked", "grace@example.com", "Engineer", "Acme", now - 5 * 86400000L));
		connections.put("li-2", new Connection("li-2", "Heidi", "Linked", "heidi@example.com", "Manager", "Initech", now - 5 * 86400000L));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/oauth/request_token", this::requestToken);
		server.createContext("/oauth/login_authorize", this::loginAuthorize);
		server.createContext("/contacts.xml", this::contacts);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Only the presence of these parameters is checked, unlike a real OAuth 1.0 server:
	 * oauth_consumer_key, which OAuth 1.0 requires in every signed request, is never looked at,
	 * and the same nonce and timestamp are taken again however often or late they come.
	 */
	static boolean signed(Map<String, String> q) {
		return "HMAC-SHA1".equals(q.get("oauth_signature_method")) && q.get("oauth_signature") != null && q.get("oauth_nonce") != null
				&& q.get("oauth_timestamp") != null;
	}

	private synchronized void requestToken(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		if (!signed(q)) {
			reply(ex, 400, "text/plain", "oauth_problem=signature_invalid".getBytes("UTF-8"), false);
			return;
		}
		String token = "R" + UUID.randomUUID().toString().replace("-", "");
		requestTokens.put(token, "s" + token);
		reply(ex, 200, "text/plain", ("oauth_token=" + token + "&oauth_token_secret=s" + token + "&oauth_callback_confirmed=true").getBytes("UTF-8"), false);
	}

	private synchronized void loginAuthorize(HttpExchange ex) throws IOException {
		Map<String, String> f = query(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
		if (!"POST".equals(ex.getRequestMethod()) || !signed(f) || requestTokens.remove(f.get("oauth_token")) == null) {
			reply(ex, 400, "text/plain", "oauth_problem=token_rejected".getBytes("UTF-8"), false);
			return;
		}
		if (!user.equalsIgnoreCase(f.get("login")) || !password.equals(f.get("password"))) {
			reply(ex, 401, "text/plain", "oauth_problem=permission_denied".getBytes("UTF-8"), false);
			return;
		}
		accessToken = "A" + UUID.randomUUID().toString().replace("-", "");
		reply(ex, 200, "text/plain", ("member_id=m100&first_name=Ivan&last_name=Member&oauth_token=" + accessToken + "&oauth_token_secret=s"
				+ accessToken).getBytes("UTF-8"), false);
	}

	private synchronized void contacts(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		if (!signed(q) || accessToken == null || !accessToken.equals(q.get("oauth_token"))) {
			reply(ex, 401, "text/plain", "oauth_problem=token_rejected".getBytes("UTF-8"), false);
			return;
		}
		int start = Integer.parseInt(q.getOrDefault("start", "0"));
		int limit = Integer.parseInt(q.getOrDefault("limit", "100"));
		long since = Long.parseLong(q.getOrDefault("since", "0"));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<members>");
		int i = 0, n = 0;
		for (Connection c : connections.values()) {
			if (c.modified <= since || i++ < start || n >= limit) {
				continue;
			}
			n++;
			xml.append("<member><id>").append(c.id).append("</id><first-name>").append(c.first).append("</first-name><last-name>").append(c.last)
					.append("</last-name><email-address>").append(c.email).append("</email-address><last-modified-timestamp>").append(c.modified)
					.append("</last-modified-timestamp><position><title>").append(c.title).append("</title><company><name>").append(c.company)
					.append("</name></company></position></member>");
		}
		xml.append("</members>");
		String enc = ex.getRequestHeaders().getFirst("Accept-Encoding");
		reply(ex, 200, "text/xml", xml.toString().getBytes("UTF-8"), enc != null && enc.contains("gzip"));
	}

	static Map<String, String> query(String raw) throws IOException {
		Map<String, String> m = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					m.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
				}
			}
		}
		return m;
	}

	static void reply(HttpExchange ex, int code, String type, byte[] data, boolean gzip) throws IOException {
		if (gzip) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			GZIPOutputStream z = new GZIPOutputStream(b);
			z.write(data);
			z.close();
			data = b.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		LinkedInStandIn s = new LinkedInStandIn(Integer.getInteger("linkedin.port", DEFAULT_PORT),
				System.getProperty("linkedin.user", "user@linkedin.example"), System.getProperty("linkedin.password", "secret"));
		System.out.println("LinkedIn stand-in on port " + s.getPort());
	}
}
