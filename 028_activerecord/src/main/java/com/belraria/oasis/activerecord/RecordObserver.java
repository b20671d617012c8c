/*
 * Watches one record, named by an id string, for a service and turns database events into JSON
 * notifications. subscribe and unsubscribe register or remove the stored notification message for
 * the record's numeric id with the shared Database. handleDBEvents stops at the first change or
 * deletion in a batch. For a change it re-reads the record into JSON; for a deletion it reports
 * only the id. Either way it adds the subscriber id and the event name.
 */
package com.belraria.oasis.activerecord;

import java.util.List;

import org.json.JSONObject;

public class RecordObserver<T extends ActiveRecordBase> extends DatabaseModel implements DatabaseObserver{

	protected Class<T> recordClass = null;
	protected String idString = null;
	protected DatabaseNotificationMessage notificationMsg = null;

	// Results of handleEvent
	protected static final int NO_REFRESH = 0;
	/**
	 * handleDBEvents stops scanning at the first event that yields either of these codes.
	 */
	protected static final int OBJECT_CHANGED = 1;
	protected static final int OBJECT_DELETED = 2;

	/**
	 * The long id goes to the DatabaseModel constructor; objId is kept as a string and converted
	 * only when observers are added or removed.
	 */
	public RecordObserver(Class<T> classType, String objId, long id, DatabaseNotificationMessage notificationMessage) {
		super(id);
	    recordClass = classType;
		idString = objId;
		notificationMsg = notificationMessage;
	}

	/**
	 * Does nothing when no id string was given.
	 */
	protected void addObservers(LunaARService service, DatabaseNotificationMessage msg) {
		if (idString != null) {
			long objectId = getLongId(idString);
			Database.getDatabase().addIdObserver(objectId, service, msg);
	}
	
}

	protected void removeObservers(LunaARService service, DatabaseNotificationMessage msg) {
		if (idString != null) {
			long objectId = getLongId(idString);
			Database.getDatabase().removeIdObserver(objectId, service, msg);
		}
	}

	@Override
	public String doChildQuery() throws ActiveRecordException {
		return recordQueryHelperInternal(recordClass, idString, sessionId, true).toString();
	}

    /*
	 * Static form of the record query, without a subscriber id.
	 */
	public static <R extends ActiveRecordBase> String recordQueryHelper(Class<R> clazz, String id)throws ActiveRecordException{
		return recordQueryHelperInternal(clazz, id, 0L, true).toString();
	}

	/*
	 * Returns the StringBuilder without closing the json object. Caller of this method is responsible for appending params and closing up the
	 * json object.
	 */
	private <R extends ActiveRecordBase> StringBuilder doChildQueryAsStringBuilder()throws ActiveRecordException{
		return recordQueryHelperInternal(recordClass, idString, sessionId, false);
	}

	/**
	 * With requestId 7 and addClosingBrace true the result is {"record":<record JSON>,
	 * "subscriberId":7}. A requestId of 0 leaves out the subscriber id, which is how the static
	 * helper gets plain record JSON.
	 */
	private static <R extends ActiveRecordBase> StringBuilder recordQueryHelperInternal(Class<R> clazz, String id, Long requestId, boolean addClosingBrace)throws ActiveRecordException{
		StringBuilder resultsBuilder = new StringBuilder(1024);
		resultsBuilder.append("{\"record\":");
		ActiveRecord.findByIdIntoStringBuilder(resultsBuilder, clazz, id);
		if(requestId != 0L){
			resultsBuilder.append(", \"subscriberId\":");
			resultsBuilder.append(requestId);
		}
		if(addClosingBrace){
			resultsBuilder.append("}");
		}
		return resultsBuilder;
	}

	/**
	 * Events after the first change or deletion are not examined, and null is returned when none
	 * is found. For a deletion of id 42 with session 7 the result is {"record":{"id":42},
	 * "subscriberId":7, "event":"deleted"}.
	 */
	public String handleDBEvents(List<Event> l) throws ActiveRecordException {
		String result = null;
		boolean refresh = false;
		int handleCode = NO_REFRESH;
		String eventString = null;
		boolean alreadyResetQuery = false;
		for (Event event: l) {
			handleCode = handleEvent(event, alreadyResetQuery);
			if(handleCode == OBJECT_CHANGED){
				refresh = true;
				eventString = "changed";
				break;
			}else if(handleCode == OBJECT_DELETED){
				refresh = true;
				eventString = "deleted";
				break;
			}
		}

		if(refresh){
			StringBuilder b = null;
			if(eventString.equals("deleted")){
				b = new StringBuilder(256);
				//We need to cheat and just return objectId in the record, because we can't get the record when the record has already been deleted.
				b.append("{\"record\":{\"id\":"+idString+'}');
				b.append(", \"subscriberId\":" + sessionId);
			}else{
				// Left unclosed so that the event name can be appended before the final brace.
				b = doChildQueryAsStringBuilder();
			}
			b.append(", \"event\":\"" + eventString +"\"");
			b.append('}');
			result = b.toString();
		}
		return result;
	}

	protected int handleEvent(Event event, boolean alreadyResetQuery)
	{
		Event.Type type = event.getType();

		// Only CHANGED and DELETED lead to a refresh; every other event type yields NO_REFRESH.
		if (type.equals(Event.Type.CHANGED)) return OBJECT_CHANGED;
		if (type.equals(Event.Type.DELETED)) return OBJECT_DELETED;

		return NO_REFRESH;
	}

	public void unsubscribe(LunaARService service) {
		removeObservers(service, notificationMsg);
	}

	public void subscribe(LunaARService service) {
		addObservers(service, notificationMsg);
	}

	@Override
	public <R extends ActiveRow> void useQuery(SqlFind<R> query, JSONObject params, LunaARService service, List<String> paramsToCheckForChange) {
	}

	@Override
	public long getSessionId() {
		return sessionId;
	}
}
