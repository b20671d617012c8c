/*
 * Extends a message recipient with MMS delivery and read receipt timestamps and a stored person
 * id, so a person match can be reloaded from the database when the inherited one is missing.
 */
package com.belraria.messaging.data;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.pim.Person;

import java.util.logging.Level;

public class MMSRecipient extends RichMessageRecipient {

	static final long serialVersionUID = 3L;

	// Flags for deliveryTimeStamp and readTimeStamp
	static final int receiptNotRequested = -1;
	/**
	 * Both receipt fields start at -1. Setting 0 marks a requested receipt as still pending.
	 */
	static final int receiptPending = 0;

	private long personId = 0; // if no person is found make it 0

	private long deliveryTimeStamp = receiptNotRequested;
	private long readTimeStamp = receiptNotRequested;

	public void setDeliveryTimeStamp(long delDate) {
		this.deliveryTimeStamp = delDate;
	}

	public long getDeliveryTimeStamp() {
		return this.deliveryTimeStamp;
	}

	public void setReadTimeStamp(long readDate) {
		this.readTimeStamp = readDate;
	}

	public long getReadTimeStamp() {
		return readTimeStamp;
	}

	/**
	 * Stores the found person's id so getPersonMatch can reload that person later.
	 */
	public Person lookupInContacts() {
		Person p = super.lookupInContacts();
		if (p != null) {
			this.personId = p.getId();
		}
		return p;
	}

	/**
	 * Loads by personId only when the inherited match is null and the id is positive. A lookup
	 * failure is logged and null is returned.
	 */
	public Person getPersonMatch() {
		Person p = super.getPersonMatch();
		if (p == null && personId > 0) {
			try {
				p = ActiveRecord.findById(Person.class, personId);
			} catch (ActiveRecordException e) {
				logger.log(Level.WARNING, "", e);
			} 
		}
		return p;
	}

	/**
	 * @return the personId
	 */
	public long getPersonId() {
		return personId;
	}

	/**
	 * @param personId
	 *            the personId to set
	 */
	public void setPersonId(long personId) {
		this.personId = personId;
	}

}
