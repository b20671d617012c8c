/*
 * Pairs a Part with the PartListener to notify about it. The constructor and getters are
 * package-private, so only this package builds or reads it.
 */
package com.belraria.mail.imap;

import com.belraria.mail.transports.PartListener;
import com.belraria.pim.Part;

public class AttachmentLoadRequest {

	Part part;
	
	PartListener partListener;
	
	AttachmentLoadRequest(Part part, PartListener partListener) {
		this.part = part;
		this.partListener = partListener;
	}
	
	Part getPart() {
		return part;
	}
	
	PartListener getPartListener() {
		return partListener;
	}
	
}
