package com.belraria.oasis.activerecord;

import java.sql.SQLException;

/**
 * Deleted table for a join table, holding the ids of removed joins.
 */
class DeletedJoinTable extends DeletedTable
{
    /**
     * @param name The name of the database table that contains
     * information to related two classes in a many-to-many
     * relationship.
     */
    public DeletedJoinTable(String name)
    {
        // Passes through the DeletedTable and SyncableTable constructors.
        super(name);
        // We add no regular columns to a join table. Instead, we only
        // have the join table columns.
        addColumn(DynamicColumn.idPrimaryKey);
        // Join-table layout: id key plus the left and right record ids.
        addColumn(DynamicColumn.leftId);
        addColumn(DynamicColumn.rightId);
    }

    /**
     * Purge records from the table.
     *
     * @param session A handle to the database session.
     * @param arClass The class of the objects to purge from the table.
     * @param modificationNumber The highest modification number to purge.
     *
     * @throws ActiveRecordException if there is an error deleting the
     * appropriate records.
     */
    int purge(Session session, Class<? extends ActiveRecordBase> arClass, long modificationNumber)
    throws ActiveRecordException
    {
        // Unlike DeletedRecordTable.purge, this runs in the caller's transaction and throws on any
        // SQL error.
        try {
            SqlBuilder sb = new SqlBuilder(1, session);
            sb.append("_mod_num").append(" <= ?");
            // Purge only specified class of records from join table.
            sb.append(" AND ").append("has_id").append(" >> 40");
            sb.appendInClass(arClass);
            return delete(session, sb.toString(), modificationNumber);
        }
        catch (SQLException e) {
            throw new ActiveRecordException(e);
        }
    }
}
