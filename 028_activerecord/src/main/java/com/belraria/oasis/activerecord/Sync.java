/*
 * Reads change events for active-record classes and their join tables within a range of
 * modification numbers. Each query unions rows from a live table with rows from its matching
 * deleted table, and each row is tagged 1 for changed or 0 for deleted. Public entry points get a
 * session from a database, pass it to a worker that takes a session, and release it in finally. If
 * the deleted table is missing, the query is rerun on the live table alone. The class also lists
 * backed-up base classes and their join tables, reports the modification number and finishes a
 * restore.
 */
package com.belraria.oasis.activerecord;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Syncing API
 */
public abstract class Sync
{

	/**
	 * A null database falls back to DatabaseManager's default. The stored names are read in a
	 * session that is released before any class is resolved, and a name for which
	 * ClassInfo.forName returns null is skipped without error.
	 */
	public static List<Class<? extends ActiveRecordBase>> readBaseSuperclassList(Database database) throws ActiveRecordException {
		
		if (database == null){
			database = DatabaseManager.getDatabase();
		}
		List<Class<? extends ActiveRecordBase>> list = new ArrayList<Class<? extends ActiveRecordBase>>();
        Session s = database.getSession();
        List<String> nameList;
        try	 {
        	nameList = DatabaseClassInfo.readBackupBaseClassNameList(s);
        } finally {
        	Session.release(s);
        }
        for(String n : nameList) {
        	@SuppressWarnings("unchecked")
			Class<? extends ActiveRecordBase> arClass = (Class<? extends ActiveRecordBase>)ClassInfo.forName(null, n);
        	if(arClass != null) {
        		list.add(arClass);
        	}
        }
        return list;
	}

	/**
	 * Yields one table for each class returned by readBaseSuperclassList, in the same order.
	 */
	public static List<Table> getBaseTableList(Database database) throws ActiveRecordException {
		List<Class<? extends ActiveRecordBase>> tableClassList = readBaseSuperclassList(database);
		List<Table> tables = new ArrayList<Table>(tableClassList.size());
		for (Class<? extends ActiveRecordBase> arClass : tableClassList) {
			tables.add(ClassInfo.getClassInfo(arClass).getTable());
		}
		return tables;
	}

	public static <T extends ActiveRecordBase> List<SyncableTable> getJoinTableList(Database database, Class<T> arClass) throws ActiveRecordException {
		Map<String, AssociationInfo.Base> map = getJoinBaseMap(database, arClass);
		List<SyncableTable> tables = new ArrayList<SyncableTable>();
		for (Map.Entry<String, AssociationInfo.Base> entry : map.entrySet()) {
			tables.add(entry.getValue().getJoinTable());
		}
		return tables;
	}

	static <T extends ActiveRecordBase> List<AssociationInfo.Base> getJoinBaseList(Database database, Class<T> arClass) throws ActiveRecordException {
		Map<String, AssociationInfo.Base> map = getJoinBaseMap(database, arClass);
		List<AssociationInfo.Base> tables = new ArrayList<AssociationInfo.Base>();
		for (Map.Entry<String, AssociationInfo.Base> entry : map.entrySet()) {
			tables.add(entry.getValue());
		}
		return tables;
	}

	/**
	 * Walks every subclass of arClass and keeps only has-and-belongs-to-many relationships whose
	 * right-hand class has the backup flag set on its base. Entries are keyed by relationship
	 * name, so when two subclasses use the same name, the later one replaces the earlier.
	 * Subclasses with no relationships are skipped.
	 */
	static <T extends ActiveRecordBase> Map<String, AssociationInfo.Base> getJoinBaseMap(Database database, Class<T> arClass) throws ActiveRecordException {
		Map<String, AssociationInfo.Base> map = new HashMap<String, AssociationInfo.Base>();
        Session session = database.getSession();
        try  {
            DatabaseClassInfo.get(session, arClass);
            List<Class<? extends T>> list = DatabaseClassInfo.getSubClasses(session, arClass);
            for(Class<? extends T> subClass : list) {
            	ClassInfo classInfo = DatabaseClassInfo.getOrGenerateClassInfo(session, subClass);
            	Map<String, AssociationInfo> associationInfo = classInfo.getAllRelationships();
            	if (associationInfo == null) {
            		continue;
            	}
            	for(Map.Entry<String, AssociationInfo> entry : associationInfo.entrySet()) {
            		if (HasAndBelongsToMany.class.isAssignableFrom(entry.getValue().getAssociationClass())) {
                        Class<? extends ActiveRecordBase> childClass = entry.getValue().getBase().getRight();
                    	DatabaseClassInfo databaseClassInfo = DatabaseClassInfo.get(session, childClass);
                    	if (databaseClassInfo.getBase().backup) {
                    		map.put(entry.getKey(), entry.getValue().getBase());
                    	}
            		}
            	}
            }
        } finally {
        	Session.release(session);
        }
        return map;
	}

