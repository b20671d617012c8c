/*
 * Keeps a database signature (name, company name, version, locale) as one row of its own table and
 * hands out one shared instance of that table. read takes the first row and maps each attribute to
 * a signature field by column name. write replaces the stored row inside a transaction.
 * updateVersion and updateLocale update the row in place, and do nothing when the table is
 * missing.
 */
package com.belraria.oasis.activerecord;

import java.sql.SQLException;
import java.util.List;

/** The one-row table holding the database signature: name, company, version and collation locale. */
class SignatureTable extends BaseTable {
	static final String TABLE_NAME = "_Signature";
	static final DynamicColumn companyName = new DynamicColumn("companyName", String.class);
	static final DynamicColumn version = new DynamicColumn("version", long.class);
	static final DynamicColumn locale = new DynamicColumn("locale", String.class);

	/**
	 * Created on first use by getTable, which is synchronized so that concurrent callers get the
	 * same instance.
	 */
	private static SignatureTable table;

	static synchronized SignatureTable getTable() {
		if (table == null)
			table = new SignatureTable();
		return table;
	}

	SignatureTable() {
		super(TABLE_NAME);
	}

	@Override
	void addColumns() {
		addColumn(DynamicColumn.name);
		addColumn(companyName);
		addColumn(version);
		addColumn(locale);
	}

	/** The stored signature, or null when there is none. */
	Database.Signature read(Session session) throws ActiveRecordException {
		// Reads all rows with every column and no condition; only the first row is used, and an
		// empty table gives null.
		List<List<Attribute>> rows = readAll(session, getColumns(), null);
		if (rows.isEmpty())
			return null;
		Database.Signature s = new Database.Signature();
		for (Attribute a : rows.get(0)) {
			String n = a.getName();
			// Attributes are matched by column name, so their order does not matter and unknown
			// names are skipped; version is read as a long and narrowed, e.g. 7L becomes 7.
			if (n.equals(DynamicColumn.name.getName()))
				s.name = (String) a.getValue();
			else if (n.equals(companyName.getName()))
				s.companyName = (String) a.getValue();
			else if (n.equals(version.getName()))
				s.version = a.getLong().intValue();
			else if (n.equals(locale.getName()))
				s.locale = (String) a.getValue();
		}
		return s;
	}

	void write(Session session, Database.Signature signature) throws ActiveRecordException {
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
		try {
			create(session);
			try {
				// The delete has no condition and comes before the insert, so that the new row is
				// not added beside an old one.
				delete(session, null);
				// version is widened to long to match the column's long type.
				insert(session, new Attribute(DynamicColumn.name, signature.name),
						new Attribute(companyName, signature.companyName),
						new Attribute(version, (long) signature.version),
						new Attribute(locale, signature.locale));
			} catch (SQLException e) {
				// After this throw the commit is skipped, and the finally block still ends the
				// transaction.
				throw new ActiveRecordException(e);
			}
			DatabaseTransaction.commit(transaction);
		} finally {
			DatabaseTransaction.end(transaction);
		}
	}

	void updateVersion(Session session, int newVersion) throws ActiveRecordException {
		set(session, new Attribute(version, (long) newVersion));
	}

	void updateLocale(Session session, String newLocale) throws ActiveRecordException {
		set(session, new Attribute(locale, newLocale));
	}

	private void set(Session session, Attribute attribute) throws ActiveRecordException {
		try {
			update(session, attribute, null);
		} catch (SQLException e) {
			// A missing table is not an error here, so setting a value before any write leaves
			// nothing changed.
			if (!SqliteAccess.isNoSuchTableSQLException(e, this))
				throw new ActiveRecordException(e);
		}
	}
}
