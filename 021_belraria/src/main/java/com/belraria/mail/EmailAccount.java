/*
 * Stores one mail account as an ActiveRecord row. The ResultSet constructor loads every column,
 * setFromJSONObject rebuilds an account from backup JSON, and handleMigration brings older tables
 * up to the current schema. Static helpers look accounts up, create them and choose unique display
 * names, while instance methods reach the host, the linked incoming or outgoing account and the
 * folders through associations. sortFolders walks the folder tree depth-first and batches a
 * running sortIndex and depth for every folder. The validation integer is written only while it is
 * 0 and is polled by validate, and the save and delete hooks keep a default account flagged.
 */
package com.belraria.mail;

import com.belraria.accounts.Account;
import com.belraria.accounts.AccountType;
import com.belraria.accounts.ActiveRecordFolder;
import com.belraria.accounts.Credentials;
import com.belraria.mail.eas.EasFolder;
import com.belraria.mail.imap.YahooAccount;
import com.belraria.mail.imap.YahooImap;
import com.belraria.mail.smtp.SmtpFolder;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Migration;
import com.belraria.oasis.activerecord.Relationship;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.util.StringUtils;
import com.belraria.pim.Folder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields such as name, originalLogin, accountDomain, username, accountSpecificIcons and
 * creatingOnRestore are inherited rather than declared here, and this class reads and writes them
 * directly.
 */
public class EmailAccount extends Account {

	static final long serialVersionUID = 7L;
	protected static final MailLogger logger = MailLogger.getLogger();

	public static final String LOCAL_ACCOUNT_NAME = "Smart Folders";

	public static final String LOCAL_SYNC_KEY = "_LOCAL_ACCOUNT_";
	public static final int LOCAL_ACCOUNT_SORT_INDEX = 0; // make the local account first
	public static final int MANUAL_SYNC_FREQUENCY = 1000000;
	private static final int GMAIL_SYNC_FREQUENCY = 15;
	private String root;
	private String syncKey;
	private boolean defaultAccountFlag;
	private boolean showFavoritesFlag;
	private boolean loginFailed;
	private boolean incoming = true;
	private boolean deleteFromServer = true;
	private boolean deleteAfterSync = false;
	private String realName;

	private int sortIndex = 0; // sortIndex for customizable order accounts

	String policyKey;
	String policyData;

	/**
	 * A value of 0 means no result yet. setValidation and setValidationFromStatus write only while
	 * it is 0, and validate polls the stored row until it becomes nonzero.
	 */
	private int validation = 0;

	private String protocolVersion;

	public Association.One<EmailHost> host = belongsTo(EmailHost.class);

	/**
	 * These are the two ends of the same "LinkedSmtpAccount" relationship. An incoming account
	 * reaches its outgoing account through hasOne, declared with DEPENDENT_DESTROY, and the
	 * outgoing account points back through belongsTo.
	 */
	public Association.One<EmailAccount> linkedOutgoingAccount = hasOne(EmailAccount.class, "LinkedSmtpAccount", Relationship.Option.DEPENDENT_DESTROY);
	public Association.One<EmailAccount> linkedIncomingAccount = belongsTo(EmailAccount.class, "LinkedSmtpAccount");
	public Association.One<EmailAccountDefinition> incomingDefinition = belongsTo(EmailAccountDefinition.class);

	private boolean useSsl;

	private boolean useTls = false;  // Assume server does not support unless and until we find out differently

	/**
	 * This is a running counter shared across the recursive sortFolder calls. sortFolders resets
	 * it to 0, and being transient it is neither serialized nor read from the row.
	 */
	private transient int folderIndex = 0;

	private int syncFrequencyMins;
	private int syncLookback = -1;
	private int pimSyncFrequencyMins;
	private int calendarSyncLookback = -1;
	private int htmlTruncation = 8192;
	private boolean useHTML = true;
	private boolean allowHTML = true;
	private boolean notify = true;
	private int playSound = 0;
	private String ringtoneName;
	private String ringtonePath;

	/**
	 * These are stored as array-like text and copied as plain strings; nothing in this class
	 * parses them.
	 */
	private String allowableLookback = "[0, 1, 3, 7, 14, 30, 90, 180]";
	private String allowableTruncation = "[0, 10, 20, 50, 100]";

	private String replyTo;
	private String signature;

