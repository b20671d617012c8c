/*
 * Defines the system table that stores one row of information per known class, created lazily once
 * per process through getTable. Besides the columns its superclass adds, it holds the class name,
 * base class id, backup flag, version and class schema. Creating it also creates the class
 * sequence and class tree tables.
 */
package com.belraria.oasis.activerecord;

/**
 * Table definition for a table containing information about classes
 * (as we know them) in the database.
 */
class ClassTable extends SystemTable {

	final static String TABLE_NAME = "_Class";
	
	/**
	 * Accessor method for the singleton table object. 
	 */
	static ClassTable getTable() {
		// The second null check inside the lock stops two threads that both passed the first check
		// from each building an instance.
		if (table == null) {
			synchronized (ClassTable.class) {
				if (table == null) {
					table = new ClassTable();
				}
			}
		}
		return table;
	}
	private static ClassTable table;

	final static DynamicColumn versionColumn = new DynamicColumn("version", Long.TYPE);
	final static DynamicColumn baseClassIdColumn = new DynamicColumn("baseId", Long.class);
	final static DynamicColumn backupColumn = new DynamicColumn("backup", Boolean.class);
	
	@Override
	void addColumns() {
		super.addColumns();
		this.addColumn(DynamicColumn.className);
		this.addColumn(baseClassIdColumn);
		this.addColumn(backupColumn);
		this.addColumn(versionColumn);
		this.addColumn(DynamicColumn.classSchema);
	}
	
	@Override
	void afterCreate(Session session) throws ActiveRecordException {
		super.afterCreate(session);
		// Runs after the superclass step, so both companion tables exist whenever this table has
		// been created.
		ClassSequenceTable.getTable().create(session);
		(ClassTreeTable.getTable()).create(session);
	}

	ClassTable() {
		super(TABLE_NAME);
	}
}
