/*
 * Stand-in for the Yahoo web services that pimsync calls: the login servers (pwtoken_get, pwtoken_login, as
 * YahooAuthenticationService asks them through YahooPrefs), the OAuth token server (get_token, YahooTransport)
 * and the social contacts API (YahooTransport.getContacts). Yahoo's CalDAV calendar is not in here: the
 * Yahoo calendar engine talks to a real CalDAV server (radicale), with the cookies handed out here.
 * One plain HTTP server on loopback (system property "yahoo.port", default 7496) with one user (system
 * properties "yahoo.user", default user@yahoo.com (its CalDAV home is then /dav/user/Calendar/), and "yahoo.password", default secret) and two
 * contacts, in memory. Requests:
 *   GET  /config/pwtoken_get?src&ts&login&passwd  "0\r\n<src>=<token>\r\n"; "1212\r\n" on a wrong login or password
 *   GET  /config/pwtoken_login?src&ts&token       "0\r\ncrumb=<crumb>\r\n" with the Y and T cookies; 999 on an unknown token
 *   POST /oauth/v2/get_token {oauth_token[, oauth_session_handle]}  an access token for a login token (or
 *                                                 for the session handle of an earlier one), form encoded
 *   GET  /v1/user/<guid>/contacts?start&count     JSON page of contacts; needs the access token in the
 *                                                 OAuth Authorization header (401 token_expired otherwise)
 * Point the code at it with -Dyahoo.login.url=http://127.0.0.1:7496 -Dyahoo.oauth.url=http://127.0.0.1:7496/oauth/v2/get_token
 * -Dyahoo.social.url=http://127.0.0.1:7496/v1/user/
 */
package stubs.yahoo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class YahooStandIn {
	public static final int DEFAULT_PORT = 7496;
	static final String GUID = "YGUID0001";

	/** A contact of the user in the address book. */
	public static class Contact {
		public String id, first, last, email;
		public long updated;

		Contact(String id, String first, String last, String email, long updated) {
			this.id = id;
			this.first = first;
			this.last = last;
			this.email = email;
			this.updated = updated;
		}
	}

	private final HttpServer server;
	private final String user;
	private final String password;
	private final Map<String, String> loginTokens = new HashMap<String, String>();
	private String accessToken = null;
	private String sessionHandle = null;
	public final Map<String, Contact> contacts = new LinkedHashMap<String, Contact>();

	public YahooStandIn(int port, String user, String password) throws IOException {
		this.user = user;
		this.password = password;
		long now = System.currentTimeMillis();
		contacts.put("11", new Contact("11", "Erin", "Yahoo", "erin@example.com", now - 3600000));
		contacts.put("12", new Contact("12", "Frank", "Yahoo", "frank@example.com", now - 3600000));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/config/pwtoken_get", this::tokenGet);
		server.createContext("/config/pwtoken_login", this::tokenLogin);
		server.createContext("/oauth/v2/get_token", this::getToken);
		server.createContext("/v1/user/", this::contacts);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void tokenGet(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		if (!user.equalsIgnoreCase(q.get("login")) || !password.equals(q.get("passwd"))) {
			reply(ex, 200, "text/plain", "1212\r\n");
			return;
		}
		String token = "YT" + UUID.randomUUID().toString().replace("-", "");
		loginTokens.put(token, q.get("login"));
		reply(ex, 200, "text/plain", "0\r\n" + q.get("src") + "=" + token + "\r\n");
	}

	private synchronized void tokenLogin(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		if (!loginTokens.containsKey(q.get("token"))) {
			reply(ex, 200, "text/plain", "999\r\n");
			return;
		}
		ex.getResponseHeaders().add("Set-Cookie", "Y=v=1&n=" + GUID + "; path=/; domain=.yahoo.com");
		ex.getResponseHeaders().add("Set-Cookie", "T=z=" + UUID.randomUUID().toString().replace("-", "") + "; path=/; domain=.yahoo.com");
		reply(ex, 200, "text/plain", "0\r\ncrumb=" + Long.toHexString(System.nanoTime()) + "\r\ncookievalidfor=86400\r\n");
	}

	private synchronized void getToken(HttpExchange ex) throws IOException {
		Map<String, String> f = query(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
		boolean fresh = loginTokens.containsKey(f.get("oauth_token"));
		boolean renewal = sessionHandle != null && sessionHandle.equals(f.get("oauth_session_handle"));
		// Only the consumer key has to be present here. The oauth_signature and the other OAuth
		// 1.0 parameters go unchecked, whereas an OAuth 1.0 server verifies the signature before
		// it hands out a token.
		if (!"POST".equals(ex.getRequestMethod()) || !(fresh || renewal) || f.get("oauth_consumer_key") == null) {
			reply(ex, 401, "text/plain", "oauth_problem=token_rejected");
			return;
		}
		accessToken = "A" + UUID.randomUUID().toString().replace("-", "");
		if (fresh) {
			sessionHandle = "H" + UUID.randomUUID().toString().replace("-", "");
		}
		reply(ex, 200, "application/x-www-form-urlencoded", "oauth_token=" + accessToken + "&oauth_token_secret=s" + accessToken
				+ "&oauth_expires_in=3600&oauth_session_handle=" + sessionHandle + "&oauth_authorization_expires_in=2592000&xoauth_yahoo_guid=" + GUID);
	}

	private synchronized void contacts(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		// Only the token in the Authorization header is compared here. Its signature is not
		// checked, unlike OAuth 1.0, where the server verifies the signature of every signed
		// request.
		if (accessToken == null || auth == null || !auth.contains("oauth_token=\"" + accessToken + "\"")) {
			ex.getResponseHeaders().set("WWW-Authenticate", "OAuth oauth_problem=\"token_expired\", realm=\"yahooapis.com\"");
			reply(ex, 401, "text/plain", "");
			return;
		}
		if (!ex.getRequestURI().getPath().equals("/v1/user/" + GUID + "/contacts")) {
			reply(ex, 404, "text/plain", "");
			return;
		}
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		int start = Integer.parseInt(q.getOrDefault("start", "0"));
		int count = Integer.parseInt(q.getOrDefault("count", "100"));
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder list = new StringBuilder();
		int i = 0, n = 0;
		for (Contact c : contacts.values()) {
			if (i++ < start || n >= count) {
				continue;
			}
			list.append(n++ == 0 ? "" : ",").append("{\"id\":\"").append(c.id).append("\",\"updated\":\"").append(iso.format(new Date(c.updated)))
					.append("\",\"fields\":[{\"type\":\"name\",\"value\":{\"givenName\":\"").append(c.first).append("\",\"familyName\":\"")
					.append(c.last).append("\"},\"flags\":[]},{\"type\":\"email\",\"value\":\"").append(c.email).append("\",\"flags\":[\"PERSONAL\"]}]}");
		}
		reply(ex, 200, "application/json", "{\"contacts\":{\"start\":" + start + ",\"count\":" + n + ",\"total\":" + contacts.size()
				+ ",\"contact\":[" + list + "]}}");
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

	static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
		byte[] data = text.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		YahooStandIn s = new YahooStandIn(Integer.getInteger("yahoo.port", DEFAULT_PORT),
				System.getProperty("yahoo.user", "user@yahoo.com"), System.getProperty("yahoo.password", "secret"));
		System.out.println("Yahoo stand-in on port " + s.getPort());
	}
}