	/**
	 * Each column is read by name, so every field added here needs its column in the table, as
	 * upgradeToVersion3 added useTls. Reading a missing column makes the ResultSet call throw
	 * SQLException.
	 */
	public EmailAccount(ResultSet rs) throws SQLException {
		super(rs);
		
		this.name = rs.getString("name");
		this.root = rs.getString("root");
		this.syncKey = rs.getString("syncKey");
		this.defaultAccountFlag = rs.getBoolean("defaultAccountFlag");
		this.useSsl = rs.getBoolean("useSsl");
		this.useTls = rs.getBoolean("useTls");
		this.showFavoritesFlag = rs.getBoolean("showFavoritesFlag");
		this.loginFailed = rs.getBoolean("loginFailed");
		this.deleteFromServer = rs.getBoolean("deleteFromServer");
		this.deleteAfterSync = rs.getBoolean("deleteAfterSync");

		this.syncFrequencyMins = rs.getInt("syncFrequencyMins");
		this.syncLookback = rs.getInt("syncLookback");
		this.pimSyncFrequencyMins = rs.getInt("pimSyncFrequencyMins");
		this.calendarSyncLookback = rs.getInt("calendarSyncLookback");
		this.policyKey = rs.getString("policyKey");
		this.policyData = rs.getString("policyData");
		this.validation = rs.getInt("validation");
		this.incoming = rs.getBoolean("incoming");
		this.protocolVersion = rs.getString("protocolVersion");

		this.useHTML = rs.getBoolean("useHTML");
		this.allowHTML = rs.getBoolean("allowHTML");
		this.notify = rs.getBoolean("notify");
		this.playSound = rs.getInt("playSound");
		this.ringtoneName = rs.getString("ringtoneName");
		this.ringtonePath = rs.getString("ringtonePath");
		this.allowableLookback = rs.getString("allowableLookback");
		this.allowableTruncation = rs.getString("allowableTruncation");
		this.replyTo = rs.getString("replyTo");
		this.signature = rs.getString("signature");
		this.htmlTruncation = rs.getInt("htmlTruncation");

		this.sortIndex = rs.getInt("sortIndex");
		this.realName = rs.getString("realName");
	}

	public void setFromJSONObject(JSONObject jsonObject) throws ActiveRecordException {
		if (jsonObject == null)
			return;

		// When "_version" is absent it reads as -1, which is below every threshold, so an
		// unversioned backup receives every patch below.
		long version = jsonObject.optLong("_version", -1);

		// On restore the sync key and policy key are cleared both on this object and in the JSON.
		// Removing the keys means the reflection pass below cannot copy the backed-up values back
		// in.
		if (creatingOnRestore) {
			this.setSyncKey(null);
			jsonObject.remove("syncKey");
			this.setPolicyKey(null);
			jsonObject.remove("policyKey");

			// When restoring from earlier version of the data, patch the data format
			if (version < 2) {
				try {
					// Backups before version 2 held playSound as a boolean. It is mapped to 1 or 0
					// and the key is removed so that reflection does not meet a boolean for this
					// int field. If the key is missing or not a boolean, getBoolean throws, and
					// the key is left for reflection.
					boolean playSoundFromJSON = jsonObject.getBoolean("playSound");
					if (playSoundFromJSON)
						playSound = 1;
					else
						playSound = 0;

					jsonObject.remove("playSound");
				} catch (JSONException x) {
					// Ignore.
				}
			}
			// Assume server does not support TLS until we find out differently
			if (version < 3) {
				useTls = false;
			}
			if (version < 6) {
				try {
					// Only a stored false is patched: the field is forced to true and the key
					// removed. A stored true is left for reflection to copy. This matches what
					// upgradeToVersion6 does to existing rows.
					boolean notifyFromJSON = jsonObject.getBoolean("notify");
					if (!notifyFromJSON) {
						notify = true;
						jsonObject.remove("notify");
					}
				} catch (JSONException x) {
					// Ignore.
				}
			}
		}

		// This runs after the patches above, so any key they removed falls back to the value this
		// object already holds.
		ActiveRecord.setFromJSONObjectUsingReflection(this, jsonObject);

		// When restoring from earlier version of the data, patch the data format
		if (creatingOnRestore && version < 5) {
			// The account type's backupID is kept under the class-name key, and a missing key
			// reads as 0, which skips the lookup. When the type is found, its icons are copied
			// into accountSpecificIcons.
			long acctTypeBackupID = jsonObject.optLong("com.belraria.accounts.AccountType", 0);
			if (acctTypeBackupID != 0) {
				AccountType t = ActiveRecord.findFirst(Sql.all(AccountType.class).where("backupID = ?", acctTypeBackupID));
				if (t != null)
					accountSpecificIcons = t.getIcons();
			}
		}
	}

	/**
	 * Each step is guarded by the old version, so steps run in order and cumulatively. For
	 * example, a version-2 database runs upgradeToVersion3, then 6, then 7, while versions 4 and 5
	 * need no table work. The raw Migration is passed on to the generic private methods unchecked.
	 */
	public static void handleMigration(@SuppressWarnings("rawtypes") Migration migration) throws ActiveRecordException {
		if (migration.getOldVersion() < 3)
			upgradeToVersion3(migration);
		if (migration.getOldVersion() < 4) {
			// Nothing to do for v4
		}
		if (migration.getOldVersion() < 5) {
			// Nothing to do for v5
		}
		if (migration.getOldVersion() < 6) {
			upgradeToVersion6(migration);
		}
		if (migration.getOldVersion() < 7) {
			upgradeToVersion7(migration);
		}
	}

    private static void upgradeToVersion3(Migration<EmailAccount> migration) throws ActiveRecordException {
    	Database database = migration.getDatabase();
        String tableName = ActiveRecord.tableName(EmailAccount.class);
        Batch b = Batch.create(database);
        // Existing rows get useTls 0, so the ResultSet constructor reads false for them.
        b.sqlWrite("ALTER TABLE " + tableName + " ADD COLUMN useTls INTEGER DEFAULT 0",
                new Object[] {});
        b.execute();
    }
    
