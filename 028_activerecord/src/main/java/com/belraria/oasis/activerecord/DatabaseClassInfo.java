/*
 * Maps active record classes to their rows in the _Class table and keeps that mapping cached per
 * database and per transaction. Each class gets a numeric id, a stored schema and a version, and
 * every class of one tree shares a Base object that points at the tree's root entry. Lookups go
 * through cacheGet, which checks the transaction's write cache before the database-wide read
 * cache. get fills the caches either by reading and migrating the stored tree (readTree,
 * handleTreeMigration) or by building unsaved entries through create. write and writeNew insert
 * rows inside a DatabaseTransaction and cache the results; commit copies the write cache into the
 * read cache, and rollback drops it.
 */
package com.belraria.oasis.activerecord;

import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One class's entry. id stays INVALID_CLASS_ID (0) until a row is written or read, base is the
 * object shared with every class of the same tree, and parent links to the superclass entry when
 * it is known.
 */
final class DatabaseClassInfo
{
	/**
	 * May be null until getCommonClassInfo or a cache add fills it in; most methods here
	 * dereference it directly.
	 */
	ClassInfo commonClassInfo;
	DatabaseClassInfo parent;
	long id;
	/**
	 * Set to true after write or after handleMigration; entries built by readTree start false and
	 * are migrated in get.
	 */
	boolean valid;
	String schema;
	long version;
	Base base;

	/**
	 * Fills commonClassInfo lazily from the given class; once it is set, later calls ignore the
	 * argument and return the stored value.
	 */
	ClassInfo getCommonClassInfo(Class<? extends ActiveRecordBase> arClass)
	{
		if(commonClassInfo == null)
			commonClassInfo = ClassInfo.getClassInfo(arClass);
		return commonClassInfo;
	}
	
	/**
	 * Returns null for a base class. Otherwise it resolves the superclass entry through get, which
	 * may read the stored tree or create an unsaved entry, so commonClassInfo must already be set.
	 */
	DatabaseClassInfo getParent(Session session) throws ActiveRecordException
	{
		if(ClassInfo.isBaseSuperClass(commonClassInfo.arClass))
			return null;
		return get(session, 
				commonClassInfo.parent.arClass);
	}
	
	Base getBase(){ return base; }
	long getId(){ return id; }
	/**
	 * The id of the tree's root row, read through the shared Base.
	 */
	long getBaseId(){ return base.baseClassInfo.id; }
	
	/**
	 * Set by commit when this entry is copied from a write cache into the read cache.
	 */
	boolean committed;
	
	/**
	 * Needs exclusive access on the session and runs in its own transaction. The counter lives on
	 * Base, so all classes of one tree draw from the same sequence. Example: class id 3 with a
	 * counter at 6 returns Util.makeId(3, 6) and leaves the counter at 7.
	 */
	long nextId(Session session) throws ActiveRecordException
	{
		session.checkExclusiveAccess();
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
		try
		{
			
			// On first use the counter is seeded from the stored sequence: no stored value starts
			// at 1, a stored value of 5 starts at 6. The check sits outside the lock, so two
			// threads may both read the sequence; the check is repeated under the lock so only
			// the first one seeds the counter.
			if(base.nextRecordId == 0)
			{
				// The sequence lookup is keyed by commonClassInfo, so that field must be set
				// before the first call.
				Long seq = ClassSequenceTable.getTable().getSequenceNumber(session, commonClassInfo);
				synchronized(base)
				{
					if(base.nextRecordId == 0)
					{
						if(seq == null)
							base.nextRecordId = 1;
						else
							base.nextRecordId = seq + 1;
					}
				}
			}
			long value;
			// Reading and incrementing under the same Base lock ensures no two callers receive the
			// same value.
			synchronized (base)
			{
				value = base.nextRecordId;
				base.nextRecordId++;
			}
			DatabaseTransaction.commit(transaction);
			return Util.makeId(getId(), value);
		}
		finally
		{
			DatabaseTransaction.end(transaction);
		}
	}

	DatabaseClassInfo(Base base, long id)
	{
		this.base = base;
		this.id = id;
	}

	/**
	 * Holds two maps that are kept in step under the classInfos lock: classInfos by class, and
	 * classes by id. The classes map holds only entries that have a stored id. One instance hangs
	 * on the database as the read cache, and another may hang on a transaction as the write cache.
	 * tableExists records whether the _Class table was found.
	 */
	static class Cache
	{
		Cache(boolean tableExists)
		{
			this.tableExists = tableExists;
		}
		Map<Class<? extends ActiveRecordBase>, DatabaseClassInfo> classInfos = 
				new HashMap<Class<? extends ActiveRecordBase>, DatabaseClassInfo>();
		private Map<Long, DatabaseClassInfo> classes = new HashMap<Long, DatabaseClassInfo>();
		boolean tableExists;

