package com.belraria.pimsync.transports;

import com.belraria.accounts.AccountManager;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.util.HttpHelper;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.parser.Attribute;
import com.belraria.parser.DefaultSAXHandler;
import com.belraria.parser.ParseException;
import com.belraria.parser.SAXParser;
import com.belraria.pim.FacebookEvent;
import com.belraria.pimsync.data.FacebookAccount;
import com.belraria.pimsync.services.FatalSyncException;
import com.belraria.service.login.LoginResult;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

/**
 * Calls of the Facebook REST API (restserver.php): every call carries method, api_key, session_key,
 * call_id, v, format and sig, the MD5 of the sorted "name=value" pairs followed by the application
 * secret. The session key is the account's auth token, got with auth.login from the login and password.
 * The server URL is the system property facebook.restserver.url when set; the secret is the system
 * property facebook.secret.
 */
public class FacebookTransport {
    private static final ServiceLogger logger = new ServiceLogger(FacebookTransport.class.getName());

    private static final String REST_URL = "https://api.facebook.com/restserver.php";
    private static final String API_KEY = "belraria-facebook-api-key";
    private static final String SECRET = System.getProperty("facebook.secret");
    private static final String VERSION = "1.0";

    private static long lastCallId = 0;

    static String getRestUrl() {
        return System.getProperty("facebook.restserver.url", REST_URL);
    }

    /**
     * True when the account has a session; otherwise logs in with the stored password.
     */
    public static boolean login(FacebookAccount account) throws IOException, ParseException {
        if (account.hasValidSession()) {
            return true;
        }
        return login(account, account.getPassword()).isSuccess();
    }

    /**
     * auth.login with the account's login and the given password. On success the session key becomes
     * the account's auth token (shared with its other Facebook accounts) and the uid its user id.
     */
    public static LoginResult login(FacebookAccount account, String password) throws IOException, ParseException {
        LoginResult result = new LoginResult().setSuccess(false);
        if (password == null || password.trim().length() == 0) {
            result.setErrorMessage("AcctMgr_Bad_Authentication");
            return result;
        }
        ArrayList<Parameter> params = new ArrayList<Parameter>();
        params.add(new Parameter("email", account.getLogin()));
        params.add(new Parameter("password", password));
        params = generateParameters((String) null, "auth.login", params, false);

        HttpURLConnection con = post(params);
        int code = con.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            result.setErrorMessage("AcctMgr_Network_Error");
            return result;
        }
        final Hashtable<String, String> fields = new Hashtable<String, String>();
        SAXParser parser = new SAXParser();
        parser.setSAXHandler(new DefaultSAXHandler() {
            private StringBuilder text = new StringBuilder();

            public void startElement(String name, Attribute[] attributes) {
                text.setLength(0);
            }

            public void characters(char[] ch, int start, int length) {
                text.append(ch, start, length);
            }

            public void endElement(String name) {
                fields.put(name, text.toString().trim());
                text.setLength(0);
            }
        });
        InputStream in = con.getInputStream();
        parser.parse(in);
        in.close();

