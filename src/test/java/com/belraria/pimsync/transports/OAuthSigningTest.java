/*
 * Checks OAuth 1.0 signatures the way a server would, by recomputing them independently and
 * comparing. A loopback HttpServer records each request's method, raw path, query (or form body
 * for POST) and Authorization header in seen. It answers paths ending in request_token with a
 * fixed token pair and any other path with "{}". Tests drive LinkedInOAuthHelper and
 * YahooTransport against it, then rebuild the expected signature with hmac() and enc(), which
 * follow RFC 5849. seen is static and shared, so each test that reads it clears it first and then
 * indexes requests in the order they were sent.
 */
package com.belraria.pimsync.transports;

import static org.junit.Assert.assertEquals;

import com.belraria.pimsync.data.YahooAccount;
import com.google.gdata.client.authn.oauth.OAuthParameters;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * OAuth 1.0 signing (RFC 5849) as a server checks it: LinkedIn's HMAC-SHA1 requests and Yahoo's
 * PLAINTEXT ones, caught by a loopback server and verified with the test's own keys.
 */
public class OAuthSigningTest {
  /**
   * Bound to loopback on a free port in start() and stopped in stop().
   */
  static HttpServer server;
  /**
   * Base URL of that server, also the prefix of the URIs signed in verifyHmac.
   */
  static String base;
  /** method, path, query or form body, Authorization header of each request */
  static final List<String[]> seen = new ArrayList<String[]>();

  @BeforeClass
  public static void start() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", (HttpExchange ex) -> {
      String body = read(ex.getRequestBody());
      // For POST the form body carries the OAuth parameters, so it is recorded in place of the
      // query.
      String q = "POST".equals(ex.getRequestMethod()) ? body : ex.getRequestURI().getRawQuery();
      seen.add(new String[] { ex.getRequestMethod(), ex.getRequestURI().getRawPath(), q, ex.getRequestHeaders().getFirst("Authorization") });
      // rt1 is the request token the LinkedIn login POST must then carry, as checked in the
      // LinkedIn test.
      byte[] reply = (ex.getRequestURI().getPath().endsWith("request_token") ? "oauth_token=rt1&oauth_token_secret=rts1" : "{}").getBytes("UTF-8");
      ex.sendResponseHeaders(200, reply.length);
      OutputStream out = ex.getResponseBody();
      out.write(reply);
      out.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @AfterClass
  public static void stop() {
    server.stop(0);
  }

  /** The RFC 5849 section 1.2 request: the helper's signer and the verifier below both give the RFC's signature. */
  @Test
  public void rfcExampleIsSignedAsTheRfcSays() throws Exception {
    // The two URLs are null because only the helper's URL signing is used here. The key and secret
    // are the RFC example's consumer credentials.
    LinkedInOAuthHelper helper = new LinkedInOAuthHelper(null, null, "dpf43f3p2l4k3l03", "kd24iq12o263ja94");
    OAuthParameters p = new OAuthParameters();
    p.setOAuthConsumerKey("dpf43f3p2l4k3l03");
    p.setOAuthConsumerSecret("kd24iq12o263ja94");
    p.setOAuthToken("nnpp935s01sl7vtp");
    p.setOAuthTokenSecret("pfsferu6ol9j7j98");
    p.setOAuthNonce("chapoH");
    p.setOAuthTimestamp("137131202");
    // getOAuthUrl returns the request URL with the oauth_* parameters added to its query, next to
    // the original file and size.
    URL url = helper.getOAuthUrl("http://photos.example.net/photos?file=vacation.jpg&size=original", "GET", p);
    Map<String, String> q = parse(url.getQuery(), "&");
    // Removing the signature leaves exactly the signed parameter set, including file and size from
    // the URL, for the independent recomputation on the next line.
    assertEquals("MdpQcU8iPSUjWoN/UDMsK2sui9I=", q.remove("oauth_signature"));
    assertEquals("MdpQcU8iPSUjWoN/UDMsK2sui9I=", hmac("kd24iq12o263ja94", "pfsferu6ol9j7j98", "GET", "http://photos.example.net/photos", q));
  }

  /**
   * LinkedIn: the request-token GET, the login POST (after params.reset()) and an API GET each carry the
   * consumer key and an HMAC-SHA1 signature keyed with the consumer secret (and the token secret where
   * there is one). login and password are added to the POST after signing, so they are left out here.
   */
  @Test
  public void linkedInRequestsCarryTheConsumerKeyAndAVerifiableSignature() throws Exception {
    seen.clear();
    // The consumer secret holds "/" and "+", so the signing key is only right if both are
    // percent-encoded before HMAC.
    LinkedInOAuthHelper helper = new LinkedInOAuthHelper(base + "/oauth/request_token", base + "/oauth/login_authorize", "ck-test", "cs/test+1");
    assertEquals(200, helper.login("u@example.com", "p w").getResponseCode());
    assertEquals(200, helper.submitAPIRequest("at1", "ats/1", base + "/contacts.xml?start=0&limit=10").getResponseCode());
    // Three requests are recorded, so login() made two of them: the request-token GET and the
    // authorize POST.
    assertEquals(3, seen.size());
    // No token secret exists yet, so the key is the encoded consumer secret followed by a bare
    // "&".
    verifyHmac(seen.get(0), "GET", "/oauth/request_token", "");
    // The login POST is also keyed with an empty token secret, and its body carries the request
    // token returned by the first call.
    Map<String, String> login = verifyHmac(seen.get(1), "POST", "/oauth/login_authorize", "");
    assertEquals("rt1", login.get("oauth_token"));
    // The API call is keyed with the access token secret ats/1 passed to submitAPIRequest.
    verifyHmac(seen.get(2), "GET", "/contacts.xml", "ats/1");
  }

