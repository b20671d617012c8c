package com.belraria.mail.transports;

import com.belraria.mail.ConnectionState;
import com.belraria.mail.Email;
import com.belraria.mail.EmailAccount;
import com.belraria.mail.EmailFolder;
import com.belraria.mail.ShutdownPreventer;
import com.belraria.pim.Part;

/**
 * Defines the basic interface for all mail type.
 * 
 * A mail type implementation must provide client to sync and manipulate an accounts items on a remote host.
 * This interface defines the minimum functionality required by a transport.
 *
 */
public interface MailTransport {
	/**
	 * The listener receives all sync events; shutdownPreventer keeps the service alive during
	 * work.
	 */
	public abstract void initialize(EmailAccount account, SyncListener listener, ShutdownPreventer shutdownPreventer);

	public abstract void shutdown();

    public abstract void syncAccount();

	public abstract void syncFolder(EmailFolder folder, boolean waitForFullSync);

	public abstract void cancelFolderSync(EmailFolder folder);
	
	public abstract void sentMail(EmailFolder folder, Email mail);
	
	public abstract void saveDraft(EmailFolder folder, Email draft);
	
	public abstract void messageMoved(EmailFolder fromFolder, EmailFolder destFolder, Email mail);
	
	public abstract void messageDeleted(EmailFolder folder, Email mail);

	/**
	 * Progress and completion arrive through the PartListener, not a return value.
	 */
	public abstract void loadAttachment(Part email, PartListener listener);
	
	public abstract void loadMessageBody(Email email, PartListener listener);
	
    /**
     * Takes the same Part earlier passed to loadAttachment.
     */
    public abstract void cancelLoadAttachment(Part email);

	/**
	 * If applicable notifies transport of connectivity status changes
	 * 
	 * @param conState
	 *            the connection state for the designated host
	 */
	void connectionStatusChanged(ConnectionState conState);

	/**
	 * Check whether the transport supports a directory lookup
	 */
	public abstract boolean hasDirectory();
	
	/**
	 * Start an asynchronous GAL query for the specified name 
	 * @param query GAL query string
	 * @param offset position in result set where this request starts
	 * @param limit number of hits request (up to max)
	 */
	public abstract void directoryLookup(String query, int offset, int limit, DirectoryListener listener);

    /**
     * Wake up the transport
     */
    public abstract void wakeup();

	/**
	 * Update preferences, which may affect the sync process
	 */
	public abstract void onPreferencesChanged();
    
    /**
     * This is called whenever the number of days back to sync changed.
     */
    public abstract void onSyncLookbackChanged();	

    public abstract void onPowerResume();

}
