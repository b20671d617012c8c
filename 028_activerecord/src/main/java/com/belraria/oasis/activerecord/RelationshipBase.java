/*
 * Models one end of an association between active record classes, together with the shared Info
 * object that pairs both ends. A relationship's side (LEFT for the has end, RIGHT for the
 * belongs-to end) decides which of Info's left and right Side entries it reads for its own field,
 * its parent class and its associate. Info is filled by the set*Side methods. A missing side is
 * worked out lazily from the other side's associate type, or by loading the child's class info.
 * Foreign key columns are built from a table name, the relationship name and "_id".
 */
package com.belraria.oasis.activerecord;

import java.lang.reflect.Field;

abstract class RelationshipBase
{
	String name;
	/**
	 * One of UNKNOWN, LEFT or RIGHT. isHasSide and getParentField treat any value but RIGHT as the
	 * has end, but getAssociateClassInfo treats only LEFT that way.
	 */
	int side;
	/**
	 * Relationship.Option flags. getDependentOption masks them with DEPENDENT_MASK, while
	 * isDependentDestroy compares the whole value.
	 */
	int options;
	/**
	 * Shared with the paired relationship and null until registered. toString and
	 * getForeignKeyColumnName fall back to the associate type when it is null.
	 */
	Info info;

	// Relationship side
	static final int UNKNOWN = 0;
	static final int LEFT = 1;
	static final int RIGHT = 2;

	// Relationship type
	static final int TYPE_UNKNOWN = 0;
	static final int TYPE_HAS_ONE = 1;
	static final int TYPE_HAS_MANY = 2;
	static final int TYPE_MANY_TO_MANY = 3;


	static class Info
	{
		class Side
		{
			ClassInfo classInfo;
			RelationshipBase relationship;
			Field field;

			Side(ClassInfo classInfo, RelationshipBase relationship, Field field)
			{
				this.classInfo = classInfo;
				this.relationship = relationship;
				this.field = field;
			}

			public String toString()
			{
				StringBuilder sb = new StringBuilder(256);
				sb.append(field.getName()).append(": ").append(relationship.toString());
				return sb.toString();
			}
		}
		class Left extends Side
		{
			/**
			 * Takes the class info from hasOne's parent and reuses hasOne's relationship.
			 */
			Left(HasOneBase<ActiveRecordBase> hasOne, Field field) throws ActiveRecordException
			{
				super(hasOne.getParent().getClassInfo(), hasOne.relationship, field);
			}
		}
		class RightBelongsTo extends Side
		{
			String foreignKeyName;
			RightBelongsTo(ClassInfo classInfo, RelationshipBase relationship, Field field)
			{
				super(classInfo, relationship, field);
			}
			/**
			 * Built once under the lock and cached. For example, left table "users" with
			 * relationship name "owner" gives "users_owner_id".
			 */
			String getForeignKeyName()
			{
				if (foreignKeyName == null) {
					synchronized (this) {
						if (foreignKeyName == null) {
							foreignKeyName = generateForeignKeyName(getLeftClassInfo(), relationship.name);
						}
					}
				}
				return foreignKeyName;
			}
		}
		int type;
		Side left;
		Side right;
		JoinTable joinTable;

		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append(type).append(" (")
				.append(left).append(", ")
				.append(right)
				.append(")");
			return sb.toString();
		}

		/**
		 * Uses the left name when left exists, otherwise the right name. With neither side set it
		 * throws NullPointerException.
		 */
		String getName()
		{
			if (left != null) return left.relationship.name;
			return right.relationship.name;
		}