		<T extends ActiveRecordBase> void addClassInfo(DatabaseClassInfo dbClassInfo)
		{
			// When the class already has an entry, its fields are overwritten from the new one and
			// the existing object is kept, so parents and callers that hold it see the update. The
			// parent and committed fields are not copied.
			Class<? extends ActiveRecordBase> arClass = dbClassInfo.commonClassInfo.arClass; 
			synchronized(classInfos)
			{
				DatabaseClassInfo existing = classInfos.get(arClass);
				if(existing != null)
				{
					existing.commonClassInfo = dbClassInfo.commonClassInfo;
					existing.base = dbClassInfo.base;
					existing.id = dbClassInfo.id;
					existing.schema = dbClassInfo.schema;
					existing.valid = dbClassInfo.valid;
					existing.version = dbClassInfo.version;
					dbClassInfo = existing;
				}
				// Only entries with a stored id are indexed by id; an entry with id 0 can be found
				// by class only.
				if(dbClassInfo.exists())
					classes.put(dbClassInfo.getId(), dbClassInfo);
				
				if(dbClassInfo.commonClassInfo == null)
					dbClassInfo.commonClassInfo = ClassInfo.getClassInfo(arClass);
				
				if(existing == null)
					classInfos.put(arClass, dbClassInfo);
			}
		}
		<T extends ActiveRecordBase> void addClassInfo(
				Class<T> arClass, 
				DatabaseClassInfo info)
		{
			if(info.commonClassInfo == null)
				info.commonClassInfo = ClassInfo.getClassInfo(arClass);
			addClassInfo(info);
		}

		Class<? extends ActiveRecordBase> getClassById(long id)
		{
			DatabaseClassInfo info = getInfoById(id);
			if(info == null)
				return null;
			return info.commonClassInfo.arClass;
		}

		/**
		 * Locks classInfos even though it reads classes, since both maps share that one lock.
		 */
		DatabaseClassInfo getInfoById(long id)
		{
			synchronized(classInfos)
			{
				return classes.get(id);
			}
		}
		
		/**
		 * Returns a snapshot array so that callers can iterate without holding the lock.
		 */
		synchronized DatabaseClassInfo[] getAll()
		{
			DatabaseClassInfo[] empty = new DatabaseClassInfo[0];
			synchronized(classInfos)
			{
				return classes.values().toArray(empty);
			}
		}

		<T extends ActiveRecordBase> boolean exists(
				Class<T> activeRecordClass)
		{
			DatabaseClassInfo classInfo = 
					getClassInfo(activeRecordClass); 
			return classInfo != null && classInfo.exists();
		}
		
		<T extends ActiveRecordBase> DatabaseClassInfo getClassInfo(
				Class<T> activeRecordClass)
		{
			synchronized(classInfos)
			{
				return classInfos.get(activeRecordClass); 
			}
		}

		<T extends ActiveRecordBase> DatabaseClassInfo getBaseClassInfo(
				Class<T> arClass)
		{
			DatabaseClassInfo info = getClassInfo(arClass);
			if(info != null)
				return info.getBaseClassInfo();
				
			return null;
		}
		
		<T extends ActiveRecordBase> void addSubClassIds(List<Long> list, Session session, Class<T> arClass) throws ActiveRecordException
		{
			DatabaseClassInfo[] array = getAll();
			for(DatabaseClassInfo dbClassInfo : array)
			{
				Class<? extends ActiveRecordBase> klass = dbClassInfo.commonClassInfo.arClass;
				if(arClass.isAssignableFrom(klass))
				{
					long id = DatabaseClassInfo.getClassId(session, klass);
					if(id != 0)
						list.add(id);
				}
			}
		}

		/**
		 * Includes baseClass itself; the unchecked cast matches the isAssignableFrom test just
		 * before it.
		 */
		@SuppressWarnings("unchecked")
		<T extends ActiveRecordBase> void addSubClasses(List<Class<? extends T>> list, Class<T> baseClass) throws ActiveRecordException
		{
			DatabaseClassInfo[] array = getAll();
			for(DatabaseClassInfo dbClassInfo : array)
			{
				Class<? extends ActiveRecordBase> klass = dbClassInfo.commonClassInfo.arClass;
				if(baseClass.isAssignableFrom(klass))
				{
					list.add((Class<? extends T>) klass);
				}
			}
		}

		<T extends ActiveRecordBase> void clearClassInfo(Class<T> activeRecordClass)
		{
			Class<? extends ActiveRecordBase> klass = activeRecordClass;
			while (!ClassInfo.isActiveRecordSuperclass(klass)) 
			{
				clearTableInfo(klass);
				klass = ActiveRecord.getSuperclass(
						klass);
			}
			boolean empty;
			synchronized(classInfos)
			{
				empty = classInfos.isEmpty();
			}
			if (empty) 
			{
				clearClassInfos();
			}
		}

		private <T extends ActiveRecordBase> void clearClassInfos() 
		{
			synchronized(classInfos)
			{
				classInfos.clear();
				classes.clear();
			}
			tableExists = false;
		}
		/**
		 * Looks up the entry first to learn its id, then removes it from both maps.
		 */
		void clearTableInfo(Class<? extends ActiveRecordBase> arClass)
		{
			synchronized(classInfos)
			{
				DatabaseClassInfo info = classInfos.get(arClass);
				classInfos.remove(arClass);
				classes.remove(info.getId());
			}
		}
	}


	boolean exists()
	{
		return getId() != INVALID_CLASS_ID;
	}

	DatabaseClassInfo getBaseClassInfo()
	{
		return getBase().getClassInfo();
	}
	
	static final long FIRST_RECORD_ID = 1L;

	// Table name in database
	static final String TABLE_NAME = "_Class";
	static final ClassTable table = ClassTable.getTable();

	/**
	 * Marks an entry that has no row in the _Class table yet.
	 */
	static final long INVALID_CLASS_ID = 0;

	static ClassInfo getOrGenerateClassInfo(Session session, Class<? extends ActiveRecordBase> activeRecordClass) throws ActiveRecordException
	{
		ClassInfo classInfo = ClassInfo.getClassInfo(activeRecordClass);
		return getOrGenerateClassInfo(session, classInfo);
	}
	
