package com.belraria.oasis.activerecord;

/**
 * The belongs-to side of a one-to-one or one-to-many association: the parent record holds the
 * foreign key to its associate. currentAssociateId is the key as stored; newAssociate and
 * newAssociateId are a link set since, written when the record is saved.
 */
abstract class BelongsToData extends Association.Data {
	long currentAssociateId;
	ActiveRecordBase newAssociate;
	long newAssociateId;
	/** Set while the record is being deleted: links are changed in memory only. */
	boolean noSave;

	/**
	 * The associate id to store in the foreign key column, 0 for none.
	 */
	long getId() {
		if (newAssociate != null) {
			// Read from the associate on every call, so the associate's key is used once it has
			// been saved.
			return newAssociate.getId();
		}
		// The new associate comes first, then the new id, then the stored key: stored 7 with
		// newAssociateId 9 gives 9.
		if (newAssociateId != 0) {
			return newAssociateId;
		}
		return currentAssociateId;
	}

	/**
	 * The stored key, as read from the database; drops any link set since.
	 */
	void setCurrentAssociateId(long id) {
		currentAssociateId = id;
		newAssociate = null;
		newAssociateId = 0;
	}

	void setCurrentAssociate(ActiveRecordBase associate) {
		newAssociate = associate;
		// Unlinking also clears the stored key, so getId returns 0 and the column is written as 0.
		newAssociateId = associate == null ? 0 : associate.getId();
		if (associate == null) {
			currentAssociateId = 0;
		}
	}

	ActiveRecordBase get() throws ActiveRecordException {
		// A linked object is returned as it is, without being reloaded.
		if (newAssociate != null) {
			return newAssociate;
		}
		long id = getId();
		if (id == 0) {
			return null;
		}
		Session session = getParent().getSession();
		try {
			return ActiveRecord.findById(session, id);
		} finally {
			Session.release(session);
		}
	}

	/**
	 * Links the record to the associate (null unlinks); a stored record is written at once, an
	 * unsaved one when it is saved.
	 */
	void set(ActiveRecordBase associate) throws ActiveRecordException {
		if (getParent().isNewRecord()) {
			// The link's kind is known once the associate's class is analyzed; the parent's save
			// needs it to save a new associate first.
			if (associate != null && info.type == RelationshipBase.TYPE_UNKNOWN)
				associate.getClassInfo();
			setCurrentAssociate(associate);
		} else {
			setSaved(associate, null);
		}
	}

	/**
	 * Links the stored record to the associate (null unlinks) and writes the link, unless the
	 * record is being deleted.
	 */
	void setSaved(ActiveRecordBase associate, Association.Data hasData) throws ActiveRecordException {
		// Taken before the link changes, so write can tell whether the key moved.
		long oldId = getId();
		setCurrentAssociate(associate);
		// While the record is being deleted, only memory changes and nothing is written.
		if (noSave) {
			return;
		}
		Session session = getSession(associate);
		try {
			write(session, oldId);
		} finally {
			Session.release(session);
		}
	}

	/**
	 * Writes the link set since the key was stored.
	 */
	void save(Session session) throws ActiveRecordException {
		if (!noSave) {
			// Compared with the stored key, so an unchanged link adds no update or events.
			write(session, currentAssociateId);
		}
	}

	/**
	 * An unsaved record is created (with its key); a stored one whose key changed from oldId gets
	 * its key column updated, with UNASSOCIATED and ASSOCIATED events for both directions.
	 */
	private void write(Session session, long oldId) throws ActiveRecordException {
		ActiveRecordBase record = getParent();
		// Saving the associate, then the record, and adding the events all commit or fail
		// together.
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
		try {
			ActiveRecordBase associate = newAssociate;
			// A new associate is saved first so that getId below returns its key.
			if (associate != null && associate.isNewRecord()) {
				associate.save(session);
			}
			long id = getId();
			if (record.isNewRecord()) {
				// A new record is inserted with its key; no association events are added here.
				record.save(session);
			} else if (oldId != id) {
				// Only the foreign key column is written.
				record.update(session, info.getForeignKeyName());
				Database database = session.getDatabase();
				// An old link (0 means none) adds UNASSOCIATED in both directions: for the old
				// associate and for the record.
				if (oldId != 0) {
					Class<? extends ActiveRecordBase> oldClass = getRelationship().getAssociateType();
					session.getTransaction().addEvent(new Event(database, Event.Type.UNASSOCIATED, oldClass, oldId,
							getHasRelationship(null), record.getClass(), record.getId()));
					session.getTransaction().addEvent(new Event(database, Event.Type.UNASSOCIATED, record.getClass(),
							record.getId(), getRelationship(), oldClass, oldId));
				}
				if (id != 0) {
					// Falls back to the relationship's associate type when only an id was set.
					Class<? extends ActiveRecordBase> newClass = associate != null ? associate.getClass()
							: getRelationship().getAssociateType();
					session.getTransaction().addEvent(new Event(database, Event.Type.ASSOCIATED, newClass, id,
							getHasRelationship(associate), record.getClass(), record.getId()));
					session.getTransaction().addEvent(new Event(database, Event.Type.ASSOCIATED, record.getClass(),
							record.getId(), getRelationship(), newClass, id));
				}
			}
			// The new key becomes the stored one, so a later save compares against it.
			currentAssociateId = id;
			DatabaseTransaction.commit(transaction);
		} finally {
			DatabaseTransaction.end(transaction);
		}
	}

	/**
	 * The relationship of the has side, loading the associate's class when it is not yet known.
	 */
	RelationshipBase getHasRelationship(ActiveRecordBase associate) throws ActiveRecordException {
		// The associate's class is analyzed only when an associate is given; otherwise null can
		// result.
		if (info.left == null && associate != null) {
			info.getLeftField(associate);
		}
		return info.left == null ? null : info.left.relationship;
	}
}
