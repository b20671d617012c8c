package com.belraria.oasis.activerecord;

/**
 * Represents an event (database change) in the {@link Database}.
 */
public final class Event
{
    /**
     * Valid types of events
     */
    public enum Type {TABLE_CREATED, CLASS_CREATED, CLASS_REFRESH_NEEDED, CREATED, DELETED, CHANGED, ASSOCIATED, UNASSOCIATED};
    /**
     * Custom CHANGED events use this special tag as a description when they correspond to
     * marking a record as deleted
     */
    public static final String CUSTOM_DESC_DELETED = "deleted";
    /**
     * Id of the record this event is for.
     */
    long id;
    /**
     * The corresponding database this event was created in.
     */
    Database database;
    /**
     * The type of event.
     */
    Type type;
    /**
     * Cached record of this event; loaded lazily if not set.
     */
    ActiveRecordBase record = null;

    /**
     * The {@link ActiveRecordBase} class that this event was created for.
     */
    Class<ActiveRecordBase> recordClass;

    /**
     * A class-specific description that can be used to further identify an event.
     */
    String description;
    /**
     * An additional string field to provide more details about the event
     */
    String value = null;
    /**
     * Lists the fields (columns) in a record (object) that were changed
     */
    String[] fields = null;

    /** The class with which the event's object was associated.
     */
    private Class<ActiveRecordBase> associateClass;
    /** The identifier for the object of {@link #associateClass} which was
     * involved in an ASSOCIATED event.
     */
    private long associateId;

    /**
     * Set only by the relationship-aware constructors; otherwise it stays null.
     */
    private RelationshipBase relationship;
    Relationship<ActiveRecordBase> getRelationship()
    {
        // Unchecked cast from the stored RelationshipBase.
        return (Relationship<ActiveRecordBase>) relationship;
    }

    /**
     * Constructor
     *
     * @param type The type of this event.
     * @param database The corresponding database.
     * @param arClass The specific {@link ActiveRecordBase} this event is for.
     */
    Event(Type type, Database database, Class<? extends ActiveRecordBase> arClass, long id)
    {
        // The argument order (type before database) separates this constructor from the (database,
        // type, ...) one with the same types.
        this.type = type;
        this.database = database;
        this.recordClass = (Class<ActiveRecordBase>) arClass;
        this.id = id;
    }

    /**
     * Constructor
     *
     * @param type The type of this event.
     * @param database The corresponding database.
     * @param arClass The specific {@link ActiveRecordBase} this event is for.
     */
    Event(Database database, Type type, Class<? extends ActiveRecordBase> arClass, long id, String[] fields)
    {
        // The id is not set by the delegated constructor, so it is assigned afterwards.
        this(database, type, arClass);

        this.id = id;
        this.fields = fields;
    }

    /**
     * Constructor
     *
     * @param type The type of this event.
     * @param database The corresponding database.
     * @param arClass The specific {@link ActiveRecordBase} this event is for.
     */
    Event(Database database, Type type, Class<? extends ActiveRecordBase> arClass)
    {
        this.database = database;
        this.type = type;
        this.recordClass = (Class<ActiveRecordBase>) arClass;
    }

    /**
     * Constructor
     *
     * @param type The type of this event.
     * @param database The corresponding database.
     * @param activeRecordClass The specific class of class this event is
     * for.
     * @param id The id of the record this event is for.
     */
    Event(Database database,
          Type type,
          Class<? extends ActiveRecordBase> activeRecordClass,
          long id)
    {
        this(database, type, activeRecordClass);

        this.id = id;
    }

    /**
     * Creates an ASSOCIATED event.
     */
    Event(Database database,
          Type type,
          Class<? extends ActiveRecordBase> arClass,
          long id,
          Class<? extends ActiveRecordBase> associateClass,
          long associateId)
    {
        this(database, type, arClass, id);

        this.associateClass = (Class<ActiveRecordBase>) associateClass;
        this.associateId = associateId;
    }
    /**
     * Creates an ASSOCIATED event.
     */
    public Event(Database database,
          Type type,
          Class<? extends ActiveRecordBase> arClass,
          long id,
          Class<? extends ActiveRecordBase> associateClass,
          long associateId,
          String relationshipName)
    {
        this(database, type, arClass, id);

        this.associateId = associateId;
        this.associateClass = (Class<ActiveRecordBase>) associateClass;
        // A null relationshipName is passed straight to Relationship.create.
        relationship = Relationship.create(associateClass, relationshipName);
    }

