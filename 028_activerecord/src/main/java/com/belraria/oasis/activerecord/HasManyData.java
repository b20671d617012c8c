/*
 * Holds the child records of one parent in a one-to-many association. While the parent is unsaved,
 * associates are kept in newAssociates and reads answer from that list. Once the parent is saved,
 * reads become queries on "foreign key = parent id", and each query takes a session from the
 * parent and releases it. Linking and unlinking go through each associate's BelongsToData. save
 * writes the pending associates once the parent has an id.
 */
package com.belraria.oasis.activerecord;

import java.util.ArrayList;
import java.util.List;

abstract class HasManyData extends Association.Data {
	/**
	 * Associates pushed while the parent is unsaved. It is null until the first add, and it is set
	 * back to null when it empties, on clear and after save.
	 */
	List<ActiveRecordBase> newAssociates;

	List<ActiveRecordBase> getAll() throws ActiveRecordException {
		if(this.getParent().isNewRecord()) {
			return Util.dupNonNullList(this.newAssociates);
		} else {
			return this.findAll();
		}
	}
	
	List<ActiveRecordBase> getAllIncremental(int offset, int limit) throws ActiveRecordException {
		if(this.getParent().isNewRecord()) {
			// For an unsaved parent, offset and limit are ignored and the whole in-memory list is
			// used.
			return Util.dupNonNullList(this.newAssociates);
		} else {
			return this.findAllIncremental(offset, limit);
		}
	}
	
	int getCount() throws ActiveRecordException {
		if(this.getParent().isNewRecord()) {
			return Util.getCount(this.newAssociates);
		} else {
			return this.countAll();
		}		
	}
	
	List<ActiveRecordBase> findAll() throws ActiveRecordException {
		ActiveRecordBase parent = this.getParent();

		Session session = parent.getSession();
		try {
			SqlFind<ActiveRecordBase> sql = this.getAllSql();

			return ActiveRecord.find(session, sql);
		} finally {
			Session.release(session);
		}
	}
	
	List<ActiveRecordBase> findAllIncremental(int offset, int limit) throws ActiveRecordException {
		ActiveRecordBase parent = this.getParent();

		Session session = parent.getSession();
		try {
			SqlFind<ActiveRecordBase> sql = null;
			// A -1 in either offset or limit means the query runs with no range.
			if(offset != -1 && limit != -1) {
				sql = this.getAllSql().limit(offset, limit);
			} else {
				sql = this.getAllSql();
			}

			return ActiveRecord.find(session, sql);
		} finally {
			Session.release(session);
		}
	}
	
	int countAll() throws ActiveRecordException {
		ActiveRecordBase parent = this.getParent();

		Session session = parent.getSession();
		try {
			SqlFind<ActiveRecordBase> sql = this.getAllSql();

			return ActiveRecord.count(session, sql);
		} finally {
			Session.release(session);
		}
	}
	

	public void push(ActiveRecordBase associate,BelongsToData belongsToData)
			throws ActiveRecordException {
		ActiveRecordBase parent = this.getParent();
		// build passes the BelongsToData it has already looked up; other callers pass null and it
		// is looked up here.
		if(belongsToData == null){
			belongsToData = this.getBelongsToData(associate);
		}

		if (parent.isNewRecord()) {
			this.addNewAssociate(associate);

			Session session = this.getSession(associate);
			try {
				// If the associate already exists in the database, the parent is saved first so it
				// gets an id, which is then written into the associate's link and saved. A new
				// associate only keeps a reference to the parent with id 0; save below links it
				// once the parent is stored.
				if (!associate.isNewRecord()) {
					parent.save(session);
					belongsToData.newAssociateId = parent.getId();
					belongsToData.save(session);
				} else {
					belongsToData.newAssociate = parent;
					belongsToData.newAssociateId = 0;
				}
			} finally {
				Session.release(session);
			}
		} else {
			belongsToData.setSaved(parent,this);
		}
	}

	void remove(ActiveRecordBase associate) throws ActiveRecordException {
		this.remove(associate,null);
	}

	void remove(ActiveRecordBase associate,Association.Data belongsToData) throws ActiveRecordException {
		if(this.getParent().isNewRecord()) {
			this.removeNewAssociate(associate);
			return;
		}

		BelongsToData oldBelongsToData = this.getBelongsToData(associate);
		oldBelongsToData.setSaved(null, this);
		// The associate is destroyed only when the relationship is dependent-destroy and the old
		// link's noSave flag is unset.
		if (this.info.left.relationship.isDependentDestroy() && !oldBelongsToData.noSave) {
			associate.destroy();
		}
	}
	
