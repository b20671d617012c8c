/*
 * Gives the has side of a one-to-one association its reads and writes by delegating to one
 * HasOneData built lazily from the relationship's info for the parent. get, set and getAssociateId
 * all go through getData, and the inner Data hands the enclosing object back as its To side.
 * getAssociation wraps the same data in a HasOne, so both views share one state.
 */
package com.belraria.oasis.activerecord;

/**
 * Relationship based has side of a one-to-one association.
 */
abstract class HasOneBase<T extends ActiveRecordBase> implements Association.One<T>, Association.Left {
	Relationship<T> relationship;
	HasOneData data = null;

	HasOneBase(Relationship<T> relationship) {
		this.relationship = relationship;
	}

	public abstract ActiveRecordBase getParent();

	public Relationship<T> getRelationship() {
		return relationship;
	}

	/**
	 * Synchronized so that two threads cannot each build a Data and split the state; getParent is
	 * first called here.
	 */
	synchronized HasOneData getData() {
		if (data == null) {
			data = new Data();
			data.info = relationship.getInfo(getParent());
		}
		return data;
	}

	class Data extends HasOneData {
		@Override
		@SuppressWarnings("unchecked")
		Association.To<ActiveRecordBase> getTo() {
			return (Association.To<ActiveRecordBase>) (Association.To<?>) HasOneBase.this;
		}
	}

	@SuppressWarnings("unchecked")
	public T get() throws ActiveRecordException {
		return (T) getData().get();
	}

	public void set(T associate) throws ActiveRecordException {
		getData().set(associate);
	}

	public long getAssociateId() throws ActiveRecordException {
		ActiveRecordBase associate = getData().get();
		// A missing associate yields 0, so 0 stands for no associate.
		return associate == null ? 0 : associate.getId();
	}

	/**
	 * As getAssociateId, with a database failure thrown unchecked.
	 */
	public long getId() {
		try {
			return getAssociateId();
		} catch (ActiveRecordException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * This only exists to support the deprecated HasOne class.
	 */
	@Deprecated
	HasOne<T> hasOne = null;

	@Deprecated
	synchronized HasOne<T> getAssociation() {
		if (hasOne == null) {
			hasOne = new HasOne<T>(this);
		}
		return hasOne;
	}
}
