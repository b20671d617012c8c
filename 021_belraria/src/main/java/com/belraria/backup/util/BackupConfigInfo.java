/*
 * Reads, writes and deletes BackupConfig rows by key through active-record queries. Every method
 * looks up the first row whose key matches. The store methods update that row's value or create a
 * new row, getConfig returns its value and deleteConfig removes it. Failures are logged and
 * swallowed: the store methods return silently, getConfig returns null and deleteConfig returns
 * false.
 */
package com.belraria.backup.util;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.util.DebugLogger;

public class BackupConfigInfo  {
	private final DebugLogger logger = new DebugLogger(getClass());
	public final String RESTORE_PROGRESS_STATE = "restore_state";
	public final String RESTORE_LAST_IMPORT = "restore_state";

	/**
	 * A null or whitespace-only value is ignored rather than stored, so an existing value can't be
	 * cleared this way; deleteConfig removes it instead. The row is written with save().
	 */
	public void storeConfig(Batch batch, String key, String value) {
		BackupConfig config = null;
		try {
			if ( value == null ||value.trim().equals("")){
				return;
			}
			SqlFind<BackupConfig> find = Sql
					.all(BackupConfig.class).where("key=?", key);
			config = ActiveRecord
					.findFirst(find);

			if (config == null) {
				config = new BackupConfig();
				config.key = key;
			}
			config.value = value;

			config.save();

		}

		catch (Exception ex) {
			logger.severe("Error storing deviceid");
		}
	}
	
	/**
	 * Does the same lookup-then-update-or-insert as the other overload. A blank value is logged
	 * and leaves any existing row untouched.
	 */
	public void storeConfig(String key, String value) {
		BackupConfig config = null;
		try {
			if ( value == null ||value.trim().equals("")){
				logger.info("STORING key= "+ key + " VALUE="+ value + "return null");
				return ;
			}
			SqlFind<BackupConfig> find = Sql
					.all(BackupConfig.class).where("key=?", key);
			config = ActiveRecord
					.findFirst(find);

			if (config == null) {
				config = new BackupConfig();
				config.key = key;
			}
			config.value = value;

			config.save();

		}

		catch (Exception ex) {
			logger.severe("Error storing deviceid");
		}
	}
	
	/**
	 * Returns null for a missing row, a null value, a whitespace-only value or a failed query; for
	 * example, a stored "  " reads back as null.
	 */
	public String getConfig(String key) {
		String value = null;
		try { 
			SqlFind<BackupConfig> find = Sql
					.all(BackupConfig.class).where("key=?", key);
			BackupConfig config = ActiveRecord
					.findFirst(find);

			if ( config == null || config.value == null || 
					config.value.trim().equals("")){
				return null;
			}
			value = config.value;
		}
		catch ( Exception ex) {
			logger.severe("Error reading config");
		}
		return value;
	}
	
	/**
	 * Returns true only when a matching row was found and deleted. Only the first match is
	 * removed.
	 */
	public boolean deleteConfig(String key) {
		try { 
			SqlFind<BackupConfig> find = Sql
					.all(BackupConfig.class).where("key=?", key);
			BackupConfig config = ActiveRecord
					.findFirst(find);
			if ( config == null) {
				return false;
			}
			config.delete( );
		}
		catch ( Exception ex) {
			logger.severe("Error reading config");
			return false;
		}
		return true;
	}

}
