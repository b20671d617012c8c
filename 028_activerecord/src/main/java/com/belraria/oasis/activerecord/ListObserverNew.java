package com.belraria.oasis.activerecord;

/**
 * Same as ListObserver but registered for the custom events that services send with
 * Database.notifyClassRefreshEvent and the like.
 */
public class ListObserverNew extends ListObserver {

	public ListObserverNew(long subscriberId, DatabaseNotificationMessage notificationMsg) {
		super(subscriberId, notificationMsg);
	}

	@Override
	protected void addObservers(LunaARService service, DatabaseNotificationMessage msg) {
		// Must use the same registry as removeObservers. Otherwise unsubscribe would leave the
		// observer registered.
		for (Class<? extends ActiveRecordBase> c : getQueryClasses(query))
			ActiveRecord.addClassObserverForCustomEvents(c, service, msg);
	}

	@Override
	protected void removeObservers(LunaARService service, DatabaseNotificationMessage msg) {
		for (Class<? extends ActiveRecordBase> c : getQueryClasses(query))
			ActiveRecord.removeClassObserverForCustomEvents(c, service, msg);
	}
}
