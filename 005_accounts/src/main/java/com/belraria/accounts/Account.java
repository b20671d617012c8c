/*
 * Stores a user account as an active record row and links it to its credentials, its folders, a
 * template account type and a set of services. Rows are built from a ResultSet or from the
 * no-argument constructor. Restored backups pass through setFromJSONObject, which corrects values
 * written by older schema versions. handleMigration upgrades the stored tables step by step, each
 * step guarded by the old version number, and reuses migrateAccountIcons to copy icon JSON from
 * account types into accounts. Before the first save, beforeCreate checks the domain, assigns
 * fixed backup ids for built-in domains and builds the account tag. Deletion removes folders in
 * chunks, then drops credentials that no other account still uses.
 */
package com.belraria.accounts;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Annotation;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Attribute;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Column;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Migration;
import com.belraria.oasis.activerecord.Relationship;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.Table;
import com.belraria.oasis.util.DebugLogger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

// ActiveRecordBase handles properties and setting up of class variables so we don't need to implement
// in account

public class Account extends ActiveRecordBase implements Annotation.Backup {
	private static final long serialVersionUID = 16L;
	// Implements the logging object
	protected static final DebugLogger logger = DebugLogger
			.getLogger(Account.class.getName());

	/**
	 * Several accounts can point at the same Credentials row; afterDelete counts the accounts
	 * still linked to it before deleting it.
	 */
	private Association.One<Credentials> credentials = belongsTo(Credentials.class);

	/**
	 * delete removes these folders itself, 50 per query, before the account row is deleted.
	 */
	private Association.Many<ActiveRecordFolder> folders = hasMany(
			ActiveRecordFolder.class, Relationship.Option.DEPENDENT_DESTROY);

	private Association.One<AccountType> templateAccountType = belongsTo(AccountType.class);
	/**
	 * Many-to-many link to services, declared with the UNIQUE relationship option.
	 */
	private Association.Many<AccountTypeService> accountServices = hasAndBelongsToMany(
			AccountTypeService.class, Relationship.Option.UNIQUE);

	protected boolean enabled = true;

	public String name;

	protected boolean hiddenFromAccountsApp = false;

	/**
	 * A null domain makes checkAccount reject the first save. The placeholder "noDomain" from the
	 * no-argument constructor hides the account from the accounts app and keeps setCredentials
	 * from copying the domain onto credentials.
	 */
	protected String accountDomain = null;

	protected boolean isLoggedIn = false;

	/**
	 * Cached login: setCredentials writes it, and getLogin fills it lazily from the linked
	 * credentials when it is null.
	 */
	protected String username = null;

	private String authToken = null;

	static Annotation._Sync _sync_backupID;
	/**
	 * The no-argument constructor seeds this with System.nanoTime(); beforeCreate replaces it with
	 * a fixed negative id for the four built-in domains listed in getBackupIDForDomain.
	 */
	private long backupID;

	protected String extraDetails = null;

	/**
	 * Built in beforeCreate as appID*domain*login, or appID*domain when there are no credentials.
	 * Restored JSON drops it so that it is recomputed.
	 */
	protected String accountTag = null;

	/**
	 * setAppID maps null to "nullAppId", but the ResultSet constructor stores a null column as
	 * null.
	 */
	private String appID = "defaultAppId";

	protected boolean dataIsReadOnly = false;

	/**
	 * JSON text of icon paths, copied from the linked account type by migration steps 13 to 15 and
	 * by restores of older backups.
	 */
	protected String accountSpecificIcons = null;

	protected String originalLogin;

	protected boolean isBeingRemoved = false;

	// Does this account object exist in the DB already
	protected transient boolean foundInDB = false;
	/**
	 * Transient, like foundInDB, so it is never persisted and starts false on every loaded
	 * instance.
	 */
	protected transient boolean hadToAddService = false;

