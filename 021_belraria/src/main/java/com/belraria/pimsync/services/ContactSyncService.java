package com.belraria.pimsync.services;

import com.belraria.accounts.Account;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.pim.Contact;

/**
 * A contacts sync engine: the contact class of its account type, and how a new contact joins the account.
 */
public interface ContactSyncService extends PIMSyncEngine {
	Class<? extends Contact> getContactClass();

	/**
	 * Joins a new contact to the account within the caller's batch.
	 */
	boolean associateAccountWithContact(Batch batch, Account account, Contact contact);
}
