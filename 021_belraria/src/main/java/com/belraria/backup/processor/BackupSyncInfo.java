package com.belraria.backup.processor;

import com.funambol.syncclient.spds.SyncInfo;
import com.belraria.backup.data.BackupSyncSourceSettings;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.util.DebugLogger;

import java.util.List;

/**
 * A funambol syncclient dependency file <br>
 * sync information(last sync time) for backup sync source is retrived and saved.
 *
 */
public class BackupSyncInfo implements SyncInfo{
	
	protected final DebugLogger logger = new DebugLogger(this.getClass());
	
	/**
	 * retrives the last sync time for backup sync source
	 * @param sourceURI - sync source uri
	 * @return last sync time
	 */
	public long loadLastSyncTime(String sourceURI) {
		// Returns 0 when no stored record exists, because a new record is created with its default
		// value.
		BackupSyncSourceSettings brSettings = getSettingRecord(sourceURI);
		return brSettings.lastSyncTime;
	}

	/**
	 * saves the current(completed) sync time of backup sync source
	 * @param sourceURI sync source uri
	 * @param lastSyncTimestamp the timestamp to store 
	 */
	public void saveLastSyncTime(String sourceURI, long lastSyncTimestamp) {
		BackupSyncSourceSettings brSettings;
		try {
			brSettings = findSettingRecord(sourceURI);
			brSettings.lastSyncTime = lastSyncTimestamp;
			brSettings.save();
		} catch (ActiveRecordException e) {
			logger.info(e.getMessage());
		}
	}
	
	public void saveBeginSyncTime(String sourceURI, long beginSyncTimestamp) {
			BackupSyncSourceSettings brSettings;
			try {
				brSettings = findSettingRecord(sourceURI);
				brSettings.beginSyncTime = beginSyncTimestamp;
				// Setting endSyncTime to 0 marks a sync that has started but not yet ended.
				brSettings.endSyncTime = 0;	// reset endSyncTime
				brSettings.save();
			} catch (ActiveRecordException e) {
				logger.info(e.getMessage());
			}
	}
	
	public void saveEndSyncTime(String sourceURI, long endSyncTimestamp) {
		BackupSyncSourceSettings brSettings;
		try {
			brSettings = findSettingRecord(sourceURI);
			brSettings.endSyncTime = endSyncTimestamp;
			brSettings.save();
		} catch (ActiveRecordException e) {
			logger.info(e.getMessage());
		}
	}
	
	
	/**
	 * Returns sync time record for the given URI.
	 * If the record is not already present then a new, unsaved record
	 * is created for the URI.
	 * @param sourceURI sync source uri for the given settings. 
	 * @return the settings record for the URI
	 */
	public BackupSyncSourceSettings getSettingRecord(String sourceURI) {

		BackupSyncSourceSettings brSettings = null;
		try {
			return findSettingRecord(sourceURI);
		} catch (ActiveRecordException e) {
			logger.info(e.getMessage());
		}
		brSettings = new BackupSyncSourceSettings();
		brSettings.syncSourceName = sourceURI;
		return brSettings;
	}

	private BackupSyncSourceSettings findSettingRecord(String sourceURI) throws ActiveRecordException {
		BackupSyncSourceSettings brSettings = null;
		SqlFind<BackupSyncSourceSettings> find = Sql.all(BackupSyncSourceSettings.class)
		.where("syncSourceName=?", new Object[]{sourceURI});
		List<BackupSyncSourceSettings> list = ActiveRecord.find(find);

		// Duplicate rows for one URI are treated as missing, and a new unsaved record is returned
		// in their place.
		if(list!=null && list.size()==1) {
			brSettings = list.get(0);
		} else {
			brSettings = new BackupSyncSourceSettings();
			brSettings.syncSourceName = sourceURI;
		}
		return brSettings;
	}

	/**
	 * Returns the stored devInfo checksum for the given id.
	 */
	public String loadDevInfoMD5(String idDevInfoMD5) {
		BackupSyncSourceSettings brSettings = getSettingRecord(idDevInfoMD5);
		// The checksum is stored as a number in the lastSyncTime column under its own id; for
		// example, 123 is returned as "ID123".
		return "ID"+Long.toString(brSettings.lastSyncTime);
    }

	/**
     * saves the devInfo checksum for the given id.
     * @param idDevInfoMD5 sync source uri
     * @param checksum the checksum of devInfo packet.
     */
	public void saveDevInfoMD5(String idDevInfoMD5, String checksum) {
		BackupSyncSourceSettings brSettings;
		try {
			brSettings = findSettingRecord(idDevInfoMD5);
			// Expects a checksum prefixed with two characters, such as "ID123", as produced by
			// loadDevInfoMD5; any other form throws NumberFormatException, which is not caught
			// here.
			brSettings.lastSyncTime = Long.parseLong(checksum.substring(2));
			brSettings.save();
		} catch (ActiveRecordException e) {
			logger.info(e.getMessage());
		}
	}
}
