/*
 * Logs an account in to LinkedIn over OAuth and fetches its contact list through signed HTTP
 * requests. login first probes any stored token pair with a one-contact getContacts request, and
 * only when that does not return 200 runs the full request-token and username/password exchange
 * through LinkedInOAuthHelper. On success it saves the returned token and secret as JSON on the
 * account, which getContacts reads back to sign later requests. Whatever the outcome, login clears
 * any stored password from the account's credentials before returning.
 */
package com.belraria.pimsync.transports;

import com.google.gdata.client.authn.oauth.OAuthException;
import com.google.gdata.client.authn.oauth.OAuthUtil;
import com.belraria.accounts.Account;
import com.belraria.accounts.Credentials;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.pim.LoginException;
import com.belraria.pimsync.PIMSyncService;
import com.belraria.service.login.LoginResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkedInTransport {
    /**
     * The host can be overridden with the linkedin.url system property; all three endpoint URLs
     * are fixed from it when the class loads.
     */
    private static final String LINKEDIN_SECURED_HOST = System.getProperty("linkedin.url", "https://m.linkedin.com");
    private static final String LINKEDIN_REQUEST_TOKEN_URL = LINKEDIN_SECURED_HOST + "/oauth/request_token";
    private static final String LINKEDIN_LOGIN_URL = LINKEDIN_SECURED_HOST + "/oauth/login_authorize";
    private static final String LINKEDIN_CONTACTS_URL = LINKEDIN_SECURED_HOST + "/contacts.xml";
    /**
     * Consumer credentials are held in rotated form and restored by unscramble during class
     * initialization.
     */
    private static       String CONSUMER_KEY = unscramble("k4VLmz0DrZBDYIeIwCzZ1j");
    private static       String CONSUMER_SECRET = unscramble("YMSadSNRfhIaC65I7n5UtgKNNcVxmOw5xgorJ2hba4");
    
    public static LoginResult login(Account account, String password) throws IOException, OAuthException, JSONException, ActiveRecordException  {
        // A null account yields a failed result without any network call.
        if (null == account) {
            return new LoginResult().setSuccess(false);
        }
        
        LoginResult result = new LoginResult().setSuccess(false);
        String username = account.getLogin();
        HttpURLConnection connection = null;
        LinkedInOAuthHelper oauthHelper = getLinkedInOAuthHelper();
        try {
            String tokensJSONString = account.getAuthToken();
            HttpURLConnection testConnection = null;
            
            // If we have auth token saved check if can access protected resources
            if (null != tokensJSONString)   {
                // Offset 0 and limit 1 with lastSyncTime 0 request a single contact and no since
                // parameter, the smallest call that shows whether the stored token still works. A
                // malformed stored token string makes getContacts throw JSONException, which
                // propagates.
                testConnection = LinkedInTransport.getContacts(account, 0, 0, 1);
            }
            
            if (null != testConnection) {
                int testResponseCode = testConnection.getResponseCode();
                if (testResponseCode == HttpURLConnection.HTTP_OK)  {
                    result.setSuccess(true); // access token successfully authenticated
                    return result;
                }   else if (testResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED && null == password)  {
                    // With the token rejected and no password to retry with, login fails here; the
                    // LoginException is caught below and turned into a failed result. Other
                    // non-200 codes fall through to a full login.
                    PIMSyncService.instanceLogger.warning("Invalid LinkedIn password 1, login=" + account.getLogin().hashCode());
                    throw new LoginException();
                }
            }
            
            // Full exchange: obtain a request token, then post the username and password to
            // authorize it.
            connection = oauthHelper.login(username, password);
        
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK)  {
                String responseStr = slurp(connection.getInputStream());
                if (null != responseStr)    {
                    Map<String, String> responseParams = OAuthUtil.parseQuerystring(responseStr);
                    // All five fields must be present; a 200 response missing any of them leaves
                    // the result failed with no error message.
                    if (responseParams.containsKey("member_id") && responseParams.containsKey("first_name") 
                            && responseParams.containsKey("last_name") && responseParams.containsKey("oauth_token")
                            && responseParams.containsKey("oauth_token_secret"))    {
                        result.setSuccess(true);
                        // The keys auth_token and auth_token_secret are the ones getContacts
                        // reads, so both places must change together.
                        JSONObject tokens = new JSONObject();
                        tokens.put("auth_token", responseParams.get("oauth_token"));
                        tokens.put("auth_token_secret", responseParams.get("oauth_token_secret"));
                        account.setAuthToken(tokens.toString());
                        account.setLoggedIn(true);
                        account.save();
                    }
                }
            }   else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)   {
                // 401 is for invalid password.
                result.setErrorMessage("AcctMgr_Bad_Authentication");
                PIMSyncService.instanceLogger.warning("Invalid LinkedIn password 2, login=" + account.getLogin().hashCode() + " response=" + responseCode + " " + connection.getResponseMessage());
                // Caught by the LoginException handler below, which returns a failed result with
                // the same message key instead of propagating.
                throw new LoginException();
            }   else   {
                result.setErrorMessage("AcctMgr_Authentication_Bad_Request");
                // Any other status returns a failed result without an exception.
                PIMSyncService.instanceLogger.warning("Unable to log in to LinkedIn, login=" + account.getLogin().hashCode() + " response=" + responseCode + " " + connection.getResponseMessage());
            }
        }   catch (LoginException e)   {
            PIMSyncService.instanceLogger.warning("Invalid LinkedIn password 1, login=" + account.getLogin().hashCode());
            result.setSuccess(false);
            result.setErrorMessage("AcctMgr_Bad_Authentication");
            return result;
        }   catch (IOException e)   {
            PIMSyncService.instanceLogger.warning("LinkedIn login failed: ", e);
            // Each handler logs and rethrows the same exception, so callers see the original type.
            throw e; // propagate up
        }   catch (OAuthException e)  {
            PIMSyncService.instanceLogger.warning("LinkedIn login failed: ", e);
            throw e; // propagate up
        }   catch (JSONException e) {
            PIMSyncService.instanceLogger.warning("LinkedIn login failed: ", e);
            throw e; // propagate up
        }   catch (ActiveRecordException e) {
            PIMSyncService.instanceLogger.warning("LinkedIn login failed: ", e);
            throw e; // propagate up
        }   finally {
            // Runs on every exit, including early returns and rethrows; a failed save is only
            // logged, so it cannot replace the result or an exception already in flight.
            if (null != account)    {
                Credentials c = account.getCredentials();
                if ((null != c) && (null != c.getPassword()))   {
                    c.setPassword(null);
                    try {
                        c.save();
                        PIMSyncService.instanceLogger.info("CLEARED LinkedIn PASSWORD! (per LinkedIn TOS)");
                    }   catch (ActiveRecordException e) {
                        PIMSyncService.instanceLogger.warning("", e);
                    }
                }
            }
        }
        return result;
    }
    
    public static HttpURLConnection getContacts(Account account, long lastSyncTime, int offset, int limit) throws OAuthException, JSONException, IOException {
        LinkedInOAuthHelper oauthHelper = getLinkedInOAuthHelper();
        // The account must hold the JSON token pair written by login; a missing key makes
        // getString throw JSONException.
        JSONObject tokens = new JSONObject(account.getAuthToken());

        //send the timestamp for lastSyncTime for fetching incremental list of contacts
        Map<String, String> params = new HashMap<String, String>();
        params.put("start", String.valueOf(offset));
        params.put("limit", String.valueOf(limit));
        params.put("expanded", "true");
        
        // A zero or negative lastSyncTime requests the full list; a positive one adds since for an
        // incremental fetch.
        if (lastSyncTime > 0)
            params.put("since", String.valueOf(lastSyncTime));
        
        // The returned connection is already connected; reading its status and body is left to the
        // caller.
        return oauthHelper.submitAPIRequest(tokens.getString("auth_token"), tokens.getString("auth_token_secret"),
                buildURLWithParameters(LINKEDIN_CONTACTS_URL, params));
    }
    
    private static LinkedInOAuthHelper getLinkedInOAuthHelper() {
        return new LinkedInOAuthHelper
            (LINKEDIN_REQUEST_TOKEN_URL,
             LINKEDIN_LOGIN_URL,
             CONSUMER_KEY,
             CONSUMER_SECRET
            );
    }
    
    /**
     * Appends key=value pairs as given, without URL encoding. Example: base .../contacts.xml with
     * start=0, limit=1, expanded=true gives .../contacts.xml?start=0&limit=1&expanded=true, with
     * pairs in HashMap iteration order. A null map returns the base unchanged.
     */
    private static String buildURLWithParameters(String baseUrl, Map<String, String> params) {
        boolean isFirstParam = true;
        StringBuilder fullUrl = new StringBuilder(baseUrl);

        if (null != params)   {
            if (baseUrl.indexOf("?") < 0)   {
                fullUrl.append("?");
            }
            
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (!isFirstParam)  {
                    fullUrl.append("&");
                }   else {
                    isFirstParam = false;
                }
                
                fullUrl.append(e.getKey());
                fullUrl.append("=");
                fullUrl.append(e.getValue());
            }
        }
        
        return fullUrl.toString();
    }
    
    /**
     * Reads the whole stream into a string.
     *
     * @param in the stream to read
     * @return the stream content
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private static String slurp (InputStream in) throws IOException {
       StringBuffer out = new StringBuffer();
       byte[] b = new byte[4096];
       // Reads 4096-byte chunks until read returns -1, decoding each chunk with the platform
       // default charset.
       for (int n; (n = in.read(b)) != -1;) {
           out.append(new String(b, 0, n));
       }
       return out.toString();
   }
    
    /**
     * Applies a ROT13 transform
     * @param str the string to transform
     * @return the string with all letters rotated over 13 places
     */
    private static String unscramble(String str) {
        StringBuffer b = new StringBuffer(str.length());
        
        for (int i=0; i < str.length(); i++) {
            int c = str.charAt(i);
            // Letters a to m and A to M move forward 13, n to z and N to Z move back 13, and
            // digits or other characters pass through; for example b becomes o and Y becomes L,
            // and applying the method twice restores the input.
            if ( (c >= 'a' && c <= 'm') || (c >= 'A' && c <= 'M') ) {
                b.append((char) (c + 13));
            }   else if ( (c >= 'n' && c <= 'z') || (c >= 'N' && c <= 'Z') )    {
                b.append((char) (c - 13));
            }   else    {
                b.append((char) c);
            }
        }
        return b.toString();
    }
    
}
