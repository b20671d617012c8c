package com.belraria.oasis.activerecord;

import java.util.List;

import org.json.JSONObject;

public interface DatabaseObserver {

	
	String CHANGED = "changed";
	
	String DELETED = "deleted";

	/**
	 * Handles a batch of database events and returns a string result.
	 */
	String handleDBEvents(List<Event> events)throws ActiveRecordException;
	
	public <T extends ActiveRow> void useQuery(SqlFind<T> query, JSONObject payload, LunaARService dbService, List<String> kinds);

	String doChildQuery() throws ActiveRecordException;

	/**
	 * Subscribe to changes to objects in the query results and changes to the query state
	 */
	void subscribe(LunaARService dbService);

	/**
	 * Unsubscribe from changes to objects in the query results and changes to the query state
	 */
	void unsubscribe(LunaARService dbService);

	/**
	 * The id of the session.
	 */
	long getSessionId();

}