	/**
	 * If the class info is not generated yet, makes an instance and generates the info from it.
	 * generateClassInfo runs on the instance's runtime class info, which is a subclass's info when
	 * an abstract class was given. Returns null when no instance can be made.
	 */
	static ClassInfo getOrGenerateClassInfo(Session session, ClassInfo classInfo) throws ActiveRecordException
	{
		if(!classInfo.isGenerated())
		{
			ActiveRecordBase record = newInstanceSafe(session, classInfo.arClass);
			if(record == null)
				return null;
			ClassInfo.getClassInfo(record.getClass()).generateClassInfo(record); 
		}
				
		return classInfo;
	}

	/**
	 * Calls get first so that this class and its tree are in a cache, because getSubClasses reads
	 * only the caches. An abstract class is replaced by the first known subclass that yields an
	 * instance, tried recursively.
	 */
	static <T extends ActiveRecordBase> T newInstanceSafe(Session session, Class<T> arClass) throws ActiveRecordException
	{
		get(session, arClass);
		if((arClass.getModifiers() & Modifier.ABSTRACT) == 0)
		{
			return ActiveRecord.newInstance(arClass);
		}
		else
		{
			// Abstract class: try to instantiate one of its known subclasses
			List<Class<? extends T>> subs = getSubClasses(session, arClass);
			if(subs.isEmpty())
				return null;
			for(Class<? extends T> subClass : subs)
			{
				// The subclass list includes arClass itself, and skipping it avoids endless
				// recursion.
				if(subClass != arClass)
				{
					T instance = newInstanceSafe(session, subClass);
					if(instance != null)
						return instance;
				}
			}
		}
		return null;
	}

	/**
	 * Shared by all entries of one class tree. baseClassInfo is the root entry, a nextRecordId of
	 * 0 means the counter is not seeded yet, and backup mirrors the root row's backup column,
	 * defaulting to true.
	 */
	static final class Base
	{
		DatabaseClassInfo baseClassInfo;
		DatabaseClassInfo getClassInfo()
		{
			return baseClassInfo;
		}
		Base(DatabaseClassInfo baseClassInfo)
		{
			this.baseClassInfo = baseClassInfo;
		}
		long nextRecordId = 0;
		boolean backup = true;
	}
	
	/**
	 * A read cache that reports true is trusted. With no read cache and no transaction, the table
	 * is queried and the answer is stored in a new read cache. Inside a transaction, when the read
	 * cache is missing or reports false, the table is queried again into a fresh write cache,
	 * because the table may have been created in that transaction.
	 */
	static boolean tableExists(Session session) throws ActiveRecordException
	{
		Cache cache = getReadCache(session);
		boolean tableExists = false;
		
		// First the quick test, if we already have a cache.
		// If the cache is there, use it.
		// Even if the cache is false, we must check if we are outside
		// transaction or if we are in another transaction
		if(cache == null)
		{
			if(session.transaction == null)
			{
				tableExists = readClassInfoTableExits(session);
				cache = getOrCreateReadCache(session, tableExists);
				return tableExists; 
			}
			
			cache = getWriteCache(session);
			if(cache == null)
			{
				tableExists = readClassInfoTableExits(session);
				cache = new Cache(tableExists);
				session.transaction.classInfo = cache;
				return tableExists; 
			}
		}
		else if(!cache.tableExists && 
				session.transaction != null)
		{
			cache = getWriteCache(session);
			if(cache == null)
			{
				tableExists = readClassInfoTableExits(session);
				cache = new Cache(tableExists);
				session.transaction.classInfo = cache;
				return tableExists; 
			}
		}
		return cache.tableExists;
	}

	static Cache getReadCache(Session session)
	{
		return session.getDatabase().classInfo;
	}
	
	/**
	 * Runs under the database lock, so only one read cache is installed. An existing cache's flag
	 * can only move from false to true here, never back.
	 */
	private static Cache getOrCreateReadCache(Session session, boolean tableExists)
	{
		Cache cache;
		synchronized (session.database) 
		{
			cache = getReadCache(session);
			if(cache == null)
			{
				cache = new Cache(tableExists);
				session.database.classInfo = cache;
			}
			else if(!cache.tableExists)
			{
				cache.tableExists = tableExists;
			}
		}
		return cache;
	}
	
	/**
	 * Queries the database only when no read cache is present yet.
	 */
	private static Cache getOrCreateReadCache(Session session) throws ActiveRecordException
	{
		Cache cache = getReadCache(session);
		if(cache == null)
		{
			boolean tableExists = readClassInfoTableExits(session);
			cache = getOrCreateReadCache(session, tableExists);
		}
		return cache;
	}
	
	static Cache getWriteCache(Session session)
	{
		if(session.transaction == null)
			return null;
		return session.transaction.classInfo;
	}

	/**
	 * Must run inside a transaction, because it stores the new cache on session.transaction. The
	 * flag is copied from the read cache when there is one, and queried otherwise.
	 */
	private static Cache getOrCreateWriteCache(Session session) throws ActiveRecordException
	{
		Cache cache = getWriteCache(session);
		if(cache == null)
		{
			Cache base = getReadCache(session);
			boolean tableExists;
			if(base == null)
			{
				tableExists = readClassInfoTableExits(session);
			}
			else
			{
				tableExists = base.tableExists;
			}
			cache = new Cache(tableExists);
			session.transaction.classInfo = cache;
		}
		return cache;
	}
	
	/**
	 * Returns the write cache inside a transaction and the read cache outside one, creating either
	 * on demand.
	 */
	static Cache getCache(Session session) throws ActiveRecordException
	{
		if(session.transaction != null)
		{
			Cache cache = session.transaction.classInfo;
			if(cache == null)
				cache = getOrCreateWriteCache(session);
			return cache;
		}
		return getOrCreateReadCache(session);
	}
	
