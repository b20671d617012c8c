/*
 * Keeps one process-wide messaging account, cached in a static field under accountLock.
 * getInstance loads the stored record on first use, or else creates, sets up and saves a hidden
 * one. resetInstance clears the cache so the next call loads the record again. Deleting the
 * account calls resetInstance.
 */
package com.belraria.messaging.accounts;

import com.belraria.messaging.data.RichMessagingFolder;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;

public class StandardMsgAccount extends RichMessagingAccount {
	static final long serialVersionUID = 1L;
	
	protected static Object accountLock = new Object();
	
	protected static StandardMsgAccount accountInstance = null;
	
    public static StandardMsgAccount getInstance() throws ActiveRecordException {
    	synchronized (accountLock) {
    		if (accountInstance == null) {
    			//Try to load the stored account
    			accountInstance = ActiveRecord.findFirst(StandardMsgAccount.class);
    			
    			//If not found, we create one
    			if (accountInstance == null) {
    				accountInstance = new StandardMsgAccount();
    				accountInstance.setAccountDomain("msgingAcct");
    				accountInstance.setHiddenFromAccountsApp(true);
    				// With no batch, the folders are attached before the first save.
    				accountInstance.setup(null);
    				accountInstance.save();
    			}
    		}
    		return accountInstance;
    	}
    }
    
    public static void resetInstance() {
    	synchronized (accountLock) {
    		accountInstance = null;
    	}
    }
    
    @Override
    public void setup(Batch b) {
        // The base call runs first, so the queue folder's backup ID of -9999995 follows the base
        // folders' -9999998 to -9999996.
        super.setup(b);
        RichMessagingFolder f = new RichMessagingFolder();
        f.setName("Messaging Queue");
        f.setBackupID(-9999995L);
        f.setAccount(b, this);
    }
    
    @Override
    public void afterDelete() throws ActiveRecordException {
    	super.afterDelete();
    	// Clearing the cache stops getInstance from returning the deleted record.
    	resetInstance();
    }
}
