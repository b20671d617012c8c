package com.belraria.pimsync.transports;

import com.belraria.accounts.Account;
import com.belraria.accounts.Credentials;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.util.HttpHelper;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.pimsync.PIMSyncService;
import com.belraria.service.login.LoginResult;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * GDataTransport provides transport services for GData APIs.
 *
 */
public class GDataTransport {

    //Logger for this class
    protected static final ServiceLogger logger = PIMSyncService.instanceLogger;
    
	// Arbitrary name for our source.  Seems to be used for logging
    private static final String SOURCE = "noCompany-TestApp-1";
   
    // We could use GOOGLE or HOSTED, but this seems to work for both
    private static final String ACCOUNT_TYPE = "HOSTED_OR_GOOGLE";
	
    // Login URL
    private static final String LOGIN_URL = "https://www.google.com/accounts/ClientLogin";
    
    // Prepend authToken with this so we can add it in the header
    public static final String AUTH_TOKEN_PREFIX = "GoogleLogin auth=";

    // Constants for GData API versions 1 and 2.
    public static final int VERSION_1 = 1;
    public static final int VERSION_2 = 2;
    
    // Indicates that the service just performed an initial login
    public static boolean justAfterInitialLogin = false;

    /**
     * Logs the user into Google using the Account provided.
     *
     * @param account the Account with which to log in
     * @param service the name of the service which to log in for 
     * @param password override for the password to use
     *
     * @throws IOException if there is a network problem
     */
    public static LoginResult login(com.belraria.accounts.Account account, String service, String password)
        throws IOException {

        if (null == account) {
            return new LoginResult().setSuccess(false);
        }
        
        Credentials creds = account.getCredentials();
        if (creds == null) {
            return new LoginResult().setSuccess(false);
        }
        LoginResult result = new LoginResult().setSuccess(false);

        try {
	        // The fields are form-encoded as UTF-8. The account login is sent as Email.
	        String postData = "accountType=" + URLEncoder.encode(ACCOUNT_TYPE, "UTF-8");
	        postData += "&Email=" + URLEncoder.encode(account.getLogin(), "UTF-8");
	        postData += "&Passwd=" + URLEncoder.encode(password, "UTF-8");
			postData += "&source=" + URLEncoder.encode(SOURCE, "UTF-8");
			postData += "&service=" + URLEncoder.encode(service, "UTF-8");

			// Send off the request and wait for the server to indicate that the token 
			// will be ready.
        	URL loginUrl = new URL(System.getProperty("google.clientlogin.url", LOGIN_URL));
                        HttpURLConnection con = com.belraria.oasis.util.HttpHelper.getConnection(loginUrl);
			con.setRequestMethod("POST");
			// If we don't set the content length, the connection determines the 
			// length automatically
			con.setRequestProperty("Content-Length", Integer.toString(postData.getBytes().length));
			con.setUseCaches(false);
			con.setDoOutput(true);

			// Send the request data
			DataOutputStream outStream = new DataOutputStream(con.getOutputStream());
			outStream.writeBytes(postData);
			outStream.flush();
			outStream.close();

			// Get the response
        con.connect();
			int response = con.getResponseCode();
        if (response == HttpURLConnection.HTTP_OK) {
        	result.setSuccess(true);
        	// The stored token already carries the "GoogleLogin auth=" prefix, so callers can put
        	// it straight into the Authorization header.
        	account.setAuthToken(parseAuthToken(slurp(con.getInputStream())));
        	account.setLoggedIn(true);
        	account.save();
        	sync(account);
        } else if (response == HttpURLConnection.HTTP_FORBIDDEN) {
    		result.setErrorMessage("AcctMgr_Bad_Authentication");
            // The login is logged only as its hashCode.
            PIMSyncService.instanceLogger.warning("Invalid Google password, login=" + account.getLogin().hashCode() + " service=" + service + 
                    " response=" + response + " " + con.getResponseMessage());
        } else {
            result.setErrorMessage("AcctMgr_Authentication_Bad_Request");
            PIMSyncService.instanceLogger.warning("Unable to log in to Google, login=" + account.getLogin().hashCode() + " service=" + service + 
                       " response=" + response + " " + con.getResponseMessage());
        }
        } catch (ActiveRecordException e) {
            PIMSyncService.instanceLogger.severe("Unable to log in to Google, login=" + account.getLogin().hashCode() + " service=" + service, e);
        }
        return result;
    }

    private static String parseAuthToken(String response) {
    	// The token is the text after "Auth=" up to the next newline, or to the end if no newline
    	// follows. The position must be above 0, so "Auth=" at the very start of the response is
    	// not found and null is returned.
    	int authPosition = response.indexOf("Auth=");
    	if(authPosition > 0) {
    		int newLinePosition = response.indexOf('\n', authPosition);
    		if(newLinePosition > 0) {
    			return AUTH_TOKEN_PREFIX + response.substring(authPosition + "Auth=".length(), newLinePosition);
    		}
    		return AUTH_TOKEN_PREFIX + response.substring(authPosition + "Auth=".length());
    	}
    	return null;
    }
    /**
     * Hook for syncing this Account after login; currently does nothing.
     *
     * @param account the Account to sync
     */

