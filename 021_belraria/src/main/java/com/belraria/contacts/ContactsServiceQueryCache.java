/*
 * Builds three fixed sets of SQL count and paging statements once: for no search text, a
 * one-character search, and a longer search. applyFilter picks the set for the search text, fills
 * that set's shared parameter array and pushes it into each of its six filters. The
 * SqlFindQueryHelper getters then return the matching statement from the current set. The keyed
 * getters first write the scroll key into that statement's parameters. applyFilter must run before
 * any getter, because currentQueries starts out null.
 */
package com.belraria.contacts;

import com.belraria.oasis.activerecord.SqlFindBase;
import com.belraria.oasis.activerecord.SqlFindFilter;
import com.belraria.oasis.activerecord.SqlFindQueryHelper;

import org.json.JSONObject;

public class ContactsServiceQueryCache implements SqlFindQueryHelper
{
    /**
     * Each set is built in the constructor and reused on every call; applyFilter only rewrites
     * parameter values, never the SQL text.
     */
    QuerySet emptyFilterQueries;
    QuerySet singleCharFilterQueries;
    QuerySet multiCharFilterQueries;
    /**
     * Null until the first applyFilter call, and replaced on every later call.
     */
    QuerySet currentQueries;
    /**
     * sortKeyIntl is aliased to sortKey so the plain Person queries and the joined queries return
     * the same column name.
     */
    private static final String selectFields = "id, firstName, middleName, lastName, prefix, suffix, companyName, nickname, pictureLoc, pictureLocSquare, isMe, displayText, imAvailability, contactCount, sortKeyIntl as sortKey";
    /**
     * The C subquery selects neither contactCount nor sortKeyIntl, so those unprefixed names
     * resolve to P's columns.
     */
    private static final String joinSelectFields = "P.id, P.firstName, P.middleName, P.lastName, P.prefix, P.suffix, P.companyName, P.nickname, P.pictureLoc, P.pictureLocSquare, P.displayText, P.imAvailability, contactCount, sortKeyIntl as sortKey, C.firstName AS match_firstName, C.lastName AS match_lastName, C.companyName as match_companyName";
    private static final String SINGLE_CHAR_WHERE     = "firstName LIKE ? or lastName LIKE ? or companyName LIKE ? or displayText LIKE ? or nickname LIKE ? or middleName LIKE ?";
    /**
     * The first six LIKE clauses match SINGLE_CHAR_WHERE; applyFilter relies on the first/last
     * name pair coming after them.
     */
    private static final String MULTI_CHAR_WHERE      = "firstName LIKE ? or lastName LIKE ? or companyName LIKE ? or displayText LIKE ? or nickname LIKE ? or middleName LIKE ? or (firstName LIKE ? and lastName LIKE ?)";
    /**
     * DIRECTION_UP makes a statement order by sortKeyIntl descending, so rows are read backward
     * from the key.
     */
    private static final int DIRECTION_UP = 0;
    private static final int DIRECTION_DOWN = 1;

    /**
     * All six filters of a set share one filterParams array, so writing the array and calling
     * applyFilterParams updates the whole set at once.
     */
    private static class QuerySet {
	SqlFindFilter countQuery;
	SqlFindFilter scrollUpQuery;
	SqlFindFilter scrollDownQuery;
	SqlFindFilter simpleQuery;
	SqlFindFilter sameQuery;
	SqlFindFilter sameEndQuery;

	String[] filterParams;

	public QuerySet(int paramCount) {
	    filterParams = new String[paramCount];
	}

	public String[] getParams() {
	    return filterParams;
	}

	/**
	 * Every one of the six filters must already be assigned, as the constructor does for the two
	 * filtered sets.
	 */
	public void applyFilterParams() {
	    simpleQuery.setFilterParams(filterParams);
	    countQuery.setFilterParams(filterParams);
	    scrollUpQuery.setFilterParams(filterParams);
	    scrollDownQuery.setFilterParams(filterParams);
	    sameQuery.setFilterParams(filterParams);
	    sameEndQuery.setFilterParams(filterParams);
	}
    }

