package com.belraria.oasis.activerecord;

/**
 * A find statement with its parameters and paging; the query helpers of the list services hand
 * these out (see SqlFindQueryHelper) and ActiveRecord runs them.
 */
public interface SqlFindBase {

	/**
	 * Full builds the text on the first call and fills the parameters then, so build a statement
	 * before calling getParams.
	 */
	String getFindStatement(Session session) throws ActiveRecordException;

	String getCountStatement(Session session) throws ActiveRecordException;

	/** The parameters to bind, in the order of the '?' marks of the statement last built. */
	Object[] getParams();

	void setParams(Object[] params);

	void setFindStatement(String findStatement);

	void setCountStatement(String countStatement);

	/**
	 * Full writes limit and offset into the SQL as numbers, while SqlFindString binds them.
	 */
	int getLimit();

	void setLimit(int limit);

	int getOffset();

	void setOffset(int offset);
}
