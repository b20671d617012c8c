/*
 * Combines two finds with a set operator into SELECT * FROM ((left) op SELECT * FROM (right)).
 * Parameters are gathered left first, then right, matching the order of the '?' marks in the text.
 * Type, database and reference statement all come from the left find, so both sides must return
 * the same shape of rows.
 */
package com.belraria.oasis.activerecord;

import java.util.List;

/**
 * Two finds combined with UNION, UNION ALL, INTERSECT or EXCEPT; the rows are read as the left
 * find's rows.
 */
class SqlFindCompound<T extends ActiveRow> extends SqlFindStatement.Full<T> {
	SqlFind<? extends T> left;
	SqlFind<? extends T> right;
	String operator;

	SqlFindCompound(SqlFind<? extends T> left, SqlFind<? extends T> right, String operator) {
		this.left = left;
		this.right = right;
		this.operator = operator;
	}

	@SuppressWarnings("unchecked")
	public Class<T> getType() {
		return (Class<T>) left.getType();
	}

	public Database getDatabase() {
		// The left find must also implement SqlDatabase, or this cast throws ClassCastException.
		return ((AbstractStatement.SqlDatabase) left).getDatabase();
	}

	@Override
	void appendSelect(StringBuilder sb, Session session) {
		sb.append(StatementBuilder.all);
	}

	@Override
	void appendFrom(StringBuilder sb, Session session, List<Object> params) throws ActiveRecordException {
		sb.append("(SELECT * FROM (").append(left.getFindStatement(session)).append(')');
		addAll(params, left.getParams());
		// Building the left text first means left.getParams holds the parameters of that text when
		// it is added.
		sb.append(' ').append(operator).append(" SELECT * FROM (").append(right.getFindStatement(session)).append("))");
		addAll(params, right.getParams());
	}

	/**
	 * A null array adds nothing.
	 */
	static void addAll(List<Object> list, Object[] params) {
		if (params != null) {
			for (Object param : params)
				list.add(param);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public SqlFind<T> getReferenceStatement() {
		return ((SqlFindStatement.Full<T>) left).getReferenceStatement();
	}
}
