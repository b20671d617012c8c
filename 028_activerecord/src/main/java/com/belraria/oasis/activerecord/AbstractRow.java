package com.belraria.oasis.activerecord;

import java.io.Serializable;

import org.json.JSONObject;

/** Common part of records and slices: the reference to their class and database. */
public abstract class AbstractRow extends ActiveRecord implements ActiveRow, Serializable {
	private static final long serialVersionUID = 1L;

	transient ActiveClassRef<ActiveRecordBase> classRef;

	abstract JSONObject toJSONObjectAllStrings();

	@SuppressWarnings("unchecked")
	ActiveClassRef<ActiveRecordBase> getClassRef() {
		if (classRef == null) {
			classRef = (ActiveClassRef<ActiveRecordBase>) ActiveClassRef.create(ClassInfo.getClassInfo((Class<? extends ActiveRecordBase>) getClass()));
		}
		return classRef;
	}

	public Database getDatabase() {
		return getClassRef().getDatabase();
	}

	void doSetDatabase(Database database) {
		getClassRef().setDatabase(database);
	}
}
