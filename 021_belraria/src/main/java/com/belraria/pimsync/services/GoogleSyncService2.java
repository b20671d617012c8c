/*
 * Drives a sync of one account for a concrete Google service. sync stores the account and calls
 * setup. Then, for each folder from getFolders, it opens a SyncSession, reads the change events
 * recorded since the last synced modification number, and passes them to fetchChanges with the
 * folder's sync key. It stores the new key, passes the events to sendChanges and finally records
 * the current modification number. Subclasses supply the setup, folder, fetch and send steps
 * through the abstract methods; any failure ends the whole sync, not just the current folder.
 */
package com.belraria.pimsync.services;

import com.google.gdata.util.ServiceException;
import com.belraria.accounts.Account;
import com.belraria.accounts.ActiveRecordFolder;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.SyncEvent;
import com.belraria.oasis.activerecord.SyncService;
import com.belraria.oasis.activerecord.SyncSession;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.pim.LoginException;
import com.belraria.pimsync.PIMSyncService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.List;

public abstract class GoogleSyncService2 implements PIMSyncEngine {
    protected final static ServiceLogger logger = PIMSyncService.instanceLogger;
    protected Account account;
    
    public boolean sync(final Account a) throws IOException, LoginException, FatalSyncException {
        // Both the field and the local variable are set, so subclass code reached through setup
        // sees the same account.
        final Account account = this.account = a;
        boolean status = true;

        try {
            // setup state for current account
            if (!setup(account)) {
                // we failed to get setup properly for some reason, abort now
                status = true;
            } else {
                // get all the folders (calendars, etc.)
                final List<? extends ActiveRecordFolder> folders = getFolders();
                
                // for each folder, execute a sync
                for (final ActiveRecordFolder folder : folders) {
                	
                    SyncSession syncSession = null;

                    try {
                        // The SyncService is keyed by the folder's id string, so each folder keeps
                        // its own modification numbers.
                        final SyncService sync = SyncService.getSyncService(Database.getDatabase(), folder.getIdAsString());
                        syncSession = SyncSession.begin(sync);

                        // process changes
                        final long lastModNum = syncSession.getLastSyncModificationNumber(getSyncObjectClass());
                        final long currModNum = syncSession.getCurrentModificationNumber();
                        // Events are read for the range between the last synced and the current
                        // modification number; fetchChanges gets them as an unmodifiable view.
                        final List<SyncEvent.Record> events = syncSession.getEvents(getSyncObjectClass(), lastModNum, currModNum);
                        
                        // fetch changes from the server
                        String newSyncKey = fetchChanges(folder, folder.getSyncKey(), syncSession, Collections.unmodifiableList(events));
                        // The new sync key is stored before sendChanges, while the modification
                        // number is saved only after sendChanges returns; if sending throws, the
                        // same local events are read again on the next sync.
                        folder.setSyncKey(newSyncKey);
                        logger.info("Google sync: fetchChanges success, new sync key="+newSyncKey);
                        
                        // send our changes to the server
                        sendChanges(folder, syncSession, events);
                        
                        // store the most current sync 
                        syncSession.setLastSyncModificationNumber(getSyncObjectClass(), currModNum);
                        
                    } catch (final MalformedURLException e) {
                        // Only the first 50 characters of the message are logged: an 80-character
                        // message keeps 50, and a null or empty message is shown as "null".
                        final String m = e.getMessage();
                        int len = 0;
                        if (null != m) {
                            len = (m.length() > 50) ? 50 : m.length();
                        }
                        String truncatedMsg = "null";
                        if (0 < len) {
                            truncatedMsg = m.substring(0, len);
                        }
                        final String exMessage = "sync fatal failure, aborting.  due to MalformedURLException. URL[0, 50]: " + truncatedMsg;
                        logger.warning(exMessage);
                        logger.info("Google sync: leaving existing sync key alone, val="+folder.getSyncKey());
                        throw new FatalSyncException(exMessage);
                    } catch (final IOException e) {
                        logger.warning("sync IO failure, aborting", e);
                        logger.info("Google sync: leaving existing sync key alone, val="+folder.getSyncKey());
                        throw e;
                    } catch (final ServiceException e) {
                        final String message = "ServiceException of type '" + e.getClass().getCanonicalName() + "'" +
                            " during Google sync";
                        logger.warning("sync fatal failure, aborting.  " + message);
                        logger.info("Google sync: leaving existing sync key alone, val="+folder.getSyncKey());
                        throw new FatalSyncException(message);
                    } catch (final Exception e) {
                        logger.warning("sync fatal failure, aborting", e);
                        logger.info("Google sync: leaving existing sync key alone, val="+folder.getSyncKey());
                        throw new FatalSyncException(e);
                    } finally {
                        // The session is ended even when the folder's sync throws.
                        if (syncSession != null) {
                            syncSession.end();
                        }
                    }
                }

                status = true;
            }

        } catch (final MalformedURLException e) {
            logger.warning("sync fatal failure, aborting", e);
            throw new FatalSyncException(e);
        } catch (final IOException e) {
        	logger.warning("sync IO failure, aborting", e);
            throw e;
        }catch(final LoginException e){
        	// LoginException is rethrown unchanged, so callers can tell credential failures apart
        	// from other sync failures.
        	logger.warning("LoginException in GoogleSyncService",e);
        	throw e;
        }catch (final Exception e) {
            logger.warning("sync fatal failure, aborting", e);
            throw new FatalSyncException(e);
        }

        return status;
    }
    /**
     * The record class whose change events are read from each session.
     */
    protected abstract Class<? extends ActiveRecordBase> getSyncObjectClass();
    protected abstract List<? extends ActiveRecordFolder> getFolders() throws ActiveRecordException;
    /**
     * Returning false skips all folders without throwing.
     */
    protected abstract boolean setup(Account account) throws IOException, ActiveRecordException, Exception;
    /**
     * Returns the sync key to store on the folder for the next sync.
     */
    protected abstract String fetchChanges(ActiveRecordFolder folder, String syncKey, SyncSession syncSession, List<SyncEvent.Record> events)
        throws IOException, ActiveRecordException, Exception;
    /**
     * Receives the same events as fetchChanges, but as a modifiable list.
     */
    protected abstract void sendChanges(ActiveRecordFolder folder, SyncSession session, List<SyncEvent.Record> events) throws IOException,
        ActiveRecordException, Exception;
}