    public ContactsServiceQueryCache() {
	// precreate basic query info
	emptyFilterQueries = new QuerySet(0);
	// A null where string yields a plain count of Person rows.
	emptyFilterQueries.countQuery           = createCountStatement(null);
	emptyFilterQueries.scrollUpQuery        = createSortKeyStatement(DIRECTION_UP,   "<");
	emptyFilterQueries.scrollDownQuery      = createSortKeyStatement(DIRECTION_DOWN, ">");
	emptyFilterQueries.simpleQuery          = createSimpleStatement();
	// sameQuery starts at the key itself (>=, ascending), and sameEndQuery ends at it (<=,
	// descending); scrollDown and scrollUp exclude the key.
	emptyFilterQueries.sameQuery            = createSortKeyStatement(DIRECTION_DOWN, ">=");
	emptyFilterQueries.sameEndQuery         = createSortKeyStatement(DIRECTION_UP,   "<=");

	// The array is sized from the where text, so it holds one slot per LIKE placeholder.
	singleCharFilterQueries = new QuerySet(SqlFindFilter.countParams(SINGLE_CHAR_WHERE));
	singleCharFilterQueries.countQuery         = createCountFilterStatement(SINGLE_CHAR_WHERE);
	singleCharFilterQueries.scrollUpQuery      = createSortKeyFilterStatement(DIRECTION_UP,   "<", SINGLE_CHAR_WHERE);
	singleCharFilterQueries.scrollDownQuery    = createSortKeyFilterStatement(DIRECTION_DOWN, ">", SINGLE_CHAR_WHERE);
	singleCharFilterQueries.sameQuery          = createSortKeyFilterStatement(DIRECTION_DOWN, ">=", SINGLE_CHAR_WHERE);
	singleCharFilterQueries.sameEndQuery       = createSortKeyFilterStatement(DIRECTION_UP,   "<=", SINGLE_CHAR_WHERE);
	singleCharFilterQueries.simpleQuery        = createSimpleFilterStatement(SINGLE_CHAR_WHERE);

	multiCharFilterQueries = new QuerySet(SqlFindFilter.countParams(MULTI_CHAR_WHERE));
	multiCharFilterQueries.countQuery         = createCountFilterStatement(MULTI_CHAR_WHERE);
	multiCharFilterQueries.scrollUpQuery      = createSortKeyFilterStatement(DIRECTION_UP,   "<", MULTI_CHAR_WHERE);
	multiCharFilterQueries.scrollDownQuery    = createSortKeyFilterStatement(DIRECTION_DOWN, ">", MULTI_CHAR_WHERE);
	multiCharFilterQueries.sameQuery          = createSortKeyFilterStatement(DIRECTION_DOWN, ">=", MULTI_CHAR_WHERE);
	multiCharFilterQueries.sameEndQuery       = createSortKeyFilterStatement(DIRECTION_UP,   "<=", MULTI_CHAR_WHERE);
	multiCharFilterQueries.simpleQuery        = createSimpleFilterStatement(MULTI_CHAR_WHERE);
    }

    /**
     * A null filter is treated as empty, and surrounding whitespace is trimmed before the length
     * decides which set is used. The method returns this so calls can be chained.
     */
    ContactsServiceQueryCache applyFilter(String filter) {
	if (filter == null) {
	    filter = "";
	} else {
	    filter = filter.trim();
	}

	// The empty set has no filter parameters, so nothing is applied.
	if (filter.length() == 0) {
	    currentQueries = emptyFilterQueries;
	} else {
	    int len = filter.length();
	    // For example, "a" becomes "a%" in all six slots, which is a prefix match on every name
	    // column.
	    if (len == 1) {
		filter = filter + '%';
		currentQueries = singleCharFilterQueries;
		int i;
		String []params = currentQueries.getParams();
		for (i = 0; i < params.length; i++) {
		    params[i] = filter;
		}
		currentQueries.applyFilterParams();
	    } else {
		currentQueries = multiCharFilterQueries;

		String prefixStr = filter + '%';
		String params[] = currentQueries.getParams();
		int i, paramsPerFilter;
		// The first six slots take the whole text as a prefix, for example "jo sm%".
		paramsPerFilter = SqlFindFilter.countParams(SINGLE_CHAR_WHERE);
		for (i = 0; i < paramsPerFilter; i++) {
		    params[i] = prefixStr;
		}
		// split into first/last name parts at the first space, or after the first character
		int space = filter.indexOf(' ');
		// With "jo sm", space is 2 and len is 5, so firstName gets "jo%" and lastName gets "sm%".
		// A space at index 0 cannot occur after trimming, and the len and space checks keep both
		// parts non-empty.
		if (space > 0 && len > 2 && space < len-1) {
		    params[paramsPerFilter] = filter.substring(0, space) + '%';
		    params[paramsPerFilter+1] = filter.substring(space+1) + '%';
		} else {
		    // With no usable space, "john" splits into "j%" for firstName and "ohn%" for lastName,
		    // and "ab" splits into "a%" and "b%".
		    params[paramsPerFilter] = filter.substring(0, 1) + '%';
		    params[paramsPerFilter+1] = filter.substring(1) + '%';
		}

		currentQueries.applyFilterParams();
	    }
	}

	return this;
    }

