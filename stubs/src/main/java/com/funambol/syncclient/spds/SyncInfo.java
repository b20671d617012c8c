/*
 * Stands in for the SyncML client library's (com.funambol.syncclient) store of per-source sync
 * times, which the application implements (backup: BackupSyncInfo).
 */
package com.funambol.syncclient.spds;

public interface SyncInfo {

	/** Time of the last completed sync of the source, 0 if none. */
	long loadLastSyncTime(String sourceURI);

	void saveLastSyncTime(String sourceURI, long lastSyncTimestamp);

	String loadDevInfoMD5(String idDevInfoMD5);

	void saveDevInfoMD5(String idDevInfoMD5, String checksum);
}