	/**
	 * Reads each persisted column by name, and a missing column throws SQLException, so
	 * originalLogin and isBeingRemoved need migrations 10 and 12 to have run. By JDBC rules, SQL
	 * NULL comes back as false or 0 from getBoolean and getLong. Field initializers, including the
	 * associations, run before these assignments.
	 */
	public Account(ResultSet rs) throws SQLException {
		this.enabled = rs.getBoolean("enabled");
		this.hiddenFromAccountsApp = rs.getBoolean("hiddenFromAccountsApp");
		this.accountDomain = rs.getString("accountDomain");
		this.isLoggedIn = rs.getBoolean("isLoggedIn");
		this.dataIsReadOnly = rs.getBoolean("dataIsReadOnly");
		this.authToken = rs.getString("authToken");
		this.backupID = rs.getLong("backupID");
		this.username = rs.getString("username");
		this.accountTag = rs.getString("accountTag");
		this.appID = rs.getString("appID");
		this.name = rs.getString("name");
		this.accountSpecificIcons = rs.getString("accountSpecificIcons");
		this.extraDetails = rs.getString("extraDetails");
		this.originalLogin = rs.getString("originalLogin");
		this.isBeingRemoved = rs.getBoolean("isBeingRemoved");
	}

	/**
	 * Runs every step whose guard exceeds the stored version, in ascending order; a database at
	 * version 12 runs steps 13, 14, 15 and 16. Each step executes its own batch before the next
	 * begins, so later steps see the changes of earlier ones.
	 */
	public static void handleMigration(Migration<Account> migration)
			throws ActiveRecordException {
		long oldVersion = migration.getOldVersion();
		String tableName = ActiveRecord.tableName(Account.class);
		Batch b;
		if (oldVersion < 10) {
			// The existence check keeps step 10 from failing with a duplicate column when the
			// column is already present.
			boolean columnExists = Attribute.columnExists(migration,
					"originalLogin");
			if (!columnExists) {
				b = Batch.create(migration.getDatabase());
				b.sqlWrite("ALTER TABLE " + tableName + " ADD COLUMN originalLogin TEXT", new Object[0]);
				b.execute();
			}
		}
		if (oldVersion < 11) {
			Batch batch = Batch.create();
			// Renames every account in the "local" domain; setFromJSONObject applies the same
			// rename to restored backups older than version 11.
			batch.sqlWrite("UPDATE " + tableName + " SET name = ? " + 
					"WHERE accountDomain = ?", new Object[] {"Palm Profile", "local"});
			batch.execute();
		}
		if (oldVersion < 12) {
			b = Batch.create(migration.getDatabase());
			b.sqlWrite("ALTER TABLE " + tableName + " ADD COLUMN isBeingRemoved INTEGER DEFAULT 0", new Object[0]);
			b.execute();
		}

		if (oldVersion < 13) {
			Batch batch = Batch.create();
			batch.sqlWrite("UPDATE " + tableName + " SET name = ? " + 
					"WHERE name = ?", new Object[] {"Google Talk", "GTalk"});
			// Queued in the same batch after the rename, so the modNum bump targets the rows that
			// now carry the new name.
			Attribute.updateModNum(migration, batch, tableName, "name = 'Google Talk'", new Object[0]);
			batch.execute();
			
			String accountTypeTableName = ActiveRecord.tableName(AccountType.class);
			
			batch = Batch.create();
			batch.sqlWrite("UPDATE " + accountTypeTableName + " SET icons = ? " + 
					"WHERE name = ?", new Object[] {"{'32x32CONTACTS':'images/accounts/google-32x32.png', '48x48CONTACTS':'images/accounts/google-48x48.png', '32x32CALENDAR':'images/accounts/googlecalendar-32x32.png', '48x48CALENDAR':'images/accounts/googlecalendar-48x48.png'}", "Google"});
			batch.sqlWrite("UPDATE " + accountTypeTableName + " SET icons = ? " + 
					"WHERE name = ?", new Object[] {"{'32x32CONTACTS':'images/accounts/facebook-32x32.png', '48x48CONTACTS':'images/accounts/facebook-48x48.png', '32x32CALENDAR':'images/accounts/facebook-32x32.png', '48x48CALENDAR':'images/accounts/facebook-48x48.png'}", "Facebook"});
			batch.sqlWrite("UPDATE " + accountTypeTableName + " SET icons = ? " + 
					"WHERE name = ?", new Object[] {"{'32x32PHOTO_UPLOAD':'images/accounts/photobucket-32x32.png'}", "Photobucket"});
			batch.sqlWrite("UPDATE " + accountTypeTableName + " SET icons = ? " + 
					"WHERE name = ?", new Object[] {"{'32x32EMAIL':'images/accounts/gmail-32x32.png', '48X48EMAIL':'images/accounts/gmail-48x48.png'}", "Gmail"});
			batch.sqlWrite("UPDATE " + accountTypeTableName + " SET icons = ? " + 
					"WHERE name = ?", new Object[] {"{'32x32EMAIL':'images/accounts/eas-32x32.png', '48X48EMAIL':'images/accounts/eas-48x48.png'}", "Microsoft Exchange"});
			batch.sqlWrite("UPDATE " + accountTypeTableName + " SET icons = ? " + 
					"WHERE name = ?", new Object[] {"{'32x32IM':'images/accounts/googletalk-32x32.png', '48X48IM':'images/accounts/googletalk-48x48.png'}", "Google Talk"});
			batch.sqlWrite("UPDATE " + accountTypeTableName + " SET icons = ? " + 
					"WHERE name = ?", new Object[] {"{'32x32IM':'images/accounts/aim-32x32.png'}", "AIM"});
			batch.sqlWrite("UPDATE " + accountTypeTableName + " SET icons = ? " + 
					"WHERE name = ?", new Object[] {"{'32x32CONTACTS':'images/accounts/mypalm-32x32.png', '48x48CONTACTS':'images/accounts/mypalm-48x48.png', '32x32CALENDAR':'images/accounts/mypalm-32x32.png', '48x48CALENDAR':'images/accounts/mypalm-48x48.png'}", "Palm Profile"});
			batch.sqlWrite("UPDATE " + accountTypeTableName + " SET icons = ? " + 
					"WHERE name = ?", new Object[] {"{'32x32CONTACTS':'images/accounts/sim-32x32.png', '48x48CONTACTS':'images/accounts/sim-48x48.png'}", "SIM"});
			batch.sqlWrite("UPDATE " + accountTypeTableName + " SET icons = ? " + 
					"WHERE name = ?", new Object[] {"{'32x32EMAIL':'images/accounts/envelope-closed-32x32.png', '48X48EMAIL':'images/accounts/envelope-closed-48x48.png'}", "Email"});
			batch.execute();
			
			// Runs only after the account-type batch above has executed, so migrateAccountIcons
			// reads the updated icons.
			batch = Batch.create();
			migrateAccountIcons(batch, migration, tableName, accountTypeTableName);
			batch.execute();
		}
		if (oldVersion < 14) {

			// Some of the icons got set up wrong in version 13, fix them
			String accountTypeTableName = ActiveRecord.tableName(AccountType.class);
			Batch batch = Batch.create();
			// These values use double-quoted JSON, and most keys give only the size, without the
			// per-service suffix used in step 13.
			batch.sqlWrite("UPDATE " + accountTypeTableName + " SET icons = ? " + 
					"WHERE name = ?", new Object[] {"{\"32x32CONTACTS\":\"images/accounts/google-32x32.png\", \"48x48CONTACTS\":\"images/accounts/google-48x48.png\", \"32x32CALENDAR\":\"images/accounts/googlecalendar-32x32.png\", \"48x48CALENDAR\":\"images/accounts/googlecalendar-48x48.png\"}", "Google"});
			batch.sqlWrite("UPDATE " + accountTypeTableName + " SET icons = ? " + 
					"WHERE name = ?", new Object[] {"{\"32x32\":\"images/accounts/facebook-32x32.png\", \"48x48\":\"images/accounts/facebook-48x48.png\"}", "Facebook"});
			batch.sqlWrite("UPDATE " + accountTypeTableName + " SET icons = ? " + 
					"WHERE name = ?", new Object[] {"{\"32x32\":\"images/accounts/photobucket-32x32.png\"}", "Photobucket"});
			batch.sqlWrite("UPDATE " + accountTypeTableName + " SET icons = ? " + 
					"WHERE name = ?", new Object[] {"{\"32x32\":\"images/accounts/gmail-32x32.png\", \"48X48\":\"images/accounts/gmail-48x48.png\"}", "Gmail"});
			batch.sqlWrite("UPDATE " + accountTypeTableName + " SET icons = ? " + 
					"WHERE name = ?", new Object[] {"{\"32x32\":\"images/accounts/eas-32x32.png\", \"48X48\":\"images/accounts/eas-48x48.png\"}", "Microsoft Exchange"});
			batch.sqlWrite("UPDATE " + accountTypeTableName + " SET icons = ? " + 
					"WHERE name = ?", new Object[] {"{\"32x32\":\"images/accounts/googletalk-32x32.png\", \"48X48\":\"images/accounts/googletalk-48x48.png\"}", "Google Talk"});
			batch.sqlWrite("UPDATE " + accountTypeTableName + " SET icons = ? " + 
					"WHERE name = ?", new Object[] {"{\"32x32\":\"images/accounts/aim-32x32.png\"}", "AIM"});
			batch.sqlWrite("UPDATE " + accountTypeTableName + " SET icons = ? " + 
					"WHERE name = ?", new Object[] {"{\"32x32\":\"images/accounts/mypalm-32x32.png\", \"48x48\":\"images/accounts/mypalm-48x48.png\"}", "Palm Profile"});
			batch.sqlWrite("UPDATE " + accountTypeTableName + " SET icons = ? " + 
					"WHERE name = ?", new Object[] {"{\"32x32\":\"images/accounts/sim-32x32.png\", \"48x48\":\"images/accounts/sim-48x48.png\"}", "SIM"});
			batch.sqlWrite("UPDATE " + accountTypeTableName + " SET icons = ? " + 
					"WHERE name = ?", new Object[] {"{\"32x32\":\"images/accounts/envelope-closed-32x32.png\", \"48X48\":\"images/accounts/envelope-closed-48x48.png\"}", "Email"});
			batch.execute();
			
			batch = Batch.create();
			migrateAccountIcons(batch, migration, tableName, accountTypeTableName);
			batch.execute();
		}
		// Step 15 sets icons for two more account types, then copies the icons into every account
		// again.
		if (oldVersion < 15) {
			String accountTypeTableName = ActiveRecord.tableName(AccountType.class);
			
			Batch batch = Batch.create();
			batch.sqlWrite("UPDATE " + accountTypeTableName + " SET icons = ? " + 
					"WHERE name = ?", new Object[] {"{\"32x32\":\"images/accounts/yahoo-32x32.png\", \"48x48\":\"images/accounts/yahoo-48x48.png\"}", "Yahoo IM"});
			batch.sqlWrite("UPDATE " + accountTypeTableName + " SET icons = ? " + 
					"WHERE name = ?", new Object[] {"{\"32x32\":\"images/accounts/yahoo-32x32.png\", \"48x48\":\"images/accounts/yahoo-48x48.png\"}", "Yahoo Mail"});
			batch.execute();
			
			batch = Batch.create();
			migrateAccountIcons(batch, migration, tableName, accountTypeTableName);
			batch.execute();
		}

		// Renames matching accounts, then bumps modNum on every row with a positive id in a
		// separate batch, not only on the renamed ones.
		if (oldVersion < 16) {
			Batch batch = Batch.create();
			batch.sqlWrite("UPDATE " + tableName + " SET name = ? " + "WHERE name = ?", 
					new Object[] {"AT&T Address Book", "ATT Address Book"});
			batch.execute();
			Batch batch2 = Batch.create();
			Attribute.updateModNum(migration, batch2, tableName, "id > 0", new Object[0]);
			batch2.execute();
		}
	}

