/*
 * Abstract base for a messaging account that gives each account its set of message folders and
 * finds those folders by name. setup builds Inbox, Outbox and Sent folder records and attaches
 * each to this account through the given batch. When the account is a StandardMsgAccount, each
 * folder also gets a fixed negative backup ID. loadFolder searches only this account's folder
 * association.
 */
package com.belraria.messaging.accounts;

import com.belraria.accounts.Account;
import com.belraria.accounts.ActiveRecordFolder;
import com.belraria.messaging.data.RichMessagingFolder;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Batch;

public abstract class RichMessagingAccount extends Account {
	
    static final long serialVersionUID = 2L;
    
    public static final String inboxFolder = "Messaging Inbox";
    public static final String outboxFolder = "Messaging Outbox";
    public static final String sentFolder = "Messaging Sent";
    public static final String messagingQueue = "Messaging Queue";

    public Association.Many<ActiveRecordFolder> getAcctFolders() {
    	return this.getFolder();
    }
    
    /**
     * The folder names here are written as literals equal to inboxFolder, outboxFolder and
     * sentFolder, so passing those constants to loadFolder finds these folders.
     */
    public void setup(Batch b) {
        RichMessagingFolder f = new RichMessagingFolder();
        f.setName("Messaging Inbox");
        // Only StandardMsgAccount folders get backup IDs; other subclasses leave the folder's
        // default.
        if(this instanceof StandardMsgAccount)
        	f.setBackupID(-9999998L);
        f.setAccount(b, this);
        f = new RichMessagingFolder();
        f.setName("Messaging Outbox");
        if(this instanceof StandardMsgAccount)
        	f.setBackupID(-9999997L);
        f.setAccount(b, this);
        f = new RichMessagingFolder();
        f.setName("Messaging Sent");
        if(this instanceof StandardMsgAccount)
        	f.setBackupID(-9999996L);
        f.setAccount(b, this);
    }

    public RichMessagingFolder loadFolder(String name) throws ActiveRecordException, IllegalArgumentException {
        if (null == name) throw new IllegalArgumentException("name parameter must be non-null");
        
        // findFirst returns only the first folder whose name matches, even when several share that
        // name.
        return ActiveRecord.findFirst(getAcctFolders().sqlAll(RichMessagingFolder.class)
                .where("name = ?", name));
    }
}
