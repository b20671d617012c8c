package com.belraria.oasis.activerecord;

/**
 * A query over records (or slices of records) built by chaining, e.g.
 * Sql.all(Job.class).where("key = ?", key).orderBy("name").limit(0, 20).
 */
public interface SqlFind<T extends ActiveRow> extends SqlFindBase {

	SqlFind<T> where(String where, Object... params);

	SqlFind<T> orderBy(String orderBy);

	SqlFind<T> groupBy(String groupBy);

	SqlFind<T> limit(int limit);

	/**
	 * The offset comes first; limit(0, 20) gives the first 20 rows.
	 */
	SqlFind<T> limit(int offset, int limit);

	SqlFind<T> offset(int offset);

	/** Selects the id and the given fields (names or Columns) as ActiveRecordSlices. */
	SqlFind<ActiveRecordSlice> slices(Object... fields);

	/**
	 * The class the rows are read as; finds that select slices return ActiveRecordSlice.
	 */
	Class<T> getType();
}
