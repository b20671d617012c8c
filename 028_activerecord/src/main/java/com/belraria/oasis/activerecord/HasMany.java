package com.belraria.oasis.activerecord;

import java.util.ArrayList;
import java.util.List;

/**
 * HasMany is a special class for association since it shares similar methods to active record classes. You can join SQL statements 
 * that link to the association to get associated classes with various SQL statements by calling searching methods through the 
 * parent ActiveRecord instance.<p>
 * 
 *
 * @param <T> Class type.
 * 
 */
@Deprecated
 public class HasMany<T extends ActiveRecordBase> extends HasAssociation<T> implements Association.Many<T> {

	 HasMany<T>.AssociationData data;
	/**
	 * Creates an instance.
	 * @param parent Parent.
	 * @param cl Class.
	 */
	public HasMany(ActiveRecordBase parent, Class<? extends T> cl) {
		super(parent, cl);
	}

	public HasMany(ActiveRecordBase parent, Class<? extends T> cl,
			String fieldName) {
		super(parent, cl, fieldName);
	}
	
	public HasMany(ActiveRecordBase parent, Class<? extends T> cl, int dependent) {
		super(parent, cl, null, dependent);
	}

	public HasMany(ActiveRecordBase parent, Class<? extends T> cl,
			String fieldName, int dependent) {
		super(parent, cl, fieldName, dependent);
	}
	

	HasMany(Association.Many<T> to) {
		super(to);
	}

	/**
	 * Find all associated classes in specified range.<p>
	 * Note that before calling this method, you must save the parent first so that its implicit id field will be generated.
	 * @param offset Starting offset.
	 * @param size Maximum number of classes to return.
	 * @return All found associated classes.
	 * @throws ActiveRecordException If failed to find classes.
	 */
	@Deprecated
	public List<T> findAll(int offset, int size) throws ActiveRecordException {		
		// Offset and size are applied on top of the association query, so the range counts only
		// rows whose foreign key matches the parent.
		return ActiveRecord.find(this.sqlAll().limit(offset, size));

	}
	/**
	 * Retrieves all associated classes.<p>
	 * Note that before calling this method, you must save the parent first so that its implicit id field will be generated.
	 * @return All found associated classes.
	 * @throws ActiveRecordException If failed to find.
	 */
	public List<T> findAll() throws ActiveRecordException {		
		return ActiveRecord.find(this.sqlAll());

	}
	/**
	 * Retrieves all associated classes.<p>
	 * Note that before calling this method, you must save the parent first so that its implicit id field will be generated.
	 * @param arClass (Generic Class) class to cast search result set to
	 * @return All found associated classes.
	 * @throws ActiveRecordException If failed to find.
	 */
	public <V extends ActiveRow> List<V> findAll(Class<V> arClass) throws ActiveRecordException {	
		return ActiveRecord.find(this.sqlAll((Class) (Object) arClass));			
	}
	/**
	 * Selects all associated active classes (if V is an inherited class) that match a SQL statement and return cl class, with specified range. 
	 * @param cl (Generic Class) Class to cast search result set to.
	 * @param sql SQL statement (e.g. "join" syntax), pass null to select all rows.
	 * @param offset Starting offset.
	 * @param size Maximum number of classes to return.
	 * @return Array of selected class instances.
	 * @throws ActiveRecordException If failed to select any class.
	 */
	public <V extends ActiveRow> List<V> findAll(Class<V> cl, Sql sql, int offset, int size) throws ActiveRecordException {
		// Type code 1 selects rows; countAll passes 2 and updateAll passes 4 to the same
		// executeAll path.
		return (List<V>) executeAll(ActiveRecordCollection.FIND, cl, sql, offset, size);		
	}
	/**
	 * Selects all associated active classes (if T is an inherited class) that match a SQL statement with specified range. 
	 * @param sql SQL statement (e.g. "join" syntax), pass null to select all rows.
	 * @param offset Starting offset.
	 * @param size Maximum number of classes to return.
	 * @return Array of selected class instances.
	 * @throws ActiveRecordException If failed to select any class.
	 */
	public List<T> findAll(Sql sql, int offset, int size) throws ActiveRecordException {
		return (List<T>) (List<?>) this.findAll(associationInfo.relationshipClass, sql, offset, size);
	}
	/**
	 * Selects all associated active classes (if T is an inherited class) that match a SQL statement. 
	 * @param sql SQL statement (e.g. "join" syntax), pass null to select all rows.
	 * @return Array of selected class instances.
	 * @throws ActiveRecordException If failed to select any class.
	 */
	public List<T> findAll(Sql sql) throws ActiveRecordException {
		// Offset and size of zero are passed through as the "no range" values for findAll(Sql).
		return this.findAll(sql, 0, 0);
	}
	/**
	 * Selects an active class by id field.
	 * @param id Value of id field to match.
	 * @return Selected class; null if the parent is a new record.
	 * @throws ActiveRecordException if failed to select the class.
	 */
	public T findById(long id) throws ActiveRecordException {
		// A parent that was never saved has no id to match against, so nothing is queried and null
		// is returned.
		if (parent.isNewRecord()) return null;

		// The id is concatenated into the where text; it is a long, so only digits and a sign can
		// reach the SQL.
		return this.findFirst(Sql.where("id="+id));
	}

	/**
	 * Looks each id up one at a time; a lookup that throws is printed and skipped, so the result
	 * may be shorter than the input list.
	 */
	public List<T> findById(List<Long> ids) {
		List<T> l = new ArrayList<T>();

		for (Long id : ids) {
			try {
				T item = this.findById(id.longValue());
				// A null result is still added, so an id with no match leaves a null at its
				// position in the list.
				l.add(item);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return l;
	}

	/**
	 * Find the first associated class from specified offset.<p>
	 * Note that before calling this method, you must save the parent first so that its implicit id field will be generated.
	 * @param offset Starting offset.
	 * @return The specified associated class.
	 * @throws ActiveRecordException If failed to find.
	 */
	@Deprecated
	public T findFirst(int offset) throws ActiveRecordException {		
		return ActiveRecord.findFirst(this.sqlAll().offset(offset));
	}
	/**
	 * Retrieves the first associated class.<p>
	 * Note that before calling this method, you must save the parent first so that its implicit id field will be generated.
	 * @return The first associated class.
	 * @throws ActiveRecordException If failed to find.
	 */
	public T findFirst() throws ActiveRecordException {		
		return ActiveRecord.findFirst(this.sqlAll());
	}
	/**
	 * Selects first active class (if V is an inherited class) that matches a SQL statement, starting from a specified offset. 
	 * @param cl (Generic Class) Class to cast search result set to.
	 * @param sql SQL statement (e.g. "join" syntax), pass null to select all rows.
	 * @param offset Starting offset.
	 * @return Selected class instance; null if no matched class found.
	 * @throws ActiveRecordException If failed to select any class.
	 */
	public <V extends ActiveRow> V findFirst(Class<V> cl, Sql sql, int offset) throws ActiveRecordException {
		// Asking for size 1 at the given offset turns the ranged list query into a single-row
		// lookup.
		return ActiveRecord.getFirst(this.findAll(cl, sql, offset, 1));
	}
	/**
	 * Selects first associated active class (if cl is an inherited class). 
	 * @param cl (Generic Class) Class to cast search result set to.
	 * @return Selected class instance; null if no matched class found.
	 * @throws ActiveRecordException If failed to select any class.
	 */
	@Deprecated
	public <V extends ActiveRow> V findFirst(Class<V> cl) throws ActiveRecordException {
		return (V) ActiveRecord.findFirst(this.sqlAll((Class) (Object) cl));
	}
	/**
	 * Selects first active class (if T is an inherited class) that matches a SQL statement, starting from an offset. 
	 * @param sql SQL statement (e.g. "join" syntax), pass null to select all rows.
	 * @param offset Starting offset.
	 * @return Selected class instance; null if no matched class found.
	 * @throws ActiveRecordException If failed to select any class.
	 */
	public T findFirst(Sql sql, int offset) throws ActiveRecordException {
		return ActiveRecord.getFirst(this.findAll(sql, offset, 1));
	}
	/**
	 * Selects first active class (if T is an inherited class) that matches a SQL statement. 
	 * @param sql SQL statement (e.g. "join" syntax), pass null to select all rows.
	 * @return Selected class instance; null if no matched class found.
	 * @throws ActiveRecordException If failed to select any class.
	 */
	public T findFirst(Sql sql) throws ActiveRecordException {
		return this.findFirst(sql, 0);
	}
	/**
	 * Selects all associated active classes (if V is an inherited class) that match a compiled SQL statement, with specified range. 
	 * @param offset Starting offset.
	 * @param size Maximum number of classes to return.
	 * @param arClass (Generic Class) Class to cast search result set to.
	 * @param sql Compiled sql statement.
	 * @return Array of selected class instances.
	 * @throws ActiveRecordException If failed to select any class.
	 */
	public <V extends ActiveRow> List<V> findAllCompiled(int offset, int size, Class<V> arClass, CompiledSql sql, Object ... params) throws ActiveRecordException {
		// The compiled statement is shared, so compiling it and binding its parameters happen
		// under its own lock to keep another thread from rebinding it before execution.
		synchronized(sql){
			if(compile(sql, params)){
				return ActiveRecord.executeAllCompiled(offset, size, sql);
			}
			
			// When compiling or binding fails, an empty list is returned rather than an exception.
			return new ArrayList<V>();	
		}

	}
	/**
	 * Selects first active class (if V is an inherited class) that matches a compiled search sql statement, with values set for parameters in the statement. 
	 * @param offset Offset of the expected class.
	 * @param arClass (Generic Class) Class to cast search result set to.
	 * @param sql Compiled sql statement. The ordered parameter values are specified by question mark signs in SQL where clause, e.g. ("a=?", 1).
	 * @return Selected class instance; null if no matched class found.
	 * @throws ActiveRecordException If failed to select any class.
	 */
	public <V extends ActiveRow> V findFirstCompiled(int offset, Class<V> arClass,CompiledSql sql, Object ... params) throws ActiveRecordException {
		// Reuses the ranged query with size 1 and takes its first element, returning null when
		// nothing matches.
		List<V> res = this.findAllCompiled(offset, 1, arClass, sql, params);
		if(!res.isEmpty()){
			return res.get(0);
		}
		return null;
	}
	/**
	 * Selects first active class (if V is an inherited class) that matches a compiled search sql statement, with values set for parameters in the statement. 
	 * @param arClass (Generic Class) Class to cast search result set to.
	 * @param sql Compiled sql statement. The ordered parameter values are specified by question mark signs in SQL where clause, e.g. ("a=?", 1).
	 * @return Selected class instance; null if no matched class found.
	 * @throws ActiveRecordException If failed to select any class.
	 */
	public <V extends ActiveRow> V findFirstCompiled(Class<V> arClass, CompiledSql sql, Object ... params) throws ActiveRecordException {
		return this.findFirstCompiled(0, arClass, sql, params);
	}
	/**
	 * Selects all active classes (if V is an inherited class) that match a compiled search sql statement, with values set for parameters in the statement. 
	 * @param arClass (Generic Class) Class to cast search result set to.
	 * @param sql Compiled sql statement. The ordered parameter values are specified by question mark signs in SQL where clause, e.g. ("a=?", 1).
	 * @return Array of selected class instances.
	 * @throws ActiveRecordException If failed to select any class.
	 */
	public <V extends ActiveRow> List<V> findAllCompiled(Class<V> arClass, CompiledSql sql, Object ... params) throws ActiveRecordException {
		// Zero offset and zero size mean the whole association is returned.
		return this.findAllCompiled(0, 0, arClass, sql, params);
	}
	/**
	 * Selects first active class that matches a compiled search sql statement, with values set for parameters in the statement. 
	 * @param sql Compiled sql statement. The ordered parameter values are specified by question mark signs in SQL where clause, e.g. ("a=?", 1).
	 * @return Selected class instance; null if no matched class found.
	 * @throws ActiveRecordException If failed to select any class.
	 */
	public <V extends ActiveRow> V findFirstCompiled(CompiledSql sql, Object ... params) throws ActiveRecordException {
		// Same lock as findAllCompiled, so compile, bind and execute stay one atomic step per
		// statement.
		synchronized(sql){
			if(compile(sql, params)){
				List<V> res =  ActiveRecord.executeAllCompiled(0, 1, sql);
				if(!res.isEmpty()){
					return res.get(0);
				}
			}
			
			return null;
		}
				

	}
	/**
	 * Selects all active classes that match a compiled search sql statement, with values set for parameters in the statement. 
	 * @param sql Compiled sql statement. The ordered parameter values are specified by question mark signs in SQL where clause, e.g. ("a=?", 1).
	 * @return Array of selected class instances.
	 * @throws ActiveRecordException
	 */
	public <V extends ActiveRow> List<V> findAllCompiled(CompiledSql sql, Object ... params) throws ActiveRecordException {
		synchronized(sql){
			if(compile(sql, params)){
				return ActiveRecord.executeAllCompiled(0, 0, sql);
			}
			return new ArrayList<V>();
		}				

	}

	/**
	 * Compiles the statement once by adding the association condition to its where clause, then
	 * binds the parent id and the caller's parameters on every call; returns false if either step
	 * fails.
	 */
	boolean compile(CompiledSql sql, Object ... params) throws ActiveRecordException{
		// Later calls skip straight to binding because the compiled flag stays set on the shared
		// statement.
		if(!sql.compiled){
	        // The table for the statement's class is checked or created before compiling; the
	        // session is released even if that check throws.
	        Session s = this.getParent().getDatabase().getSession();
	        if(s != null){
	        	try{
	        		DatabaseClassInfo.exists(s, sql.cl);        		
	        	}finally{
	        		Session.release(s);
	        	}
	        }
			// Keeps the caller's where clause so it can be restored if compilation fails, leaving
			// the statement reusable.
			String where = sql.where;
			// The foreign key must equal the "#A" placeholder, which getCompiledParams fills with
			// the parent id.
			sql.insertAssociationWhere(this.getInfo().getForeignKeyName() + " = #A");
			sql.compile();
			if(sql.findStatement == null){				
				// The added association condition is taken back out so a later attempt does not
				// add it a second time.
				sql.where = where;
				return false;
			}								
		}
		
		// Binding happens on every call because the parent id and parameters can differ between
		// calls.
		if(!sql.getCompiledParams(this.parent.getId(), params)){
			return false;
		}
		
		return true;
		
	}
	/**
	 * Constructs a query statement that can be used in related memory operations such as retrieving.
	 * @return A query statement (SqlFind).
	 * @throws ActiveRecordException If failed to construct the statement.
	 */
	@Override
	public SqlFind<T> sqlAll() throws ActiveRecordException {
		return this.sqlAll(this.getChildClassRef());	
	}
	/**
	 * Constructs a query statement that can be used in related memory operations such as retrieving.
	 * @param arClass (Generic Class) Class to cast search result set to.
	 * @return A query statement (SqlFind).
	 * @throws ActiveRecordException If failed to construct the statement.
	 */
	public <V extends T> SqlFind<V> sqlAll(ClassRef<V> arClass) throws ActiveRecordException {
		// The raw cast is needed because the data object builds statements typed to
		// ActiveRecordBase.
		return (SqlFind) this.getData().getAllSql((ClassRefBase) arClass);
	}
	/**
	 * Constructs a query statement that can be used in related memory operations such as retrieving.
	 * @param activeRecordClazz (Generic Class) Class to cast search result set to.
	 * @return A query statement (SqlFind).
	 * @throws ActiveRecordException If failed to construct the statement.
	 */
	public <V extends T> SqlFind<V> sqlAll(Class<V> activeRecordClazz) throws ActiveRecordException {
		// Narrows the child class reference to the given subclass so the query targets that
		// subclass's view.
		return this.sqlAll(this.getChildClassRef().subClass(activeRecordClazz));
	}

	/**
	 * Counts the number of active classes (if T is an inherited class) that match a SQL statement, with specified range.
	 * @param sql SQL statement (e.g. "join" syntax), pass null to select all classes.
	 * @param offset Starting offset.
	 * @param size Maximum number of classes to count.
	 * @return Number of matching classes.
	 * @throws ActiveRecordException If failed to select any class.
	 */
	public int countAll(Sql sql, int offset, int size) throws ActiveRecordException {
		return this.countAll(associationInfo.relationshipClass, sql, offset, size);
	}
	/**
	 * Counts the number of associated active classes (if cl is an inherited class).
	 * @param cl Class to cast search result set to.
	 * @return Number of matching classes.
	 * @throws ActiveRecordException If failed to select any class.
	 */
	@Deprecated
	public int countAll(Class<? extends ActiveRow> cl) throws ActiveRecordException {
		return ActiveRecord.count(this.sqlAll((Class) (Object) cl));
	}
	/**
	 * Counts the number of active classes (if cl is an inherited class) that match a SQL statement, with specified range.
	 * @param cl Class to cast search result set to.
	 * @param sql SQL statement (e.g. "join" syntax), pass null to select all classes.
	 * @param offset Starting offset.
	 * @param size Maximum number of classes to count.
	 * @return Number of matching classes.
	 * @throws ActiveRecordException If failed to select any class.
	 */
	public int countAll(Class<? extends ActiveRow> cl,Sql sql, int offset, int size) throws ActiveRecordException {
		// Type code 2 makes executeAll return an Integer count.
		return (Integer)executeAll(ActiveRecordCollection.COUNT, cl, sql, offset, size);
	}
	/**
	 * Counts the number of active classes (if T is an inherited class) that match a SQL statement.
	 * @param sql SQL statement (e.g. "join" syntax), pass null to select all classes.
	 * @return Number of matching classes.
	 * @throws ActiveRecordException If failed to select any class.
	 */
	public int countAll(Sql sql) throws ActiveRecordException {
		return this.countAll(sql, 0, 0);
	}
	/**
	 * Counts the number of associated active classes (if T is an inherited class), with specified range.
	 * @param offset Starting offset.
	 * @param size Maximum number of classes to count.
	 * @return Number of matching classes.
	 * @throws ActiveRecordException If failed to select any class.
	 */
	@Deprecated
	public int countAll(int offset, int size) throws ActiveRecordException {
		return ActiveRecord.count(this.sqlAll().limit(offset, size));
	}
	/**
	 * Counts the number of associated active classes (if T is an inherited class).
	 * @return Number of matching classes.
	 * @throws ActiveRecordException If failed to select any class.
	 */
	public int countAll() throws ActiveRecordException {
		return ActiveRecord.count(this.sqlAll());
	}
	/**
	 * Updates all active classes (if T is an inherited class) that match a SQL statement. 
	 * @param sql SQL statement (e.g. "where" clause), if it is null, it will update all associated active classes. 
	 * @return Number of updated classes.
	 * @throws ActiveRecordException If failed to update any class.
	 */
	public int updateAll(Sql sql) throws ActiveRecordException {
		return this.updateAll(sql, 0, 0);
	}
	/**
	 * Updates all active classes (if cl is an inherited class) that match a SQL statement. 
	 * @param cl Class to cast search result set to.
	 * @param sql SQL statement (e.g. "where" clause), if it is null, it will update all associated active classes.
	 * @return Number of updated classes.
	 * @throws ActiveRecordException If failed to update any class.
	 */
	public int updateAll(Class<? extends ActiveRecordBase> cl,Sql sql, int offset, int size) throws ActiveRecordException {
		// Type code 4 makes executeAll return an Integer number of updated rows.
		return (Integer)this.executeAll(ActiveRecordCollection.UPDATE,cl, sql, offset, size);
	}
	/**
	 * Updates all active classes (if T is an inherited class) that match a SQL statement. 
	 * @param sql SQL statement (e.g. "where" clause), if it is null, it will update all associated active classes.
	 * @param offset Offset of the expected first updated class.
	 * @param size Number of expected classes to be updated.
	 * @return Number of updated classes.
	 * @throws ActiveRecordException If failed to update any class.
	 */
	public int updateAll(Sql sql, int offset, int size) throws ActiveRecordException {
		return this.updateAll(associationInfo.relationshipClass, sql, offset, size);
	}
	/**
	 * Opens the parent's session for one call and always releases it; an unsaved parent gets the
	 * type's failure value without a query.
	 */
	private <V extends ActiveRow> Object executeAll(int type,Class<V> cl, Sql sql, int offset, int size) throws ActiveRecordException{
		if(parent.isNewRecord()){
			return this.executeAllFailed(type, cl);

		}
		Session session = parent.getSession();
		try {
			return this.executeAll(session, type, cl, sql, offset, size);
		}finally {
			Session.release(session);
		}	
	}

	 <V extends ActiveRow> Object executeAll(Session session, int type, Class<V> cl,
			SqlStatement sql, int offset, int size) throws ActiveRecordException {
		
    	// With no statement, the only condition is the foreign key matching the parent id.
    	if(sql == null){
    		SqlStatement statement = Sql.where(this.getWhereWithParent());
    		return ActiveRecordCollection.executeAll(session, type, cl, this.getType(), statement,offset, size);					
    	}else{
			// The caller's Sql object is changed for the duration of the call, so it is locked to
			// stop another thread seeing the added condition.
			synchronized(sql){
				Sql s = (Sql)sql;
				String where = s.where;
				try{
					// A statement with joinLock set is run as given, with no parent condition
					// added.
					if(!s.joinLock){
						s.insertAssociationWhere(this.getWhereWithParent());
					}
					return ActiveRecordCollection.executeAll(session, type, cl, this.getType(), s,offset, size);				
				}finally{
					// The original where clause is always put back, even on failure, so the
					// caller's statement can be run again.
					s.where = where;
				}
			}
		}
	}

	class AssociationData extends HasManyData {
		@Override
		Association.To<ActiveRecordBase> getTo() {
			// The double cast gets past the generic type mismatch between HasMany<T> and
			// Association.To<ActiveRecordBase>.
			return (Association.To<ActiveRecordBase>)(Association.To)HasMany.this;
		}
	}

	/**
	 * Creates the association data lazily on first use; synchronized so concurrent callers share a
	 * single instance.
	 */
	synchronized AssociationData getData() {
		if (this.data == null) {
			this.data = new AssociationData();
			this.data.info = this.getRelationship().getInfo(this.getParent());			
		}
		return this.data;
	}

	public void push(T associate) throws ActiveRecordException {
		// New associates of a new parent skip the transaction cache
		if(!(getParent().isNewRecord() && (associate == null || associate.isNewRecord()))) {
			if(Transaction.cache(associate, this)) {
				return;
			}
		}
		
		// Inside a thread batch the push is queued in that batch; otherwise it is applied at once.
		ThreadBatch b = ThreadBatch.getCache();

		if (b != null) {
			this.push(b.myBatch, associate);
		} else {
			this.push(null, associate);
		}
	}

	public void push(Batch batch, T associate) throws ActiveRecordException {
		if (batch != null) {
			batch.add(new BatchOperation.Push<T>(this, associate));
		} else {
			this.getData().push(associate,null);
		}
	}

	public void remove(Batch batch, T associate) throws ActiveRecordException {
		if (batch != null) {
			batch.add(new BatchOperation.Remove<T>(this, associate));
		} else {
			this.getData().remove(associate);
		}
	}
	public void remove(T associate) throws ActiveRecordException {
		// New associates of a new parent skip the transaction cache
		if(!(getParent().isNewRecord() && (associate == null || associate.isNewRecord()))) {
			if(Transaction.cacheDelete(associate, this)) {
				return;
			}
		}
		
		ThreadBatch b = ThreadBatch.getCache();

		if (b != null) {
			this.remove(b.myBatch, associate);
		} else {
			this.remove(null, associate);
		}
	}
	
	public int getCount() throws ActiveRecordException {
		return this.getData().getCount();
	}
	public T get(int index) throws ActiveRecordException {
		return (T)this.getData().get(index);
	}
	public List<T> getAll() throws ActiveRecordException {
		return (List<T>)(List)this.getData().getAll();
	}
	public List<T> getAllIncremental(int offset, int limit) throws ActiveRecordException {
		return (List<T>)(List)this.getData().getAllIncremental(offset, limit);
	}

	String getWhereWithParent() {
		StringBuilder sb = new StringBuilder(this.getInfo().getForeignKeyName());
		// Example: foreign key "owner_id" and parent id 42 give "owner_id = 42".
		sb.append(" = ").append(String.valueOf(parent.getId()));
		return sb.toString();
	}

	public void clear() throws ActiveRecordException {
		getData().clear();
	}
	public void clear(Batch batch) throws ActiveRecordException {
		if (batch != null) {
			batch.add(new BatchOperation.Clear<T>(this));
		} else {
			this.clear();
		}
	}
	
	public void clearInMemoryAssociates() {
		// Drops the associates held in memory for an unsaved parent; nothing is held before
		// getData has created data.
		if (this.data != null) {
			this.data.newAssociates = null;
		}
	}
}