    private static void sync(Account account) {
    }

    /**
     * Returns an InputStream for the contents at a GData feed URL.
     *
     * @param account the Account to use for the request
     * @param feedUrl the URL of the feed
     */
    public static InputStream getInputStream(Account account, URL feedUrl) {
        try {
        	HttpURLConnection client = getHttpClient(account, feedUrl);
        	if (client == null) {
        		return null;
        	}
		// The redirect policy is set on the connection before it opens.
		client.setInstanceFollowRedirects(true);
		client.connect();
            return client.getInputStream();
        } catch (IOException e) {
        	e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Get a connection to a feedUrl and set proper properties for the version of gdata.
     *
     * @param url the URL to open
     * @param version of GData, version 1 or version 2
     *
     * @throws IOException if there is a network problem
     */
    private static HttpURLConnection getConnection(URL url, int version) throws java.io.IOException {
        HttpURLConnection conn = com.belraria.oasis.util.HttpHelper.getConnection(url);
        // Version 1 sends no version header. Only version 2 adds "GData-Version: 2".
        if (version == VERSION_2) {
            conn.addRequestProperty("GData-Version", "2");
        }
        
        return conn;
    }
    
    /**
     * Returns a HttpURLConnection for the contents at a GData feed URL.  Defaults to a GData 
     * version 1 request.
     *
     * @param account the Account to use for the request
     * @param feedUrl the URL of the feed
     *
     * @throws IOException if there is a network problem
     */
    public static HttpURLConnection getHttpClient(com.belraria.accounts.Account account, URL feedUrl)
        throws IOException {
        return getHttpClient(account, feedUrl, VERSION_1);
    }

    /**
     * Returns a HttpURLConnection for the contents at a GData feed URL.  This is for working with GData version 2 
     * requests.
     *
     * @param account the Account to use for the request
     * @param feedUrl the URL of the feed
     * @param version the version (1 or 2) of GData to request
     *
     * @throws IOException if there is a network problem
     */
    public static HttpURLConnection getHttpClient(com.belraria.accounts.Account account, URL feedUrl,
                                            int version)
        throws IOException {
        
        if (null == account) {
            logger.warning("invalid parameter");
            return null;
        }

        String authToken = account.getAuthToken();
        // If auth token is null we should probably login again
	if (authToken == null)  {
                logger.warning("invalid auth token");
		return null;
	}

        HttpURLConnection client = getConnection(feedUrl, version);
        client.setInstanceFollowRedirects(true);
        client.addRequestProperty("Authorization", authToken);

        return client;
    }
    
    /**
     * Get a HttpClient with POST credentials.  Defaults to a GData version 1 request.
     *
     */
    public static HttpURLConnection getHttpPostClient(com.belraria.accounts.Account account, URL feedUrl, String method, String postData, String contentType)
        throws IOException {
        return getHttpPostClient(account, feedUrl, method, postData, contentType, VERSION_1);
    }

    /**
     * Get a HttpClient with POST credentials. This is for working with GData version 2 requests
     *
     */
    public static HttpURLConnection getHttpPostClient(com.belraria.accounts.Account account, URL feedUrl, String method, String postData, String contentType, int version)
        throws IOException
    {
        String authToken = account.getAuthToken();
	// If auth token is null we should probably login again
        if (authToken == null) {
	    // we should basically do the AcctManager.login function to regenerate our
	    // auth token.
            throw new IllegalArgumentException("no auth token");
        }

        HttpURLConnection client = null;

        // Set up the HTTP client and get results
            client = getConnection(feedUrl, version);
            // Asks the server to answer a redirect with status 412 and an X-Redirect-Location
            // header instead of a normal redirect, so the POST body can be sent again.
            client.setRequestProperty("X-If-No-Redirect" , "true");
            client.addRequestProperty("Authorization", authToken);
            client.setRequestMethod(method);
            // If we don't set the content length, the connection determines the
            // length automatically
	    byte[] utf = postData.getBytes("UTF-8");
            client.setRequestProperty("Content-Length", Integer.toString(utf.length));
	    client.setRequestProperty("Content-Type", contentType);
            client.setDoOutput(true);
    
            // Send the request data
            DataOutputStream outStream = new DataOutputStream(client.getOutputStream());
            outStream.write(utf);
            outStream.flush();
            outStream.close();
		
	    // Get response and redirect if appropriate
	    if(client.getResponseCode() == 412) {
		    URL redirectUrl = new URL(client.getHeaderField("X-Redirect-Location"));
		    if (isSameHostRedirect(feedUrl, redirectUrl)) {
			    return getHttpPostClient(account, redirectUrl, method, postData, contentType, version);
		    }
		    logger.warning("not following redirect to a different host or a less secure protocol");
	    }

	return client;
    }

    private static boolean isSameHostRedirect(URL original, URL target) {
        if (!original.getHost().equalsIgnoreCase(target.getHost())) {
            return false;
        }
        return target.getProtocol().equalsIgnoreCase(original.getProtocol())
            || "https".equalsIgnoreCase(target.getProtocol());
    }

    public static HttpURLConnection getURLConnection(com.belraria.accounts.Account account, URL feedUrl)
        throws IOException {

        if ((null == account) || (null == feedUrl)) {
            logger.warning("invalid parameter");
            return null;
        }

        String authToken = account.getAuthToken();
        if (authToken == null) {
                logger.warning("invalid auth token");
            return null;
        }

        HttpURLConnection connection = com.belraria.oasis.util.HttpHelper.getConnection(feedUrl);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", authToken);
        return connection;
    }

    /**
     * Creates a GData Atom object, which means records such as events or contacts, on GData servers.
     *
     */
    public static InputStream postAtomData(com.belraria.accounts.Account account, URL feedUrl, String atomData) throws IOException {
        return postAtomData(account, feedUrl, atomData, VERSION_1);
    }

    /**
     * Creates a GData Atom object, which means records such as events or contacts, on GData servers
     * This is for working with GData version 2 requests
     *
     */
    public static InputStream postAtomData(com.belraria.accounts.Account account, URL feedUrl, String atomData, int version)
        throws IOException {
        if ((null == atomData)||(null == account)) {
            throw new IllegalArgumentException();
        }
        HttpURLConnection client = getHttpPostClient(account, feedUrl, "POST", atomData, "application/atom+xml", version);
        int result = client.getResponseCode();
        // Only 201 Created counts as success. Any other code returns null.
        if (result == HttpURLConnection.HTTP_CREATED) {
            return client.getInputStream();
        } else {
            logger.info("failed to create atom data: response code=" + result);
                return null;
        }
    }
    
    /**
     * Updates a GData Atom object, which means records such as events or contacts, on GData servers.
     *
     */
    public static InputStream updateAtomData(com.belraria.accounts.Account account, URL feedUrl, String atomData) throws IOException {
        return updateAtomData(account, feedUrl, atomData, VERSION_1);
    }

    /**
     * Updates a GData Atom object, which means records such as events or contacts, on GData servers
     * This is for working with GData version 2 requests
     *
     */
    public static InputStream updateAtomData(com.belraria.accounts.Account account, URL feedUrl, String atomData, int version)
        throws IOException {
        if ((null == atomData)||(null == account)) {
            throw new IllegalArgumentException();
        }
        HttpURLConnection client = getHttpPostClient(account, feedUrl, "PUT", atomData, "application/atom+xml", version);
        int result = client.getResponseCode();
        // Only 200 counts as success. The error body is read only to be logged.
        if (result == HttpURLConnection.HTTP_OK) {
            return client.getInputStream();
        } else {
            logger.warning("failed to update atom data: " + result + " (" + client.getResponseMessage() + ")");
            InputStream source = client.getErrorStream();
            if (source == null) {
                return null;
            }
                byte[] buffer = new byte[1024];
                StringBuilder str = new StringBuilder();
                int bytesread = source.read(buffer);
                while(bytesread != -1) {
                    str.append(new String(buffer, 0, bytesread));
                    bytesread = source.read(buffer);
                }
                logger.warning("Error: " + str.toString());
                return null;
        }
    }
    
    /**
     * Attempts to delete a GData object
     *
     */
    public static boolean delete(Account account, URL feedUrl) throws IOException {
        return delete(account, feedUrl, VERSION_1);
    }
    
    /*
     * Attempts to delete a GData object.
     * This is for working with GData version 2 requests.
     *
     */
    public static boolean delete(Account account, URL feedUrl, int version) throws IOException {
        if ((null == feedUrl) || (null == account)) {
            throw new IllegalArgumentException();
        }
    
        // getHttpClient returns null when the token is missing, and then this line throws
        // NullPointerException.
        HttpURLConnection client = getHttpClient(account, feedUrl, version);
        client.setRequestMethod("DELETE");
        int result = client.getResponseCode();
        if (result == HttpURLConnection.HTTP_OK) {
            return true;
        } else {
            return false;
        }
    }
    private static String slurp(InputStream in) throws IOException {
        StringBuilder out = new StringBuilder();
        byte[] b = new byte[4096];
        // Each 4096-byte chunk is decoded on its own with the default encoding, so a multibyte
        // character split across chunks decodes wrongly.
        for (int n; (n = in.read(b)) != -1;) {
            out.append(new String(b, 0, n));
        }
        return out.toString();
    }
}
