package com.belraria.oasis.activerecord;

import java.io.Serializable;

import org.json.JSONObject;
import org.json.JSONSerializable;

/** Common part of records and slices: the reference to their class and database; written as text, they are their JSON. */
public abstract class AbstractRow extends ActiveRecord implements ActiveRow, JSONSerializable, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Transient: after deserialization getClassRef rebuilds it from the class, bound to no
	 * database, which means the default one.
	 */
	transient ActiveClassRef<ActiveRecordBase> classRef;

	abstract JSONObject toJSONObjectAllStrings();

	public String toJSONString() {
		return toJSONObject().toString();
	}

	@Override
	public String toString() {
		return toJSONString();
	}

	@SuppressWarnings("unchecked")
	ActiveClassRef<ActiveRecordBase> getClassRef() {
		if (classRef == null) {
			// The reference is created lazily and then cached. Every later call returns the same
			// instance.
			classRef = ActiveClassRef.create(ClassInfo.getClassInfo((Class<? extends ActiveRecordBase>) getClass()));
		}
		return classRef;
	}

	public Database getDatabase() {
		return getClassRef().getDatabase();
	}

	/**
	 * Binds the row's class reference, so every later getDatabase on this row returns that
	 * database.
	 */
	void doSetDatabase(Database database) {
		getClassRef().setDatabase(database);
	}
}
