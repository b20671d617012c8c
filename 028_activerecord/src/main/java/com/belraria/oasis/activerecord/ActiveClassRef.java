package com.belraria.oasis.activerecord;

/** Reference to a record class within a database (the default one until bound). */
public class ActiveClassRef<T extends ActiveRecordBase> extends ClassRefBase implements ClassRef<T> {
	final Class<T> arClass;

	public ActiveClassRef(Class<T> arClass) {
		this.arClass = arClass;
	}

	public ActiveClassRef(Database database, Class<T> arClass) {
		super(database);
		this.arClass = arClass;
	}

	@SuppressWarnings("unchecked")
	ActiveClassRef(Database database, ClassInfo classInfo) {
		super(database, classInfo);
		this.arClass = (Class<T>) classInfo.arClass;
	}

	ActiveClassRef(Database database, DatabaseClassInfo dbClassInfo, Class<T> arClass) {
		super(database, dbClassInfo);
		this.arClass = arClass;
	}

	static <C extends ActiveRecordBase> ActiveClassRef<C> create(Class<C> arClass) {
		return new ActiveClassRef<C>(arClass);
	}

	static <C extends ActiveRecordBase> ActiveClassRef<C> create(Database database, Class<C> arClass) {
		return new ActiveClassRef<C>(database, arClass);
	}

	static ActiveClassRef<ActiveRecordBase> create(ClassInfo classInfo) {
		// A null database leaves the reference unbound.
		return new ActiveClassRef<ActiveRecordBase>(null, classInfo);
	}

	static ActiveClassRef<ActiveRecordBase> create(Database database, ClassInfo classInfo) {
		return new ActiveClassRef<ActiveRecordBase>(database, classInfo);
	}

	static <C extends ActiveRecordBase> ActiveClassRef<C> create(Database database, DatabaseClassInfo dbClassInfo, Class<C> arClass) {
		return new ActiveClassRef<C>(database, dbClassInfo, arClass);
	}

	/** The same database, narrowed to a subclass. */
	<S extends T> ActiveClassRef<S> subClass(Class<S> subClass) {
		// The subclass reference is bound to the database checkDatabase() returns.
		return new ActiveClassRef<S>(checkDatabase(), subClass);
	}

	public Class<T> getType() {
		return arClass;
	}

	@Override
	int getId(Session session) throws ActiveRecordException {
		return (int) getDatabaseInfo(session).getId();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof ActiveClassRef))
			return false;
		ActiveClassRef<?> that = (ActiveClassRef<?>) o;
		// Equal only for the same class on the same Database instance, compared by identity.
		return arClass.equals(that.arClass) && checkDatabase() == that.checkDatabase();
	}

	@Override
	public int hashCode() {
		// The hash uses the class only. This agrees with equals, since equal references share a
		// class.
		return arClass.hashCode();
	}
}