		ClassInfo getLeftClassInfo()
		{
			// With no left side, the left class is the associate type of the right relationship.
			if (left == null) {
				synchronized (this) {
					return ClassInfo.getClassInfo(right.relationship.getAssociateType());
				}
			}
			return left.classInfo;
		}
		ClassInfo getRightClassInfo()
		{
			if (right == null) {
				synchronized (this) {
					return ClassInfo.getClassInfo(left.relationship.getAssociateType());
				}
			}
			return right.classInfo;
		}
		ClassRefBase getRightClassRef()
		{
			if (right == null) {
				synchronized (this) {
					return ActiveClassRef.create(left.relationship.getAssociateType());
				}
			}
			return ActiveClassRef.create(right.classInfo);
		}
		String getForeignKeyName()
		{
			// Without a right side the key is regenerated on each call. Otherwise it is cached on
			// the right side, and the cast needs right to have been set by setBelongsToSide.
			if (right == null) {
				return generateForeignKeyName(getLeftClassInfo(), left.relationship.name);
			}
			else {
				return ((RightBelongsTo)right).getForeignKeyName();
			}
		}
		Field getRightField(final ActiveRecordBase child)
				throws ActiveRecordException
		{
			if (right == null) {
				// Loading the child's class info may register the missing side
				child.getClassInfo();
				// The side is checked again because loading class info may have filled it. Error
				// code 5 signals the unpaired association.
				if (right == null) {
					throw new ActiveRecordException(5,
							"Missing paired association for " + this + " in " + child.getClass());
				}
			}
			return right.field;
		}
		Field getLeftField(final ActiveRecordBase child)
				throws ActiveRecordException
		{
			if (left == null) {
				// Loading the child's class info may register the missing side
				child.getClassInfo();
				if (left == null) {
					throw new ActiveRecordException(5,
							"Missing paired association for " + this + " in " + child.getClass());
				}
			}
			return left.field;
		}
		JoinTable getJoinTable()
		{
			// Built on first use from the name and both classes' record types, then reused.
			if (joinTable == null) {
				joinTable = new JoinTable(getName(), getLeftClassInfo().arClass, getRightClassInfo().arClass);
			}
			return joinTable;
		}

		public void setHasOneLeftSide(ClassInfo classInfo, RelationshipBase relationship, Field field)
		{
			type = TYPE_HAS_ONE;
			left = new Side(classInfo, relationship, field);
		}

		public void setHasManyLeftSide(ClassInfo classInfo, RelationshipBase relationship, Field field)
		{
			type = TYPE_HAS_MANY;
			left = new Side(classInfo, relationship, field);
		}

		public void setManyToManyLeftSide(ClassInfo classInfo, RelationshipBase relationship, Field field)
		{
			type = TYPE_MANY_TO_MANY;
			left = new Side(classInfo, relationship, field);
		}

		public void setManyToManyRightSide(ClassInfo classInfo, RelationshipBase relationship, Field field)
		{
			type = TYPE_MANY_TO_MANY;
			right = new Side(classInfo, relationship, field);
		}

