package com.belraria.oasis.activerecord;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * An association between a parent record and records of another class, held in a field of the
 * parent. The deprecated classes (HasMany, HasOne, BelongsTo, ManyToMany, ...) extend it; the
 * relationship based ones (HasManyBase, HasOneBase, BelongsToBase, ManyToManyBase, ...) only
 * implement its interfaces and use these classes as views for the older query methods.
 */
public abstract class Association<T extends ActiveRecordBase> {

	/**
	 * Stays null for the (left, right) and protected constructors.
	 */
	ActiveRecordBase parent;
	AssociationInfo associationInfo;
	Relationship<T> relationship;

	/**
	 * Any value of an association field.
	 */
	public interface To<T extends ActiveRecordBase> {
		ActiveRecordBase getParent();
		Relationship<T> getRelationship();
	}

	/**
	 * A field holding at most one associate.
	 */
	public interface One<T extends ActiveRecordBase> extends To<T> {
		T get() throws ActiveRecordException;
		void set(T associate) throws ActiveRecordException;
		/** As set, run when batch executes (at once when batch is null). */
		default void set(Batch batch, final T associate) throws ActiveRecordException {
			// With a batch the set is deferred, so it acts on the state when the batch executes,
			// not now.
			if (batch == null) {
				set(associate);
				return;
			}
			// The write closure captures associate and runs set when the batch executes it.
			BatchOperation.AssociationOperation op = new BatchOperation.AssociationOperation() {
			};
			op.write = () -> set(associate);
			batch.add(op);
		}
		long getAssociateId() throws ActiveRecordException;
		/** The associate id, 0 for none. */
		long getId();
		/** As get, typed as the subclass the caller expects. */
		@SuppressWarnings("unchecked")
		default <S extends T> S find() throws ActiveRecordException {
			// Unchecked cast: a wrong S fails only where the caller uses the result.
			return (S) get();
		}
		/** True when record is the associate. */
		default boolean is(ActiveRecordBase record) throws ActiveRecordException {
			// A null record is never the associate. Ids are compared, so any object with the
			// associate's id matches.
			return record != null && getAssociateId() == record.getId();
		}
	}

	/**
	 * A field holding any number of associates.
	 */
	public interface Many<T extends ActiveRecordBase> extends To<T>, Collection<T> {
		void push(T associate) throws ActiveRecordException;
		void push(Batch batch, T associate) throws ActiveRecordException;
		void remove(T associate) throws ActiveRecordException;
		void clear() throws ActiveRecordException;
		int getCount() throws ActiveRecordException;
		T get(int index) throws ActiveRecordException;
		List<T> getAll() throws ActiveRecordException;
		List<T> getAllIncremental(int offset, int limit) throws ActiveRecordException;
	}

	/**
	 * Marks the left ("has") side of an association.
	 */
	public interface Left {
	}

	interface _ManyToMany<T extends ActiveRecordBase> extends Many<T> {
	}

	/**
	 * Base of the relationship based to-many associations; the query methods of Collection that
	 * take an Sql go through the deprecated view returned by getAssociation.
	 */
	abstract static class AbstractToMany<T extends ActiveRecordBase> implements Many<T> {
		Relationship<T> relationship;

		AbstractToMany(Relationship<T> relationship) {
			this.relationship = relationship;
		}

		public abstract ActiveRecordBase getParent();

		abstract Association<T> getAssociation();

		abstract AssociationInfo getAssociationInfo();

		abstract <V extends ActiveRow> Object executeAll(Session session, int type, Class<V> cl,
				SqlStatement sql, int offset, int size) throws ActiveRecordException;

		public Relationship<T> getRelationship() {
			return relationship;
		}

		ActiveClassRef<T> getChildClassRef() {
			return relationship.getChildClassRef(getParent().getDatabase());
		}

		/**
		 * Delegates to the static form: an empty list for FIND, else 0.
		 */
		Object executeAllFailed(int type, Class<?> cl) {
			return Association.executeAllFailed(type, cl);
		}

		@SuppressWarnings("unchecked")
		private Many<T> many() {
			return (Many<T>) getAssociation();
		}

		public Class<T> getType() {
			return relationship.childClass;
		}

		public SqlFind<T> sqlAll() throws ActiveRecordException {
			return sqlAll(getChildClassRef());
		}

		public <V extends T> SqlFind<V> sqlAll(Class<V> childClass) throws ActiveRecordException {
			return sqlAll(getChildClassRef().subClass(childClass));
		}

		public T build() throws ActiveRecordException {
			return build(getType());
		}

		public T findById(long id) throws ActiveRecordException {
			return many().findById(id);
		}