	/**
	 * Changed rows are selected as 1, id, _mod_num, has_id, belongs_id and deleted rows the same
	 * way with 0 in front. Column 1 is therefore the type tag, column 2 the id and column 3 the
	 * modification number. Rows match when lastModNum < _mod_num <= newModNum.
	 */
	static List<SyncEvent.Join> getJoinEvents(Session session, Class<? extends ActiveRecordBase> arClass,
			String tableName, String deletedTableName, long lastModNum, long newModNum) throws ActiveRecordException {
		List<SyncEvent.Join> list = new ArrayList<SyncEvent.Join>();
		StringBuilder sbSelectChanged = new StringBuilder(256);
		sbSelectChanged.
           	append("1").append(StatementBuilder.comma_).append("id").append(StatementBuilder.comma_).
           	append("_mod_num").append(StatementBuilder.comma_).
           	append("has_id").append(StatementBuilder.comma_).
           	append("belongs_id");
		StringBuilder sbSelectDeleted = new StringBuilder(256);
		sbSelectDeleted.
           	append("0").append(StatementBuilder.comma_).append("id").append(StatementBuilder.comma_).
           	append("_mod_num").append(StatementBuilder.comma_).
           	append("has_id").append(StatementBuilder.comma_).
           	append("belongs_id");
		SqlBuilder sbWhere = new SqlBuilder(1, session);
        StatementBuilder.appendModNumWhere(sbWhere.sb);
        sbWhere.append(StatementBuilder._AND_);
        sbWhere.appendClassId("has_id");
        sbWhere.appendInClass(arClass);
		SqlStatement changedStatement = new SqlStatement.SelectFromWhere(sbSelectChanged.toString(), tableName, sbWhere.toString());
		StatementBuilder union = null;
		if (deletedTableName != null) {
			SqlStatement deletedStatement = new SqlStatement.SelectFromWhere(sbSelectDeleted.toString(), deletedTableName, sbWhere.toString());
	        union = new StatementBuilder();
	        // Ordering the union by _mod_num interleaves changes and deletions in the order they
	        // were made.
	        union.append(changedStatement.getStatement()).append(StatementBuilder._UNION_).append(deletedStatement.getStatement()).
	            append(StatementBuilder._ORDER_BY_).append("_mod_num");
		}
       	ReadQuery readQuery = new ReadQuery();
        try {
        	ResultSet rs;
        	if (deletedTableName != null) {
        		// Both halves of the union use the same WHERE text, so the range is bound twice:
        		// lastModNum 5 and newModNum 9 give the parameters 5, 9, 5, 9.
        		rs = readQuery.execute(session,	union.toString(), lastModNum, newModNum, lastModNum, newModNum);
        	} else {
        		rs = readQuery.execute(session, changedStatement.getStatement(), lastModNum, newModNum);
        	}
            while (readQuery.next()) {
            	SyncEvent.Join event = new SyncEvent.Join(
            		(rs.getLong(1) != 0) ? SyncEvent.Type.CHANGED : SyncEvent.Type.DELETED,
            		rs.getLong(3), rs.getLong(2), // modNum, id
            		rs.getLong(4), rs.getLong(5) // hasId, belongsId
            	);
             	list.add(event);
            }
       	} catch (SQLException e) {
       		// A missing deleted table reruns the query for live rows only; any other failure is
       		// rethrown.
       		if (deletedTableName != null && SqliteAccess.isNoSuchTableSQLException(e, null)) {
       			return getJoinEvents(session, arClass, tableName, null, lastModNum, newModNum);
       		} else {
       			throw new ActiveRecordException(e);
       		}
		} finally {
		    Query.closeQuery(readQuery);
		}
		return list;
	}

    static List<SyncEvent.Record> getEvents(Session session, ClassInfo classInfo, boolean includeDeleted,
                                            long lastModNum, long newModNum) throws ActiveRecordException {
        StatementBuilder sbWhere = new StatementBuilder();
        StatementBuilder.appendModNumWhere(sbWhere.sb);
        return getEvents(session, classInfo, includeDeleted, sbWhere.toString(), lastModNum, newModNum);
    }

