package com.belraria.mail.imap;

import com.belraria.accounts.AccountType;
import com.belraria.mail.AccountWizard;
import com.belraria.mail.EmailAccount;
import com.belraria.mail.MailLogger;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Attribute;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Column;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Migration;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.Table;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Email account kept in the YahooAccount table; setFromJSONObject and handleMigration bring
 * records from schema versions before 7 up to date.
 */
public class YahooAccount extends EmailAccount
{
	static final long			serialVersionUID	= 7L;

	static final MailLogger		logger				= MailLogger.getLogger();

	public static final short	INITIAL_SEQUENCE	= 0;

	public static final int		EMPTY_NOUNCE		= -1;

	/**
	 * Holds EMPTY_NOUNCE (-1) until a value is set or read from the "nounce" column.
	 */
	private int					nounce				= EMPTY_NOUNCE;

	private short				notificationSequence;

	public YahooAccount()
	{
		notificationSequence = INITIAL_SEQUENCE;
	}

	@SuppressWarnings("hiding")
	public YahooAccount(ResultSet rs) throws SQLException
	{
		super(rs);

		nounce = rs.getInt("nounce");
		notificationSequence = rs.getShort("notificationSequence");
	}

	public YahooAccount(String name)
	{
		super(name);
	}

	/**
	 * @return the notificationSequence
	 */
	public short getNotificationSequence()
	{
		return notificationSequence;
	}

	public int getNounce()
	{
		return nounce;
	}

	public void setNounce(int nounce)
	{
		this.nounce = nounce;
	}

	/**
	 * @param notificationSeq
	 *            the notificationSequence to set
	 */

	public void setNotificationSequence(short notificationSeq)
	{
		this.notificationSequence = notificationSeq;
	}

	/**
	 * This method is overriden so that we can handle upgrades from older
	 * schemas when an account is restored.
	 */
	@Override
	public void setFromJSONObject(JSONObject jsonObject) throws ActiveRecordException
	{
		long version;

		if (jsonObject == null)
		{
			return;
		}

		// Here we handle upgrades globally for all versions of the
		// YahooAccount type.
		// Therefore, we must look for each possible "old version" below.
		// 
		version = jsonObject.optLong("_version", -1L);

		// Blow away any existing sync key during restore so that the first
		// sync of the restored account starts from scratch:

		if (creatingOnRestore)
		{
			setSyncKey(null);
			// Removing the key as well as clearing the field keeps the reflection copy below from
			// putting the old sync key back.
			jsonObject.remove("syncKey");

			if (version < 5)
			{
				// For older accounts, set the "accountDomain" and
				// "accountTag" fields from the username and appID.
				String userName = jsonObject.optString("username", null);

				if (userName != null)
				{
					// If the username is a yahoo-based email address then
					// treat this account as a yahoo account

					int atPos = userName.lastIndexOf('@');

					if (atPos >= 0 && AccountWizard.isYahooDomain(userName.substring(atPos + 1)))
					{
						accountDomain = "yahoo";
						// The JSON copies of accountDomain and accountTag are removed so the
						// values computed here survive the reflection copy below.
						jsonObject.remove("accountDomain");					
						String appID = jsonObject.optString("appID", null);
						accountTag = appID + "*yahoo*" + userName;
						jsonObject.remove("accountTag");
						
					}
				}
			}

			// turn on notify for accounts restored from versions before 6
			if (version < 6)
			{
				try {
					// getBoolean throws when "notify" is absent or not a boolean; that case is
					// caught below and notify is left unchanged.
					boolean notify = jsonObject.getBoolean("notify");
					if (!notify)
					{
						this.setNotify(true);
						jsonObject.remove("notify");
					}
				} catch (JSONException e) {
					// notify doesn't exist, so we don't need do anything
				}
			}
		}

		// Runs after the restore fix-ups, so the JSON keys removed above do not overwrite fields
		// that were set directly.
		ActiveRecord.setFromJSONObjectUsingReflection(this, jsonObject);
		
		if (creatingOnRestore)
		{
			// Fill "accountSpecificIcons" from the "AccountType" record
			// restored in the same batch, looked up by its "backupID":
			if (version < 5)
			{
				// A backupID of 0 means the backup has no AccountType link, so no lookup is made
				// and the icons stay as restored.
				long backupID = jsonObject.optLong("com.belraria.accounts.AccountType", 0);

				if (backupID != 0)
				{
					AccountType acctType = ActiveRecord
							.findFirst(Sql.all(AccountType.class).where("backupID = ?", new Object[] { backupID }));

					if (acctType != null)
					{
						accountSpecificIcons = acctType.getIcons();
					}
				}
			}

			if (version < 7) 
			{
				// Versions below 5 also pass this check, so they repeat the same lookup and
				// assignment.
				long backupID = jsonObject.optLong("com.belraria.accounts.AccountType", 0);

				if (backupID != 0)
				{
					AccountType acctType = ActiveRecord
							.findFirst(Sql.all(AccountType.class).where("backupID = ?", new Object[] { backupID }));

					if (acctType != null)
					{
						accountSpecificIcons = acctType.getIcons();
					}
				}
			}
		}

	}

