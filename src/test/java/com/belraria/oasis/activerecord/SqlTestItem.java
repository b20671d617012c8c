package com.belraria.oasis.activerecord;

/** A plain model for the list query and notification tests. */
public class SqlTestItem extends ActiveRecordBase {
	public String name;
	/**
	 * rank is an Integer rather than an int, so a stored item may leave it null.
	 */
	public Integer rank;

	public SqlTestItem() {
	}

	/**
	 * This is a shortcut for tests; the public no-argument constructor is kept alongside it.
	 */
	SqlTestItem(String name, int rank) {
		this.name = name;
		this.rank = rank;
	}
}
