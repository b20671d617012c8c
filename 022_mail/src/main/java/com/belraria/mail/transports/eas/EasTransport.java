package com.belraria.mail.transports.eas;

import com.belraria.mail.ConnectionState;
import com.belraria.mail.Email;
import com.belraria.mail.EmailAccount;
import com.belraria.mail.EmailFolder;
import com.belraria.mail.MailLogger;
import com.belraria.mail.ShutdownPreventer;
import com.belraria.mail.eas.EasFolder;
import com.belraria.mail.eas.GALQuery;
import com.belraria.mail.transports.DirectoryListener;
import com.belraria.mail.transports.MailTransport;
import com.belraria.mail.transports.MailTransportMessage;
import com.belraria.mail.transports.PartListener;
import com.belraria.mail.transports.SecurityPolicyManager;
import com.belraria.mail.transports.SyncListener;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.pim.Part;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Transport for talking to EAS servers over persistent HTTP connection.
 * 
 * 
 */
public class EasTransport implements MailTransport
{
    private static final MailLogger logger = MailLogger.getLogger();

	/**
	 * The sync thread.
	 */
	private EasTransportThread syncThread = null;
	
	/**
	 * Who we're syncing.
	 */
	private EmailAccount account = null;
	
	/**
	 * Keeps the app alive while we're trying to shutdown.
	 */
	private ShutdownPreventer shutdownPreventer;
	
	/**
	 * The listener we're reporting state back to.
	 */
	private SyncListener syncListener;
	
	/**
	 * Used talk to the security policy manager.
	 */
	private final SecurityPolicyManager policyManager;

	/**
	 * The most recent connection status from the connection manager.
	 */
    private ConnectionState lastConnectionState;

	/**
	 * Create the transport.
	 * @param policyManager The security policy manager.
	 */
	public EasTransport(SecurityPolicyManager policyManager)
	{
	    this.policyManager = policyManager;
	}

    /**
     * Initialize the transport.
     */
    @Override
	public void initialize(EmailAccount account, SyncListener updatePublisher, ShutdownPreventer shutdownPreventer)
    {
    	this.account = account;
    	this.shutdownPreventer = shutdownPreventer;
    	syncListener = updatePublisher;
    	
    	checkThread();
    }
    
    /**
     * {@inheritDoc}
     */
    public int getEasState()
    {
        // -1 means that no sync thread exists.
        if(syncThread != null)
        {
            return syncThread.getEasState();
        }
        
        return -1;
    }

	/**
	 * Pass connection status changes on to the sync thread.
	 */
	@Override
	public void connectionStatusChanged(ConnectionState newState)
	{
        // checkThread may start a new thread, and that new thread is handed lastConnectionState.
        // The new state is stored after the check, so a thread started here gets the previous
        // state first and then newState just below.
        checkThread();
        
        lastConnectionState = newState;
        
		// The field is read into a local once, so a concurrent shutdown that sets syncThread to
		// null cannot cause a null dereference between the check and the call.
		EasTransportThread st = syncThread;
		if (st != null && newState != null)
		{
			st.noticeConnectionStatusChanged(newState);
		}
	}

	/**
	 * Determine if we're <b>physically</b> connected or not.
	 * @param state The connection state.
	 * @return Whether an internet connection is available over WAN or wifi.
	 */
	public static boolean isConnected(ConnectionState state)
	{
		return state.isInternetConnectionAvailable() && (state.isWanEnabled() || state.isWifiEnabled());
	}

	/**
	 * Load the message body.
	 * @param email The message.
	 * @param listener The requesting client.
	 */
	@Override
    public void loadMessageBody(Email email, PartListener listener)
	{	
		checkThread();
		
		// If checkThread finds the account gone, fails to reload it or fails to start a thread,
		// syncThread can still be null here, so it is read once and checked. The same holds for
		// every caller below that uses syncThread straight after checkThread.
		EasTransportThread st = syncThread;
		if (st != null)
		{
			st.loadMessage(email, listener);
		}
	}
	
	/**
	 * Shut the transport down.
	 */
	@Override
	public synchronized void shutdown()
	{
		logger.warning("Shutting down EAS thread");
		EasTransportThread st = syncThread;
		if (st != null)
		{
			st.quit();
		}
		syncThread = null;
	}

	/**
	 * Cancel folder synchronization for the given folder.
	 * @param folder
	 */
	@Override
	public void cancelFolderSync(EmailFolder folder)
	{
		checkThread();
		
		// The cast assumes every folder handed to this transport is an EasFolder; any other type
		// throws ClassCastException.
		syncThread.removeFolderToSync((EasFolder)folder);
	}

	/**
	 * @return Whether we support GAL.
	 */
	@Override
	public boolean hasDirectory()
	{
		return true;
	}
	
	/**
	 * Lookup the given query in the directory using the sync thread.
	 */
	@Override
	public void directoryLookup(String query, int pagingOffset, int pagingMaxItems, DirectoryListener listener)
	{
		checkThread();

		GALQuery q = new GALQuery(query);
		q.setOffsetLimit(pagingOffset, pagingMaxItems);
		
		syncThread.queryGAL(listener, q);
	}

    /**
     * Sync the account.
     */
    @Override
	public void syncAccount()
    {
        syncAccount(true, "EasTransport.syncAccount()");
    }

