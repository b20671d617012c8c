/*
 * Base class for persistent records. It holds the row id, a modification number, a nullable set of
 * persisted flag bits and a set of transient internal bits. It turns column values into JSON and
 * binds field values into prepared statements for create, full update and partial update, then
 * reads them back from result sets. save, update and delete go to the thread's cached transaction
 * if there is one, otherwise to the thread's batch, otherwise straight to a fresh session. The
 * lifecycle hooks are empty overridable methods that preCreate, preUpdate, preDelete and
 * postUpdate call in a fixed order. Inner classes bind each association to the record that created
 * it.
 */
package com.belraria.oasis.activerecord;

import com.belraria.luna.message.MessageThread;
import com.belraria.luna.message.SimpleMessage;
import com.belraria.oasis.util.Base64;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ActiveRecordBase extends AbstractRow implements Serializable {

  /**
   * Zero marks an unsaved record: isNewRecord tests getId() == 0, and setDatabase resets the id to
   * zero. Assign it through setId so that _class_id follows.
   */
  private long id = 0;
  /**
   * Derived from id by Util.getClassId inside setId, so it only stays consistent when the id is
   * changed through setId.
   */
  int _class_id;
  /**
   * Assigned from ModificationNumber.getNext in preCreate and preUpdate. It is the first parameter
   * bound by serializeObjectFields, and it is null when the stored column is SQL NULL.
   */
  Long _mod_num;
  /**
   * True only while setFromJSONObjectOnRestore runs, so setFromJSONObject overrides can tell a
   * restore from a normal load; transient, so it is never serialized.
   */
  protected transient boolean creatingOnRestore = false;

  /**
   * Persisted bit set: 1 backup, 2 default data, 4 read only, 8 sync change. Null means no flags
   * were ever stored, and areFlagsSet treats null as every bit clear.
   */
  Long _flags;
  /**
   * Transient bits that track sync-change calls on this instance; they are kept apart from the
   * persisted _flags and are never written to the row.
   */
  transient int internalFlags;
  /**
   * Set or cleared by setSyncChange together with persisted bit 8; preWrite reads it to tell a
   * sync change requested on this instance from one loaded with the row.
   */
  static final int INTERNAL_FLAG_SYNC_CHANGE = 1;
  /**
   * Set by every setSyncChange call that passes its early return, and cleared by postWrite after
   * each update or delete.
   */
  static final int INTERNAL_FLAG_SYNC_CHANGE_UPDATED = 2;
  static final int INTERNAL_FLAG_READ_ONLY = 4;

  @Override
  public JSONObject toJSONObject() {
    JSONObject json = new JSONObject();
    try {
      Iterator<Column> iter = getColumnsIterator();
      ActiveColumn activeColumn;
      while (iter.hasNext()) {
        activeColumn = (ActiveColumn)iter.next();
        // Exact class comparison, so only columns whose runtime class is AssociationColumn itself
        // are skipped.
        if(activeColumn.getClass().equals(ActiveColumn.AssociationColumn.class))
          continue;

        Object value = activeColumn.getValue(this);
        if(value == null)
          continue;
        String fieldName = activeColumn.getName();
        // For a new record the id is omitted entirely instead of being written as "0".
        if(fieldName.equals("id")) {
          if(!isNewRecord())
            json.put(fieldName, String.valueOf(value));
          continue;
        }
        if(fieldName.startsWith("_"))
          continue;
        // make dates to long
        if(value instanceof Date) {
          value = Attribute.dateToLong((Date)value);
        } else if(value.getClass().equals(byte[].class)) {
          value = Base64.encodeBytes((byte[])value);
        }
        json.put(fieldName, value);
      }
      return json;
    } catch (ActiveRecordException e) {
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return null;
  }

  @Override
  public JSONObject toJSONObjectAllStrings() {
    JSONObject json = new JSONObject();
    try {
      Iterator<Column> iter = getColumnsIterator();
      ActiveColumn activeColumn;
      while (iter.hasNext()) {
        activeColumn = (ActiveColumn)iter.next();
        if(activeColumn.getClass().equals(ActiveColumn.AssociationColumn.class))
          continue;

        Object value = activeColumn.getValue(this);
        if(value == null)
          continue;
        String fieldName = activeColumn.getName();
        if(fieldName.equals("id")) {
          if(!isNewRecord())
            json.put(fieldName, String.valueOf(value));
          continue;
        }
        if(fieldName.startsWith("_"))
          continue;
        // make dates to long
        if(value instanceof Date) {
          value = String.valueOf(Attribute.dateToLong((Date)value));
        } else if(value.getClass().equals(byte[].class)) {
          value = Base64.encodeBytes((byte[])value);
        } else if(value instanceof Boolean) {
          if (value.equals(Boolean.TRUE)) {
            value = "1";
          } else {
            value = "0";
          }
        }
        json.put(fieldName, value.toString());
      }
      return json;
    } catch (ActiveRecordException e) {
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Returns null rather than "0" for unsaved records, so callers cannot mistake a new record for
   * one with a real id.
   */
  public final String getIdAsString() {
    if (isNewRecord()) {
      return null;
    }
    return String.valueOf(getId());
  }

  /**
   * A missing "id" passes. A present id must be a String, the form toJSONObject writes, because it
   * is cast before parsing: {"id":"42"} passes on record 42, while "43" throws error 9.
   */
  public void checkJSONObjectForId(JSONObject jsonObject) throws ActiveRecordException {
    Object id = jsonObject.opt("id");
    if (id != null && Long.valueOf((String) id).longValue() != getId()) {
      throw new ActiveRecordException(9, "ids differs");
    }
  }

  // configure the object from the JSONObject
  public void setFromJSONObject(JSONObject o) throws ActiveRecordException {
  }
  
  /**
   * Wraps setFromJSONObject so that creatingOnRestore is true only for the duration of the call.
   */
  public void setFromJSONObjectOnRestore(JSONObject o) throws ActiveRecordException {
    creatingOnRestore = true;
    setFromJSONObject(o);
    creatingOnRestore = false;
  }

  /**
   * The comparison is by reference. Moving to a different database resets the id to 0, so the
   * record counts as new and its next save inserts there; the same database leaves the id
   * untouched.
   */
  public final void setDatabase(Database database) {
    ActiveClassRef<ActiveRecordBase> classRef = getClassRef();
    if (classRef.checkDatabase() != database) {
      setId(0L);
      classRef.setDatabase(database);
    }
  }

  @Override
  public final long getId() {
    return id;
  }
 
  final void setId(long id) {
    this.id = id;
    // Keep track of class id
    _class_id = Util.getClassId(id);
  }
  
  /**
   * Stores the number as given; null is allowed and later bound or serialized as-is.
   */
  final void setModificationNumber(Long modNumber) {
    _mod_num = modNumber;
  }

  final int getClassId() {
    return _class_id;
  }
  
  
  /**
   * The modification number is assigned first, so beforeCreate and beforeSave already see it.
   * preWrite runs last, after hooks that may have called setSyncChange.
   */
  final void preCreate(Session session) throws ActiveRecordException {
    setModificationNumber(ModificationNumber.getNext(session));
    beforeCreate();
    beforeSave();
    preWrite();
  }

  /**
   * Same order as preCreate; fields carries the partial-update field names, empty for a full
   * update.
   */
  final void preUpdate(Session session, String... fields) throws ActiveRecordException {
    setModificationNumber(ModificationNumber.getNext(session));
    beforeUpdate(fields);
    beforeSave();
    preWrite();
  }

  /**
   * postWrite clears the updated bit before afterUpdate runs, so the hook sees the post-write
   * state.
   */
  final void postUpdate(String... fields) throws ActiveRecordException {
    postWrite();
    afterUpdate(fields);
  }

  /**
   * Takes no session because no modification number is assigned for deletes; only the hook and the
   * sync-change check run.
   */
  final void preDelete() throws ActiveRecordException {
    beforeDelete();
    preWrite();
  }

  final void postDelete() throws ActiveRecordException {
    postWrite();
    afterDelete();
  }

  /**
   * If persisted bit 8 is set but setSyncChange(true) was not called on this instance, the bit is
   * cleared, so a sync flag loaded with the row is not written back. If it was called here but no
   * sync session exists for this database and thread, only an error is logged and the write goes
   * ahead.
   */
  final void preWrite() {
    if (isSyncChange()) {
      if ((internalFlags & INTERNAL_FLAG_SYNC_CHANGE) == 0) {
        setSyncChange(false);
      } else if (SyncSession.getCurrentSyncSession(getDatabase(), Thread.currentThread()) == null) { //Outside a sync session only an error is logged.
        ActiveRecordException.logAndFineStack("You should be in a sync session scope when saving an object after calling setSyncChange");
      }
    }
  }

  /**
   * Clears only the updated bit; INTERNAL_FLAG_SYNC_CHANGE stays set, so a later save of the same
   * instance keeps persisted bit 8.
   */
  final void postWrite() {
    updateInternalFlags(false, INTERNAL_FLAG_SYNC_CHANGE_UPDATED);
  }

  /**
   * The hooks below are empty and meant to be overridden; any of them may throw
   * ActiveRecordException. afterLoad is also called by copy and cloneReadOnly when the source
   * record is saved.
   */
  public void beforeSave() throws ActiveRecordException {
  }

  public void beforeCreate() throws ActiveRecordException {
  }

  public void beforeUpdate(String... fields) throws ActiveRecordException {
  }

  public void afterCreate() throws ActiveRecordException {
  }

  public void afterUpdate(String... fields) throws ActiveRecordException {
  }

  public void afterSave() throws ActiveRecordException {
  }

  public void afterLoad() throws ActiveRecordException {
  }

  public void afterDelete() throws ActiveRecordException {
  }

  public void beforeDelete() throws ActiveRecordException {
  }

  /**
   * Sets or clears all bits of the mask at once; with internalFlags 3, clearing 2 leaves 1.
   */
  final void updateInternalFlags(boolean set, int flags) {
    if (set) {
      internalFlags |= flags;
    } else {
      internalFlags &= ~flags;
    }
  }

  /**
   * Every bit in the mask must be set; a null _flags answers false for any mask.
   */
  private final boolean areFlagsSet(long flags) {
    return _flags != null && (_flags.longValue() & flags) == flags;
  }
  
  public final boolean isDefaultData() {
    return areFlagsSet(2L);
  }

  /**
   * With no stored flags, the class-level backup setting is read through a short-lived session
   * that is released in finally.
   */
  public final boolean isBackup() throws ActiveRecordException {
    if(_flags != null)
      return areFlagsSet(1L);
    else {
      Session session = getDatabase().getSession();
      try {
        return DatabaseClassInfo.get(session, getClassInfo().arClass).getBase().backup;
      } finally {
        Session.release(session);
      }
    }
  }

  public final boolean isReadOnly() {
    return areFlagsSet(4L);
  }

  public final boolean isSyncChange() {
    return areFlagsSet(8L);
  }

  /**
   * On a null _flags, setting stores the mask alone, and clearing stores 0L, which makes the field
   * non-null from then on. For example, null with updateFlags(false, 4) becomes 0, and then
   * updateFlags(true, 8) gives 8.
   */
  private final void updateFlags(boolean set, long flags) {
    if(_flags == null) {
      if(set)
        _flags = flags;
      else
        _flags = 0L;
    } else {
      if(set)
        _flags = _flags | flags;
      else
        _flags = _flags & ~flags;
    }
  }

  /**
   * Backup can only be chosen before the first save; afterwards error 7 is thrown.
   */
  public final void setBackup(boolean backup) throws ActiveRecordException {
    if(!isNewRecord())
      throw new ActiveRecordException(7,"backup cannot be changed after saving a record");
    updateFlags(backup, 1L);
  }

  public final void setDefaultData(boolean isDefaultData) {
    updateFlags(isDefaultData, 2L);
  }

  public final void setReadOnly(boolean readOnly) {
    updateFlags(readOnly, 4L);
  }

  /**
   * Clearing on a record with null flags returns early, which keeps _flags null and leaves the
   * internal bits untouched. Otherwise bit 8 is updated, mirrored into INTERNAL_FLAG_SYNC_CHANGE,
   * and the updated bit is always set.
   */
  public final void setSyncChange(boolean syncChange) {
    if (!syncChange && _flags == null) { //no need to update if isSyncChange is false
      return;
    }
    updateFlags(syncChange, 8L);
    updateInternalFlags(syncChange, INTERNAL_FLAG_SYNC_CHANGE);
    updateInternalFlags(true, INTERNAL_FLAG_SYNC_CHANGE_UPDATED);
  }

  final Long getFlags() {
    return _flags;
  }
  
  /**
   * Metadata comes from the class reference, analyzed for this particular instance.
   */
  ClassInfo getClassInfo() throws ActiveRecordException {
    return getClassRef().getInfo().getRecordAnalyzed(this);
  }

  final Iterator<Column> getColumnsIterator() throws ActiveRecordException {
    return getClassInfo().getColumnsIterator();
  }

  @Override
  public int hashCode() {
    // Folds the high and low 32 bits of the id, matching equals, which compares ids; every unsaved
    // record hashes to 0.
    return (int) (id ^ (id >>> 32));
  }

  /**
   * Binds a partial update. Parameter 1 is _mod_num and the named fields follow from index 2 in
   * the given order. The returned list holds the values in the order they were bound.
   */
  final List<Object> serializeObjectFields(PreparedStatement ps, String... fields) throws ActiveRecordException {
    List<Object> params = new ArrayList<Object>(fields.length + 1);
    ClassInfo classInfo = getClassInfo();
    try {
      ps.setLong(1, _mod_num); params.add(_mod_num);
    } catch (SQLException e) {
      // ignored
    }
    int index = 2;
    for (String fieldName : fields) {
      // Each name must map to a writeable field; otherwise the method throws before binding that
      // field.
      if (classInfo.getWriteField(fieldName) == null) {
        throw new ActiveRecordException("Attempting to write a read-only field in partial save");
      }
      // Starts from the class-info column but is replaced by this record's own column of the same
      // name when one exists.
      Column column = classInfo.getColumn(fieldName);
      // Classes sharing a table each hold their own field for a shared column (a foreign key).
      for (Iterator<Column> i = getColumnsIterator(); i.hasNext();) {
        Column own = i.next();
        if (own.getName().equals(fieldName)) {
          column = own;
          break;
        }
      }
      Object value = column.setFieldToPreparedStatement(this, ps, index++);
      params.add(value);
    }
    return params;
  }

  /**
   * Only columns backed by a Java field are bound. Auto-increment columns get SQL NULL so the
   * database assigns the value, and other columns are bound only if needColumnForCreate allows.
   * The index advances only for bound columns: id (auto), name, skipped x, age binds id=1 as NULL,
   * name=2, age=3.
   */
  final List<Object> serializeObjectForCreate(PreparedStatement ps) throws ActiveRecordException {
    ClassInfo classInfo = getClassInfo();
    List<Object> params = new ArrayList<Object>(classInfo.base.getColumnsCount());
    try {
      int index = 1;
      Iterator<Column> i = getColumnsIterator();
      while (i.hasNext()) {
        Column column = i.next();
        Field field = column.getField();
        if (field != null) {
          if (column.isAutoIncrement()) {
            ps.setNull(index++, Types.INTEGER); params.add((Long) null);
            continue;
          }
          if (classInfo.needColumnForCreate(column)) {
            Object value = column.setFieldToPreparedStatement(this, ps, index);
            params.add(value);
            index++;
          }
        }
      }
      return params;
    } catch (SQLException e) {
      throw new ActiveRecordException(e);
    }
  }

  /**
   * Columns are filtered by needColumnForUpdate, then bound in iteration order from index 1 only
   * if they have a field; a null column ends the scan.
   */
  final List<Object> serializeObjectForUpdate(PreparedStatement ps) throws ActiveRecordException {
    List<Object> params = new ArrayList<Object>(getClassInfo().base.getColumnsCount());
    int index = 1;
    ClassInfo classInfo = getClassInfo();
    Iterator<Column> iter = getColumnsIterator();
    while (iter.hasNext()) {
      Column column = iter.next();
      if(column == null) break;
      if(!classInfo.needColumnForUpdate(column))
        continue;
      Field field = column.getField();

      if (field != null) {
        Object value = column.setFieldToPreparedStatement(this, ps, index);
        params.add(value);
        index++;
      }
    }
    return params;
  }

  /**
   * The id goes through setId so _class_id follows. wasNull is checked because getLong returns 0
   * for SQL NULL, and null must stay distinct from 0 for both values.
   */
  void setCoreFieldsFromResultSet(ResultSet rs) throws ActiveRecordException {
    try {
      setId(rs.getLong("id"));
      _mod_num = rs.getLong("_mod_num"); if(rs.wasNull()) _mod_num = null;
      _flags = rs.getLong("_flags"); if(rs.wasNull()) _flags = null;
    } catch(SQLException e) {
      throw  new ActiveRecordException(e);
    }
  }

  /**
   * Columns are matched by name. Any column missing from the result set is skipped, so a partial
   * select leaves those fields as they were.
   */
  void deserializeObjectByColumns(ResultSet rs) throws ActiveRecordException {
    try {
      Iterator<Column> i = getColumnsIterator();
      
      while (i.hasNext()) {
        ActiveColumn column = (ActiveColumn) i.next();
        
        String name = column.getName();
        int columnIndex;
        try {
          columnIndex = rs.findColumn(name);
        } catch (SQLException e) {
          // column not present in the result set
          continue;
        }
        column.getFieldFromResultSet(this, rs, columnIndex);
      }
    } catch(IllegalArgumentException illegal) {
      throw  new ActiveRecordException(illegal);
    }
  }

  /**
   * A real readable field wins. Otherwise "_id" yields Util.getRecordId of the id, "this" yields
   * the record itself, and any other name yields null. Reflection failures also return null.
   */
  final Object doGetProperty(String name) throws ActiveRecordException {
    Field f = getClassInfo().getReadField(name);
    if (f != null) {
      try {
        return f.get(this);
      } catch (IllegalArgumentException e) {
        return null;
      } catch (IllegalAccessException e) {
        return null;
      }
    } else {
      if(name.equals("_id")) {
        return Util.getRecordId(getId());
      }
      
      if(name.equals("this")) {
        return this;
      }
      return null;
    }
  }

  /**
   * Association values are silently ignored. A name with no writeable field surfaces as a
   * NullPointerException from the lookup and is rethrown as error 16777224.
   */
  final void doSetProperty(String name, Object value) throws ActiveRecordException {
    if(value instanceof Association)
      return;
    try {
      getClassInfo().getWriteField(name).set(this, value);
    } catch (SecurityException e) {
      throw new ActiveRecordException(e);
    } catch (IllegalArgumentException e) {
      throw new ActiveRecordException(e);
    } catch (IllegalAccessException e) {
      throw new ActiveRecordException(e);
    } catch (NullPointerException e) {
      throw new ActiveRecordException(16777224, "doGetProperty: field " + name + " not found in " + getClass().getName());
    }
  }

  @Override
  public Object getProperty(String name) {
    try {
      return doGetProperty(name);
    } catch (ActiveRecordException ignore) {
      return null;
    }
  }

  @Override
  public void setProperty(String name, Object value) {
    try {
      doSetProperty(name, value);
    } catch (ActiveRecordException ignore) {
    }
  }

  public final boolean isNewRecord() {
    return getId() == 0;
  }
  
  /**
   * The session used for the sync is released in finally even if the call throws.
   */
  public final boolean syncToModificationNumber(long modNum, String field) {
    Session s=getSession();
    try {
      return s.syncToModificationNumber(this,modNum,field);
    } finally {
      Session.release(s);
    }
  }

  /**
   * Each call hands out a session; callers in this class always pair it with Session.release in
   * finally.
   */
  final Session getSession() {
    return getDatabase().getSession();
  }

  public final Long getModificationNumber() {
    return _mod_num;
  }

  /**
   * Routing order is the thread's transaction first, where the save is only cached, then the
   * thread's batch, then a direct session save.
   */
  public final void save() throws ActiveRecordException {
    Transaction transaction = Transaction.getCache();
    if(transaction != null) {
      transaction.cacheSave(this);
      return;
    }

    ThreadBatch b = ThreadBatch.getCache();
    save(b != null ? b.myBatch : (Batch) null);
  }
  
  /**
   * With a batch the save is only queued as a Save operation; without one a session is acquired,
   * used and released.
   */
  public final void save(Batch batch) throws ActiveRecordException {
    if (batch != null) {
      batch.add(new BatchOperation.Save(this));
    } else {
      Session session = getSession();
      try {
        save(session);
      } finally {
        Session.release(session);
      }
    }
  }

  final void save(Session session) throws ActiveRecordException {
    session.save(this);
  }

  /**
   * Same routing as save; the fields name a partial update, and none means every field.
   */
  public final void update(String... fields) throws ActiveRecordException {
    Transaction transaction = Transaction.getCache();
    if(transaction != null) {
      transaction.cacheSave(this, fields);
      return;
    }

    ThreadBatch b = ThreadBatch.getCache();
    update(b != null ? b.myBatch : (Batch) null, fields);
  }

  public final void update(Batch batch, String... fields) throws ActiveRecordException {
    if (batch != null) {
      batch.add(new BatchOperation.Update(this, fields));
    } else {
      Session session = getSession();
      try {
        update(session, fields);
      } finally {
        Session.release(session);
      }
    }
  }

  /**
   * Only this session path rejects unsaved records; the transaction and batch paths queue the
   * update without this check.
   */
  public final void update(Session session, String... fields) throws ActiveRecordException {
    if (isNewRecord()) {
      throw new ActiveRecordException("update not allowed on unsaved objects");
    }

    session.save(this, fields);
  }

  /**
   * Same transaction, batch, session routing as save. Unlike save and update this method is not
   * final, so subclasses may override it.
   */
  public void delete() throws ActiveRecordException {
    Transaction transaction = Transaction.getCache();
    if(transaction != null) {
      transaction.cacheDelete(this);
      return;
    }

    ThreadBatch b = ThreadBatch.getCache();
    delete(b != null ? b.myBatch : (Batch) null);
  }


  public final void delete(Batch batch) throws ActiveRecordException {
    if (batch != null) {
      batch.add(new BatchOperation.Delete(this));
    } else {
      Session session = getSession();
      try {
        delete(session);
      } finally {
        Session.release(session);
      }
    }
  }

  final void delete(Session session) throws ActiveRecordException {
    session.delete(this);
  }

  /**
   * Copies only writeable ActiveColumns, value by value through getValue and setValue; id,
   * modification number and database are left to copyRecordInfo.
   */
  static final <T extends ActiveRecordBase> void copyWriteableColumns(T from, T to) throws ActiveRecordException {
    Iterator<Column> iter = from.getColumnsIterator();
    while (iter.hasNext()) {
      Column column = iter.next();
      if ((column instanceof ActiveColumn)) {
        ActiveColumn activeColumn = (ActiveColumn) column;
        if (activeColumn.isWriteable()) {
          activeColumn.setValue(to, activeColumn.getValue(from));
        }
      }
    }
  }

  /**
   * Carries over database, id (through setId, so the class id follows) and modification number,
   * but not _flags.
   */
  static final <T extends ActiveRecordBase> void copyRecordInfo(T from, T to) throws ActiveRecordException {
    to.doSetDatabase(from.getDatabase());
    to.setId(from.getId());
    to._mod_num = from._mod_num;
  }

  /**
   * Columns are copied before record info so that afterLoad, called only for saved sources, sees a
   * fully populated target.
   */
  static final <T extends ActiveRecordBase> void copy(T from, T to) throws ActiveRecordException {
    copyWriteableColumns(from, to);
    copyRecordInfo(from, to);

    if (!from.isNewRecord()) {
      to.afterLoad();
    }
  }

  /**
   * The duplicate gets the same database, id and modification number, and afterLoad runs only when
   * the source is saved.
   */
  static final <T extends ActiveRecordBase> T cloneReadOnly(T record) throws ActiveRecordException {
    T newRecord = ActiveRecord.<T>duplicate(record);
    ActiveRecordBase.copyRecordInfo(record, newRecord);
    if (!record.isNewRecord()) {
      newRecord.afterLoad();
    }
    return newRecord;
  }
  
  // Associations API
  // ----------------------------------------------------------------------------------------------

  // Unified API

  protected final <T extends ActiveRecordBase> Association.One<T> oneToOne(Relationship<T> relationship) {
    // Picks the association by relationship side: RIGHT builds belongsTo, any other side builds
    // hasOne.
    return relationship.side == RelationshipBase.RIGHT ? belongsTo(relationship) : hasOne(relationship);
  }

  protected final <T extends ActiveRecordBase> Association.Many<T> manyToOne(Relationship<T> relationship) {
    // The RIGHT side of a many-to-one relationship throws a RuntimeException; only the owning side
    // is built.
    if(relationship.side == RelationshipBase.RIGHT) {
      throw new RuntimeException("Not supported");
    }
    return hasMany(relationship);
  }

  protected final <T extends ActiveRecordBase> Association.Many<T> manyToMany(Relationship<T> relationship) {
    // RIGHT side builds belongsToAndHasMany, any other side builds hasAndBelongsToMany.
    return relationship.side == RelationshipBase.RIGHT ? belongsToAndHasMany(relationship) : hasAndBelongsToMany(relationship);
  }

  // hasXXX
  /**
   * Sets up a one-to-one direct association relationship
   */
  protected final <T extends ActiveRecordBase> Association.One<T> hasOne(Relationship<T> relationship) {
    return new HasOneAndBelongsToOne<T>(relationship);
  }
  
  /**
   * Sets up a one-to-one direct association relationship
   */  
  protected final <T extends ActiveRecordBase> Association.One<T> hasOne(Class<T> targetClass) {
    return hasOne(Relationship.has(targetClass));
  }
  
  /**
   * Sets up a one-to-one direct association relationship
   */  
  protected final <T extends ActiveRecordBase> Association.One<T> hasOne(Class<T> targetClass, int options) {
    return hasOne(Relationship.has(targetClass, options));
  }
  
  /**
   * Sets up a one-to-one direct association relationship
   */  
  protected final <T extends ActiveRecordBase> Association.One<T> hasOne(Class<T> targetClass, String columnName) {
    return hasOne(Relationship.has(targetClass, columnName));
  }
  
  /**
   * Sets up a one-to-one direct association relationship
   */  
  protected final <T extends ActiveRecordBase> Association.One<T> hasOne(Class<T> targetClass, String columnName, int options) {
    return hasOne(Relationship.has(targetClass, columnName, options));
  }

  /**
   * Sets up a one-to-many direct association relationship
   */
  protected final <T extends ActiveRecordBase> Association.Many<T> hasMany(Relationship<T> relationship) {
    return new HasManyAndBelongsToOne<T>(relationship);
  }
  
  /**
   * Sets up a one-to-many direct association relationship
   */  
  protected final <T extends ActiveRecordBase> Association.Many<T> hasMany(Class<T> targetClass, int options) {
    return hasMany(Relationship.has(targetClass, options));
  }
  
  /**
   * Sets up a one-to-many direct association relationship
   */  
  protected final <T extends ActiveRecordBase> Association.Many<T> hasMany(Class<T> targetClass) {
    return hasMany(Relationship.has(targetClass));
  }
  
  /**
   * Sets up a one-to-many direct association relationship
   */  
  protected final <T extends ActiveRecordBase> Association.Many<T> hasMany(Class<T> targetClass, String columnName) {
    return hasMany(Relationship.has(targetClass, columnName));
  }
  
  /**
   * Sets up a one-to-many direct association relationship
   */  
  protected final <T extends ActiveRecordBase> Association.Many<T> hasMany(Class<T> targetClass, String columnName, int options) {
    return hasMany(Relationship.has(targetClass, columnName, options));
  }

  // belongsToXXX
  /**
   * Sets up a one-to-one indirect association relationship
   */
  protected final <T extends ActiveRecordBase> Association.One<T> belongsTo(Relationship<T> relationship) {
    return new BelongsToOne<T>(relationship);
  }
  
  /**
   * Sets up a one-to-one indirect association relationship
   */
  protected final <T extends ActiveRecordBase> Association.One<T> belongsTo(Class<T> targetClass) {
    return belongsTo(Relationship.belongsTo(targetClass));
  }
  
  /**
   * Sets up a one-to-one indirect association relationship
   */  
  protected final <T extends ActiveRecordBase> Association.One<T> belongsTo(Class<T> targetClass,String columnName) {
    return belongsTo(Relationship.belongsTo(targetClass, columnName));
  }
  
  /**
   * Sets up a one-to-one indirect association relationship
   */  
  protected final <T extends ActiveRecordBase> Association.One<T> belongsTo(Class<T> targetClass, int options) {
    return belongsTo(Relationship.belongsTo(targetClass, options));
  }
  
  /**
   * Sets up a one-to-one indirect association relationship
   */  
  protected final <T extends ActiveRecordBase> Association.One<T> belongsTo(Class<T> targetClass, String columnName, int options) {
    return belongsTo(Relationship.belongsTo(targetClass, columnName, options));
  }

  // hasAndBelongsToMany
  /**
   * Sets up a many-to-many direct association relationship
   */
  protected final <T extends ActiveRecordBase> Association.Many<T> hasAndBelongsToMany(Relationship<T> relationship) {
    return new HasManyAndBelongsToMany<T>(relationship);
  }
   
  /**
   * Sets up a many-to-many direct association relationship
   */  
  protected final <T extends ActiveRecordBase> Association.Many<T> hasAndBelongsToMany(Class<T> targetClass) {
    return hasAndBelongsToMany(Relationship.has(targetClass));
  }

  /**
   * Sets up a many-to-many direct association relationship
   */  
  protected final <T extends ActiveRecordBase> Association.Many<T> hasAndBelongsToMany(Class<T> targetClass, int options) {
    return hasAndBelongsToMany(Relationship.has(targetClass, options));
  }

  /**
   * Sets up a many-to-many direct association relationship
   */  
  protected final <T extends ActiveRecordBase> Association.Many<T> hasAndBelongsToMany(Class<T> targetClass, String columnName) {
    return hasAndBelongsToMany(Relationship.has(targetClass, columnName));
  }

  /**
   * Sets up a many-to-many direct association relationship
   */  
  protected final <T extends ActiveRecordBase> Association.Many<T> hasAndBelongsToMany(Class<T> targetClass, String columnName, int options) {
    return hasAndBelongsToMany(Relationship.has(targetClass, columnName, options));
  }
  
  // belongsToAndHasMany  
  /**
   * Sets up a many-to-many indirect association relationship
   */  
  protected final <T extends ActiveRecordBase> Association.Many<T> belongsToAndHasMany(Relationship<T> relationship) {
    return new BelongsToManyAndHasMany<T>(relationship);
  }
  
  /**
   * Sets up a many-to-many indirect association relationship
   */  
  protected final <T extends ActiveRecordBase> Association.Many<T> belongsToAndHasMany(Class<T> targetClass) {
    return belongsToAndHasMany(Relationship.belongsTo(targetClass));
  }
  
  /**
   * Sets up a many-to-many indirect association relationship
   */  
  protected final <T extends ActiveRecordBase> Association.Many<T> belongsToAndHasMany(Class<T> targetClass, String cidField) {
    return belongsToAndHasMany(Relationship.belongsTo(targetClass, cidField));
  }

  /**
   * Each inner association class is non-static, so it holds this record and hands it back from
   * getParent as the owner of the association.
   */
  final class HasManyAndBelongsToOne<T extends ActiveRecordBase> extends HasManyBase<T> {
    HasManyAndBelongsToOne(Relationship<T> relationship) {
      super(relationship);
    }
    
    public ActiveRecordBase getParent() {
      return ActiveRecordBase.this;
    }
  }
  
  final class HasManyAndBelongsToMany<T extends ActiveRecordBase> extends HasAndBelongsToManyBase<T> {
    HasManyAndBelongsToMany(Relationship<T> relationship) {
      super(relationship);
    }
    
    public ActiveRecordBase getParent() {
      return ActiveRecordBase.this;
    }
  }

  final class BelongsToManyAndHasMany<T extends ActiveRecordBase> extends BelongsToAndHasManyBase<T> {
    BelongsToManyAndHasMany(Relationship<T> relationship) {
      super(relationship);
    }
    public ActiveRecordBase getParent() {
      return ActiveRecordBase.this;
    }
  }
  
  final class HasOneAndBelongsToOne<T extends ActiveRecordBase> extends HasOneBase<T> {
    HasOneAndBelongsToOne(Relationship<T> relationship) {
      super(relationship);
    }
    
    public ActiveRecordBase getParent() {
      return ActiveRecordBase.this;
    }
  }
  
  final class BelongsToOne<T extends ActiveRecordBase> extends BelongsToBase<T> {
    BelongsToOne(Relationship<T> relationship) {
      super(relationship);
    }
    
    public ActiveRecordBase getParent() {
      return ActiveRecordBase.this;
    }
  }
  
  @Override
  public boolean equals(Object o) {
  	if (this == o) {
  		return true;
  	}
    if (o == null) {
      return false;
    }
    // Exact class match, so a subclass instance with the same id is never equal.
    if (getClass() != o.getClass()) { //Require exact class match
      return false;
    }
    if (!(o instanceof ActiveRecordBase)) {
      return false;
    }
    ActiveRecordBase that = (ActiveRecordBase) o;
    // Unsaved records all share id 0, so one is equal only to itself, which the identity check
    // above already handled.
    if (isNewRecord()) {
      return false;
    }
    return (that.getId() == this.getId());
    
  }
  
  /**
   * Goes straight to ActiveRecord.destroy by id through its own session, bypassing the transaction
   * and batch routing that delete uses.
   */
  public final void destroy() throws ActiveRecordException {
    Session session = getDatabase().getSession();
    try {
      ActiveRecord.destroy(session, getClassInfo(), getId());
    } finally {
      Session.release(session);
    }
  }

  /**
   * Observers are registered by the current id, so registering on an unsaved record uses id 0.
   */
  @Deprecated
  public final void addObserver(Observer observer) {
    getDatabase().addIdObserver(getId(), observer);
  }

  @Deprecated
  public final void removeObserver(Observer observer) {
    getDatabase().removeIdObserver(getId(), observer);
  }

  /**
   * Registration is keyed by the current id, like the deprecated Observer form.
   */
  public final void addObserver(MessageThread msgThread, SimpleMessage<DatabaseNotification> msg) {
    getDatabase().addIdObserver(getId(), msgThread, msg);
  }

  public final void removeObserver(MessageThread msgThread, SimpleMessage<DatabaseNotification> msg) {
    getDatabase().removeIdObserver( getId(), msgThread, msg);
  }

  /**
   * Synchronized on the record; saves with the event through a session that is always released.
   */
  final synchronized void save(Event e) throws ActiveRecordException {
    Session session = getSession();
    try {
      session.save(this, e);
    } finally {
      Session.release(session);
    }
  }

  /**
   * Uses the caller's session and leaves its release to the caller.
   */
  final synchronized void save(Session session, Event e) throws ActiveRecordException {
    session.save(this, e);
  }

  /**
   * Derived from the runtime class, so a subclass may map to its own table.
   */
  final String tableName() throws ActiveRecordException {
    return ActiveRecord.tableName(getClass());
  }


}
