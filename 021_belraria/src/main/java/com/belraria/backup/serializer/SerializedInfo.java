/*
 * Routes the backup serialization and restore of active records to per-type serializers. It also
 * holds caches that those serializers share during a restore. getSerializer picks a serializer
 * class from an ordered chain of assignability checks, builds it reflectively with this instance,
 * and caches it twice: by record class and by serializer class name. deSerialize reads the
 * ClassName field that serializers write, skips some mail-sync types, and hands the parsed JSON to
 * the chosen serializer. The folder and per-class object caches fill lazily from the database,
 * keyed by backup ID. cleanUp nulls the serializer maps and the object cache, so it must come
 * after all other use of them.
 */
package com.belraria.backup.serializer;

import com.belraria.accounts.ActiveRecordFolder;
import com.belraria.mail.eas.EasCollection;
import com.belraria.mail.eas.EasFolder;
import com.belraria.mail.eas.EasItem;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Annotation;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.util.DebugLogger;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The Class SerializedInfo.
 */

public class SerializedInfo {

    /**
     * Mapping of class to objects.
     */
    private Map<Class<? extends ActiveRecordBase>, String> mapSerializerClass
        = new HashMap<Class<? extends ActiveRecordBase>, String>();

    /**
     * Class name mapping instances.
     */
    private Map<String, DataSerializer> mapSerializerClassName = new HashMap<String, DataSerializer>();

    /**
     *  SingletonSerializer for the default objects.
     */
    private DataSerializer mSingletonSerializer;

    /** The logger. */
    private final DebugLogger logger = DebugLogger.getLogger(getClass().getName());

    /**
     * Gets the serializers.
     *
     * @return the serializers
     */
    public Collection<DataSerializer> getSerializers() {
        // Holds one instance per serializer class, not per record class.
        return mapSerializerClassName.values();
    }

    /**
     * Gets the serializer for the respective object.
     *
     * @param ds object.
     * @return the serializer
     */
    public DataSerializer getSerializer(Class<? extends ActiveRecordBase> ds) {

        // Each new record class goes through serializerMapping. A non-default serializer is built
        // fresh and replaces any earlier instance of its class in the name map. Because the
        // earlier record class keeps only the name, it then resolves to the newer instance too.
        // Unmatched classes all get the one shared GenericSerializer.
        String s = mapSerializerClass.get(ds);
        DataSerializer dserializer = null;
        if (s == null) {
            dserializer = serializerMapping(ds);
            s = dserializer.getClass().getName();
            mapSerializerClass.put(ds, s);
            mapSerializerClassName.put(s, dserializer);
        } else {
            dserializer = mapSerializerClassName.get(s);
        }
        return dserializer;
    }

