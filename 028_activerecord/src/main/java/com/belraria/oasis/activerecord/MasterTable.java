/*
 * Keeps a single system table named "_Master" whose rows map a table name to an id and a
 * modification number. getId looks up a name and returns null when there is no row or no table
 * yet. add inserts a name and, if a row with that name already exists, returns that row's id
 * instead. Both update methods, by name or by id, stamp the row with the next modification number
 * inside a transaction. remove deletes a row by id.
 */
package com.belraria.oasis.activerecord;

import java.sql.SQLException;

public class MasterTable extends SystemTable
{
    final static String TABLE_NAME = "_Master";
    /**
     * Shared instance, created on first use by getTable.
     */
    static MasterTable table;
    
    MasterTable()
    {
        super(TABLE_NAME);
    }
    
    @Override
    void addColumns()
    {
        super.addColumns();
        addColumn(DynamicColumn.uniqueName);
    }
    
    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public synchronized static MasterTable getTable()
    {
        if (table == null) {
            table = new MasterTable();
        }
        return table;
    }
    
    Long getId(Session session, String tableName) throws ActiveRecordException
    {
        // name = ?
        Attribute id = new Attribute(DynamicColumn.idPrimaryKey);
        StatementBuilder sbWhere = new StatementBuilder();
        sbWhere.append(DynamicColumn.name).append(" = ?");
        try {
            // The id attribute is filled in by read when a row matches the name given as the query
            // argument.
            if (read(session, Util.asList(id), sbWhere.toString(), tableName)) {
                return (Long )id.getValue();
            }
            return null;
        }
        catch (SQLException ex) {
            // A missing table is treated the same as a missing name, so lookups work before the
            // table has been created.
            if (SqliteAccess.isNoSuchTableSQLException(ex, this)) {
                return null;
            }
            throw new ActiveRecordException(ex);
        }
    }
    
    Long add(Session session, String tableName) throws ActiveRecordException
    {
        Long id = null;
        DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
        try {
            Attribute nameAttr = new Attribute(DynamicColumn.name, tableName);
            // The row gets a fresh modification number at insert time, taken on the same session
            // and so within the same transaction.
            Attribute modNum = new Attribute(DynamicColumn.modificationNumber, ModificationNumber.getNext(session));
            try {
                insertSql(session, nameAttr, modNum);
            }
            catch (SQLException ex) {
                // A unique violation on name means the table is already registered, so its
                // existing id is returned. The transaction then ends in the finally block without
                // a commit.
                if (SqliteAccess.isUniqueConstraintException(ex, DynamicColumn.name)) {
                    return getId(session, tableName);
                }
                throw new ActiveRecordException(ex);
            }
            id = getLastInsertRowId(session);
            
            DatabaseTransaction.commit(transaction);
        }
        finally {
            DatabaseTransaction.end(transaction);
        }
        return id;
    }
    
    int update(Session session, String name) throws ActiveRecordException
    {
        DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
        int count;
        try {
            Attribute modNum = new Attribute(DynamicColumn.modificationNumber, ModificationNumber.getNext(session));
            try {
                // Returns the number of rows matched by name, so 0 means no such name exists.
                count = update(session, modNum, "name = ?", name);
            }
            catch (SQLException ex) {
                throw new ActiveRecordException(ex);
            }
            DatabaseTransaction.commit(transaction);
        }
        finally {
            DatabaseTransaction.end(transaction);
        }
        return count;
    }
    
    int update(Session session, long tableId) throws ActiveRecordException
    {
        DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
        int count;
        try {
            Attribute modNum = new Attribute(DynamicColumn.modificationNumber, ModificationNumber.getNext(session));
            try {
                // Same as the name-based update, but the row is selected by its id.
                count = update(session, tableId, modNum);
            }
            catch (SQLException ex) {
                throw new ActiveRecordException(ex);
            }
            DatabaseTransaction.commit(transaction);
        }
        finally {
            DatabaseTransaction.end(transaction);
        }
        return count;
    }
    
    int remove(Session session, long tableId) throws ActiveRecordException
    {
        return doDeleteById(session, tableId);
    }
    
    @Override
    void afterCreate(Session session) throws ActiveRecordException
    {
        super.afterCreate(session);
    }
}