	// Table creation
	static void createTable(Session session) throws ActiveRecordException
	{
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
		try
		{
			table.create(session);
			session.transaction.classInfo = new Cache(true);
			DatabaseTransaction.commit(transaction);
		}
		finally
		{
			DatabaseTransaction.end(transaction);
		}
	}

	/**
	 * Index 0 must be the base entry, and it gets no parent. For each later entry, the direct
	 * superclass's entry is searched backwards from the entry first, then forwards from the list's
	 * end; entries with no match are removed. Example: for [A, C, B] with C extends B extends A, C
	 * finds nothing behind it and then finds B ahead.
	 */
	static void checkValidityAndFixParent(List<DatabaseClassInfo> dbClassInfos)
	{
		int cnt = dbClassInfos.size();
		List<DatabaseClassInfo> invalids = null;
		dbClassInfos.get(0).commonClassInfo.recordAnalyseConcreteClass();
		for(int i = 1; i < cnt; i++)
		{
			DatabaseClassInfo dbClassInfo = dbClassInfos.get(i);
			ClassInfo classInfo = dbClassInfo.commonClassInfo;
			classInfo.recordAnalyseConcreteClass();
			
			// First lookup toward the beginning of the list.
			// We do not necessarily expect to find the parent at the immediate location. 
			for(int j = i - 1; j >= 0; j--)
			{
				DatabaseClassInfo parentClassInfo = 
						dbClassInfos.get(j);
				if(classInfo.arClass.getSuperclass().equals(parentClassInfo.commonClassInfo.arClass))
				{
					dbClassInfo.parent = parentClassInfo;
					break;
				}
			}

			// Look in the list for any missing parents
			if(dbClassInfo.parent == null)
			{
				for(int j = cnt - 1; j > i; j--)
				{
					DatabaseClassInfo parentClassInfo = 
							dbClassInfos.get(j);
					if(classInfo.arClass.getSuperclass().equals(parentClassInfo.commonClassInfo.arClass))
					{
						dbClassInfo.parent = parentClassInfo;
						break;
					}
				}
				// Collect invalid class
				if(dbClassInfo.parent == null)
				{
					if(invalids == null)
						invalids = new ArrayList<DatabaseClassInfo>(5);
					invalids.add(dbClassInfo);
				}
			}
		}
		// Removal waits until after the loop so that indexes stay stable during the searches.
		if(invalids != null)
			dbClassInfos.removeAll(invalids);
	}
	
	/**
	 * Reads every row whose base class id matches the id of the row named after arClass's base
	 * class. The base row is moved to index 0 and parents are linked; rows whose class cannot be
	 * loaded are logged and skipped. An empty list means the base class is not stored. An
	 * SQLException is rethrown as an ActiveRecordException.
	 */
	static <T extends ActiveRecordBase> List<DatabaseClassInfo> readTree(Session session, Class<T> arClass) throws ActiveRecordException
	{
		List<DatabaseClassInfo> dbClassInfos = new ArrayList<DatabaseClassInfo>(10);
		try
		{
			Class<? extends ActiveRecordBase> baseClass = ClassInfo.getBaseClass(arClass);
			ReadQuery query = new ReadQuery();
			try
			{
				
				// The column order fixes the result indexes 1 to 5 read in the loop below.
				StringBuilder sb = new StringBuilder();
				sb.append("id");
				sb.append(", ");
				sb.append(DynamicColumn.className.getName());
				sb.append(", ");
				sb.append(ClassTable.backupColumn.getName());
				sb.append(", ");
				sb.append(ClassTable.versionColumn.getName());
				sb.append(", ");
				sb.append(DynamicColumn.classSchema.getName());
				// The subquery finds the base row's id from its class name, so the outer query
				// returns the whole tree, including the base row.
				StringBuilder where = new StringBuilder();
				where.append(ClassTable.baseClassIdColumn.getName());
				where.append(" = (SELECT ");
				where.append("id");
				where.append(" FROM ");
				where.append(TABLE_NAME);
				where.append(" WHERE ");
				where.append(DynamicColumn.className.getName());
				where.append(" = ?)");
				SqlStatement fields = new SqlStatement.SelectFromWhere(
						sb.toString(), 
						TABLE_NAME, 
						where.toString(), baseClass.getName());
				ResultSet rs = query.execute(session, fields.getStatement(), fields.getParams());
		
				DatabaseClassInfo baseClassInfo;
				// A placeholder base entry is made once any row exists; its id is filled in when
				// the base row appears in the results.
				if (query.next()) {
					baseClassInfo = createBaseClassInfo(INVALID_CLASS_ID);
				} else {
					return dbClassInfos;
				}
				do 
				{
					long id = rs.getLong(1);
					String className = rs.getString(2);
					long version = rs.getLong(4);
					String schema = rs.getString(5); 
					// Classes are loaded through the base class's class loader, and null means the
					// class could not be loaded.
					Class<? extends ActiveRecordBase> klass = ClassInfo.forName(baseClass.getClassLoader(), className);
					if (klass != null)
					{
						DatabaseClassInfo dbClassInfo;
						
						if (baseClass.equals(klass)) 
						{
							baseClassInfo.id = id;
							// The backup flag is read only from the base row, because it lives on
							// the shared Base.
							baseClassInfo.getBase().backup = (Boolean) 
									ColumnSerializer.getBooleanObjectSerializer().getValueFromResultSet(rs, 3);
							dbClassInfo = baseClassInfo;
						}
						else
						{
							DatabaseClassInfo parent = baseClassInfo;
							// Non-base entries share the placeholder's Base, so they see the root
							// id once it is set.
							dbClassInfo = new DatabaseClassInfo(parent.getBase(), id);
							dbClassInfo.commonClassInfo = ClassInfo.getClassInfo(klass);
							dbClassInfos.add(dbClassInfo);
						}
						dbClassInfo.schema = schema;
						dbClassInfo.version = version;
						
					}
					else
					{
						ActiveRecordException.log("Can't load class: " + className);
					}
				} while (query.next());
				// we delay all checks after loading
				if(baseClassInfo.id == 0)
					throw new ActiveRecordException("No base class found, can't deal with this class " + baseClass.getName());
				baseClassInfo.commonClassInfo = ClassInfo.getClassInfo(baseClass);
				// The base entry moves to index 0, as checkValidityAndFixParent requires.
				dbClassInfos.add(0, baseClassInfo);
				checkValidityAndFixParent(dbClassInfos);
			}
			catch (SQLException e)
			{
				throw new ActiveRecordException(e);
			}
			finally
			{
				query.close();
			}
		}
		catch (Throwable t)
		{
			throw t;
		}
		return dbClassInfos;
	}
	