	/**
	 * Reads the id and the account-type key of every account row, looks up that type's icons, and
	 * queues an UPDATE of accountSpecificIcons plus a modNum bump for each account into the
	 * caller's batch. The caller must execute the batch for anything to be written. For example,
	 * account 7 with type 3 gets type 3's icons.
	 */
	private static void migrateAccountIcons(Batch batch,
			Migration<Account> migration, String tableName,
			String accountTypeTableName) throws ActiveRecordException {

		// Iterate all accounts and update the icon attributes
		String accountAcctTypeIdComl = "com_belraria_accounts_AccountType_id";
		Database database = migration.getDatabase();
		Column id = Column.create("id", long.class);
		Column AccountTypeID = Column.create(accountAcctTypeIdComl,
				long.class);
		List<Column> cols = new ArrayList<Column>();
		cols.add(id);
		cols.add(AccountTypeID);

		List<List<Attribute>> results = Table.sqlReadAll(database, cols,
				"SELECT id, " + accountAcctTypeIdComl + " FROM " + tableName, new Object[0]);
		for (List<Attribute> result : results) {
			long idFromDB = 0;
			long accountTypeIDFromDB = 0;
			for (Attribute attribute : result) {
				if (attribute.getName().equals("id")) {
					// The casts rely on both columns having been declared as long in cols above.
					idFromDB = (Long) attribute.getValue();
				} else if (attribute.getName().equals(accountAcctTypeIdComl)) {
					accountTypeIDFromDB = (Long) attribute.getValue();
				}
			}
			// Rows where either value is still 0, such as an account with no linked type, are left
			// unchanged.
			if (idFromDB > 0 && accountTypeIDFromDB > 0) {
				Column icons = Column.create("icons", String.class);
				List<Column> columns = new ArrayList<Column>();
				columns.add(icons);
				List<Attribute> accountTypeAttrs = Table
						.sqlReadOne(database, columns,
								"SELECT icons FROM " + accountTypeTableName
										+ " WHERE id = ?", new Object[] {accountTypeIDFromDB});
				for (Attribute acctTypeAttr : accountTypeAttrs) {
					if (acctTypeAttr.getName().equals("icons")) {
						String iconsFromAcctType = (String) acctTypeAttr
								.getValue();
						// One UPDATE per account, tied to that account's id, so accounts of the
						// same type each receive their own copy.
						batch.sqlWrite("UPDATE " + tableName + " SET "
								+ "accountSpecificIcons = ? " + "WHERE id = ?", new Object[] {iconsFromAcctType, idFromDB});
						// MANUALLY update modNum of changed records
						Attribute.updateModNum(migration, batch, tableName, "id = ?", new Object[] {idFromDB});
					}
				}

			}
		}
	}

