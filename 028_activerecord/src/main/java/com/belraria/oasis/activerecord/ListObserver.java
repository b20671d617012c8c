/*
 * Keeps one subscribed list query for a client. useQuery stores a clone of the query and its
 * params, and drops the row cache when needed. doChildQuery then renders through a
 * ListObserverBuilder, reusing the cached row JSON and keeping the builder's new cache.
 * handleDBEvents decides from committed events whether the client must fetch again and evicts
 * changed ids. subscribe registers with each record class the query reads, so useQuery must come
 * first.
 */
package com.belraria.oasis.activerecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * A subscribed list query of LunaARService. The reply is {"list":[...],"count":n,"subscriberId":id}
 * (offset and limit of the request page the list, count is the size of the whole query); when a
 * committed change concerns the query, {"updated":true} is pushed and the client asks again with
 * its subscriberId.
 */
public class ListObserver extends DatabaseModel implements DatabaseObserver {

	protected DatabaseNotificationMessage notificationMsg;
	protected SqlFind<?> query;
	protected JSONObject params;
	protected List<String> filterFields;
	protected List<String> ignoreFields;
	protected List<String> paramsToCheckForChange;
	int optimizations;
	// ids and JSON of the rows of the last result, reused for unchanged rows
	List<Long> idCache;
	List<String> jsonCache;

	public ListObserver(long subscriberId, DatabaseNotificationMessage notificationMsg) {
		super(subscriberId);
		this.notificationMsg = notificationMsg;
	}

	public <T extends ActiveRow> void useQuery(SqlFind<T> query, JSONObject params, LunaARService service, List<String> paramsToCheckForChange) {
		// The first query, before any params exist, always starts without a cache; RESET in the
		// new params forces that too.
		if (this.params == null || params.optBoolean(RESET, false) || paramsChanged(params, paramsToCheckForChange)) {
			idCache = null;
			jsonCache = null;
		}
		// A clone is stored, so the offset and limit that listQueryHelper later sets on it do not
		// touch the caller's query.
		this.query = Sql.clone(query);
		this.params = params;
		this.paramsToCheckForChange = paramsToCheckForChange;
	}

	private boolean paramsChanged(JSONObject newParams, List<String> names) {
		if (names != null) {
			for (String name : names) {
				// Values are compared by their string form, so a number 1 equals the string "1",
				// and a missing param reads as "null".
				if (!String.valueOf(params.opt(name)).equals(String.valueOf(newParams.opt(name))))
					return true;
			}
		}
		return false;
	}

	public void setFilterFields(List<String> filterFields) {
		this.filterFields = filterFields;
	}

	public void setIgnoreFields(List<String> ignoreFields) {
		this.ignoreFields = ignoreFields;
	}

	public String doChildQuery() throws ActiveRecordException {
		ListObserverBuilder builder = new ListObserverBuilder(query);
		builder.idCache = idCache;
		builder.jsonCache = jsonCache;
		String result = listQueryHelper(params, builder, query, sessionId);
		// The cache is replaced only when the builder produced a new one; otherwise the old cache
		// is kept.
		if (builder.newIdCache != null) {
			idCache = builder.newIdCache;
			jsonCache = builder.newJsonCache;
		}
		return result;
	}

	/** The list without a subscription: builder holds the query that is paged, count the one counted. */
	public static String listQueryHelper(JSONObject params, ListObserverBuilder builder, SqlFind<?> count) throws ActiveRecordException {
		return listQueryHelper(params, builder, count, 0);
	}

	static String listQueryHelper(JSONObject params, ListObserverBuilder builder, SqlFind<?> count, long subscriberId) throws ActiveRecordException {
		SqlFind<?> find = builder.getSqlFind();
		// A negative offset or limit is clamped to 0, and an absent key leaves that paging
		// unchanged. For example, offset -5 with limit 20 gives offset 0 and limit 20.
		if (params != null && params.has(OFFSET))
			find.offset(Math.max(params.optInt(OFFSET, 0), 0));
		if (params != null && params.has(LIMIT))
			find.limit(Math.max(params.optInt(LIMIT, 0), 0));
		StringBuilder sb = builder.getBuffer();
		sb.append("{\"list\":");
		// The array is written straight into the buffer, so this call must come between the
		// opening and the count.
		ActiveRecord.findAsArrayIntoListObserverBuilder(builder);
		sb.append(",\"count\":").append(ActiveRecord.count(count));
		if (subscriberId != 0)
			sb.append(",\"subscriberId\":").append(subscriberId);
		return sb.append('}').toString();
	}