    /**
     * Serializer mapping.
     *
     * @param dataclass the dataclass
     * @return the data serializer
     */
    private DataSerializer serializerMapping(Class<? extends ActiveRecordBase> dataclass) {

        try {
            Class<?> ds;
            // Checks run in order, so a class assignable to several targets gets the earliest
            // match. For example, RemoteContact and RemoteTask are tested before Contact and Task.
            // Each check loads its class by name, so one unloadable class stops the chain for
            // every record class that reaches it, including those that would fall to the default.
            if (Class.forName("com.belraria.pim.RemoteContact").isAssignableFrom(dataclass)) {
                ds = Class.forName("com.belraria.backup.serializer.RemoteContactSerializer");
            } else if (Class.forName("com.belraria.pim.Contact").isAssignableFrom(dataclass)) {
                ds = Class.forName("com.belraria.pim.ContactSerializer");
            } else if (Class.forName("com.belraria.pim.Person").isAssignableFrom(dataclass)) {
                ds = Class.forName("com.belraria.pim.PersonSerializer");
            } else if (Class.forName("com.belraria.mail.EmailAccount").isAssignableFrom(dataclass)) {
                ds = Class.forName("com.belraria.backup.serializer.EmailAccountSerializer");
            } else if (Class.forName("com.belraria.accounts.Account").isAssignableFrom(dataclass)) {
                ds = Class.forName("com.belraria.accounts.AccountSerializer");
            } else if (Class.forName("com.belraria.pim.Folder").isAssignableFrom(dataclass)) {
                ds = Class.forName("com.belraria.backup.serializer.FolderSerializer");
            } else if (Class.forName("com.belraria.pim.CalendarEvent").isAssignableFrom(dataclass)) {
                ds = Class.forName("com.belraria.backup.serializer.CalendarEventSerializer");
            } else if (Class.forName("com.belraria.accounts.AccountTypeService").isAssignableFrom(dataclass)) {
                ds = Class.forName("com.belraria.accounts.AccountTypeServiceSerializer");
            } else if (Class.forName("com.belraria.calendar.CalendarPrefs").isAssignableFrom(dataclass)) {
                ds = Class.forName("com.belraria.calendar.CalendarPrefSerializer");
            } else if (Class.forName("com.belraria.pim.RemoteTask").isAssignableFrom(dataclass)) {
                ds = Class.forName("com.belraria.pim.RemoteTaskSerializer");
            } else if (Class.forName("com.belraria.pim.Task").isAssignableFrom(dataclass)) {
                ds = Class.forName("com.belraria.pim.TaskSerializer");
            } else if (Class.forName("com.belraria.pim.TaskList").isAssignableFrom(dataclass)) {
                ds = Class.forName("com.belraria.pim.TaskListSerializer");
            } else if (Class.forName("com.belraria.pim.TasksPrefs").isAssignableFrom(dataclass)) {
                ds = Class.forName("com.belraria.pim.TaskPrefSerializer");
            } else if (Class.forName("com.belraria.luna.scheduler.Job").isAssignableFrom(dataclass)) {
                ds = Class.forName("com.belraria.backup.serializer.JobSerializer");
            } else if (Class.forName("com.belraria.luna.scheduler.Job").isAssignableFrom(dataclass)) {
                ds = Class.forName("com.belraria.backup.serializer.JobSerializer");
            } else if (Class.forName("com.belraria.accounts.ActiveRecordFolder").isAssignableFrom(dataclass)) {
                ds = Class.forName("com.belraria.accounts.ActiveRecordFolderSerializer");
            } else if (Class.forName("com.belraria.mail.EmailHost").isAssignableFrom(dataclass)) {
                ds = Class.forName("com.belraria.backup.serializer.EmailHostSerializer");
            } else if (Class.forName("com.belraria.oasis.activerecord.PrefsRecord").isAssignableFrom(dataclass)) {
                ds = Class.forName("com.belraria.backup.serializer.PrefRecordSerializer");
            } else if (Class.forName("com.belraria.accounts.Credentials").isAssignableFrom(dataclass)) {
                ds = Class.forName("com.belraria.accounts.CredentialsSerializer");
            } else {
                // Shared default serializer for all other classes
                if (mSingletonSerializer == null) {
                    // Created on first use and reused for every unmatched class until cleanUp
                    // clears it.
                    mSingletonSerializer = new GenericSerializer(this);
                }
                return mSingletonSerializer;
            }
            // Every serializer named above needs a public constructor taking a SerializedInfo. Any
            // loading or construction failure is logged and yields null.
            Constructor<?> c = ds.getConstructor(SerializedInfo.class);
            Object obj = c.newInstance(this);
            return (DataSerializer) obj;

        } catch (Exception ex) {
            logger.severe("Error in loading serializer", ex);
        }
        return null;
    }

    /**
     * Serialize Activerecord object.
     *
     * @param <T> the record type.
     * @param arbase the arbase object.
     * @return the data.
     */
    public <T extends ActiveRecordBase> Data serialize(T arbase) throws ActiveRecordException {

        // The serializer is chosen by the record's runtime class, so each subclass goes through
        // the chain on its first use.
        DataSerializer s = getSerializer(arbase.getClass());
        return s.serialize(arbase);

    }

    /**
     * Activerecord object using the correct serializer.
     *
     * @param b the batch.
     * @param data the data.
     * @return the result ActiveRecordBase object.
     */

