/*
 * Moves the stored data of one record class from the version and schema saved in the database to
 * the class's current ones. execute compares version numbers. On a mismatch it either purges the
 * class's stored data or calls a static handleMigration(Migration) method declared on the class,
 * then stores the new schema and version. The schema-based helpers add new columns, and purge when
 * a change cannot be handled. Classes migrated by a handler are recorded in a static map until
 * resetMigratedClasses turns recording off.
 */
package com.belraria.oasis.activerecord;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Migration<T extends ActiveRecordBase>
{
    ActiveClassRef<T> classRef;
    /**
     * Version read from the database by execute, so a handleMigration method can see the version
     * it is migrating from.
     */
    long oldVersion;
    
    Migration(ActiveClassRef<T> classRef)
    {
        this.classRef = classRef;
    }

    public ClassRef<T> getClassRef()
    {
        return classRef;
    }

    static <V extends ActiveRecordBase> Migration<V> create(ActiveClassRef<V> classRef)
    {
        return new Migration<V>(classRef);
    }

    public Database getDatabase()
    {
        return classRef.getDatabase();
    }

    public long getOldVersion()
    {
        return oldVersion;
    }
    
    /**
     * Values stay at -1 until execute fills them in for a migrated class.
     */
    public static class ClassVersion 
    {
        public long oldVersion = -1;
        public long newVersion = -1;
    }
    
    /**
     * Shared by all migrations. Set to null by resetMigratedClasses, after which execute no longer
     * records anything.
     */
    static HashMap<Class<? extends ActiveRecordBase>, ClassVersion> migratedClasses = new HashMap<Class<? extends ActiveRecordBase>, ClassVersion>();
    
    /**
     * Deletes every row, drops the class's table, and deletes the class objects for each class id
     * returned by getAllChildren for the base class, all in one transaction.
     */
    void purgeExisting(Session session) throws ActiveRecordException
    {
        DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
        try {
            Table table = classRef.getInfo().getTable();
            table.doDeleteWhere(session, null);
            table.drop(session);
    
            long baseClassId = classRef.checkDatabaseInfo().base.baseClassInfo.id;
            ClassTreeTable classTreeTable = ClassTreeTable.getTable();

            List<Long> classes = classTreeTable.getAllChildren(session, baseClassId);
            for (Long classId : classes) {
                ClassObjectTable.getTable().delete(session, classId);
            }

            // The cached class info on the database and on the transaction is cleared, and the
            // base id is reset to 0, so the next access rebuilds the class records instead of
            // using the purged ones.
            session.getDatabase().classInfo = null;
            session.transaction.classInfo = null;
            classRef.checkDatabaseInfo().base.baseClassInfo.id = 0;
            DatabaseTransaction.commit(transaction);
        }
        finally {
            DatabaseTransaction.end(transaction);
        }
    }
    
    /**
     * Add columns to the database table without asserting if the data are still compatible.
     */
    public void automaticAddColumns() throws ActiveRecordException
    {
        Session session = getDatabase().getSession();
        try {
            addColumns(session);
        }
        finally {
            Session.release(session);
        }
    }
    
    /**
     * Only adds columns present in the current schema but absent from the stored one. Removed or
     * retyped columns are left alone.
     */
    private void addColumns(Session session) throws ActiveRecordException
    {
        ClassInfo classInfo = classRef.getInfo();
        if (classInfo == null) {
            return;
        }
        String newSchema = Serialization.classSchemaToJson(classInfo);
        String oldSchema = classRef.getDatabaseInfo(session).schema;
        // The serialized schemas are compared as whole strings, so any difference in the text
        // counts as a change.
        if (oldSchema.equals(newSchema)) {
            // no schema changes
            return;
        }

        Column.Map newMap = new Column.Map();
        List<? extends Column> newColumns = classRef.getInfo().getClassColumns();
        if (newColumns != null) {
            for (Column column : newColumns) {
                // Association fields do not get table columns, so they are left out of the
                // comparison.
                if (!Association.To.class.isAssignableFrom(column.getType())) {
                    newMap.put(column);
                }
            }
        }
        
        Column.Map oldMap = Column.createMap(Serialization.jsonToClassColumns(oldSchema));
        List<Column> columnsToAdd = new ArrayList<Column>();
        for (Column column : newMap.values()) {
            Column oldColumn = oldMap.get(column.getName());
            if (oldColumn == null) {
                ActiveRecordException.info(classRef.arClass.getName() + ": field '" + column.getName() + "' has been added. Let's try to add it. If it fails, please delete your database");
                columnsToAdd.add(column);
            }
        }

        try {
            // The stored schema is updated even when no column was added, so the next call sees no
            // change.
            if (columnsToAdd.size() > 0) {
                try {
                    ActiveRecordTable table = (ActiveRecordTable)classRef.getInfo().getTable();
                    table.addColumns(session, columnsToAdd);
                }
                catch (SQLException ex) {
                    throw new ActiveRecordException(ex);
                }
            }

            try {
                Attribute schemaAttribute = new Attribute(DynamicColumn.classSchema, newSchema);
                ClassTable.getTable().update(session, classRef.getDatabaseInfo(session).getId(), schemaAttribute);
            }
            catch (SQLException ex) {
                throw new ActiveRecordException(ex);
            }
        }
        catch (ActiveRecordException ex) {
            // A failure either to add columns or to store the schema is logged, and the class's
            // data is then purged instead of thrown back to the caller.
            ActiveRecordException.info(ex.getMessage() + " - Fail to move from schema " + oldSchema + " to " + newSchema + ". Sorry let's erase everything");
            purgeExisting(session);
        }
    }

    /**
     * Like addColumns, but it first purges and returns if any stored column was removed or changed
     * type. Only after that check does it add the new columns.
     */
    private void automatic(Session session) throws ActiveRecordException
    {
        ClassInfo classInfo = classRef.getInfo();
        if (classInfo == null) {
            return;
        }
        String newSchema = Serialization.classSchemaToJson(classInfo);
        String oldSchema = classRef.getDatabaseInfo(session).schema;
        if (oldSchema.equals(newSchema)) {
            // no schema changes
            return;
        }

        Column.Map newMap = new Column.Map();
        List<? extends Column> newColumns = classRef.getInfo().getClassColumns();
        if (newColumns != null) {
            for (Column column : newColumns) {
                if (!Association.To.class.isAssignableFrom(column.getType())) {
                    newMap.put(column);
                }
            }
        }
        
        Column.Map oldMap = Column.createMap(Serialization.jsonToClassColumns(oldSchema));
        List<Column> columnsToAdd = new ArrayList<Column>();
        for (Column column : oldMap.values()) {
            Column newColumn = newMap.get(column.getName());
            if (newColumn == null) {
                ActiveRecordException.info(classRef.arClass.getName() + ": field '" + column.getName() + "' has been removed. We don't support that yet so sorry but for now let's erase everything!");
                purgeExisting(session);
                return;
            }
            
            // Types are compared as Class references, so any difference in a column's declared
            // type counts as a change.
            if (newColumn.getType() != column.getType()) {
                ActiveRecordException.info(classRef.arClass.getName() + ": field '" + column.getName() + "' type has changed from " + column.getType().getName() + " to " + newColumn.getType() + ". We don't support that yet so sorry but for now let's erase everything!");
                purgeExisting(session);
                return;
            }
        }
        
        for (Column column : newMap.values()) {
            Column oldColumn = oldMap.get(column.getName());
            if (oldColumn == null) {
                ActiveRecordException.info(classRef.arClass.getName() + ": field '" + column.getName() + "' has been added. Let's try to add it. If it fails, please delete your database");
                columnsToAdd.add(column);
            }
        }

        try {
            if (columnsToAdd.size() > 0) {
                try {
                    ActiveRecordTable table = (ActiveRecordTable)classRef.getInfo().getTable();
                    table.addColumns(session, columnsToAdd);
                }
                catch (SQLException ex) {
                    throw new ActiveRecordException(ex);
                }
            }

            try {
                Attribute schemaAttribute = new Attribute(DynamicColumn.classSchema, newSchema);
                ClassTable.getTable().update(session, classRef.getDatabaseInfo(session).getId(), schemaAttribute);
            }
            catch (SQLException ex) {
                throw new ActiveRecordException(ex);
            }
        }
        catch (ActiveRecordException ex) {
            ActiveRecordException.info(ex.getMessage() + " - Fail to move from schema " + oldSchema + " to " + newSchema + ". Sorry let's erase everything");
            purgeExisting(session);
        }
    }

    /**
     * Purge all the records of the database which relate to this class.
     */
    public void purge() throws ActiveRecordException
    {
        // Runs purgeExisting on a session from this class's database and always releases the
        // session.
        Session session = getDatabase().getSession();
        try {
            purgeExisting(session);
        }
        finally {
            Session.release(session);
        }
    }
    
    void execute(Session session) throws ActiveRecordException
    {
        // The class's current version comes from its serialVersionUID, which execute compares with
        // the version stored in the database.
        long newVersion = ClassInfo.getSerialVersionUID(classRef.arClass);

        oldVersion = classRef.getDatabaseInfo(session).version;

        Method handleMigrationMethod = null;
        try {
            // Only a method declared directly on the class is found. Inherited ones are not, so a
            // subclass needs its own handleMigration.
            handleMigrationMethod = classRef.arClass.getDeclaredMethod("handleMigration", Migration.class);
        }
        catch (java.lang.SecurityException ex) {
            throw new ActiveRecordException(ex);
        }
        catch (NoSuchMethodException ex) {
        }
        catch (IllegalArgumentException ex) {
            throw new ActiveRecordException(ex);
        }

        // Equal versions skip migration entirely, even when the schema differs.
        if (newVersion != oldVersion) {
            if (handleMigrationMethod == null) {
                // no migration method, let's play it safe and purge everything
                ActiveRecordException.info(classRef.arClass.getName() + " version update from " + oldVersion + " to " + newVersion + ". Sorry but for now let's erase everything!");
                purgeExisting(session);
            }
            else {
                try {
                    ActiveRecordException.log("attempting migration on " + classRef.arClass.getName() + " from version " + oldVersion + " to version " + newVersion);
                    // Invoked with a null target, so handleMigration must be static and take this
                    // Migration as its only argument.
                    handleMigrationMethod.invoke(null, this);
                }
                catch (InvocationTargetException ex) {
                    throw new ActiveRecordException(ex);
                }
                catch (IllegalAccessException ex) {
                    throw new ActiveRecordException(ex);
                }
                // After the handler runs, the cached database class info and the class table row
                // are both set to the current schema and version, so the same migration will not
                // run again.
                ClassInfo classInfo = classRef.getInfo();
                DatabaseClassInfo dbClassInfo = classRef.getDatabaseInfo(session);
                dbClassInfo.schema = Serialization.classSchemaToJson(classInfo);
                dbClassInfo.version = newVersion;
                
                try {
                    Attribute schemaAttribute = new Attribute(DynamicColumn.classSchema, dbClassInfo.schema);
                    Attribute versionAttribute = new Attribute(ClassTable.versionColumn, Long.valueOf(newVersion));
                    ClassTable.getTable().update(session, dbClassInfo.getId(), schemaAttribute, versionAttribute);
                }
                catch (SQLException ex) {
                    throw new ActiveRecordException(ex);
                }

                ClassVersion c = new ClassVersion();
                c.oldVersion = oldVersion;
                c.newVersion = newVersion;
                // Recording stops once resetMigratedClasses has set the map to null.
                if (migratedClasses != null) {
                    migratedClasses.put(classRef.arClass, c);
                }
            }
        }
    }

    /**
     * Return the classes migrated with a migration method, with their old and new versions.
     * Each time a class is migrated, it is added to this map.
     * @return the HashMap of migrated classes.
     */
    public static HashMap<Class<? extends ActiveRecordBase>, ClassVersion> getMigratedClasses()
    {
        // Returns the live map rather than a copy, or null after resetMigratedClasses.
        return migratedClasses;
    }

    /**
     * Reset the list of the migrated classes and stop collecting new migrated classes.
     */
    public static void resetMigratedClasses()
    {
        // Setting the map to null both empties it and makes execute stop adding entries.
        migratedClasses = null; 
    }
}
