/*
 * Each statement appends its SQL text to a StatementBuilder and supplies its own parameters.
 * getStatement turns that text into a string, and check runs it to see whether any row comes back.
 * The nested classes fill in SELECT ... FROM ... WHERE, leaving the WHERE out when it is null. The
 * First forms add LIMIT 1.
 */
package com.belraria.oasis.activerecord;

import java.sql.SQLException;

/**
 * A statement with its parameters. The nested classes are the plain SELECT forms used by the
 * tables; Sql builds its own.
 */
public abstract class SqlStatement {

	abstract StatementBuilder appendStatement(StatementBuilder sb) throws ActiveRecordException;

	abstract Object[] getParams();

	String getStatement() throws ActiveRecordException {
		// The text is built on a type-1 SqlBuilder that has no session.
		return appendStatement(new SqlBuilder(1, null)).toString();
	}

	/** The statement in parentheses, to be used as the FROM of another select. */
	String getStatementAsFrom() throws ActiveRecordException {
		return "(" + getStatement() + ")";
	}

	/** True when the statement returns a row. */
	boolean check(Session session) throws ActiveRecordException {
		// The query is closed in the finally block whether execute succeeds, fails or returns no
		// rows.
		ReadQuery query = new ReadQuery();
		try {
			query.execute(session, getStatement(), getParams());
			// True as soon as the first row is fetched; later rows are not read.
			return query.next();
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		} finally {
			query.close();
		}
	}

	static class SelectFromWhere extends SqlStatement {
		String select;
		String from;
		String where;
		Object[] params;

		SelectFromWhere(String select, String from, String where, Object... params) {
			this.select = select;
			this.from = from;
			this.where = where;
			this.params = params;
		}

		@Override
		StatementBuilder appendStatement(StatementBuilder sb) {
			sb.append(StatementBuilder.SELECT_).append(select).append(StatementBuilder._FROM_).append(from);
			// With no where clause, every row of from is selected; the params are still returned
			// unchanged.
			if (where != null)
				sb.append(StatementBuilder._WHERE_).append(where);
			return sb;
		}

		@Override
		Object[] getParams() {
			return params;
		}
	}

	static class SelectFirstFromWhere extends SelectFromWhere {
		SelectFirstFromWhere(String select, String from, String where, Object... params) {
			super(select, from, where, params);
		}

		@Override
		StatementBuilder appendStatement(StatementBuilder sb) {
			// LIMIT 1 is added after the WHERE, so at most one row comes back.
			return super.appendStatement(sb).append(StatementBuilder._LIMIT_1);
		}
	}

	static class SelectAllFromWhere extends SelectFromWhere {
		SelectAllFromWhere(String from, String where, Object... params) {
			super(StatementBuilder.all, from, where, params);
		}
	}

	static class SelectAllFirstFromWhere extends SelectFirstFromWhere {
		SelectAllFirstFromWhere(String from, String where, Object... params) {
			super(StatementBuilder.all, from, where, params);
		}
	}

	static class SelectFrom extends SelectFromWhere {
		SelectFrom(String select, String from) {
			// Passing only where as null leaves params as an empty array.
			super(select, from, null);
		}
	}

	/** SELECT 1 FROM ... WHERE ... LIMIT 1, for check(). */
	static class rowExistsFromWhere extends SelectFirstFromWhere {
		rowExistsFromWhere(String from, String where, Object... params) {
			// Selects the constant 1, since check only asks whether a row exists.
			super("1", from, where, params);
		}
	}
}
