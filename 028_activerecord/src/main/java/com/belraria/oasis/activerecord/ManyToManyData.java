/*
 * Keeps one side of a many-to-many link and reads or changes it through a join table whose columns
 * are has_id and belongs_id. While the owning parent is unsaved, links sit in the in-memory
 * newAssociates list. Once the parent is saved, reads go through getAllSql and changes write or
 * delete join rows. Linked objects that are both unsaved are recorded on both sides: each side's
 * getPairedData returns the other side's data, and save(Session) later turns pending entries into
 * join rows. Subclasses choose the side through isLeftSide and supply getPairedData.
 */
package com.belraria.oasis.activerecord;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

abstract class ManyToManyData extends Association.Data
{
    /**
     * Associates queued while a record is unsaved. Null stands for empty: removeNewAssociate sets
     * it back to null when the last entry goes, and save and clear reset it to null.
     */
    List<ActiveRecordBase> newAssociates;
    
    /**
     * For an unsaved parent the result comes from the pending list, because no join rows can exist
     * yet. Otherwise it is one query through findAll.
     */
    List<ActiveRecordBase> getAll() throws ActiveRecordException
    {
        if (getParent().isNewRecord()) {
            return Util.dupNonNullList(newAssociates);
        }
        return findAll();
    }

    /**
     * For an unsaved parent, offset and limit are ignored and the whole pending list is returned.
     */
    List<ActiveRecordBase> getAllIncremental(int offset, int limit) throws ActiveRecordException
    {
        if (getParent().isNewRecord()) {
            return Util.dupNonNullList(newAssociates);
        }
        return findAllIncremental(offset, limit);
    }

    SqlFind<ActiveRecordBase> getAllSql() throws ActiveRecordException
    {
        return getAllSql(getRelationship().getChildClassRef(getParent().getDatabase()));
    }

    /**
     * Builds a query for the child rows joined to this parent. The caller can still add offset,
     * limit or count to it.
     */
    SqlFind<ActiveRecordBase> getAllSql(ClassRefBase classRef) throws ActiveRecordException
    {
        // Check database. In general, it should be not null.
        if (classRef.checkDatabase() == null) {
            // Falls back to the parent's database so the view name below is resolved against the
            // same database.
            classRef.setDatabase(getParent().getDatabase());
        }

        String parentId;
        String childId;
        // On the left side the parent's id sits in has_id and the child's in belongs_id; the right
        // side swaps them. For example, a left-side parent with id 7 yields "... ON _main.id =
        // _join.belongs_id WHERE has_id = 7".
        if (isLeftSide()) {
            parentId = "has_id";
            childId = "belongs_id";
        }
        else {
            parentId = "belongs_id";
            childId = "has_id";
        }

        // Build the sql statement:
        // SELECT _main.*
        // FROM <view> AS _main
        // INNER JOIN <join table> AS _join
        // ON _main.id = _join.<childId>
        // WHERE <parentId> = <parent id>
        StringBuilder sbFrom = new StringBuilder(256);
        sbFrom.append(classRef.getInfo().getViewName()).append(" AS _main")
                .append(" INNER JOIN ").append(info.getJoinTable().getName()).append(" AS _join")
                .append(" ON _main.id = _join.").append(childId);
        SqlStatement inner = new SqlStatement.SelectFromWhere("_main.*", sbFrom.toString(),
                StatementBuilder.fieldEqualValue(parentId, getParent().getId()));
        // The join select is wrapped as the FROM source of a record query on the child class. Rows
        // are then read as child records, and later offset, limit or count calls apply to the
        // joined set.
        AbstractStatement.SqlRecord<ActiveRecordBase> all = new AbstractStatement.SqlRecord<ActiveRecordBase>((ActiveClassRef )classRef, null);
        
        all.sqlStatement.from = inner.getStatementAsFrom();
        return all;
    }

    /**
     * Runs the join query with offset(index) and returns the first row, so the index follows the
     * query's row order. The session is released even when the query throws.
     */
    ActiveRecordBase find(int index) throws ActiveRecordException
    {
        ActiveRecordBase parent = getParent();
        Session session = parent.getSession();
        try {
            SqlFind<ActiveRecordBase> sql = getAllSql().offset(index);
            return ActiveRecord.findOne(session, sql);
        }
        finally {
            Session.release(session);
        }
    }