  /** Yahoo PLAINTEXT: the signature is encode(consumer secret) & encode(token secret) (RFC 5849 3.4.4). */
  @Test
  public void yahooPlaintextSignatureIsTheEncodedSecretPair() throws Exception {
    seen.clear();
    // Points YahooTransport's social API at the loopback server so getContacts sends its request
    // there.
    System.setProperty("yahoo.social.url", base + "/v1/user/");
    System.setProperty("yahoo.consumer.secret", "belraria-yahoo-consumer-secret");
    YahooAccount account = new YahooAccount();
    account.setGuid("G1");
    account.setAuthToken("yt1");
    // "/", "+" and "=" must be percent-encoded but "~" must not, which gives y%2Fs%2B1%3D~ in the
    // expected signature.
    account.setAuthTokenSecret("y/s+1=~");
    YahooTransport.getContacts(account, 0);
    Map<String, String> p = new TreeMap<String, String>();
    // Pulls each key="value" pair from the Authorization header and percent-decodes it once, so
    // the signature compared is the encode(consumer secret)&encode(token secret) form.
    Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(seen.get(0)[3]);
    while (m.find()) {
      p.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
    }
    // The consumer secret the transport uses is read from its static field by reflection, so the
    // expected value does not depend on how it is set.
    Field secret = YahooTransport.class.getDeclaredField("CONSUMER_SECRET");
    secret.setAccessible(true);
    assertEquals("PLAINTEXT", p.get("oauth_signature_method"));
    assertEquals("yt1", p.get("oauth_token"));
    assertEquals(enc((String) secret.get(null)) + "&y%2Fs%2B1%3D~", p.get("oauth_signature"));
  }

  static Map<String, String> verifyHmac(String[] request, String method, String path, String tokenSecret) throws Exception {
    // Checks method and path first, then parses the recorded query or body into a sorted map.
    assertEquals(method, request[0]);
    assertEquals(path, request[1]);
    Map<String, String> p = parse(request[2], "&");
    // The signed set is a copy without login, password and the signature itself, while the full
    // map is returned so callers can check fields such as oauth_token.
    Map<String, String> signed = new TreeMap<String, String>(p);
    signed.remove("login");
    signed.remove("password");
    String signature = signed.remove("oauth_signature");
    assertEquals("ck-test", p.get("oauth_consumer_key"));
    assertEquals("HMAC-SHA1", p.get("oauth_signature_method"));
    assertEquals(hmac("cs/test+1", tokenSecret, method, base + path, signed), signature);
    return p;
  }

  /** RFC 5849 3.4.1 base string and 3.4.2 HMAC-SHA1, computed here. */
  static String hmac(String consumerSecret, String tokenSecret, String method, String uri, Map<String, String> params) throws Exception {
    StringBuilder norm = new StringBuilder();
    // A TreeMap sorts by encoded-before key name, and each pair is encoded, joined with "=" and
    // separated by "&".
    for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
      norm.append(norm.length() > 0 ? "&" : "").append(enc(e.getKey())).append('=').append(enc(e.getValue()));
    }
    // Base string: METHOD&enc(uri)&enc(normalized params), so the parameter string is encoded a
    // second time.
    String baseString = method + "&" + enc(uri) + "&" + enc(norm.toString());
    Mac mac = Mac.getInstance("HmacSHA1");
    // Key is enc(consumer secret)&enc(token secret). With an empty token secret it ends in "&",
    // for example cs%2Ftest%2B1&.
    mac.init(new SecretKeySpec((enc(consumerSecret) + "&" + enc(tokenSecret)).getBytes("UTF-8"), "HmacSHA1"));
    return Base64.getEncoder().encodeToString(mac.doFinal(baseString.getBytes("UTF-8")));
  }

  static String enc(String s) throws Exception {
    // URLEncoder does form encoding, so space becomes "+", "*" stays and "~" becomes %7E; the
    // replacements turn that into RFC 3986 encoding, for example "p w" into "p%20w".
    return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
  }

  static Map<String, String> parse(String s, String sep) throws Exception {
    Map<String, String> p = new TreeMap<String, String>();
    // The first "=" in each pair splits key from value. A pair with no "=" makes substring throw,
    // and a repeated key keeps its last value.
    for (String pair : s.split(sep)) {
      int i = pair.indexOf('=');
      p.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
    }
    return p;
  }

  static String read(InputStream in) throws java.io.IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] b = new byte[4096];
    // Reads until end of stream, then decodes the whole body as UTF-8.
    for (int n; (n = in.read(b)) != -1;) {
      out.write(b, 0, n);
    }
    return out.toString("UTF-8");
  }
}
