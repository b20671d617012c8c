package com.belraria.oasis.activerecord;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The table of a record class tree, named after its base class. Each stored class gets its rows
 * in the class tree, and each subclass a view (named after it) over the rows of its own class
 * and its subclasses. A trigger keeps the table's record sequence at the highest record number.
 */
class ActiveRecordTable extends SyncableTable {
	private final Class<? extends ActiveRecordBase> baseClass;

	ActiveRecordTable(ClassInfo info) {
		// The table is named after the base class. Its subclasses share it and are reached through
		// views.
		super(ClassInfo.generateTableName(info.arClass));
		baseClass = info.arClass;
	}

	/** A record table's deleted rows also carry a flags column, which Sync.getEvents reads. */
	@Override
	synchronized DeletedTable getDeletedTable() {
		// Created on first use. The method is synchronized so one instance is kept.
		if (deletedTable == null) {
			deletedTable = new DeletedRecordTable(getDeletedTableName());
		}
		return deletedTable;
	}

	/**
	 * A record table's delete trigger keeps a copy of the deleted row, its flags (the sync-change
	 * bit) included, since sync engines read fields of deleted records (external ids, foreign keys).
	 */
	@Override
	void trackChanges(Session session, boolean on) throws ActiveRecordException {
		// Turning tracking off, or an existing delete trigger, takes the plain path. Only the
		// first switch-on builds the copying trigger.
		if (!on || Trigger.exists(session, getDeleteTriggerName())) {
			super.trackChanges(session, on);
			return;
		}
		// Deleted-table changes and the trigger are made in one transaction, so they land together
		// or not at all.
		DatabaseTransaction trx = DatabaseTransaction.beginTransaction(session);
		try {
			DeletedTable deleted = getDeletedTable();
			deleted.create(session);
			// Columns the deleted table already has are not added again.
			Set<String> existing = new HashSet<String>();
			for (Column c : deleted.getColumns(session))
				existing.add(c.getName());
			// id and _mod_num come first: the old id, and the modification number read when the
			// delete runs rather than the row's own.
			StringBuilder names = new StringBuilder("id, _mod_num");
			StringBuilder values = new StringBuilder("OLD.id, (").append(ModificationNumber.getReadStatement(session)).append(')');
			for (Column c : getColumns(session)) {
				// These two are already in the lists.
				if (c.getName().equals("id") || c.getName().equals("_mod_num"))
					continue;
				if (!existing.contains(c.getName()))
					deleted.alterAddColumn(session, c);
				names.append(", ").append(c.getName());
				values.append(", OLD.").append(c.getName());
			}
			// BEFORE DELETE, so OLD still holds the row's values.
			WriteQuery.execute(session, "CREATE TRIGGER " + getDeleteTriggerName() + " BEFORE DELETE ON " + getName() + " BEGIN INSERT INTO "
					+ deleted.getName() + " (" + names + ") VALUES (" + values + "); END");
			DatabaseTransaction.commit(trx);
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		} finally {
			DatabaseTransaction.end(trx);
		}
	}

	/** With the table gone, the classes of its tree are no longer stored. */
	@Override
	void afterDrop(Session session, Long tableId) throws ActiveRecordException {
		super.afterDrop(session, tableId);
		// Deletes the class rows whose base class id is that of the row named after this table's
		// base class.
		ClassTable.getTable().doDeleteWhere(session, ClassTable.baseClassIdColumn.getName() + " = (SELECT id FROM "
				+ ClassTable.TABLE_NAME + " WHERE " + DynamicColumn.className.getName() + " = ?)", baseClass.getName());
	}

	/** The columns of the class that are stored (association collections are not). */
	private static List<Column> getSqlColumns(ClassInfo classInfo) throws ActiveRecordException {
		List<Column> list = new ArrayList<Column>();
		Set<String> names = new HashSet<String>();
		Iterator<Column> iter = classInfo.getColumnsIterator();
		while (iter.hasNext()) {
			Column column = iter.next();
			// Columns without a create-table type are not stored. names.add keeps only the first
			// column of a given name.
			if (column.getSqlCreateTableType() != null && names.add(column.getName()))
				list.add(column);
		}
		return list;
	}

