package com.belraria.contacts;

import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.pim.Contact;

import org.json.JSONObject;

/**
 * Gives ContactsService.batchSet the contact each JSON object is written into: a new one of the
 * right class (tied to its account), or an existing one for an update.
 */
public interface ContactLoader {

	/**
	 * Called once for each JSON object of a batch; the object's fields are written into the
	 * contact returned.
	 */
	Contact loadContact(Batch b, Object extras, JSONObject toCreate) throws ActiveRecordException;
}
