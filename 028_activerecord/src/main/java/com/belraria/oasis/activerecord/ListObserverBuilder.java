package com.belraria.oasis.activerecord;

import java.util.List;

/**
 * The query of a list and the buffer its JSON array is written to. With idCache set, rows whose
 * id was in the previous result reuse their JSON (jsonCache); the rows of this result are left in
 * newIdCache/newJsonCache.
 */
public class ListObserverBuilder {

	SqlFind<?> sqlFind;
	StringBuilder buffer;
	List<Long> idCache;
	List<String> jsonCache;
	List<Long> newIdCache;
	List<String> newJsonCache;

	/**
	 * The buffer is written in place. The caller reads the result from it.
	 */
	public ListObserverBuilder(SqlFind<?> sqlFind, StringBuilder buffer) {
		this.sqlFind = sqlFind;
		this.buffer = buffer;
	}

	public ListObserverBuilder(SqlFind<?> sqlFind) {
		// 1024 is only the initial capacity.
		this(sqlFind, new StringBuilder(1024));
	}

	public SqlFind<?> getSqlFind() {
		return sqlFind;
	}

	public StringBuilder getBuffer() {
		return buffer;
	}
}