	/** Creates the table for the class and stores the class. */
	void create(Session session, ClassInfo classInfo) throws ActiveRecordException, SQLException {
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
		try {
			// Table, class rows, master entry, sequence row and trigger are made in one
			// transaction, so a failure leaves none of them.
			create(session, getSqlColumns(classInfo));
			storeClass(session, classInfo);
			Long tableId = MasterTable.getTable().add(session, getName());
			if (tableId != null) {
				ClassSequenceTable.getTable().insert(session, tableId);
				createSequenceTrigger(session, tableId);
			}
			DatabaseTransaction.commit(transaction);
		} finally {
			DatabaseTransaction.end(transaction);
		}
	}

	/** Adds the columns of the class that the table lacks and stores the class if needed. */
	void updateSchema(Session session, ClassInfo classInfo) throws ActiveRecordException, SQLException {
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
		try {
			Set<String> existing = new HashSet<String>();
			for (Column c : getColumns(session))
				existing.add(c.getName());
			List<Column> toAdd = new ArrayList<Column>();
			for (Column c : getSqlColumns(classInfo)) {
				if (!existing.contains(c.getName()))
					toAdd.add(c);
			}
			addColumns(session, toAdd);
			// a tracked table's delete trigger is made again to copy the new columns too
			if (!toAdd.isEmpty() && Trigger.exists(session, getDeleteTriggerName())) {
				// The old trigger is dropped first, because trackChanges builds one only when none
				// exists.
				Trigger.deleteIfExists(session, getDeleteTriggerName());
				trackChanges(session, true);
			}
			storeClass(session, classInfo);
			DatabaseTransaction.commit(transaction);
		} finally {
			DatabaseTransaction.end(transaction);
		}
	}

	void addColumns(Session session, List<Column> columns) throws ActiveRecordException, SQLException {
		for (Column column : columns)
			alterAddColumn(session, column);
	}

	private void createSequenceTrigger(Session session, long tableId) throws ActiveRecordException {
		StringBuilder sb = new StringBuilder(256);
		// The record number is the id masked by RECORD_ID_MASK. The sequence is only raised: with
		// number 10, inserting record 7 leaves 10, and record 12 sets 12.
		String number = "(NEW.id & " + Util.RECORD_ID_MASK + ")";
		sb.append("CREATE TRIGGER IF NOT EXISTS ").append(getName()).append("_seq_trg AFTER INSERT ON ").append(getName())
				.append(" BEGIN UPDATE ").append(ClassSequenceTable.TABLE_NAME).append(" SET number = ").append(number)
				.append(" WHERE id = ").append(tableId).append(" AND number < ").append(number).append("; END");
		try {
			WriteQuery.execute(session, sb.toString());
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
	}

	/** Writes the class (and its unstored superclasses), their class tree rows and subclass views. */
	@SuppressWarnings("unchecked")
	private void storeClass(Session session, ClassInfo classInfo) throws ActiveRecordException {
		Class<? extends ActiveRecordBase> arClass = classInfo.arClass;
		if (!DatabaseClassInfo.exists(session, arClass))
			DatabaseClassInfo.write(session, classInfo);

		List<Class<? extends ActiveRecordBase>> chain = new ArrayList<Class<? extends ActiveRecordBase>>();
		Class<? extends ActiveRecordBase> base = ClassInfo.getBaseClass(arClass);
		// Walks up to the base class, prepending each class. With base A, B extends A and C
		// extends B, the chain is [A, B, C].
		for (Class<? extends ActiveRecordBase> k = arClass; ; k = (Class<? extends ActiveRecordBase>) k.getSuperclass()) {
			chain.add(0, k);
			if (k.equals(base))
				break;
		}
		ClassTreeTable tree = ClassTreeTable.getTable();
		long parentId = 0;
		for (Class<? extends ActiveRecordBase> k : chain) {
			long id = DatabaseClassInfo.getClassId(session, k);
			// A class already in the tree is left as it is, but still becomes the parent of the
			// next class.
			if (tree.getAllParent(session, id).isEmpty()) {
				// The first class of the chain gets a root entry and no view; each later class
				// gets a tree row under its parent and its own view.
				if (parentId == 0) {
					tree.addRoot(session, id);
				} else {
					tree.add(session, parentId, id);
					String viewName = ClassInfo.getClassInfo(k).getViewName();
					// The view holds the table's rows whose _class_id is listed as a child of this
					// class in the class tree table.
					new Table.View(viewName).create(session, "SELECT * FROM " + getName() + " WHERE _class_id IN (SELECT child_id FROM "
							+ ClassTreeTable.TABLE_NAME + " WHERE parent_id = " + id + ")");
					ClassObjectTable.getTable().add(session, id, "VIEW", viewName);
				}
			}
			parentId = id;
		}
	}
}
