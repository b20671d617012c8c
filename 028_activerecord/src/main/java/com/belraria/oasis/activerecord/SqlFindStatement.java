package com.belraria.oasis.activerecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the text of a find and a count statement with their parameters, limit and offset.
 * Full is the base of the generated queries (Sql.all and its combinations): it builds both
 * statements from its parts and caches them until a part changes.
 */
public abstract class SqlFindStatement implements SqlFindBase {

	String findStatement;
	String countStatement;
	Object[] params;
	int limit;
	int offset;

	/**
	 * Returns what was set; this stays null until setFindStatement is called.
	 */
	public String getFindStatement(Session session) throws ActiveRecordException {
		return findStatement;
	}

	public String getCountStatement(Session session) throws ActiveRecordException {
		return countStatement;
	}

	public Object[] getParams() {
		return params;
	}

	public void setParams(Object[] params) {
		this.params = params;
	}

	public void setFindStatement(String findStatement) {
		this.findStatement = findStatement;
	}

	public void setCountStatement(String countStatement) {
		this.countStatement = countStatement;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * A generated query: SELECT (appendSelect) FROM (appendFrom) WHERE (addConditions) GROUP BY,
	 * ORDER BY, LIMIT/OFFSET. The where parameters are bound; limit and offset are written as
	 * numbers, so the find and the count statement take the same parameters.
	 */
	public static abstract class Full<T extends ActiveRow> extends SqlFindStatement implements SqlFind<T>, AbstractStatement.SqlDatabase, Cloneable {

		/** select, from (when not the class table, e.g. an association sub-select) and where parts */
		SqlStatement.SelectFromWhere sqlStatement = new SqlStatement.SelectFromWhere(null, null, null);
		/**
		 * Kept in the order where() added them, apart from params, which each build replaces.
		 */
		List<Object> whereParams = new ArrayList<Object>();
		String orderBy;
		String groupBy;

		abstract void appendSelect(StringBuilder sb, Session session) throws ActiveRecordException;

		abstract void appendFrom(StringBuilder sb, Session session, List<Object> params) throws ActiveRecordException;

		/** Adds this query's own where clause; subclasses add class restrictions and joined parts. */
		void addConditions(List<String> conditions, List<Object> params, Session session) throws ActiveRecordException {
			if (sqlStatement.where != null) {
				conditions.add(sqlStatement.where);
				params.addAll(whereParams);
			}
		}

		String build(Session session, boolean count) throws ActiveRecordException {
			List<Object> p = new ArrayList<Object>();
			StringBuilder sb = new StringBuilder(256);
			// With GROUP BY, a plain COUNT(*) gives one count per group. The grouped select is
			// therefore wrapped: SELECT COUNT(*) FROM (SELECT ... GROUP BY g), which counts the
			// groups.
			boolean wrap = count && groupBy != null;
			sb.append(StatementBuilder.SELECT_);
			// An explicit select in sqlStatement takes the place of appendSelect, both in the find
			// and in the wrapped count.
			if (count && !wrap)
				sb.append(StatementBuilder.COUNTALL);
			else if (sqlStatement.select != null)
				sb.append(sqlStatement.select);
			else
				appendSelect(sb, session);
			sb.append(StatementBuilder._FROM_);
			// The FROM parameters must come before the condition parameters, because p has to
			// follow the order of the '?' marks in the text.
			appendFrom(sb, session, p);
			List<String> conditions = new ArrayList<String>();
			addConditions(conditions, p, session);
			// Each condition is parenthesised so that an OR inside one does not bind across the
			// AND.
			for (int i = 0; i < conditions.size(); i++) {
				sb.append(i == 0 ? StatementBuilder._WHERE_ : StatementBuilder._AND_);
				sb.append('(').append(conditions.get(i)).append(')');
			}
			if (groupBy != null)
				sb.append(StatementBuilder._GROUP_BY_).append(groupBy);
			// A count has no ORDER BY or paging, so it counts all matching rows rather than one
			// page.
			if (!count) {
				StatementBuilder.appendOrder(sb, orderBy);
				// A negative offset or limit is written as 0.
				StatementBuilder.appendLimit(sb, Math.max(offset, 0), Math.max(limit, 0));
			}
			// This replaces params on every build. Limit and offset are literals, so the find and
			// the count take the same array.
			params = p.toArray();
			if (wrap)
				return "SELECT COUNT(*) FROM (" + sb + ")";
			return sb.toString();
		}

		@Override
		public String getFindStatement(Session session) throws ActiveRecordException {
			// The built text is cached until resetQuery; the setters and chain methods below call
			// it.
			if (findStatement == null)
				findStatement = build(session, false);
			return findStatement;
		}

		@Override
		public String getCountStatement(Session session) throws ActiveRecordException {
			if (countStatement == null)
				countStatement = build(session, true);
			return countStatement;
		}

		/** Drops the built statements so that the next use builds them again (new columns or classes). */
		public void resetQuery() {
			findStatement = null;
			countStatement = null;
		}

		@Override
		public void setFindStatement(String findStatement) {
			// The reset also drops the count statement, which is rebuilt on next use.
			resetQuery();
			this.findStatement = findStatement;
		}

		@Override
		public void setLimit(int limit) {
			resetQuery();
			this.limit = limit;
		}

		@Override
		public void setOffset(int offset) {
			resetQuery();
			this.offset = offset;
		}

		public SqlFind<T> where(String where, Object... params) {
			resetQuery();
			// Repeated calls are joined with AND; e.g. where("a = ?", 1) then where("b = ?", 2)
			// gives "(a = ?) AND (b = ?)" with params 1, 2.
			sqlStatement.where = sqlStatement.where == null ? where : "(" + sqlStatement.where + ") AND (" + where + ")";
			// A null array, as in where(s, (Object[]) null), adds no parameters.
			if (params != null) {
				for (Object param : params)
					whereParams.add(param);
			}
			return this;
		}

		public SqlFind<T> orderBy(String orderBy) {
			resetQuery();
			this.orderBy = orderBy;
			return this;
		}

		public SqlFind<T> groupBy(String groupBy) {
			resetQuery();
			this.groupBy = groupBy;
			return this;
		}

		public SqlFind<T> limit(int limit) {
			setLimit(limit);
			return this;
		}

		public SqlFind<T> limit(int offset, int limit) {
			setOffset(offset);
			setLimit(limit);
			return this;
		}

		public SqlFind<T> offset(int offset) {
			setOffset(offset);
			return this;
		}

		public SqlFind<ActiveRecordSlice> slices(Object... fields) {
			// Finds that can select slices override this.
			throw new UnsupportedOperationException("slices of " + getClass().getSimpleName());
		}

		/** Takes over the where, order, grouping and paging of another query. */
		void copyQuery(Full<?> other, boolean withWhere) {
			// When withWhere is false, this query's own where is kept.
			if (withWhere) {
				sqlStatement.where = other.sqlStatement.where;
				whereParams.addAll(other.whereParams);
			}
			orderBy = other.orderBy;
			groupBy = other.groupBy;
			limit = other.limit;
			offset = other.offset;
		}

		/** The statement that describes the rows returned: the slice or join slice behind a nest or compound. */
		public SqlFind<T> getReferenceStatement() {
			return this;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Full<T> clone() {
			try {
				// super.clone is shallow. The where parts and their parameter list get copies so
				// the two queries do not share them, and the copy then builds its own statements.
				Full<T> copy = (Full<T>) super.clone();
				copy.sqlStatement = new SqlStatement.SelectFromWhere(sqlStatement.select, sqlStatement.from, sqlStatement.where);
				copy.whereParams = new ArrayList<Object>(whereParams);
				copy.resetQuery();
				return copy;
			} catch (CloneNotSupportedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