    private static void upgradeToVersion6(Migration<EmailAccount> migration) throws ActiveRecordException {
    	Database database = migration.getDatabase();
        String tableName = ActiveRecord.tableName(EmailAccount.class);
        Batch b = Batch.create(database);
        // Every row whose notify is false is flipped to true, with both values bound as booleans.
        b.sqlWrite("UPDATE " + tableName + " SET notify = ? WHERE notify = ?",
                new Object[] { true, false } );
        b.execute();
    }

    private static void upgradeToVersion7(Migration<EmailAccount> migration) throws ActiveRecordException {
    	Database database = migration.getDatabase();
        String tableName = ActiveRecord.tableName(EmailAccount.class);
        Batch b = Batch.create(database);
        // This clears policyKey on every row, the same reset setFromJSONObject applies on restore.
        b.sqlWrite("UPDATE " + tableName + " SET policyKey = null",
                new Object[] {} );
        b.execute();
    }

    public String getSyncKey() {
		return syncKey;
	}

	public void setSyncKey(String syncKey) {
		this.syncKey = syncKey;
	}

	//use during creation to toggle
	public void isDefaultAccounts(boolean answer) {
		defaultAccountFlag = answer;
	}

	//robust query to determine if default account
	public boolean isDefaultAccount() {
		return defaultAccountFlag;
	}

	public boolean showFavorites() {
		return showFavoritesFlag;
	}

	public void setShowFavorites(boolean flag) {
		showFavoritesFlag = flag;
	}

	public int getSortIndex() {
		return sortIndex;
	}

	public void setSortIndex(int index) {
		sortIndex = index;
	}

	public boolean isLocalAccount() {
		// POP3 accounts count as local, as does the account named LOCAL_ACCOUNT_NAME. The host's
		// protocol is checked first.
		return getHost().getProtocolName().equals("POP3") || getName().equals(LOCAL_ACCOUNT_NAME);
	}

	public EmailAccount() {
		super();
	}

	public EmailAccount(String name, Credentials cred, boolean ssl) {
		super();
		this.name = name;
		this.useSsl = ssl;
		setCredentials(cred);
	}

	public EmailAccount(String name) {
		super();
		this.name = name;
	}

	/**
	 * The login is checked in two stored forms: the raw string, then the capitalized result of
	 * inferDomainFromEmailAddress followed by the login in parentheses, which is the form
	 * createEmailAccount stores for EAS. A null login or a database error counts as not existing.
	 */
	public static boolean exists (String login) {
		if(login == null) {
			return false;
		}
		try {
			EmailAccount acct = ActiveRecord.findFirst(Sql.all(EmailAccount.class).where("originalLogin = ?", login));
			if (acct != null) {
				return true;
			}
			login = StringUtils.capitalize(AccountType.inferDomainFromEmailAddress(login)+" ("+login+")");
			acct = ActiveRecord.findFirst(Sql.all(EmailAccount.class).where("originalLogin = ?", login));
			if (acct != null) {
				return true;
			}
			return false;
		} catch (ActiveRecordException e) {
			return false;
		}
	}

	/**
	 * The highest sortIndex comes from the first row ordered descending. The result is -1 with no
	 * accounts or on error, so adding 1 to it gives 0.
	 */
	public static int lookupMaxSortIndex() {
		EmailAccount acct;
		try {
			acct = ActiveRecord.findFirst(Sql.all(EmailAccount.class)
					.orderBy("sortIndex desc"));
			if (acct == null)
				return -1;
			return acct.getSortIndex();
		} catch (ActiveRecordException e) {
			return -1;
		}
	}

	/**
	 * The result is null when the address, or for EAS its "Domain (address)" form, is already in
	 * use. Otherwise the account is returned even if the batch failed.
	 */
	public static EmailAccount createEmailAccount(String name, String emailAddr, String domain, EmailHost ph, Credentials cred, boolean ssl, boolean tls) {

		if(emailAddr != null && exists(emailAddr))
			return null;

		EmailAccount acct = null;

		// special case for yahoo accounts
		if ((domain != null && AccountWizard.isYahooDomain(domain)) && YahooImap.isAvailable()) {
			acct = new YahooAccount(name);
		}
		else {
			acct = new EmailAccount(name);
		}

		try {
			acct.useSsl = ssl;
			acct.useTls = tls;

			// EAS accounts store the login as the capitalized inferred domain followed by the
			// address in parentheses, and set policyData to the address. The login is checked for
			// existence again in that form.
			if(ph.getProtocolName().equals("EAS")) {
				acct.originalLogin = StringUtils.capitalize(AccountType.inferDomainFromEmailAddress(emailAddr)+" ("+emailAddr+")");
				//Policy data is set to email address
				acct.policyData = emailAddr;
				//Abort creation if an account already exists with this login.
				if(exists(acct.originalLogin))
					return null;
			}
			else {
				acct.originalLogin = emailAddr;
			}

			// The credentials and the host link are queued in this batch and written together at
			// execute.
			Batch b = new Batch();
			acct.replyTo = emailAddr;
			acct.setCredentials(b,cred);
			acct.host.set(b,ph);
			if(ph.getProtocolName().equals("EAS")) {
				// For EAS, the domain stored on the credentials is overwritten to "eas" as well as
				// the account's own domain.
				cred.setAccountDomain("eas");
				acct.accountDomain = "eas";
			}
			else
				acct.accountDomain = cred.getAccountDomain();

			// Set a default sync frequency to 15 minutes for GMail accounts.
			if ("gmail".equals(acct.accountDomain))
				acct.setSyncFrequencyMins(GMAIL_SYNC_FREQUENCY);

			// The host's protocol name is compared with LOCAL_ACCOUNT_NAME, so favorites are
			// turned on for every host whose protocol is not that string.
			if(!ph.getProtocolName().equals(LOCAL_ACCOUNT_NAME))
				acct.setShowFavorites(true);

			b.execute();

		} catch (ActiveRecordException e) {
			// Fall through and return possibly bad account
		}
		return acct;
	}

