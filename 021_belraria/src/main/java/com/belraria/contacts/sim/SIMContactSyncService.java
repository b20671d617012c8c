package com.belraria.contacts.sim;

import com.belraria.pim.Contact;
import com.belraria.pimsync.services.BaseContactSyncService;

/**
 * The contacts engine of the SIM account: its contacts are SIMContacts, kept in the account's default
 * contact set; ContactsService writes them to the SIM through telephony.
 */
public class SIMContactSyncService extends BaseContactSyncService {

	@Override
	public Class<? extends Contact> getContactClass() {
		// Makes the base service create and load SIMContact records for this account.
		return SIMContact.class;
	}
}