		/**
		 * Leaves type as set by the left-side setter, or TYPE_UNKNOWN if none ran.
		 */
		public void setBelongsToSide(ClassInfo classInfo, RelationshipBase relationship, Field field)
		{
			right = new RightBelongsTo(classInfo, relationship, field);
		}
	}

	/**
	 * A null name is skipped. For example, table "posts" with null name gives "posts_id", and with
	 * "author" gives "posts_author_id".
	 */
	static String generateForeignKeyName(ClassInfo classInfo, String name)
	{
		StringBuilder sb = new StringBuilder(128);
		sb.append(classInfo.getTableName());
		if (name != null) {
			sb.append("_").append(name);
		}
		sb.append("_id");
		return sb.toString();
	}

	public String getName()
	{
		return name;
	}

	public abstract Class<? extends ActiveRecordBase> getAssociateType();
	abstract void setAssociateType(Class<? extends ActiveRecordBase> associateType);

	public boolean isHasSide()
	{
		return side != RIGHT;
	}

	boolean isDependentDestroy()
	{
		return options == Relationship.Option.DEPENDENT_DESTROY;
	}

	String getJoinTableForeignKeyName()
	{
		// The has end stores its own id in "has_id" and the associate's in "belongs_id".
		// getJoinTableAssociateForeignKeyName returns the reverse.
		if (isHasSide()) {
			return "has_id";
		}
		return "belongs_id";
	}

	String getJoinTableAssociateForeignKeyName()
	{
		if (!isHasSide()) {
			return "has_id";
		}
		return "belongs_id";
	}

	final int getOptions()
	{
		return options;
	}

	final int getDependentOption()
	{
		return (options & Relationship.Option.DEPENDENT_MASK);
	}

	Association.To<ActiveRecordBase> getAssociation(final ActiveRecordBase me)
		throws ActiveRecordException
	{
		return Association.getBase(me, getParentField());
	}

	/**
	 * Gives a form such as "User.HasMany<Post> posts". The side label comes from info.type and
	 * side, and a missing info leaves only the associate type and name.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder(256);
		if (info != null) {
			sb.append(Util.getShortClassName(getParentClassInfo().arClass)).append('.');
			switch (info.type) {
			case TYPE_HAS_MANY:
				if (side == LEFT) {
					sb.append("HasMany<");
				}
				else if (side == RIGHT) {
					sb.append("BelongsTo<");
				}
				else {
					sb.append("?ManyToOne<");
				}
				break;
			case TYPE_HAS_ONE:
				if (side == LEFT) {
					sb.append("HasOne<");
				}
				else if (side == RIGHT) {
					sb.append("BelongsTo<");
				}
				else {
					sb.append("?OneToOne<");
				}
				break;
			case TYPE_MANY_TO_MANY:
				if (side == LEFT) {
					sb.append("HasManyToMany<");
				}
				else if (side == RIGHT) {
					sb.append("BelongsManyToMany<");
				}
				else {
					sb.append("?ManyToMany<");
				}
				break;
			}
		}
		sb.append(Util.getShortClassName(getAssociateType()));
		if (info != null) sb.append('>');
		if (name != null) sb.append(' ').append(name);
		return sb.toString();
	}

	Field getField()
	{
		// A RIGHT relationship reads the right Side. UNKNOWN reads the left, just as
		// getParentField does.
		if (side == RIGHT) {
			return info.right.field;
		}
		return info.left.field;
	}

	Field getAssociateField()
	{
		if (side == RIGHT) {
			return info.left.field;
		}
		return info.right.field;
	}

	Field getParentField()
	{
		if (side != RIGHT) {
			return info.left.field;
		}
		return info.right.field;
	}

	ClassInfo getParentClassInfo()
	{
		if (side == RIGHT) {
			return info.right.classInfo;
		}
		return info.left.classInfo;
	}

	ClassInfo getAssociateClassInfo()
	{
		// Only LEFT reads the right Side, so both UNKNOWN and RIGHT get the left class.
		if (side == LEFT) {
			return info.right.classInfo;
		}
		return info.left.classInfo;
	}

	public final String getForeignKeyColumnName()
	{
		if (info != null) {
			return info.getForeignKeyName();
		}
		// With no info yet, the table of the associate type is used.
		return generateForeignKeyName(ClassInfo.getClassInfo(getAssociateType()), getName());
	}

	public boolean equals(final Object o)
	{
		// Equal when names match (two nulls match) and the associate types are the exact same
		// class. A non-RelationshipBase argument throws ClassCastException.
		final RelationshipBase rhs = (RelationshipBase)o;
		if (name == null) {
			if (rhs.name != null) return false;
		}
		else if (!name.equals(rhs.name)) {
			return false;
		}
		if (!getAssociateType().equals(rhs.getAssociateType())) return false;
		return true;
	}

	boolean same(final Object o)
	{
		// Like equals, but the argument must be a Relationship, and associate types only need to
		// share a class tree per ClassInfo.sameClassTree.
		final Relationship rhs = (Relationship)o;
		if (name == null) {
			if (rhs.name != null) return false;
		}
		else if (!name.equals(rhs.name)) {
			return false;
		}
		if (!ClassInfo.sameClassTree(getAssociateType(), rhs.getAssociateType())) return false;
		return true;
	}
}
