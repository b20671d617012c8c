package com.belraria.oasis.activerecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The generated queries: SqlRecord (all records of a class, Sql.all/allAs), SqlSlice (some fields
 * of them), SqlJoinSlice and AbstractJoin (several classes joined through their associations).
 */
abstract class AbstractStatement {

	/** Every generated query knows the database it runs on. */
	interface SqlDatabase {
		Database getDatabase();
	}

	/** One class (table) taking part in a query. */
	interface SqlRow {
		ActiveClassRef<ActiveRecordBase> getClassRef();

		String getAlias();
	}

	static class SqlRecord<T extends ActiveRecordBase> extends SqlFindStatement.Full<T> implements SqlRow {
		ActiveClassRef<T> classRef;
		String alias;

		SqlRecord(ActiveClassRef<T> classRef, String alias) {
			this.classRef = classRef;
			this.alias = alias;
		}

		public Class<T> getType() {
			return classRef.getType();
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		public ActiveClassRef<ActiveRecordBase> getClassRef() {
			return (ActiveClassRef) classRef;
		}

		public String getAlias() {
			return alias;
		}

		public Database getDatabase() {
			return classRef.getDatabase();
		}

		String getTableName() {
			return ActiveRecord.tableName(getType());
		}

		/** The name the columns are qualified with: the alias, or in a join the table name. */
		String qualifier(boolean joined) {
			// Example: with alias "p", the qualifier is "p". With no alias it is null alone, so
			// columns stay unqualified, or the table name in a join, where columns must be told
			// apart.
			if (alias != null || !joined)
				return alias;
			return getTableName();
		}

		@Override
		void appendSelect(StringBuilder sb, Session session) {
			String q = qualifier(false);
			// With no qualifier every column is selected unqualified; otherwise "q.*".
			sb.append(q == null ? StatementBuilder.all : q + ".*");
		}

		@Override
		void appendFrom(StringBuilder sb, Session session, List<Object> params) {
			appendFrom(sb, false);
		}

		void appendFrom(StringBuilder sb, boolean joined) {
			String q = qualifier(joined);
			// A custom FROM replaces the table name. The qualifier is appended as its alias so
			// that qualified columns still resolve.
			if (sqlStatement.from != null) {
				sb.append(sqlStatement.from);
				if (q != null)
					sb.append(StatementBuilder._AS_).append(q);
			} else {
				sb.append(StatementBuilder.from(getTableName(), alias));
			}
		}

		@Override
		void addConditions(List<String> conditions, List<Object> params, Session session) throws ActiveRecordException {
			// The class condition inlines its ids and adds no params, so it can't shift the
			// positions of super's parameters.
			addClassCondition(conditions, session, qualifier(false));
			super.addConditions(conditions, params, session);
		}

		/** A class never stored has no rows and maybe no columns yet: error 11, which the finders read as empty. */
		ActiveRecordException notStored(Class<?> type) {
			return new ActiveRecordException(11, "no such class: " + type.getName());
		}

		/** Restricts the rows of a shared table to this class and its subclasses. */
		void addClassCondition(List<String> conditions, Session session, String q) throws ActiveRecordException {
			Class<T> type = getType();
			String column = q == null ? "_class_id" : q + "._class_id";
			// A base class owns the whole table, so no restriction is added. It only has to be
			// stored.
			if (ClassInfo.isBaseSuperClass(type)) {
				if (DatabaseClassInfo.getClassId(session, type) == 0)
					throw notStored(type);
				return;
			}
			// Example: ids 3 and 7 give "p._class_id IN (3, 7)", with comma_ between the ids.
			Long[] ids = DatabaseClassInfo.getSubClassIds(session, type);
			// No ids means the class was never stored.
			if (ids.length == 0)
				throw notStored(type);
			StringBuilder sb = new StringBuilder(64);
			sb.append(column).append(" IN (");
			for (int i = 0; i < ids.length; i++) {
				if (i > 0)
					sb.append(StatementBuilder.comma_);
				sb.append(ids[i]);
			}
			conditions.add(sb.append(')').toString());
		}

		@Override
		public SqlFind<ActiveRecordSlice> slices(Object... fields) {
			SqlSlice slice = new SqlSlice(this, fields);
			// The slice takes over this query's settings, so conditions set before slices() still
			// apply.
			slice.copyQuery(this, true);
			return slice;
		}
	}