	/**
	 * where may be null, leaving only the class condition. params must match the placeholders in
	 * where, and they are bound twice when deleted rows are included.
	 */
	static List<SyncEvent.Record> getEvents(Session session, ClassInfo classInfo, boolean includeDeleted,
			String where, Object... params) 
	        throws ActiveRecordException {
		SyncableTable activeRecordTable = classInfo.getTable();
		Table deletedTable = activeRecordTable.getDeletedTable();

		List<SyncEvent.Record> list = new ArrayList<SyncEvent.Record>();

		StringBuilder sbSelectChanged = new StringBuilder(256);
        sbSelectChanged.
            append("1").append(StatementBuilder.comma_).
            append("_mod_num").append(StatementBuilder.comma_).
            append("id").append(StatementBuilder.comma_).
            append("_flags");

        String tableName = classInfo.getTableName();
       	SqlBuilder sbWhere = new SqlBuilder(1, session);
       	if (where != null) {
            sbWhere.append(where).append(StatementBuilder._AND_);
       	}
       	sbWhere.appendClassId("id");
       	sbWhere.appendInClass(classInfo.arClass);
		SqlStatement changedStatement = new SqlStatement.SelectFromWhere(sbSelectChanged.toString(), tableName, sbWhere.toString());
		StatementBuilder union = null;
		String deletedTableName = null;
		if (includeDeleted) {
			deletedTableName = deletedTable.getName();
			StringBuilder sbSelectDeleted = new StringBuilder(256);
			sbSelectDeleted.
	            append("0").append(StatementBuilder.comma_).
                append("_mod_num").append(StatementBuilder.comma_).
                append("id").append(StatementBuilder.comma_).
                append("_flags");
			SqlStatement deletedStatement = new SqlStatement.SelectFromWhere(sbSelectDeleted.toString(), deletedTableName, sbWhere.toString());
	        union = new StatementBuilder();
	        union.append(changedStatement.getStatement()).append(StatementBuilder._UNION_).append(deletedStatement.getStatement()).
	            append(StatementBuilder._ORDER_BY_).append("_mod_num");
		}

       	ReadQuery readQuery = new ReadQuery();
        try {
        	ResultSet rs;
        	if (includeDeleted) {
        		// The deleted half of the union reuses the WHERE text, so every parameter is
        		// needed once for each half: params (5, 9) become (5, 9, 5, 9).
        		List<Object> allParams = new ArrayList<Object>();
        		for (Object param : params) {
        			allParams.add(param);
        		}
        		for (Object param : params) {
        			allParams.add(param);
        		}
        		rs = readQuery.execute(session,
	        		union.toString(),
	        		allParams.toArray()
	        	);
        	} else {
        		rs = readQuery.execute(session, changedStatement.getStatement(), params);
        	}
            while (readQuery.next()) {
            	 SyncEvent.Type type = (rs.getLong(1) != 0) ? SyncEvent.Type.CHANGED : SyncEvent.Type.DELETED;
            	 long modNum = rs.getLong(2);
            	 long id = rs.getLong(3);
            	 // getObject is checked first because getLong turns SQL NULL into 0; this way a
            	 // null flags value stays null.
            	 Long flags = (rs.getObject(4) == null) ? null : rs.getLong(4);
            	 SyncEvent.Record syncEvent = new SyncEvent.Record(type, modNum, id, flags);
				 list.add(syncEvent);
            }
       	} catch (SQLException e) {
       		// A missing deleted table retries on the live table alone. A missing live table
       		// returns the events collected so far, and any other failure is wrapped in
       		// ActiveRecordException.
       		if (includeDeleted && SqliteAccess.isNoSuchTableSQLException(e, deletedTable)) {
       			return getEvents(session, classInfo, false, where, params);
       		} else if (SqliteAccess.isNoSuchTableSQLException(e, activeRecordTable)) {
       			return list;
       		} else {
       			throw new ActiveRecordException(e);
       		}
		} finally {
		    Query.closeQuery(readQuery);
		}
		return list;
	}

	static boolean readField(Database database, Class<? extends ActiveRecordBase> arClass, SyncEvent syncEvent,
			Attribute attribute) throws ActiveRecordException {
		return readFields(database, arClass, syncEvent,
				Util.asList(attribute));
	}

	static boolean readField(Class<? extends ActiveRecordBase> arClass, SyncEvent syncEvent,
			Attribute attribute) throws ActiveRecordException {
		return readFields(arClass, syncEvent, Util.asList(attribute));
	}