    /**
     * {@inheritDoc}
     */
    public void syncAccount(String reason)
    {
        syncAccount(true, reason);
    }

    /**
     * Synchronize the account.
     * @param resetRetryTime Will reset the retry connection time if set to <code>true</code>.
     * @param reason The reason for the sync.
     */
    public void syncAccount(boolean resetRetryTime, String reason)
	{
        checkThread();

        if(resetRetryTime)
        {
            // Scheduler wakeups pass false so that the retry back-off they belong to is kept.
            syncThread.resetRetryLogic();
        }
        
	    MailTransportMessage msg = new MailTransportMessage();
		msg.setCategory("/");
		msg.setMethod("syncAccount");
        try
        {
            // A JSONException is only logged, and the message is still posted without a payload.
            msg.setPayload(new JSONObject().put("reason", reason));
        }
        catch (JSONException e)
        {
            logger.warning("", e);
        }
		syncThread.postMessage(msg);
	}
	
	/**
	 * Synchronize the given folder.
	 * @param folder The given folder.
	 * @param forceSync Whether or not to force a sync on an inactive folder.
	 */
	@Override
	public void syncFolder(EmailFolder folder, boolean forceSync)
	{
		checkThread();
		
        try
        {
    		
            MailTransportMessage msg = new MailTransportMessage();
    		msg.setCategory("/");
    		msg.setMethod("syncFolder");
    		JSONObject payload = new JSONObject();
			payload.put("folder", folder);
    		payload.put("forceSync", forceSync);
    		msg.setPayload(payload);
        
            // Queue the folder for syncing unless the account is set to manual sync
            // (1000000) and the sync isn't forced.
            if (account.getSyncFrequencyMins() != EmailAccount.MANUAL_SYNC_FREQUENCY || forceSync)
            {
			    syncThread.addFolderToSync((EasFolder)folder);
            }
		
        syncThread.postMessage(msg);
            
        }
        catch (JSONException e)
        {
            logger.warning("Failed to request EAS sync folder", e);
        }
	}

	/**
	 * Sent some mail, kick off a sync account.
	 * @param folder 
	 * @param email 
	 */
	@Override
	public void sentMail(EmailFolder folder, Email email)
	{
		syncAccount("sent mail");
	}
	
	/**
	 * Make sure the account still exists and the sync thread is running.
	 */
	private synchronized void checkThread()
	{
	    // Verify account still exists.
	    try
	    {
	        if(account != null)
	        {
	            // The reload returns null once the account record has been deleted, and that case
	            // is handled as the account no longer existing.
	            account = ActiveRecord.reload(account);
	        }
	        if (account == null)
	        {
	            logger.warning("EAS shutting down thread because account no longer exists!");
	            if (syncThread != null)
	            {
	                // syncThread is not cleared here, so later calls still see the quit thread and
	                // skip restarting it while the account is gone.
	                syncThread.quit();
	            }
	            return;
	        }
	    }
	    catch (ActiveRecordException e)
	    {
	        logger.warning("EasTransport can't reload the account!", e);
	        return;
	    }

        // A thread that has died is replaced in the same way as one that was never started.
        if (syncThread == null || !syncThread.isAlive())
        {
            if (syncThread == null)
            {
                logger.info("Starting new EAS sync thread for: " + account.getIdAsString());
            }
            else
            {
                logger.warning("EAS sync thread " + syncThread.getId() + " died!  Start new EAS sync thread for: "
                        + account.getIdAsString());
            }
            try
            {
	            syncThread = new EasTransportThread(syncListener, shutdownPreventer, account, policyManager);
	            syncThread.setPriority(Thread.MIN_PRIORITY);
	            syncThread.start();

	            // tell the new thread the last connection state if we get it before
	            // it starts up.
	            if(lastConnectionState != null)
	            {
	                // This replays the last known connection state, because a change seen while no
	                // thread was running would otherwise be lost.
	                syncThread.noticeConnectionStatusChanged(lastConnectionState);
	            }
	            
	            if(syncThread.isAlive() == false) {
	                logger.warning("New EAS thread already dead: "+syncThread.getId());
	            }
            }
            catch (IOException e)
            {
                // After a failed start syncThread is cleared, so the next call tries again.
                syncThread = null;
                logger.warning("Failed to start EAS sync thread for: " + account.getIdAsString(), e);
            }
        }
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public void messageMoved(EmailFolder oldFolder, EmailFolder newFolder, Email email)
    {
        syncAccount("message moved");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void messageDeleted(EmailFolder oldFolder, Email email)
    {
        syncFolder(oldFolder, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void wakeup(String reason)
    {
        logger.info("EAS woken up by scheduler");
        
        // don't reset retry time when woken up by the scheduler
        syncAccount(false, reason);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPreferencesChanged()
    {
        logger.warning("EAS account preferences changed: "+this.account.getIdAsString());
        
        syncAccount("preferences changed");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSyncLookbackChanged()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveDraft(EmailFolder folder, Email email)
    {
        syncFolder(folder, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPowerResume()
    {
        // close the ping connection so it can reconnect
        checkThread();
        syncThread.resetPingConnection();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void loadAttachment(Part part, PartListener listener)
    {
        checkThread();
        syncThread.loadAttachment(part, listener);
     }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancelLoadAttachment(Part part)
    {
        checkThread();
        syncThread.cancelLoadAttachment(part);
    }

}
