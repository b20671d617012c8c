package com.belraria.oasis.activerecord;

/**
 * Marker types of record classes and fields. A class implements Backup to take part in backup, or
 * Singleton to have one record only. A static field typed _Sync named _sync_&lt;field&gt; marks
 * that field as synced; _LocalizedSecondary named _localized_secondary_&lt;field&gt; gives that
 * text column the LOCALIZED_SECONDARY collation.
 */
public final class Annotation {
	/**
	 * Holds marker types only and is not instantiated.
	 */
	private Annotation() {
	}

	public interface _Backup {
	}

	/**
	 * Backup adds the backup id accessors to the _Backup marker.
	 */
	public interface Backup extends _Backup {
		long getBackupID();
		void setBackupID(long backupID);
	}

	public interface Singleton {
	}

	public interface _Sync {
	}

	public interface _LocalizedSecondary {
	}
}
