package com.belraria.oasis.activerecord;

/**
 * A batch bound to the current thread: between begin() and end(), saves, updates, deletes and
 * association changes made without a batch are queued in it; commit() writes them in one
 * transaction. Nested begin/commit/end pairs share the outermost batch.
 */
public final class ThreadBatch {
	private static final ThreadLocal<ThreadBatch> current = new ThreadLocal<ThreadBatch>();

	final Batch myBatch = Batch.create();
	private int depth = 0;

	private ThreadBatch() {
	}

	static ThreadBatch getCache() {
		return current.get();
	}

	public static void begin() {
		ThreadBatch b = current.get();
		if (b == null) {
			b = new ThreadBatch();
			current.set(b);
		}
		// Every begin() needs a matching end().
		b.depth++;
	}

	public static void commit() throws ActiveRecordException {
		ThreadBatch b = current.get();
		// Only the outermost commit writes. Inner commits do nothing, so their queued work waits
		// for the outermost one.
		if (b != null && b.depth == 1)
			b.myBatch.execute();
	}

	/** Leaves the batch; at the outermost level what was not committed is dropped. */
	public static void end() {
		ThreadBatch b = current.get();
		// An end() without an open batch does nothing. Removing the batch drops whatever it still
		// holds.
		if (b != null && --b.depth <= 0)
			current.remove();
	}
}
