package com.belraria.mail.imap;

import com.belraria.mail.IncomingAccountDefinition;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Migration;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONObject;

public class ImapAccountDefinition extends IncomingAccountDefinition {

	private static final long serialVersionUID = 2;

	public ImapAccountDefinition() {}
	
	
	/** Construct an IMAP account definition using the information in a ResultSet. */
	public ImapAccountDefinition(ResultSet rs) throws SQLException {
		super(rs);
	}


	/** Construct an account definition using typical defaults from a hostname. */ 
	public ImapAccountDefinition(String host) {
		// Uses ports 143 and 993, the standard IMAP plain and SSL ports.
		super("IMAP", ImapFolder.class.getName(), host, 143, 993);
		// Only save a copy of sent mail for servers that don't save the copy automatically.
		this.setSaveCopyOfSentMail(shouldSaveCopyOfSentMail(host));
		this.setCanUploadSentItems(true);
	}

	@Override
	public void setFromJSONObject(JSONObject jsonObject) throws ActiveRecordException {
		if (jsonObject == null) {
			return;
		}
		// The hostname rewrite applies only when restoring, and only for bundles with a _version
		// below 2.
		if (creatingOnRestore) {
			long version = jsonObject.optLong("_version", -1);
			// A missing _version (-1) leaves the hostname untouched.
			if (version != -1 && version<2) {
				// Handle 2 setups where hostname gets configured in a weird way.
				// Attempt to change the hostname in our bundle to the current default.
				String jHostName = jsonObject.optString("hostName", null);
				YahooPrefs prefs = new YahooPrefs();
				if ("imap.test.mail.yahoo.com".equals(jHostName)) {
					setHostName(prefs.getImapHost());
					// Removed so the parent's setFromJSONObject does not overwrite the new host.
					jsonObject.remove("hostName"); // remove from the stored JSON
				}
				else if ("gamma.imap.mail.yahoo.com".equals(jHostName)) {
					setHostName(prefs.getImapHost());
					jsonObject.remove("hostName"); // remove from the stored JSON
				}
			}
		}		
		super.setFromJSONObject(jsonObject);
	}


	public static void handleMigration(Migration<ImapAccountDefinition> migration) throws ActiveRecordException {
		long oldVersion = migration.getOldVersion();
		// Runs once when moving from schema versions below 2, rewriting the same hosts as the
		// restore path.
		if (oldVersion < 2) {		
			final Database database = migration.getDatabase();
			final String tableName = ActiveRecord.tableName(ImapAccountDefinition.class);
			// Obtain the default IMAP host name.
			YahooPrefs prefs = new YahooPrefs();			
			// Change all preconfigured Yahoo test hostnames to the current default.
			Batch batch = Batch.create(database);
			batch.sqlWrite("UPDATE " + tableName + " SET hostName=? WHERE hostName=?", prefs.getImapHost(), "imap.test.mail.yahoo.com");
			batch.sqlWrite("UPDATE " + tableName + " SET hostName=? WHERE hostName=?", prefs.getImapHost(), "gamma.imap.mail.yahoo.com");
			batch.execute();		
		}
	}

	
	/** Decide whether server automatically saves copy of sent mail or not. */
	/** GMail, Googlemail and AOL servers are treated as saving sent mail copies automatically. */
	private boolean shouldSaveCopyOfSentMail(String host) {
		// Suffix matches need the leading dot, so a bare "gmail.com" host still saves copies.
		final String domain = host.toLowerCase();
		return !domain.endsWith(".gmail.com") && !domain.endsWith(".googlemail.com") && !domain.endsWith(".aol.com");
	}

	
}
