package com.belraria.oasis.activerecord;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Queues writes (saves, updates, deletes, association changes, raw SQL) and runs them in one
 * transaction on execute(). An auto-executing batch also runs itself whenever AUTO_EXECUTE_SIZE
 * writes are queued.
 */
public class Batch {
	static final int AUTO_EXECUTE_SIZE = 100;

	private final Database database;
	private final List<BatchOperation> operations = new ArrayList<BatchOperation>();
	private boolean autoExecute = false;

	public Batch() {
		this(null);
	}

	Batch(Database database) {
		this.database = database;
	}

	public static Batch create() {
		return new Batch();
	}

	public static Batch create(Database database) {
		return new Batch(database);
	}

	public static Batch createAutoExecute() {
		Batch b = new Batch();
		b.autoExecute(true);
		return b;
	}

	public void autoExecute(boolean on) {
		autoExecute = on;
	}

	void add(BatchOperation operation) throws ActiveRecordException {
		// Both add and execute lock operations, so writes queued from several threads are neither
		// lost nor run twice.
		synchronized (operations) {
			operations.add(operation);
		}
		// With autoExecute on, the add that reaches 100 queued writes runs the batch in the
		// caller's thread; its exceptions reach that caller.
		if (autoExecute && operations.size() >= AUTO_EXECUTE_SIZE)
			execute();
	}

	/** Queues an SQL write with its parameters. */
	public void sqlWrite(String sql, Object... params) throws ActiveRecordException {
		add(new BatchOperation.SqlWrite(sql, params));
	}

	/** Runs the queued writes in one transaction; on failure none of them stays. */
	public void execute() throws ActiveRecordException {
		List<BatchOperation> ops;
		synchronized (operations) {
			// Copied and cleared under the lock, then run outside it; writes added meanwhile wait
			// for the next execute.
			ops = new ArrayList<BatchOperation>(operations);
			operations.clear();
		}
		if (ops.isEmpty())
			return;
		// Without a given database, the default one is used.
		Session session = (database != null ? database : Database.getDatabase()).getSession();
		try {
			DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
			try {
				for (BatchOperation op : ops) {
					try {
						op.execute(session);
					} catch (SQLException e) {
						throw new ActiveRecordException(e);
					}
				}
				DatabaseTransaction.commit(transaction);
			} finally {
				DatabaseTransaction.end(transaction);
			}
		} finally {
			Session.release(session);
		}
	}
}