    private SqlFindFilter createCountStatement(String whereStr)
    {
	SqlFindFilter sql = new SqlFindFilter();
	StringBuilder sb = new StringBuilder();
	sb.append("SELECT COUNT(*) FROM com_belraria_pim_Person");
	if (whereStr != null) {
	    sb.append(" WHERE ");
	    sb.append(whereStr);
	}
	String stmt = sb.toString();
	sql.setCountStatement(stmt);
	return sql;
    }

    /**
     * This counts the distinct Person ids that have at least one matching Contact row, not the
     * matching Contact rows themselves.
     */
    private SqlFindFilter createCountFilterStatement(String whereStr)
    {
	SqlFindFilter sql = new SqlFindFilter();
	StringBuilder sb = new StringBuilder();
	sb.append("SELECT COUNT(*) FROM (SELECT id FROM com_belraria_pim_Contact ");
	if (whereStr != null) {
	    sb.append("WHERE ");
	    sb.append(whereStr);
	    sb.append(' ');
	}
	sb.append("GROUP BY com_belraria_pim_Person_id)");
	String stmt = sb.toString();
	sql.setCountStatement(stmt);
	return sql;
    }

    /**
     * The statement's placeholders are, in order, the sort key, the limit and the offset.
     */
    private SqlFindFilter.SqlFindSortKeyFilter createSortKeyStatement(int direction, String sortKeyOp)
    {
	SqlFindFilter.SqlFindSortKeyFilter sql = new SqlFindFilter.SqlFindSortKeyFilter();
	StringBuilder sb = new StringBuilder();
	sb.append("SELECT ");
	sb.append(selectFields);
	sb.append(" FROM com_belraria_pim_Person WHERE sortKeyIntl ");
	sb.append(sortKeyOp);
	sb.append(" ? ");
	sb.append("ORDER BY sortKeyIntl ");
	if (direction == DIRECTION_UP) {
	    sb.append("DESC ");
	}
	sb.append("LIMIT ? OFFSET ?");
	String stmt = sb.toString();
	sql.setFindStatement(stmt);
	return sql;
    }

    /**
     * Contact rows that match the where text are grouped per person and joined to Person. The sort
     * key and paging then apply to the joined rows, so each person appears at most once.
     */
    private SqlFindFilter.SqlFindSortKeyFilter createSortKeyFilterStatement(int direction, String sortKeyOp, String whereStr)
    {
	SqlFindFilter.SqlFindSortKeyFilter sql = new SqlFindFilter.SqlFindSortKeyFilter();
	StringBuilder sb = new StringBuilder();
	sb.append("SELECT ");
	sb.append(joinSelectFields);
	sb.append(" FROM (SELECT id, com_belraria_pim_Person_id, firstName, middleName, lastName, displayText, companyName FROM com_belraria_pim_Contact ");
	if (whereStr != null) {
	    sb.append("WHERE ");
	    sb.append(whereStr);
	}
	// The leading space keeps GROUP BY apart from the where text, since no space is appended after
	// it here.
	sb.append(" GROUP BY com_belraria_pim_Person_id) AS C join com_belraria_pim_Person as P on P.id = C.com_belraria_pim_Person_id ");
	sb.append("WHERE sortKeyIntl ");
	sb.append(sortKeyOp);
	sb.append(" ? ");
	sb.append("ORDER BY sortKeyIntl ");
	if (direction == DIRECTION_UP) {
	    sb.append("DESC ");
	}
	sb.append("LIMIT ? OFFSET ?");
	String stmt = sb.toString();
	sql.setFindStatement(stmt);
	return sql;
    }