	static class SqlSlice extends SqlFindStatement.Full<ActiveRecordSlice> implements SqlRow {
		SqlRecord<?> allRecord;
		List<Object> slices;

		SqlSlice(SqlRecord<?> allRecord, Object... fields) {
			this.allRecord = allRecord;
			// Copied into an ArrayList so that slices() builds a new list and never changes this
			// one.
			this.slices = new ArrayList<Object>(Arrays.asList(fields));
		}

		public Class<ActiveRecordSlice> getType() {
			return ActiveRecordSlice.class;
		}

		public ActiveClassRef<ActiveRecordBase> getClassRef() {
			return allRecord.getClassRef();
		}

		public String getAlias() {
			return allRecord.alias;
		}

		public Database getDatabase() {
			return allRecord.getDatabase();
		}

		@Override
		void appendSelect(StringBuilder sb, Session session) {
			String q = allRecord.qualifier(false);
			if (q == null)
				StatementBuilder.appendSelectIdAndRecordFields(sb, slices.toArray());
			else
				StatementBuilder.appendSelectIdAndRecordFields(q + StatementBuilder.dot, sb, slices.toArray());
		}

		@Override
		void appendFrom(StringBuilder sb, Session session, List<Object> params) {
			allRecord.appendFrom(sb, false);
		}

		@Override
		void addConditions(List<String> conditions, List<Object> params, Session session) throws ActiveRecordException {
			allRecord.addClassCondition(conditions, session, allRecord.qualifier(false));
			super.addConditions(conditions, params, session);
		}

		@Override
		public SqlFind<ActiveRecordSlice> slices(Object... fields) {
			// Fields accumulate: slices(a).slices(b) selects both a and b.
			List<Object> all = new ArrayList<Object>(slices);
			all.addAll(Arrays.asList(fields));
			SqlSlice slice = new SqlSlice(allRecord, all.toArray());
			slice.copyQuery(this, true);
			return slice;
		}
	}

	/** Slices of several classes joined through their associations; the id is the first row's. */
	static class SqlJoinSlice extends SqlFindStatement.Full<ActiveRecordSlice> {
		List<SqlRow> rows = new ArrayList<SqlRow>();
		List<Relationship<? extends ActiveRecordBase>> relationships = new ArrayList<Relationship<? extends ActiveRecordBase>>();

		/**
		 * A join of joins is flattened. rows and relationships stay parallel lists, and index 0
		 * holds null because the first row joins to nothing. left and right must be SqlSlice or
		 * SqlJoinSlice, or the casts throw.
		 */
		SqlJoinSlice(SqlFind<ActiveRecordSlice> left, Relationship<? extends ActiveRecordBase> relationship, SqlFind<ActiveRecordSlice> right) {
			if (left instanceof SqlJoinSlice) {
				SqlJoinSlice join = (SqlJoinSlice) left;
				rows.addAll(join.rows);
				relationships.addAll(join.relationships);
				copyQuery(join, true);
			} else {
				rows.add((SqlSlice) left);
				relationships.add(null);
				copyQuery((SqlSlice) left, false);
			}
			rows.add((SqlSlice) right);
			relationships.add(relationship);
		}

		List<SqlRow> getRows() {
			return rows;
		}

		public Class<ActiveRecordSlice> getType() {
			return ActiveRecordSlice.class;
		}

		public Database getDatabase() {
			return ((SqlSlice) rows.get(0)).getDatabase();
		}

		List<SqlRecord<?>> records() {
			List<SqlRecord<?>> records = new ArrayList<SqlRecord<?>>();
			for (SqlRow row : rows)
				records.add(((SqlSlice) row).allRecord);
			return records;
		}

		@Override
		void appendSelect(StringBuilder sb, Session session) {
			// The id comes only from the first record. Example: "p.id AS id" followed by each
			// row's fields qualified with its own qualifier.
			sb.append(records().get(0).qualifier(true)).append(".id AS id");
			for (SqlRow row : rows) {
				SqlSlice slice = (SqlSlice) row;
				StatementBuilder.appendSelectRecordFields(slice.allRecord.qualifier(true) + StatementBuilder.dot, sb, slice.slices.toArray());
			}
		}

