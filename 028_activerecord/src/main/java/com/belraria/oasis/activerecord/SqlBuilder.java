package com.belraria.oasis.activerecord;

/**
 * A StatementBuilder for one kind of statement (the type numbers of Sql: 1 find, 2 count, ...)
 * built in a session, which gives the class ids; failed is set when the statement cannot match.
 */
class SqlBuilder extends StatementBuilder {

	final int type;
	final Session session;
	boolean failed;

	SqlBuilder(int type, Session session) {
		this.type = type;
		this.session = session;
	}

	@Override
	SqlBuilder append(String str) {
		sb.append(str);
		return this;
	}

	@Override
	SqlBuilder append(char chr) {
		sb.append(chr);
		return this;
	}

	/** Appends "column >> 40", the class id part of an id column. */
	SqlBuilder appendClassId(String column) {
		// The class id is the part of an id above bit 40; e.g. an id of (3 << 40) + 7 gives 3.
		sb.append(column).append(" >> 40");
		return this;
	}

	/** Appends " IN (ids)" with the class ids of the class and its subclasses. */
	SqlBuilder appendInClass(Class<? extends ActiveRecordBase> arClass) throws ActiveRecordException {
		Long[] ids = DatabaseClassInfo.getSubClassIds(session, arClass);
		sb.append(" IN (");
		// IN (NULL) keeps the SQL valid but matches no row, because a comparison with NULL is
		// never true.
		if (ids.length == 0) {
			sb.append("NULL");
			failed = true;
		}
		for (int i = 0; i < ids.length; i++) {
			if (i > 0)
				sb.append(comma_);
			sb.append(ids[i]);
		}
		sb.append(close);
		return this;
	}
}
