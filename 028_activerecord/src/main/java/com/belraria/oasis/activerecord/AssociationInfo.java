package com.belraria.oasis.activerecord;

/**
 * What a class knows of one of its associations: the association class used in the field
 * (HasMany, BelongsTo, ...), the associated record class, and the Base shared by both ends.
 */
class AssociationInfo {

	/**
	 * Shared by both ends of an association: the left ("has") class, the right class and the
	 * name, which give the foreign key name and the join table.
	 */
	static class Base {
		Class<? extends ActiveRecordBase> left;
		Class<? extends ActiveRecordBase> right;
		String name;
		JoinTable joinTable;

		String getName() {
			return name;
		}

		Class<? extends ActiveRecordBase> getRight() {
			return right;
		}

		/**
		 * Built on first use. It is synchronized because one Base is shared by both ends.
		 */
		synchronized JoinTable getJoinTable() {
			if (joinTable == null) {
				joinTable = new JoinTable(name, left, right);
			}
			return joinTable;
		}
	}

	Class<? extends ActiveRecordBase> parentClass;
	Class<? extends Association<? extends ActiveRecordBase>> associationClass;
	Class relationshipClass;
	Base base;

	/**
	 * The join table is not made here; getJoinTable builds it on first use.
	 */
	static Base createBase(Class<? extends ActiveRecordBase> left, Class<? extends ActiveRecordBase> right, String name) {
		Base base = new Base();
		base.left = left;
		base.right = right;
		base.name = name;
		return base;
	}

	@SuppressWarnings("unchecked")
	static AssociationInfo create(boolean isLeftSide, Base base, Class<? extends ActiveRecordBase> parentClass,
			Association<? extends ActiveRecordBase> association, Class<? extends ActiveRecordBase> relationshipClass,
			int dependent) {
		AssociationInfo info = new AssociationInfo();
		info.base = base;
		info.parentClass = parentClass;
		// The runtime class of the association object, which is the concrete type of the field.
		info.associationClass = (Class<? extends Association<? extends ActiveRecordBase>>) association.getClass();
		info.relationshipClass = relationshipClass;
		return info;
	}

	Base getBase() {
		return base;
	}

	Class<? extends Association<? extends ActiveRecordBase>> getAssociationClass() {
		return associationClass;
	}

	String getRelationshipName() {
		return base.name;
	}

	JoinTable getJoinTable() {
		return base.getJoinTable();
	}

	String getJoinTableName() {
		return getJoinTable().getName();
	}

	/**
	 * The foreign key column held by the right (belongs-to) class.
	 */
	String getForeignKeyName() {
		// Named from the left class's table, since the key held by the right class refers to the
		// left one.
		return getForeignKeyName(base.name, ActiveRecord.tableName(base.left));
	}

	/**
	 * Example: table "person" and name "owner" give "person_owner_id"; no name gives "person_id".
	 */
	static String getForeignKeyName(String name, String tableName) {
		StringBuilder sb = new StringBuilder(128);
		sb.append(tableName);
		if (name != null) {
			sb.append('_').append(name);
		}
		sb.append("_id");
		return sb.toString();
	}
}
