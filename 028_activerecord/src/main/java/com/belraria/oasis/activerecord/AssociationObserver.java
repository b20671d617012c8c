package com.belraria.oasis.activerecord;

/**
 * A ListObserver over the associates of one record, which is also observed: its changes
 * (e.g. associating) and deletion update the list.
 */
public class AssociationObserver extends ListObserver {

	protected String parentId;

	public AssociationObserver(String parentId, long subscriberId, DatabaseNotificationMessage notificationMsg) {
		super(subscriberId, notificationMsg);
		this.parentId = parentId;
	}

	@Override
	protected void addObservers(LunaARService service, DatabaseNotificationMessage msg) {
		super.addObservers(service, msg);
		// Only a list with a parent record also watches that record by id; with a null parentId
		// only the list itself is observed.
		if (parentId != null)
			Database.getDatabase().addIdObserver(getLongId(parentId), service, msg);
	}

	@Override
	protected void removeObservers(LunaARService service, DatabaseNotificationMessage msg) {
		super.removeObservers(service, msg);
		// Mirrors addObservers, so the id observer added there is removed with the same service
		// and message.
		if (parentId != null)
			Database.getDatabase().removeIdObserver(getLongId(parentId), service, msg);
	}
}
