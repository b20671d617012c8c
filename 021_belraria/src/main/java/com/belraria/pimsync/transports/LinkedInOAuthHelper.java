package com.belraria.pimsync.transports;

import com.google.gdata.client.authn.oauth.OAuthException;
import com.google.gdata.client.authn.oauth.OAuthHelper;
import com.google.gdata.client.authn.oauth.OAuthHmacSha1Signer;
import com.google.gdata.client.authn.oauth.OAuthHttpClient;
import com.google.gdata.client.authn.oauth.OAuthParameters;
import com.google.gdata.client.authn.oauth.OAuthUtil;
import com.belraria.oasis.util.HttpHelper;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * OAuth implementation for LinkedIn
 */
public class LinkedInOAuthHelper extends OAuthHelper {

    private String consumerKey;
    private String consumerSecret;
    private final OAuthHttpClient httpClient = new OAuthHttpClient();


    /**
     * @param requestTokenUrl
     * @param userAuthorizationUrl
     * @param consumerKey
     * @param consumerSecret
     */
    public LinkedInOAuthHelper(String requestTokenUrl,
            String userAuthorizationUrl, String consumerKey,
            String consumerSecret) {

        // No access-token URL is passed, because login goes through authenticate() and not the
        // usual token exchange.
        super(requestTokenUrl, userAuthorizationUrl, null,
                new OAuthHmacSha1Signer());

        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    /**
     * Two steps: fetch a request token with the consumer key, then authorize it with the user's
     * credentials. The caller reads the token pair from the returned connection.
     */
    public HttpURLConnection login(String login, String password) throws OAuthException, IOException {
        // setup the request token exchange
        OAuthParameters params = new OAuthParameters();
        params.setOAuthConsumerKey(consumerKey);
        params.setOAuthConsumerSecret(consumerSecret);
        // get the request token
        String requestToken = getRequestToken(params);

        // next, authorize the request token with the user's login and password
        params.reset();
        params.setOAuthToken(requestToken);
        return authenticate(login, password, params);
    }
    
    /**
     * Signs a GET to urlString with the stored access token and secret, and asks for gzip, so the
     * caller has to handle a compressed body.
     */
    public HttpURLConnection submitAPIRequest(String token, String tokenSecret, String urlString) throws OAuthException, IOException {
        // sign the request with the access token
        OAuthParameters params = new OAuthParameters();
        params.setOAuthConsumerKey(consumerKey);
        params.setOAuthConsumerSecret(consumerSecret);
        params.setOAuthToken(token);
        params.setOAuthTokenSecret(tokenSecret);
        
        URL url  = getOAuthUrl(urlString, "GET", params);
        HttpURLConnection connection = HttpHelper.getConnection(url);
        connection.setRequestProperty("Accept-Encoding", "gzip");
        connection.connect();
        return connection;
    }
    
    /**
     * execute the oauth exchange to get a requestToken
     * 
     * @param params holds a consumer key & secret 
     * @return requestToken
     * @throws OAuthException
     */
    private String getRequestToken(OAuthParameters params) throws OAuthException {
  
      // exercise the oauth exchange to get a request token
      URL url = getOAuthUrl(getRequestTokenUrl(), "GET", params);
      // The response is form-encoded, e.g. "oauth_token=abc&oauth_token_secret=xyz", and only
      // oauth_token is read.
      String response = httpClient.getResponse(url);
      String requestToken = null;
      // parse the request token response body
      if (null != response) {
          Map<String, String> queryParams = OAuthUtil.parseQuerystring(response);
          if (null != queryParams) {
              requestToken = queryParams.get("oauth_token");
              if (null != requestToken) {
                  return requestToken;
              }
          }
      }
      // null means no token was returned; login goes on and passes a null token to authenticate.
      return null;
    }
  
    /**
     * exercise authentication for the user by posting the login and password
     * together with the request token.
     * 
     * @param params holds request token
     * @return the connection of the authentication post
     * @throws OAuthException
     * @throws IOException
     */
    private HttpURLConnection authenticate(String login, String password, OAuthParameters params) throws OAuthException, IOException {
  
      String loginUrl = getUserAuthorizationUrl();
      
      // Signs the request with POST, then reuses its query string as the form body, so the body
      // and its signature both carry the token and OAuth fields.
      URL url = getOAuthUrl(loginUrl, "POST", params); // create the initial OAuth "POST" string with token and appid
      StringBuilder queryString = new StringBuilder(url.getQuery());
      // login and password are appended after signing, so they are not part of the signed
      // parameters.
      queryString.append("&login=" + OAuthUtil.encode(login) + "&password=" + OAuthUtil.encode(password));
      return authenticationPost(loginUrl, queryString.toString());
    }
    
    /**
     * Sends urlParameters as an x-www-form-urlencoded POST body and returns the connection unread;
     * the caller reads the status and body.
     */
    public static HttpURLConnection authenticationPost(String targetURL, String urlParameters) throws IOException  {
        URL url;
        HttpURLConnection conn;

        url = new URL(targetURL);
        conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // getBytes uses the platform charset, the same one writeBytes needs to match; writeBytes
        // keeps only the low byte of each char, so it fits only ASCII bodies. The form encoding
        // above makes the body ASCII.
        conn.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
        conn.setRequestProperty("Content-Language", "en-US");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);

        // Send request
        DataOutputStream os = new DataOutputStream(conn.getOutputStream());
        os.writeBytes(urlParameters);
        os.flush();
        os.close();

        return conn;
    }
  
}