	public static void handleMigration(@SuppressWarnings("rawtypes") Migration m) throws ActiveRecordException
	{
		// Each check uses the old version, so one migration from version 4 passes every step in
		// turn.
		if (m.getOldVersion() < 5)
		{
			logger.fine("&&&&&&&&&&&&& Migrating YahooAccout records: from " + m.getOldVersion() + " to 5");
			upgradeVersion4(m);
		}

		if (m.getOldVersion() < 6)
		{
		}
		if (m.getOldVersion() < 7) {
		}
	}

	/**
	 * Fills accountDomain and accountTag for existing rows, in the same way setFromJSONObject does
	 * for restored version 4 accounts.
	 */
	private static void upgradeVersion4(Migration<YahooAccount> m) throws ActiveRecordException
	{
		/*
		 * Sets the 'accountDomain' and 'accountTag' columns of the
		 * YahooAccount table, computed from the existing 'username' and
		 * 'appID' columns
		 */
		Database databaseParam = m.getDatabase();

		String tableNameVal = ActiveRecord.tableName(YahooAccount.class);

		long tempID;
		String tempUserName;
		String tempAppID;

		Column idColumn = Column.create("id", long.class);
		Column userNameColumn = Column.create("username", String.class);
		Column appIDColumn = Column.create("appID", String.class);

		List<Column> columns = new ArrayList<Column>();
		columns.add(idColumn);
		columns.add(userNameColumn);
		columns.add(appIDColumn);

		Batch batchUpdate = Batch.create(databaseParam);

		List<List<Attribute>> results = Table.sqlReadAll(databaseParam, columns, "SELECT id, username, appID FROM " + tableNameVal,
				new Object[] {});

		for (List<Attribute> list : results)
		{
			// Reset for each row so a missing column does not carry over the previous row's value.
			tempID = 0;
			tempUserName = null;
			tempAppID = null;

			for (Attribute attr : list)
			{
				if (attr.getName().equals("id"))
				{
					tempID = (Long) attr.getValue();
				}
				else if (attr.getName().equals("username"))
				{
					tempUserName = (String) attr.getValue();
				}
				else if (attr.getName().equals("appID"))
				{
					tempAppID = (String) attr.getValue();
				}
			}

			// If the username is a yahoo-based email address then
			// treat this account as a yahoo account

			if ((tempID > 0) && (tempUserName != null) && (tempUserName.indexOf("@") >= 0)
					&& (AccountWizard.isYahooDomain(tempUserName.substring(tempUserName.lastIndexOf("@") + 1))))
			{
				String newAccountTag = tempAppID + "*yahoo*" + tempUserName;
				// Batch update for the id = tempID (tempID is unique id for the
				// YahooAccount table)
				logger.fine("&&&&&&&&&&&&& Updating YahooAccount table for: id=" + tempID);
				batchUpdate.sqlWrite("UPDATE " + tableNameVal + " SET " + "accountDomain = " + "'yahoo'" + ", accountTag = ?" + " WHERE id = ?",
						new Object[] { newAccountTag, tempID });
			}
		}

		// Execute all batch updates at once
		batchUpdate.execute();
	}
}
