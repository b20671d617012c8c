/*
 * Defines the writes a Batch queues. Each subclass stores its arguments at construction and acts
 * on them only in execute, with the batch's session inside its transaction. Raw SQL, saves,
 * updates, deletes and bulk deletes and updates all use that session. Association operations
 * instead run a stored lambda that calls push, remove or clear with a null batch, and they ignore
 * the session argument.
 */
package com.belraria.oasis.activerecord;

import java.sql.SQLException;

/** One write queued in a Batch, run in the batch's session and transaction. */
abstract class BatchOperation {
	/**
	 * Batch calls this once per queued operation, in order. An SQLException is wrapped there, and
	 * the transaction then ends without a commit, so earlier operations in the batch are not kept
	 * either.
	 */
	abstract void execute(Session session) throws ActiveRecordException, SQLException;

	/** An association change: push, remove or clear, run without a batch. */
	interface AssociationWrite {
		void run() throws ActiveRecordException;
	}

	static class SqlWrite extends BatchOperation {
		final String sql;
		final Object[] params;

		SqlWrite(String sql, Object[] params) {
			this.sql = sql;
			this.params = params;
		}

		/**
		 * Parameters bind positionally to the placeholders in sql, so params must match their
		 * count and order.
		 */
		void execute(Session session) throws ActiveRecordException, SQLException {
			WriteQuery.execute(session, sql, params);
		}
	}

	static class Save extends BatchOperation {
		final ActiveRecordBase record;

		Save(ActiveRecordBase record) {
			this.record = record;
		}

		void execute(Session session) throws ActiveRecordException {
			record.save(session);
		}
	}

	static class Update extends BatchOperation {
		final ActiveRecordBase record;
		final String[] fields;

		Update(ActiveRecordBase record, String... fields) {
			this.record = record;
			this.fields = fields;
		}

		void execute(Session session) throws ActiveRecordException {
			record.update(session, fields);
		}
	}

	static class Delete extends BatchOperation {
		final ActiveRecordBase record;

		Delete(ActiveRecordBase record) {
			this.record = record;
		}

		void execute(Session session) throws ActiveRecordException {
			record.delete(session);
		}
	}

	/**
	 * The matching rows are found when the batch runs, not when the operation is queued.
	 */
	static class DeleteAll<T extends ActiveRecordBase> extends BatchOperation {
		final SqlFind<T> find;

		DeleteAll(SqlFind<T> find) {
			this.find = find;
		}

		void execute(Session session) throws ActiveRecordException {
			ActiveRecord.delete(session, find);
		}
	}

	static class UpdateAll<T extends ActiveRecordBase> extends BatchOperation {
		final SqlFind<T> find;
		final String set;
		final Object[] values;

		UpdateAll(SqlFind<T> find, String set, Object... values) {
			this.find = find;
			this.set = set;
			this.values = values;
		}

		void execute(Session session) throws ActiveRecordException {
			ActiveRecord.update(session, find, set, values);
		}
	}

	/**
	 * Each subclass constructor sets write; execute runs it without passing on the session.
	 */
	static abstract class AssociationOperation extends BatchOperation {
		AssociationWrite write;

		void execute(Session session) throws ActiveRecordException {
			write.run();
		}
	}

	/**
	 * There are four constructor overloads, for the deprecated views and for the relationship
	 * based classes. Each one captures the association and the associate in a lambda that runs
	 * later.
	 */
	static class Push<T extends ActiveRecordBase> extends AssociationOperation {
		Push(final HasMany<T> association, final T associate) {
			// A null batch is passed so the association call is made directly when the batch runs
			// instead of being queued again.
			write = () -> association.push(null, associate);
		}

		Push(final HasManyBase<T> association, final T associate) {
			write = () -> association.push(null, associate);
		}

		Push(final ManyToMany<T> association, final T associate) {
			write = () -> association.push(null, associate);
		}

		Push(final ManyToManyBase<T> association, final T associate) {
			write = () -> association.push(null, associate);
		}
	}

	static class Remove<T extends ActiveRecordBase> extends AssociationOperation {
		Remove(final HasMany<T> association, final T associate) {
			write = () -> association.remove(null, associate);
		}

		Remove(final HasManyBase<T> association, final T associate) {
			write = () -> association.remove(null, associate);
		}

		Remove(final ManyToMany<T> association, final T associate) {
			write = () -> association.remove(null, associate);
		}

		Remove(final ManyToManyBase<T> association, final T associate) {
			write = () -> association.remove(null, associate);
		}
	}

	/**
	 * The lambda runs at execute time, so it clears the associates present then, including any
	 * added earlier in the same batch.
	 */
	static class Clear<T extends ActiveRecordBase> extends AssociationOperation {
		Clear(final HasMany<T> association) {
			write = () -> association.clear(null);
		}

		Clear(final HasManyBase<T> association) {
			write = () -> association.clear(null);
		}

		Clear(final ManyToMany<T> association) {
			write = () -> association.clear(null);
		}

		Clear(final ManyToManyBase<T> association) {
			write = () -> association.clear(null);
		}
	}
}
