package com.belraria.oasis.activerecord;

/**
 * Deprecated view of a belongs-to field; it shares the data of the BelongsToBase it wraps.
 */
@Deprecated
public class BelongsTo<T extends ActiveRecordBase> extends Association<T> implements Association.One<T> {
	BelongsToData data;

	BelongsTo(BelongsToBase<T> base) {
		super(base);
		// Holds the same data object as the base, so changes made through either one are seen by
		// both.
		data = base.getData();
	}

	@Override
	BelongsToData getData() {
		return data;
	}

	public long getAssociateId() {
		return data.getId();
	}

	public long getId() {
		return data.getId();
	}

	/**
	 * Sets the stored foreign key, as read from the database.
	 */
	void setAssociationId(long id) {
		// Also drops any associate set since but not yet saved.
		data.setCurrentAssociateId(id);
	}

	@SuppressWarnings("unchecked")
	public T get() throws ActiveRecordException {
		return (T) data.get();
	}

	public void set(T associate) throws ActiveRecordException {
		data.set(associate);
	}
}