	/**
	 * A null object is ignored. On restore, the backup's _version selects the same corrections the
	 * migrations apply. A backup at version 12 skips the local-domain rename, re-copies icons from
	 * the account type with the matching backupID, and applies the step 16 rename. With no
	 * _version (-1), no correction runs.
	 */
	public void setFromJSONObject(JSONObject jsonObject)
			throws ActiveRecordException {
		if (jsonObject == null)
			return;

		jsonObject.remove("accountTag"); // let us recompute this - different
		// when moving across computers
		if (creatingOnRestore)
			jsonObject.remove("isLoggedIn");

		ActiveRecord.setFromJSONObjectUsingReflection(this, jsonObject);

		if (creatingOnRestore) {
			long version = jsonObject.optLong("_version",
					-1);
			if (version != -1) {
				if (version < 11 && accountDomain.equals("local")) {
					name = "Palm Profile";
				}
				// fix the icons, while restoring (they are copied from the
				// account type, if we find one with this backupid)
				if (version < 13 || version < 14) {
					// The type's backupID is stored under the class-name key; 0 means the key is
					// absent, and the icons then stay as restored.
					long acctTypeBackupID = jsonObject.optLong(
							"com.belraria.accounts.AccountType", 0);
					if (acctTypeBackupID != 0) {
						AccountType t = ActiveRecord.findFirst(Sql
								.all(AccountType.class).where(
										"backupID = ?", new Object[] {acctTypeBackupID}));
						if (t != null) {
							this.accountSpecificIcons = t.getIcons();
						}
					}
				}
				// Calling equals on the literal tolerates a null name.
				if (version < 16 && "ATT Address Book".equals(name)) {
					name = "AT&T Address Book";
				}
			}
		}
	}