        String session = fields.get("session_key");
        if (session == null) {
            String errorCode = fields.get("error_code");
            logger.warning("FB: login failed, code=" + errorCode + " " + fields.get("error_msg"));
            // 401 is a wrong login or password; any other code is a server or request error.
            result.setErrorMessage("401".equals(errorCode) ? "AcctMgr_Bad_Authentication" : "AcctMgr_Generic_Error");
            result.setResponse(fields.get("error_msg"));
            return result;
        }
        try {
            account.setUserId(fields.get("uid"));
            String expires = fields.get("expires");
            account.setExpiration(expires == null ? 0 : Long.parseLong(expires));
            account.setLoggedIn(true);
            account.save();
            AccountManager.setAuthToken(account, session);
        } catch (ActiveRecordException e) {
            logger.warning("FB: unable to store the session", e);
            result.setErrorMessage("AcctMgr_Generic_Error");
            return result;
        }
        return result.setSuccess(true);
    }

    /**
     * The parameters of one call, signed: the caller's parameters plus method, api_key, session_key
     * (when there is a session), call_id, v, format (JSON or XML) and sig.
     */
    public static ArrayList<Parameter> generateParameters(String authToken, String method, ArrayList<Parameter> params, boolean useJSON) {
        ArrayList<Parameter> all = new ArrayList<Parameter>();
        if (params != null) {
            all.addAll(params);
        }
        all.add(new Parameter("method", method));
        all.add(new Parameter("api_key", API_KEY));
        if (authToken != null) {
            all.add(new Parameter("session_key", authToken));
        }
        all.add(new Parameter("call_id", nextCallId()));
        all.add(new Parameter("v", VERSION));
        all.add(new Parameter("format", useJSON ? "JSON" : "XML"));
        all.add(new Parameter("sig", sign(all)));
        return all;
    }

    public static ArrayList<Parameter> generateParameters(FacebookAccount account, String method, ArrayList<Parameter> params, boolean useJSON) {
        return generateParameters(AccountManager.getAuthToken(account), method, params, useJSON);
    }

    /**
     * The GET URL of a signed call.
     */
    public static String buildURL(String authToken, String method, boolean useJSON, ArrayList<Parameter> params) {
        return getRestUrl() + "?" + encode(generateParameters(authToken, method, params, useJSON));
    }

    public static HttpURLConnection submitAPICallWithHeaders(FacebookAccount account, String method, boolean useJSON, Parameter... params) throws IOException {
        ArrayList<Parameter> list = new ArrayList<Parameter>();
        for (Parameter p : params) {
            list.add(p);
        }
        return post(generateParameters(account, method, list, useJSON));
    }

    /**
     * The reply body of a call. A server error (5xx) is an IOException, to be retried; a refused
     * request (any other status) is a FatalSyncException.
     */
    public static InputStream submitAPICall(FacebookAccount account, String method, boolean useJSON, Parameter... params) throws IOException, FatalSyncException {
        HttpURLConnection con = submitAPICallWithHeaders(account, method, useJSON, params);
        int code = con.getResponseCode();
        if (code >= 500) {
            throw new IOException("FB: bad response: " + code + " " + con.getResponseMessage());
        }
        if (code != HttpURLConnection.HTTP_OK) {
            throw new FatalSyncException("FB: " + method + " refused: " + code + " " + con.getResponseMessage());
        }
        return con.getInputStream();
    }

    /**
     * One window of the friends' profiles (XML, read by FacebookFriendParser): on a first sync
     * (no sync key) all friends, later only those whose profile changed since the sync key (seconds)
     * and the new friends in uidsToAdd. Profiles changed after currSyncTime wait for the next sync.
     */
    public static HttpURLConnection getUsersInfo(FacebookAccount account, String fields, int offset, int max, String syncKey,
            long currSyncTime, List<Long> uidsToAdd) throws IOException {
        StringBuilder query = new StringBuilder();
        query.append("SELECT ").append(fields).append(" FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1 = ")
             .append(account.getUserId()).append(")");
        if (syncKey != null && syncKey.length() > 0 && !"0".equals(syncKey)) {
            query.append(" AND (profile_update_time > ").append(syncKey);
            if (uidsToAdd != null && !uidsToAdd.isEmpty()) {
                query.append(" OR uid IN (").append(makeCSList(uidsToAdd)).append(")");
            }
            query.append(")");
        }
        if (currSyncTime > 0) {
            query.append(" AND profile_update_time <= ").append(currSyncTime);
        }
        query.append(" LIMIT ").append(offset).append(",").append(max);
        return submitAPICallWithHeaders(account, "fql.query", false, new Parameter("query", query.toString()));
    }

    /**
     * The events the user answered with rsvpStatus, keyed by event id.
     */
    public static Hashtable<String, FacebookEvent> getEventsInfo(FacebookAccount account, String fields, String rsvpStatus) throws IOException, FatalSyncException {
        String query = "SELECT " + fields + " FROM event WHERE eid IN (SELECT eid FROM event_member WHERE uid = "
                + account.getUserId() + " AND rsvp_status = '" + rsvpStatus + "')";
        InputStream in = submitAPICall(account, "fql.query", false, new Parameter("query", query));
        FacebookEventParser handler = new FacebookEventParser();
        SAXParser parser = new SAXParser();
        parser.setSAXHandler(handler);
        try {
            parser.parse(in);
        } catch (ParseException e) {
            throw new FatalSyncException(e);
        } finally {
            in.close();
        }
        return handler.getParsed();
    }

    public static String dumpConnectionResultsIntoString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    /**
     * Comma-separated values, as the API takes lists of ids.
     */
    public static String makeCSList(List<?> values) {
        StringBuilder sb = new StringBuilder();
        for (Object v : values) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(v);
        }
        return sb.toString();
    }

    /**
     * Saves the picture at url to destPath; false when the server does not answer 200.
     */
    public static boolean downloadImage(String url, String destPath) throws IOException {
        HttpURLConnection con = HttpHelper.getConnection(new URL(url));
        con.setInstanceFollowRedirects(true);
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return false;
        }
        InputStream in = con.getInputStream();
        OutputStream out = new FileOutputStream(destPath);
        try {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            out.close();
            in.close();
        }
        return true;
    }

    private static HttpURLConnection post(ArrayList<Parameter> params) throws IOException {
        byte[] body = encode(params).getBytes("UTF-8");
        HttpURLConnection con = HttpHelper.getConnection(new URL(getRestUrl()));
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        con.setFixedLengthStreamingMode(body.length);
        DataOutputStream out = new DataOutputStream(con.getOutputStream());
        out.write(body);
        out.flush();
        out.close();
        return con;
    }

    private static String encode(List<Parameter> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Parameter p : params) {
                if (sb.length() > 0) {
                    sb.append("&");
                }
                sb.append(URLEncoder.encode(p.getName(), "UTF-8")).append("=").append(URLEncoder.encode(p.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /**
     * MD5 (hex) of the parameters sorted by name as "name=value", followed by the secret.
     */
    static String sign(List<Parameter> params) {
        List<Parameter> sorted = new ArrayList<Parameter>(params);
        Collections.sort(sorted, new Comparator<Parameter>() {
            public int compare(Parameter a, Parameter b) {
                return a.getName().compareTo(b.getName());
            }
        });
        StringBuilder sb = new StringBuilder();
        for (Parameter p : sorted) {
            sb.append(p.getName()).append("=").append(p.getValue());
        }
        sb.append(SECRET);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized String nextCallId() {
        long now = System.currentTimeMillis();
        lastCallId = (now > lastCallId) ? now : lastCallId + 1;
        return Long.toString(lastCallId);
    }
}