		@Override
		void appendFrom(StringBuilder sb, Session session, List<Object> params) throws ActiveRecordException {
			appendJoinFrom(sb, session, records(), relationships);
		}

		@Override
		void addConditions(List<String> conditions, List<Object> params, Session session) throws ActiveRecordException {
			for (SqlRow row : rows) {
				SqlSlice slice = (SqlSlice) row;
				// qualifier(true) always gives each row a name, either its alias or its table, so
				// same-named columns of different rows stay apart.
				slice.allRecord.addClassCondition(conditions, session, slice.allRecord.qualifier(true));
				if (slice.sqlStatement.where != null) {
					conditions.add(ownWhere(slice.allRecord, slice.sqlStatement.where));
					// Each row's where params follow its own condition and come before the
					// statement's own, matching the order of the ? placeholders.
					params.addAll(slice.whereParams);
				}
			}
			super.addConditions(conditions, params, session);
		}

		@Override
		public SqlFind<ActiveRecordSlice> getReferenceStatement() {
			return this;
		}
	}

	/** Records of the left class joined to other classes; only the left records are returned. */
	static class AbstractJoin<T extends ActiveRow> extends SqlFindStatement.Full<T> {
		List<SqlRecord<?>> records = new ArrayList<SqlRecord<?>>();
		List<Relationship<? extends ActiveRecordBase>> relationships = new ArrayList<Relationship<? extends ActiveRecordBase>>();
		Class<T> type;

		@SuppressWarnings("unchecked")
		AbstractJoin(SqlFind<T> left, Relationship<? extends ActiveRecordBase> relationship, SqlFind<? extends ActiveRow> right) {
			// The type is the left one's, since only the left records are returned.
			type = left.getType();
			if (left instanceof AbstractJoin) {
				AbstractJoin<T> join = (AbstractJoin<T>) left;
				records.addAll(join.records);
				relationships.addAll(join.relationships);
				copyQuery(join, true);
			} else {
				records.add((SqlRecord<?>) left);
				relationships.add(null);
				copyQuery((SqlRecord<?>) left, false);
			}
			records.add((SqlRecord<?>) right);
			relationships.add(relationship);
		}

		public Class<T> getType() {
			return type;
		}

		public Database getDatabase() {
			return records.get(0).getDatabase();
		}

		/** The joined rows as slices: the given fields of the first record, whose id they carry. */
		@Override
		public SqlFind<ActiveRecordSlice> slices(Object... fields) {
			// Only the first record contributes fields. The others are joined with no fields,
			// adding only their joins and conditions. An AbstractJoin always holds at least two
			// records, so the loop runs and the cast below holds.
			SqlFind<ActiveRecordSlice> joined = records.get(0).slices(fields);
			for (int i = 1; i < records.size(); i++)
				joined = new SqlJoinSlice(joined, relationships.get(i), records.get(i).slices());
			((SqlJoinSlice) joined).copyQuery(this, true);
			return joined;
		}

		@Override
		void appendSelect(StringBuilder sb, Session session) {
			// Only the columns of the left records are selected.
			sb.append(records.get(0).qualifier(true)).append(".*");
		}

		@Override
		void appendFrom(StringBuilder sb, Session session, List<Object> params) throws ActiveRecordException {
			appendJoinFrom(sb, session, records, relationships);
		}

		@Override
		void addConditions(List<String> conditions, List<Object> params, Session session) throws ActiveRecordException {
			for (SqlRecord<?> record : records) {
				record.addClassCondition(conditions, session, record.qualifier(true));
				if (record.sqlStatement.where != null) {
					conditions.add(ownWhere(record, record.sqlStatement.where));
					params.addAll(record.whereParams);
				}
			}
			super.addConditions(conditions, params, session);
		}
	}

	/** A joined record's own where clause, run on its own table so that its column names stay its own. */
	static String ownWhere(SqlRecord<?> record, String where) {
		// The subquery runs the where on the record's table alone, so its unqualified column names
		// can't collide with the other tables in the join. Example: alias "a" on table person
		// gives "a.id IN (SELECT id FROM person ... WHERE name = ?)".
		return record.qualifier(true) + ".id IN (SELECT id FROM " + StatementBuilder.from(record.getTableName(), record.alias)
				+ StatementBuilder._WHERE_ + where + ")";
	}

