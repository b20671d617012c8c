package com.belraria.oasis.activerecord;

/** Base of record classes that have a single stored record. */
public abstract class SingletonRecord extends ActiveRecordBase implements Annotation.Singleton {
	private static final long serialVersionUID = 1L;

	/** The stored record of the class; created and saved when there is none. */
	static <T extends ActiveRecordBase> T getOrCreate(Class<T> cl) throws ActiveRecordException {
		Session session = Database.getDatabase().getSession();
		try {
			// The lookup and the creation share one transaction and one session.
			DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
			try {
				T record = ActiveRecord.findFirst(cl);
				// A record is created only when findFirst finds none, and it is saved before the
				// commit.
				if (record == null) {
					record = ActiveRecord.newInstance(cl);
					session.save(record);
				}
				DatabaseTransaction.commit(transaction);
				return record;
			} finally {
				DatabaseTransaction.end(transaction);
			}
		} finally {
			Session.release(session);
		}
	}
}
