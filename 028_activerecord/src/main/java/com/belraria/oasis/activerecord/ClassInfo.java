/*
 * Keeps reflective metadata for active record classes and turns database rows into objects or
 * JSON. A static registry maps each class to one ClassInfo. Each ClassInfo links through parent
 * pointers up to one of two shared common infos that hold the four built-in columns. Every class
 * in one inheritance tree shares a Base holding the table, a name-to-column map and association
 * lists. Setup runs in stages: getClassInfo builds the chain, analyzeClass finds constructors, and
 * generateClassInfo, which needs a live instance, reflects declared fields into columns and
 * relationships, parents first. The column and relationship iterators walk from a class up through
 * its parents; they feed the cached INSERT/UPDATE SQL and the row readers.
 */
package com.belraria.oasis.activerecord;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/*
 * Class that stores information about a specific Active Record class
 * Class information is inherited among the same Active Record tree so if
 * tables are saved, the class information of the root class is saved and not
 * its children.
 * The class mainly contains meta data on the class
 */
class ClassInfo {
	/**
	 * Registry keyed by the exact class. Entries are added only by getClassInfo, under the
	 * ClassInfo class lock, and removed only by clearCache. A subclass entry points at its
	 * superclass entry and reuses that entry's Base.
	 */
	protected static final Map<Class<? extends ActiveRecordBase>,ClassInfo> classInfos=new HashMap<Class<? extends ActiveRecordBase>,ClassInfo>();

	Class<? extends ActiveRecordBase> arClass; // the type of class for that class information
	ClassInfo parent; // the parent class information
	/**
	 * Shared by every ClassInfo of one tree. A root class, one that directly extends ActiveRecord
	 * or ActiveRecordBase, creates it; deeper classes copy their parent's.
	 */
	Base base; // the base information containing info about the class hierarchy
	
	/**
	 * Stays null for abstract classes or when no no-argument constructor is declared. createObject
	 * and generateClassInfo report that case as an error.
	 */
	Constructor<?> defaultConstructor; // the default constructor for that class
	/**
	 * Constructor taking a ResultSet. When it is present, readObject builds rows through it
	 * instead of matching columns by name.
	 */
	Constructor<?> resultSetConstructor;
	
	/**
	 * Only stores the class; parent, base and state are filled in by getClassInfo and the analysis
	 * methods.
	 */
	ClassInfo(Class<? extends ActiveRecordBase> arClass) {
		this.arClass = arClass;
	}
	
	@SuppressWarnings("unchecked")	
	ActiveClassRef<ActiveRecordBase> getClassRef(Database database) {
		return ActiveClassRef.create(database, this);
	}
	
	@SuppressWarnings("unchecked")
	Class<ActiveRecordBase> getType() {
		return (Class<ActiveRecordBase>) arClass;
	}
	
	/**
	 * The states only ever increase. Every check uses < or >=, so the numeric order NOT_ANALYSED <
	 * CLASS_ANALYZED < RECORD_ANALYZED matters.
	 */
	static final int NOT_ANALYSED=0;
	static final int CLASS_ANALYZED=1;
	static final int RECORD_ANALYZED=2;

	int state=NOT_ANALYSED;
	
	/**
	 * A single lock shared by all ClassInfo instances, so at most one record analysis runs at a
	 * time across every class.
	 */
	static private Object analyserMonitor = new Object();
	
	/**
	 * Lazily filled by createFromResultSetConstructor with the foreign key columns of the whole
	 * parent chain, then reused for later rows.
	 */
	List<Column> foreignKeyColumns; 
	
	// Cache for speed optimization
	String updateString; 
	/**
	 * Cached SQL texts are built on first use and never rebuilt here. A change to the column lists
	 * after the first call is therefore not reflected.
	 */
	String insertString;
	String viewName;

	/**
	 * Derived from this class's own name, not the tree's base class. For example, com.x.Dog gives
	 * com_x_Dog even when the table is named after its superclass.
	 */
	String getViewName() {
		if (viewName == null)
			viewName = generateTableName(arClass.getName());
		return viewName;
	}

	/**
	 * Columns declared by this class only; parents' columns are reached through the parent chain.
	 * It stays null until generateClassColumns runs, except on the two common infos.
	 */
	private List<? extends Column> columns; // list of columns in that class (fields)
	private List<RelationshipBase> relationships;
	private List<AssociationInfo> associationInfos;
	/**
	 * Keyed by association name, or by the associated class name when none is given.
	 * setAssociationInfo also copies entries into the maps of superclasses.
	 */
	private Map<String, AssociationInfo> allRelationships;
    /**
     * Association fields of this class plus those of all its parents. It is created in
     * generateClassInfo, so getReadField and hasExplicitAssociations need record analysis to have
     * run first.
     */
    private ArrayList<Field> allAssociationFields;

	private ArrayList<Field> transientFields;

	/**
	 * Both common infos have a null parent, so every column or relationship walk ends after
	 * visiting one of them.
	 */
	static ClassInfo commonClassInfo; // to present the common columns of all tables (see first columns)
	static ClassInfo commonSingletonClassInfo; // for Oasis Singleton
	
	/**
	 * Used as the stop condition when initWithAssociateRelationship climbs the parent chain.
	 */
	public boolean isCommon() {
		return (this == commonClassInfo || this == commonSingletonClassInfo); 
	}
	
    // Static initializer	
	static {
		// The built-in columns come in a fixed order: id, _class_id, _mod_num, _flags. Because the
		// common info sits at the end of each chain, these come last in every column iteration and
		// in the generated INSERT.
		List<Column> columns = new ArrayList<Column>(4);
		try {
			columns.add(ActiveColumn.create(ActiveRecordBase.class, "id"));
			columns.add(ActiveColumn.create(ActiveRecordBase.class, "_class_id"));
			columns.add(ActiveColumn.create(ActiveRecordBase.class, "_mod_num"));
			columns.add(ActiveColumn.create(ActiveRecordBase.class, "_flags"));
        } catch (ActiveRecordException arException) {
			// Failing to build the built-in columns aborts initialization of ClassInfo itself.
			throw new RuntimeException("Can't create common columns");
		}
		commonClassInfo = new ClassInfo(ActiveRecordBase.class);
		commonClassInfo.columns = columns;
		commonClassInfo.relationships=new ArrayList<RelationshipBase>();

		// We create a set of column for Oasis singletons
		// such as unique
		columns = new ArrayList<Column>(4);
		try {
			columns.add(ActiveColumn.create(ActiveRecordBase.class, "id"));
			// The singleton variant differs only here: _class_id is created through createUnique.
			columns.add(ActiveColumn.createUnique(ActiveRecordBase.class, "_class_id"));
			columns.add(ActiveColumn.create(ActiveRecordBase.class, "_mod_num"));
			columns.add(ActiveColumn.create(ActiveRecordBase.class, "_flags"));
		} catch (ActiveRecordException arException) {
			throw new RuntimeException("Can't create common columns");	
		}
		commonSingletonClassInfo = new ClassInfo(ActiveRecordBase.class);
		commonSingletonClassInfo.columns = columns;
		commonSingletonClassInfo.relationships=new ArrayList<RelationshipBase>();
	}


	/*
	 * class to store common information about a class tree
	 * Includes: 
	 * - Table
	 * - Columns present in that table
	 */
	static class Base {
		/**
		 * The root ClassInfo of the tree, whose class gives the tree's type.
		 */
		ClassInfo classInfo; // class information linked to that base	
		ActiveRecordTable table;  // the table used by that class
		private boolean singleton=false;
	
		/**
		 * Tree-wide map. Columns declared by sibling subclasses end up in the same map because all
		 * of them share this Base.
		 */
		private HashMap<String,Column> columnsMap=new HashMap<String,Column>(); // list of columns as a map
		private HashMap<Class<? extends ActiveRecordBase>,List<AssociationInfo>> relationshipMap
															= new HashMap<Class<? extends ActiveRecordBase>,List<AssociationInfo>>();
	
		/**
		 * The table is created once per tree, from the root class info.
		 */
		Base(ClassInfo info) {
			classInfo=info;
			table=new ActiveRecordTable(info);	
		}
		
		Class<ActiveRecordBase> getType() {
			return classInfo.getType();
		}

		SyncableTable getTable() {
			return table;
		}

		/**
		 * Re-adding a name with the same type is ignored, which covers a field redeclared in a
		 * subclass. With a different type it throws code 3, unless the tree is a singleton tree,
		 * where the new column replaces the old. For example, parent int count and child long
		 * count throws.
		 */
		synchronized void addColumn(ClassInfo info,Column column) throws ActiveRecordException {
			String name=column.getName();
			if(columnsMap.containsKey(name)) {
				Column columnInMap=columnsMap.get(name);
				Class<?> type1=columnInMap.getType();
				Class<?> type2=column.getType();
				
				if(type1.equals(type2)) // field has been overridden in a difference class
					return;
				
				// for singleton, the same classId is set to the id of instance and this is okay
				// to have 2 '_class_id' fields
				if(!info.base.singleton)
					throw new ActiveRecordException(3,"Field '"+name+"' already exists in the same class tree: "+info.getTableName());
			}
			
			columnsMap.put(column.getName(), column);
		}
		
	    /**
	     * Keyed by the associate's base class, so a lookup with any subclass of the associate tree
	     * reaches the same list. The live list is returned, not a copy.
	     */
	    List<AssociationInfo> getAssociationInfoList(Class<? extends ActiveRecordBase> associateClass) {
            
            // Use synchronized block because there is a risk of one thread reading from it while another is writing to it, 
	    	// resulting in inconsistent  data being read, or objects not being written properly to memory.
	    	synchronized (relationshipMap) {
	    		Class<? extends ActiveRecordBase> baseAssociateClass=getBaseClass(associateClass);
                return relationshipMap.get(baseAssociateClass);
            }
	    }
	    
