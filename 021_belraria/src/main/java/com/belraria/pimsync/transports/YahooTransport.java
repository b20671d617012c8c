/*
 * Logs a Yahoo account in through OAuth 1.0 and fetches its contacts one page at a time. login
 * gets an access token either by renewing the stored one with the session handle or by trading a
 * fresh Yahoo login token at get_token, and store writes the token, its secret, the session
 * handle, the guid and both timeouts onto the account. getContacts reads those stored values back,
 * so it can only work after a successful login. Both getToken and getContacts sign with
 * oauthParams, which always uses PLAINTEXT.
 */
package com.belraria.pimsync.transports;

import com.belraria.accounts.Account;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.util.HttpHelper;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.pimsync.auth.YahooAuthenticationService;
import com.belraria.pimsync.auth.YahooLoginException;
import com.belraria.pimsync.data.YahooAccount;
import com.belraria.service.login.LoginResult;

import com.google.gdata.client.authn.oauth.OAuthException;
import com.google.gdata.client.authn.oauth.OAuthUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Yahoo contacts access (OAuth 1.0, PLAINTEXT signatures over TLS). The access token is got from the
 * Yahoo login token (pwtoken, see YahooAuthenticationService) at the get_token endpoint, renewed there
 * with the session handle when it expires; the contacts come as JSON from the social API.
 * The endpoints are the system properties yahoo.oauth.url and yahoo.social.url when set; the consumer
 * secret is the system property yahoo.consumer.secret.
 */
public class YahooTransport {
	private static final ServiceLogger logger = new ServiceLogger(YahooTransport.class.getName());

	private static final String GET_TOKEN_URL = "https://api.login.yahoo.com/oauth/v2/get_token";
	private static final String SOCIAL_URL = "https://social.yahooapis.com/v1/user/";
	private static final String CONSUMER_KEY = "belraria-yahoo-consumer-key";
	private static final String CONSUMER_SECRET = System.getProperty("yahoo.consumer.secret");
	/**
	 * Used as the count of each getContacts request; for example, offset 200 asks for contacts 200
	 * to 299.
	 */
	private static final int PAGE_SIZE = 100;

	/**
	 * Logs the account in. With validatePassword the password is always checked at Yahoo (account
	 * setup and password change); otherwise a token still valid is kept, an expired one is renewed
	 * with the session handle, and only then is the password used. forceRefresh renews even a valid token.
	 */
	public static LoginResult login(Account acct, String password, boolean validatePassword, boolean forceRefresh)
			throws IOException, OAuthException, ActiveRecordException {
		// Starts as a failure, so every early return below reports success false along with an
		// error key.
		LoginResult result = new LoginResult().setSuccess(false);
		// Any account that is not a YahooAccount is rejected before any network call.
		if (!(acct instanceof YahooAccount)) {
			result.setErrorMessage("AcctMgr_Generic_Error");
			return result;
		}
		YahooAccount account = (YahooAccount) acct;
		if (!validatePassword) {
			// A logged-in account is accepted as it is, with no network call, unless forceRefresh
			// is set.
			if (!forceRefresh && account.isLoggedIn()) {
				return result.setSuccess(true);
			}
			// Renewal sends the current token and session handle, signed with the current token
			// secret. Without a session handle, or when get_token refuses, control falls through
			// to the password login below.
			if ((forceRefresh || account.needTokenRefresh()) && account.getAuthSessionHandle() != null) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("oauth_token", account.getAuthToken());
				params.put("oauth_session_handle", account.getAuthSessionHandle());
				Map<String, String> reply = getToken(params, account.getAuthTokenSecret());
				if (reply != null) {
					store(account, reply);
					return result.setSuccess(true);
				}
			}
		}
		String yahooToken;
		try {
			YahooAuthenticationService auth = YahooAuthenticationService.getService();
			// A YahooLoginException and a null token both end as AcctMgr_Bad_Authentication; only
			// a refused token exchange afterwards gives AcctMgr_Generic_Error.
			yahooToken = auth.requestYahooAuthToken(auth.createTokenRequest(account.getLogin(), password), null);
		} catch (YahooLoginException e) {
			logger.warning("Yahoo login refused: " + e.getMessage());
			result.setErrorMessage("AcctMgr_Bad_Authentication");
			return result;
		}
		if (yahooToken == null) {
			result.setErrorMessage("AcctMgr_Bad_Authentication");
			return result;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("oauth_token", yahooToken);
		// This exchange has no token secret yet, so the PLAINTEXT signature is just the encoded
		// consumer secret followed by "&".
		Map<String, String> reply = getToken(params, null);
		if (reply == null) {
			result.setErrorMessage("AcctMgr_Generic_Error");
			return result;
		}
		store(account, reply);
		return result.setSuccess(true);
	}