    /**
     * This is unkeyed paging over all Person rows in sort-key order, with only limit and offset as
     * placeholders.
     */
    private SqlFindFilter.SqlFindOffsetLimitFilter createSimpleStatement()
    {
	SqlFindFilter.SqlFindOffsetLimitFilter sql = new SqlFindFilter.SqlFindOffsetLimitFilter();
	StringBuilder sb = new StringBuilder();
	sb.append("SELECT ");
	sb.append(selectFields);
	sb.append(" FROM com_belraria_pim_Person ");
	sb.append("ORDER BY sortKeyIntl LIMIT ? OFFSET ?");
	String stmt = sb.toString();
	sql.setFindStatement(stmt);
	return sql;
    }

    /**
     * This is the unkeyed counterpart of the filtered sort-key statement: it uses the same join
     * but has no sort-key comparison.
     */
    private SqlFindFilter.SqlFindOffsetLimitFilter createSimpleFilterStatement(String whereStr)
    {
	SqlFindFilter.SqlFindOffsetLimitFilter sql = new SqlFindFilter.SqlFindOffsetLimitFilter();
	StringBuilder sb = new StringBuilder();
	sb.append("SELECT ");
	sb.append(joinSelectFields);
	sb.append(" FROM (SELECT id, com_belraria_pim_Person_id, firstName, middleName, lastName, displayText, companyName FROM com_belraria_pim_Contact ");
	if (whereStr != null) {
	    sb.append("WHERE ");
	    sb.append(whereStr);
	    sb.append(' ');
	}
	sb.append(" GROUP BY com_belraria_pim_Person_id) AS C join com_belraria_pim_Person as P on P.id = C.com_belraria_pim_Person_id ");
	sb.append("ORDER BY sortKeyIntl LIMIT ? OFFSET ?");
	String stmt = sb.toString();
	sql.setFindStatement(stmt);
	return sql;
    }

    /**
     * The params argument is not used; the choice depends only on the set chosen by the last
     * applyFilter call.
     */
    public SqlFindBase getCountStatement(JSONObject params)
    {
	return currentQueries.countQuery;
    }

    public SqlFindBase getKeyedScrollUpFindStatement(JSONObject params, Object key)
    {
	// The key is written into the statement's current parameters, so it stays in place until the
	// next keyed call on the same statement.
	Object[] queryParams = currentQueries.scrollUpQuery.getParams();
	// stash the key in the sql statement -- three back because the last two are limit and offset.
	queryParams[queryParams.length-3] = key;
	return currentQueries.scrollUpQuery;
    }

    public SqlFindBase getKeyedScrollDownFindStatement(JSONObject params, Object key)
    {
	Object[] queryParams = currentQueries.scrollDownQuery.getParams();
	// stash the key in the sql statement -- three back because the last two are limit and offset.
	queryParams[queryParams.length-3] = key;
	return currentQueries.scrollDownQuery;
    }

    public SqlFindBase getSimpleFindStatement(JSONObject params)
    {
	return currentQueries.simpleQuery;
    }

    public SqlFindBase getKeyedSameOffsetFindStatement(JSONObject params, Object key)
    {
	Object[] queryParams = currentQueries.sameQuery.getParams();
	// stash the key in the sql statement -- three back because the last two are limit and offset.
	queryParams[queryParams.length-3] = key;
	return currentQueries.sameQuery;
    }

    public SqlFindBase getKeyedSameEndFindStatement(JSONObject params, Object key)
    {
	Object[] queryParams = currentQueries.sameEndQuery.getParams();
	// stash the key in the sql statement -- three back because the last two are limit and offset.
	queryParams[queryParams.length-3] = key;
	return currentQueries.sameEndQuery;
    }
}
