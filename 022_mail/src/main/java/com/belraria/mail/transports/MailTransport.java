package com.belraria.mail.transports;

import com.belraria.mail.ConnectionState;
import com.belraria.mail.Email;
import com.belraria.mail.EmailAccount;
import com.belraria.mail.EmailFolder;
import com.belraria.mail.ShutdownPreventer;
import com.belraria.pim.Part;

public interface MailTransport
{
	/**
	 * Called once before any other method; the listener receives sync callbacks.
	 */
	public void initialize(EmailAccount account, SyncListener listener, ShutdownPreventer shutdownPreventer);

	public void shutdown();



	public void syncAccount();


	/**
	 * forceSync asks for a sync even when the transport would otherwise skip it.
	 */
	public void syncFolder(EmailFolder folder, boolean forceSync);

	public void cancelFolderSync(EmailFolder folder);

	public void sentMail(EmailFolder sentFolder, Email sentEmail);

	public void saveDraft(EmailFolder sentFolder, Email email);

	public void messageMoved(EmailFolder from, EmailFolder to, Email emailMoved);

	public void messageDeleted(EmailFolder folder, Email email);


	//onPartStatus will be called with a status of: FINISHED, WORKING, CANCELED
	//if onError is called for one part, then continue trying to retrieve the other parts
	public void loadAttachment(Part part, PartListener listener);

	//onPartStatus will be called with a status of: CANCELED
	public void cancelLoadAttachment(Part part);

	//onPartStatus will be called with a status of: FINISHED, WORKING, CANCELED
	//if onError is called for one part, then continue trying to retrieve the other parts
	public void loadMessageBody(Email email, PartListener listener);


	public void connectionStatusChanged(ConnectionState state);


	/**
	 * When false, callers should not expect directoryLookup to return results.
	 */
	public boolean hasDirectory();
	//called for any new email address typed. start is always 0; count=-1 for all results
	public void directoryLookup(String query, int start, int count, DirectoryListener listener);
	
	public void wakeup(String from);
	public void onPreferencesChanged();	// called when various preferences change, such as "include diverts"
	public void onSyncLookbackChanged();	// called when sync lookback changes for the account
	public void onPowerResume();
}