    /**
     * An unsaved parent has no rows to query, so the index is applied to the pending list, read
     * under this object's lock.
     */
    ActiveRecordBase get(int index) throws ActiveRecordException
    {
        ActiveRecordBase parent = getParent();
        if (parent.isNewRecord()) {
            synchronized (this) {
                return Util.getSafe(newAssociates, index);
            }
        }
        return find(index);
    }

    List<ActiveRecordBase> findAll() throws ActiveRecordException
    {
        ActiveRecordBase parent = getParent();
        Session session = parent.getSession();
        try {
            SqlFind<ActiveRecordBase> sql = getAllSql();
            return ActiveRecord.find(session, sql);
        }
        finally {
            Session.release(session);
        }
    }

    /**
     * An offset or limit of -1 turns off paging. For example, (0, 50) adds limit(0, 50), while
     * (-1, 50) reads every linked row.
     */
    List<ActiveRecordBase> findAllIncremental(int offset, int limit) throws ActiveRecordException
    {
        ActiveRecordBase parent = getParent();
        Session session = parent.getSession();
        try {
            SqlFind<ActiveRecordBase> sql = null;
            if (offset == -1 || limit == -1) {
                sql = getAllSql();
            }
            else {
                sql = getAllSql().limit(offset, limit);
            }
            return ActiveRecord.find(session, sql);
        }
        finally {
            Session.release(session);
        }
    }

    /**
     * Counts the joined rows with the same query that findAll uses, so the count matches what
     * findAll returns.
     */
    int countAll() throws ActiveRecordException
    {
        ActiveRecordBase parent = getParent();
        Session session = parent.getSession();
        try {
            SqlFind<ActiveRecordBase> sql = getAllSql();
            return ActiveRecord.count(session, sql);
        }
        finally {
            Session.release(session);
        }
    }

    /**
     * Inserts one join row inside its own transaction on the given session and queues an
     * ASSOCIATED event for each direction. Both records must already have ids.
     */
    protected void saveJoinItem(Session session, ActiveRecordBase associate)
            throws ActiveRecordException
    {
        DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
        try {
            // The join table always takes the left-side record first, whichever side this object
            // is.
            ActiveRecordBase left, right;
            if (isLeftSide()) {
                left = getParent();
                right = associate;
            }
            else {
                left = associate;
                right = getParent();
            }

            info.getJoinTable().insert(session, left, right);

            // Add notification
            session.getTransaction().addEvent(
                    new Event(session.getDatabase(), Event.Type.ASSOCIATED, left.getClass(), left.getId(),
                            right.getClass(), right.getId(), info.getName()));
            session.getTransaction().addEvent(
                    new Event(session.getDatabase(), Event.Type.ASSOCIATED, right.getClass(), right.getId(),
                            left.getClass(), left.getId(), info.getName()));

            DatabaseTransaction.commit(transaction);
        }
        finally {
            DatabaseTransaction.rollback(transaction);
        }
    }

    /**
     * Deletes the join row for the pair. The UNASSOCIATED events are queued only when at least one
     * row was actually deleted, so removing a missing link stays silent.
     */
    protected void deleteJoinItem(Session session, ActiveRecordBase associate)
            throws ActiveRecordException
    {
        DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
        try {
            ActiveRecordBase left, right;
            if (isLeftSide()) {
                left = getParent();
                right = associate;
            }
            else {
                left = associate;
                right = getParent();
            }

            Database database = session.getDatabase();

            if (info.getJoinTable().deleteOne(session, left.getId(), right.getId()) > 0) {
                // Add notification
                session.getTransaction().addEvent(
                        new Event(database, Event.Type.UNASSOCIATED, left.getClass(),
                                left.getId(), right.getClass(), right.getId(), info
                                        .getName()));
                
                session.getTransaction().addEvent(
                        new Event(database, Event.Type.UNASSOCIATED, right.getClass(),
                                right.getId(), left.getClass(), left.getId(), info
                                        .getName()));
            }

            DatabaseTransaction.commit(transaction);
        }
        finally {
            DatabaseTransaction.rollback(transaction);
        }
    }

