package com.belraria.oasis.activerecord;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A column backed by a field of a record class. Static marker fields of the declaring class
 * qualify it: _sync_&lt;name&gt; (Annotation._Sync) and _localized_secondary_&lt;name&gt;
 * (Annotation._LocalizedSecondary).
 */
class ActiveColumn extends Column {
	final Field field;

	ActiveColumn(Field field) {
		super(field.getName());
		this.field = field;
		// Opened so that private record fields can be read and written by reflection.
		field.setAccessible(true);
	}

	static Column create(Field field) {
		// Association fields become AssociationColumn: a foreign key that is never written
		// directly.
		if (Association.class.isAssignableFrom(field.getType()) || Association.To.class.isAssignableFrom(field.getType()))
			return new AssociationColumn(field);
		return new ActiveColumn(field);
	}

	static Column create(Class<?> cl, String fieldName) throws ActiveRecordException {
		try {
			// getDeclaredField finds only fields declared by cl itself, not inherited ones. A
			// missing field becomes an ActiveRecordException.
			return create(cl.getDeclaredField(fieldName));
		} catch (NoSuchFieldException e) {
			throw new ActiveRecordException(e);
		}
	}

	static Column createUnique(Class<?> cl, String fieldName) throws ActiveRecordException {
		try {
			return new Unique(cl.getDeclaredField(fieldName));
		} catch (NoSuchFieldException e) {
			throw new ActiveRecordException(e);
		}
	}

	/** Fields starting with '_' and the id are kept by the ORM itself. */
	static boolean isWriteable(String name) {
		// _flags is the one system column that a partial update writes (Session.update)
		return name != null && (!name.startsWith("_") || name.equals("_flags")) && !name.equals(Name.ID);
	}

	static boolean isWriteable(Field field) {
		// Final fields are never written.
		return field != null && !Modifier.isFinal(field.getModifiers()) && isWriteable(field.getName());
	}

	boolean isWriteable() {
		return isWriteable(field);
	}

	@Override
	public Class<?> getType() {
		return field.getType();
	}

	@Override
	Field getField() {
		return field;
	}

	Object getValue(ActiveRecordBase record) throws ActiveRecordException {
		try {
			return field.get(record);
		} catch (IllegalAccessException e) {
			throw new ActiveRecordException(e);
		}
	}

	void setValue(ActiveRecordBase record, Object value) throws ActiveRecordException {
		try {
			field.set(record, value);
		} catch (IllegalAccessException e) {
			throw new ActiveRecordException(e);
		}
	}

	private boolean hasMarker(String prefix, Class<?> markerType) {
		try {
			// Looked up on the field's declaring class only. Example: the field title is marked by
			// a static _sync_title of type Annotation._Sync.
			Field marker = field.getDeclaringClass().getDeclaredField(prefix + field.getName());
			// A marker field that is not static, or has another type, doesn't count.
			return Modifier.isStatic(marker.getModifiers()) && marker.getType() == markerType;
		} catch (NoSuchFieldException e) {
			return false;
		}
	}

	@Override
	boolean isSync() {
		return hasMarker("_sync_", Annotation._Sync.class);
	}

	@Override
	boolean isLocalizedSecondary() {
		return hasMarker("_localized_secondary_", Annotation._LocalizedSecondary.class);
	}

	static class Unique extends ActiveColumn {
		Unique(Field field) {
			super(field);
		}

		@Override
		boolean isUnique() {
			return true;
		}
	}

	/** A field holding an association; a BelongsTo one is stored as the foreign key of its associate. */
	static class AssociationColumn extends ActiveColumn {
		Class<?> type;

		AssociationColumn(Field field) {
			super(field);
			this.type = field.getType();
		}

		@Override
		public Class<?> getType() {
			return type;
		}

		@Override
		boolean isForeignKey() {
			return true;
		}

		@Override
		boolean isWriteable() {
			return false;
		}
	}
}