    /**
     * Creates an ASSOCIATED or UNASSOCIATED event.
     */
    Event(Database database,
          Type type,
          Class<? extends ActiveRecordBase> recordClass,
          long recordId,
          RelationshipBase relationship,
          Class<? extends ActiveRecordBase> associateClass,
          long associateId)
    {
        this(database, type, recordClass, recordId);

        this.relationship = relationship;
        this.associateClass = (Class<ActiveRecordBase>) associateClass;
        this.associateId = associateId;
    }

    /**
     * The type of this event.
     *
     * @return The type of this event.
     */
    public Type getType()
    {
        return this.type;
    }

    /**
     * The specific class this event is associated with.
     *
     * @return The specific class this event is associated with.
     */
    public Class<? extends ActiveRecordBase> getObjectClass()
    {
        return this.recordClass;
    }

    public long getObjectId()
    {
        return this.id;
    }

    /**
     * Gets the {@link ActiveRecordBase} of this event, loading it by id if
     * it is not cached.
     */
    public ActiveRecordBase getObject()
    throws ActiveRecordException
    {
        // Loads the record once and caches it; the session is released even if the lookup throws.
        if (this.record == null) {
            Session session = database.getSession();
            try {
                // The lookup uses only the id, not recordClass.
                this.record = ActiveRecord.findById(session, id);
            }
            finally {
                Session.release(session);
            }
        }
        return this.record;
    }

    /**
     * Creates a new record creation event for the given record.
     *
     * @param database The database to create the event for.
     * @param record The specific record to create the event for.
     *
     * @return The newly created record event.
     */
    public static Event createRecordCreatedEvent(Database database, ActiveRecordBase record)
    {
        Event e = new Event(database, Event.Type.CREATED, record.getClass(), record.getId());
        // The record is cached so that rollback can reset its id through checkRecord.
        e.record = record;
        return e;
    }

    /**
     * Creates a record event of the given type.
     *
     * @param database The database to create the event for.
     * @param type The type of event
     * @param cl The record class to create the event for.
     * @param id The record id to create the event for.
     *
     * @return The newly created record event.
     */
    public static Event createRecordEvent(Database database, Event.Type type,
                                          Class<? extends ActiveRecordBase> cl, long id)
    {
        return new Event(database, type, cl, id);
    }

    /**
     * Creates an event with the specified type for the given active record.
     *
     * @param database The database under which to create the event.
     * @param type The type of event to create.
     * @param ar The ActiveRecordBase upon which the event occurs.
     * @param fields The fields of the ActiveRecordBase that are affected
     * by the event.
     *
     * @return The newly created event.
     */
    public static Event createRecordEvent(Database database, Type type, ActiveRecordBase ar, String[] fields)
    {
        return new Event(database, type, ar.getClass(), ar.getId(), fields);
    }

    /**
     * Creates an event with the specified type for the given active record.
     *
     * @param database The database under which to create the event.
     * @param type The type of event to create.
     * @param ar The ActiveRecordBase upon which the event occurs.
     *
     * @return The newly created event.
     */
    public static Event createRecordEvent(Database database, Type type, ActiveRecordBase ar)
    {
        return new Event(database, type, ar.getClass(), ar.getId());
    }

    /**
     * Creates a new table creation event. These events should be created
     * when a table is created.
     *
     * @param database The database to create the event for.
     * @param ar The table to create the event for.
     *
     * @return The newly created table event.
     */
    public static Event createTableCreatedEvent(Database database, Class<? extends ActiveRecordBase> ar)
    {
        return new Event(database, Event.Type.TABLE_CREATED, ar);
    }

    /**
     * Creates a new association event.
     *
     * @param database The database to create the event under.
     * @param type The type of event.
     * @param cl The first object's class.
     * @param id The first object's id.
     * @param associateClass The second object's class.
     * @param associateId The second object's id.
     *
     * @return The newly created event.
     */
    public static Event createRecordAssociatedEvent(Database database, Type type,
                                                    Class<? extends ActiveRecordBase> cl, long id,
                                                    Class<? extends ActiveRecordBase> associateClass, long associateId)
    {
        // The cast to String picks the relationship-name constructor over the RelationshipBase
        // one.
        return new Event(database, type, cl, id, associateClass, associateId, (String)null);
    }

    /**
     * Creates a new association event with a custom description.
     *
     * @param database The database to create the event under.
     * @param type The type of event.
     * @param cl The first object's class.
     * @param id The first object's id.
     * @param associateClass The second object's class.
     * @param associateId The second object's id.
     *
     * @return The newly created event.
     */
    public static Event createRecordAssociatedEventWithDescription(Database database, Type type,
                                   Class<? extends ActiveRecordBase> cl, long id,
                                   Class<? extends ActiveRecordBase> associateClass, long associateId,
                                   String description)
    {
        // The description is set after construction because no constructor takes it.
        Event result = new Event(database, type, cl, id, associateClass, associateId, (String) null);
        result.description = description;
        return result;
    }