		/**
		 * Without an Sql, findFirst, findAll and countAll use the relationship's own query
		 * (sqlAll). The Sql-taking forms go through the deprecated view.
		 */
		public T findFirst() throws ActiveRecordException {
			return ActiveRecord.findFirst(sqlAll());
		}

		public T findFirst(Sql where) throws ActiveRecordException {
			return many().findFirst(where);
		}

		public T findFirst(Sql sql, int offset) throws ActiveRecordException {
			return many().findFirst(sql, offset);
		}

		public <V extends ActiveRow> V findFirst(Class<V> rowClass) throws ActiveRecordException {
			return many().findFirst(rowClass);
		}

		public <V extends ActiveRow> V findFirst(Class<V> rowClass, Sql sql, int offset) throws ActiveRecordException {
			return many().findFirst(rowClass, sql, offset);
		}

		public List<T> findAll() throws ActiveRecordException {
			return ActiveRecord.find(sqlAll());
		}

		public List<T> findAll(int offset, int size) throws ActiveRecordException {
			return many().findAll(offset, size);
		}

		public List<T> findAll(Sql sql) throws ActiveRecordException {
			return many().findAll(sql);
		}

		public List<T> findAll(Sql sql, int offset, int size) throws ActiveRecordException {
			return many().findAll(sql, offset, size);
		}

		public <V extends ActiveRow> List<V> findAll(Class<V> rowClass) throws ActiveRecordException {
			return many().findAll(rowClass);
		}

		public <V extends ActiveRow> List<V> findAll(Class<V> rowClass, Sql sql, int offset, int size) throws ActiveRecordException {
			return many().findAll(rowClass, sql, offset, size);
		}

		public int countAll() throws ActiveRecordException {
			return ActiveRecord.count(sqlAll());
		}

		public int countAll(Sql sql) throws ActiveRecordException {
			return many().countAll(sql);
		}

		public int countAll(Sql sql, int offset, int size) throws ActiveRecordException {
			return many().countAll(sql, offset, size);
		}

		public int countAll(Class<? extends ActiveRow> rowClass) throws ActiveRecordException {
			return many().countAll(rowClass);
		}

		public int countAll(Class<? extends ActiveRow> rowClass, Sql sql, int offset, int size) throws ActiveRecordException {
			return many().countAll(rowClass, sql, offset, size);
		}

		public int updateAll(Sql sql) throws ActiveRecordException {
			return many().updateAll(sql);
		}

		public int updateAll(Sql sql, int offset, int size) throws ActiveRecordException {
			return many().updateAll(sql, offset, size);
		}

		public int updateAll(Class<? extends ActiveRecordBase> cl, Sql sql, int offset, int size) throws ActiveRecordException {
			return many().updateAll(cl, sql, offset, size);
		}
	}

	/**
	 * The in-memory state of one side of an association for one parent record.
	 */
	abstract static class Data {
		RelationshipBase.Info info;

		abstract To<ActiveRecordBase> getTo();

		ActiveRecordBase getParent() {
			return getTo().getParent();
		}

		Relationship<ActiveRecordBase> getRelationship() {
			return getTo().getRelationship();
		}

		ActiveClassRef<ActiveRecordBase> getChildClassRef() {
			return getRelationship().getChildClassRef(getParent().getDatabase());
		}

		/**
		 * A session on the database of the associate when it is stored, else on the parent's.
		 */
		Session getSession(ActiveRecordBase associate) {
			// A stored associate may live in another database, so its own session is used. New or
			// null associates fall back to the parent's.
			if (associate != null && !associate.isNewRecord()) {
				return associate.getSession();
			}
			return getParent().getSession();
		}

		/**
		 * The belongs-to side data held by the associate for this relationship.
		 */
		BelongsToData getBelongsToData(ActiveRecordBase associate) throws ActiveRecordException {
			// The right field is found on the associate. The result is null when that field holds
			// neither belongs-to type.
			return toBelongsToData(getBase(associate, info.getRightField(associate)));
		}

		/**
		 * Makes a new associate in the parent's database; the to-many data link it as well.
		 */
		ActiveRecordBase build(Class<ActiveRecordBase> activeRecordClass) throws ActiveRecordException {
			// Not stored, only bound to the parent's database.
			ActiveRecordBase associate = ActiveRecord.newInstance(activeRecordClass);
			associate.setDatabase(getParent().getDatabase());
			return associate;
		}
	}

	public Association(ActiveRecordBase parent, Class<? extends T> related) {
		this(parent, related, null, 0);
	}

	public Association(ActiveRecordBase parent, Class<? extends T> related, String name) {
		this(parent, related, name, 0);
	}

