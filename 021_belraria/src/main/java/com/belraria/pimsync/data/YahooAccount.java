/*
 * Account state made of a guid, a token secret, a session handle and two timeouts, which are
 * compared with System.currentTimeMillis(). isLoggedIn and needTokenRefresh both need every
 * credential to be present and the superclass login to hold; they differ only in whether the token
 * timeout has passed.
 */
package com.belraria.pimsync.data;

import com.belraria.accounts.Account;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;

import org.json.JSONObject;

public class YahooAccount extends Account {

	private static final long	serialVersionUID	= 2;

	private String	 guid;
	private String	 authTokenSecret;
	private String	 authSessionHandle;
	private long	 authTokenTimeout;
	private long	 authSessionHandleTimeout;
	private long	 lastContactSyncTime;

	/**
	 * With both timeouts at 0, any current time is later than them, so isLoggedIn stays false
	 * until real timeouts are set.
	 */
	public YahooAccount()
	{
		super();
		guid = null;
		authTokenSecret = null;
		authSessionHandle = null;
		authTokenTimeout = 0;
		authSessionHandleTimeout = 0;
		lastContactSyncTime=0;
	}

    public void setFromJSONObject(JSONObject src) throws ActiveRecordException
	{
		// A null source leaves every field unchanged.
		if(src == null)
		{
			return;
		}
		ActiveRecord.setFromJSONObjectUsingReflection(this, src);
	}

	public boolean isLoggedIn()
	{
		// Example: with a token timeout of 1000, a session timeout of 5000 and now at 3000,
		// isLoggedIn is false and needTokenRefresh is true; once now is past 5000, both are false.
		long now = System.currentTimeMillis();
		return	guid != null &&
				getAuthToken() != null &&
				authTokenSecret != null &&
				authSessionHandle != null &&
				now <= authTokenTimeout &&
				now <= authSessionHandleTimeout &&
				super.isLoggedIn();
	}

    /**
     * Because the token-timeout tests are opposite, this and isLoggedIn are never true at the same
     * time.
     */
    public boolean needTokenRefresh() {
        long now = System.currentTimeMillis();
        return guid != null
                && getAuthToken() != null
                && authTokenSecret != null
                && authSessionHandle != null
                && now > authTokenTimeout
                && now <= authSessionHandleTimeout
                && super.isLoggedIn();
    }

	public String getGuid()
	{
		return guid;
	}

	public void setGuid(String guid)
	{
		this.guid = guid;
	}

	public String getAuthTokenSecret()
	{
		return authTokenSecret;
	}

	public void setAuthTokenSecret(String authTokenSecret)
	{
		this.authTokenSecret = authTokenSecret;
	}

	public String getAuthSessionHandle()
	{
		return authSessionHandle;
	}

	public void setAuthSessionHandle(String authSessionHandle)
	{
		this.authSessionHandle = authSessionHandle;
	}

	public long getAuthTokenTimeout()
	{
		return authTokenTimeout;
	}

	public void setAuthTokenTimeout(long tokenTimeout)
	{
		this.authTokenTimeout = tokenTimeout;
	}

	public long getAuthSessionHandleTimeout()
	{
		return authSessionHandleTimeout;
	}

	public void setAuthSessionHandleTimeout(long authSessionHandleTimeout)
	{
		this.authSessionHandleTimeout = authSessionHandleTimeout;
	}

	public long getLastContactSyncTime()
	{
		return lastContactSyncTime;
	}

	public void setLastContactSyncTime(long lastContactSyncTime)
	{
		this.lastContactSyncTime = lastContactSyncTime;
	}
}
