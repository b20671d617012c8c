package com.belraria.contacts.sim;

import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.pim.Contact;
import com.belraria.pim.Person;
import com.belraria.pim.PhoneNumber;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A contact kept in the SIM card's phone book (the "adn" book): a name and one number at a SIM
 * index (idx, -1 until the SIM gave it one).
 */
public class SIMContact extends Contact {

	/**
	 * Bump this only when the serialized form stops being readable by older copies.
	 */
	private static final long serialVersionUID = 1L;

	protected int idx = -1;

	private transient String pendingNumber;

	public SIMContact() {
	}

	public SIMContact(ResultSet rs) throws SQLException {
		super(rs);
		idx = rs.getInt("idx");
	}

	public int getIndex() {
		return idx;
	}

	public void setIndex(int index) {
		idx = index;
	}

	/** The SIM entry's number; it becomes the contact's only phone number when the contact is saved. */
	public void setNumber(String number) {
		// A null number is kept as "", which still replaces the numbers: saving then leaves the
		// contact with no phone number.
		pendingNumber = (number == null) ? "" : number;
	}

	@Override
	public void afterSave() throws ActiveRecordException {
		super.afterSave();
		if (pendingNumber != null) {
			String number = pendingNumber;
			// Cleared before the points change, so a later save without a new setNumber leaves
			// them alone.
			pendingNumber = null;
			getContactPoints().clear();
			if (number.length() > 0) {
				PhoneNumber phone = new PhoneNumber();
				phone.setValue(number);
				getContactPoints().push(phone);
			}
		}
	}

	public long getPersonId() throws ActiveRecordException {
		Person p = getPerson();
		// 0 stands for "no person linked".
		return (p == null) ? 0 : p.getId();
	}
}
