package com.belraria.pimsync.auth;

/**
 * Per-login cache entry kept by the authentication service: the last auth token and the cookies
 * got with it. Either may be null.
 */
public class YahooAuthenticationProfile
{
    String authToken = null;

    YahooCookies cookies = null;

    /**
     * @return the authToken
     */
    public String getAuthToken()
    {
        return authToken;
    }

    /**
     * @param authToken the authToken to set
     */
    public void setAuthToken(String authToken)
    {
        this.authToken = authToken;
    }

    /**
     * @return the cookies
     */
    public YahooCookies getYahooCookies()
    {
        return cookies;
    }

    /**
     * @param cookies the cookies to set
     */
    public void setYahooCookies(YahooCookies cookies)
    {
        this.cookies = cookies;
    }
}
