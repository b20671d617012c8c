/*
 * Temporarily sets the current thread's default database, or a sync session together with its
 * database, and saves the previous values. leave puts back exactly what was saved when the scope
 * was made, so nested scopes must be left in reverse order or a stale value is restored.
 */
package com.belraria.oasis.activerecord;

public abstract class Scope
{
	public static Scope use(final Database scopedDatabase)
	{
		return new DatabaseScope(scopedDatabase);
	}

	public static Scope use(final SyncSession syncSession)
	{
		return new SyncSessionScope(syncSession);
	}


	public abstract void leave();

	static class DatabaseScope extends Scope
	{
		Database scopedDatabase;
		Database oldDatabase;

		DatabaseScope(final Database scopedDatabase)
		{
			this.scopedDatabase = scopedDatabase;
			oldDatabase = DatabaseManager.setCurrentThreadDefault(scopedDatabase);
		}

		public void leave()
		{
			DatabaseManager.setCurrentThreadDefault(oldDatabase);
		}
	}

	static class SyncSessionScope extends DatabaseScope
	{
		SyncSession oldSyncSession;
		Thread thread;

		SyncSessionScope(final SyncSession scopedSyncSession)
		{
			super(scopedSyncSession.service.database);
			// Keeps the thread so leave resets the session for the same thread it was set on.
			oldSyncSession = SyncSession.setCurrentSyncSession(scopedDatabase, thread = Thread.currentThread(), scopedSyncSession);
		}

		public void leave()
		{
			// The session is restored first, then super.leave restores the thread's default
			// database.
			SyncSession.setCurrentSyncSession(scopedDatabase, thread, oldSyncSession);
			super.leave();
		}
	}
}
