package com.belraria.oasis.activerecord;

import java.sql.SQLException;

/**
 * The Deleted table is a shadow table to the plain table, holding its
 * deleted records.
 */
public class DeletedTable extends SyncableTable
{
    /**
     * The table name suffix for the deleted tables corresponding to
     * plain, synchronized tables.
     */
    static final String TABLE_NAME_SUFFIX = "_sync_delete";

    /**
     * Constructor
     *
     * @param name The name of the deleted table.
     *
     * @see com.belraria.oasis.activerecord.SyncableTable#SyncableTable(String)
     */
    DeletedTable(String name)
    {
        super(name);
    }

    /**
     * For a given database table, return the name of the corresponding
     * deleted table.
     *
     * @param tableName The name of the database table to get the deleted
     * table name for.
     *
     * @return The name of the corresponding deleted table.
     */
    static String getName(String tableName)
    {
        // For example, "notes" becomes "notes_sync_delete".
        StringBuilder sb = new StringBuilder(256); // arbitrary length
        sb.append(tableName).append(TABLE_NAME_SUFFIX);
        return sb.toString();
    }

    /**
     * For a given ActiveRecord class, return the name of the
     * corresponding deleted table.
     *
     * @param classInfo The class information for the ActiveRecord class
     * to get the deleted table name for.
     *
     * @return The name of the corresponding deleted table.
     */
    static String getName(ClassInfo classInfo)
    {
        return getName(classInfo.getTableName());
    }

    /**
     * Purge records from the table.
     *
     * @param session A handle to the database session.
     * @param modificationNumber The highest modification number to purge.
     *
     * @throws ActiveRecordException if there is an error deleting the
     * appropriate records.
     */
    int purge(Session session, long modificationNumber)
    throws ActiveRecordException
    {
        // Returns the count of deleted rows, or 0 when the table was gone.
        int result = 0;
        DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
        try {
            SqlBuilder sb = new SqlBuilder(1, session);
            sb.append("_mod_num").append(" <= ?");
            // Removes every row up to and including the given modification number, for all
            // classes.
            result = delete(session, sb.toString(), modificationNumber);
            DatabaseTransaction.commit(transaction); // the table may no longer exist now
        }
        catch (SQLException e) {
            // SQL errors are swallowed when the table has been dropped, since there is nothing
            // left to purge.
            if ( exists(session) )
                throw new ActiveRecordException(e);
        }
        finally {
            // Rolls back only when the commit was not reached.
            DatabaseTransaction.end(transaction);
        }
        return result;
    }
}
