/*
 * Persists an SMTP outgoing-server definition, linked to its owning email account, and repairs one
 * outdated host name on the way in. The host name "mobile-beta.smtp.mail.yahoo.com" is replaced
 * with the SMTP host from YahooPrefs in two places. For records restored from JSON,
 * setFromJSONObject does the rewrite. For rows already in the database, handleMigration rewrites
 * it with one UPDATE.
 */
package com.belraria.mail.smtp;

import com.belraria.mail.EmailAccountDefinition;
import com.belraria.mail.EmailHost;
import com.belraria.mail.imap.YahooPrefs;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Migration;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONObject;

/**
 * Define an SMTP account
 *
 */
public class SmtpAccountDefinition extends EmailHost {

	private static final long serialVersionUID = 2L;
	public Association.One<EmailAccountDefinition> emailDefinition = belongsTo(EmailAccountDefinition.class, "SmtpEmailAccount");

	public SmtpAccountDefinition(ResultSet rs) throws SQLException {
		super(rs);
	}

	public SmtpAccountDefinition() {
	}

	/**
	 * Create a new SmtpAccountDefinition with default values for the given hostname.
	 */
	public SmtpAccountDefinition(String host) {
		// Passes the protocol tag, the folder class by name and the well-known SMTP ports 25 and
		// 465.
		super("SMTP", SmtpFolder.class.getName(), host, 25, 465);
	}

    @Override
    public void setFromJSONObject(final JSONObject jsonObject) throws ActiveRecordException {
        // A null object leaves every field untouched, and the superclass is not called.
        if (jsonObject == null ) {
            return;
        }

        if(this.creatingOnRestore) {
            // A missing "_version" gives -1, which skips the rewrite, so only records explicitly
            // marked as version 0 or 1 are changed.
            long version = jsonObject.optLong("_version", -1); 
            if(version != -1 && version < 2L) {
                String jHostName = jsonObject.optString("hostName", null);
                YahooPrefs prefs = new YahooPrefs();

                if("mobile-beta.smtp.mail.yahoo.com".equals(jHostName)) {
                    setHostName(prefs.getSmtpHost());
                    // Dropping the key leaves only the replaced host name for the superclass pass
                    // below.
                    jsonObject.remove("hostName");
                }
            }
        }
        super.setFromJSONObject(jsonObject);
    }
	
    public static void handleMigration(Migration<SmtpAccountDefinition> migration) throws ActiveRecordException {
        long oldVersion = migration.getOldVersion();
        // For example, an old version of 1 runs the update, while 2 or higher does nothing.
        if(oldVersion < 2L) {
            Database db = migration.getDatabase();
            String tableName = ActiveRecord.tableName(SmtpAccountDefinition.class);
            YahooPrefs prefs = new YahooPrefs();

            Batch batch = Batch.create(db);
            batch.sqlWrite("UPDATE " + tableName + " SET hostName='" + prefs.getSmtpHost() + "' WHERE hostName='" + "mobile-beta.smtp.mail.yahoo.com" + "'", new Object[0]);
            batch.execute();
        }
    }
}
