/*
 * Registers custom-event observers for a list of associates and also for one parent record. Adding
 * or removing observers also adds or removes an id observer on that parent with the database.
 */
package com.belraria.oasis.activerecord;

/**
 * AssociationObserver for custom events.
 */
public class AssociationObserverNew extends ListObserverNew {

	protected String parentId;

	public AssociationObserverNew(String parentId, long subscriberId, DatabaseNotificationMessage notificationMsg) {
		super(subscriberId, notificationMsg);
		this.parentId = parentId;
	}

	@Override
	protected void addObservers(LunaARService service, DatabaseNotificationMessage msg) {
		super.addObservers(service, msg);
		// A null parentId skips the parent, so only the list observers are registered.
		if (parentId != null)
			Database.getDatabase().addIdObserverForCustomEvents(getLongId(parentId), service, msg);
	}

	@Override
	protected void removeObservers(LunaARService service, DatabaseNotificationMessage msg) {
		super.removeObservers(service, msg);
		if (parentId != null)
			Database.getDatabase().removeIdObserverForCustomEvents(getLongId(parentId), service, msg);
	}
}
