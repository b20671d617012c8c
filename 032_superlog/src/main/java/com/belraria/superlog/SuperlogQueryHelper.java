package com.belraria.superlog;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.SqlFindBase;
import com.belraria.oasis.activerecord.SqlFindQueryHelper;
import com.belraria.oasis.activerecord.SqlFindString;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SuperlogQueryHelper implements SqlFindQueryHelper
{
	static String tableName = ActiveRecord.tableName(Superlog.class);

	// Abstract Query Set class groups the statements used for one kind of query
	private static abstract class QuerySet
	{
		// Base query set constructor
		QuerySet() {}

		// Queries initializer gets defined per extended class.
		abstract void setupQueries();

		SqlFindBase countStatement = null;
		SqlFindBase simpleStatement = null;
		SqlFindBase sameTopStatement = null;
		SqlFindBase sameEndStatement = null;
	}

	// All records QuerySet: all the same queries minus the type filter
	private static class AllRecordsQuerySet extends QuerySet
	{
		private AllRecordsQuerySet() {}
		void setupQueries()
		{
			// (Non-optimized) count statement to get total # of entries
			countStatement = new SqlFindString();
			countStatement.setCountStatement("SELECT count(*) from " + tableName);

			// Setup base find statement, fill in params by hand later
			simpleStatement = new SqlFindString();
			// Params stay empty here; the framework is expected to fill limit and offset in the
			// trailing slots.
			String selectStr = "SELECT id, contactId, displayName, number, startTime, duration, type, pictureLoc, label FROM " + tableName + " order by startTime DESC";
			simpleStatement.setFindStatement(selectStr + " LIMIT ? OFFSET ?");
			simpleStatement.setParams(new Object[2]);  // {limit, offset}

			// Statement for (re-)getting same top for changing offset
			sameTopStatement = new SqlFindString();
			// Returns the pivot row and the rows below it in the list (older, lower ids), so the
			// page keeps its top while the offset changes.
			sameTopStatement.setFindStatement("SELECT id, contactId, displayName, number, startTime, duration, type, pictureLoc, label FROM " + tableName + " where id <= ? order by startTime DESC LIMIT ? OFFSET ?");
			sameTopStatement.setParams(new Object[3]);  // {lowestid, limit, offset}

			// Statement for (re-)getting same end from top offset
			sameEndStatement = new SqlFindString();
			// Ascending order walks back from the pivot, so the caller gets rows in the reverse of
			// the list order.
			sameEndStatement.setFindStatement("SELECT id, contactId, displayName, number, startTime, duration, type, pictureLoc, label FROM " + tableName + " where id >= ? order by startTime ASC LIMIT ? OFFSET ?");
			sameEndStatement.setParams(new Object[3]);  // {lowestid, limit, offset}
		}
	}

	// Filtered-on type QuerySet: includes a where clause that filters on
	// the entry 'type'
	private static class FilterOnTypeQuerySet extends QuerySet
	{
		private FilterOnTypeQuerySet() {}
		void setupQueries()
		{
			// (Non-optimized) count statement to get total # of entries
			countStatement = new SqlFindString();
			countStatement.setCountStatement("SELECT count(*) from " + tableName + " where type = ?");
			countStatement.setParams(new Object[1]);     // {search-type}

			// Setup base find statement, fill in params by hand later
			simpleStatement = new SqlFindString();
			// The type placeholder comes first, so params[0] always holds the search type in this
			// set.
			String selectStr = "SELECT id, contactId, displayName, number, startTime, duration, type, pictureLoc, label FROM " + tableName + " where type = ? order by startTime DESC";
			simpleStatement.setFindStatement(selectStr + " LIMIT ? OFFSET ?");
			simpleStatement.setParams(new Object[3]);    // {search-type, limit, offset}

			// Statement for (re-)getting same top for changing offset
			sameTopStatement = new SqlFindString();
			// Pivot id sits before the type, which is why the keyed getters write the key to
			// params[0] and the type to params[1].
			sameTopStatement.setFindStatement("SELECT id, contactId, displayName, number, startTime, duration, type, pictureLoc, label FROM " + tableName + " where id <= ? AND type = ? order by startTime DESC LIMIT ? OFFSET ?");
			sameTopStatement.setParams(new Object[4]);  // {lowestid, search-type, limit, offset}

			// Statement for (re-)getting same end from top offset
			sameEndStatement = new SqlFindString();
			sameEndStatement.setFindStatement("SELECT id, contactId, displayName, number, startTime, duration, type, pictureLoc, label FROM " + tableName + " where id >= ? AND type = ? order by startTime ASC LIMIT ? OFFSET ?");
			sameEndStatement.setParams(new Object[4]);  // {lowestid, search-type, limit, offset}
		}
	}

	// Query type-sets, selected by the 'type' field of the request
	QuerySet allRecordsQuerySet = null;
	QuerySet filterOnTypeQuerySet = null;
	/**
	 * Shared mutable state: each getter overwrites it and the statements' param arrays, so one
	 * helper must not serve concurrent requests.
	 */
	QuerySet currentQueries = null;
	String currentType = null;

	// Classes to observe for refresh events
	List<Class<? extends ActiveRecordBase>> classesToObserve = null;

	// Constructor
	public SuperlogQueryHelper()
	{
		// Initialize the SQL queries
		setupStatements();
	}

	// Setup type and current queries based on the search type
	private void setCurrentQuery(String type)
	{
		// If the search is not a filter on type, use queries without it
		if ((type == null) || type.equals(""))
		{
			// An empty type string counts as no filter, the same as a missing one.
			currentQueries = allRecordsQuerySet;
			type = null;
		}
		else
		{
			// Otherwise use the queries filtered on 'type'
			currentQueries = filterOnTypeQuerySet;
		}

		// Remember the type filter, or save null for don't-care (all)
		currentType = type;
	}

	// Interface: SqlFindQueryHelper
	public SqlFindBase getCountStatement(JSONObject jsonRequestPayload)
	{
		// Extract the type filter and setup queries
		Object[] params;
        // A missing 'type' gives null, selecting the unfiltered queries.
        String type = jsonRequestPayload.optString("type", null);
        setCurrentQuery(type);

        // Fill in filter type into query parameters
		params = currentQueries.countStatement.getParams();
		// The unfiltered count statement has no params array, so it is only touched when a type is
		// set.
		if (currentType != null)
			params[0] = currentType;

        return currentQueries.countStatement;
	}

	// Interface: SqlFindQueryHelper
	public SqlFindBase getSimpleFindStatement(JSONObject jsonRequestPayload)
	{
		// Extract the type filter and setup queries
		Object[] params;
        String type = jsonRequestPayload.optString("type", null);
        setCurrentQuery(type);

        // Fill in filter type into query parameters
		params = currentQueries.simpleStatement.getParams();
		if (currentType != null)
			params[0] = currentType;

        return currentQueries.simpleStatement;
	}

	// Interface: SqlFindQueryHelper
	public SqlFindBase getKeyedSameOffsetFindStatement(JSONObject jsonRequestPayload, Object key)
	{
		// Extract the type filter and setup queries
		Object[] params;
        String type = jsonRequestPayload.optString("type", null);
        setCurrentQuery(type);

        // Fill in pivot key and filter type into query parameters
		params = currentQueries.sameTopStatement.getParams();
		// Written on every call; leaving it out would reuse the pivot from the previous request.
		params[0] = key;   // {lowest-id, search-type || limit, offset}
		if (currentType != null)
			params[1] = currentType;

        return currentQueries.sameTopStatement;
	}

	// Interface: SqlFindQueryHelper
	public SqlFindBase getKeyedSameEndFindStatement(JSONObject payload, Object key)
	{
		// Extract the type filter and setup queries
		Object[] params;
        String type = payload.optString("type", null);
        setCurrentQuery(type);

        // Fill in pivot key and filter type into query parameters
		params = currentQueries.sameEndStatement.getParams();
		params[0] = key;   // {lowest-id, search-type || limit, offset}
		if (currentType != null)
			params[1] = currentType;

        return currentQueries.sameEndStatement;
	}

	// Setup statements for rendering SQL queries for requesting entries.
	// This code sets up templates that can then be filled out using
	// parameter values and then rendered.
	private void setupStatements()
	{
    	// Setup and save the listing of Classes that this helper is
    	// observing for modifications.
		classesToObserve = new ArrayList<Class<? extends ActiveRecordBase>>();
		// Refresh events for Superlog make list queries built on this helper re-run.
		classesToObserve.add(Superlog.class);

		// Setup all the queries
		allRecordsQuerySet = new AllRecordsQuerySet();
		// Both sets are built once and reused; only their param arrays change per request.
		allRecordsQuerySet.setupQueries();
		filterOnTypeQuerySet = new FilterOnTypeQuerySet();
		filterOnTypeQuerySet.setupQueries();
	}
}