	/**
	 * Inserts one row inside its own transaction. A base class row stores the backup flag and then
	 * points its base id at itself. Any other row stores its tree root's id, so the root must
	 * already be written. Each write takes a fresh modification number.
	 */
	private static <T extends ActiveRecordBase> long write(
			Session session, 
			Class<T> activeRecordClass, 
			DatabaseClassInfo info) throws ActiveRecordException
	{
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
		try
		{
			Attribute baseClassIdAttr = new Attribute(ClassTable.baseClassIdColumn);
			Attribute classNameAttr = new Attribute(DynamicColumn.className, activeRecordClass.getName()); 
			Attribute versionAttr = new Attribute(ClassTable.versionColumn, info.version); 
			Attribute modNumAttr = new Attribute(DynamicColumn.modificationNumber);
			Attribute schemaAttr = new Attribute(DynamicColumn.classSchema);
			boolean baseClass = ClassInfo.isBaseSuperClass(activeRecordClass);
			Long l = ModificationNumber.getNext(session);
			modNumAttr.setValue(l);
			info.getCommonClassInfo(activeRecordClass);
			String json = Serialization.classSchemaToJson(info.commonClassInfo);
			schemaAttr.setValue(json);
			if(baseClass)
			{
				Attribute backupAttr = new Attribute(ClassTable.backupColumn, info.base.backup); 
				table.insert(session, classNameAttr, backupAttr, versionAttr, modNumAttr, schemaAttr);
			}
			else
			{
				baseClassIdAttr.setValue(info.getBaseClassInfo().getId());
				table.insert(session, classNameAttr, baseClassIdAttr, versionAttr, modNumAttr, schemaAttr);
			}
			// The id is the last inserted row id, read within the same transaction as the insert.
			info.id = table.getLastInsertRowId(session);
			info.valid = true;
			if(baseClass)
			{
				// A base class references itself as its base class
				baseClassIdAttr.setValue(info.getId());
				table.update(session, baseClassIdAttr, 
						"id = ?", info.id);
			}
			DatabaseTransaction.commit(transaction);
		}
		catch (SQLException e)
		{
			throw new ActiveRecordException(e);
		}
		finally
		{
			DatabaseTransaction.end(transaction);
		}
		return info.getId();
	}
	
	/**
	 * Needs exclusive access and creates the table on first use. A non-base class relies on its
	 * base class entry already being in a cache and shares that entry's Base.
	 */
	static DatabaseClassInfo writeNew(
			Session session, 
			ClassInfo classInfo) throws ActiveRecordException
	{
		session.checkExclusiveAccess();
		Class<? extends ActiveRecordBase> activeRecordClass = classInfo.arClass;
		if(!DatabaseClassInfo.tableExists(session))
			DatabaseClassInfo.createTable(session);
		
		if(ClassInfo.isBaseSuperClass(activeRecordClass))
		{
			DatabaseClassInfo baseInfo = createBaseClassInfo(INVALID_CLASS_ID);
			baseInfo.version = ClassInfo.getSerialVersionUID(activeRecordClass);
			write(session, activeRecordClass, baseInfo);
			cacheAddClassInfo(session, activeRecordClass, baseInfo);
			return baseInfo;
		}
		else
		{
			Class<? extends ActiveRecordBase> baseClass = ClassInfo.getBaseClass(activeRecordClass);
			DatabaseClassInfo baseInfo = getBaseCache(session, baseClass);
			Base base = baseInfo.getBase();
			DatabaseClassInfo classInfo2 = new DatabaseClassInfo(base, INVALID_CLASS_ID);
			classInfo2.version = ClassInfo.getSerialVersionUID(activeRecordClass);
			write(session, activeRecordClass, classInfo2);
			cacheAddClassInfo(session, activeRecordClass, classInfo2);
			return classInfo2;
		}
	}

