/*
 * Carries quick-dial assignments across a change to a contact's phone numbers. The constructor
 * reads the contact's PHONE contact points and records each non-null quick dial, keyed by the
 * number's trailing digits. restoreQuickDials later reads the points again, matches them by
 * trailing digits and writes quickDial back for each match through one batch.
 */
package com.belraria.pimsync;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.pim.Contact;
import com.belraria.pim.ContactPoint;
import com.belraria.pim.PhoneNumber;

import java.util.HashMap;
import java.util.List;

public class QuickDialSaver {
	/**
	 * When two numbers share trailing digits, the later one's quick dial replaces the earlier
	 * entry.
	 */
	HashMap<String,String> quickDials = new HashMap<String,String>();

	public QuickDialSaver(Contact c) throws ActiveRecordException {
		SqlFind<ContactPoint> sql = c.getContactPoints().sqlAll().where("type = ?", new Object[] {"PHONE"});

		List<ContactPoint> points = ActiveRecord.find(sql);

		for(ContactPoint point : points){
			PhoneNumber phoneNumber = (PhoneNumber)point;
			String qd = phoneNumber.getQuickDial();
			if(qd != null){
				quickDials.put(phoneNumber.getTrailingDigits(), qd);
			}
		}
	}

	public void restoreQuickDials(Contact c) throws ActiveRecordException {
		Batch b = Batch.create();
		SqlFind<ContactPoint> sql = c.getContactPoints().sqlAll().where("type = ?", new Object[] {"PHONE"});

		List<ContactPoint> points = ActiveRecord.find(sql);

		for(ContactPoint point : points){
			if(point.getClass() == PhoneNumber.class){
				PhoneNumber phoneNumber = (PhoneNumber)point;
				String qd = quickDials.get(phoneNumber.getTrailingDigits());
				if(qd != null){
					phoneNumber.setQuickDial(qd);
					phoneNumber.update(b, new String[] {"quickDial"});
				}
			}
		}

		b.execute();
	}

}
