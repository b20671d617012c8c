/*
 * A stored record that ties a sync class, kept by its fully qualified name, to a job id;
 * getSyncDetails finds that record for a class.
 */
package com.belraria.pimsync.data;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Sql;

public class SyncDetails extends ActiveRecordBase {

	private static final long	serialVersionUID	= 1L;
	
	private String syncClass;
	private long jobId;

	public SyncDetails() {
		syncClass = null;
		jobId = 0L;
	}
	
	public SyncDetails(Class<?> clazz) {
		syncClass = clazz.getName();
	}

	public String getSyncClass() {
		return syncClass;
	}

	public void setSyncClass(String syncClass) {
		this.syncClass = syncClass;
	}

	public long getJobId() {
		return jobId;
	}

	public void setJobId(long jobId) {
		this.jobId = jobId;
	}
	
	public static SyncDetails getSyncDetails(Class<?> clazz) throws ActiveRecordException
	{
		// Matches on Class.getName(), the same string the one-argument constructor stores, so
		// records saved that way are found again.
		return ActiveRecord.findFirst(Sql.all(SyncDetails.class).where("syncClass = ?", clazz.getName()));
	}

}
