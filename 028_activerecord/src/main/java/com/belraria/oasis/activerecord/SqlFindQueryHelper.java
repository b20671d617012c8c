package com.belraria.oasis.activerecord;

import org.json.JSONObject;

/**
 * Builds the statements of a paged list query from the request payload; the keyed statements
 * start at a sort key of the cached page (see ListSubscriberNew).
 */
public interface SqlFindQueryHelper {

	/**
	 * Each method returns a new statement whose params, limit and offset can still be set before
	 * it runs.
	 */
	SqlFindBase getCountStatement(JSONObject params);

	SqlFindBase getSimpleFindStatement(JSONObject params);

	SqlFindBase getKeyedSameOffsetFindStatement(JSONObject params, Object key);

	SqlFindBase getKeyedSameEndFindStatement(JSONObject params, Object key);
}
