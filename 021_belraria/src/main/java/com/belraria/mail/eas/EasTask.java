package com.belraria.mail.eas;

import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.pim.RemoteTask;

/**
 * A task of an EAS task list. remoteTasksId is the server's id, clientId the id a task created
 * here is sent under; reminder is the reminder time in milliseconds (0 for none).
 */
public class EasTask extends RemoteTask implements EasItem {
	private static final long serialVersionUID = 1L;

	protected String remoteTasksId;
	protected String clientId;
	protected String extraCrap;
	protected long reminder;

	public EasTask() {
	}


	/**
	 * Reads the same field as getRemoteId.
	 */
	public String getRemoteTaskId() {
		return remoteTasksId;
	}

	public void setRemoteTaskId(String remoteTaskId) {
		this.remoteTasksId = remoteTaskId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getExtraCrap() {
		return extraCrap;
	}

	public void setExtraCrap(String extraCrap) {
		this.extraCrap = extraCrap;
	}

	public long getReminder() {
		return reminder;
	}

	public void setReminder(long reminder) {
		this.reminder = reminder;
	}

	public String getNotes() {
		return notes;
	}

	public int getPriority() {
		return priority;
	}

	public Long getCompletedDate() {
		return completedDate;
	}

	public void setCompletedDate(Long completedDate) {
		this.completedDate = completedDate;
	}

	/** A null date clears the due date. */
	public void setDueDate(Long dueDate) {
		this.dueDate = dueDate;
	}

	public String getName() {
		return subject;
	}

	public Class<? extends ActiveRecordBase> getItemClass() {
		// getClass() rather than a literal class, so a subclass reports its own record class.
		return getClass();
	}

	public String getRemoteId() {
		return remoteTasksId;
	}

	public void setRemoteId(String id) {
		remoteTasksId = id;
	}

	public void updateRemoteId() {
		try {
			// Only this column is written; the string must match the field name, so renaming the
			// field means changing it here too.
			update(new String[] { "remoteTasksId" });
		} catch (ActiveRecordException e) {
			// the id is sent again on the next sync
		}
	}

	/**
	 * Tasks are never sent inside another item, so getParentId is always 0.
	 */
	public boolean hasParent() {
		return false;
	}

	public long getParentId() {
		return 0;
	}
}
