package com.belraria.accountservices.transport;

import com.belraria.oasis.util.DebugLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Calls the account (and location) server: the JSON body goes to url with the given HTTP method
 * ("POST", or "GET" with no body). The server's answer body is returned whatever the status
 * (its errors come as a JSONException object in the body); null when the server cannot be
 * reached. disconnect() drops the call in flight (when the network goes).
 */
public class AccountServiceTransport {

	private static final DebugLogger logger = DebugLogger.getLogger(AccountServiceTransport.class.getName());
	/**
	 * Only the latest call is held here, and it is static, so disconnect() drops the most recent
	 * call made by any instance.
	 */
	private static HttpURLConnection connection;

	public AccountServiceTransport() {
	}

	public static void disconnect() {
		HttpURLConnection c = connection;
		if (c != null) {
			c.disconnect();
		}
	}

	public String executeMethod(String url, String body, String httpMethod) {
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) new URL(url).openConnection();
			connection = c;
			c.setRequestMethod(httpMethod);
			// 60 s to connect, 120 s between reads.
			c.setConnectTimeout(60000);
			c.setReadTimeout(120000);
			c.setRequestProperty("Content-Type", "application/json");
			if ("POST".equals(httpMethod)) {
				c.setDoOutput(true);
				OutputStream out = c.getOutputStream();
				out.write((body == null ? "" : body).getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			// Statuses of 400 and above read the error stream, so error bodies are returned too. A
			// null stream gives an empty string.
			InputStream in = (c.getResponseCode() < 400) ? c.getInputStream() : c.getErrorStream();
			if (in == null) {
				return "";
			}
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n = in.read(b); n >= 0; n = in.read(b)) {
				buf.write(b, 0, n);
			}
			in.close();
			return new String(buf.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			logger.warning("account server call failed: " + url + ": " + e);
			return null;
		} finally {
			if (c != null) {
				c.disconnect();
			}
			// Cleared only when no later call has replaced it.
			if (connection == c) {
				connection = null;
			}
		}
	}
}
