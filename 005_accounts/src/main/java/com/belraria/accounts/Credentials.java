package com.belraria.accounts;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Annotation;
import com.belraria.oasis.activerecord.Association;

import org.json.JSONObject;

/**
 * The login and password of one user on one domain, shared by all the accounts made with them
 * (e.g. the Google contacts, calendar and mail accounts of one user). uniqueLogin is
 * appID*domain*normalized login, which is how AccountManager finds existing credentials.
 */
public class Credentials extends ActiveRecordBase implements Annotation.Backup {
	private static final long serialVersionUID = 1L;

	public Association.Many<Account> accounts = hasMany(Account.class);

	private String login;
	private String password;
	private String uniqueLogin;
	private String accountDomain;
	/**
	 * New credentials start with the default app id until setAppID changes it.
	 */
	private String appID = AccountType.DEFAULT_APP_ID;

	static Annotation._Sync _sync_backupID;
	private long backupID;

	public Credentials() {
		super();
		// The backup id is taken from System.nanoTime at construction; setBackupID replaces it.
		backupID = System.nanoTime();
	}

	public Credentials(String login, String password) {
		this();
		this.login = login;
		this.password = password;
	}

	public Credentials(String login, String password, String accountDomain) {
		this(login, password);
		this.accountDomain = accountDomain;
	}

	/**
	 * The login as accounts of domain compare it: trimmed and lower case, except on "eas" whose
	 * logins (DOMAIN\\user) are kept as given.
	 */
	public static String getNormalizedLogin(String login, String domain) {
		if (login == null) {
			return null;
		}
		login = login.trim();
		if (AccountType.EAS_DOMAIN.equals(domain)) {
			return login;
		}
		return login.toLowerCase();
	}

	/** appID*domain*login, e.g. "defaultAppId*gmail*bob@gmail.com". */
	public static String createUniqueLogin(String login, String domain, String appID) {
		if (appID == null) {
			appID = AccountType.NULL_APP_ID;
		}
		// A null domain or login appears as the text "null" in the result.
		return appID + "*" + domain + "*" + login;
	}

	@Override
	public void beforeSave() throws ActiveRecordException {
		// Recomputed on every save, so uniqueLogin always follows the current login, domain and
		// appID.
		uniqueLogin = createUniqueLogin(getNormalizedLogin(login, accountDomain), accountDomain, appID);
		super.beforeSave();
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAccountDomain() {
		return accountDomain;
	}

	public void setAccountDomain(String accountDomain) {
		this.accountDomain = accountDomain;
	}

	public String getUniqueLogin() {
		return uniqueLogin;
	}

	void setAppID(String appID) {
		// A null id is stored as NULL_APP_ID, the same value createUniqueLogin uses for a null
		// appID.
		this.appID = (appID == null) ? AccountType.NULL_APP_ID : appID;
	}

	/** The fields of a backed-up record (restore), by name. */
	@Override
	public void setFromJSONObject(JSONObject object) throws ActiveRecordException {
		if (object != null) {
			ActiveRecord.setFromJSONObjectUsingReflection(this, object);
		}
	}

	public long getBackupID() {
		return backupID;
	}

	public void setBackupID(long backupId) {
		backupID = backupId;
	}
}
