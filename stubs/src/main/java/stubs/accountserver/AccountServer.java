/*
 * Stand-in for the account server and the location server that 006 NovaAccountService talks to.
 * One HTTPS server on loopback (system property "accountserver.port", default 7490); its
 * self-signed certificate (for 127.0.0.1 and localhost) is made at the first start with the JDK's
 * keytool into the PKCS12 file "accountserver.keystore" (default accountserver.p12 in the working
 * folder, password "changeit") and kept for later starts. A JVM that calls the server trusts it
 * with -Djavax.net.ssl.trustStore=<that file> -Djavax.net.ssl.trustStorePassword=changeit.
 *   GET  /getdomain?email=E   location server: {getdomain:{rc:"DIR00000",locationdomain,locationhost,
 *                             accountexists:0|1}} (rc "DIR05001" for a bad address); the
 *                             location host is this server, so the account server url becomes
 *                             https://<locationhost>/palmcsext/services/deviceJ/
 *   POST /palmcsext/services/deviceJ/<method>, JSON bodies In<Name>{...}:
 *     getPreferences          {InPreferences{preferenceKey:"APPLICATIONS, ACCT_SRV"}}: URL and VPHONE;
 *                             "SMS, MO_CODE, <mccmnc>": the SMS short code; other keys: none
 *     isUserValid, isDeviceInUse, createDeviceAccount, authenticateFromDevice,
 *     getAccountInfo, updateAccountInfo, changeAccountPassword
 *     getPreferences "APPLICATIONS, BKUP_SRV": BKUP and BKUP_WSJ, the backup server stand-in's URLs
 *                             (system property "backupserver.url", default http://127.0.0.1:7495/)
 *     verifyWipe, sendWipeStatus {InVerifyWipe{acctAlias,authToken,deviceId}}: {valid:1} when the
 *                             token, account and device belong together, else {valid:0}
 *     changeEmailAddress, changePassword (by the sign-in token or the one a challenge sign-in
 *                             gave; may set a new challenge answer), requestPasswordResetEmail,
 *     requestResendVerificationEmail (the mail is only recorded), getAllChallengeQuestions
 *                             {OutChallengeQuestions{challengeQuestions[{id,question}]}},
 *     getAccountChallengeQuestions (the account's, as createDeviceAccount's response{questionID,
 *                             response} set it), authenticateFromChallengeQuestions
 *                             {AuthenticateInfo{token}} on the right answer, sendXmppMessage
 *                             (recorded) {OutXmppMessage}, updateDeviceInfo {OutUpdateDeviceInfo{status}},
 *     appInstalled, appDeleted, processDownload (recorded) "success"
 * Accounts are kept in memory. Sign-in answers AuthenticateInfoEx{accountAlias,token,accountState,
 * expirationTime,authenticationTime,accountExpirationTime,jabberId,uniqueId}; errors are
 * {JSONException{errorCodes,message}} (PAMS1001 wrong email or password, PAMS1002 email taken,
 * PAMS1104 unknown token); a change that succeeds answers an empty body.
 */