	/**
	 * Writes the base class first if it has no stored id. Then it climbs from the class upward,
	 * writing each level, until it reaches a superclass that is already stored or the base itself.
	 * Example: D extends C extends B, with only B stored, writes D, then C, then stops at B. The
	 * given class is written on each call unless it is the base class.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	static void write(Session session, ClassInfo classInfo) throws ActiveRecordException
	{
		Class<? extends ActiveRecordBase> activeRecordClass = classInfo.arClass;
		if(!DatabaseClassInfo.tableExists(session))
			DatabaseClassInfo.createTable(session);
		
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
		try
		{
			Class<? extends ActiveRecordBase> baseClass = ClassInfo.getBaseClass(activeRecordClass);
			DatabaseClassInfo info = null;
			DatabaseClassInfo baseInfo = getBaseCache(session, baseClass);
			if(baseInfo == null || baseInfo.getId() == INVALID_CLASS_ID)
			{
				baseInfo = createBaseClassInfo(INVALID_CLASS_ID);
				baseInfo.version = ClassInfo.getSerialVersionUID(baseClass);
				write(session, baseClass, baseInfo);
				cacheAddClassInfo(session, baseClass, baseInfo);
			}
			Base base = baseInfo.getBase();
			// Write the class and its not yet stored superclasses up to the base class
			Class klass = activeRecordClass;
			while(!klass.equals(baseClass))
			{
				info = new DatabaseClassInfo(base, INVALID_CLASS_ID);
				info.version = ClassInfo.getSerialVersionUID(klass);
				write(session, klass, info);
				cacheAddClassInfo(session, klass, info);
				klass = klass.getSuperclass();
				info = cacheGet(session, klass);
				if(info == null || info.getId() == INVALID_CLASS_ID)
					continue;
				break;
			}
			
			DatabaseTransaction.commit(transaction);
		}
		finally
		{
			DatabaseTransaction.end(transaction);
		}
	}
	
	/**
	 * Built in two steps because the entry and its Base refer to each other.
	 */
	private static DatabaseClassInfo createBaseClassInfo(long id)
	{
		DatabaseClassInfo baseInfo = new DatabaseClassInfo(null, id);
		Base base = new Base(baseInfo);
		baseInfo.base = base;
		return baseInfo;
	}
	
	/**
	 * Skips entries that are already valid and trees whose root has no stored id. The parent is
	 * migrated first, so a superclass schema is upgraded before its subclasses. valid is set
	 * afterwards, so each entry migrates once.
	 */
	private void handleMigration(Session session) throws ActiveRecordException
	{
		if(valid)
			return;
		
		if(base.baseClassInfo.id == INVALID_CLASS_ID)
			return;
		
		if(parent != null)
			parent.handleMigration(session);
		
		ActiveClassRef<? extends ActiveRecordBase> schemaInfo = 
				ActiveClassRef.create(session.database, this, commonClassInfo.arClass);
		Migration<? extends ActiveRecordBase> migration = 
				Migration.create(schemaInfo);
		migration.execute(session);
		valid = true;
	}
	
	/**
	 * Null entries are skipped; parents reached through the list order or through recursion are
	 * handled only once, because valid is set.
	 */
	private static <T extends ActiveRecordBase> void handleTreeMigration(Session session, List<DatabaseClassInfo> dbClassInfos) throws ActiveRecordException
	{
		for(DatabaseClassInfo dbClassInfo : dbClassInfos)
		{
			if(dbClassInfo != null)
				dbClassInfo.handleMigration(session);
		}
	}
	
	/**
	 * On a cache miss, if the table exists and the base is not cached, reads the stored tree in a
	 * transaction, migrates it, caches every entry and picks the one for arClass. If that yields
	 * nothing, create builds unsaved entries. The result may therefore carry id 0, meaning not
	 * stored.
	 */
	static DatabaseClassInfo get(
			Session session, 
			Class<? extends ActiveRecordBase> arClass) throws ActiveRecordException
	{
		DatabaseClassInfo info = cacheGet(session, arClass);
		if(info == null)
		{
			boolean tableExists = DatabaseClassInfo.tableExists(session);
			if(tableExists)
			{
				// If the base is cached but this class is not, the stored tree is not read again,
				// and control goes straight to create.
				DatabaseClassInfo baseInfo = getBaseCache(session, arClass);
				if(baseInfo == null)
				{
					DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
					try
					{
						List<DatabaseClassInfo> dbClassInfos = readTree(session, arClass);
						if(dbClassInfos.size() > 0)
						{
							baseInfo = dbClassInfos.get(0);
							// Entries from readTree start with valid false, so a freshly read tree
							// enters this branch.
							if(!baseInfo.valid)
							{
								if(!baseInfo.valid)
									handleTreeMigration(session, dbClassInfos);
								if(baseInfo.id != INVALID_CLASS_ID)
								{
									Cache cache = getCache(session);
									synchronized(cache.classInfos)
									{
										for(DatabaseClassInfo dbClassInfo : dbClassInfos)
										{
											if(arClass.equals(dbClassInfo.commonClassInfo.arClass))
											{
												info = dbClassInfo;
											}
											cache.addClassInfo(dbClassInfo);
										}
									}
								}
							}
						}
						
						DatabaseTransaction.commit(transaction);
					}
					finally
					{
						DatabaseTransaction.end(transaction);
					}
				}
			}
			
			if(info == null)
			{
				// Collects only the entries create had to build, in root-first order, so that
				// parents are cached before their children.
				List<DatabaseClassInfo> toAdd = new ArrayList<DatabaseClassInfo>(5);
				info = DatabaseClassInfo.create(session, toAdd, arClass);
				Cache cache = getCache(session);
				synchronized(cache.classInfos)
				{
					for(DatabaseClassInfo dbClassInfo : toAdd)
					{
						cache.addClassInfo(dbClassInfo);
					}
				}
			}
		}
		return info;
	}
	
