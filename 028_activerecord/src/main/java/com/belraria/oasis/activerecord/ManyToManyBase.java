package com.belraria.oasis.activerecord;

import java.util.List;

/**
 * Base for association views that forward storage and queries to a ManyToMany, which
 * getAssociation returns.
 */
abstract class ManyToManyBase<T extends ActiveRecordBase> extends Association.AbstractToMany<T> implements Association._ManyToMany<T> {
  ManyToManyData data;
  
  abstract ManyToMany<T> getAssociation();
  abstract ManyToManyData getData();

  ManyToManyBase(Relationship<T> relationship) {
    super(relationship);
  }

  @Override
  AssociationInfo getAssociationInfo() {
    return getAssociation().getInfo();
  }
  
  /**
   *
   * Insert the specified associate into the collection and make it part of this association
   * @param associate - the entity to add to the many to many collection
   * @throws ActiveRecordException - on database errors
   */
  public void push(T associate) throws ActiveRecordException {
    // Operations join the thread's current batch when there is one, so they run with that batch
    // instead of right away.
    ThreadBatch b = ThreadBatch.getCache();
    if(b != null)
      push(b.myBatch, associate);
    else
      push(null, associate);
  }


  public void push(Batch batch, T associate) throws ActiveRecordException {
    if(batch != null)
      batch.add(new BatchOperation.Push<T>(this, associate));
    else
      getData().push(associate, null);
  }

  public void remove(T associate) throws ActiveRecordException {
    ThreadBatch b = ThreadBatch.getCache();
    if(b != null)
      remove(b.myBatch, associate);
    else
      remove(null, associate);
  }


  public void remove(Batch batch, T associate) throws ActiveRecordException {
    if(batch != null)
      batch.add(new BatchOperation.Remove<T>(this, associate));
    else
      getData().remove(associate);
  }

  public void clear(Batch batch) throws ActiveRecordException {
    if(batch != null)
      batch.add(new BatchOperation.Clear<T>(this));
    else
      getData().clear();
  }


  public void clear() throws ActiveRecordException {
    ThreadBatch b = ThreadBatch.getCache();
    if(b != null)
      clear(b.myBatch);
    else
      clear(null);
  }

  /**
   * Get the number of entities associated with the parent
   * @return the number of items associated with this entity
   * @throws ActiveRecordException
   */

  public int getCount() throws ActiveRecordException {
    ActiveRecordBase parent = getParent();
    // The data field is checked here while saved parents use getData(); the field must be set for
    // in-memory counts to show.
    if (parent.isNewRecord()) {
      // just return data cache if there is no parent to retrieve items from.
      if (data != null) {
        synchronized (this) {
          return Util.getCount(data.newAssociates);
        }
      }
      return 0;
    }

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

  @Override
  <V extends ActiveRow> Object executeAll(Session session, int type, Class<V> arClass, SqlStatement sql, int offset, int limit) throws ActiveRecordException {
    // Guards here as well, so an unsaved parent never reaches the association's query.
    if(getParent().isNewRecord()) {
      return executeAllFailed(type, arClass);
    }
    return getAssociation().executeAll(session, type, arClass, sql, offset, limit);
  }

  @Override
  public <V extends T> V build(Class<V> activeRecordClass) throws ActiveRecordException {
    return (V) getData().build((Class) activeRecordClass);
  }

  public <V extends T> SqlFind<V> sqlAll(ClassRef<V> classRef) throws ActiveRecordException {
    return (SqlFind) getData().getAllSql((ClassRefBase) classRef);
  }

  public void clearInMemoryAssociates() {
    // Nothing is held before getData has created data.
    if (data != null)
      data.newAssociates = null;
  }  

}