    /**
     * Links an associate to this parent in one of four ways, depending on which of the two records
     * is still unsaved. pairedData may be null, in which case it is looked up from the associate.
     */
    void push(ActiveRecordBase associate, ManyToManyData pairedData) throws ActiveRecordException
    {
        ActiveRecordBase parent = getParent();

        if (parent.isNewRecord()) {
            addNewAssociate(associate);
            // The associate already has an id, so the parent is saved at once.
            if (!associate.isNewRecord()) {
                parent.save();
            }
            else {
                // Both records are unsaved. The parent is also queued on the associate's side, so
                // whichever record is saved first can write the join row.
                if (pairedData == null) {
                    pairedData = getPairedData(associate);
                }
                pairedData.addNewAssociate(parent);
            }
        }
        else {
            Session session = parent.getSession();
            try {
                DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
                try {
                    if (associate.isNewRecord()) {
                        if (pairedData == null) {
                            pairedData = getPairedData(associate);
                        }
                        // Without paired data, the associate is saved first so it has an id, and
                        // then the join row is inserted.
                        if (pairedData == null) {
                            associate.save(session);
                            saveJoinItem(session, associate);
                        }
                        else {
                            // With paired data, the parent is queued on the associate's side
                            // before the associate is saved, leaving the join row to that side's
                            // pending list.
                            pairedData.addNewAssociate(parent);
                            associate.save(session);
                        }
                    }
                    else {
                        saveJoinItem(session, associate);
                    }
                    DatabaseTransaction.commit(transaction);
                }
                finally {
                    DatabaseTransaction.end(transaction);
                }
            }
            finally {
                Session.release(session);
            }
        }
    }
    
    void remove(ActiveRecordBase associate) throws ActiveRecordException {
        remove(associate, null);
    }

    /**
     * A join row is deleted only when both records are saved. Any unsaved record instead loses the
     * other from its pending list.
     */
    void remove(ActiveRecordBase associate, ManyToManyData pairedData) throws ActiveRecordException
    {
        boolean needDeleteJoinItem = true;
        if (getParent().isNewRecord()) {
            needDeleteJoinItem = false;
            removeNewAssociate(associate);
        }

        if (associate.isNewRecord()) {
            needDeleteJoinItem = false;
            if (pairedData == null) {
                pairedData = getPairedData(associate);
            }
            // Unlike push, this does not check whether getPairedData returned null.
            pairedData.removeNewAssociate(getParent());
        }

        if (needDeleteJoinItem) {
            Session session = getParent().getSession();
            try {
                deleteJoinItem(session, associate);
            }
            finally {
                Session.release(session);
            }
        }
    }

    /**
     * Unlinks every associate. An unsaved parent drains its pending list; a saved parent deletes
     * join rows in batches inside one transaction.
     */
    void clear() throws ActiveRecordException
    {
        if (getParent().isNewRecord()) {
            if (newAssociates != null) {
                List<ActiveRecordBase> all = getAll();
                for (ActiveRecordBase associate : all) {
                    remove(associate);
                }
                newAssociates = null;
            }
        }
        else {
            Session session = getParent().getSession();
            try {
                DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
                try {
                    // Each query starts at offset 0, because the rows just unlinked drop out of
                    // the next result.
                    List<ActiveRecordBase> all = getAllIncremental(0, Session.DELETE_INCREMENT);
                    while (all != null && all.size() > 0) {
                        for (ActiveRecordBase associate : all) {
                            remove(associate);
                        }
                        // A full batch means more rows may remain, so the query runs again; a
                        // shorter batch was the last. With an increment of 100 and 250 links, the
                        // batches are 100, 100 and 50.
                        if (all.size() == Session.DELETE_INCREMENT) {
                            all = getAllIncremental(0, Session.DELETE_INCREMENT);
                        }
                        else {
                            all = null;
                        }
                    }

                    DatabaseTransaction.commit(transaction);
                }
                finally {
                    DatabaseTransaction.end(transaction);
                }
            }
            finally {
                Session.release(session);
            }
        }
    }

    /**
     * Creates an unsaved associate on the parent's database and links it without saving it.
     */
    ActiveRecordBase build(Class<ActiveRecordBase> activeRecordClass) throws ActiveRecordException
    {
        ActiveRecordBase associate = ActiveRecord.newInstance(activeRecordClass);
        associate.setDatabase(getParent().getDatabase());

        ActiveRecordBase parent = getParent();
        ManyToManyData pairedData = getPairedData(associate);
        // For an unsaved parent, push queues the link on both sides, because the associate is also
        // unsaved.
        if (parent.isNewRecord()) {
            push(associate, pairedData);
        }
        else {
            // For a saved parent, only the associate's side gets the parent queued, so the join
            // row waits for the associate to be saved.
            pairedData.addNewAssociate(getParent());
        }
        
        return associate;
    }

