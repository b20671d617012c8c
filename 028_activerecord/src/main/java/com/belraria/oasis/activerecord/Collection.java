package com.belraria.oasis.activerecord;

import java.util.List;

/**
 * The query and find methods that must be supported for all of a class.
 *
 * @param <T> the type of the objects collected
 */
public interface Collection<T extends ActiveRecordBase> {
	/**
	 * Fetches the instance of the class with the given id.
	 * 
	 * @param id			The id to be searched on.
	 * @return				An instance of the class with that id.
	 * @throws	ActiveRecordException	On underlying database problems
	 */
	public T findById(long id) throws ActiveRecordException;

	/**
	 * Will return the first of the instances of the class in the database.
	 * 
	 * @return				The first instance.
	 * @throws	ActiveRecordException
	 */
	public T findFirst() throws ActiveRecordException;

	/**
	 * Finds the first instance of the class turned up by the SQL select statement.
	 */
	@Deprecated
	public T findFirst(Sql where) throws ActiveRecordException;

	/**
	 * Finds the first instance of the class turned up by the SQL select statement.
	 * @param sql		Where condition.
	 * @return	The found active record base object - based on the class of the collection.
	 */
	@Deprecated
	public T findFirst(Sql sql, int lastIdentifier) throws ActiveRecordException;

	/**
	 * Finds the first row of the given row class.
	 */
	@Deprecated
	public <V extends ActiveRow> V findFirst(Class<V> rowClass) throws ActiveRecordException;

	/**
	 * Finds the first row of the given row class turned up by the SQL statement.
	 */
	@Deprecated
	public <V extends ActiveRow> V findFirst(Class<V> returnClass, Sql sql, int limitOffset) throws ActiveRecordException;

	/**
	 * Finds all instances of the class.
	 */
	public List<T> findAll() throws ActiveRecordException;

	/**
	 * Finds all instances of the class.
	 */
	@Deprecated
	public List<T> findAll(int bigId, int maxAnchors) throws ActiveRecordException;

	/**
	 * Finds all instances of the class turned up by the SQL statement.
	 */
	@Deprecated
	public List<T> findAll(Sql sql) throws ActiveRecordException;
	
	/**
	 * Finds all instances of the class turned up by the SQL statement.
	 */
	@Deprecated
	public List<T> findAll(Sql findClause, int bigId, int maxAnchors) throws ActiveRecordException;

	/**
	 * Finds all rows of the given row class.
	 */
	@Deprecated
	public <V extends ActiveRow> List<V> findAll(Class<V> rowClass) throws ActiveRecordException;

	/**
	 * Finds all rows of the given row class turned up by the SQL statement.
	 */
	@Deprecated
	public <V extends ActiveRow> List<V> findAll(Class<V> returnClass, Sql sql, int bigId, int maxAnchors) throws ActiveRecordException;

	/**
	 * Counts all instances of the class.
	 */
	public int countAll() throws ActiveRecordException;

	/**
	 * Counts all instances turned up by the SQL statement.
	 */
	@Deprecated
	public int countAll(Sql sql) throws ActiveRecordException;

	/**
	 * Will count all the rows that satisfy a given SQL statement.
	 * @param	sql			The find rules
	 * @param	id			id of the row to get
	 * @param	limit		maximum number of rows to get
	 * @return	The count of matching rows.
	 */
	@Deprecated
	public int countAll(Sql sql, int id, int limit) throws ActiveRecordException;

	/**
	 * Will count using the given row class.
	 */
	@Deprecated
	public int countAll(Class<? extends ActiveRow> rowClass) throws ActiveRecordException;

	/**
	 * Will count using the given row class.
	 */
	@Deprecated
	public int countAll(Class<? extends ActiveRow> rowClass, Sql sql, int id, int limit) throws ActiveRecordException;

	/**
	 * Will update a collection based on the parameters passed in.
	 * @param	updateString	SQL to use to update the collection
	 */
	@Deprecated
	public int updateAll(Sql updateString) throws ActiveRecordException;

	/**
	 * Will update a collection based on the parameters passed in.
	 * @param	where	SQL to use to update the collection
	 */
	@Deprecated
	public int updateAll(Sql where, int id, int limit) throws ActiveRecordException;

	/**
	 * Have a virtual or composite collection update from a different, perhaps outer
	 * joined collection.
	 */
	@Deprecated
	public int updateAll(Class<? extends ActiveRecordBase> joinClass, Sql qryClause, int id, int limit) throws ActiveRecordException;

	/**
	 * Will return the type of the objects collected
	 */
	public Class<T> getType();

	/**
	 * Starts a query over all instances of this collection's type.
	 */
	public SqlFind<T> sqlAll() throws ActiveRecordException;

	/**
	 * Narrows the query to a subclass. The bound V extends T admits only subtypes of the
	 * collection's type.
	 */
	public <V extends T> SqlFind<V> sqlAll(Class<V> childClass) throws ActiveRecordException;
	
	/**
	 * Same as the class overload, but the subclass is given through a ClassRef.
	 */
	public <V extends T> SqlFind<V> sqlAll(ClassRef<V> classRef) throws ActiveRecordException;

	/**
	 * Creates a new instance of the given subtype. The generic bound keeps it within this
	 * collection's type.
	 */
	public <V extends T> V build(Class<V> classToBuild) throws ActiveRecordException;

	/**
	 * Creates a new instance of the collection's own type.
	 */
	public T build() throws ActiveRecordException;
}
