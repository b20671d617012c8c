package com.belraria.mail.transports;

import com.belraria.mail.Email;
import com.belraria.mail.EmailAccount;
import com.belraria.mail.EmailFolder;
import com.belraria.mail.eas.EasCollection;
import com.belraria.mail.eas.EasItem;
import com.belraria.mail.exceptions.SyncLoginException;
import com.belraria.oasis.activerecord.ActiveRecordBase;

/**
 * Receives sync events for folders, mails and collections.
 *
 */
public interface SyncListener extends MessagePartListener {
	
	/**
	 * Also inherits onMailLoaded and onError, so one listener gets sync and load results.
	 */
	void onSyncStarted(EmailFolder folder);
	void onSyncStopped(EmailFolder folder);
	void onSyncStatus(EmailFolder folder, int syncStatus);	
	void onFolderSyncStatusChanged(EmailFolder folder);
	void onNewMail(EmailFolder folder, Email email);
    void onMailChanged(Email email);
	void onReadMail(Email email);
	void onDeletedMail(EmailFolder folder, Email email);
	void onMailSendCompleted(Email email);
	/**
	 * Failures carry a text reason, while login failure carries a SyncLoginException.
	 */
	void onMailSendFailed(Email email, String reason);
	void onMailMoveFailed(Email email, String reason);
	void onFolderListChanged();
	void onLoginFailed(EmailAccount account, SyncLoginException e);
	/**
	 * No cause is passed, only the account.
	 */
	void onProvisionFailed(EmailAccount account);

    /**
     * Called when an exchange collection is added
     * @param collection
     */
    void onCollectionAdded(EasCollection collection);

    /**
     * Called when an exchange collection is changed
     *
     * @param collection
     */
    void onCollectionChanged(EasCollection collection);

    /**
     * Called when an event, task or contact (and subclass like
     * a notecard) is changed. (may extend to other types)
     * @param item The updated item
     */
    void onCollectionItemChanged(EasItem item);

    /**
     * Called when an event, task or contact (and subclass like
     * a notecard) is deleted
     * @param item The deleted item
     */
     void onCollectionItemDeleted(EasItem item);

    /**
     * Called when an event, task or contact (and subclass like
     * a notecard) is deleted
     * @param clazz The class to delete from
     * @param id The id to delete
     */
    void onCollectionItemDeleted(Class<? extends ActiveRecordBase> clazz, long id);
}