	/**
	 * The smart-folder account is only built here and not saved, so the caller must save it.
	 */
	public static EmailAccount createSmartFolderAccount() {
		EmailAccount acct = new EmailAccount(LOCAL_ACCOUNT_NAME);
		acct.setAccountDomain("emailSmartFolders");
	
		return acct;
	}

	/**
	 * The first row with defaultAccountFlag set is returned. The result is null when none is
	 * flagged or the query fails.
	 */
	public static EmailAccount getDefaultEmailAccount() {
		EmailAccount defaultEmailAccount = null;
		try {
			defaultEmailAccount = ActiveRecord.findFirst(Sql.all(EmailAccount.class).where("defaultAccountFlag = ?", true));
		} catch (ActiveRecordException e) {

			e.printStackTrace();
		}
		return defaultEmailAccount;
	}

	/**
	 * The host is loaded through the association. A load error prints a stack trace and yields
	 * null.
	 */
	public EmailHost getHost() {
		try {
			return host.get();
		} catch (ActiveRecordException e) {
			e.printStackTrace();
			return null;
		}
	}

	public EmailAccount getLinkedIncomingAccount() {
		try {
			return linkedIncomingAccount.get();
		} catch (ActiveRecordException e) {
			e.printStackTrace();
			return null;
		}
	}