	    AssociationInfo getFirstAssociationInfo(Class<? extends ActiveRecordBase> associateClass) {
	    	return Util.getFirst(getAssociationInfoList(associateClass));
	    }
	    
	    /**
	     * Filters by association name. When the associate tree is this tree (a self relation),
	     * only left-side entries qualify, so the same name does not return the right side.
	     */
	    AssociationInfo getFirstAssociationInfo(Class<? extends ActiveRecordBase> associateClass,String associationName) {
            synchronized(relationshipMap) {
            	Class<? extends ActiveRecordBase> baseAssociateClass=getBaseClass(associateClass);
                List<AssociationInfo> list=relationshipMap.get(baseAssociateClass);
                if (list!=null) {
                    for(AssociationInfo info: list) {
                        if(!Util.equal(info.getBase().getName(),associationName))
                            continue;
                        
                        if(classInfo.arClass.equals(baseAssociateClass) &&
                        		!Association.isLeftSide(info.associationClass))
                        	continue;
                        	
                        return info;
                    }
                }
                
                return null;
            }
        }
	    
	    /**
	     * Same search as above, but for a self relation the key's side chooses the entry. A
	     * left-side entry matches a key that is not RIGHT, and a right-side entry matches only a
	     * RIGHT key.
	     */
	    AssociationInfo getFirstAssociationInfo(Relationship<? extends ActiveRecordBase> relationship) {
            synchronized (relationshipMap) {
            	Class<? extends ActiveRecordBase> baseAssociateClass
            								=getBaseClass(relationship.childClass);
                List<AssociationInfo> list=relationshipMap.get(baseAssociateClass);
                if (list!=null) {
                    for(AssociationInfo info: list) {
                        if(!Util.equal(info.getBase().getName(),relationship.name))
                            continue;
                    
                        if(classInfo.arClass.equals(baseAssociateClass)) {
                       		boolean leftSide = Association.isLeftSide(info.associationClass);
                        	if (leftSide ? relationship.side==RelationshipBase.RIGHT : relationship.side!=RelationshipBase.RIGHT)
                        		continue;
                        }
                            
                        return info;
                    }
                }
                
                return null;
	        }
	    }
	    	    
	    /**
	     * Appends without a duplicate check; setAssociationInfo returns an existing entry before
	     * reaching here when it can find one.
	     */
	    void addRelationship (AssociationInfo info) {
            synchronized (relationshipMap) {
            	Class<? extends ActiveRecordBase> baseAssociateClass=getBaseClass(info.relationshipClass);
                List<AssociationInfo> list=relationshipMap.get(baseAssociateClass);
                if(list==null) {
                    list=new ArrayList<AssociationInfo>();
                    relationshipMap.put(baseAssociateClass,list);
                }
                list.add(info);
            }
	    }
	    
	    synchronized int getColumnsCount() {
	    	return columnsMap.size();
	    }
	}
	
	/**
	 * Needs an instance, not just a class, because generation reads association objects out of the
	 * instance's fields.
	 */
	static ClassInfo getOrGenerateClassInfo(ActiveRecordBase o) throws ActiveRecordException {
		Class<? extends ActiveRecordBase> newClass = o.getClass();
		ClassInfo info=getClassInfo(newClass);
		if (!info.isGenerated())
			info.generateClassInfo(o);

		return info;
	}

	Map<String, AssociationInfo> getAllRelationships() {
		return allRelationships;
	}

	private void addAssociationInfo(AssociationInfo info) {
        if (associationInfos==null)
        	associationInfos=new ArrayList<AssociationInfo>();

        associationInfos.add(info);
	}
	
	private void putRelationshipInfo(String fieldName,AssociationInfo info) {
		if (allRelationships==null)
			allRelationships = new HashMap<String, AssociationInfo>();
		
		allRelationships.put(fieldName, info);
	}
	
	private AssociationInfo getRelationshipInfo(String fieldName) {
		return allRelationships != null ? allRelationships.get(fieldName) : null;
	}
	
	static <T extends ActiveRecordBase> ClassInfo getClassAnalyzed(Class<T> newClass) {
		ClassInfo classInfo = getClassInfo(newClass);
		return classInfo.getClassAnalyzed();
	}

	/**
	 * Builds a throwaway object and calls its getClassInfo. Nothing happens once the state is
	 * RECORD_ANALYZED, and no object is built when there is no default constructor. Checked
	 * failures are rethrown unchecked.
	 */
	void recordAnalyseConcreteClass() {
		if (state < RECORD_ANALYZED) {
			getClassAnalyzed();
			if (defaultConstructor != null) {
				try {
					newObject().getClassInfo();
				} catch (ActiveRecordException e) {
					throw new RuntimeException(e);
				}
			}
		}

	}

	/**
	 * Synchronized on this instance. The parent is analyzed first, recursing up to a common info.
	 */
	private synchronized ClassInfo analyzeClass() {
		if (state >= CLASS_ANALYZED)
			return this;
		
		if (parent != null) {
			parent.analyzeClass();
		}
		
        int modifiers = arClass.getModifiers();
        // Abstract classes skip the constructor lookup and keep null constructors, which
        // createObject reports as trying to instantiate an abstract class.
        if ((modifiers & Modifier.ABSTRACT) == 0) {
                defaultConstructor = null;
                try {
                	// Absence is ignored here; the missing constructor is reported later, by
                	// generateClassInfo or createObject.
                	defaultConstructor = arClass.getDeclaredConstructor();
                } catch (NoSuchMethodException nsmException) {
                }
                if (defaultConstructor != null)
                        defaultConstructor.setAccessible(true);

				try {
					resultSetConstructor = arClass.getDeclaredConstructor(ResultSet.class);
					// Only a log message; the ResultSet constructor is still recorded.
					if (base.singleton)  // singleton cannot be instantiated by a ResultSet constructor as its fields might be saved differently
						ActiveRecordException
								.log("Singleton cannot be instantiated by the resultSet constructor as its fields might be saved differently");

				} catch (NoSuchMethodException nsmException) {
				}
				if (resultSetConstructor != null)
					resultSetConstructor.setAccessible(true);		
        }

		// Set after both constructors are resolved, so a caller that sees CLASS_ANALYZED finds
		// them set.
		state=CLASS_ANALYZED;
		return this;
	}
	
	/**
	 * Unlocked fast path. analyzeClass checks the state again under its lock.
	 */
	ClassInfo getClassAnalyzed() {
		// TODO make sure we protect this from multi threading
		if (state < CLASS_ANALYZED) {
			return analyzeClass();
		}
		return this;
	}

	/**
	 * Runs the full field generation using the given instance when it has not happened yet.
	 */
	ClassInfo getRecordAnalyzed(ActiveRecordBase o) throws ActiveRecordException {
		if (state < RECORD_ANALYZED) {
			generateClassInfo(o);
		}
		return this;
	}

	/**
	 * Static synchronized, so it is reentrant for its own recursion. There are three cases.
	 * ActiveRecord or ActiveRecordBase itself gets its own Base. A direct child gets its own Base
	 * and a common parent: the singleton one when the class is SingletonRecord or PrefsRecord.
	 * Anything deeper recurses on its superclass and shares that Base. For example, with C extends
	 * B extends ActiveRecordBase, B is created with a new Base, and C reuses it.
	 */
	static synchronized <T extends ActiveRecordBase> 
	ClassInfo getClassInfo(Class<T> arClass) {
		// make sure we add class to it
		ClassInfo classInfo = classInfos.get(arClass);
		if (classInfo == null) {
			if (classInfo == null) {
				classInfo = new ClassInfo(arClass);
				if (isActiveRecordSuperclass(arClass)) {
					classInfo.base = new Base(classInfo);
					classInfo.parent = commonClassInfo;
				} else { 
					Class<? extends ActiveRecordBase> parent = ActiveRecord.getSuperclass(arClass);
					if (isActiveRecordSuperclass(parent)) {
						// Direct children of ActiveRecord are accepted and set up exactly like
						// those of ActiveRecordBase; only a message is logged.
						if (parent.equals(ActiveRecord.class))
							ActiveRecordException.logAndFineStack(arClass.getName()+" should extend ActiveRecordBase instead of ActiveRecord"); 
						classInfo.base = new Base(classInfo);
						// The check is on the class itself, so descendants of SingletonRecord
						// reach the deeper branch and inherit its singleton Base.
						if (isSingletonRecordSuperclass(arClass)) {
							classInfo.base.singleton = true;
							classInfo.parent = commonSingletonClassInfo;
						} else {
							classInfo.parent = commonClassInfo;
						}
					} else {
						classInfo.parent = getClassInfo(parent);
						classInfo.base = classInfo.parent.base;
					}
				}
				// Registered only after parent and base are set, so lookups never return a
				// half-linked entry.
				classInfos.put(arClass, classInfo);
			}
		}
		return classInfo;
	}
	
	static <T extends ActiveRecordBase> String getClassTableName(Class<T> arClass) {
		ClassInfo info=getClassInfo(arClass);
		
		return info.getTableName();
	}

	static <T extends ActiveRecordBase> String getClassViewName(Class<T> arClass) {
		ClassInfo info=getClassInfo(arClass);
		
		return info.getViewName();
	}


	/*
	 * Iterator to get all columns of a class (including parent classes)
	 */
	class ColumnIterator implements Iterator<Column> {

