/*
 * A message carrying a DatabaseNotification for one subscriber id; clone copies that id onto the
 * object made by super.clone and returns it with this subclass type.
 */
package com.belraria.oasis.activerecord;

import com.belraria.luna.message.SimpleMessage;

/**
 * Base message for processing notifications
 */
public class DatabaseNotificationMessage extends SimpleMessage<DatabaseNotification> {
	

	

	long subscriberId;
	
	public DatabaseNotificationMessage(long subscriberId) {
		this.subscriberId = subscriberId;
	}
	
	public DatabaseNotificationMessage clone()
		throws CloneNotSupportedException
    {
        Object object = super.clone();
        ((DatabaseNotificationMessage)object).subscriberId = subscriberId;
        return (DatabaseNotificationMessage) object;
    }
	
}