    void addNewAssociate(ActiveRecordBase associate)
    {
        if (newAssociates == null) {
            newAssociates = new ArrayList<ActiveRecordBase>();
        }

        // Duplicates are not checked; pushing the same object twice queues it twice.
        newAssociates.add(associate);
    }

    void removeNewAssociate(ActiveRecordBase associate)
    {
        if (newAssociates != null) {
            ActiveRecordBase foundAssociate = null;
            for (ActiveRecordBase newAssociate : newAssociates) {
                // Matching uses object identity, not equals, and only the first match is removed.
                if (associate == newAssociate) {
                    foundAssociate = newAssociate;
                    break;
                }
            }

            if (foundAssociate != null) {
                newAssociates.remove(foundAssociate);
                if (newAssociates.isEmpty()) {
                    newAssociates = null;
                }
            }
        }
    }

    /**
     * A non-null list can still be empty only if it is changed from outside these methods.
     */
    public boolean hasNewAssociate()
    {
        return newAssociates != null && !newAssociates.isEmpty();
    }

    abstract ManyToManyData getPairedData(ActiveRecordBase associate) throws ActiveRecordException;
    
    /**
     * Returns the ManyToManyData associated with the associate object on the belongs_to many side.
     * This may return null.
     */
    ManyToManyData getBelongsToManyData(ActiveRecordBase associate) throws ActiveRecordException
    {
        if (associate == null) {
            return null;
        }
        // The associate's field for the opposite side is read through the association info, and
        // its data object is returned from whichever association type the field holds.
        Field field = info.getRightField(associate);
        Association.To<ActiveRecordBase> to = Association.getBase(associate, field);
        if (to instanceof ManyToManyBase) {
            return ((ManyToManyBase )to).getData();
        }

        return ((ManyToMany )to).getData();
    }

    /**
     * Returns the ManyToManyData associated with the associate object on the has_many side.
     * This may return null.
     */
    ManyToManyData getHasManyData(ActiveRecordBase associate) throws ActiveRecordException
    {
        if (associate == null) {
            return null;
        }
        // The mirror of getBelongsToManyData: the left-side field is read from the associate.
        Field field = info.getLeftField(associate);
        Association.To<ActiveRecordBase> to = Association.getBase(associate, field);
        if (to instanceof ManyToManyBase) {
            return ((ManyToManyBase )to).getData();
        }

        return ((ManyToMany )to).getData();
    }
    
    abstract boolean isLeftSide();

    /**
     * Save all not saved associates that have been added (push).
     * This method will save the associate and create the join item.
     */
    void save(Session session) throws ActiveRecordException 
    {
        // Works in two passes. Associates that already have ids get their join row now. Unsaved
        // associates are collected and saved only after this list is cleared, so their saves see
        // this side as having no pending entries.
        if (hasNewAssociate()) {
            // copy the list, since this.newAssociates is reset before the new records are saved
            List<ActiveRecordBase> newAssociates = new ArrayList<ActiveRecordBase>();
            newAssociates.addAll(this.newAssociates);
            
            List<ActiveRecordBase> newRecordAssociates = null;
            for (ActiveRecordBase associate : newAssociates) {
                if (!associate.isNewRecord()) {
                    saveJoinItem(session, associate);

                    // the join item now exists, so drop the pending link on the paired side
                    ManyToManyData pairedData = getPairedData(associate);
                    // The paired list is null when nothing is pending, so it is checked before
                    // removing.
                    if (pairedData.newAssociates != null) {
                        pairedData.newAssociates.remove(getParent());
                    }
                }
                else {
                    // new records are saved after the loop
                    if (newRecordAssociates == null) {
                        newRecordAssociates = new ArrayList<ActiveRecordBase>();
                    }
                    newRecordAssociates.add(associate);
                }
            }
            this.newAssociates = null;
            
            // Each unsaved associate is saved on the same session. This relies on its own pending
            // list holding this parent to write the join row.
            if (newRecordAssociates != null) {
                for (ActiveRecordBase associate : newRecordAssociates) {
                    associate.save(session);
                }
            }
        }
    }
}