		// identifier of next field
		int status = NEXT_UNKNOWN;
		/**
		 * hasNext caches its answer in status, so repeated calls do not advance. next resets it to
		 * NEXT_UNKNOWN to force a new step.
		 */
		static final int NEXT_UNKNOWN=0;
		static final int NEXT_PRESENT=1;
		static final int NEXT_NONE=2;
		ClassInfo nextInfo; // the info that contains next column
		/**
		 * -1 means iteration has not started. Otherwise it is the index of the column in nextInfo
		 * that next returns.
		 */
		int nextIndex = -1; // index of the next column
		
		/**
		 * A null argument starts at this class's parent; otherwise it moves one level up.
		 */
		ClassInfo getNext(ClassInfo currentInfo) {
			if (currentInfo==null)
				// will start from base class
				return ClassInfo.this.parent;
			else
				return currentInfo.parent;
		}
		
		public boolean hasNext() {
			List<? extends Column> classColumns;
			
			switch (status) {
			case NEXT_PRESENT: 
				return true;
			case NEXT_NONE: 
				return false;
			}
			
			// The first call starts on this class's own list.
			if (nextIndex == -1) {
				classColumns = ClassInfo.this.columns;
				nextInfo = ClassInfo.this;
			} else
				classColumns = nextInfo.columns;
			
			// Pre-increment moves to the next candidate. When the list is used up, the walk climbs
			// and skips parents with no columns. For example, own [a,b], parent [c] and common
			// [id,_class_id,_mod_num,_flags] yields a, b, c, id and so on. Every visited info must
			// have non-null columns, that is, be record analyzed.
			if (++nextIndex >= classColumns.size()) {
				nextInfo = getNext(nextInfo);
				while(true) {
					if (nextInfo == null) {
						status=NEXT_NONE;
						return false;
					}
					if (nextInfo.columns.size() > 0) {
						nextIndex=0;
						status =  NEXT_PRESENT;
						return true;
					}
					nextInfo = getNext(nextInfo);
				}
			}
			
			status =  NEXT_PRESENT;
			return true;				
		}
		public Column next() throws NoSuchElementException, ConcurrentModificationException {
			if (!hasNext())
				throw new NoSuchElementException();
			
			status = NEXT_UNKNOWN; // need to retest for next element
			return nextInfo.columns.get(nextIndex);
		}

		public void remove() throws UnsupportedOperationException, IllegalStateException, 
		ConcurrentModificationException {
			// The iterator is read-only.
			throw new UnsupportedOperationException();
		}
	}

	// Iterator to get all relationships of a class (including parent classes)
    class RelationshipIterator implements Iterator<RelationshipBase> {
            /**
             * Same walk as ColumnIterator, over relationship lists. getCurrentClassInfo reports
             * which class in the chain owns the relationship last returned.
             */
            int status = NEXT_UNKNOWN;
            static final int NEXT_UNKNOWN=0;
            static final int NEXT_PRESENT=1;
            static final int NEXT_NONE=2;
            ClassInfo nextInfo;
            int nextIndex = -1;
            ClassInfo getNext(ClassInfo currentInfo) {
                    if (currentInfo==null)
                            return ClassInfo.this.parent;
                    else
                            return currentInfo.parent;
            }

            /**
             * initLameAssociateRelationship reads this right after next to learn which ancestor
             * declared the match.
             */
            ClassInfo getCurrentClassInfo() {
            	return nextInfo;
            }
            
            public boolean hasNext() {

                    List<RelationshipBase> relationships;

                    switch (status) {
                    case NEXT_PRESENT:
                            return true;
                    case NEXT_NONE:
                            return false;
                    }

                    if (nextIndex == -1) {
                            relationships = ClassInfo.this.relationships;
                            nextInfo = ClassInfo.this;
                    } else
                            relationships = nextInfo.relationships;

                    // The common infos have empty relationship lists, so the walk ends at them.
                    if (++nextIndex >= relationships.size()) {
                            nextInfo = getNext(nextInfo);
                            while(true) {
                                    if (nextInfo == null) {
                                            status=NEXT_NONE;
                                            return false;
                                    }
                                    if (nextInfo.relationships.size() > 0) {
                                            nextIndex=0;
                                            status =  NEXT_PRESENT;
                                            return true;
                                    }                                    
                                    nextInfo = getNext(nextInfo);
                            }
                    }

                    status =  NEXT_PRESENT;
                    return true;
            }
            public RelationshipBase next() throws NoSuchElementException, ConcurrentModificationException {
                    if (!hasNext())
                            throw new NoSuchElementException();

                    status = NEXT_UNKNOWN; // need to retest for next element
                    return nextInfo.relationships.get(nextIndex);
            }

            public void remove() throws UnsupportedOperationException, IllegalStateException,
            ConcurrentModificationException {
                    throw new UnsupportedOperationException();
            }
    }


	Iterator<Column> getColumnsIterator() {
		return new ColumnIterator();
	}
	
	Iterator<RelationshipBase> getRelationshipsIterator() {
		return new RelationshipIterator();
	}

	/**
	 * Own columns only, without parents' columns; null before record analysis.
	 */
	List<? extends Column> getClassColumns() {
		return columns;
	}
	
	List<RelationshipBase> getClassRelationships() {
		return relationships;
	}
	
	List<AssociationInfo> getClassAssociationInfos() {
		return associationInfos;
	}
	
	/**
	 * Locks the Base instance, the same monitor its synchronized addColumn and getColumnsCount
	 * use.
	 */
	Column getColumn(String name) {
		synchronized(base) {
			return getColumnsMap().get(name);
		}
	}
	
	
	/**
	 * Covers every column in the tree-wide map, in HashMap order, including columns of sibling
	 * subclasses.
	 */
	List<Field> getFields() {
		List<Field> fields = new ArrayList<Field>();
		
		synchronized(base) {
			for (Column column: base.columnsMap.values())
				fields.add(column.getField());
		}
		return fields;
	}			
	
	/**
	 * Columns win. Otherwise it falls back to association fields matched by field name, which
	 * include associations that never became columns, such as hasMany fields.
	 */
	Field getReadField(String name) {
		synchronized(base) {
			ActiveColumn column = (ActiveColumn) base.columnsMap.get(name);
			if (column != null)
				return column.field;
			else {
				Iterator<?> iterator = allAssociationFields.iterator();
				while (iterator.hasNext()) {
					Field f = (Field) iterator.next();
					if (f.getName().equals(name))
						return f;
				}
				return null;
			}
		}
	}

	/**
	 * Both the name and the resolved field must pass ActiveColumn.isWriteable; otherwise the
	 * result is null.
	 */
	Field getWriteField(String name) {
		if (!ActiveColumn.isWriteable(name))
			return null;
		Field f = getReadField(name);
		if (!ActiveColumn.isWriteable(f))
			return null;
		return f;
	}
	
	static String generateTableName(Class<? extends ActiveRecordBase> tableClass) {
		// The tree's base class gives the name, so every class of a tree maps to one table name.
		// For example, com.a.Dog extending com.a.Animal gives com_a_Animal.
		return normalize(getBaseClass(tableClass));
	}

	static String generateTableName(String tableClassName) {
		return normalize(tableClassName);
	}

	static String normalize(String tableClassName) {
		// Only dots become underscores; the name is otherwise kept as is.
		return tableClassName.replace('.', '_');
	}
	
	static String normalize(Class<? extends ActiveRecordBase> tableClass) {
		return normalize(tableClass.getName());
	}

	/**
	 * Reads from the shared table, so a rename through setTableName shows up for every class in
	 * the tree.
	 */
	String getTableName() {
		return getTable().getName();
	}

	void setTableName(String tableName) {
		getTable().setName(tableName);
	}

	SyncableTable getTable() {
		return base.getTable();
	}

	/* Use this method to get the table class that is used to save the 
	 * object in the database. The class left most.
	 * 
	 * Very important: because it is the left most class, you have to be careful when adding columns at 
	 * the bottom of a class with complex hierarchies. That set of columns would change the
	 * index (position) in the table.
	 */
	static Class<? extends ActiveRecordBase> getBaseClass(Class<? extends ActiveRecordBase> inClass) {
		/* look for the first one */
		if (isActiveRecordSuperclass(inClass))
			return inClass;

		// Climbs until the next superclass is ActiveRecord or ActiveRecordBase. For example, Dog
		// extends Animal extends ActiveRecordBase returns Animal. Passing ActiveRecord or
		// ActiveRecordBase itself returns it unchanged.
		while (true) {
			Class<? extends ActiveRecordBase> parentClass = ActiveRecord.getSuperclass(inClass);
			if (isActiveRecordSuperclass(parentClass)) {
				break;
			}
			inClass = parentClass;
		}

		return inClass;
	}

	// return true for active record class that are/must be direct sub-classes of ActiveRecordBase 
	static <T extends ActiveRecordBase> boolean isActiveRecordSuperclass(Class<T> newClass) {
		// True only for the two classes that act as tree roots, not for their subclasses.
		return (newClass.equals(ActiveRecord.class)) || (newClass.equals(ActiveRecordBase.class));
	}

	// return true for the singleton record classes (SingletonRecord and PrefsRecord)
	// their descendants will only have one instance with a unique class id
	static <T extends ActiveRecordBase> boolean isSingletonRecordSuperclass(Class<T> newClass) {
		return (newClass.equals(SingletonRecord.class) || newClass.equals(PrefsRecord.class));
	}

	// return true if an active record class is a direct child of ActiveRecordBase
	@SuppressWarnings("unchecked")
	static <T extends ActiveRecordBase> boolean isBaseSuperClass(Class<T> newClass) {
		// Uses Class.getSuperclass directly rather than ActiveRecord.getSuperclass.
		Class<?> parentClass = newClass.getSuperclass();
		return isActiveRecordSuperclass((Class<? extends ActiveRecordBase>) parentClass);
	}

