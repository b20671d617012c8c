/*
 * Manages a many-to-many link between a parent record and its associates, which is stored as rows
 * in a join table. Reads either build SQL through getData().getAllSql or go through executeAll,
 * which adds a join on the parent's id to the caller's options and removes it afterwards. Writes
 * (push, pushUnique, remove) try the transaction cache first. If the cache does not take them,
 * they go to the thread's batch when one exists, otherwise straight to the ManyToManyData from
 * getData. Join-row inserts and deletes run inside a DatabaseTransaction and queue association
 * events for both directions of each link.
 */
package com.belraria.oasis.activerecord;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base class for many to many associations such as HasAndBelongsToMany
 *
 */
abstract class ManyToMany<T extends ActiveRecordBase> extends Association<T> implements Association._ManyToMany<T> {
  protected Sql	displayOptions = null;
  /**
   * Holds the in-memory association state; clearInMemoryAssociates reads this field directly and
   * does nothing while it is null.
   */
  ManyToManyData data;

  /**
   *
   * Constructor - Create a new ActiveRecord many to many association
   * @param left - the class of the has many side of the association
   * @param right - the class of the has belongs to side of the association
   */
  public ManyToMany(Class<? extends ActiveRecordBase> left, Class<? extends ActiveRecordBase> right) {
    super(left, right);
  }

  /**
   *
   * Constructor - Create a new ActiveRecord many to many association
   * @param parent - the parent active record that has a many to many association on this side
   * @param cl - the class of the associated side of this relationship
   */
  public ManyToMany(ActiveRecordBase parent, Class<? extends T> cl) {
    super(parent, cl);
  }

  public ManyToMany(ActiveRecordBase parent, Class<? extends T> cl, String fieldName, int dependent) {
    super(parent, cl, fieldName, dependent);
  }

  public ManyToMany(ActiveRecordBase parent, Class<? extends T> cl, String fieldName) {
    super(parent, cl, fieldName);
  }

  public ManyToMany(ActiveRecordBase parent, Class<? extends T> cl, int dependent) {
    // Passes null as the field name so a dependent flag can be set without naming a field.
    super(parent, cl, null, dependent);
  }

  ManyToMany(Association.Many<T> to) {
    super(to);
  }

  int removeAll(Session session) throws ActiveRecordException {
    // With no delete field the dependent branch in the overload below is never taken, so
    // associates are unlinked but never deleted.
    return removeAll(session, null);
  }

  /**
   * Reads every associate id for this parent, queues two UNASSOCIATED events per id (parent to
   * associate and associate to parent), deletes dependents, then deletes all join rows and
   * commits. It returns the number of ids read, or 0 when the read gives null; an exception skips
   * the commit, and the finally still ends the transaction.
   */
  int removeAll(Session session, Field deleteField) throws ActiveRecordException {
    DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
    List<Long> ids;
    try {
      ids = JoinTable.readAllAssociateIds(session, this);
      if (ids == null)
        return 0;

      DatabaseTransaction current = session.getTransaction();
      for(long id : ids) {
        // the upper bits of an id identify the class of the record
        Class<? extends ActiveRecordBase> assocClass = DatabaseClassInfo.getClassById(session, id >> Util.CLASS_ID_SHIFT);
        // An id whose shifted class id is not registered falls back to the association's declared
        // related class, so both events still carry a class.
        if(assocClass == null)
          assocClass = associationInfo.relationshipClass;
        current.addEvent(Event.createRecordAssociatedEvent(session.getDatabase(), Event.Type.UNASSOCIATED, parent.getClass(), parent.getId(), assocClass, id, associationInfo.getRelationshipName()));
        current.addEvent(Event.createRecordAssociatedEvent(session.getDatabase(), Event.Type.UNASSOCIATED, assocClass, id, parent.getClass(), parent.getId(), associationInfo.getRelationshipName()));

        // dependent associates are deleted one by one
        if(deleteField != null && isDependent()) {
          // The lookup uses the declared relationship class, not the class resolved from the id
          // above.
          ActiveRecordBase ar = ActiveRecord.findById(session, associationInfo.relationshipClass, id);
          session.delete(ar);
        }
      }
      // All join rows for this parent are removed in one call, after the per-id events and
      // deletes.
      JoinTable.deleteAll(session, this);

      DatabaseTransaction.commit(transaction);
    }
    finally {
      DatabaseTransaction.end(transaction);
    }
    return ids.size();
  }

