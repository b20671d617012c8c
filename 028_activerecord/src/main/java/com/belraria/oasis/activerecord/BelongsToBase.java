package com.belraria.oasis.activerecord;

/**
 * Relationship based belongs-to side of a one-to-one or one-to-many association: the parent
 * record holds the foreign key column of the field.
 */
abstract class BelongsToBase<T extends ActiveRecordBase> implements Association.One<T> {
	Relationship<T> relationship;
	BelongsToData data = null;

	BelongsToBase(Relationship<T> relationship) {
		this.relationship = relationship;
	}

	public abstract ActiveRecordBase getParent();

	public Relationship<T> getRelationship() {
		return relationship;
	}

	synchronized BelongsToData getData() {
		// One Data per base, created under the lock with the relationship's info for the parent.
		if (data == null) {
			data = new Data();
			data.info = relationship.getInfo(getParent());
		}
		return data;
	}

	class Data extends BelongsToData {
		@Override
		@SuppressWarnings("unchecked")
		Association.To<ActiveRecordBase> getTo() {
			// The cast through a wildcard lets this base serve as the data's
			// Association.To<ActiveRecordBase>.
			return (Association.To<ActiveRecordBase>) (Association.To<?>) BelongsToBase.this;
		}
	}

	/**
	 * The associate id written to the foreign key column, 0 for none.
	 */
	public long getId() {
		return getData().getId();
	}

	void setCurrentAssociateId(long id) {
		getData().setCurrentAssociateId(id);
	}

	public long getAssociateId() {
		return getData().getId();
	}

	@SuppressWarnings("unchecked")
	public T get() throws ActiveRecordException {
		return (T) getData().get();
	}

	public void set(T associate) throws ActiveRecordException {
		getData().set(associate);
	}

	/**
	 * As set, run when batch executes; a record not stored yet is stored then, with the key (as
	 * code that links new records in a batch and then reads them back expects).
	 */
	@Override
	public void set(Batch batch, final T associate) throws ActiveRecordException {
		if (batch == null) {
			set(associate);
			return;
		}
		BatchOperation.AssociationOperation op = new BatchOperation.AssociationOperation() {
		};
		op.write = () -> {
			set(associate);
			// For a new parent, set only keeps the link in memory; saving the parent writes the
			// key.
			if (getParent().isNewRecord())
				getParent().save();
		};
		batch.add(op);
	}

	/**
	 * This only exists to support the deprecated BelongsTo class.
	 */
	@Deprecated
	BelongsTo<T> belongsTo = null;

	@Deprecated
	synchronized BelongsTo<T> getAssociation() {
		// Made on first use and then reused; the deprecated view shares this base's data.
		if (belongsTo == null) {
			belongsTo = new BelongsTo<T>(this);
		}
		return belongsTo;
	}
}