	/**
	 * A CHANGED event reads the attributes from the live row and a DELETED event from the deleted
	 * table, both matched by id; any other type reads nothing and returns false.
	 */
	static boolean readFields(Database database, Class<? extends ActiveRecordBase> arClass, SyncEvent syncEvent,
			List<Attribute> attributes) throws ActiveRecordException {
		ClassInfo classInfo = ClassInfo.getClassInfo(arClass);
		if (syncEvent.getType() == SyncEvent.Type.CHANGED) {
			return classInfo.getTable().
					read(database, attributes, StatementBuilder.ID_EQUALS_PARAM, syncEvent.getId());
		} else if (syncEvent.getType() == SyncEvent.Type.DELETED) {
			return classInfo.getTable().getDeletedTable().
					read(database, attributes, StatementBuilder.ID_EQUALS_PARAM, syncEvent.getId());
		} else {
			return false;
		}
	}

	static boolean readFields(Class<? extends ActiveRecordBase> arClass, SyncEvent syncEvent,
			List<Attribute> attributes) throws ActiveRecordException {
        Database database = Database.getDatabase();
		return readFields(database, arClass, syncEvent, attributes);
	}

    public static List<SyncEvent.Record> getEvents(Class<? extends ActiveRecordBase> arClass, long lastSyncModNum, long newModNum)
            throws ActiveRecordException {

        Database database = Database.getDatabase();
        return getEvents(database, arClass, lastSyncModNum, newModNum);
    }

    /**
     * A class with no stored info, or whose info reports it does not exist, yields an empty list.
     * Otherwise events come from the class's commonClassInfo with deleted rows included.
     */
    static List<SyncEvent.Record> getEvents(Database database, Class<? extends ActiveRecordBase> arClass, long lastSyncModNum,
                                            long newModNum)
            throws ActiveRecordException {
        Session s = database.getSession();
        try {
            DatabaseClassInfo info = DatabaseClassInfo.get(s, arClass);
            if(info == null || !info.exists()) {
                return new ArrayList<SyncEvent.Record>();
            }
            return getEvents(s, info.commonClassInfo, true, lastSyncModNum, newModNum);
        } finally {
            Session.release(s);
        }
    }

	/**
	 * Deleted rows are always included, so where and its params are applied to both the live and
	 * the deleted table.
	 */
	static List<SyncEvent.Record> findEvents(Database database, Class<? extends ActiveRecordBase> arClass,
			String where, Object... params) 
	        throws ActiveRecordException {
        Session s = database.getSession();
        try {
            return getEvents(s, ClassInfo.getClassInfo(arClass), true, where, params);
        } finally {
        	Session.release(s);
        }
	}

	static List<SyncEvent.Record> findEvents(Class<? extends ActiveRecordBase> arClass,
			String where, Object... params) 
	        throws ActiveRecordException {
        Database database = Database.getDatabase();
		return findEvents(database, arClass, where, params);
	}

	/**
	 * A missing live table yields an empty list without running a query. The deleted table's name
	 * is derived from the live table's name.
	 */
	public static List<SyncEvent.Join> getJoinEvents(Class<? extends ActiveRecordBase> arClass, Table table,
			long lastModNum, long newModNum) throws ActiveRecordException {
        Database database = Database.getDatabase();
        Session s = database.getSession();
        try {
        	if (!table.exists(s))
        		return new ArrayList<SyncEvent.Join>();
            return getJoinEvents(s, arClass, table.getName(), DeletedTable.getName(table.getName()),
            		lastModNum, newModNum);
        } finally {
        	Session.release(s);
        }
	}

	/**
	 * Uses the number cached on the database when there is one; otherwise it takes the next number
	 * from ModificationNumber inside its own transaction. Either way it returns one less, so 42
	 * gives 41.
	 */
	static long getModificationNumber(Database database) throws ActiveRecordException {
		Long modificationNumber = database.getModificationNumber();
		if (modificationNumber == null) {
			Session s = database.getSession();
			try {
				DatabaseTransaction t = DatabaseTransaction.beginTransaction(s);
				try {
					modificationNumber = ModificationNumber.getNext(s);
					DatabaseTransaction.commit(t);
				} finally {
					// Placed in finally so that a failure in getNext or commit still reaches the
					// rollback call.
					DatabaseTransaction.rollback(t);
				}
			} finally {
				Session.release(s);
			}
		}
		return modificationNumber-1;
	}

    /**
     * Deletes the current database, then resolves restoreDatabasePath against the directory that
     * holds the database file and moves that file to the database's path.
     */
    public static void completeRestore(Database database, String restoreDatabasePath) throws ActiveRecordException
    {
    	database.delete();
		File dest = new File(database.getPath());
    	File file = new File(dest.getParentFile(), restoreDatabasePath);
    	if (!file.renameTo(dest))
    			// the restored file could not replace the original, so use it directly
    			DatabaseManager.setDefault(Database.getDatabase(file.getPath()));
    }
}