    /**
     * Creates an association event.
     *
     * @param database The database to create the event under.
     * @param type The type of event.
     * @param cl The first object's class.
     * @param id The first object's id.
     * @param associateClass The second object's class.
     * @param associateId The second object's id.
     *
     * @return The newly created event.
     */
    public static Event createRecordAssociatedEvent(Database database, Type type,
                                                    Class<? extends ActiveRecordBase> cl, long id,
                                                    Class<? extends ActiveRecordBase> associateClass, long associateId,
                                                    String relationshipName)
    {
        return new Event(database, type, cl, id, associateClass, associateId, relationshipName);
    }

    /**
     * Creates an event with the specified type for the given active record.
     *
     * @param database The database under which to create the event.
     * @param type The type of event to create.
     * @param ar The ActiveRecordBase upon which the event occurs.
     * @param associateClass The second object's class.
     * @param associateId The second object's id.
     *
     * @return The newly created event.
     */
    public static Event createRecordAssociatedEvent(Database database, Type type, ActiveRecordBase ar, Class<? extends ActiveRecordBase> associateClass, long associateId)
    {
        return new Event(database, type, ar.getClass(), ar.getId(), associateClass, associateId);
    }

    /**
     * Creates a new class creation event. These events should be created
     * when an ActiveRecordBase subclass is created.
     *
     * @param database The database to create the event for.
     * @param cl The ActiveRecordBase subclass to create the event for.
     *
     * @return The newly created class event.
     */
    public static Event createClassCreatedEvent(Database database, Class<? extends ActiveRecordBase> cl)
    {
        return new Event(database, Event.Type.CLASS_CREATED, cl);
    }

    /**
     * Creates a class refresh event. These events should be created when
     * a class has been updated and dependent objects (schemas, dbclass
     * Caches, etc.) need to be refreshed.
     *
     * @param database The database on which the event occurred.
     * @param cl The class that needs to be refreshed.
     *
     * @return The newly created class refresh event.
     */
    public static Event createClassRefreshEvent(Database database, Class<? extends ActiveRecordBase> cl)
    {
        return new Event(database, Event.Type.CLASS_REFRESH_NEEDED, cl);
    }

    /**
     * Creates a class refresh event. These events should be created when
     * a class has been updated and dependent objects (schemas, dbclass
     * Caches, etc.) need to be refreshed.
     *
     * @param database The database on which the event occurred.
     * @param cl The class that needs to be refreshed.
     *
     * @return The newly created class refresh event.
     */
    public static Event createClassRefreshEvent(Database database, Class<? extends ActiveRecordBase> cl, String desc)
    {
        Event e = new Event(database, Event.Type.CLASS_REFRESH_NEEDED, cl);
        e.description = desc;
        return e;
    }

    public Class<? extends ActiveRecordBase> getAssociateClass() {
        // A stored class wins; otherwise the class is looked up from the class number inside
        // associateId.
        if (associateClass != null) return associateClass;
        // An id of 0 yields null without touching the database.
        if (associateId != 0) {
            Session session = database.getSession();
            try {
                // Util.getClassId extracts the class number from the composite id.
                DatabaseClassInfo dbClassInfo = DatabaseClassInfo.getInfoById(session, Util.getClassId(associateId));
                return dbClassInfo.commonClassInfo.arClass;
            }
            finally {
                Session.release(session);
            }
        }
        return null;
    }

    public long getAssociateId()
    {
        return associateId;
    }

    @Override
    public String toString()
    {
        return "id: " + id + " type: " + type + " class: " + recordClass;
    }

    /**
     * Get the cached ActiveRecord object of this event, without loading it.
     */
    public ActiveRecordBase checkRecord()
    {
        // Never hits the database; null when the record was not set or loaded.
        return this.record;
    }

    /**
     * Get the ActiveRecord object that goes with this event, or null if
     * it cannot be loaded.
     */
    public ActiveRecordBase getRecord()
    {
        if (record != null) return record;
        else
            try {
                // Load failures become null, so callers cannot tell a missing record from an
                // error.
                return getObject();
            } catch (ActiveRecordException e) {
                return null;
            }
    }

    public String[] getChangedFields() {
        return this.fields;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String desc) {
        this.description = desc;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
