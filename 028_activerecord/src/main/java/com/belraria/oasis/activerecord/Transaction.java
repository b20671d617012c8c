/*
 * Holds a per-thread queue of pending writes. When a Transaction is bound to the thread, saves,
 * updates, deletes, pushes and removes go into its Batch instead of the database. The static cache
 * methods return false when none is bound, which tells the caller to write directly. end unbinds
 * it from the thread.
 */
package com.belraria.oasis.activerecord;

/**
 * Writes cached for the current thread's transaction. While one is open, saves, deletes and
 * association changes made without a batch are queued in it instead of being written at once.
 */
public final class Transaction {
	private static final ThreadLocal<Transaction> current = new ThreadLocal<Transaction>();

	final Batch batch = Batch.create();

	private Transaction() {
	}

	static Transaction getCache() {
		return current.get();
	}

	/** Ends the thread's transaction, dropping the writes it still holds. */
	public static void end() {
		current.remove();
	}

	void cacheSave(ActiveRecordBase record, String... fields) throws ActiveRecordException {
		// With no field names the whole record is queued as a Save; with names only those fields
		// are queued as an Update, e.g. cacheSave(r, "name") queues Update(r, ["name"]).
		if (fields == null || fields.length == 0)
			batch.add(new BatchOperation.Save(record));
		else
			batch.add(new BatchOperation.Update(record, fields));
	}

	void cacheDelete(ActiveRecordBase record) throws ActiveRecordException {
		batch.add(new BatchOperation.Delete(record));
	}

	static <T extends ActiveRecordBase> boolean cache(T associate, HasMany<T> association) throws ActiveRecordException {
		Transaction t = current.get();
		if (t == null)
			return false;
		t.batch.add(new BatchOperation.Push<T>(association, associate));
		return true;
	}

	static <T extends ActiveRecordBase> boolean cache(T associate, ManyToMany<T> association) throws ActiveRecordException {
		Transaction t = current.get();
		if (t == null)
			return false;
		t.batch.add(new BatchOperation.Push<T>(association, associate));
		return true;
	}

	/**
	 * Delegates to cache, so it queues the same Push operation as a plain association add.
	 */
	static <T extends ActiveRecordBase> boolean cacheUnique(T associate, ManyToMany<T> association) throws ActiveRecordException {
		return cache(associate, association);
	}

	static <T extends ActiveRecordBase> boolean cacheDelete(T associate, HasMany<T> association) throws ActiveRecordException {
		Transaction t = current.get();
		if (t == null)
			return false;
		t.batch.add(new BatchOperation.Remove<T>(association, associate));
		return true;
	}

	static <T extends ActiveRecordBase> boolean cacheDelete(T associate, ManyToMany<T> association) throws ActiveRecordException {
		Transaction t = current.get();
		if (t == null)
			return false;
		t.batch.add(new BatchOperation.Remove<T>(association, associate));
		return true;
	}
}
