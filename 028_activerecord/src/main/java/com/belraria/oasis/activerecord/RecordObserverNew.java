/*
 * Record observer that registers for the record's custom events instead. It overrides adding and
 * removing observers to use the Database's custom-event id calls, and keeps the rest of
 * RecordObserver's behaviour.
 */
package com.belraria.oasis.activerecord;

public class RecordObserverNew<T extends ActiveRecordBase> extends RecordObserver<T> {
	
	
	public RecordObserverNew (Class<T> classType, String objId, long id, DatabaseNotificationMessage notificationMessage) {
		super(classType, objId, id, notificationMessage);
	}
	
    /**
     * Like the base version, this skips registration when there is no id string.
     */
    protected void addObservers(LunaARService service, DatabaseNotificationMessage msg) {
        if (idString != null) {
            long objectId = getLongId(idString);
            Database.getDatabase().addIdObserverForCustomEvents(objectId, service, msg);
    }

}

    protected void removeObservers(LunaARService service, DatabaseNotificationMessage msg) {
        if (idString != null) {
            long objectId = getLongId(idString);
            Database.getDatabase().removeIdObserverForCustomEvents(objectId, service, msg);
        }
    }
}
