package com.belraria.oasis.activerecord;

import java.util.List;

/**
 * A find used as the FROM of an outer select: SELECT fields (or *) FROM (inner find). With
 * fields the rows are slices, e.g. new SqlFindNest(find, "id") for the ids of a find.
 */
class SqlFindNest<T extends ActiveRow> extends SqlFindStatement.Full<T> {
	SqlFind<?> inner;
	String[] fields;

	SqlFindNest(SqlFind<?> inner, String... fields) {
		this.inner = inner;
		this.fields = fields;
	}

	@SuppressWarnings("unchecked")
	public Class<T> getType() {
		// With fields the rows are slices, whatever the inner find's type.
		if (fields.length > 0)
			return (Class<T>) (Class<?>) ActiveRecordSlice.class;
		return (Class<T>) inner.getType();
	}

	public Database getDatabase() {
		return ((AbstractStatement.SqlDatabase) inner).getDatabase();
	}

	@Override
	void appendSelect(StringBuilder sb, Session session) {
		if (fields.length == 0)
			sb.append(StatementBuilder.all);
		else
			StatementBuilder.appendFields(sb, fields);
	}

	@Override
	void appendFrom(StringBuilder sb, Session session, List<Object> params) throws ActiveRecordException {
		// The inner parameters are added before the outer where parameters, since FROM comes
		// before WHERE in the text.
		sb.append('(').append(inner.getFindStatement(session)).append(')');
		SqlFindCompound.addAll(params, inner.getParams());
	}

	@SuppressWarnings("unchecked")
	@Override
	public SqlFind<T> getReferenceStatement() {
		// Assumes the inner find is a Full; any other find throws ClassCastException.
		return ((SqlFindStatement.Full<T>) inner).getReferenceStatement();
	}
}
