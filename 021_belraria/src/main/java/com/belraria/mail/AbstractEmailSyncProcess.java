/*
 * Base for email sync processes: it holds the folder being synced and a list of pending sync
 * requests. Subclasses run as Runnables and must implement terminate. Adds and removes lock the
 * list itself, so any other code that reads the public list should lock on it too.
 */
package com.belraria.mail;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for implementing a SyncProcess for email.
 */
public abstract class AbstractEmailSyncProcess implements Runnable, SyncProcess {

    protected SyncableEmailFolder messageFolder;
    public List<SyncRequest> syncRequests = new ArrayList<SyncRequest>();

    // Helper method for SyncProcess implementations
    public SyncableEmailFolder getMessageFolder () {
	return messageFolder;
    }

    public void addSyncRequest (SyncRequest req) {
        synchronized (syncRequests) {
	    syncRequests.add(req);
        }
    }

    public void removeSyncRequest (SyncRequest req) {
        synchronized (syncRequests) {
	    syncRequests.remove(req);
        }
    }

    public void setMessageFolder (SyncableEmailFolder messageList) {
	messageFolder = messageList;
    }

    public abstract boolean terminate ();
}
