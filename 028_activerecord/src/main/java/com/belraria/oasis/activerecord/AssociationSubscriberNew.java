/*
 * Subscribes a service to custom events for a list of associates and, when a parent id is given,
 * for that parent record through the database's id observers. Each unsubscribe removes the same
 * pairing of service and message that subscribe added.
 */
package com.belraria.oasis.activerecord;

/**
 * A ListSubscriberNew over the associates of one record, which is observed as well (custom events).
 */
public class AssociationSubscriberNew extends ListSubscriberNew {

	protected String parentId;

	public AssociationSubscriberNew(String parentId, long subscriberId, DatabaseNotificationMessage notificationMsg, int optimizations) {
		super(subscriberId, notificationMsg, optimizations);
		this.parentId = parentId;
	}

	@Override
	public void subscribe(LunaARService service) {
		super.subscribe(service);
		// Registered only after the superclass subscription succeeds; if that throws, the parent
		// is not observed.
		if (parentId != null)
			Database.getDatabase().addIdObserverForCustomEvents(getLongId(parentId), service, notificationMsg);
	}

	@Override
	public void unsubscribe(LunaARService service) {
		super.unsubscribe(service);
		if (parentId != null)
			Database.getDatabase().removeIdObserverForCustomEvents(getLongId(parentId), service, notificationMsg);
	}
}