	/**
	 * One page of the user's contacts from offset: {"contacts":{"start","count","total","contact":[...]}}.
	 * An expired token is an OAuthException "token_expired".
	 */
	public static String getContacts(YahooAccount account, int offset) throws IOException, OAuthException {
		// The guid is the one store saved from xoauth_yahoo_guid, and it is URL-encoded as a path
		// segment.
		String url = System.getProperty("yahoo.social.url", SOCIAL_URL) + URLEncoder.encode(account.getGuid(), "UTF-8")
				+ "/contacts?format=json&view=compact&start=" + offset + "&count=" + PAGE_SIZE;
		HttpURLConnection con = HttpHelper.getConnection(new URL(url));
		Map<String, String> oauth = oauthParams(account.getAuthToken(), account.getAuthTokenSecret());
		// Each OAuth parameter is added as name="percent-encoded value" after the realm; the order
		// comes from the HashMap and is not fixed.
		StringBuilder header = new StringBuilder("OAuth realm=\"yahooapis.com\"");
		for (Map.Entry<String, String> e : oauth.entrySet()) {
			header.append(",").append(e.getKey()).append("=\"").append(encode(e.getValue())).append("\"");
		}
		con.setRequestProperty("Authorization", header.toString());
		int code = con.getResponseCode();
		// A 401 whose WWW-Authenticate header mentions token_expired gets its own message, so a
		// caller can tell it apart from other refusals and renew the token.
		if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
			String auth = con.getHeaderField("WWW-Authenticate");
			if (auth != null && auth.contains("token_expired")) {
				throw new OAuthException("token_expired");
			}
			throw new OAuthException("unauthorized: " + auth);
		}
		if (code != HttpURLConnection.HTTP_OK) {
			throw new IOException("Yahoo contacts: " + code + " " + con.getResponseMessage());
		}
		return read(con.getInputStream());
	}

	/**
	 * The PLAINTEXT signature is encode(consumer secret) + "&" + encode(token secret), with a null
	 * token secret treated as empty. The nonce is a UUID with its dashes removed, and the
	 * timestamp is in seconds.
	 */
	private static Map<String, String> oauthParams(String token, String tokenSecret) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("oauth_consumer_key", CONSUMER_KEY);
		p.put("oauth_signature_method", "PLAINTEXT");
		p.put("oauth_signature", OAuthUtil.encode(CONSUMER_SECRET) + "&" + OAuthUtil.encode(tokenSecret == null ? "" : tokenSecret));
		p.put("oauth_nonce", UUID.randomUUID().toString().replace("-", ""));
		p.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000));
		p.put("oauth_version", "1.0");
		if (token != null) {
			p.put("oauth_token", token);
		}
		return p;
	}

	/** POSTs to get_token; the form-encoded reply, or null when refused. */
	private static Map<String, String> getToken(Map<String, String> extra, String tokenSecret) throws IOException {
		// oauth_token is passed to oauthParams and also comes back through putAll with the same
		// value; putAll additionally adds oauth_session_handle on renewal.
		Map<String, String> p = oauthParams(extra.get("oauth_token"), tokenSecret);
		p.putAll(extra);
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : p.entrySet()) {
			if (body.length() > 0) {
				body.append("&");
			}
			body.append(encode(e.getKey())).append("=").append(encode(e.getValue()));
		}
		byte[] data = body.toString().getBytes("UTF-8");
		HttpURLConnection con = HttpHelper.getConnection(new URL(System.getProperty("yahoo.oauth.url", GET_TOKEN_URL)));
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		con.setFixedLengthStreamingMode(data.length);
		OutputStream out = con.getOutputStream();
		out.write(data);
		out.close();
		int code = con.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			logger.warning("Yahoo get_token refused: " + code);
			return null;
		}
		Map<String, String> reply = new HashMap<String, String>();
		// Splits the form-encoded reply on "&" and URL-decodes both sides of each pair. Pieces
		// with no "=" or with an empty name (index 0) are skipped. For example,
		// "oauth_token=a%20b&x" gives {oauth_token: "a b"}.
		for (String pair : read(con.getInputStream()).trim().split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				reply.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		// A 200 reply that has no oauth_token is treated the same as a refusal.
		return reply.containsKey("oauth_token") ? reply : null;
	}

	/**
	 * The session handle and guid are only overwritten when the reply carries them, so a renewal
	 * reply that leaves them out keeps the stored values. Each timeout is now plus the seconds
	 * given times 1000; for example, oauth_expires_in=3600 gives now + 3,600,000 ms. The defaults
	 * are one hour and 30 days (2,592,000 s).
	 */
	private static void store(YahooAccount account, Map<String, String> reply) throws ActiveRecordException {
		long now = System.currentTimeMillis();
		account.setAuthToken(reply.get("oauth_token"));
		account.setAuthTokenSecret(reply.get("oauth_token_secret"));
		if (reply.get("oauth_session_handle") != null) {
			account.setAuthSessionHandle(reply.get("oauth_session_handle"));
		}
		if (reply.get("xoauth_yahoo_guid") != null) {
			account.setGuid(reply.get("xoauth_yahoo_guid"));
		}
		account.setAuthTokenTimeout(now + seconds(reply.get("oauth_expires_in"), 3600) * 1000);
		account.setAuthSessionHandleTimeout(now + seconds(reply.get("oauth_authorization_expires_in"), 30L * 24 * 3600) * 1000);
		account.setLoggedIn(true);
		account.save();
	}

	/**
	 * Returns the default for a missing value and for one that is not a number, so a malformed
	 * expiry never throws.
	 */
	private static long seconds(String value, long dflt) {
		try {
			return (value == null) ? dflt : Long.parseLong(value);
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	/**
	 * URLEncoder writes a space as "+"; it is changed to "%20" to match OAuth percent-encoding.
	 */
	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Closes the stream itself and decodes the body as UTF-8.
	 */
	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) != -1) {
			out.write(b, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