	@SuppressWarnings("unchecked")
	public Association(ActiveRecordBase parent, Class<? extends T> related, String name, int dependent) {
		this.parent = parent;
		this.relationship = (Relationship<T>) Relationship.create(related, name, dependent);
		// The runtime class of parent is recorded, not the declared type.
		this.associationInfo = ClassInfo.setAssociationInfo(this, parent.getClass(), related, name, dependent);
	}

	@SuppressWarnings("unchecked")
	public Association(Class<? extends ActiveRecordBase> left, Class<? extends ActiveRecordBase> right) {
		// No parent: this form relates two classes only.
		this.relationship = (Relationship<T>) Relationship.create(right);
		this.associationInfo = ClassInfo.setAssociationInfo(this, left, right, null);
	}

	/**
	 * A view over a relationship based association: same parent and relationship.
	 */
	Association(One<T> one) {
		// Parent and relationship come from the wrapped field, so the view and the field agree.
		this(one.getParent(), one.getRelationship());
	}

	Association(Many<T> many) {
		this(many.getParent(), many.getRelationship());
	}

	private Association(ActiveRecordBase parent, Relationship<T> relationship) {
		this.parent = parent;
		this.relationship = relationship;
		this.associationInfo = ClassInfo.setAssociationInfo(this, parent.getClass(), relationship.childClass,
				relationship.name, relationship.getDependentOption());
	}

	protected Association() {
	}

	abstract Data getData();

	public ActiveRecordBase getParent() {
		return parent;
	}

	public Relationship<T> getRelationship() {
		return relationship;
	}

	AssociationInfo getInfo() {
		return associationInfo;
	}

	ActiveClassRef<T> getChildClassRef() {
		return relationship.getChildClassRef(parent.getDatabase());
	}

	public Class<T> getType() {
		return relationship.childClass;
	}

	boolean isDependent() {
		// Any nonzero dependent option counts as dependent.
		return relationship.getDependentOption() != 0;
	}

	boolean isLeftSide() {
		// The left side is marked by implementing Left.
		return this instanceof Left;
	}

	static boolean isLeftSide(Class<?> associationClass) {
		return Left.class.isAssignableFrom(associationClass);
	}

	@SuppressWarnings("unchecked")
	public <V extends T> V build(Class<V> activeRecordClass) throws ActiveRecordException {
		// Cast through Class<?> to fit Data.build; the record is built as activeRecordClass.
		return (V) getData().build((Class<ActiveRecordBase>) (Class<?>) activeRecordClass);
	}

	public T build() throws ActiveRecordException {
		return build(getType());
	}

	/**
	 * What executeAll answers when it cannot query: an empty list for a find (type 1), else 0.
	 */
	static Object executeAllFailed(int type, Class<?> cl) {
		if (type == ActiveRecordCollection.FIND) {
			return new ArrayList<Object>();
		}
		return Integer.valueOf(0);
	}

	/**
	 * The value of an association field of a record.
	 */
	@SuppressWarnings("unchecked")
	static <T extends ActiveRecordBase> To<T> getBase(Object record, Field field) throws ActiveRecordException {
		try {
			// Made accessible so private association fields can be read.
			field.setAccessible(true);
			return (To<T>) field.get(record);
		} catch (IllegalAccessException e) {
			throw new ActiveRecordException(e);
		}
	}

	/**
	 * The association of a field as one of the deprecated Association classes; a relationship
	 * based field gives its view.
	 */
	@SuppressWarnings("unchecked")
	static Association<? extends ActiveRecordBase> get(Object record, Field field) throws ActiveRecordException {
		To<ActiveRecordBase> to = getBase(record, field);
		// Relationship-based types are checked first. Anything else is cast to Association: a null
		// field gives null, and another type throws ClassCastException.
		if (to instanceof AbstractToMany) {
			return ((AbstractToMany<ActiveRecordBase>) to).getAssociation();
		}
		if (to instanceof HasOneBase) {
			return ((HasOneBase<ActiveRecordBase>) to).getAssociation();
		}
		if (to instanceof BelongsToBase) {
			return ((BelongsToBase<ActiveRecordBase>) to).getAssociation();
		}
		return (Association<? extends ActiveRecordBase>) to;
	}

	/**
	 * The belongs-to data of a record for one of its relationships, null when the field is empty.
	 */
	static BelongsToData getBelongsToData(ActiveRecordBase record, RelationshipBase relationship) throws ActiveRecordException {
		return toBelongsToData(getBase(record, relationship.getField()));
	}

	private static BelongsToData toBelongsToData(To<?> to) {
		// Only BelongsToBase and BelongsTo carry belongs-to data; null or any other value gives
		// null.
		if (to instanceof BelongsToBase) {
			return ((BelongsToBase<?>) to).getData();
		}
		if (to instanceof BelongsTo) {
			return ((BelongsTo<?>) to).getData();
		}
		return null;
	}
}
