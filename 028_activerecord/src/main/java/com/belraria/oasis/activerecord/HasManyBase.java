/*
 * Implements the one-to-many side of an association on top of one lazily created HasManyData
 * object. Changes (push, remove, clear) go into the calling thread's batch when
 * ThreadBatch.getCache returns one; otherwise they go straight to the data object. Reads
 * (getCount, get, getAll) are delegated to that data object. Queries that take a session and SQL
 * are handed to a lazily built HasMany wrapper once the parent is saved. getData and
 * getAssociation are synchronized, so each instance builds at most one of each.
 */
package com.belraria.oasis.activerecord;

import java.util.List;

abstract class HasManyBase<T extends ActiveRecordBase> extends Association.AbstractToMany<T> implements Association.Left {
	HasManyBase<T>.Data data = null;

	HasManyBase(Relationship<T> relationship) {
		super(relationship);
	}

	/**
	 * Builds data on the first call and fills its info from the relationship for the current
	 * parent. Later calls return the same object, so associates kept in memory for an unsaved
	 * parent survive between calls.
	 */
	synchronized HasManyBase<T>.Data getData() {
		if (this.data == null) {
			this.data = new Data();
			this.data.info = this.relationship.getInfo(this.getParent());
		}
		return this.data;
	}

	public void push(T associate) throws ActiveRecordException {
		ThreadBatch b = ThreadBatch.getCache();

		// A new associate of a new parent is only remembered until the parent is saved, so it is
		// kept at once, where reads of the parent's associates see it, rather than in the batch.
		if (b != null && !(getParent().isNewRecord() && (associate == null || associate.isNewRecord()))) {
			this.push(b.myBatch, associate);
		} else {
			this.push(null, associate);
		}
	}

	public void push(Batch batch, T associate) throws ActiveRecordException {
		if (batch != null) {
			batch.add(new BatchOperation.Push<T>(this, associate));
		} else {
			this.getData().push(associate,null);
		}
	}


	/**
	 * Unlike push, removal goes to the batch whenever one exists, even when the parent and the
	 * associate are both unsaved.
	 */
	public void remove(T associate) throws ActiveRecordException {
		ThreadBatch b = ThreadBatch.getCache();

		if (b != null) {
			this.remove(b.myBatch, associate);
		} else {
			this.remove(null, associate);
		}
	}

	public void remove(Batch batch, T associate) throws ActiveRecordException {
		if (batch != null) {
			batch.add(new BatchOperation.Remove<T>(this, associate));
		} else {
			this.getData().remove(associate);
		}
	}

	public void clear() throws ActiveRecordException {
		ThreadBatch b = ThreadBatch.getCache();

		if (b != null) {
			this.clear(b.myBatch);
		} else {
			this.clear(null);
		}
	}

	/**
	 * A null batch applies the clear at once through the data object instead of queueing a Clear
	 * operation.
	 */
	public void clear(Batch batch) throws ActiveRecordException {
		if (batch != null) {
			batch.add(new BatchOperation.Clear<T>(this));
		} else {
			this.getData().clear();
		}
	}
	
	public int getCount() throws ActiveRecordException {
		return this.getData().getCount();
	}

	public T get(int index) throws ActiveRecordException {
		return (T)this.getData().get(index);
	}

	public List<T> getAll() throws ActiveRecordException {
		return (List<T>)(List)this.getData().getAll();
	}
	
	public List<T> getAllIncremental(int offset, int limit) throws ActiveRecordException {
		return (List<T>)(List)this.getData().getAllIncremental(offset, limit);
	}
	
	@Override
	<V extends ActiveRow> Object executeAll(Session session, int type,
			Class<V> cl, SqlStatement sql, int offset, int size) throws ActiveRecordException {
		// An unsaved parent has no id to match against a foreign key, so no query runs and
		// executeAllFailed supplies the result.
		if(getParent().isNewRecord()){
			return this.executeAllFailed(type, cl);
		}else{
    		return this.getAssociation().executeAll(session, type,cl, sql, offset, size);
		}
		
	}	

	 class Data extends HasManyData{		
		@Override
		Association.To<ActiveRecordBase> getTo() {
			return (Association.To<ActiveRecordBase>)(Association.To)HasManyBase.this;
		}		
	}
	 
	/**
	 * Before getData has run, the class info comes from the relationship's child class rather than
	 * from the data's right-hand class info.
	 */
	public ClassInfo getAssociateClassInfo() {
		if(data != null){
			return this.data.info.getRightClassInfo();
		}else{
			return ClassInfo.getClassInfo(this.relationship.childClass);
		}
	}

	@Override
	public <V extends T> V build(Class<V> activeRecordClass)
			throws ActiveRecordException {

		return (V) this.getData().build((Class) activeRecordClass);
	}

	public <V extends T> SqlFind<V> sqlAll(ClassRef<V> arClass)
			throws ActiveRecordException {
		return (SqlFind) this.getData().getAllSql((ClassRefBase) arClass);
	}
	
	/**
	 * Nothing is held in memory before getData has created data.
	 */
	public void clearInMemoryAssociates() {
		if (this.data != null) {
			this.data.newAssociates = null;
		}
	}
	
	@Deprecated
	HasMany<T> hasMany = null;
	/**
	 * Wraps this object in a single HasMany on first use; getAssociationInfo reads its info from
	 * that wrapper.
	 */
	@Deprecated
	synchronized HasMany<T> getAssociation() {
		if(hasMany == null){
			hasMany = new HasMany<T>(this);
		}
		return this.hasMany;
	}
	@Override
	@Deprecated
	AssociationInfo getAssociationInfo(){
		return this.getAssociation().getInfo();
	}
}