	/**
	 * Recurses up to the active record superclass. A class with no parent entry gets its own Base;
	 * otherwise it shares its parent's Base and links to the parent. Example: with nothing cached,
	 * create(C) for C extends B leaves toAdd as [B, C], both with id 0.
	 */
	static DatabaseClassInfo create(
			Session session, 
			List<DatabaseClassInfo> toAdd, 
			Class<? extends ActiveRecordBase> arClass)
	{
		if(ClassInfo.isActiveRecordSuperclass(arClass))
			return null;
		DatabaseClassInfo dbClassInfo = cacheGet(session, arClass);
		if(dbClassInfo == null)
		{
			Class<? extends ActiveRecordBase> parentClass = 
					ActiveRecord.getSuperclass(
							arClass);
			DatabaseClassInfo parentInfo = create(session, toAdd, parentClass);
			if(parentInfo == null)
				dbClassInfo = createBaseClassInfo(INVALID_CLASS_ID);
			else
			{
				dbClassInfo = new DatabaseClassInfo(parentInfo.getBase(), INVALID_CLASS_ID);
				dbClassInfo.parent = parentInfo;
			}
			dbClassInfo.commonClassInfo = ClassInfo.getClassInfo(arClass);
			toAdd.add(dbClassInfo);
		}
		return dbClassInfo;
	}
	
	static <T extends ActiveRecordBase> void cacheAddClassInfo(Session session, Class<T> arClass,
			DatabaseClassInfo info) throws ActiveRecordException
	{
		Cache cache = getCache(session);
		cache.addClassInfo(arClass, info);
	}
	
	/**
	 * The write cache is checked first, so entries made in the current transaction shadow
	 * committed ones.
	 */
	static <T extends ActiveRecordBase> DatabaseClassInfo cacheGet(
			Session session, 
			Class<T> arClass)
	{
		DatabaseClassInfo info = null;
		Cache cache = getWriteCache(session);
		if(cache != null)
			info = cache.getClassInfo(arClass);
		if(info == null)
		{
			cache = getReadCache(session);
			if(cache != null)
				info = cache.getClassInfo(arClass);
		}
		return info;
	}
	
	static <T extends ActiveRecordBase> DatabaseClassInfo getBaseCache(
			Session session, 
			Class<T> arClass) throws ActiveRecordException
	{
		Class<? extends ActiveRecordBase> baseClass = ClassInfo.getBaseClass(arClass);
		return cacheGet(session, baseClass);
	}

	
	static boolean readClassInfoTableExits(
			Session session) throws ActiveRecordException
	{
		return Table.exists(session, TABLE_NAME);
	}
	
	/**
	 * Base rows are those whose base class id equals their own id. An SQL error yields an empty
	 * list instead of an exception.
	 */
	static List<String> readBaseClassNameList(
			Session session) throws ActiveRecordException
	{
		List<String> baseClassNameList;
		// read the database
		try
		{
			StringBuilder sb = new StringBuilder(50);
			sb.append(ClassTable.baseClassIdColumn.getName()).append(" = ").append("id");
			baseClassNameList = Table.readAll(session, 
					TABLE_NAME, DynamicColumn.className.getName(), String.class, sb.toString());
		}
		catch (SQLException e)
		{
			baseClassNameList = new ArrayList<String>();
		}
		return baseClassNameList;
	}
	
	/**
	 * Returns every class name in the tree rooted at the named base class, the base itself
	 * included; an SQL error yields an empty list.
	 */
	static List<String> readSubclassNameList(
			Session session, String arClassName) throws ActiveRecordException
	{
		List<String> classNameList;
		try
		{
			StringBuilder where = new StringBuilder();
			where.append(ClassTable.baseClassIdColumn.getName());
			where.append(" = (SELECT ");
			where.append("id");
			where.append(" FROM ");
			where.append(TABLE_NAME);
			where.append(" WHERE ");
			where.append(DynamicColumn.className.getName());
			where.append(" = ?)");
			classNameList = Table.readAll(session, 
					TABLE_NAME, DynamicColumn.className.getName(), String.class, where.toString(), arClassName);
		}
		catch (SQLException e)
		{
			classNameList = new ArrayList<String>();
		}
		return classNameList;
	}
	
	/**
	 * Same base-row test, restricted to rows whose backup column equals the bound true.
	 */
	static List<String> readBackupBaseClassNameList(
			Session session) throws ActiveRecordException
	{
		List<String> backupBaseClassNameList;
		// read the database
		try
		{
			StringBuilder sb = new StringBuilder(50);
			sb.append(ClassTable.baseClassIdColumn.getName()).append(" = ").append("id")
				.append(" AND ").append(ClassTable.backupColumn.getName()).append(" = ?");
			backupBaseClassNameList = Table.readAll(session, TABLE_NAME, 
					DynamicColumn.className.getName(), String.class, 
					sb.toString(), true);
		}
		catch (SQLException e)
		{
			backupBaseClassNameList = new ArrayList<String>();
		}
		return backupBaseClassNameList;
	}
	
	static <T extends ActiveRecordBase> boolean exists(
			Session session, 
			Class<T> activeRecordClass) throws ActiveRecordException
	{
		return getClassId(session, activeRecordClass) != INVALID_CLASS_ID;
	}
	
	/**
	 * get can return an unsaved entry, so a result of 0 means the class has no stored row.
	 */
	static long getClassId(
			Session session, 
			Class<? extends ActiveRecordBase> activeRecordClass) throws ActiveRecordException
	{
		DatabaseClassInfo info = 
				get(session, activeRecordClass);
		if(info != null)
			return info.id;
		return INVALID_CLASS_ID;
	}
	
