package com.belraria.mail.eas;

import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;

/**
 * A record that an EAS collection syncs (event, contact or task). The remote id is the
 * server's id of the item; an item that belongs to another one (an event exception) is sent
 * through its parent.
 */
public interface EasItem {
	/**
	 * The local record id, as opposed to the server's remote id.
	 */
	long getId();

	String getName();

	Class<? extends ActiveRecordBase> getItemClass();

	String getRemoteId();

	void setRemoteId(String id);

	/** Stores the remote id alone. */
	void updateRemoteId();

	/**
	 * When true, getParentId gives the local id of the item this one is sent within.
	 */
	boolean hasParent();

	long getParentId() throws ActiveRecordException;

	void setSyncChange(boolean syncChange);
}
