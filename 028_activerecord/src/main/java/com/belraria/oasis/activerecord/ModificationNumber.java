package com.belraria.oasis.activerecord;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link #table} holds the last change number.
 * 
 * This class encapsulates our mechanism of tracking a change number.
 */
abstract class ModificationNumber {
	static final ModificationNumberTable table = new ModificationNumberTable(ModificationNumberTable.TABLE_NAME);

	/**
	 * Returns the cached number and then advances the cache by one, so a caller gets the value
	 * before the increment; on first use the number is loaded from the table first.
	 */
	static Long getNext(Session session) throws ActiveRecordException {
		Database database = session.getDatabase();
		Long modificationNumber = database.getModificationNumber();
		if (modificationNumber == null) {
			read(session); // Side effect of setModificationNumber
			modificationNumber = database.getModificationNumber();
			database.setModificationNumber(modificationNumber + 1); // Update the number in the cache.
		}
		else {
			// Only the in-memory copy moves here; the row is updated later by write() once the
			// transaction sees the flag below.
			database.setModificationNumber(modificationNumber + 1); // Update the number in the cache.
		}
		try {
			// A null transaction means the session holds no exclusive access, so the NPE is turned
			// into that error.
			session.transaction.needToWriteModificationNumber = true;
		}catch (NullPointerException npe) {
			throw new ActiveRecordException("Exclusive access required - " + npe, npe);
		}
		// Mark the transaction so that the number gets written.
		return modificationNumber;
	}
	
	// TODO  This should REALLY be synchronized, or there should be lock around this.
	// If this runs twice in a row where there's no separate transaction in between it gets the same ModNum for each call.
	static Long peekNext(Session session) throws ActiveRecordException {
		Database database = session.getDatabase();
		Long modificationNumber = database.getModificationNumber();
		if (modificationNumber == null) {
			read(session);
			modificationNumber = database.getModificationNumber();
		}
		return modificationNumber;
	}

	/**
	 * Loads the id and number of the single named row into the database cache; a missing table is
	 * created and seeded with FIRST_NUMBER instead of failing.
	 */
	static void read(Session session) throws ActiveRecordException {
		Database database = session.getDatabase();
		try {
			// Read the current row
			Attribute id = new Attribute(DynamicColumn.idPrimaryKeyAutoIncrement);
			Attribute number = new Attribute(DynamicColumn.number);
			List<Attribute> attributes = new ArrayList<Attribute>();
			attributes.add(id);
			attributes.add(number);
			StringBuilder where = new StringBuilder(DynamicColumn.name.getName()).append(" = ?");
			// The lookup binds MODIFICATION_NUMBER_NAME to the name column; no matching row is an
			// error.
			if (!table.read(session, attributes, where.toString(), ModificationNumberTable.MODIFICATION_NUMBER_NAME)) {
				throw new ActiveRecordException("One record expected");
			}
			database.setModificationNumberId((Long)id.value); // Side effect of setModificationNumber
			database.setModificationNumber((Long)number.value);
		}
		catch (SQLException e) {
			// Only a missing table is recovered from; every other SQL failure is rethrown.
			if (!SqliteAccess.isNoSuchTableSQLException(e, table)) {  //TODO should have at least one Test Case
				throw new ActiveRecordException(e);
			}
			table.create(session);
			database.setModificationNumber(ModificationNumberTable.FIRST_NUMBER);
		}
	}

	/**
	 * Stores cached number plus one in the row, then caches that value; throws
	 * NullPointerException if the cache was never loaded.
	 */
	static void write(Session session) throws ActiveRecordException {
		Database database = session.getDatabase();
		Long newModificationNumber = database.getModificationNumber()+1;
		//TODO Could use Batch
		Attribute number = new Attribute(DynamicColumn.number, newModificationNumber);
		StringBuilder where = new StringBuilder("id").append(" = ?");
		try {
			table.update(session, number, where.toString(), database.getModificationNumberId()); 
			// The cache is only advanced after the update succeeds.
			database.setModificationNumber(newModificationNumber);
		}
		catch (SQLException e) {
			if (!SqliteAccess.isNoSuchTableSQLException(e, table)) {  //TODO should have at least one Test Case
				throw new ActiveRecordException(e);
			}
			table.create(session);
		}
	}

	/**
	 * Ensures the row id is cached before building the statement.
	 */
	static String getReadStatement(Session session) throws ActiveRecordException {
		Database database = session.getDatabase();
		if (database.getModificationNumber() == null) {
			read(session); // Side effect of setModificationNumber
		}
		return getReadStatement(session.getDatabase().getModificationNumberId());
	}

	/**
	 * The id is not used in the statement; it always selects everything from the current-number
	 * view.
	 */
	static String getReadStatement(long modificationNumberId) throws ActiveRecordException {
		StringBuilder where = new StringBuilder("id");
		where.append(" = ").append(String.valueOf(modificationNumberId));
		SqlStatement statement = new SqlStatement.SelectFrom(StatementBuilder.all, ModificationNumberTable.CURRENT_MODIFICATION_NUMBER_VIEW);
		return statement.getStatement();
	}

}
