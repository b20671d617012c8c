package com.belraria.oasis.activerecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Statements on the records of a class.
 */
abstract class Statement {

	/**
	 * UPDATE of the records a find selects: the set clause and its values, and a new
	 * modification number for every row.
	 */
	static class UpdateAll<T extends ActiveRecordBase> extends SqlStatement {
		ClassInfo classInfo;
		String statement;
		Object[] params;

		UpdateAll(Session session, SqlFind<T> find, String set, Object... values) throws ActiveRecordException {
			classInfo = ClassInfo.getClassInfo(find.getType());
			// The find is nested as a sub-select of its ids, so its conditions, grouping and
			// paging decide which rows are updated.
			SqlFindNest<ActiveRecordSlice> ids = new SqlFindNest<ActiveRecordSlice>(find, "id");
			StringBuilder sb = new StringBuilder(256);
			// The next modification number is fetched once here, so every updated row gets the
			// same number.
			sb.append(StatementBuilder.UPDATE_).append(classInfo.getTableName())
				.append(" SET _mod_num = ").append(ModificationNumber.getNext(session)).append(", ").append(set)
				.append(" WHERE id IN (").append(ids.getFindStatement(session)).append(')');
			statement = sb.toString();
			// The set values come first because their '?' marks come before the sub-select's in
			// the text.
			List<Object> p = new ArrayList<Object>();
			if (values != null)
				p.addAll(Arrays.asList(values));
			SqlFindCompound.addAll(p, ids.getParams());
			params = p.toArray();
		}

		@Override
		StatementBuilder appendStatement(StatementBuilder sb) {
			return sb.append(statement);
		}

		@Override
		Object[] getParams() {
			return params;
		}
	}

	static ClassInfo getClassInfo(UpdateAll<?> statement) {
		return statement.classInfo;
	}
}