  abstract ManyToManyData getData();

  @Deprecated
  public List<T> findAll(int offset, int limit) throws ActiveRecordException {
    // The offset and limit are applied to the association SQL from sqlAll before it is run.
    return ActiveRecord.find(sqlAll().limit(offset, limit));
  }
  
  @Deprecated
  public List<T> findAllCompiled(int offset, int limit, CompiledSql options, Object... params) throws ActiveRecordException {
    // The lock on options is held across compile and execution, because compile binds this
    // parent's id and params into the shared CompiledSql and another thread must not rebind them
    // mid-run.
    synchronized(options) {
      if(compile(options, params))
        return ActiveRecord.executeAllCompiled(offset, limit, options);
      else
        return new ArrayList<T>();
    }
  }

  @Deprecated
  boolean compile(CompiledSql options, Object... params) throws ActiveRecordException {
    if(!options.compiled) {
      // The session is used only to make sure class info for options.cl exists and is released in
      // the finally; with no session this step is skipped.
      Session s = getParent().getDatabase().getSession();
      if(s != null) {
        try {
          DatabaseClassInfo.exists(s, options.cl);
        }
        finally {
          Session.release(s);
        }
      }
       options.setAssociationJoin(associationInfo, "THIS.id=#A", null);
       options.compile();
       if(options.findStatement == null)
         return false;
    }
    // This runs on every call, compiled or not, because the parent id and params can differ from
    // the previous call.
    if(!options.getCompiledParams(parent.getId(), params)) {
      return false;
    }
    return true;
  }

  @Deprecated
  public List<T> findAllCompiled(CompiledSql options, Object... params) throws ActiveRecordException {
    return findAllCompiled(0, 0, options, params);
  }

  @Deprecated
  public <V extends ActiveRow> List<V> findAllCompiled(int offset, int limit, Class<V> arClass, CompiledSql options, Object... params) throws ActiveRecordException {
    synchronized(options) {
      if(compile(options, params))
        return ActiveRecord.executeAllCompiled(offset, limit, options);
      else
        return new ArrayList<V>();
    }
  }

  @Deprecated
  public <V extends ActiveRow> V findFirstCompiled(int offset, Class<V> arClass, CompiledSql options, Object... params) throws ActiveRecordException {
    // A limit of 1 caps the list at one row; an empty list gives null.
    List<V> res = findAllCompiled(offset, 1, arClass, options, params);
    if(!res.isEmpty())
      return res.get(0);
    return null;
  }

  @Deprecated
  public <V extends ActiveRow> V findFirstCompiled(Class<V> arClass, CompiledSql options, Object... params) throws ActiveRecordException {
    return findFirstCompiled(0, arClass, options, params);
  }

  @Deprecated
  public <V extends ActiveRow> V findFirstCompiled(CompiledSql options, Object... params) throws ActiveRecordException {
    synchronized(options) {
      if(compile(options, params)) {
        List<V> all = ActiveRecord.executeAllCompiled(0, 1, options);
        if(!all.isEmpty())
          return all.get(0);
      }
    }
    return null;
  }


  public List<T> findAll() throws ActiveRecordException {
    return ActiveRecord.find(sqlAll());
  }

  @Deprecated
  public <V extends ActiveRow> List<V> findAll(Class<V> cl, Sql options, int offset, int limit) throws ActiveRecordException {
    // The unchecked cast holds because executeAll returns a List for the FIND type.
    return (List<V>) executeAll(ActiveRecordCollection.FIND, cl, options, offset, limit);
  }

  public <V extends ActiveRow> List<V> findAll(Class<V> arClass) throws ActiveRecordException {
    // The double cast lets an ActiveRow class through where sqlAll expects a subtype of T; nothing
    // checks the class at run time.
    return ActiveRecord.find(sqlAll((Class) (Object) arClass));
  }

  @Deprecated
  public List<T> findAll(Sql options, int offset, int limit) throws ActiveRecordException {    
    return findAll(getType(), options, offset, limit);
  }

  @Deprecated
  public List<T> findAll(Sql options) throws ActiveRecordException {
    return findAll(options, 0, 0);
  }

