/*
 * Maps service names to generated ids in the _SyncService table, with a name column added after
 * the base columns. insert rejects a null name with code 9 and stamps a fresh modification number.
 * read builds a SyncService from the id found for a name, or returns null.
 */
package com.belraria.oasis.activerecord;

class SyncServiceTable extends SystemTable {
	static final String TABLE_NAME = "_SyncService";
	static final Column lastModNum = new DynamicColumn("lastModNum", long.class);

	SyncServiceTable() {
		super(TABLE_NAME);
	}

	@Override
	void addColumns() {
		super.addColumns();
		addColumn(DynamicColumn.name);
	}

	int insert(Session session, String name) throws ActiveRecordException {
		int numRows = 0;
		if (name == null) {
			throw new ActiveRecordException(9, "name cannot be null");
		}
		DatabaseTransaction trx = DatabaseTransaction.beginTransaction(session);
		try {
			numRows = insert(session, new Attribute(DynamicColumn.modificationNumber, ModificationNumber.getNext(session)),
					new Attribute(DynamicColumn.name, name));
			DatabaseTransaction.commit(trx);
		} finally {
			DatabaseTransaction.end(trx);
		}
		return numRows;
	}

	SyncService read(Database db, String name) throws ActiveRecordException {
		Attribute id = new Attribute(DynamicColumn.idPrimaryKey);
		// The id attribute is filled by the read. No matching row yields null.
		if (read(db, Util.asList(id), "name = ?", name)) {
			return new SyncService(db, id.getLong(), name);
		}
		return null;
	}

}
