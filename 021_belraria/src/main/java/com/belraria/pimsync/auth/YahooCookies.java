package com.belraria.pimsync.auth;

/** Yahoo Cookies object containing all pertinent data regarding a
 *  request for yahoo cookies. Includes yahoo crumb, yahoo Y cookie,
 *  and yahoo T cookie.
 *
 */

public class YahooCookies
{
    public static final int ONE_MINUTE = 60*1000; // in milliseconds
    public static final int ONE_HOUR   = ONE_MINUTE * 60;

    String yahooCrumb = null;

    String yahooYCookie = null;

    String yahooTCookie = null;

    // expiry time of the cookies, in milliseconds
    long expiryTimes = Long.MAX_VALUE;

    // start time of these cookies, when retrieved
    long startTime;

    /**
     * @return the yahooCrumb
     */
    public String getYahooCrumb()
    {
        return yahooCrumb;
    }

    /**
     * @param yahooCrumb the yahooCrumb to set
     */
    public void setYahooCrumb(String yahooCrumb)
    {
        this.yahooCrumb = yahooCrumb;
    }

    /**
     * @return the yahooYCookie
     */
    public String getYahooYCookie()
    {
        return yahooYCookie;
    }

    /**
     * @param yahooYCookie the yahooYCookie to set
     */
    public void setYahooYCookie(String yahooYCookie)
    {
        this.yahooYCookie = yahooYCookie;
    }

    /**
     * @return the yahooTCookie
     */
    public String getYahooTCookie()
    {
        return yahooTCookie;
    }

    /**
     * @param yahooTCookie the yahooTCookie to set
     */
    public void setYahooTCookie(String yahooTCookie)
    {
        this.yahooTCookie = yahooTCookie;
    }

    /**
     * Set cookies start and expiry time, set to expire one day later
     */
    public void setCookiesExpiryTime()
    {
        // Valid for 24 hours; e.g. a start of 1,000 ms gives an expiry of 1,000 + 86,400,000 =
        // 86,401,000 ms.
        startTime = System.currentTimeMillis();
        // set expiry time one day later as default
        expiryTimes = startTime + 24 * ONE_HOUR;
    }

    public boolean areCookiesExpired()
    {
        long now = System.currentTimeMillis();
        // A clock earlier than startTime also counts as expired. Until setCookiesExpiryTime runs,
        // startTime is 0 and expiry is Long.MAX_VALUE, so the cookies never expire.
        if (now < startTime || now > expiryTimes) {
            return true;
        }
        return false;
    }

    public String getHTTPHeader()
    {
        return "Y=" + yahooYCookie + "; T=" + yahooTCookie;
    }
}