	public EmailAccount getLinkedOutgoingAccount() {
		try {
			return linkedOutgoingAccount.get();
		} catch (ActiveRecordException e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getAccountType() {
		return getHost().getProtocolName();
	}

	/**
	 * Accounts are joined to hosts whose protocol is EAS, IMAP or POP3. On error the method logs
	 * and returns null rather than an empty list.
	 */
	public static List<EmailAccount> getAllIncomingAccounts() {
		List<EmailAccount> accounts = null;

		try {
			accounts = ActiveRecord.find(Sql.join(Sql.all(EmailAccount.class),
					Sql.all(EmailHost.class).where("protocolName in (\"EAS\", \"IMAP\", \"POP3\")")));
		} catch (ActiveRecordException e) {
			logger.log(Level.WARNING, "", e);
		}

		return accounts;
	}

	public static EmailAccount getSmartFolderAccount() {
		EmailAccount acct = null;

		try {
			acct = ActiveRecord.findFirst(Sql.all(EmailAccount.class)
					.where("name = ?", LOCAL_ACCOUNT_NAME));
		} catch (ActiveRecordException e) {
			logger.log(Level.WARNING, "", e);
		}

		return acct;
	}

	public String getRoot() {
		return root;
	}

	public void setRoot(String root) {
		this.root = root;
	}

	/**
	 * The use column is matched against the enum ordinal, so reordering the EmailFolder.Use
	 * constants would change which stored folders match. Only the first match is returned, or null
	 * if there is none or the query fails.
	 */
	public EmailFolder getFolderForUse(EmailFolder.Use use) {
		EmailFolder folder = null;

		try {
			folder = ActiveRecord.findFirst(getFolder().sqlAll(EmailFolder.class).where("use = ?", use.ordinal()));
		} catch (ActiveRecordException e) {
			logger.log(Level.WARNING, "", e);
		}

		return folder;
	}

	public EmailFolder getSentFolder() {
		return getFolderForUse(EmailFolder.Use.SENT);
	}

	public EmailFolder getDraftsFolder() {
		return getFolderForUse(EmailFolder.Use.DRAFTS);
	}

	public EmailFolder getTrashFolder() {
		return getFolderForUse(EmailFolder.Use.TRASH);
	}
	public EmailFolder getJunkFolder() {
		return getFolderForUse(EmailFolder.Use.JUNK);
	}

	public EmailFolder getOutbox() {
		return getFolderForUse(EmailFolder.Use.OUTBOX);
	}

	public SyncableEmailFolder getInbox() {
		// The cast expects the inbox to be a SyncableEmailFolder. A null result passes the cast
		// unchanged.
		return (SyncableEmailFolder)getFolderForUse(EmailFolder.Use.INBOX);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public static String generateNameFromEmailAddress(String emailAddr, boolean isEAS, String gmailLocalized) {
		String username = null;
		Pattern p = Pattern.compile("(.*)@([^\\.]*)\\..*");
		Matcher m = p.matcher(emailAddr);

		if (!m.matches())
			return "";

		// The match spans the whole input, so replaceAll returns just the referenced group.
		username = m.replaceAll("$1");
		String name = m.replaceAll("$2");
		name = StringUtils.capitalize(name);

		// EAS accounts are named "Exchange". Otherwise a known definition's defaultName wins over
		// the domain part, with "Gmail" swapped for the caller's localized string.
		if (isEAS) {
			name = "Exchange";
		} else {
			EmailAccountDefinition def = EmailAccountDefinition
				.findAccountFromEmailAddress(emailAddr);
			if (def != null) {

				name = def.defaultName;

				// For Gmail, we want to use the localized name for the string,
				// passed in as the gmailLocalized string.
				if (name.equals("Gmail")) {
					name = gmailLocalized;
				}
			}
		}

		// Uniqueness comes from accountNameExists, which only sees accounts on EAS, IMAP or POP3
		// hosts.
		if (!EmailAccount.accountNameExists(name)) {
			return name;
		}

		// try the account name with the user name appended
		if (username != null) {
			String newName = name + " (" + username + ")";
			if (!EmailAccount.accountNameExists(newName)) {
				return newName;
			}
		}

		// if account and user name won't suffice, revert to looping
		int cnt = 1;
		final String baseName = name;
		while (EmailAccount.accountNameExists(name)) {
			name = baseName + " (" + ++cnt + ")";
		}

		return name;
	}

	public void linkOutgoingAccount(EmailAccount outgoingAccount) {
		try {
			linkedOutgoingAccount.set(outgoingAccount);
		} catch (ActiveRecordException e) {
			logger.log(Level.WARNING, "Failed to link outgoingAccount", e);
		}
	}

	public Association.Many<ActiveRecordFolder> getFolders() {
		return getFolder();
	}

	/**
	 * A null login is ignored and the existing username is kept.
	 */
	public void setLogin(String login) {
		if (login != null)
			username = login;
	}

	/**
	 * The credentials are saved at once, but the cleared loginFailed and validation fields change
	 * only this object until the account itself is saved. With no credentials nothing happens, and
	 * database errors are dropped.
	 */
	public void setPassword(String password) {
		try {
			Credentials cred = getCredentials();

			if (cred != null) {
				cred.setPassword(password);
				cred.save();
				setLoginFailed(false);
				validation = 0;
			}
		} catch (ActiveRecordException e) {
			// Ignored.
		}
	}

	public boolean isUseSsl() {
		return useSsl;
	}

	public void setUseSsl(boolean useSsl) {
		this.useSsl = useSsl;
	}

	public boolean isUseTls() {
		return useTls;
	}

	public void setUseTls(boolean useTls) {
		this.useTls = useTls;
	}

	public int getSyncFrequencyMins() {
		return syncFrequencyMins;
	}

	public void setSyncFrequencyMins(int frequency) {
		this.syncFrequencyMins = frequency;
	}

	public int getSyncLookback() {
		return syncLookback;
	}

	public void setSyncLookback(int lookback) {
		this.syncLookback = lookback;
	}

	public int getCalendarSyncLookback() {
		return calendarSyncLookback;
	}

	public void setCalendarSyncLookback(int lookback) {
		this.calendarSyncLookback = lookback;
	}

	/**
	 * Only leading spaces are stripped, not tabs, and then three spaces are added per level. For
	 * example, indent("  Inbox", 2) returns six spaces followed by "Inbox".
	 */
	public String indent(String str, int lvl) {
		int idx = 0;

		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == ' ') {
				idx++;
			} else {
				break;
			}
		}

		str = str.substring(idx);
		final StringBuilder sb = new StringBuilder();

		for (int i = 0; i < lvl; i++) {
			sb.append("   ");
		}
		sb.append(str);

		return sb.toString();
	}

	/**
	 * The list is sorted in place with the inbox first, the outbox second, and everything else
	 * after, ties broken by lowercased name; a null name compares as "null". Then a depth-first
	 * pre-order walk gives each folder the next index, so children follow their parent directly.
	 * For example: Inbox 0, its child A 1, Outbox 2, Drafts 3. Every Folder must be a
	 * SyncableEmailFolder, or the cast throws.
	 */
	public void sortFolder(List<Folder> folders, int level, Batch b) {
		Collections.sort(folders, new Comparator<Folder>() {
			public int compare(Folder o1, Folder o2) {
				final SyncableEmailFolder f1 = (SyncableEmailFolder) o1;
				final SyncableEmailFolder f2 = (SyncableEmailFolder) o2;
				int t1 = folderClass(f1);
				int t2 = folderClass(f2);
				if (t1 != t2) return t1 - t2;
				final String s1 = String.valueOf(f1.getFolderName()).toLowerCase();
				final String s2 = String.valueOf(f2.getFolderName()).toLowerCase();
				return s1.compareTo(s2);
			}

			private int folderClass(SyncableEmailFolder f) {
				final EmailFolder.Use use = f.getUse();
				// FIXME probably also want to order "important" labels
				// higher up in the list
				if (use == EmailFolder.Use.INBOX) return 0;
				if (use == EmailFolder.Use.OUTBOX) return 1;
				return 2;
			}
		});

		for (Folder f : folders) {
			final SyncableEmailFolder sf = (SyncableEmailFolder) f;
			try {
				List<Folder> children = ActiveRecord.find(f
						.getChildrenField().sqlAll());
				// The counter advances before recursing into the children, which is what places
				// each subtree right after its parent. Updates are only queued in b.
				sf.setSortIndex(folderIndex++);
				sf.setDepth(level);
				sf.update(b, "sortIndex", "depth");
				if (!children.isEmpty()) {
					sortFolder(children, level + 1, b);
				}
			} catch (ActiveRecordException e) {
				// A failure on one folder is logged and the loop continues with its siblings,
				// leaving that folder's subtree unnumbered.
				logger.warning("ActiveRecordException sorting folders", e);
			}
		}
	}

	/**
	 * folderIndex is reset so the numbering restarts at 0 on each call. Top-level folders of the
	 * linked outgoing account join the same list, so both accounts share one sequence. The queued
	 * updates are written once, at the end.
	 */
	public void sortFolders() throws ActiveRecordException {
		final Batch b = new Batch();
		folderIndex = 0;
		List<Folder> folders = ActiveRecord.find(getFolders()
				.sqlAll(Folder.class).where("topLevel=1"));

		// also get top level folders from linked outgoing account
		EmailAccount out = getLinkedOutgoingAccount();
		if (out != null) {
			List<Folder> outFolders = ActiveRecord
					.find(out.getFolders().sqlAll(Folder.class)
							.where("topLevel=1"));
			folders.addAll(outFolders);
		}
		sortFolder(folders, 0, b);

		b.execute();
	}

	/**
	 * EAS accounts get an EasFolder with server id "OUTBOX" and parent id "0"; other accounts get
	 * an SmtpFolder. Either one is marked for OUTBOX use and saved immediately. getAccountType
	 * requires the host to be loaded.
	 */
	public SyncableEmailFolder createOutbox() throws ActiveRecordException {
		SyncableEmailFolder outbox = null;

		if (getAccountType().equals("EAS")) {
			EasFolder easOutbox = new EasFolder("Outbox", this, "Outbox");
			easOutbox.setServerId("OUTBOX");
			easOutbox.setParentId("0");
			easOutbox.setTopLevel(true);
			outbox = (SyncableEmailFolder)easOutbox;
		} else {
			outbox = new SmtpFolder("Outbox", this, "Outbox");
			outbox.setTopLevel(true);
		}
		
		outbox.setSyncType(5);
		outbox.useFor(EmailFolder.Use.OUTBOX);
		outbox.save();

		return outbox;
	}

	// set folders based on the default special folders
	public void setSpecialFolders() {
		List<ActiveRecordFolder> folders = null;
		final Batch b = new Batch();
		try {
			folders = getFolders().findAll();

			if (folders != null) {
				for (ActiveRecordFolder folder : folders) {
					if (folder instanceof EmailFolder) {
						EmailFolder emailFolder = (EmailFolder) folder;

						// Child folders of an invisible folder are
						// marked invisible as well.
						EmailFolder parent = (EmailFolder) emailFolder
								.getParent();
						if (parent != null && parent.isInvisible())
							emailFolder.setInvisible(true);

						emailFolder.useFor(EmailFolder.Use
								.matchUse(emailFolder));

						logger.log(Level.FINEST, getName() + ": Setting folder "
								+ emailFolder.getName() + " to use "
								+ emailFolder.getUse());
						emailFolder.update("use", "flags", "invisible");
					}
				}
				b.execute();
			}
		} catch (ActiveRecordException e) {
			logger.log(Level.WARNING, "", e);
		}
	}

	/**
	 * Names are compared only among accounts on EAS, IMAP or POP3 hosts, so other accounts never
	 * block a name. A query error reads as false.
	 */
	public static boolean accountNameExists(String name) {
		EmailAccount acct = null;

		try {
			acct = ActiveRecord.findFirst(Sql.join(Sql.all(EmailAccount.class), Sql.all(EmailHost.class).where("protocolName in (\"EAS\", \"IMAP\", \"POP3\")"))
					.where("name = ?", name));
		} catch (ActiveRecordException e) {
			logger.log(Level.WARNING, "", e);
		}

		return acct != null;
	}

	public boolean isLoginFailed() {
		return loginFailed;
	}

	public void setLoginFailed(boolean loginFailed) {
		this.loginFailed = loginFailed;
	}

	public String getPolicyKey() {
		return policyKey;
	}

	public void setPolicyKey(String policyKey) {
		this.policyKey = policyKey;
	}

	public String getPolicyData() {
		return policyData;
	}

	public void setPolicyData(String policyData) {
		this.policyData = policyData;
	}

	/**
	 * Poll the validation state of the account until it meets a termination
	 * criteria, or is reported as giving unknown status over the course of some
	 * time.
	 * 
	 * @return The integer value of the validation state.
	 */

	public static int validate(EmailAccount acct) {
		int i = 0;
		EmailAccount out = null;

		EmailAccountDefinition def;
		try {
			// When the incoming definition does not reuse incoming authentication for SMTP, the
			// linked outgoing account's outbox is given syncType 261 and stored before polling
			// starts.
			def = acct.incomingDefinition.get();
			if (def != null && !def.useIncomingAuthForSmtp) {
				out = acct.getLinkedOutgoingAccount();

				if (out != null) {
					SyncableEmailFolder f = (SyncableEmailFolder) out.getOutbox();
					f.setSyncType(261);
					f.update("syncType");
				}
			}
		} catch (ActiveRecordException e1) {
			// OK, just ignore; don't worry about the outbox.
		}
		
		// The loop runs 60 passes with a 500 ms sleep each, about thirty seconds in total. The
		// account is reloaded on every pass because the validation result reaches the stored row
		// through update, not this object.
		while (i++ < 60) { // up to the equivalent of thirty seconds of waiting
			try {
				acct = ActiveRecord.reload(acct);
				if (acct.validation != 0) {
					if (out != null) {
						// Report the outbox validation result as well
						out = ActiveRecord.reload(out);
						// The outbox result is only printed to standard error; the method returns
						// the incoming account's value.
						if (out.validation != 0)
							System.err.println("Outbox validation: " + out.validation);
					}
					
					return acct.validation; // once it has some real status, return that value
				}
				else {
					Thread.sleep(500);
				}
			} catch (ActiveRecordException e) {
				// A reload failure or an interruption ends polling early, and the method falls
				// through to the same timeout result.
				break; // the account could not be reloaded
			} catch (InterruptedException e) {
				break; // This shouldn't happen
			}
		}
		logger.log(Level.WARNING, "Validate timed out for account: " + acct.getName());

		// 12 is returned for a timeout, a reload failure and an interruption alike.
		return 12;
	}

	public void clearValidation() {
		validation = 0;
	}

	public int getValidation() {
		return validation;
	}

	public void setValidation(int validationResult) {
		// The first nonzero result wins, and later calls are ignored until clearValidation resets
		// the in-memory value. Only the validation column is persisted, and update failures are
		// dropped.
		if(validation == 0) {
			validation = validationResult;
			try {
				this.update("validation");
			} catch (ActiveRecordException e){}
		}
	}
	/**
	 * Map a login status code to account validation, unless a validation
	 * result is already set.
	 * @param status the login status code
	 */
	public void setValidationFromStatus(int status)
	{
		if (validation == 0) {
			// Statuses 7 and 12 both map to 10, 5 maps to 11, 8 to 4 and 13 to 14. Any other
			// status, including 0, maps to 13.
			switch(status)
			{
			case 5:
				validation = 11;
				break;
			case 7:
			case 12:
				validation = 10;
				break;
			case 8:
				validation = 4;
				break;
			case 13:
				validation = 14;
				break;
			default:
				validation = 13;
			}
		}
		// This runs even when validation was already set, rewriting the stored column with the
		// current value.
		try {
			this.update("validation");
		} catch (ActiveRecordException e) {}
	}

	@Override
	public synchronized void beforeCreate() throws ActiveRecordException {
		// Before insert, this account's domain is copied onto the linked outgoing account held in
		// memory.
		String domain = getAccountDomain();
		EmailAccount account = linkedOutgoingAccount.get();
		if (account != null) {
			account.setAccountDomain(domain);
		}
		super.beforeCreate();
	}

	@Override
	public synchronized void beforeSave() throws ActiveRecordException {
		EmailAccount defaultAccount = getDefaultEmailAccount();

		//if defaultAccount is null
		if(defaultAccount == null) {

			int accounts;
			// Promotion happens only when no default exists and the count is 1, 2 or 3, and this
			// account is visible in the accounts app and incoming. With a count of 0 or more than
			// 3, nothing changes. The loop simply compares the count against 1 through 3.
			accounts = ActiveRecord.countAll(EmailAccount.class);
			//and there is only 1,2 or 3 or less accounts
			for(int i = 1; i < 4;i++) {
				if(accounts == i) {
					//see if not smart folders
					if(!isHiddenFromAccountsApp() && isIncoming()) {
						//if not, then set this acct to default account 
						// - in case its not set properly
						isDefaultAccounts(true);
						// only change the first account we find
						break;
					}
				}
			}
		}
		super.beforeSave();
	}

	//in case default account is deleted, we want to promote another account
	@Override
	public synchronized void afterDelete() throws ActiveRecordException {
		// When no default remains after a delete, the first visible incoming row is flagged and
		// saved. That save runs beforeSave on that account as well.
		EmailAccount defaultAccount = getDefaultEmailAccount();

		if(defaultAccount == null) {
			EmailAccount account = ActiveRecord.findFirst(Sql.all(EmailAccount.class).where("hiddenFromAccountsApp = ? and incoming = ?",0,1));
			if(account != null) {
				account.isDefaultAccounts(true);
				account.save();
			}
		}
		super.afterDelete();
	}

	public boolean isIncoming() {
		return incoming;
	}

	public void setIncoming(boolean incoming) {
		this.incoming = incoming;
	}

	public String getProtocolVersion() {
		return protocolVersion;
	}

	public void setProtocolVersion(String protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public String getOriginalLogin() {
		return originalLogin;
	}

	/**
	 * @return the pimSyncFrequencyMins
	 */
	public int getPimSyncFrequencyMins() {
		return pimSyncFrequencyMins;
	}

	/**
	 * @param pimSyncFrequencyMins the pimSyncFrequencyMins to set
	 */
	public void setPimSyncFrequencyMins(int pimSyncFrequencyMins) {
		this.pimSyncFrequencyMins = pimSyncFrequencyMins;
	}

	/**
	 * @return the useHTML
	 */
	public boolean isUseHTML() {
		return useHTML;
	}

	/**
	 * @param useHTML the useHTML to set
	 */
	public void setUseHTML(boolean useHTML) {
		this.useHTML = useHTML;
	}

	/**
	 * @return the allowHTML
	 */
	public boolean isAllowHTML() {
		return allowHTML;
	}

	/**
	 * @param allowHTML the allowHTML to set
	 */
	public void setAllowHTML(boolean allowHTML) {
		this.allowHTML = allowHTML;
	}

	/**
	 * @return the notify
	 */
	public boolean isNotify() {
		return notify;
	}

	/**
	 * @param notify the notify to set
	 */
	public void setNotify(boolean notify) {
		this.notify = notify;
	}

	/**
	 * @return the playSound
	 */
	public int getPlaySound() {
		return playSound;
	}

	/**
	 * @param playSound the playSound to set
	 */
	public void setPlaySound(int playSound) {
		this.playSound = playSound;
	}

	public String getRingtoneName() {
		return ringtoneName;
	}

	public void setRingtoneName(String ringtoneName) {
		this.ringtoneName = ringtoneName;
	}

	public String getRingtonePath() {
		return ringtonePath;
	}

	public void setRingtonePath(String ringtonePath) {
		this.ringtonePath = ringtonePath;
	}

	/** The account's stored fields as JSON text. */
	public String toJSONString() {
		return toJSONObject().toString();
	}

	/**
	 * @return the allowableLookback
	 */
	public String getAllowableLookback() {
		return allowableLookback;
	}

	/**
	 * @param allowableLookback the allowableLookback to set
	 */
	public void setAllowableLookback(String allowableLookback) {
		this.allowableLookback = allowableLookback;
	}

	/**
	 * @return the allowableTruncation
	 */
	public String getAllowableTruncation() {
		return allowableTruncation;
	}

	/**
	 * @param allowableTruncation the allowableTruncation to set
	 */
	public void setAllowableTruncation(String allowableTruncation) {
		this.allowableTruncation = allowableTruncation;
	}

	/**
	 * @return the replyTo
	 */
	public String getReplyTo() {
		return replyTo;
	}

	/**
	 * @param replyTo the replyTo to set
	 */
	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}

	/**
	 * @return the signature
	 */
	public String getSignature() {
		return signature;
	}

	/**
	 * @param signature the signature to set
	 */
	public void setSignature(String signature) {
		this.signature = signature;
	}

	/**
	 * @return the htmlTruncation
	 */
	public int getHtmlTruncation() {
		return htmlTruncation;
	}

	/**
	 * @param htmlTruncation the htmlTruncation to set
	 */
	public void setHtmlTruncation(int htmlTruncation) {
		this.htmlTruncation = htmlTruncation;
	}

	public boolean isDeleteAfterSync() {
		return deleteAfterSync;
	}

	public void setDeleteAfterSync(boolean deleteAfterSync) {
		this.deleteAfterSync = deleteAfterSync;
	}

	public boolean isDeleteFromServer() {
		return deleteFromServer;
	}

	public void setDeleteFromServer(boolean deleteFromServer) {
		this.deleteFromServer = deleteFromServer;
	}

	/**
	 * @return the realName
	 */
	public String getRealName() {
		return realName;
	}

	/**
	 * @param realName the realName to set
	 */
	public void setRealName(String realName) {
		this.realName = realName;
	}

	/**
	 * @param originalLogin the Original Login to set
	 */
	public void setOriginalLogin(String originalLogin) {
		this.originalLogin = originalLogin;
	}

	/**
	 * @return the email address for this account
	 */
	public String getEmailAddress() {
		// The original login may be formatted as DOMAIN (EMAIL@ADDRESS)
		if (originalLogin == null)
			return "";
		int end_ix = originalLogin.lastIndexOf(')');
		if (end_ix < 0)
			return originalLogin; // probably a plain email address
		int ix = originalLogin.lastIndexOf('(', end_ix);
		if (ix < 0)
			return originalLogin; // probably a plain email address
		return originalLogin.substring(ix+1, end_ix);
	}

	/**
	 * @return the email domain (after the @ sign) for this account
	 */
	public String getEmailDomain() {
		String emailAddress = getEmailAddress();
		int ix = emailAddress.lastIndexOf("@");
		if (ix > 0)
			return emailAddress.substring(ix+1);
		else
			return emailAddress;
	}

}