    public ActiveRecordBase deSerialize(Batch b, String data) throws ActiveRecordException {

        try {
            // The payload must have the ClassName field written by
            // GenericSerializer.serializeData. getString throws when it is absent, which ends in
            // the catch below.
            JSONObject obj = new JSONObject(data);
            String className = obj.getString("ClassName");
            @SuppressWarnings("rawtypes")
            Class robj = Class.forName(className);
            // EAS collections and items return null and are not restored. EAS folders are the
            // exception and are restored even if they match the first test.
            if ((EasCollection.class.isAssignableFrom(robj) || EasItem.class.isAssignableFrom(robj))
                    && !EasFolder.class.isAssignableFrom(robj)) {
                return null;
            }

            // asSubclass throws ClassCastException for a class outside the ActiveRecordBase
            // hierarchy, which the catch turns into an ActiveRecordException.
            @SuppressWarnings("rawtypes")
            Class rarb = robj.asSubclass(ActiveRecordBase.class);
            @SuppressWarnings("unchecked")
            DataSerializer s = getSerializer(rarb);

            // The serializer gets the parsed object, not the string, so subclasses can read extra
            // fields such as a contact set's backup ID.
            return s.deSerialize(b, robj, obj);
        } catch (Exception ex) {
            logger.severe("Error in deserializing", ex);
            // JSON parse errors, unknown class names and serializer exceptions all surface as one
            // ActiveRecordException carrying the cause's message.
            throw new ActiveRecordException(getClass(), "Cannot deserialize" + ex.getMessage());

        }
    }

    /**
     * The Class Data.
     */
    public static class Data {

        /** The type. */
        public String type;

        /** The id. */
        public long id;

        /** The backup id. */
        public long backupID;

        /** The serialized data. */
        public String serializedData;
    }

    /** Folder Cache. */
    private Map<Long, ActiveRecordFolder> folderCache = new HashMap<Long, ActiveRecordFolder>();

    /**
     * Search for Activerecordfolder based on Backup id.
     *
     * @param backupid the backupid.
     * @return ActiveRecordFolder object.
     */
    public ActiveRecordFolder getActiveRecordFolder(Long backupid) {

        // Only found folders are cached, so a backup ID with no folder is queried again on every
        // call. A query error returns null without logging.
        ActiveRecordFolder folder = folderCache.get(backupid);

        if (folder == null) {
            try {
                SqlFind<ActiveRecordFolder> sql = Sql.all(ActiveRecordFolder.class)
                        .where("backupID=?", new Object[] {backupid});
                folder = ActiveRecord.findFirst(sql);
                if (folder != null) {
                    folderCache.put(backupid, folder);
                }
                return folder;
            } catch (ActiveRecordException are) {
                return null;

            }
        } else {
            return folder;
        }
    }

    /** The Object Cache Container. */
    private Map<String, Map<Long, ActiveRecordBase>> objectCache = new HashMap<String, Map<Long, ActiveRecordBase>>();

    /**
     * Gets the cached objects.
     *
     * @param arbase the arbase object.
     * @return the cached objects map.
     */
    public Map<Long, ActiveRecordBase> getCachedObjects(Class<? extends ActiveRecordBase> arbase) {

        // Keyed by class name, and shared by all serializers made from this instance. The first
        // call for a class loads all its rows. A failed load stores null, so the next call tries
        // the load again.
        Map<Long, ActiveRecordBase> cache = objectCache.get(arbase.getName());

        if (cache == null) {
            cache = loadCache(arbase);
            objectCache.put(arbase.getName(), cache);
        }

        return cache;

    }

    /**
     * Load cache objects.
     *
     * @param arbase the arbase object.
     * @return the objects map.
     */
    @SuppressWarnings("rawtypes")
    private Map<Long, ActiveRecordBase> loadCache(Class<? extends ActiveRecordBase> arbase) {
        try {
            Map<Long, ActiveRecordBase> mCache = new HashMap<Long, ActiveRecordBase>();

            // Loads every row of the class. Rows that do not implement Annotation.Backup are left
            // out, and when rows share a backup ID the last one read wins.
            List list = ActiveRecord.findAll(arbase);
            for (Object obj : list) {
                if (obj instanceof Annotation.Backup) {
                    Annotation.Backup b = (Annotation.Backup) obj;
                    mCache.put(b.getBackupID(), (ActiveRecordBase) b);
                }
            }

            return mCache;

        } catch (Exception ex) {
            logger.severe("Error loading the cache objects", ex);
            // The caller receives null, which getCachedObjects stores as the cache entry.
            return null;
        }
    }

    /**
     * Clean up.
     */
    public void cleanUp() {
        // folderCache is not cleared, so getActiveRecordFolder still works afterward.
        // getSerializer and getCachedObjects rely on the nulled maps.
        mSingletonSerializer = null;
        objectCache = null;
        mapSerializerClass = null;
        mapSerializerClassName = null;

    }

}