	void clear() throws ActiveRecordException {
		if(this.getParent().isNewRecord()) {
			this.newAssociates = null;
		} else {
			Session session = this.getParent().getSession();
			try {
				DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
				try {
					// Every pass reads from offset 0, so the loop moves on only if each remove
					// takes its row out of the parent's result.
					List<ActiveRecordBase> all = this.getAllIncremental(0, Session.DELETE_INCREMENT);					
					while(all != null && all.size() > 0){											
						for (ActiveRecordBase associate : all) {
							this.remove(associate);			
						}						
						
						// A full page means more rows may remain; a shorter page is the last. For
						// example, with an increment of 100 and 250 rows, pages of 100, 100 and 50
						// are read. With exactly 200 rows, a third read returns an empty list and
						// the loop ends.
						if(all.size() == Session.DELETE_INCREMENT){
							all = this.getAllIncremental(0, Session.DELETE_INCREMENT);
						} else {
							all = null;
						}					
					}

					// Commit is reached only if every remove succeeded; end runs in every case,
					// including after an exception.
					DatabaseTransaction.commit(transaction);
				} finally {
					DatabaseTransaction.end(transaction);
				}
			} finally {
				Session.release(session);
			}
		}		
	}

	void save(Session session) throws ActiveRecordException {
		// For each pending associate, points its BelongsToData at the now-saved parent and saves
		// it, then drops the list so nothing is written twice.
		if(this.hasNewAssociate()) {
			for (ActiveRecordBase associate : this.newAssociates) {
				BelongsToData belongsToData = this.getBelongsToData(associate);
				
				belongsToData.setCurrentAssociate(this.getParent());

				belongsToData.save(session);
			}

			this.newAssociates = null;
		}
	}

	ActiveRecordBase build(Class<ActiveRecordBase> activeRecordClass)
			throws ActiveRecordException {
		ActiveRecordBase associate = ActiveRecord.newInstance(activeRecordClass);

		associate.setDatabase(this.getParent().getDatabase());

		ActiveRecordBase parent = this.getParent();
		BelongsToData belongsToData = this.getBelongsToData(associate);

		// For an unsaved parent, build goes through push, which keeps the associate in memory. For
		// a saved parent, the link gets the parent and its id, and nothing is written until the
		// associate itself is saved.
		if (parent.isNewRecord()) {
			this.push(associate,belongsToData);
		} else {
			belongsToData.newAssociate = parent;
			belongsToData.newAssociateId = parent.getId();
		}

		return associate;
	}
	
	void addNewAssociate(ActiveRecordBase associate) {
		if(this.newAssociates == null){
			this.newAssociates = new ArrayList<ActiveRecordBase>();
		}

		this.newAssociates.add(associate);		
	}

	void removeNewAssociate(ActiveRecordBase associate) throws ActiveRecordException {
		if (this.newAssociates != null) {
			ActiveRecordBase foundAssociate = null;

			for (ActiveRecordBase newAssociate : this.newAssociates) {
				// Matching is by reference (==), not equals, so an equal but different instance is
				// not removed.
				if (associate == newAssociate) {
					foundAssociate = newAssociate;
					break;
				}
			}

			if (foundAssociate != null) {
				// The associate's pending parent id is reset to 0 before it is dropped from the
				// list.
				this.getBelongsToData(foundAssociate).setCurrentAssociateId(0);

				this.newAssociates.remove(foundAssociate);
				if (this.newAssociates.isEmpty())
					this.newAssociates = null;
			}
		}
	}

	public boolean hasNewAssociate() {
		return this.newAssociates != null && !this.newAssociates.isEmpty();
	}

	SqlFind<ActiveRecordBase> getAllSql() throws ActiveRecordException {
		return this.getAllSql(this.getChildClassRef());
	}

	SqlFind<ActiveRecordBase> getAllSql(ClassRefBase classRef) throws ActiveRecordException {
		// The database is filled in from the parent only when classRef has none.
		if (classRef.checkDatabase() == null)
			classRef.setDatabase(this.getParent().getDatabase());

		StringBuilder sb = new StringBuilder(256);

		RelationshipBase.Info info = this.getRelationship().info;
		// Builds the condition from the foreign key and the parent id, for example "owner_id = 7".
		// It becomes a select on the child's view, which is used as the FROM of the returned
		// statement.
		sb.append(info.getForeignKeyName()).append(" = ").append(this.getParent().getId());

		SqlStatement inner = new SqlStatement.SelectAllFromWhere(classRef.getInfo().getViewName(), sb.toString());

		AbstractStatement.SqlRecord<ActiveRecordBase> all = new AbstractStatement.SqlRecord<ActiveRecordBase>((ActiveClassRef) classRef, null);
		SqlFindStatement.Full<ActiveRecordBase> findStatement = all;
		findStatement.sqlStatement.from = inner.getStatementAsFrom();

		return all;
	}

	ActiveRecordBase find(int index) throws ActiveRecordException {
		ActiveRecordBase parent = this.getParent();

		Session session = parent.getSession();
		try {
			// The index becomes the query offset, and findOne returns the single record at that
			// position.
			SqlFind<ActiveRecordBase> sql = this.getAllSql().offset(index);

			return ActiveRecord.findOne(session, sql);
		} finally {
			Session.release(session);
		}
	}

	ActiveRecordBase get(int index) throws ActiveRecordException {
		ActiveRecordBase parent = this.getParent();

		if(parent.isNewRecord()) {
			// The in-memory list is read while holding this object's lock.
			synchronized(this){
				return Util.getSafe(this.newAssociates, index);	
				
			}
		} else {
			return this.find(index);
		}
	}
}