	/**
	 * Returns an empty array when the class is not stored. It uses the read cache when one exists
	 * and the write cache only when it does not, never both.
	 */
	static <T extends ActiveRecordBase> Long[] getSubClassIds(Session session, Class<T> arClass) throws ActiveRecordException
	{
		long classId = getClassId(session, arClass);
		if(classId == INVALID_CLASS_ID)
			return new Long[0];
		
		List<Long> list = new ArrayList<Long>();
		Cache cache = getReadCache(session);
		if(cache != null)
		{
			cache.addSubClassIds(list, session, arClass);
		}
		else
		{
			cache = getWriteCache(session);
			if(cache != null)
			{
				cache.addSubClassIds(list, session, arClass);
			}
		}
		return list.toArray(new Long[0]);
	}
	
	/**
	 * Gathers from the read cache and then from the write cache, so a class cached in both appears
	 * twice.
	 */
	static <T extends ActiveRecordBase> List<Class<? extends T>> getSubClasses(Session session, Class<T> arClass) 
			throws ActiveRecordException
	{
		List<Class<? extends T>> list = new ArrayList<Class<? extends T>>();
		Cache cache = getReadCache(session);
		if(cache != null)
		{
			cache.addSubClasses(list, arClass);
		}
		cache = getWriteCache(session);
		if(cache != null)
		{
			cache.addSubClasses(list, arClass);
		}
		
		return list;
	}
	
	/**
	 * If the id is unknown, loads the tree of superClass through get and looks again. Returns null
	 * when the class found is not superClass or one of its subclasses, and also when no class has
	 * the id.
	 */
	@SuppressWarnings("unchecked")
	static <T extends ActiveRecordBase> Class<? extends T> getOrReadClassById(Session session, Class<T> superClass, long id) throws ActiveRecordException
	{
		Class<? extends ActiveRecordBase> arClass = getClassById(session, id);
		if(arClass == null)
		{
			get(session, superClass);
			arClass = getClassById(session, id);
		}
		
		if(arClass != null && !superClass.isAssignableFrom(arClass)) 
			return null;
		
		return (Class<? extends T>) arClass;
	}
	
	/**
	 * Tries the write cache first, then the read cache.
	 */
	static Class<? extends ActiveRecordBase> getClassById(Session session, long id)
	{
		Cache cache = getWriteCache(session);
		Class<? extends ActiveRecordBase> arClass = null;
		if(cache != null)
		{
			arClass = cache.getClassById(id);
		}
		if(arClass == null)
		{
			cache = getReadCache(session);
			if(cache != null)
				arClass = cache.getClassById(id);
		}
		return arClass;
	}
	
	static DatabaseClassInfo getInfoById(Session session, long id)
	{
		Cache cache = getWriteCache(session);
		DatabaseClassInfo info = null;
		if(cache != null)
		{
			info = cache.getInfoById(id);
		}
		if(info == null)
		{
			cache = getReadCache(session);
			if(cache != null)
				info = cache.getInfoById(id);
		}
		return info;
	}

	/**
	 * Same retry as getOrReadClassById, but returns the whole entry.
	 */
	static DatabaseClassInfo getOrReadInfoById(Session session, Class<? extends ActiveRecordBase> superClass, long id) throws ActiveRecordException
	{
		DatabaseClassInfo info = getInfoById(session, id);
		if(info == null)
		{
			get(session, superClass);
			info = getInfoById(session, id);
		}
		
		if(info != null && !superClass.isAssignableFrom(info.commonClassInfo.arClass)) 
			return null;
		
		return info;
	}
	
	/**
	 * Copies every write cache entry into the read cache and marks each one committed.
	 * addClassInfo updates existing read entries in place, and the read cache's table flag can
	 * only turn true here.
	 */
	static void commit(Session session)
	{
		Cache writeCache = getWriteCache(session);
		if(writeCache != null)
		{
			Cache readCache = getOrCreateReadCache(session, writeCache.tableExists);
			synchronized(readCache.classInfos)
			{
				for(Class<? extends ActiveRecordBase> arClass : writeCache.classInfos.keySet())
				{
					DatabaseClassInfo newClassInfo = writeCache.classInfos.get(arClass);
					newClassInfo.committed = true;
					readCache.addClassInfo(newClassInfo);
				}
			}
		}
	}
	
	/**
	 * Discards the transaction's write cache and leaves the read cache as it was; it needs an
	 * active transaction.
	 */
	public static void rollback(Session session)
	{
		session.transaction.classInfo = null;
	}
	
	/**
	 * Formats as the id in parentheses followed by the class name, for example "(3) " and then the
	 * name.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(256);
		sb.append('(').append(id).append(") ").
				append(commonClassInfo.arClass.getName());
		return sb.toString();
	}
	
	/**
	 * The column layout is taken from the first result set read and reused for every later one.
	 */
	Column[] readColumns;
	
	/**
	 * Returns null when commonClassInfo produces no object.
	 */
	ActiveRecordBase readObject(ResultSet rs) throws ActiveRecordException
	{
		ActiveRecordBase object = commonClassInfo.newObject();
		if(object == null)
			return null;
		if(readColumns == null)
			readColumns = commonClassInfo.readColumns(rs);
		commonClassInfo.loadObject(object, readColumns, rs);
		return object;
	}
	
	/**
	 * Writes the current row as JSON using the same cached column layout as readObject.
	 */
	void appendObject(StringBuilder sb, ResultSet rs) throws ActiveRecordException
	{
		if(readColumns == null)
			readColumns = commonClassInfo.readColumns(rs);
		commonClassInfo.appendJsonObject(sb, readColumns, rs);
	}
}
