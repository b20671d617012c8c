package com.belraria.oasis.activerecord;

import java.sql.SQLException;

/**
 * Deleted entries in an object table are maintained in a different table
 * parallel to the master table.  This allows regular queries to
 * remain the same when the table has deleted records.
 *
 * Thusly, there are different columns for this type of table.
 *
 */
public class DeletedRecordTable extends DeletedTable
{
    DeletedRecordTable(String name)
    {
        super(name);
    }

    /**
     * Adds the id column, the inherited columns and the flags column.
     */
    @Override
    void addColumns()
    {
        // Id comes first, then inherited columns, then flags; this order fixes the column layout.
        addColumn(DynamicColumn.idPrimaryKey);
        super.addColumns();
        addColumn(DynamicColumn.flags);
    }

    /**
     * Purge records from the table.
     *
     * @param session A handle to the database session.
     * @param arClass The class of the objects to purge.
     * @param modificationNumber The highest modification number to purge.
     *
     * @throws ActiveRecordException if there is an error deleting the
     * appropriate records.
     */
    int purge(Session session, Class<? extends ActiveRecordBase> arClass, long modificationNumber)
    throws ActiveRecordException
    {
        int result = 0;
        // Null when the session already has a transaction; commit and end then leave it to the
        // caller.
        DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
        try {
            // Construct the DELETE statement.
            SqlBuilder sb = new SqlBuilder(1, session);
            sb.append("_mod_num").append(" <= ?");
            // We can only purge records of the appropriate classes. Make sure
            // to only purge the prefixed Ids of our class.
            sb.append(" AND ").append("id").append(" >> 40");
            sb.appendInClass(arClass);
            result = delete(session, sb.toString(), modificationNumber);
            DatabaseTransaction.commit(transaction); // the table may no longer exist now
        }
        catch (SQLException e) {
            // A failure on a table that no longer exists is ignored and the method returns 0.
            if ( exists(session) )
                throw new ActiveRecordException(e);
        }
        finally {
            // Rolls back if commit was not reached; after a commit it does nothing.
            DatabaseTransaction.end(transaction);
        }

        return result;
    }
}