	public Account()
	{
		// These defaults hold until a caller sets a real domain; checkAccount hides an account
		// that is saved with "noDomain".
		this.accountDomain = "noDomain";
		this.backupID = System.nanoTime();
	}

	// When we delete an account out of the db we need
	// to delete all of the associated folders
	@Override
	public void delete() throws ActiveRecordException {
		// A record that was never saved has no folders in the database, so the base delete alone
		// suffices.
		if (isNewRecord()) {
			super.delete();
			return;
		}
		// We have to batch the destruction calls because of the attribute
		// invalidation.
		List<ActiveRecordFolder> folders = ActiveRecord
				.find(this.folders.sqlAll().limit(0, 50));
		// Each round re-queries the first 50 remaining folders, and the loop ends when a query
		// returns none. For example, 120 folders are removed in rounds of 50, 50 and 20, followed
		// by one empty query.
		while (folders.size() > 0) {
			int i = 0;
			while (i < folders.size()) {
				ActiveRecordFolder f = folders.get(i);
				f.delete();
				i++;
			}
			folders = ActiveRecord.find(this.folders.sqlAll().limit(0, 50));
		}
		super.delete();
	}

	/**
	 * Copies a real domain onto the credentials, caches their login and links them through batch
	 * b. A failure is logged and swallowed, and username keeps the new login even then.
	 */
	public void setCredentials(Batch b, Credentials newCredentials) {
		try {
			if (this.accountDomain != null
					&& !(this.accountDomain.equals("noDomain"))) {
				newCredentials.setAccountDomain(this.accountDomain);
			}
			username = newCredentials.getLogin();
			this.credentials.set(b, newCredentials);
		} catch (ActiveRecordException e) {
			logger.warning("", e);
		}
	}
	
