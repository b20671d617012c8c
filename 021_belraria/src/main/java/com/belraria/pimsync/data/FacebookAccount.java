/*
 * Holds the extra state of an Account subclass: a user id, an expiration value and the last
 * contact sync time, with the login kept in inherited Credentials. Older data is upgraded in two
 * places that follow the same version steps: setFromJSONObject upgrades a restored backup, and
 * handleMigration rewrites the stored table. The legacy fbAuthToken field is kept so that data
 * saved before version 6 can still move its token into the inherited authToken.
 */
package com.belraria.pimsync.data;

import com.belraria.accounts.Account;
import com.belraria.accounts.AccountManager;
import com.belraria.accounts.AccountType;
import com.belraria.accounts.Credentials;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Migration;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.util.DebugLogger;

import org.json.JSONObject;

public class FacebookAccount extends Account {

	private static final long serialVersionUID = 6;
	private static final DebugLogger logger = new DebugLogger(FacebookAccount.class);

    public static final String FACEBOOK_ACCOUNT_ID_PREFIX = "Facebook_account:";
    public static long restoredSerialVersionUID = -1;

	private long lastContactSyncTime;
	private String fbUserId;
	private long expiration;

    // old token field, still needed for migration
    private String fbAuthToken = null;

	public FacebookAccount()
	{
		this(null, null);
	}
	
	/**
	 * Credentials are always created, tagged "facebook", even when the no-argument constructor
	 * passes null for both user and password.
	 */
	public FacebookAccount(String user, String pass)
	{
		super();
		lastContactSyncTime=0;
		setCredentials(new Credentials(user,pass,"facebook"));
	}
	
	public void setFromJSONObject(JSONObject src) throws ActiveRecordException
	{
		if(src == null)
		{
			return;
		}

        // The version is read before the fields are filled; a backup without "_version" gives -1,
        // so every upgrade step runs, while a backup at version 4 runs only the version-5 and
        // version-6 steps.
        long version = src.optLong("_version", -1);

		ActiveRecord.setFromJSONObjectUsingReflection(this, src);

        // The upgrades run only when the inherited creatingOnRestore flag is set; a plain load
        // takes the fields as they are.
        if ( creatingOnRestore ) {
            // Migrate using old backup formats
            if ( version < 3 ) {
                // The backup stores the account type's backupID under a key named after the
                // AccountType class; 0 means absent and skips the lookup.
                long backupID = src.optLong("com.belraria.accounts.AccountType", 0l);
                if ( backupID != 0l ) {
                    AccountType at = ActiveRecord.findFirst(Sql.all(AccountType.class).where("backupID = ?", backupID));
                    if ( at != null ) {
                        this.accountSpecificIcons = at.getIcons();
                    }
                }
            }

            if ( version < 4 ) {
                // The static field starts at -1 and is set only here, so it holds the version of
                // the last restored backup older than 4.
                restoredSerialVersionUID = version;
            }

            if ( version < 5 ) {
                // This mirrors the version-5 rename in handleMigration, so restored and migrated
                // accounts end up with the same name.
                if ( name.equals("FacebookFeed") ) {
                    name = "Facebook";
                }
            }

            if ( version < 6 ) {
                // The legacy token is copied only when it is non-null and non-empty, so an empty
                // one never replaces the inherited token.
                if ( null != fbAuthToken && !"".equals(fbAuthToken) ) {
                    setAuthToken(fbAuthToken);
                }
            }
        }
	}

    /**
     * Each step runs for every old version below its threshold, so these steps are cumulative. The
     * rename must come before the token copy, because the copy matches only rows already named
     * "Facebook".
     */
    public static void handleMigration(Migration<Account> migration) throws ActiveRecordException {
        String tableName = ActiveRecord.tableName(FacebookAccount.class);

        if ( migration.getOldVersion() < 3 ) {
        }

        if ( migration.getOldVersion() < 4 ) {
        }

        if ( migration.getOldVersion() < 5 ) {
            // name is now "Facebook" not "FacebookFeed"
            Batch b = Batch.create();
            b.sqlWrite("UPDATE " + tableName + " SET name = ? WHERE name = ?",
                       new Object[]{"Facebook", "FacebookFeed"});
            b.execute();
        }

        if ( migration.getOldVersion() < 6 ) {
            // move token to new authToken field

            Batch b = Batch.create();
            // The copy stays within this table and affects only rows named "Facebook", which after
            // the previous step include rows that were once "FacebookFeed".
            b.sqlWrite("UPDATE " + tableName
                    + " SET authToken = fbAuthToken"
                    + " WHERE name = ?",
                    new Object[]{"Facebook"});
            b.execute();

        }

    }

    /**
     * The inherited username is joined to the prefix; a null username yields the prefix followed
     * by "null".
     */
    public String getAccountIdStr() {
        return FACEBOOK_ACCOUNT_ID_PREFIX + username;
    }

    /**
     * A session counts as valid whenever AccountManager returns any token for this account; the
     * stored expiration is not checked here.
     */
    public boolean hasValidSession()
    {
		if(null == AccountManager.getAuthToken(this))
		{
			return false;
		}
        return true;
    }

	public String getUsername()
	{
		return username;
	}
	
	public void setUsername(String name)
	{
		username = name;
	}

    /**
     * Returns null when no credentials have been set.
     */
    public String getPassword() {
        Credentials c = getCredentials();
        return (c == null) ? null : c.getPassword();
	}
	
	public long getLastContactSyncTime()
	{
		return lastContactSyncTime;
	}
	
	public void setLastContactSyncTime(long time)
	{
		lastContactSyncTime=time;
	}
	
	public long getExpiration() {
		return expiration;
	}

	public void setExpiration(long expiration) {
		this.expiration = expiration;
	}
	
	public String getUserId()
	{
		return fbUserId;
	}

	public void setUserId(String id)
	{
		fbUserId = id;
	}

    // Allow for migration to the authToken
    public String getOldAuthToken() {
        return fbAuthToken;
    }
}
