package com.belraria.pimsync.auth;

import com.belraria.accounts.Account;
import com.belraria.accounts.AccountManager;
import com.belraria.mail.imap.YahooPrefs;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.pimsync.net.HTTPClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide singleton that gets auth tokens and Y/T cookies from the server and caches them per
 * login in authProfiles.
 */
public class YahooAuthenticationService
{
    protected static final ServiceLogger logger =
        new ServiceLogger("com.belraria.pimsync.auth");

    /**
     * Compile-time switch; when true, tokens, cookie URLs and raw responses are written to the
     * warning log.
     */
    final public static boolean debugAuthToken = false;

    private static YahooAuthenticationService service = null;

    private static Map<String, YahooAuthenticationProfile> authProfiles = null;

    private YahooPrefs prefs = null;

    private YahooAuthenticationService()
    {
        // The profile map is static but is created here, so it exists only once getService has
        // built the instance.
        authProfiles = new HashMap<String, YahooAuthenticationProfile>();
        try {
            prefs = YahooPrefs.get(YahooPrefs.class);
        } catch (ActiveRecordException e) {
            // Wrapped as unchecked so callers of getService need not handle the preference-store
            // exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public synchronized static YahooAuthenticationService getService()
    {
        if (service == null) {
            service = new YahooAuthenticationService();
        }
        return service;
    }

    public YahooPrefs getYahooPrefs()
    {
        if (prefs == null) {
            throw new RuntimeException("YahooPrefs is not initialized correctly");
        }
        return prefs;
    }

    /**
     * Returns null when no token has been registered for this login.
     */
    public YahooAuthenticationProfile getYahooSecurityProfile(String login)
    {
        return authProfiles.get(login);
    }

    /** Acquire Yahoo security token.
     *  Throws YahooLoginException if failed.
     *
     * @param tr - transient token request
     * @param acct - account to store the token on, may be null
     * @return authToken
     * @throws MalformedURLException
     * @throws IOException
     * @throws YahooLoginException
     */
    public String requestYahooAuthToken(
            final TokenRequest tr,
            final Account acct)
        throws YahooLoginException, IOException, MalformedURLException
    {
        String authToken = null;
        String getAuthUrlString;

        // Only null is rejected here; a blank password asks to reuse a token already known.
        if (tr.password == null)
        {
            throw new YahooLoginException("Password is missing");
        }

        // get the auth profile if has one for this user
        YahooAuthenticationProfile profile = authProfiles.get(tr.login);
        // read the auth token stored on the account, if any
        authToken = (acct == null) ? null : AccountManager.getAuthToken(acct);

        // A blank password succeeds from the cache or the account. If neither holds a token, it
        // falls through to a server request with the blank password.
        if (tr.password.trim().length() == 0) {
            // if blank password, then need to come back with a known auth token
            if (profile == null && acct != null && authToken != null) {
                // no profile yet, but the account has a token, so cache and
                // return it
                registerAuthToken(tr.login, authToken);
                return authToken;
            } else {
                // a profile with an authToken can be used whether or not an
                // account exists
                if (profile != null && profile.authToken != null) {
                    // Copy the cached token onto an account that lacks one, so the account and the
                    // cache agree.
                    if (acct != null && authToken == null) {
                        // store the cached token on the account
                        updateAccount(acct, profile.authToken);
                    }
                    return profile.authToken;
                }
            }
        } else {
            // non-blank password: reuse the cached profile token for an account
            // that has none yet
            if (profile != null && profile.authToken != null &&
                acct != null && authToken == null)
            {
                // With a non-blank password, an account that already has a token still gets a
                // fresh one from the server. Only an account without a token reuses the cache.
                updateAccount(acct, profile.authToken);
                return profile.authToken;
            }
        }

        // otherwise request a new token from the server
        getAuthUrlString = getAuthTokenURL(tr.unixTime, tr.login, tr.password);

        // The URL carries the URL-encoded login and password, built from the preferences with the
        // request's Unix time.
        HTTPClient client = new HTTPClient(new URL(getAuthUrlString));

        // The device id header is optional; the request is sent without it when the lookup yields
        // null.
        String deviceId = getDeviceId();
        if (deviceId != null)
        {
            client.AddRequestHeader("X-Client-ID", deviceId);
        }

        authToken = parseAuthTokenResponse(client);
        // Caches the new token under the login and, if an account is given, stores it there too.
        setAuthToken(tr, acct, authToken);

        return authToken;
    }

    /**
     * Fetches new cookies with the cached token even if unexpired cookies exist. Throws
     * IllegalArgumentException if the login has no profile or no token.
     */
    public YahooCookies forceYahooCookiesRequest(String login)
        throws YahooLoginException, IOException, MalformedURLException
    {
        //just look up profile again even if there is one
        YahooAuthenticationProfile profile = getYahooSecurityProfile(login);
        if (profile == null) {
            throw new IllegalArgumentException("Yahoo authentication profile is not found for user=" + login);
        }

        String token = profile.getAuthToken();
        if (debugAuthToken) {
            logger.warning("@@@@ forceYahooCookiesRequest: authToken = " + token);
        }
        if (token == null) {
            throw new IllegalArgumentException("Yahoo auth token is not found for user=" + login);
        }
        //set forceRequest so request retrieves cookies from server, even if have in
        // profile and not stale yet
        CookiesRequest cr = createCookiesRequest(login, token);
        cr.setForceRetrieval(true);
        return requestYahooCookies(cr);
    }

    /** Based on the Yahoo authentication token, retrieve proper Yahoo cookies
     *  that can be used during the subsequent content retrieval and sync.
     *  Throws YahooLoginException if failed.
     *
     * @param cr
     * @return the cookies
     * @throws MalformedURLException
     * @throws IOException
     * @throws YahooLoginException
     */
    public YahooCookies requestYahooCookies(
            final CookiesRequest cr)
        throws YahooLoginException, IOException, MalformedURLException
    {
        YahooCookies cookies = null;

        // yahoo auth profile;
        YahooAuthenticationProfile profile = authProfiles.get(cr.login);

        // Cached cookies are reused only when retrieval is not forced and they are within 24 hours
        // of being fetched.
        if (!cr.forceRetrieval && profile.cookies != null && !profile.cookies.areCookiesExpired())
        {
            // use the cached cookies
            return profile.cookies;
        }

        String cookiesURL =
            getCookiesURL(cr.unixTime, cr.authToken);

        if (debugAuthToken) {
            logger.warning("@@@@ cookiesURL = " + cookiesURL);
        }
        HTTPClient hClient = new HTTPClient(new URL(cookiesURL));

        String deviceId = getDeviceId();
        if (deviceId != null)
        {
            hClient.AddRequestHeader("X-Client-ID", deviceId);
        }

        try {
            cookies =
                parseCookiesResponse(hClient, cr, profile);
        } catch (YahooLoginException ye) {
            // had an auth error, remove any auth profile for
            // the user so can redo authentication
            if (authProfiles.containsKey(cr.login)) {
                // Dropping the profile discards the cached token and cookies, so a later token
                // request cannot reuse the rejected token. The exception is still rethrown.
                authProfiles.remove(cr.login);
            }

            throw ye;
        }

        return cookies;
    }

    /** Register an auth token for the given login, creating its auth
     *  profile if needed.
     *
     * @param login
     * @param token
     */
    public void registerAuthToken(final String login, final String token)
    {
        // An existing profile is kept, so its cookies survive a change of token.
        YahooAuthenticationProfile profile = authProfiles.get(login);
        if (profile == null) {
            // create it
            profile = new YahooAuthenticationProfile();
            authProfiles.put(login, profile);
        }
        profile.setAuthToken(token);
    }

    /** clean up and bookkeeping internally for the token
     *
     * @param tr
     * @param acct
     * @param authToken
     */
    private void setAuthToken(
            final TokenRequest tr,
            final Account acct,
            final String authToken)
    {
        registerAuthToken(tr.login, authToken);

        if (acct != null) {
            // update account with new auth token
            updateAccount(acct, authToken);
        }
    }

    public long getUnixTime()
    {
        // Seconds since the epoch, truncated; e.g. 12,345,678 ms gives 12,345.
        return System.currentTimeMillis()/1000;
    }

    private String getAuthTokenURL(final long unixTime, final String login, final String password)
        throws UnsupportedEncodingException
    {
        // Encoded so that characters such as & or + in the login or password do not break the
        // query string.
        String eLogin = URLEncoder.encode(login, "UTF-8");
        String ePassword = URLEncoder.encode(password, "UTF-8");
        return getAuthURL(unixTime, eLogin, ePassword); 
    }

    /** Create the authentication request URL from which the Yahoo authentication
     *  token can be obtained.
     *
     * @param unixTime
     * @param login
     * @param pwd
     * @return full URL of the authentication request
     */
    private String getAuthURL(
        final long unixTime, final String login, final String pwd)
    {
        return prefs.getAuthUrl(String.valueOf(unixTime), login, pwd);
    }

    /** Create the cookies request URL.
     *
     * @param unixTime
     * @param tok
     * @return full URL of the cookies request
     */
    private String getCookiesURL(final long unixTime, final String tok)
    {
        return prefs.getCookieUrl(String.valueOf(unixTime), tok);
    }

    /** Parse the authentication request response and return the auth token.
     * Throws YahooLoginException if it is missing or the request failed.
     *
     * @param client
     * @return authToken
     * @throws YahooLoginException
     * @throws IOException
     */
    private String parseAuthTokenResponse(final HTTPClient client)
        throws YahooLoginException, IOException
    {
        int res;

        res = client.SendRequestWithRedirects(4, null, 0);
        if (res == HTTPClient.kResultOK)
        {
            String partnerId = prefs.getPartnerId();
            String str = client.GetResultString();
            // The token is the text after the partner id and one separator character, up to the
            // next carriage return. E.g. partner id "abc" and body "abc=XYZ\r\n" give "XYZ".
            int pos = str.indexOf(partnerId);
            if (pos >= 0) {
                pos += partnerId.length() + 1;
                int end = str.indexOf('\r', pos);
                if (end >= 0) {
                    return str.substring(pos, end);
                }
            }
            // A body without the partner id or without a closing carriage return counts as a login
            // failure.
            throw new YahooLoginException("Invalid security token: " + str);
        }

        throw new YahooLoginException("Error getting security token: code = " + res);
    }


    /** Parse Yahoo Cookies response and populate yahooCookies
     *
     * @param client - http client used for the request
     * @param cr - cookies request object
     * @param profile - auth profile to remember the cookies
     * @return yahooCookies
     * @throws YahooLoginException
     * @throws IOException
     */
    private YahooCookies parseCookiesResponse(
        final HTTPClient client,
              final CookiesRequest cr,
              YahooAuthenticationProfile profile)
        throws YahooLoginException, IOException
    {
        int res;

        res = client.SendRequestWithRedirects(4, null, 0);
        if (res == HTTPClient.kResultOK)
        {
            // The profile's cookies object is updated in place, so holders of the cached object
            // see the new values.
            if (profile.cookies == null) {
                profile.cookies = new YahooCookies();
            }
            YahooCookies cookies = profile.cookies;
            String str = client.GetResultString();
            if (debugAuthToken) {
                logger.warning("parseCookiesResponse: resultString = " + str);
            }
            // The crumb is the text after "crumb=" up to the next CRLF; e.g. "ok\r\ncrumb=ab1\r\n"
            // gives "ab1".
            int cstart = str.indexOf("crumb=");
            if (cstart > 0) {
                int cend = str.indexOf("\r\n", cstart);
                if (cend > 0) {
                    cookies.yahooCrumb = str.substring(cstart + 6, cend);
                    // now store the Set-Cookie
                    cookies.yahooYCookie = client.GetResponseHeader("Set-Cookie");
                    // should be Y= on Set-Cookie, strip off all other junk
                    if (cookies.yahooYCookie.startsWith("Y=")) {
                        // Keeps only "Y=..." up to the first semicolon, dropping cookie
                        // attributes. The T cookie must come in the second Set-Cookie header.
                        int x =cookies.yahooYCookie.indexOf(';');
                        if (x > 0) {
                            cookies.yahooYCookie = cookies.yahooYCookie.substring(0, x);
                            cookies.yahooTCookie = client.GetResponseHeader("Set-Cookie", 1);
                            if (cookies.yahooTCookie.startsWith("T=")) {
                                int x1 = cookies.yahooTCookie.indexOf(';');
                                if (x1>0) {
                                    cookies.yahooTCookie = cookies.yahooTCookie.substring(0, x1);
                                    // now set start and expiry time
                                    cookies.setCookiesExpiryTime();
                                    // Expiry is set only once the crumb and both cookies have
                                    // parsed.
                                    return cookies;
                                } else {
                                    throw new YahooLoginException("Invalid T cookie format in response: " + str);
                                }
                            } else {
                                throw new YahooLoginException("Missing T cookie in response: " + str);
                            }
                        } else {
                            throw new YahooLoginException("Invalid Y cookie format in response: " + str);
                        }
                    } else {
                        throw new YahooLoginException("Missing Y cookie in response: " + str);
                    }
                } else {
                    throw new YahooLoginException("Invalid crumb format in response: " + str);
                }
            } else {
                throw new YahooLoginException("Missing crumb in response: " + str);
            }
        } else {
            throw new YahooLoginException("Error getting Y/T cookies: code = " + res);
        }
    }

    /** Update the Palm account with the newly retrieved auth token
     *
     * @param acct
     * @param secToken
     */
    public void updateAccount(final Account acct,
                              final String secToken)
    {
        // A null account is ignored. A storage failure is only logged, so the caller still gets
        // the token.
        if (acct != null) {
            try
            {
                AccountManager.setAuthToken(acct, secToken);
            } catch(ActiveRecordException are) {
                logger.warning("Error updating authToken", are);
            }
        }
    }

    public TokenRequest createTokenRequest(String login, String password)
    {
        return new TokenRequest(login, password);
    }

    public CookiesRequest createCookiesRequest(String login, String token)
    {
        // Stamped with the current Unix time in seconds, which goes into the cookie URL.
        return new CookiesRequest(login, token, getUnixTime());
    }

    /**
     * Captures its Unix time when built. The auth URL uses that time, not the time of sending.
     */
    public static class TokenRequest
    {
        String login;

        String password;

        long unixTime;

        /** Transient request object for acquiring auth token
         *
         * @param login
         * @param password
         */
        public TokenRequest(String login, String password) {
            this.login = login;
            this.password = password;
            this.unixTime = System.currentTimeMillis()/1000;
        }

        public String getlogin() {
            return login;
        }

        public String getPassword() {
            return password;
        }

        public long getUnixTime() {
            return unixTime;
        }
    }

    public static class CookiesRequest
    {
        String login;

        String authToken;

        long unixTime;

        /**
         * False by default; set true to bypass cached cookies.
         */
        boolean forceRetrieval;

        /** Transient request object for acquiring Y/T cookies
         *
         * @param login
         * @param authToken
         * @param unixTime
         */
        public CookiesRequest(String login, String authToken, long unixTime) {
            this.login = login;
            this.authToken = authToken;
            this.unixTime = unixTime;
            forceRetrieval = false;
        }

        public String getlogin() {
            return login;
        }

        public String getAuthToken() {
            return authToken;
        }

        public long getUnixTime() {
            return unixTime;
        }

        public boolean isForceRetrieval() {
            return forceRetrieval;
        }

        public void setForceRetrieval(boolean forceRetrieval) {
            this.forceRetrieval = forceRetrieval;
        }
    }

    /**
     * Cached after the first successful lookup. A failed or null lookup is tried again on the next
     * call.
     */
    static String deviceId = null;

    // looked up reflectively from the mail service and cached
    private static String getDeviceId()
    {
        if (deviceId != null)
        {
            return deviceId;
        }
        try {
            // Resolved by name at runtime. If the class or its methods are absent, the failure is
            // logged and null is returned.
            Class<? extends Object> serviceClass = Class.forName("com.belraria.mail.MailService");
            Method getServiceMethod = serviceClass.getMethod("getService");
            Object mailService = getServiceMethod.invoke(null);
            Method getDeviceIdMethod = serviceClass.getMethod("getDeviceId");
            deviceId = (String)getDeviceIdMethod.invoke(mailService);
            return deviceId;
        } catch (ClassNotFoundException e) {
            logger.warning("getDeviceId()", e);
        } catch (NoSuchMethodException e) {
            logger.warning("getDeviceId()", e);
        } catch (IllegalArgumentException e) {
            logger.warning("getDeviceId()", e);
        } catch (IllegalAccessException e) {
            logger.warning("getDeviceId()", e);
        } catch (InvocationTargetException e) {
            logger.warning("getDeviceId()", e);
        }
        return null;
    }
}
