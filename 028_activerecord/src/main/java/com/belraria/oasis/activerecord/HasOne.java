package com.belraria.oasis.activerecord;

/**
 * Deprecated view of a has-one field; it shares the data of the HasOneBase it wraps.
 */
@Deprecated
public class HasOne<T extends ActiveRecordBase> extends HasAssociation<T> implements Association.One<T> {
	HasOneData data;

	HasOne(HasOneBase<T> base) {
		super(base);
		// Takes the base's data object, so this view and the base read and write the same
		// associate.
		data = base.getData();
	}

	@Override
	HasOneData getData() {
		return data;
	}

	@SuppressWarnings("unchecked")
	public T get() throws ActiveRecordException {
		return (T) data.get();
	}

	public void set(T associate) throws ActiveRecordException {
		data.set(associate);
	}

	public long getAssociateId() throws ActiveRecordException {
		ActiveRecordBase associate = data.get();
		// 0 stands for no associate.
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
}