	static AssociationInfo.Base getBaseAssociationInfo(Class<? extends ActiveRecordBase> parentClass,
			Class<? extends ActiveRecordBase> childClass, String associationName) {
		AssociationInfo.Base base=null;
		
		// With no name given, the parent tree is searched under the child's class name. If that
		// fails, the child tree is searched under the parent's class name. This lets the second
		// side of a pair reuse the Base created by the first side.
		String name = associationName==null ? childClass.getName() : associationName;

		base=getBaseAssociationInfo(parentClass, name);
		if (base==null) {
			name = associationName==null ? parentClass.getName() : associationName;
			base=getBaseAssociationInfo(childClass,name);
		}
		
		return base;
	}
	
	static AssociationInfo.Base getBaseAssociationInfo(Class<? extends ActiveRecordBase> currentClass,String name) {
		// Walks from the class up to, but not including, the root marker class. It returns the
		// first registered info's Base. getClassInfo creates any missing entries on the way.
		while (true) {
			if (isActiveRecordSuperclass(currentClass)) {
				break;
			}
			ClassInfo classInfo = ClassInfo.getClassInfo(currentClass);
			AssociationInfo data = classInfo.getRelationshipInfo(name);
			
			if (data != null) 
				return data.getBase();
			
			currentClass = ActiveRecord.getSuperclass(currentClass);
		
		}
		return null;
	}
	
	static AssociationInfo getAssociationInfoNew(
	        Class<? extends ActiveRecordBase> associationClass, String name){
	    return null;	    
	}
	
	static AssociationInfo getFirstAssociationInfo(Class<? extends ActiveRecordBase> currentClass,String name) {
		// Same upward walk as above, returning the whole info instead of its Base.
		while (true) {
			if (isActiveRecordSuperclass(currentClass)) {
				break;
			}
			ClassInfo classInfo = ClassInfo.getClassInfo(currentClass);
			AssociationInfo data = classInfo.getRelationshipInfo(name);
			
			if (data != null) 
				return data;
			
			currentClass = ActiveRecord.getSuperclass(currentClass);
		}
		return null;
	}
	
	static AssociationInfo getAssociationInfo(Class<? extends ActiveRecordBase> parentClass,
			Class<? extends ActiveRecordBase> associationClass) {
		// Looks up by the associated class name, the key used when an association has no explicit
		// name.
		return ClassInfo.getFirstAssociationInfo(parentClass, associationClass.getName());
	}
	
	
	static  AssociationInfo setAssociationInfo(Association<? extends ActiveRecordBase> association,
			Class<? extends ActiveRecordBase> parentClass, 
			Class<? extends ActiveRecordBase> associationClass,
			String name
			) {
		// Dependent defaults to 0.
		return setAssociationInfo(association,parentClass,associationClass,name,0);
	}
	
	// find association information for a given table class and an association
	static AssociationInfo findAssociationInfo(Class<? extends ActiveRecordBase> parentClass,
			String name) {
		return getFirstAssociationInfo(parentClass,name);
  	}
	 
	static AssociationInfo findAssociationInfo(Class<? extends ActiveRecordBase> parentClass,
			Class<? extends ActiveRecordBase> associationClass) {
		return getFirstAssociationInfo(parentClass,associationClass.getName());
	}
	

	/**
	 * Shares the ClassInfo class lock with getClassInfo. When the association has an owner object,
	 * an existing entry with the same association class and name in the tree's list is returned as
	 * is. Otherwise a Base is found on either side or created, and the new info is registered in
	 * this class's list, its name map and the tree's Base.
	 */
	static synchronized AssociationInfo setAssociationInfo(Association<? extends ActiveRecordBase> association,
			Class<? extends ActiveRecordBase> parentClass, 
			Class<? extends ActiveRecordBase> associationClass,
			String name, int dependent) {
		ClassInfo parentClassInfo = null;
		if (association.parent != null) {
			parentClassInfo = association.parent.getClassRef().getInfo();
			parentClassInfo=parentClassInfo.getClassAnalyzed();
            List<AssociationInfo> list = parentClassInfo.base.getAssociationInfoList(associationClass);
            if (list!=null) {
	            for(AssociationInfo i: list) {
                    // A match needs both the association's runtime class and the name.
                    if(i.associationClass.equals(association.getClass())) {
                    	if(Util.equal(i.getBase().getName(),name))
                            return i;
                    }
	            }
	        }
		} else {
			parentClassInfo=ClassInfo.getClassInfo(parentClass);
		}
		
		// left side is the parent class
		boolean isLeftSide = association.isLeftSide();
			
		Class<? extends ActiveRecordBase> baseParentClass=getBaseClass(parentClass);
		Class<? extends ActiveRecordBase> baseAssociationClass = getBaseClass(associationClass);
		
		
		// set the rightClass  and leftClass 
		AssociationInfo.Base base = getBaseAssociationInfo(parentClass,associationClass,name);
		if (base==null) {
			// createBase takes the left class first. The parent is the left class only when the
			// association says it is the left side.
			if (isLeftSide)
				base = AssociationInfo.createBase(baseParentClass,baseAssociationClass,name);
			else
				base = AssociationInfo.createBase(baseAssociationClass,baseParentClass,name);
		}
		
		// The default name is applied after the Base lookup, which handles a null name by itself.
		if (name==null)
			name=associationClass.getName();
		
		AssociationInfo data = AssociationInfo.create(isLeftSide,base,parentClass,association,associationClass,dependent);
		parentClassInfo.addAssociationInfo(data);
		parentClassInfo.putRelationshipInfo(name,data);
		parentClassInfo.base.addRelationship(data);
		
		
		// put reverse key in association map
		// this can replace a previous one
		if (isActiveRecordSuperclass(parentClass)) {
			// Root marker classes have no superclasses to update.
			return data;
		}

		// Inside one tree the superclass maps are not updated.
		if (baseParentClass.equals(baseAssociationClass)) // as same tree, put to both classes
			return data; 
		
		// register the association in the super classes as well
		while (true) {
			Class<? extends ActiveRecordBase> parent = ActiveRecord.getSuperclass(parentClass);
			if (isActiveRecordSuperclass(parent)) {
				break;
			}
			ClassInfo parentClassInfo2 = ClassInfo.getClassInfo(parent);
			parentClassInfo2.putRelationshipInfo(name,data);
			parentClass=parent;
		}
				
		return data;
	}
	
	/**
	 * Depends on allAssociationFields, so the class must be record analyzed first.
	 */
	synchronized boolean hasExplicitAssociations() {
		return !getAllAssociationFields().isEmpty();
	}

	/**
	 * Any failure to generate the class info yields false.
	 */
	static boolean hasExplicitAssociations(ActiveRecordBase o) {
		boolean result = false;
		try {
			result = getOrGenerateClassInfo(o).hasExplicitAssociations();
		} catch (ActiveRecordException e) {
		}

		return result;
	}
	
	/*
	 * should be 'synchronized' because synchronize on ActiveRecord
	 */
	static void clearCache() {
		// ClassInfo objects still held elsewhere keep their state. Later getClassInfo calls build
		// fresh ones with new Base objects and tables.
		classInfos.clear();
	}

	boolean isGenerated() {
		return state >= RECORD_ANALYZED;
	}

	HashMap<String,Column> getColumnsMap() {
		return base.columnsMap;
	}

	List<Field> getAllAssociationFields() {
		return allAssociationFields;
	}

	@SuppressWarnings("unchecked")
	static Class<? extends ActiveRecordBase> forName(ClassLoader loader,String name) { 
		// The given loader is tried first, and its failure is only logged before falling back to
		// Class.forName. The result is null when the class is not found or is not an
		// ActiveRecordBase subtype.
		Class<?> klass = null;
		try {
			if (loader != null) {
				try {
					klass=loader.loadClass(name);
				} catch (ClassNotFoundException cnEx) {
					ActiveRecordException.logAndFineStack(cnEx.getMessage()+" loading "+name);
				}
			}
			if (klass == null)
					klass = Class.forName(name);
	
			if (!ActiveRecordBase.class.isAssignableFrom(klass))
				klass = null;
		} catch (ClassNotFoundException cnfException) {
			ActiveRecordException.logAndFineStack(cnfException.getMessage()+" loading "+name);
			return null;
		}
		return (Class<? extends ActiveRecordBase>) klass;
	}
	
	// The serialVersionUID of a serializable class can be declared explicitly by declaring a field named "serialVersionUID" that must be static, final, and of type long:
	// static final long serialVersionUID = 234234L;

	static long getSerialVersionUID(Class<? extends ActiveRecordBase> tableClass) throws ActiveRecordException {
		Field field;
			try {
				// Only the class's own declared field is read; superclasses are not searched, and
				// a missing field gives 0.
				field = tableClass.getDeclaredField("serialVersionUID");
			} catch (SecurityException secEx) {
				throw new ActiveRecordException(secEx);
			} catch (NoSuchFieldException nsfException) {
				// no serial UID so this is 0
				return 0;
			}
			field.setAccessible(true);
						
			try {
				return field.getLong(null);
			} catch (IllegalArgumentException illArgEx) {
				throw new ActiveRecordException(illArgEx);
			} catch (IllegalAccessException illAccEx) {
				throw new ActiveRecordException(illAccEx);
			}
	}
	
	static boolean sameClassTree(Class<? extends ActiveRecordBase> c1, Class<? extends ActiveRecordBase> c2) {
		// For example, two classes that both extend Animal share base class Animal and so belong
		// to the same tree.
		return getBaseClass(c1).equals(getBaseClass(c2));
	}
	