package stubs.accountserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountServer {

  public static final int DEFAULT_PORT = 7490;
  public static final String DEFAULT_KEYSTORE = "accountserver.p12";
  public static final String PASSWORD = "changeit";
  static final String SERVICES_PATH = "/palmcsext/services/deviceJ/";

  /** One account. */
  static class Account {
    String email;
    String password;
    JSONObject info = new JSONObject();
    String deviceId;
    String token;
    String uniqueId = UUID.randomUUID().toString();
    String questionId;
    String answer;
    String resetToken;
  }

  /** The server's challenge questions: id, question. */
  static final String[][] QUESTIONS = {
      {"1", "What was the name of your first pet?"},
      {"2", "In what city were you born?"},
      {"3", "What is your mother's maiden name?"}};

  /** Mails, XMPP messages and app reports the server has sent or received, in order. */
  final List<String> record = new ArrayList<String>();

  private final Map<String, Account> accounts = new HashMap<String, Account>();
  private final HttpsServer server;

  public AccountServer(int port, File keystore) throws Exception {
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
    server.createContext("/", this::handle);
  }

  /** Makes the keystore with keytool unless it is there, and serves its key. */
  static SSLContext sslContext(File keystore) throws Exception {
    if (!keystore.exists()) {
      String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
      Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "accountserver", "-keyalg", "RSA",
          "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
          "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
          .redirectErrorStream(true).start();
      p.getInputStream().transferTo(OutputStream.nullOutputStream());
      if (p.waitFor() != 0) {
        throw new IOException("keytool could not make " + keystore);
      }
    }
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keystore)) {
      ks.load(in, PASSWORD.toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, PASSWORD.toCharArray());
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), null, null);
    return ctx;
  }

  public AccountServer start() {
    server.start();
    return this;
  }

  public void stop() {
    server.stop(0);
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /** host:port of this server, as the location server names it. */
  String host() {
    return "127.0.0.1:" + getPort();
  }

  private void handle(HttpExchange ex) throws IOException {
    String answer;
    try {
      String path = ex.getRequestURI().getPath();
      if (path.equals("/getdomain")) {
        answer = location(ex.getRequestURI().getRawQuery());
      } else if (path.startsWith(SERVICES_PATH) && ex.getRequestMethod().equals("POST")) {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        answer = call(path.substring(SERVICES_PATH.length()), new JSONObject(body));
      } else {
        ex.sendResponseHeaders(404, -1);
        ex.close();
        return;
      }
    } catch (JSONException e) {
      answer = error("PAMS0001", "bad request: " + e.getMessage());
    }
    byte[] out = answer.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
    if (out.length > 0) {
      OutputStream os = ex.getResponseBody();
      os.write(out);
    }
    ex.close();
  }

  synchronized String location(String query) throws JSONException {
    String email = null;
    for (String kv : (query == null ? "" : query).split("&")) {
      if (kv.startsWith("email=")) {
        email = URLDecoder.decode(kv.substring(6), StandardCharsets.UTF_8);
      }
    }
    JSONObject d = new JSONObject();
    if (email == null || email.indexOf('@') < 1) {
      d.put("rc", "DIR05001");
    } else {
      d.put("rc", "DIR00000").put("locationdomain", "127.0.0.1").put("locationhost", host())
          .put("accountexists", accounts.containsKey(email.toLowerCase()) ? 1 : 0);
    }
    return new JSONObject().put("getdomain", d).toString();
  }

  static String error(String code, String message) {
    try {
      return new JSONObject().put("JSONException", new JSONObject().put("errorCodes", code).put("message", message)).toString();
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  private Account byToken(String token) {
    for (Account a : accounts.values()) {
      if (a.token != null && a.token.equals(token)) {
        return a;
      }
    }
    return null;
  }

  /** A new token for the account on the device, as AuthenticateInfoEx. */
  private String signIn(Account a, String deviceId) throws JSONException {
    a.token = UUID.randomUUID().toString().replace("-", "");
    if (deviceId != null) {
      a.deviceId = deviceId;
    }
    long now = System.currentTimeMillis();
    String user = a.email.replace('@', '.');
    return new JSONObject().put("AuthenticateInfoEx", new JSONObject().put("accountAlias", a.email).put("token", a.token)
        .put("accountState", "Active").put("authenticationTime", String.valueOf(now))
        .put("expirationTime", String.valueOf(now + 30L * 24 * 3600 * 1000)).put("accountExpirationTime", "")
        .put("jabberId", new JSONObject().put("user", user).put("domain", "127.0.0.1").toString())
        .put("uniqueId", a.uniqueId)).toString();
  }

  synchronized String call(String method, JSONObject body) throws JSONException {
    if (method.equals("getPreferences")) {
      String key = body.getJSONObject("InPreferences").getString("preferenceKey");
      JSONObject out = new JSONObject();
      if (key.startsWith("SMS, MO_CODE, ")) {
        out.put("parameterInfos", new JSONObject().put("category", "SMS").put("key", "MO_CODE").put("value", "2468"));
      } else {
        JSONArray infos = new JSONArray();
        if (key.equals("APPLICATIONS, ACCT_SRV")) {
          infos.put(new JSONObject().put("category", "SETTINGS").put("key", "URL").put("value", "https://" + host() + SERVICES_PATH));
          infos.put(new JSONObject().put("category", "SETTINGS").put("key", "VPHONE").put("value", "REG <token> <deviceid>"));
        }
        if (key.equals("APPLICATIONS, BKUP_SRV")) {
          // the backup server stand-in (stubs.backup.BackupServer): SyncML store and JSON web service
          String backup = System.getProperty("backupserver.url", "http://127.0.0.1:7495/");
          infos.put(new JSONObject().put("category", "SETTINGS").put("key", "BKUP").put("value", backup + "syncml"));
          infos.put(new JSONObject().put("category", "SETTINGS").put("key", "BKUP_WSJ").put("value", backup + "ws/"));
        }
        out.put("parameterInfos", infos);
      }
      return new JSONObject().put("OutParameterInfo", out).toString();
    }
    if (method.equals("isUserValid")) {
      JSONObject in = body.getJSONObject("InAuth");
      Account a = accounts.get(in.getString("accountAlias").toLowerCase());
      boolean valid = a != null && a.password.equals(in.getString("password"));
      JSONObject out = new JSONObject().put("status", valid);
      if (valid) {
        out.put("accountAlias", a.email);
      }
      return new JSONObject().put("OutUserValid", out).toString();
    }
    if (method.equals("isDeviceInUse")) {
      JSONObject in = body.getJSONObject("InDeviceInUse");
      Account a = accounts.get(in.getString("emailAddress").toLowerCase());
      boolean inUse = a != null && a.deviceId != null && !a.deviceId.equals(in.getString("deviceID"));
      return new JSONObject().put("OutDeviceInUse", new JSONObject().put("inUse", inUse)).toString();
    }
    if (method.equals("createDeviceAccount")) {
      JSONObject in = body.getJSONObject("InCreateDeviceAccount");
      JSONObject info = in.getJSONObject("account");
      String email = info.getString("email").toLowerCase();
      if (accounts.containsKey(email)) {
        return error("PAMS1002", "An account exists for " + email);
      }
      Account a = new Account();
      a.email = email;
      a.password = in.getString("password");
      a.info = info;
      JSONObject response = in.optJSONObject("response");
      if (response != null) {
        a.questionId = response.getString("questionID");
        a.answer = response.getString("response");
      }
      accounts.put(email, a);
      return signIn(a, in.getJSONObject("device").getString("deviceID"));
    }
    if (method.equals("authenticateFromDevice")) {
      JSONObject in = body.getJSONObject("InAuthenticateFromDevice");
      Account a = accounts.get(in.getString("accountAlias").toLowerCase());
      if (a == null || !a.password.equals(in.getString("password"))) {
        return error("PAMS1001", "Invalid email or password");
      }
      JSONObject device = in.optJSONObject("device");
      return signIn(a, device == null ? null : device.optString("deviceID", null));
    }
    if (method.equals("getAccountInfo")) {
      Account a = byToken(body.optString("authToken"));
      if (a == null) {
        return error("PAMS1104", "Invalid token");
      }
      return new JSONObject().put("AccountInfo", a.info).toString();
    }
    if (method.equals("updateAccountInfo")) {
      JSONObject in = body.getJSONObject("InUpdateAccountInfo");
      Account a = byToken(in.optString("authToken"));
      if (a == null) {
        return error("PAMS1104", "Invalid token");
      }
      if (!a.password.equals(in.getString("password"))) {
        return error("PAMS1001", "Invalid password");
      }
      JSONObject info = in.getJSONObject("account");
      String email = info.getString("email").toLowerCase();
      if (!email.equals(a.email)) {
        if (accounts.containsKey(email)) {
          return error("PAMS1002", "An account exists for " + email);
        }
        accounts.remove(a.email);
        a.email = email;
        accounts.put(email, a);
      }
      a.info = info;
      return new JSONObject().put("AccountInfo", info).toString();
    }
    if (method.equals("changeAccountPassword")) {
      JSONObject in = body.getJSONObject("InChangeAccountPassword");
      Account a = byToken(in.optString("authToken"));
      if (a == null) {
        return error("PAMS1104", "Invalid token");
      }
      if (!a.password.equals(in.getString("oldPassword"))) {
        return error("PAMS1001", "Invalid password");
      }
      a.password = in.getString("newPassword");
      return "";
    }
    if (method.equals("verifyWipe") || method.equals("sendWipeStatus")) {
      // device wipe: valid when the token, the account and the device belong together
      JSONObject in = body.getJSONObject("InVerifyWipe");
      Account a = byToken(in.optString("authToken"));
      boolean valid = a != null && a.email.equalsIgnoreCase(in.optString("acctAlias")) && in.optString("deviceId").equalsIgnoreCase(a.deviceId);
      return new JSONObject().put("valid", valid ? 1 : 0).toString();
    }
    if (method.equals("changeEmailAddress")) {
      JSONObject in = body.getJSONObject("InChangeEmailAddress");
      Account a = byToken(in.optString("authToken"));
      String email = in.getString("newEmailAddress").toLowerCase();
      if (a == null) {
        return error("PAMS1104", "Invalid token");
      }
      if (accounts.containsKey(email)) {
        return error("PAMS1002", "An account exists for " + email);
      }
      accounts.remove(a.email);
      a.email = email;
      a.info.put("email", email);
      accounts.put(email, a);
      return "";
    }
    if (method.equals("requestPasswordResetEmail") || method.equals("requestResendVerificationEmail")) {
      Account a = method.equals("requestPasswordResetEmail") ? accounts.get(body.getString("email").toLowerCase())
          : byToken(body.optString("authToken"));
      if (a == null) {
        return error(method.equals("requestPasswordResetEmail") ? "PAMS1001" : "PAMS1104", "No such account");
      }
      return note(method + " to " + a.email);
    }
    if (method.equals("getAllChallengeQuestions")) {
      JSONArray questions = new JSONArray();
      for (String[] q : QUESTIONS) {
        questions.put(new JSONObject().put("id", q[0]).put("question", q[1]));
      }
      return new JSONObject().put("OutChallengeQuestions", new JSONObject().put("challengeQuestions", questions)).toString();
    }
    if (method.equals("getAccountChallengeQuestions")) {
      Account a = accounts.get(body.getJSONObject("InGetChallengeQuestion").getString("accountAlias").toLowerCase());
      if (a == null) {
        return error("PAMS1001", "Invalid email");
      }
      JSONObject out = new JSONObject();
      for (String[] q : QUESTIONS) {
        if (q[0].equals(a.questionId)) {
          out.put("challengeQuestions", new JSONObject().put("id", q[0]).put("question", q[1]));
        }
      }
      return new JSONObject().put("OutChallengeQuestions", out).toString();
    }
    if (method.equals("authenticateFromChallengeQuestions")) {
      JSONObject in = body.getJSONObject("InAuthFromCQ");
      Account a = accounts.get(in.getString("accountAlias").toLowerCase());
      JSONObject response = in.getJSONArray("response").getJSONObject(0);
      if (a == null || a.questionId == null || !a.questionId.equals(response.getString("questionID"))
          || !a.answer.equals(response.getString("response"))) {
        return error("PAMS1001", "Invalid email or answer");
      }
      a.resetToken = UUID.randomUUID().toString().replace("-", "");
      return new JSONObject().put("AuthenticateInfo", new JSONObject().put("accountAlias", a.email).put("token", a.resetToken)).toString();
    }
    if (method.equals("changePassword")) {
      // after a challenge sign-in (its token) or signed in; may set a new challenge answer
      JSONObject in = body.getJSONObject("InChangePassword");
      String token = in.optString("authToken");
      Account a = byToken(token);
      for (Account b : accounts.values()) {
        if (token.equals(b.resetToken)) {
          a = b;
        }
      }
      if (a == null) {
        // not PAMS1104: a used challenge token does not end the device's sign-in
        return error("PAMS1001", "Invalid or used token");
      }
      a.password = in.getString("newPassword");
      a.resetToken = null;
      JSONObject response = in.optJSONObject("newResponse");
      if (response != null) {
        a.questionId = response.getString("questionID");
        a.answer = response.getString("response");
      }
      return "";
    }
    if (method.equals("sendXmppMessage")) {
      JSONObject in = body.getJSONObject("InXmppMessage");
      Account a = byToken(in.optString("token"));
      if (a == null) {
        return error("PAMS1104", "Invalid token");
      }
      note("xmpp from " + a.email + " (" + in.optString("deviceId") + ") to " + in.getString("target") + " for "
          + in.getString("consumer") + ": " + in.getString("message"));
      return new JSONObject().put("OutXmppMessage", new JSONObject().put("returnValue", true)).toString();
    }
    if (method.equals("updateDeviceInfo")) {
      JSONObject in = body.getJSONObject("InUpdateDeviceInfo");
      Account a = byToken(in.optString("authToken"));
      if (a == null) {
        return error("PAMS1104", "Invalid token");
      }
      a.info.put("deviceInfo", in.getJSONObject("deviceInfo"));
      return new JSONObject().put("OutUpdateDeviceInfo", new JSONObject().put("status", true)).toString();
    }
    if (method.equals("appInstalled") || method.equals("appDeleted") || method.equals("processDownload")) {
      // {In<Method>:{accountTokenInfo:{token,email,deviceId,carrier}, app fields}}: "success" when recorded
      JSONObject in = body.getJSONObject("In" + Character.toUpperCase(method.charAt(0)) + method.substring(1));
      Account a = byToken(in.getJSONObject("accountTokenInfo").optString("token"));
      if (a == null) {
        return error("PAMS1104", "Invalid token");
      }
      in.remove("accountTokenInfo");
      note(method + " by " + a.email + ": " + in);
      return "success";
    }
    return error("PAMS0002", "Unknown method " + method);
  }

  /** Records what the server sent or received (printed too); answers an empty body. */
  private String note(String what) {
    record.add(what);
    System.out.println("account server: " + what);
    return "";
  }

  /** The record so far. */
  public synchronized List<String> record() {
    return new ArrayList<String>(record);
  }

  public static void main(String[] args) throws Exception {
    AccountServer s = new AccountServer(Integer.getInteger("accountserver.port", DEFAULT_PORT),
        new File(System.getProperty("accountserver.keystore", DEFAULT_KEYSTORE))).start();
    System.out.println("account server listening on https://" + s.host() + SERVICES_PATH);
  }
}