  <V extends ActiveRow> Object executeAll(Session session, int type, Class<V> arClass, SqlStatement sql, int offset, int limit) throws ActiveRecordException {
    // A new parent has no id in the join table, so nothing is queried and executeAllFailed's
    // result is returned.
    if(getParent().isNewRecord()) {
      return executeAllFailed(type, arClass);
    }
    if(sql == null) {
      // Without caller options a fresh Sql carries the join, with the parent id bound as its
      // parameter.
      SqlStatement statement = new Sql().setAssociationJoin(associationInfo, "THIS.id=?", parent.getId());
      return ActiveRecordCollection.executeAll(session, type, arClass, getType(), statement, offset, limit);
    }
    else {
      // The caller's Sql is changed in place, so it is locked for the whole run.
      synchronized (sql) {
        Sql options = (Sql) sql;
        options.setAssociationJoin(associationInfo, "THIS.id=?", parent.getId());
        try {
          return ActiveRecordCollection.executeAll(session, type, arClass, getType(), options, offset, limit);
        }
        finally {
          // Removing the join and resetting compiled lets the same Sql be reused for another
          // parent without a stale join.
          options.removeAssociationJoin();
          options.compiled = false;
        }
      }
    }
  }

  private <V extends ActiveRow> Object executeAll(int type, Class<V> arClass, Sql options, int offset, int limit) throws ActiveRecordException {
    // The parent's session is released even when executeAll throws.
    Session session = parent.getSession();
    try {
      return executeAll(session, type, arClass, options, offset, limit); 
    }
    finally {
      Session.release(session);
    }
  }


  public T findById(long id) throws ActiveRecordException {
    // Returns null for a new parent instead of querying.
    if(parent.isNewRecord())
      return null;
    // Goes through findFirst, findAll and executeAll, so the id filter is combined with this
    // parent's association join.
    return findFirst(Sql.where("left.id=?", id));
  }

