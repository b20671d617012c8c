package com.belraria.oasis.activerecord;

/**
 * A SqlFindString whose first parameters are the values of a filter (e.g. LIKE patterns).
 * SqlFindSortKeyFilter adds a sort key, limit and offset after them, SqlFindOffsetLimitFilter
 * a limit and offset.
 */
public class SqlFindFilter extends SqlFindString {

	/** The number of parameters after the filter values. */
	int extraParams;

	public SqlFindFilter() {
		this(0);
	}

	SqlFindFilter(int extraParams) {
		this.extraParams = extraParams;
		// Until setFilterParams runs, params holds only the extra slots, all null.
		params = new Object[extraParams];
	}

	public void setFilterParams(Object[] filterParams) {
		// The extra slots follow the filter values. With a sort key, e.g. 2 old values plus 3
		// extras, the key sits at index 2; with 1 new value it moves to index 1. Limit and offset
		// stay null until getParams fills them.
		Object[] p = new Object[filterParams.length + extraParams];
		System.arraycopy(filterParams, 0, p, 0, filterParams.length);
		// keep a sort key already stashed behind the filter values
		if (extraParams > 2 && params != null && params.length >= extraParams)
			p[filterParams.length] = params[params.length - extraParams];
		params = p;
	}

	/** Counts the '?' marks of a where clause. */
	public static int countParams(String where) {
		// Every '?' counts, including any inside quoted text.
		int count = 0;
		for (int i = 0; i < where.length(); i++) {
			if (where.charAt(i) == '?')
				count++;
		}
		return count;
	}

	public static class SqlFindSortKeyFilter extends SqlFindFilter {
		public SqlFindSortKeyFilter() {
			super(3);
		}
	}

	public static class SqlFindOffsetLimitFilter extends SqlFindFilter {
		public SqlFindOffsetLimitFilter() {
			super(2);
		}
	}
}