	/**
	 * Same as the batch overload, except the link is set immediately rather than queued in a
	 * batch.
	 */
	public void setCredentials(Credentials newCredentials) {
		try {
			if (this.accountDomain != null
					&& !(this.accountDomain.equals("noDomain"))) {
				newCredentials.setAccountDomain(this.accountDomain);
			}
			username = newCredentials.getLogin();
			this.credentials.set(newCredentials);
		} catch (ActiveRecordException e) {
			logger.warning("", e);
		}
	}

	/**
	 * Returns null both when no credentials are linked and when the lookup throws, which is
	 * logged.
	 */
	public Credentials getCredentials() {
		Credentials existingCredentials = null;
		try {
			existingCredentials = this.credentials.get();
		} catch (ActiveRecordException e) {
			logger.warning("", e);
		}
		return existingCredentials;
	}

	/**
	 * The first non-null login is cached; later credential changes are seen only through
	 * setCredentials, which overwrites the cache.
	 */
	public String getLogin() {
		if (username == null) {
			Credentials cred = getCredentials();
			if (cred != null) {
				username = cred.getLogin();
			}
			return username;
		} else {
			return username;
		}

	}

	/**
	 * Not cached: each call reads the password from the linked credentials, and null means no
	 * credentials.
	 */
	public String getPassword() {
		Credentials cred = getCredentials();
		if (cred != null) {
			return cred.getPassword();
		} else {
			return null;
		}
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Package-private; null becomes "nullAppId", so the account tag built later never holds the
	 * word null from this field.
	 */
	void setAppID(String appID) {
		if (appID == null) {
			this.appID = "nullAppId";
		} else {
			this.appID = appID;
		}
	}

	public String getAppID() {
		return this.appID;
	}

	public boolean isHiddenFromAccountsApp() {
		return this.hiddenFromAccountsApp;
	}

	public void setHiddenFromAccountsApp(boolean hidden) {
		this.hiddenFromAccountsApp = hidden;
	}

	public String getAccountDomain() {
		return this.accountDomain;
	}

	public void setAccountDomain(String acctDomain) {
		this.accountDomain = acctDomain;
	}

	public boolean isLoggedIn() {
		return this.isLoggedIn;
	}

	public void setLoggedIn(boolean isLoggedIn) {
		this.isLoggedIn = isLoggedIn;
	}

	public Association.Many<ActiveRecordFolder> getFolder() {
		return this.folders;
	}

	@Override
	public Object getProperty(final String name) {
		// "login" is a virtual property served by getLogin, which may resolve it through the
		// credentials; other names go to the base class.
		if ("login".equals(name)) {
			return getLogin();
		} else {
			return super.getProperty(name);
		}
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String pAuthToken) {
		authToken = pAuthToken;

	}

	public boolean wasFoundInDB() {
		return foundInDB;
	}

	void setFoundInDB(boolean foundInDB) {
		this.foundInDB = foundInDB;
	}

	/**
	 * Empty hook that does nothing here.
	 */
	public void setup(Batch b) {
	}

	/**
	 * checkAccount must run first, because getBackupIDForDomain calls equals on accountDomain.
	 * Linked credentials that already exist are saved only when their domain or backupID changed;
	 * new credentials are not saved here.
	 */
	@Override
	synchronized public void beforeCreate() throws ActiveRecordException {
		checkAccount();
		long backupId = getBackupIDForDomain(accountDomain);
		if (backupId != 0) {
			setBackupID(backupId);
		}
		Credentials c = this.getCredentials();
		if (c != null) {
			boolean needToSave = false;
			if (c.getAccountDomain() == null) {
				c.setAccountDomain(accountDomain);
				needToSave = true;
			}
			if (backupId != 0) {
				c.setBackupID(backupId);
				needToSave = true;
			}
			// Saving only persisted credentials avoids inserting a new credentials row from inside
			// this account's create hook.
			if (!c.isNewRecord() && needToSave) {
				c.save();
			}
		}
		if (c != null) {
			// For example, app "mail", domain "local" and login "bob" give "mail*local*bob".
			accountTag = appID + "*" + accountDomain + "*" + c.getLogin();
		} else {
			accountTag = appID + "*" + accountDomain;
		}
		super.beforeCreate();
	}

	// Fixed backup ids for the built-in account domains, 0 for all others
	public static long getBackupIDForDomain(String domain) {
		// The domain must be non-null, otherwise equals throws; beforeCreate relies on
		// checkAccount to ensure that.
		if (domain.equals("simphonebook")) {
			return -10000000L;
		} else if (domain.equals("local")) {
			return -10000001L;
		} else if (domain.equals("msgingAcct")) {
			return -10000002L;
		} else if (domain.equals("emailSmartFolders")) {
			return -10000003L;
		} else {
			return 0;
		}
	}

	/**
	 * Throws when the domain is null. An account with "noDomain" is still saved, but it is forced
	 * hidden and a warning is logged.
	 */
	private void checkAccount() throws ActiveRecordException {
		if (accountDomain == null) {
			throw new ActiveRecordException(Account.class,
					"The account domain must be set before an account can be saved");
		}
		if (accountDomain.equals("noDomain")) {
			hiddenFromAccountsApp = true;
			logger
				.warning("This account doesn't have a recognized domain so it will not show up in the AccountManager app");
		}
	}

	/**
	 * Transient holder that carries the credentials from beforeDelete to afterDelete, since the
	 * link can no longer be read once the row is gone.
	 */
	private transient Credentials creds = null;

	@Override
	public void beforeDelete() throws ActiveRecordException {
		// Preserve a reference to the account credentials so that we can make
		// sure that if
		// it is expected to be removed when the last account goes, we do so
		// here.
		creds = getCredentials();
		super.beforeDelete();
	}

	@Override
	public void afterDelete() throws ActiveRecordException {
		// This account's row is already deleted here, so an empty list means it was the last
		// account using these credentials. With two sharing accounts, the first delete keeps the
		// credentials and the second removes them.
		if (creds != null) {
			List<Account> acctsFromCreds = ActiveRecord.find(creds.accounts
					.sqlAll());
			if (acctsFromCreds != null && acctsFromCreds.isEmpty()) {
				creds.delete();
			}
		}
		super.afterDelete();
	}

	public long getBackupID() {
		return backupID;
	}

	/**
	 * beforeCreate overwrites this for built-in domains, so a value set earlier does not survive
	 * the first save of such an account.
	 */
	public void setBackupID(long backupId) {
		backupID = backupId;

	}

	public Association.One<AccountType> templateAccountType() {
		return this.templateAccountType;
	}

	public String getAccountTag() {
		return accountTag;
	}

	public String getAccountSpecificIcons() {
		return accountSpecificIcons;
	}

	public void setAccountSpecificIcons(String accountSpecificIcons) {
		this.accountSpecificIcons = accountSpecificIcons;
	}

	public Association.Many<AccountTypeService> getAccountServices() {
		return this.accountServices;
	}

	public boolean isDataIsReadOnly() {
		return dataIsReadOnly;
	}

	public String getExtraDetails() {
		return extraDetails;
	}

	public void setExtraDetails(String extraDetails) {
		this.extraDetails = extraDetails;
	}

	public boolean isBeingRemoved() {
		return isBeingRemoved;
	}

	public void setBeingRemoved(boolean isBeingRemoved) {
		this.isBeingRemoved = isBeingRemoved;
	}

	public boolean hadToAddService() {
		return hadToAddService;
	}

	/**
	 * Transient flag that is only held in memory on this instance and never persisted.
	 */
	public void setHadToAddService(boolean hadToAddService) {
		this.hadToAddService = hadToAddService;
	}

}
