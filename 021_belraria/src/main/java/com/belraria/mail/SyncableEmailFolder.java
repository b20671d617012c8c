package com.belraria.mail;

import com.belraria.oasis.activerecord.ActiveRecordException;

import java.sql.ResultSet;
import java.sql.SQLException;

/*
 * A SyncableEmailFolder is a folder that has sync' behavior such that there is some other place where 
 * the messages in this folder are remotely stored.  Oddly that sounds like maybe we should call these
 * RemoteMailFolders or something but whatever
 */
public abstract class SyncableEmailFolder extends EmailFolder
{

	/**
	 * Not read anywhere in this class; any use of it is outside the code shown here.
	 */
	static final boolean PERSIST_MANUALLY = true;
	
	private int syncType;
	
	// minutes between syncs
	private int syncFrequencyMins;

	/**
	 * -1 until a value is loaded from the database or set through setSyncLookback.
	 */
	private int syncLookback = -1;

	// Last time we attempted to sync.
	private long lastSyncTimeMillis;
	
	/**
	 * Transient, so a deserialized folder always starts out not syncing.
	 */
	private transient AbstractEmailSyncProcess syncProcess = null;
	
	private boolean leaveOldOnDevice = false;
	
	private boolean useSSL = false;
	
	//Client Constraints
	private int validity;
	/**
	 * Default for folders that are built in code; the ResultSet constructor replaces it with the
	 * stored value.
	 */
	private int initialLoad = 100000;
	
    private String syncStatus = "Sync Status";

	private String parentId;

	public SyncableEmailFolder()
	{
	}
	
	/**
	 * The column names must match the table layout, and each read happens after super(r) has
	 * filled in the base fields.
	 */
	public SyncableEmailFolder(ResultSet r) throws SQLException
	{
		super(r);
		this.syncType = r.getInt("syncType");
		this.syncFrequencyMins = r.getInt("syncFrequencyMins");
		this.syncLookback = r.getInt("syncLookback");
		this.leaveOldOnDevice = r.getBoolean("leaveOldOnDevice");
		this.useSSL = r.getBoolean("useSSL");
		this.validity = r.getInt("validity");
		this.initialLoad = r.getInt("initialLoad");
		this.syncStatus = r.getString("syncStatus");
		this.parentId = r.getString("parentId");
		this.lastSyncTimeMillis = r.getLong("lastSyncTimeMillis");
	}
	
	// Account initialization hook; does nothing at this level.
	public static void initAccount(EmailAccount acct, EmailAccountDefinition def, boolean newAcct) throws ActiveRecordException {
	    
	}
	
	/**
	 * New folders start with sync type 3, a 60 minute interval and lastSyncTimeMillis 0, which
	 * marks them as never synced.
	 */
	public SyncableEmailFolder(String name, EmailAccount account, String serverId)
	{
		super(name, account, serverId);
		this.syncType = 3;
		this.syncFrequencyMins = 60;
		this.lastSyncTimeMillis = 0;
	}

	public int getSyncFrequencyMins() {
		return syncFrequencyMins;
	}

	public void setSyncFrequencyMins(int syncFrequency) {
		this.syncFrequencyMins = syncFrequency;
	}
	
	/**
	 * True only between the time a sync process registers itself and the time it clears itself
	 * through setSyncProcess(null).
	 */
	public boolean isSyncing()
	{
		return syncProcess != null;
	}
	
	public int getSyncType() {
		return syncType;
	}
	
	/**
	 * Keeps only the low 8 bits, so flag bits above them are dropped, for example 0x0103 gives 3.
	 */
	public int getBasicSyncType() {
	    return ((syncType) & 0x00ff);
	}

	/**
	 * A request for 256 while the current type is 1 or 5 returns without making any change; every
	 * other value is stored as given.
	 */
	public void setSyncType(int syncType)
	{
		// Switching to sync type 256 is ignored while the folder uses sync type 1 or 5.
		if(syncType == 256 &&
				(this.syncType == 1
				|| this.syncType == 5))
			return;
		this.syncType = syncType;
	}

	public int getSyncLookback() {
		return syncLookback;
	}

	public void setSyncLookback(int syncLookback) {
		this.syncLookback = syncLookback;
	}

    public boolean getLeaveOldOnDevice() {
        return leaveOldOnDevice;
    }

    public void setLeaveOldOnDevice(boolean leaveOldOnDevice) {
        this.leaveOldOnDevice = leaveOldOnDevice;
    }
    
    public boolean getUseSSL() {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }
	
	public AbstractEmailSyncProcess getSyncProcess()
	{
		return syncProcess;
	}

	/**
	 * Warning, only syncProcess that is causing the fetch should set this
	 * @param syncProcess
	 */
	public void setSyncProcess(AbstractEmailSyncProcess syncProcess)
	{
		this.syncProcess = syncProcess;
	}

	public long getLastSyncTimeMillis() {
		return lastSyncTimeMillis;
	}

	public void setLastSyncTimeMillis(long lastSyncTimeMillis) {
		this.lastSyncTimeMillis = lastSyncTimeMillis;
	}
	
	public int getValidity() {
        return validity;
    }

    public void setValidity(int validity) {
        this.validity = validity;
    }

    public int getInitialLoad() {
        return initialLoad;
    }

    public void setInitialLoad(int initialLoad) {
        this.initialLoad = initialLoad;
    }

    /*
     * Marks the message as deleted and saves it instead of removing it from the local db
     */
	@Override
	public void deleteEmail(Email msg)
	{
		msg.setDeleted(true);
		try {
			msg.save();
			
		} catch (ActiveRecordException e) {
		}
	}
	
	/**
	 * Counterpart of deleteEmail; a failed save is ignored here in the same way.
	 */
	@Override
	public void undeleteEmail(Email msg)
	{
		msg.setDeleted(false);
		try {
			msg.save();
			
		} catch (ActiveRecordException e) {
		}
	}

    
    public String getSyncStatus()
    {
        return syncStatus;
    }

    public void setSyncStatus(String status)
    {
        syncStatus = status;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}