	static boolean areAssignable(Class<? extends ActiveRecordBase> c1, Class<? extends ActiveRecordBase> c2) {
		// True when either class is a supertype of the other.
		return c1.isAssignableFrom(c2) || c2.isAssignableFrom(c1); 
	}

	private ActiveRecordBase createObject() throws ActiveRecordException {
        try {
				// The error text separates a concrete class lacking a no-argument constructor from
				// an abstract class; both use code 7.
				if (defaultConstructor == null) {
	                int modifiers = arClass.getModifiers();
					if ((modifiers & Modifier.ABSTRACT) == 0)
						throw new ActiveRecordException(7,"Missing default constructor for non-abstract class "+arClass.getName()+". Or make sure it is not an inner class.");
					else
						throw new ActiveRecordException(7,"Cannot instantiate an abstract class "+arClass.getName());
				}

                return (ActiveRecordBase) defaultConstructor.newInstance(Util.INVOKE_NO_PARAM);				
        } catch (InstantiationException instantiationException) {
        	throw new ActiveRecordException("Cannot instantiate object of class '" 
        			+ arClass.getName()+"'. Make sure it has a default constructor",instantiationException);
        } catch (IllegalAccessException illegalException) {
                        throw new ActiveRecordException("Class '"+arClass.getName()+"' must be public and have its default constructor public", illegalException);
        } catch (IllegalArgumentException illArgException) {
                        throw new ActiveRecordException(illArgException);
        } catch (InvocationTargetException invocationException) {
                        throw new ActiveRecordException(invocationException);
        }
	}
	
	/**
	 * Both paths attach a fresh ActiveClassRef. The extra getClassInfo call on the new object
	 * happens only while this class is not yet record analyzed.
	 */
	ActiveRecordBase newObject() throws ActiveRecordException {
		if (state < RECORD_ANALYZED) {
			getClassAnalyzed();
			ActiveRecordBase object=createObject();
			object.classRef = ActiveClassRef.create(this);
			object.getClassInfo();
			return object;
		} else {
			ActiveRecordBase object = createObject();
			object.classRef = ActiveClassRef.create(this);
			return object;
		}
	}
	
	/**
	 * The ResultSet constructor runs first, then the core fields are read, then the foreign key
	 * columns. The foreign key list is built once from the whole chain and then cached. Any
	 * failure reading a foreign key is swallowed, and the first failure ends that loop; the object
	 * is still returned.
	 */
	ActiveRecordBase createFromResultSetConstructor(ResultSet rs ) throws ActiveRecordException {
		try {
			ActiveRecordBase object 
				= (ActiveRecordBase) resultSetConstructor.newInstance(rs); 
			object.classRef = ActiveClassRef.create(this);
			object.getClassInfo();
			object.setCoreFieldsFromResultSet(rs);

			// we get all columns that are foreign keys so that we get them and place them to move after load processing
			try{
				List<Column> fkColumns = this.foreignKeyColumns;

				if (fkColumns == null) {
					fkColumns=new ArrayList<Column>();
					Iterator<Column> iter = ClassInfo.this.getColumnsIterator();
					while(iter.hasNext()) {
						Column column = iter.next();
						if(column.isForeignKey())
							fkColumns.add(column);
					}

					foreignKeyColumns = fkColumns;
				}

				for(Column fk: fkColumns){
					// findColumn looks up the result column by the foreign key name; a missing
					// name raises SQLException, which is caught above.
					fk.getFieldFromResultSet(object, rs,rs.findColumn(fk.name));
				}
			} catch(java.util.NoSuchElementException e) {
				// foreign keys are optional here
			}catch(SQLException e) {
				// foreign keys are optional here
			}catch (ConcurrentModificationException e) {
				// will occur for for(Column fk: fkColumns) if concurrently modified
			}catch (ActiveRecordException e) {
				// foreign keys are optional here
			}

				
			return object;
		} catch (SecurityException e) {
			throw new ActiveRecordException("ResultSet constructor instantiation failed : " + e.getCause(),e);
		} catch (IllegalAccessException e) {
			throw new ActiveRecordException("ResultSet constructor instantiation failed : " + e.getCause(),e);
		} catch (InstantiationException e) {
			throw new ActiveRecordException("ResultSet constructor instantiation failed : " + e.getCause(),e);
		} catch (InvocationTargetException e) {
			throw new ActiveRecordException("ResultSet constructor instantiation failed : " + e.getCause(),e);
		}
 	}
	
	// Finds a column of this class or its parent classes by name
	Column findColumn(String columnName) {
		// Linear walk in iterator order: own columns, then parents, then common. The name match is
		// exact and case sensitive.
		Iterator<Column> iter = getColumnsIterator();
		while(iter.hasNext()) {
			ActiveColumn column = (ActiveColumn) iter.next();
			if (column == null)
				break; 
			if (columnName.equals(column.getName())) {
				return column;
			}
		}
		return null;
	}

	// get object with column based method
	// Currently uses column information to locate field information using relationship
	// Slower than other method but supports 'lame' update of tables: new database columns
	// can be added and relationships
	ActiveRecordBase createObjectByColumns(ResultSet rs) throws ActiveRecordException {
		// Slow path for rows without a ResultSet constructor. Each column of the chain is looked
		// up by name in the row. Columns the result lacks are skipped, so rows from tables missing
		// newer columns still load.
		ActiveRecordBase object = newObject();
		
		getRecordAnalyzed(object); 
			
		if (object != null) { 
			try {
				Iterator<Column> iter = getColumnsIterator();
				while(iter.hasNext()) {
					ActiveColumn column = (ActiveColumn) iter.next();
					if (column == null)
						break; // is that necessary? isn't it done by iter automatically
					String columnName = column.getName();
					int position;
					try {
						// Is slow.
						// A trick trying to technique would be to use ColumnLabel if there 
						// has been an exception and an insensitive map labelToColumn[]
						// that is used then
						position = rs.findColumn(columnName);
					} catch (SQLException e) {
						// A column absent from the result leaves the field at the value the new
						// object already had.
						continue;
					}
					
					column.getFieldFromResultSet(object, rs, position);
				}
			 } catch (IllegalArgumentException illegal) {
				 throw new ActiveRecordException(illegal);
			 }

		}
		return object;
	}

	ActiveRecordBase readObject(ResultSet rs) throws ActiveRecordException {
		if (resultSetConstructor != null) 
			return createFromResultSetConstructor(rs);
		else
			return createObjectByColumns(rs);		
	}

	/**
	 * Maps each result position to a column, or to null when no field matches. For example, a
	 * result of (id, name, extra) with no extra field gives [idColumn, nameColumn, null]. The same
	 * array can then drive per-row reads by position without name lookups.
	 */
	Column[] readColumns(ResultSet rs) throws ActiveRecordException {
		try {
			ResultSetMetaData metadata = rs.getMetaData();
			int columnCount = metadata.getColumnCount();
			Column[] columns = new Column[columnCount];
			for(int c=0; c < columnCount; c++) {
				Column column=findColumn(metadata.getColumnName(c+1));
				columns[c] = column;
			}	
			return columns;
		} catch (SQLException sqException) {
			throw new ActiveRecordException(sqException);
		}
	}

    /**
     * Position c+1 because JDBC column indexes start at 1 while the array starts at 0.
     */
    ActiveRecordBase readObject(Column[] columns, ResultSet rs) throws ActiveRecordException {
            ActiveRecordBase object = newObject();
            if (object != null) {

                    getRecordAnalyzed(object);

                    for(int c=0; c < columns.length; c++) {
                            Column column = columns[c];
                            if(column != null) {
                                    column.getFieldFromResultSet(object,rs,c+1);
                            }
                    }

            }
            return object;
    }

    /**
     * Fills an existing object using the same position mapping, without creating an object or
     * running analysis.
     */
    void loadObject(ActiveRecordBase object, Column[] columns, ResultSet rs) throws ActiveRecordException {
            for(int c=0; c < columns.length; c++) {
                    Column column = columns[c];
                    if(column != null) {
                            column.getFieldFromResultSet(object,rs,c+1);
                    }
            }
    }

    /**
     * addComma is threaded through each call, so separators appear only between attributes that
     * are written. The surrounding braces are added by the caller.
     */
    void appendJsonObject(StringBuilder sb, Column[] columns, ResultSet rs) throws ActiveRecordException {
            boolean addComma=false;
            for(int c=0; c < columns.length; c++) {
                    Column column = columns[c];
                    if(column != null) {
                            addComma = Attribute.appendJSONAttribute(sb, column,rs,c+1,addComma);
                    }
            }
    }