	/**
	 * FROM first INNER JOIN second ON (...) ...: each record is joined to the latest record before
	 * it that is associated with its class (BelongsTo, HasMany/HasOne, or a join table).
	 */
	static void appendJoinFrom(StringBuilder sb, Session session, List<SqlRecord<?>> records,
			List<Relationship<? extends ActiveRecordBase>> relationships) throws ActiveRecordException {
		records.get(0).appendFrom(sb, true);
		for (int i = 1; i < records.size(); i++) {
			SqlRecord<?> right = records.get(i);
			Relationship<? extends ActiveRecordBase> relationship = relationships.get(i);
			// A null relationship means an unnamed join to right's class.
			if (relationship == null)
				relationship = Relationship.create(right.getType());
			AssociationInfo info = null;
			SqlRecord<?> left = null;
			// Searches backwards, so the nearest earlier associated record is used. When the loop
			// stops on a match, left is that record.
			for (int j = i - 1; j >= 0 && info == null; j--) {
				left = records.get(j);
				info = getAssociationInfo(session, left.getType(), relationship);
			}
			if (info == null)
				throw new ActiveRecordException("The class " + right.getType().getName() + " is not associated with the classes before it, so cannot be joined.");
			String lq = left.qualifier(true);
			String rq = right.qualifier(true);
			Class<?> aClass = info.getAssociationClass();
			// A many-to-many goes through the join table, aliased J<i> so that each step's alias
			// is distinct. Which of has_id and belongs_id matches left depends on whether left is
			// in parentClass's tree and on the direction of the association.
			if (ManyToMany.class.isAssignableFrom(aClass)) {
				boolean leftIsHas;
				if (ClassInfo.sameClassTree(left.getType(), info.parentClass))
					leftIsHas = HasAndBelongsToMany.class.isAssignableFrom(aClass);
				else
					leftIsHas = BelongsToAndHasMany.class.isAssignableFrom(aClass);
				String jt = "J" + i;
				sb.append(" INNER JOIN ").append(info.getJoinTableName()).append(StatementBuilder._AS_).append(jt)
					.append(" ON (").append(jt).append(leftIsHas ? ".has_id" : ".belongs_id").append(" = ").append(lq).append(".id)");
				sb.append(" INNER JOIN ");
				right.appendFrom(sb, true);
				sb.append(" ON (").append(rq).append(".id = ").append(jt).append(leftIsHas ? ".belongs_id" : ".has_id").append(')');
				continue;
			}
			sb.append(" INNER JOIN ");
			right.appendFrom(sb, true);
			sb.append(" ON (");
			// BelongsTo: the foreign key is on left and points at right. Otherwise
			// (HasMany/HasOne) the foreign key is on right and points at left.
			if (aClass.equals(BelongsTo.class)) {
				sb.append(lq).append('.').append(AssociationInfo.getForeignKeyName(relationship.name, right.getTableName()))
					.append(" = ").append(rq).append(".id");
			} else {
				sb.append(rq).append('.').append(AssociationInfo.getForeignKeyName(relationship.name, left.getTableName()))
					.append(" = ").append(lq).append(".id");
			}
			sb.append(')');
		}
	}

	static AssociationInfo getAssociationInfo(Session session, Class<? extends ActiveRecordBase> leftClass,
			Relationship<? extends ActiveRecordBase> relationship) throws ActiveRecordException {
		AssociationInfo info = findAssociationInfo(leftClass, relationship);
		if (info == null) {
			// the associations of a class are known once a record of it has been analyzed
			DatabaseClassInfo.newInstanceSafe(session, leftClass).getClassInfo();
			// Retried once after the analysis. A result that is still null means there is no
			// association.
			info = findAssociationInfo(leftClass, relationship);
		}
		return info;
	}

	/** The link of that name; a join without a name finds the classes' link, named or not. */
	private static AssociationInfo findAssociationInfo(Class<? extends ActiveRecordBase> leftClass,
			Relationship<? extends ActiveRecordBase> relationship) {
		ClassInfo.Base base = ClassInfo.getClassAnalyzed(leftClass).base;
		AssociationInfo info = base.getFirstAssociationInfo(relationship);
		// A named relationship matches that name or nothing. An unnamed one falls back to any link
		// to childClass.
		return info != null || relationship.name != null ? info : base.getFirstAssociationInfo(relationship.childClass);
	}
}
