package com.belraria.oasis.activerecord;

/**
 * The has side of a one-to-one association: the associate holds the foreign key to the parent.
 * The associate of an unsaved parent is kept in memory until the parent is saved.
 */
abstract class HasOneData extends Association.Data {
	ActiveRecordBase newAssociate;

	ActiveRecordBase get() throws ActiveRecordException {
		ActiveRecordBase parent = getParent();
		// An unsaved parent has no id to query by, so the associate held in memory stands in.
		if (parent.isNewRecord()) {
			return newAssociate;
		}
		Session session = parent.getSession();
		try {
			return ActiveRecord.findOne(session, getSql());
		} finally {
			Session.release(session);
		}
	}

	void set(ActiveRecordBase associate) throws ActiveRecordException {
		ActiveRecordBase parent = getParent();
		if (parent.isNewRecord()) {
			// A replaced pending associate is unlinked. Setting the same one again keeps its link.
			if (newAssociate != null && newAssociate != associate) {
				getBelongsToData(newAssociate).setCurrentAssociateId(0);
			}
			newAssociate = associate;
			if (associate != null) {
				BelongsToData belongsToData = getBelongsToData(associate);
				// The associate points back at the unsaved parent. Its id stays 0 until the parent
				// is saved.
				belongsToData.newAssociate = parent;
				belongsToData.newAssociateId = 0;
			}
			return;
		}
		Session session = parent.getSession();
		try {
			DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
			try {
				// The old associate is read inside the transaction that changes it.
				ActiveRecordBase old = get();
				if (old != null && !old.equals(associate)) {
					BelongsToData oldBelongsToData = getBelongsToData(old);
					oldBelongsToData.setSaved(null, this);
					// With dependent destroy, the replaced associate is destroyed unless its
					// belongs-to side is marked noSave.
					if (info.left.relationship.isDependentDestroy() && !oldBelongsToData.noSave) {
						old.destroy();
					}
				}
				if (associate != null && !associate.equals(old)) {
					getBelongsToData(associate).setSaved(parent, this);
				}
				DatabaseTransaction.commit(transaction);
			} finally {
				DatabaseTransaction.end(transaction);
			}
		} finally {
			Session.release(session);
		}
	}

	/**
	 * On the first save of the parent, the associate set meanwhile is linked to it and saved.
	 */
	void save(Session session) throws ActiveRecordException {
		if (newAssociate != null) {
			ActiveRecordBase associate = newAssociate;
			// Taken once, so a later save of the parent finds nothing pending.
			newAssociate = null;
			BelongsToData belongsToData = getBelongsToData(associate);
			belongsToData.setCurrentAssociate(getParent());
			belongsToData.save(session);
		}
	}

	/**
	 * SELECT * FROM (SELECT * FROM view WHERE fk = parent id)
	 */
	SqlFind<ActiveRecordBase> getSql() throws ActiveRecordException {
		ActiveClassRef<ActiveRecordBase> classRef = getChildClassRef();
		StringBuilder sb = new StringBuilder(256);
		// With foreign key parent_id and parent id 7 this gives "parent_id = 7".
		sb.append(info.getForeignKeyName()).append(" = ").append(getParent().getId());
		SqlStatement inner = new SqlStatement.SelectAllFromWhere(classRef.getInfo().getViewName(), sb.toString());
		AbstractStatement.SqlRecord<ActiveRecordBase> all = new AbstractStatement.SqlRecord<ActiveRecordBase>(classRef, null);
		// The inner select becomes the FROM of the record statement.
		all.sqlStatement.from = inner.getStatementAsFrom();
		return all;
	}
}