	// fastest way to get objects from a resultSet
	static ActiveRecordBase deserializeObject(Session session, ResultSet rs) throws ActiveRecordException {
		try {
            // The row must have an id column; the class id taken from it by Util.getClassId
            // selects the record class.
            long id = rs.getLong("id");

            long classId = Util.getClassId(id);

            DatabaseClassInfo dbClassInfo = DatabaseClassInfo.getInfoById(session, classId);
            // An unknown class id is logged and gives null instead of an exception.
            if (dbClassInfo == null) {
            	ActiveRecordException.logAndFineStack("Cannot find class information for class id "+classId);
            	return null;
            }
            
            // Not sure if performance hit for this:
            // Probability is that we should not be doing this
            ClassInfo classInfo = dbClassInfo.commonClassInfo;
            
            ActiveRecordBase object;
            
            // Uses the ClassInfo held by the database class info. The ResultSet constructor path
            // is preferred, and the database class info reads the row otherwise.
            if (classInfo.resultSetConstructor != null)
                object = classInfo.readObject(rs);
            else
            	object = dbClassInfo.readObject(rs);
            	

            object.classRef.setDatabaseInfo(session.getDatabase(), dbClassInfo);
            return object;
            
        } catch (SQLException e) {
        	throw new ActiveRecordException(e);
        } 
	}
	
	
	// Needs to be improved to load relationships after instead of resultSetConstructor
	/*
	 * This method should be as fast as possible
	 */
	static List<ActiveRecordBase> deserializeObjects(Session session,ReadQuery q ) throws ActiveRecordException {
		// Rows are read in order. The class lookup is repeated only when the class id changes from
		// the previous row, so a run of same-class rows costs one lookup. Rows with unknown class
		// ids are logged and skipped.
		List<ActiveRecordBase> result = new ArrayList<ActiveRecordBase>(20);
		ClassInfo classInfo = null;
		DatabaseClassInfo dbClassInfo = null;
		long lastId = 0;
		
		try {
			while (q.next()) {
	            ResultSet rs = q.resultSet;			
	            long id = rs.getLong("id");

	            long classId = Util.getClassId(id);
	            if (classId != lastId) {
	            	dbClassInfo = DatabaseClassInfo.getInfoById(session, classId);
	            	lastId = classId;
	            }
	            if (dbClassInfo == null) {
	            	ActiveRecordException.logAndFineStack("Cannot find class information for class id "+classId);
	            	continue;
	            }
	            
                // Not sure if performance hit for this which is done at the start:
                // presently we should not be getting sub-classes info
	            // I think it should be: if sub-class. but this might be expensive
                classInfo = dbClassInfo.commonClassInfo;
                
            	ActiveRecordBase object;
                if (classInfo.resultSetConstructor != null)
                    object = classInfo.readObject(rs);
                else
                	object = dbClassInfo.readObject(rs);
                
            	if (object != null) {
	                object.classRef.setDatabaseInfo(session.getDatabase(), dbClassInfo);
	                result.add(object);
            	}
			}
			// The query is closed before any afterLoad runs. afterLoad is then called on each
			// collected object only after all rows are read.
			q.close(); 
			
            for(ActiveRecordBase o: result){
                o.afterLoad();
        }
			return result;
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
	}
	
	
	// deserialize as Json string objects from result sets
	static StringBuilder deserializeObjectsIntoStringBuilder(StringBuilder result,Session session,ReadQuery q ) throws ActiveRecordException {
		DatabaseClassInfo dbClassInfo = null;
		long lastId = 0;
		
		try {
            // Each q.next() is timed in nanoseconds and added to q.nextTime, so the time spent
            // fetching is measured apart from formatting.
            long t_ = 0;
            boolean firstTime=true;
			while (true) {
                t_ = System.nanoTime();
                
                boolean notEmpty = q.next();
            
                t_ = System.nanoTime() - t_;
            
                q.nextTime += t_;
            
                if (!notEmpty)
                    break;
                
	            ResultSet rs = q.resultSet;			
	            long id = rs.getLong("id");

	            long classId = Util.getClassId(id);
	            if (classId != lastId) {
	            	dbClassInfo = DatabaseClassInfo.getInfoById(session, classId);
	            	lastId = classId;
	            }
	            if (dbClassInfo == null) {
	            	ActiveRecordException.logAndFineStack("Cannot find class information for class id "+classId);
	            	continue;
	            }
	            // A comma goes before every written object except the first. Skipped rows write
	            // nothing, so the output is {..},{..} with no enclosing brackets.
	            if (!firstTime) {
	            	result.append(',');
	            } else
	            	firstTime=false;
	                
	            result.append('{');

	            dbClassInfo.appendObject(result,rs);	                
            	
	            result.append('}');		            
			}
			q.close();
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
		
		return result;
	}

	
	/**
	 * Every column is included in the INSERT.
	 */
	boolean needColumnForCreate(Column column) {
                return true;
	}
	
	/**
	 * Placeholders follow iterator order: own columns first, parents next, the four common columns
	 * last. Callers binding parameters must use that same order. The result is cached after the
	 * first call.
	 */
	String getInsertString() {
		if (insertString == null) {
			StringBuilder sb = new StringBuilder();
			sb.append("INSERT INTO ");
			sb.append(getTableName());
			sb.append(" (");
			StringBuilder values = new StringBuilder();
			values.append("VALUES(");
			
			boolean addComma=false;
			Iterator<Column> iter = getColumnsIterator();
			while(iter.hasNext()) {
				Column column=iter.next();
				if (!needColumnForCreate(column)) {
					continue;
				}
				
				// The return value from sb is not kept because the values call starts from the
				// same flag and returns the same result.
				StatementBuilder.addComma(sb,addComma);
				addComma=StatementBuilder.addComma(values,addComma);
				sb.append(column.getSqlName());
				values.append('?');
			}
			
			sb.append(") ");
			values.append(')');
			sb.append(values.toString());
			
			insertString = sb.toString();
		}
		return insertString;
	}

	/**
	 * id and _class_id are never updated; together with read-only columns they are left out of the
	 * SET list.
	 */
	public boolean needColumnForUpdate(Column column) {
        if (column.getName().equals("id") || column.getName().equals("_class_id"))
                return false;
        
        if (column.isReadOnly())
        	return false;
        
        return true;
	}
	
	/**
	 * Produces UPDATE table SET col = ? for each updatable column, in iterator order, followed by
	 * WHERE id = ?. The id is therefore the last bound parameter. The result is cached after the
	 * first call.
	 */
	String getUpdateString() {
		if(updateString == null) {
			StringBuilder sb = new StringBuilder(512);
			sb.append("UPDATE ");
			sb.append(getTableName());
			sb.append(" SET ");

			boolean addComma=false;
			Iterator<Column> iter = getColumnsIterator();
			while(iter.hasNext()) {
				Column column=iter.next();
				if (column == null)
					break;
				if (!needColumnForUpdate(column))
					continue;

				addComma=StatementBuilder.addComma(sb,addComma);
				sb.append(column.getSqlName());
				sb.append(" = ?");
			}
			sb.append(" WHERE id = ?");
			updateString = sb.toString();
		}
		return updateString;
	}

	/**
	 * Not cached. Names are inserted verbatim, _mod_num is always the first parameter and id the
	 * last. For example, fields (name, age) give UPDATE table SET _mod_num = ?, name = ?, age = ?
	 * WHERE id = ?.
	 */
	String getUpdateFieldsString(String... fields) throws ActiveRecordException {
		StringBuilder sb=new StringBuilder(256);
		sb.append("UPDATE ");
		sb.append(getTableName());
		sb.append(" SET _mod_num = ?");
		for(String field: fields) {
			sb.append(", ");
			sb.append(field);
			sb.append(" = ?");
		}
		sb.append(" WHERE id = ?");
		return sb.toString();
	}

	
	/**
	 * True when this class is the same as, or a supertype of, the other info's class.
	 */
	boolean isAssignableFrom(ClassInfo info) {
		Class<? extends ActiveRecordBase> c1 = arClass;
		Class<? extends ActiveRecordBase> c2 = info.arClass;
		
		return c1.isAssignableFrom(c2);
	}
	
	static RelationshipBase findRelationship(Session session,ActiveClassRef<ActiveRecordBase> parentRef,ActiveClassRef<ActiveRecordBase> associationRef) throws ActiveRecordException {
		// Both sides must resolve to class info; the search is then by associated class only.
		ClassInfo parentClassInfo=parentRef.getOrGenerateInfo(session); 
		if (parentClassInfo==null)
			return null;
		
		ClassInfo associationClassInfo=associationRef.getOrGenerateInfo(session);
		if (associationClassInfo==null)
			return null;
	
		return parentClassInfo.findFirstRelationship(associationRef.arClass);
	}
	
	
	RelationshipBase.Info findRelationshipInfo(Relationship<? extends ActiveRecordBase> key) {
		// A key that already carries info short-circuits the search; otherwise the first equal
		// relationship in chain order wins.
		if (key.info != null)
			return key.info;
		
		Iterator<RelationshipBase> iter = getRelationshipsIterator();
		while(iter.hasNext()) {
			RelationshipBase r = iter.next();
			if(key.equals(r))
				return r.info;
		}
		return null;
	}


	/*
	 * Find relationship from the two classes
	 * If the relationship doesn't exist in the current class tree, tries to
	 * find the same relationship in super classes 
	 */
	RelationshipBase findRelationship(RelationshipBase key) {
		// A RIGHT key matches only RIGHT entries; other keys match any side. A key with UNKNOWN
		// side takes the matched side. The matched info is copied into the key, so later lookups
		// short-circuit. For example, an UNKNOWN key matching a LEFT entry becomes LEFT.
		if (key.info != null)
			return key;
		
		Iterator<RelationshipBase> iter = getRelationshipsIterator();
		while(iter.hasNext()) {
			RelationshipBase r = iter.next();
			if(key.equals(r)) {
				if (key.side != RelationshipBase.RIGHT || r.side == RelationshipBase.RIGHT) {
					if (key.side == RelationshipBase.UNKNOWN)
						key.side = r.side;
					key.info=r.info;
					return r;
				}
			}
		}
		return null;
	}
	
	
	RelationshipBase.Info findRelationshipInfo(Class<? extends ActiveRecordBase> associateClass, final String name) {
		Relationship<? extends ActiveRecordBase> key = Relationship.create(associateClass,name);
		return findRelationshipInfo(key);
	}
	
	RelationshipBase findRelationship(Class<? extends ActiveRecordBase> associateClass, final String name) {
		RelationshipBase key = Relationship.create(associateClass,name);
		return findRelationship(key);
	}

	// returns null if not found
	RelationshipBase findFirstRelationship(RelationshipBase key) {
		// Side and name must match, and the entry's associate type must accept the key's type. For
		// a self relation looked up with UNKNOWN side, the RIGHT entry is skipped, so the owning
		// side is found.
		Iterator<RelationshipBase> iter = getRelationshipsIterator();
		while(iter.hasNext()) {
			RelationshipBase r = iter.next();
			if((key.side == RelationshipBase.UNKNOWN || key.side == r.side) && 
				(key.name != null ? key.name.equals(r.name) : r.name == null )) {
				
				if (r.getAssociateType().isAssignableFrom(key.getAssociateType())) {
					if (!getType().equals(key.getAssociateType()) || key.side != RelationshipBase.UNKNOWN || r.side != RelationshipBase.RIGHT) // skip the belongsTo side of a relationship to the same class
					return r;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Matches by associated type alone and returns the first hit in chain order. For a self
	 * relation the RIGHT entry is skipped.
	 */
	RelationshipBase findFirstRelationship(Class<? extends ActiveRecordBase> associateClass) {
		Iterator<RelationshipBase> iter = getRelationshipsIterator();
		while(iter.hasNext()) {
			RelationshipBase r = iter.next();
			
			if(r.getAssociateType().isAssignableFrom(associateClass))
				if (!getType().equals(associateClass) || r.side != RelationshipBase.RIGHT) // skip the belongsTo side of a relationship to the same class
					return r;
		}
		
		return null;
	}
	
	// Find the relationship (association) between two classes
	// right side is the child class
	RelationshipBase findRelationship(Relationship<? extends ActiveRecordBase> key) {
		// Returns null before record analysis, while the relationship list is still unset. Only
		// this class's own list is locked during the walk.
		if (key.info != null)
			return key;

		if (relationships == null)
			return null;
		
		synchronized (relationships) {
			Iterator<RelationshipBase> iter = getRelationshipsIterator();
			while(iter.hasNext()) {
				RelationshipBase r = iter.next();
				
				if(key.equals(r))
					return r;
			}
		}
		return null;
	}
	
	List<RelationshipBase> getRelationships() {
		return relationships;
	}

	
	/**
	 * The side is fixed to LEFT before pairing. The Info class lock serializes pairing across all
	 * classes so both sides end up sharing one Info.
	 */
	void addHasMany(boolean strict,Field field,RelationshipBase r) throws ActiveRecordException {
		if (r.side == RelationshipBase.RIGHT)
			throw new ActiveRecordException("Relationship hasOne has been created as a belongsTo");
		r.side=RelationshipBase.LEFT;
		
		synchronized(RelationshipBase.Info.class) { // in case the opposite association ( class or column) is modified
			initWithAssociateRelationship(strict,field,r);
			
			r.info.setHasManyLeftSide(this,r,field);
		}
	}

    void addHasOne(boolean strict,Field field,RelationshipBase r) throws ActiveRecordException {
    	if (r.side == RelationshipBase.RIGHT)
			throw new ActiveRecordException("Relationship hasOne has been created as a belongsTo");
		r.side=RelationshipBase.LEFT;
		
		synchronized(RelationshipBase.Info.class) { // in case the opposite association ( class or column) is modified
			initWithAssociateRelationship(strict,field,r);
			r.info.setHasOneLeftSide(this,r,field);
		}

            
    }

	/**
	 * Scans the associate's chain for relationships with the same name whose associate type is in
	 * this tree. For each hit, r is retargeted to the ancestor that declared the hit, and the hit
	 * is retargeted to this class. The last hit is returned.
	 */
	RelationshipBase initLameAssociateRelationship(ClassInfo associateClassInfo,RelationshipBase r) throws ActiveRecordException {
        RelationshipBase original=null;
            Iterator<RelationshipBase> iter = associateClassInfo.getRelationshipsIterator();
            while(iter.hasNext()){
                    RelationshipBase otherRelationship=iter.next();

                    if(otherRelationship.name == null ? r.name == null : otherRelationship.name.equals(r.name)) {
                            if(sameClassTree(arClass,otherRelationship.getAssociateType())) {
                                    original=otherRelationship;
                                    if(original != null) {
                                            r.setAssociateType(((RelationshipIterator) iter).getCurrentClassInfo().arClass);
                                            original.setAssociateType(arClass);
                                    }
                            }
                    }
            }
            
          return original;   
	}
	
	/* Tries to initialize belongsTo or HasXXXX relationship from associated relationship.
	   There will different cases here depending on 1- same tree 2- hasOne etc
	 */
	void initWithAssociateRelationship(boolean strict,Field field,RelationshipBase r) throws ActiveRecordException {
		
        // Finds the opposite relationship so both sides share one Info. It first tries this class
        // itself for a self relation. Next it tries the generated associate: an exact match, then,
        // when not strict, the retargeting search, then any relationship pointing into this tree,
        // with a warning. If nothing is found there, it throws. A non-generated associate is
        // searched up its parents when not strict.
        ClassInfo associateClassInfo=getClassInfo(r.getAssociateType()); 
        RelationshipBase associateRelationship=null;
        RelationshipBase.Info info=null;
        
        /*	Case here: same class and same name
        	Default case as well
        */        
        if(associateClassInfo == this) {
    		associateRelationship=associateClassInfo.findRelationship(arClass,r.name);
        }
        if(associateRelationship == null) {
                if (associateClassInfo.isGenerated()) {
                        associateRelationship = associateClassInfo.findRelationship(this.arClass,r.name);
                        if(associateRelationship == null) {
                                // for lame case only
                                if(!strict) {
                                        associateRelationship=initLameAssociateRelationship(associateClassInfo, r);
                                
                                        if (associateRelationship == null) { // still?
                                                // not sure if I should keep this?
                                                Iterator<RelationshipBase> iter = associateClassInfo.getRelationshipsIterator();
                                                while(iter.hasNext()) {
                                                        RelationshipBase otherRelationship=iter.next();
                                                        
                                                        if(sameClassTree(arClass,otherRelationship.getAssociateType())) {
                                                            	associateRelationship = otherRelationship; // ambiguous one?
                                                            	// lame case must still be supported? redirect to this on the other side and print a warning
                                                            	ActiveRecordException.log(arClass.getName()+": Found a similar relationship but with a different name on both side. Relation name is '"+r.name+"' for field "+field.getName()+" and '"+otherRelationship.name+"' in "+associateClassInfo.arClass+". Fix it so that name matches, this won't be supported soon");
                                                        }
                                                }
                                        }
                                }

                                if(associateRelationship == null) {
                                        ActiveRecordException exception=new ActiveRecordException("Missing opposite relationship for field "+field.getName()+" in "+arClass.getName());
                                        throw exception;
                                }
                        }                                
                } else if(!strict) { // case not strict
                        // Climbs until a common info is reached; only ancestors that are already
                        // generated are searched.
                        while(associateRelationship == null && !associateClassInfo.isCommon()) {
                                	associateClassInfo = associateClassInfo.parent;
                                	if(associateClassInfo.isGenerated())
                                		associateRelationship = initLameAssociateRelationship(associateClassInfo, r);
                        }
                }
        }
                
        // With no opposite side yet, a fresh Info is created; the other side finds this
        // relationship once it is generated.
        if (associateRelationship == null)
                info=new RelationshipBase.Info();
        else {
                info = associateRelationship.info;
                // put warning if both types are set to delete loops or cascade
                
                switch(r.getDependentOption()) {
                case Relationship.Option.DEPENDENT_DELETE:
                case Relationship.Option.DEPENDENT_DESTROY:
                        switch(associateRelationship.getDependentOption()) {
                        case Relationship.Option.DEPENDENT_DELETE:
                        case Relationship.Option.DEPENDENT_DESTROY:
                                ActiveRecordException.log(field.getDeclaringClass()+": DEPENDENT options specified on both side might lead to weird results for relationship "+info);
                        }
                }
        }
        
        r.info = info;
        
        // Appends to the list that generateClassColumns is building, which is why that list is
        // assigned to relationships before the fields are scanned.
        relationships.add(r);        
	}
	
	// Init association from belongsTo
    void addBelongsTo(boolean strict, Field field, RelationshipBase r) throws ActiveRecordException {
    	// Mirror of addHasMany for the owning side: LEFT is rejected and the side becomes RIGHT.
    	if (r.side == RelationshipBase.LEFT)
			throw new ActiveRecordException("Relationship BelongsTo has been created as a hasOne or hasMany");
		r.side=RelationshipBase.RIGHT;
		
		synchronized(RelationshipBase.Info.class) { // in case the opposite association ( class or column) is modified
			initWithAssociateRelationship(strict,field,r);
			
			r.info.setBelongsToSide(this,r,field);
		}
    }
    
	/**
	 * The side becomes LEFT here and RIGHT in addBelongsToAndHasMany.
	 */
	void addHasAndBelongsToMany(boolean strict, Field field, RelationshipBase r) throws ActiveRecordException {
		if (r.side == RelationshipBase.RIGHT)
			throw new ActiveRecordException("Relationship hasMany has been created as a belongsToMany");
		r.side=RelationshipBase.LEFT;
		
		synchronized(RelationshipBase.Info.class) { // in case the opposite association ( class or column) is modified
			initWithAssociateRelationship(strict,field,r);
		
			r.info.setManyToManyLeftSide(this,r,field);
		}
	}
	
	void addBelongsToAndHasMany(boolean strict,Field field,RelationshipBase r) throws ActiveRecordException {
		if (r.side == RelationshipBase.LEFT)
			throw new ActiveRecordException("Relationship belongsToMany has been created as a hasMany!");
		r.side=RelationshipBase.RIGHT;
		
		synchronized(RelationshipBase.Info.class) { // in case the opposite association ( class or column) is modified
			initWithAssociateRelationship(strict,field,r);
		
			r.info.setManyToManyRightSide(this,r,field);
		}
	}

	/* 
	 * Creates the columns and relationships declared by the class itself
	 */
	@SuppressWarnings("unchecked")
	private void generateClassColumns(Class<? extends ActiveRecordBase> arClass,ActiveRecordBase object) throws ActiveRecordException {
		// Turns the class's declared fields into columns and relationships. Static fields are
		// skipped. Transient fields are recorded and skipped. Fields for which ActiveColumn.create
		// returns null are ignored. Association fields become relationships: Association instances
		// use non-strict pairing, and the other base types use strict pairing. Only BelongsTo
		// fields also keep a column, renamed to the foreign key.
		if (state >= RECORD_ANALYZED) // fully generated
			return;
						
		List<Column> classColumns = new ArrayList<Column>();
		List<RelationshipBase> classRelationships = new ArrayList<RelationshipBase>();
		// Assigned before the scan because the pairing methods append to relationships and
		// self-relation lookups walk it.
		relationships=classRelationships;
		
		// Only this class's own fields; parents' fields are handled by generateClassInfo
		// generating the parents first.
		Field[] fields=arClass.getDeclaredFields();
		for(Field field: fields) {
			field.setAccessible(true);
			
			int mod=field.getModifiers();
			if (Modifier.isStatic(mod))
				continue;
			
			if (Modifier.isTransient(mod)) {
                if (transientFields==null)
                       transientFields=new ArrayList<Field>();
                transientFields.add(field);
				continue;
			}

			ActiveColumn column = (ActiveColumn) ActiveColumn.create(field);
			
			// could use Serializable class for better interface but as it is not an interface we cannot
			// dynamically set it to a field or we would have to builtin the code in the main
	        // create a column or a relationship data
			
			if (column != null) {
				Class<?> type=column.getType();
				String name = column.getName();
	
				// The exception is built and caught at once, so an underscore name is only logged
				// and the column is still created.
				if (name.charAt(0) == '_') {
					try {
						throw new ActiveRecordException(7,"Field '"+name+"' must not start with _ (underscore) in class "+arClass.getName());
					} catch (ActiveRecordException arException) {
						ActiveRecordException.log("lucky we don't crash right now but please fix it as it will crash in January");
					}
				}				
				
				
				if (Association.To.class.isAssignableFrom(type)) {
					Association.To<? extends ActiveRecordBase> base=Association.getBase(object, field);
					
					// The exact runtime class is compared, so a subclass of HasOne or the other
					// types is rejected as unexpected.
					if (base instanceof Association) {
						// the good case using field as reference!!!
						if (base.getClass().equals(HasOne.class)) {
							HasOne<ActiveRecordBase> association = (HasOne<ActiveRecordBase>) base;
	                        RelationshipBase r = association.getRelationship();
                            addHasOne(false,field,r);
                        } else if (base.getClass().equals(HasMany.class)) {
                        	HasMany<ActiveRecordBase> association = (HasMany<ActiveRecordBase>) base;
                            RelationshipBase r = association.getRelationship();
                            addHasMany(false,field,r);
                        } else if (base.getClass().equals(BelongsTo.class)) {
                        	BelongsTo<ActiveRecordBase> association = (BelongsTo<ActiveRecordBase>) base;
	                        RelationshipBase r = association.getRelationship();
                        	addBelongsTo(false,field,r);
	                    } else if (base.getClass().equals(HasAndBelongsToMany.class)) {
	                    	ManyToMany<ActiveRecordBase> association = (ManyToMany<ActiveRecordBase>) base;
	                        RelationshipBase r = association.getRelationship();
                            addHasAndBelongsToMany(false,field,r);
                        } else if (base.getClass().equals(BelongsToAndHasMany.class)) {
	                		ManyToMany<ActiveRecordBase> association = (ManyToMany<ActiveRecordBase>) base;
	                        RelationshipBase r = association.getRelationship();
	                        addBelongsToAndHasMany(false,field,r);
	                    } else {
	                    	throw new ActiveRecordException("Unexpected association type");
	                    }
					} else {
						Relationship<? extends ActiveRecordBase> r;
						if (base instanceof HasOneBase) {
                            HasOneBase hasOne = (HasOneBase) base;
							r = hasOne.relationship;
							addHasOne(true,field,r);
						} else if (base instanceof HasManyBase) {
                            HasManyBase hasMany = (HasManyBase) base;
							r = hasMany.relationship;
							addHasMany(true,field,r);
						} else if (base instanceof BelongsToBase) {
                            BelongsToBase belongsTo = (BelongsToBase) base;
							r = belongsTo.relationship;
							addBelongsTo(true,field,r);
						} else if (base instanceof HasAndBelongsToManyBase) {
							ManyToManyBase manyToMany = (ManyToManyBase) base;
							r = manyToMany.relationship;
							addHasAndBelongsToMany(true,field,r);
						} else if (base instanceof BelongsToAndHasManyBase) {
							ManyToManyBase manyToMany = (ManyToManyBase) base;
							r = manyToMany.relationship;
							addBelongsToAndHasMany(true,field,r);
						} else {
							throw new ActiveRecordException("Unexpected association type");
						}
					}
					
					// Recorded for every association, including those that will not become a
					// column.
					allAssociationFields.add(field);
					
					if (Annotation.Singleton.class.isInstance(object)) { // not supported as set for class and not for 'instance' as could be several instances
						throw new ActiveRecordException(7,"Association field "+field.getName()+" not supported in Singleton for class "+arClass.getName());
					}
					
					{ // check association and replace column name by foreign key
						Association<? extends ActiveRecordBase> association = Association.get(object, field);
						// Non-BelongsTo associations stop here, so no column is created for them.
						if(!(association instanceof BelongsTo)) {
							if (Association.To.class.isAssignableFrom(type)) // must be BelongsTo!
					
								continue; // do not create the column
							else
								throw new ActiveRecordException(7,"field "+field.getName()+" supported in class "+arClass.getName());
						}
							
						if (Annotation.Singleton.class.isInstance(object)) {
							throw new ActiveRecordException(7,"BelongsTo field "+field.getName()+" not supported in Singleton for class "+arClass.getName());
						}
							
						// probably not going to work for a relationship in a singleton as shares the same id 
						column.setName(association.getInfo().getForeignKeyName());
                        ((ActiveColumn.AssociationColumn) column).type
                                = Association.getBase(object, field).getClass();
					}
				}
				
				classColumns.add(column);
			}
		}

		// Own columns are published only after every field is processed.
		columns = classColumns;
		relationships = classRelationships;
	}


    // Generates the columns and relationships of the class and of its parent classes
    private void generateClassInfo(Class<? extends ActiveRecordBase> arClass,ActiveRecordBase object) throws ActiveRecordException {
    	// Generates parents first, using the same instance, then this class. Inner classes are
    	// rejected, and concrete classes need a no-argument constructor. A root class registers
    	// the four common columns in the tree map before its own, so a declared field reusing a
    	// common name with another type hits the duplicate check. The state is set last.
    	if (state >= RECORD_ANALYZED) 
   			return;
   		
   		// The shared analyser monitor serializes generation; the state is checked again once
   		// it is held.
   		synchronized (analyserMonitor) {
   			if (state >= RECORD_ANALYZED)
   				return;
   			getClassAnalyzed();
        
	        // Ancestors are generated with the descendant's instance, so the inner class check
	        // applies only to the object's own class.
	        if(object.getClass().equals(arClass)) {
	            Field innerField = null;
				try {
					// A field named this$0 is the synthetic reference a non-static inner class
					// holds to its outer instance.
					innerField = arClass.getDeclaredField("this$0");
				} catch (NoSuchFieldException nsfException) {
				}
				if (innerField != null) {
	                throw new ActiveRecordException(4,arClass.getName()+" is an inner class. This is not supported");
	            }
	        }
	    	
	            	// base class cannot itself be abstract still (useless to database)
	            	// no it can still be 'inherited'
	            	if(defaultConstructor == null) {
	            		int modifiers = arClass.getModifiers();
	            		if((modifiers & Modifier.ABSTRACT) == 0)
	            			throw new ActiveRecordException(7,"Missing default constructor for non-abstract class "+arClass.getName());
	            	}
	        	 
	        Class<? extends ActiveRecordBase> parentClass=ActiveRecord.getSuperclass(arClass);	
            
		    // A new list for each call; the parents' association fields are copied in before this
		    // class adds its own.
		    allAssociationFields=new ArrayList<Field>();
	        // set base class from super class or itself
		    
	        if (!isActiveRecordSuperclass(parentClass)) {
		    // Reentrant on analyserMonitor, so parents are generated inside the same critical
		    // section.
		    if(parent.state < RECORD_ANALYZED)
		    	parent.generateClassInfo(parentClass,object);

		    base = parent.base;
		    allAssociationFields.addAll(parent.allAssociationFields); // all parents' association fields
	        } else {
			for(Column column: commonClassInfo.columns)
				base.addColumn(this,column);
		    }
	        
		    generateClassColumns(arClass,object); // columns of the class itself
	
	        for(Column column: columns) {
			base.addColumn(this,column);
	        }
	            
	        // Set only after the columns, relationships and tree map are complete, so isGenerated
	        // and the early returns treat the class as done only from here on.
	        state=RECORD_ANALYZED;               
   		}
	}
	
	/**
	 * Uses the object's runtime class, so the most derived class is generated along with all its
	 * ancestors.
	 */
	void generateClassInfo(ActiveRecordBase object) throws ActiveRecordException {
		generateClassInfo(object.getClass(),object);
	}
}