	public String handleDBEvents(List<Event> events) throws ActiveRecordException {
		boolean refresh = false;
		for (Event event : events) {
			Event.Type type = event.getType();
			// A new table or class only resets the prepared query; on its own it does not ask the
			// client to fetch again.
			if (type.equals(Event.Type.TABLE_CREATED) || type.equals(Event.Type.CLASS_CREATED)) {
				((SqlFindStatement.Full<?>) query).resetQuery();
			} else if (type.equals(Event.Type.CHANGED) && !fieldsMatter(event.fields)) {
				continue;
			} else {
				refresh = true;
				// Any other event type, or a change to fields that matter, forces a fetch and
				// drops that row's cached JSON.
				forget(event.id);
			}
		}
		return refresh ? "{\"updated\":true}" : null;
	}

	/** A change matters unless it only touches ignored fields or none of the filter fields. */
	boolean fieldsMatter(String[] fields) {
		// Filter fields take precedence over ignore fields. With filter [name], a change to [age]
		// is skipped; with ignore [age], a change to [age, name] matters.
		if (fields == null || fields.length == 0)
			return true;
		List<String> changed = Arrays.asList(fields);
		if (filterFields != null) {
			for (String field : changed) {
				if (filterFields.contains(field))
					return true;
			}
			return false;
		}
		if (ignoreFields != null)
			return !ignoreFields.containsAll(changed);
		return true;
	}

	private void forget(long id) {
		if (idCache != null) {
			// The id is boxed to a Long, so indexOf matches by value; the two caches stay aligned
			// by index, which is why both are removed.
			int i = idCache.indexOf(id);
			if (i >= 0) {
				idCache.remove(i);
				jsonCache.remove(i);
			}
		}
	}

	/** The record classes whose records the query reads. */
	static List<Class<? extends ActiveRecordBase>> getQueryClasses(SqlFind<?> query) {
		List<Class<? extends ActiveRecordBase>> classes = new ArrayList<Class<? extends ActiveRecordBase>>();
		// A Full statement is judged by its reference statement; a query of any other type gives
		// no classes, so nothing is observed.
		if (query instanceof SqlFindStatement.Full)
			query = ((SqlFindStatement.Full<?>) query).getReferenceStatement();
		if (query instanceof AbstractStatement.SqlRecord) {
			classes.add(((AbstractStatement.SqlRecord<?>) query).getType());
		} else if (query instanceof AbstractStatement.SqlSlice) {
			classes.add(((AbstractStatement.SqlSlice) query).allRecord.getType());
		} else if (query instanceof AbstractStatement.SqlJoinSlice) {
			for (AbstractStatement.SqlRecord<?> record : ((AbstractStatement.SqlJoinSlice) query).records())
				classes.add(record.getType());
		} else if (query instanceof AbstractStatement.AbstractJoin) {
			for (AbstractStatement.SqlRecord<?> record : ((AbstractStatement.AbstractJoin<?>) query).records)
				classes.add(record.getType());
		}
		return classes;
	}

	protected void addObservers(LunaARService service, DatabaseNotificationMessage msg) {
		for (Class<? extends ActiveRecordBase> c : getQueryClasses(query))
			ActiveRecord.addClassObserver(c, service, msg);
	}

	protected void removeObservers(LunaARService service, DatabaseNotificationMessage msg) {
		for (Class<? extends ActiveRecordBase> c : getQueryClasses(query))
			ActiveRecord.removeClassObserver(c, service, msg);
	}

	public void subscribe(LunaARService service) {
		addObservers(service, notificationMsg);
	}

	public void unsubscribe(LunaARService service) {
		removeObservers(service, notificationMsg);
	}

	public long getSessionId() {
		return sessionId;
	}
}