  public List<T> findById(List<Long> ids) {
    List<T> l = new ArrayList<>();
    // Each id is looked up on its own. An exception is printed and that id gets no entry, while a
    // null result is added as null, so the list can be shorter than ids.
    for(Long id : ids) {
      try {
        l.add(findById(id));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return l;
  }

  public T findFirst(int offset) throws ActiveRecordException {
    return ActiveRecord.findFirst(this.sqlAll().offset(offset));
  }

  public T findFirst() throws ActiveRecordException {
    return ActiveRecord.findFirst(sqlAll());
  }

  @Deprecated
  public <V extends ActiveRow> V findFirst(Class<V> arClass, Sql options, int offset) throws ActiveRecordException {
    // getFirst takes the single row from a list limited to 1.
    return ActiveRecord.getFirst(findAll(arClass, options, offset, 1));
  }

  @Deprecated
  public <V extends ActiveRow> V findFirst(Class<V> arClass) throws ActiveRecordException {
    return (V) ActiveRecord.findFirst(sqlAll((Class) (Object) arClass));
  }

  public T findFirst(Sql options, int offset) throws ActiveRecordException {
    // Follows findAll(options, offset, 1), which uses getType() as the row class.
    return ActiveRecord.getFirst(findAll(options, offset, 1));
  }

  public T findFirst(Sql options) throws ActiveRecordException {
    return findFirst(options, 0);
  }

  @Deprecated
  public int countAll(int offset, int limit) throws ActiveRecordException {
    return ActiveRecord.count(sqlAll().limit(offset, limit));
  }

  public int countAll() throws ActiveRecordException {
	return ActiveRecord.count(sqlAll());
  }

  public int countAll(Sql options) throws ActiveRecordException {
	  return countAll(options, 0, 0);
  }

  public int countAll(Class<? extends ActiveRow> arClass) throws ActiveRecordException {
	  return countAll(arClass, null, 0, 0);
  }
  
  public int countAll(Class<? extends ActiveRow> arClass, Sql options, int offset, int limit) throws ActiveRecordException {
    // The COUNT type makes executeAll return an Integer, hence the cast.
    return (Integer) executeAll(ActiveRecordCollection.COUNT, arClass, options, offset, limit);
  }

  public int countAll(Sql options, int offset, int limit) throws ActiveRecordException {
    // Counts rows of the declared relationship class.
    return countAll(associationInfo.relationshipClass, options, offset, limit);
  }

  public int updateAll(Sql options) throws ActiveRecordException {
	  return updateAll(options, 0, 0);
  }
  
  public int updateAll(Class<? extends ActiveRecordBase> arClass, Sql options, int offset, int limit) throws ActiveRecordException {
    return (Integer) executeAll(ActiveRecordCollection.UPDATE, arClass, options, offset, limit);
  }

  @Override
  public SqlFind<T> sqlAll() throws ActiveRecordException {
    // Uses the association's own child class reference; the sqlAll(Class) overload narrows it.
    return sqlAll(getChildClassRef());
  }

  public <V extends T> SqlFind<V> sqlAll(ClassRef<V> arClass) throws ActiveRecordException {
    // The raw cast adapts the SQL from getData to the requested subtype.
    return (SqlFind) getData().getAllSql((ClassRefBase) arClass);
  }

  public <V extends T> SqlFind<V> sqlAll(Class<V> activeRecordClass) throws ActiveRecordException {
    // subClass narrows the child reference to the given record class before the SQL is built.
    return sqlAll(getChildClassRef().subClass(activeRecordClass));
  }

  public int updateAll(Sql options, int offset, int limit) throws ActiveRecordException {
    return updateAll(associationInfo.relationshipClass, options, offset, limit);
  }

  /**
   * Get the number of entities associated with the parent
   * @return the number of items associated with this entity
   * @throws ActiveRecordException
   */

  public int getCount() throws ActiveRecordException {
    // getCount reads data through getData(), not the field, so the local shadows the field.
    ActiveRecordBase parent = getParent();
    ManyToManyData data = getData();
    // For a new parent, unsaved associates are counted under a lock on this, and 0 is returned
    // when getData gives null.
    if (parent.isNewRecord()) {
      // just return data cache if there is no parent to retrieve items from.
      if (data != null) {
        synchronized (this) {
          return Util.getCount(data.newAssociates);
        }
      }
      return 0;
    }
 
    // A saved parent is counted by getData().countAll().
    return getData().countAll();
  }

  public T get(int index) throws ActiveRecordException {
    return (T) getData().get(index);
  }
  
  public List<T> getAll() throws ActiveRecordException {
    return (List<T>) (List) getData().getAll();
  }
  
  public List<T> getAllIncremental(int offset, int limit) throws ActiveRecordException {
    return (List<T>) (List) getData().getAllIncremental(offset, limit);
  }
  
  /**
   * Inserts one join row and queues ASSOCIATED events in both directions, using the associate's
   * runtime class, within a transaction started on the session.
   */
  protected void saveJoinItem(Session session, ActiveRecordBase associate) throws ActiveRecordException {
    DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
    try {
      associationInfo.getJoinTable().insert(session, this, associate);
      session.getTransaction().addEvent(new Event(session.getDatabase(), Event.Type.ASSOCIATED, parent.getClass(), parent.getId(), associate.getClass(), associate.getId(), associationInfo.getRelationshipName()));
      session.getTransaction().addEvent(new Event(session.getDatabase(), Event.Type.ASSOCIATED, associate.getClass(), associate.getId(), parent.getClass(), parent.getId(), associationInfo.getRelationshipName()));
      DatabaseTransaction.commit(transaction);
    }
    finally {
      DatabaseTransaction.rollback(transaction);
    }    
  }

  /**
   *
   * Insert the specified associate into the collection and make it part of this association
   * @param associate - the entity to add to the many to many collection
   * @throws ActiveRecordException - on database errors
   */
  public void push(T associate) throws ActiveRecordException {
    // a new parent with a new associate bypasses the transaction cache
    if((getParent().isNewRecord() && (associate == null || associate.isNewRecord()))
        || !Transaction.cache(associate, this)) {
      // When the cache does not take the associate, a thread batch gets a deferred Push; without a
      // batch the push applies at once.
      ThreadBatch b = ThreadBatch.getCache();
      if(b != null)
        push(b.myBatch, associate);
      else
        push(null, associate);
    }
  }

  public void push(Batch batch, T associate) throws ActiveRecordException {
    // A non-null batch records the push to run later instead of changing data now.
    if(batch != null)
      batch.add(new BatchOperation.Push<T>(this, associate));
    else
      getData().push(associate, null);
  }

  /**
   *
   * Insert the specified associate into the collection if it does not already exist and make it part of this association
   * @param associate - the entity to add to the many to many collection
   * @throws ActiveRecordException - on database errors
   * @return true if the item was actually saved to the database, false if it was already in the collection and the transaction did not need to be done
   */
  @SuppressWarnings("unchecked")
  public boolean pushUnique(T associate) throws ActiveRecordException {
    // The unique cache check is skipped when both parent and associate are new. Returning true
    // means the cache accepted the associate.
    if(!(getParent().isNewRecord() && (associate == null || associate.isNewRecord()))) {
      if (Transaction.cacheUnique(associate, this))
        return true;
    }

    boolean saved = false;

    ManyToManyData data = getData();
      if(parent.isNewRecord()) {
        // A new parent is checked only against its in-memory unsaved associates, using contains.
        if(data.newAssociates == null || !data.newAssociates.contains(associate)) {
          getData().push(associate, null);
          saved = true;
        }
      }
      else {
        // A new associate cannot have a join row yet, so it is pushed without a database check.
        if(associate.isNewRecord()) {
          getData().push(associate, null);
         saved = true;
        }
        else {
          Session session = parent.getSession();
          try {
            DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
            try {
              //parent has been saved, check the database
              boolean exists = JoinTable.exists(session, this, associate);
              if(!exists) {
                saved = true;
                getData().push(associate, null);
              }
              DatabaseTransaction.commit(transaction);
            }
            finally {
              DatabaseTransaction.rollback(transaction);
            }
          }
          finally {
            Session.release(session);
          }
        }
      }

    return saved;
  }

  protected String getJoinTableName() {
    return getJoinTable().getName();
  }

  abstract Class<? extends ActiveRecordBase> getLeft();
  abstract Class<? extends ActiveRecordBase> getRight();

  boolean isHasSide() {
    // Only the HasAndBelongsToMany subclass counts as the has side.
    return this instanceof HasAndBelongsToMany;
  }

  JoinTable getJoinTable() {
    return associationInfo.getJoinTable();
  }

  public static String getJoinTableName(Class<? extends ActiveRecordBase> left, Class<? extends ActiveRecordBase> right, String name) {
    return JoinTable.getJoinTableName(left, right, name);
  }

  /**
   * Deletes one join row and queues UNASSOCIATED events in both directions. Unlike saveJoinItem,
   * the events name the declared relationship class rather than the associate's runtime class.
   */
  void deleteJoinItem(Session session, ActiveRecordBase associate) throws ActiveRecordException {
    DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
    try {
      JoinTable.delete(session, this, associate);
      session.getTransaction().addEvent(Event.createRecordAssociatedEvent(session.getDatabase(), Event.Type.UNASSOCIATED, parent.getClass(), parent.getId(), associationInfo.relationshipClass, associate.getId(), associationInfo.getRelationshipName()));
      session.getTransaction().addEvent(Event.createRecordAssociatedEvent(session.getDatabase(), Event.Type.UNASSOCIATED, associationInfo.relationshipClass, associate.getId(), parent.getClass(), parent.getId(), associationInfo.getRelationshipName()));
      DatabaseTransaction.commit(transaction);
    }
    finally {
      DatabaseTransaction.rollback(transaction);
    }
  }

  public void remove(Batch batch, T associate) throws ActiveRecordException {
    // A non-null batch defers the removal as a Remove operation; otherwise data is changed now.
    if(batch != null)
      batch.add(new BatchOperation.Remove<T>(this, associate));
    else
      getData().remove(associate);
  }

  public void remove(T associate) throws ActiveRecordException {
    // a new parent with a new associate bypasses the transaction cache
    if((getParent().isNewRecord() && (associate == null || associate.isNewRecord()))
        || !Transaction.cacheDelete(associate, this)) {
      // If cacheDelete does not take the associate, the removal follows the same batch-or-direct
      // path as push.
      ThreadBatch b = ThreadBatch.getCache();
      if(b != null)
        remove(b.myBatch, associate);
      else
        remove(null, associate);
    }
  }

  public void clear() throws ActiveRecordException {
    // clear() always applies directly to data and never consults a thread batch.
    getData().clear();
  }

  public void clear(Batch batch) throws ActiveRecordException {
    // With a batch the clear is deferred as a Clear operation; otherwise it falls through to
    // clear().
    if(batch != null)
      batch.add(new BatchOperation.Clear<T>(this));
    else
      clear();
  }

  /**
   * 
   * Discards the associates that are held in memory only.
   */
  public void clearInMemoryAssociates() {
    // Drops the unsaved associates; none are held before getData has created data.
    if (data != null)
      data.newAssociates = null;
  }
}
