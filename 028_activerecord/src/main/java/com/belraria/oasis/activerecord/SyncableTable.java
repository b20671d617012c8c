package com.belraria.oasis.activerecord;

import java.sql.SQLException;

/**
 * Base class for tables whose rows carry a modification number and whose deletions are recorded.
 * Each table gets a companion deleted-rows table and a BEFORE DELETE trigger that copies the old
 * id and the current modification number into it. trackChanges(true) creates the companion table
 * and the trigger when the trigger is missing, and trackChanges(false) drops the trigger. The
 * companion table object is built lazily, once per instance. afterDrop removes the trigger and the
 * table's sync status rows.
 */
public abstract class SyncableTable extends BaseTable {
    
    DeletedTable deletedTable;
    
    String getDeletedTableName() {
        return DeletedTable.getName(getName());
    }
    
    String getDeleteTriggerName() {
        return getDeleteTriggerName(getName());
    }
    
    /**
     * Static so it can be used with just a name: "items" gives "items_sync_delete_trg".
     */
    static String getDeleteTriggerName(String tableName) {
        StringBuilder builder = new StringBuilder(256);
        builder.append(tableName).
            append("_sync_delete").
            append("_trg");

        return builder.toString();
    }
    
    /**
     * Synchronized so that concurrent callers share one companion object. Its id primary key
     * receives OLD.id from the trigger.
     */
    synchronized DeletedTable getDeletedTable() {
        if (deletedTable == null) {
            deletedTable = new DeletedTable(getDeletedTableName());
            deletedTable.addColumn(DynamicColumn.idPrimaryKey);
        }
        
        return deletedTable;
    }
    
    SyncableTable(String name) {
        super(name);
    }
    
    String getDeletedTriggerName() {
        return getDeletedTable().getName() + "_trg";
    }
    
    Trigger getDeletedTrigger() {
        return new Trigger(getDeletedTriggerName());
    }
    
    /**
     * The modification number column is added before the base class columns.
     */
    @Override
    void addColumns() {
        addColumn(DynamicColumn.modificationNumber);
        super.addColumns();
    }
    
    @Override
    void afterCreate(Session session) throws ActiveRecordException {
        super.afterCreate(session);
    }
    
    @Override
    void afterUpdate(Session session) throws ActiveRecordException {
        super.afterUpdate(session);
    }
    
    /**
     * Runs after the table is dropped. It drops the trigger, calls create on the companion table,
     * deletes the status rows of every service for this table id, and then runs the base class
     * handling.
     */
    @Override
    void afterDrop(Session session, Long tableId) throws ActiveRecordException {
        Trigger trigger = getDeletedTrigger();
        trigger.drop(session);
        getDeletedTable().create(session);

        // remove table from the status table
        SyncService.getStatusTable().clearByTable(session, tableId);

        super.afterDrop(session, tableId);
    }

    /**
     * Wraps SQLException from creation in ActiveRecordException. The commit happens only after
     * creation succeeds, and end always runs.
     */
    @Override
    void create(Session session) throws ActiveRecordException {
        
        DatabaseTransaction trx = DatabaseTransaction.beginTransaction(session);
        
        try {
            try {
                create(session, getColumns());
            } catch (SQLException e) {
                throw new ActiveRecordException(e);
            }
            
            DatabaseTransaction.commit(trx);
        } finally {
            DatabaseTransaction.end(trx);
        }
    }
    
    /**
     * Turning tracking on does nothing when the trigger already exists.
     */
    void trackChanges(Session session, boolean on) throws ActiveRecordException {
        
        String trgName = getDeleteTriggerName();

        if (on) {
            
            DatabaseTransaction trx = DatabaseTransaction.beginTransaction(session);
            
            try {
                if (!Trigger.exists(session, trgName)) {
                    
                    getDeletedTable().create(session);

                    StringBuilder builder = new StringBuilder();
                    
                    // Produces "CREATE TRIGGER <deleted>_trg BEFORE DELETE ON <table> BEGIN INSERT
                    // INTO <deleted> (id, _mod_num) VALUES (OLD.id, (<read>)); END". Each deleted
                    // row thus leaves its id stamped with the modification number current at
                    // delete time.
                    builder.append("CREATE TRIGGER ").
                        append(deletedTable.getName()).
                        append("_trg").
                        append(" BEFORE DELETE ON ").
                        append(getName()).
                        append(" BEGIN ").
                        append("INSERT INTO ").
                        append(deletedTable.getName()).
                        append(" (").
                        append("id").
                        append(", ").
                        append("_mod_num").
                        append(')').
                        append(" VALUES ").
                        append('(').
                        append("OLD.").
                        append("id").
                        append(", ").
                        append('(').
                        append(ModificationNumber.getReadStatement(session)).
                        append(')').
                        append(')').
                        append(';').
                        append(" END");
    
                    try {
                        WriteQuery.execute(session, builder.toString());
                    } catch (SQLException e) {
                        // When the trigger exists after the failure, the error is ignored and the
                        // transaction still commits.
                        if (!Trigger.exists(session, trgName)) {
                            throw new ActiveRecordException(e);
                        }
                    }
                }
                
                DatabaseTransaction.commit(trx);
            } finally {
                DatabaseTransaction.end(trx);
            }
        } else if (Trigger.exists(session, trgName)) {

            DatabaseTransaction trx = DatabaseTransaction.beginTransaction(session);
            
            try {
                Trigger.deleteIfExists(session, trgName);
                DatabaseTransaction.commit(trx);
            } finally {
                DatabaseTransaction.end(trx);
            }
        }
    }
}
