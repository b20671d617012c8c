/*
 * Manages a many-to-many join table. It names the table from the two table names plus an optional
 * relationship name, defines its columns, and creates it when an insert finds it missing. After
 * creation it indexes both id columns and runs any extra SQL from the joined classes. Static
 * helpers pick has_id or belongs_id by the side the association's parent is on, so one query
 * serves both directions; reads treat a missing table as having no rows.
 */
package com.belraria.oasis.activerecord;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.List;

/**
 * The table linking the records of a many-to-many association: has_id holds the id of the left
 * ("has") side, belongs_id the id of the right side. Created on first insert.
 */
class JoinTable extends SyncableTable {
	/** The relationship name and the joined classes, whose getClassCreateSqlCommands(Relationship) run after the create. */
	private String relationshipName;
	/**
	 * Empty by default, so a table built from its name alone runs no per-class SQL in afterCreate.
	 */
	private Class<?>[] joined = {};

	JoinTable(String name) {
		super(name);
	}

	JoinTable(String relationshipName, Class<? extends ActiveRecordBase> left, Class<? extends ActiveRecordBase> right) {
		this(getJoinTableName(left, right, relationshipName));
		this.relationshipName = relationshipName;
		this.joined = new Class<?>[] { left, right };
	}

	@Override
	void addColumns() {
		// This fixes the column order: the id primary key, then whatever the base class adds, then
		// the two id columns.
		addColumn(DynamicColumn.idPrimaryKey);
		super.addColumns();
		addColumn(DynamicColumn.leftId);
		addColumn(DynamicColumn.rightId);
	}

	@Override
	void afterCreate(Session session) throws ActiveRecordException {
		super.afterCreate(session);
		Index.createIndex(session, false, getName(), DynamicColumn.leftId.getName());
		Index.createIndex(session, false, getName(), DynamicColumn.rightId.getName());
		for (Class<?> c : joined) {
			try {
				// Looked up by reflection and invoked as a static method; a class without it adds
				// nothing. Any other failure, including a failing statement, aborts afterCreate.
				Method m = c.getDeclaredMethod("getClassCreateSqlCommands", Relationship.class);
				List<?> sql = (List<?>) m.invoke(null, Relationship.create(ActiveRecordBase.class, relationshipName));
				for (int i = 0; sql != null && i < sql.size(); i++)
					WriteQuery.execute(session, (String) sql.get(i));
			} catch (NoSuchMethodException e) {
				// no extra SQL for this class
			} catch (Exception e) {
				throw new ActiveRecordException(e);
			}
		}
	}

	static String getJoinTableName(ClassInfo left, ClassInfo right, String name) {
		return getJoinTableName(left.getTableName(), right.getTableName(), name);
	}

	static String getJoinTableName(Class<? extends ActiveRecordBase> left, Class<? extends ActiveRecordBase> right, String name) {
		return getJoinTableName(ClassInfo.getClassTableName(left), ClassInfo.getClassTableName(right), name);
	}

	private static String getJoinTableName(String left, String right, String name) {
		// For example, tables a and b with the name tags give a_b_tags; a null or empty name gives
		// a_b.
		StringBuilder sb = new StringBuilder(left).append("_").append(right);
		if (name != null && name.length() > 0)
			sb.append('_').append(name);
		return sb.toString();
	}

	void insert(Session session, ActiveRecordBase left, ActiveRecordBase right) throws ActiveRecordException {
		// The existence check, the create and the insert share one transaction, which is committed
		// only after the row is inserted.
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
		try {
			if (!exists(session))
				create(session);
			try {
				// Each row gets the next modification number along with the two ids.
				insert(session, new Attribute(DynamicColumn.modificationNumber, ModificationNumber.getNext(session)),
						new Attribute(DynamicColumn.leftId, left.getId()),
						new Attribute(DynamicColumn.rightId, right.getId()));
			} catch (SQLException e) {
				throw new ActiveRecordException(e);
			}
			DatabaseTransaction.commit(transaction);
		} finally {
			DatabaseTransaction.end(transaction);
		}
	}

	void insert(Session session, ManyToMany<?> association, ActiveRecordBase associate) throws ActiveRecordException {
		// The parent goes in has_id when it is on the has side and in belongs_id otherwise, so the
		// row is the same whichever side adds the link.
		if (association.isHasSide())
			insert(session, association.getParent(), associate);
		else
			insert(session, associate, association.getParent());
	}

	int deleteOne(Session session, long leftId, long rightId) throws ActiveRecordException {
		return doDeleteWhere(session, "has_id = ? AND belongs_id = ?", leftId, rightId);
	}

	private static String parentColumn(ManyToMany<?> association) {
		return association.isHasSide() ? "has_id" : "belongs_id";
	}

	private static String associateColumn(ManyToMany<?> association) {
		return association.isHasSide() ? "belongs_id" : "has_id";
	}

	/** Ids of the associates of the association's parent; null when it has none. */
	static List<Long> readAllAssociateIds(Session session, ManyToMany<?> association) throws ActiveRecordException {
		JoinTable table = association.getJoinTable();
		SqlStatement sql = new SqlStatement.SelectFromWhere(associateColumn(association), table.getName(),
				parentColumn(association) + " = ?", association.getParent().getId());
		try {
			List<Long> ids = ReadQuery.getAllLong(session, sql.getStatement(), sql.getParams());
			// Callers get null both for no rows and, below, for a table that does not exist yet.
			return ids.isEmpty() ? null : ids;
		} catch (SQLException e) {
			// A join table that was never created just means there are no links yet, so it reads
			// as empty instead of failing.
			if (SqliteAccess.isNoSuchTableSQLException(e, table))
				return null;
			throw new ActiveRecordException(e);
		}
	}

	static int deleteAll(Session session, ManyToMany<?> association) throws ActiveRecordException {
		// Only the parent's join rows are removed; the associate records themselves are left
		// alone.
		return association.getJoinTable().doDeleteWhere(session, parentColumn(association) + " = ?", association.getParent().getId());
	}

	static boolean exists(Session session, ManyToMany<?> association, ActiveRecordBase associate) throws ActiveRecordException {
		JoinTable table = association.getJoinTable();
		try {
			// True when at least one row links the two ids.
			return count(session, table.getName(), parentColumn(association) + " = ? AND " + associateColumn(association) + " = ?",
					association.getParent().getId(), associate.getId()) > 0;
		} catch (SQLException e) {
			if (SqliteAccess.isNoSuchTableSQLException(e, table))
				return false;
			throw new ActiveRecordException(e);
		}
	}

	static int delete(Session session, ManyToMany<?> association, ActiveRecordBase associate) throws ActiveRecordException {
		return association.getJoinTable().doDeleteWhere(session, parentColumn(association) + " = ? AND " + associateColumn(association) + " = ?",
				association.getParent().getId(), associate.getId());
	}
}
