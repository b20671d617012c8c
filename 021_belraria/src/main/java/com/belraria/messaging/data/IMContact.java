/*
 * Builds a contact of type "IM" whose inherited imAvailability starts at 4 on construction.
 */
package com.belraria.messaging.data;

import com.belraria.pim.Contact;

public class IMContact extends Contact {
	
	private static final long serialVersionUID = 1L;
	
	public static final String CONTACT_IM 	= "IM";
	
	public IMContact()
	{
		super(IMContact.CONTACT_IM);
		
		imAvailability = 4; 
	}
}
