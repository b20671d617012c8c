package com.belraria.backup.serializer;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Annotation;
import com.belraria.oasis.activerecord.Attribute;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.util.Base64;
import com.belraria.oasis.util.DebugLogger;

import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;

/**
 * The Class GenericSerializer.
 */
public class GenericSerializer implements DataSerializer {

    /**
     * The Constructor.
     */
    @SuppressWarnings("unused")
    private GenericSerializer() {
    }
    /**
     * mObject count
     */
    private long mObjectCount = 0;
    /**
     * Total Execution time.
     */
    private long mExecutionTime = 0;
    /**
     * Start time of the current deserialization.
     */
    private long mExecutionStartTime;
    /**
     * Total parse time.
     */
    private long mTotalParseTime;
    /**
     * The mInfo have all the object mapping information.
     */
    protected SerializedInfo mInfo;

    /**
     * The Constructor to take the mapping info.
     *
     * @param info the info
     */
    public GenericSerializer(SerializedInfo info) {
        // The mapping info is kept so subclasses can reach shared caches and folder lookups
        // through mInfo.
        mInfo = info;
    }

    /** The logger. */
    private final DebugLogger logger = DebugLogger.getLogger("GeneralSerializer");

    /* (non-Javadoc)
     * @see com.belraria.backup.serializer.DataSerializer#serialize(com.belraria.oasis.activerecord.ActiveRecordBase)
     */
    @Override
    public <T extends ActiveRecordBase> SerializedInfo.Data serialize(T arbase) throws ActiveRecordException {

        // Any failure, including a null serializeData result being assigned, makes this return
        // null rather than throw, so callers must check for null.
        try {
            SerializedInfo.Data info = new SerializedInfo.Data();
            info.serializedData = serializeData(arbase);
            // Only records implementing Annotation.Backup carry a backup ID; for others backupID
            // stays 0.
            if (arbase instanceof Annotation.Backup) {
                Annotation.Backup bkup = (Annotation.Backup) arbase;
                info.backupID = bkup.getBackupID();
            }
            info.id = arbase.getId();
            // The type is the class directly below ActiveRecordBase, not the concrete class.
            info.type = getClassType(arbase);
            return info;
        } catch (Exception ex) {
            return null;
        }

    }

    /* (non-Javadoc)
     * @see com.belraria.backup.serializer.DataSerializer#deSerialize(org.json.JSONObject)
     */
    @Override
    public ActiveRecordBase deSerialize(Batch b, Class<?> c, JSONObject data) throws Exception {
        // Defaults recreate to false.
        return deSerialize(b, c, data, false);
    }
    /**
     * Backup Restore version of generic deserialization.
     *
     * @param b the batch.
     * @param c the Class.
     * @param data the json Data.
     * @param recreate flag passed on to getObjectByBackupID.
     *
     * @return the ActiveRecordBase object.
     * @throws Exception on error.
     */
    public ActiveRecordBase deSerialize(Batch b, Class<?> c, JSONObject data, boolean recreate)
            throws Exception {
        // Records the start so completeDeSerialization can add this call's elapsed time.
        mExecutionStartTime = System.currentTimeMillis();
        try {
            ActiveRecordBase arb = null;
            long backupid = -1;
            // optLong yields 0 when the key is absent or not numeric, so 0 is treated as "no
            // backup ID".
            Long bkupid = data.optLong("backupID");
            if (bkupid != 0) {
                backupid = bkupid;
                arb = getObjectByBackupID(c, backupid, recreate);
            }

            // With no existing record for the backup ID, a fresh instance is built and filled from
            // the JSON.
            if (arb == null) {
                arb = getClassInstance(c);
            }

            arb.setFromJSONObjectOnRestore(data);

            // Subclasses call completeDeSerialization themselves after their own steps, so the
            // count and timing are taken here only for this exact class; a subclass must keep
            // calling it or its statistics stay empty.
            if (getClass().getSimpleName().equals("GenericSerializer")) {
                completeDeSerialization();
            }
            return arb;
        } catch (Exception ex) {
            // Failures are logged and yield null; subclasses that use the result must expect null.
            logger.severe("Deserialization failed", ex);
            return null;
        }
    }

    /**
     * Serialize Data.
     *
     * @param <T> the arbase T
     * @param arbase arbase object.
     * @throws ActiveRecordException Exception
     * @return String.
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     */
    private <T extends ActiveRecordBase> String serializeData(T arbase)
            throws ActiveRecordException, InvocationTargetException, IllegalAccessException {
        // The top-level braces are opened and closed here so the overload can add keys into an
        // already open object.
        JSONWriter jwriter = null;
        Writer writer = new StringWriter();
        try {
            jwriter = new JSONWriter(writer).object();
            serializeData(jwriter, arbase);
            jwriter.endObject();
            return writer.toString();

        } catch (Exception ex) {
            // Returns null on any error; serialize then catches the resulting state and returns
            // null too.
            logger.severe("Error in serializing", ex);
            return null;
        }

    }

    /**
     * Serialize Data for the remaining objects.
     *
     * @param <T> the arbase T
     * @param jwriter
     * @param arbase arbase object.
     * @throws ActiveRecordException Exception
     */
    protected <T extends ActiveRecordBase> void serializeData(JSONWriter jwriter, T arbase)
            throws ActiveRecordException {

        // Attributes are written in list order, followed by ClassName and _version, which
        // deserialization reads back.
        List<Attribute> list = Attribute.getList(arbase);

        try {

            // Null values, names starting with "_", BelongsToOne relations and the id are left
            // out, so restore never carries over the row id.
            for (Attribute attr : list) {

                // skip null data & local keys
                if ((attr.getValue() != null) && !attr.getName().startsWith("_")
                        && !attr.getValue().getClass().getName().equals(
                                "com.belraria.oasis.activerecord.ActiveRecordBase$BelongsToOne")
                        && !attr.getName().equals("id")) {
                    jwriter.key(attr.getName());
                    setValue(jwriter, attr);

                }

            }

            // SerializedInfo.deSerialize resolves the class to load from this key.
            jwriter.key("ClassName");
            jwriter.value(arbase.getClass().getName());
            jwriter.key("_version");
            jwriter.value(ActiveRecord.getClassVersion(arbase.getClass()));
        } catch (Exception ex) {
            // Errors are only logged, so a partially written object may still be closed and
            // returned by the caller.
            logger.severe("Error in serializing" + ex);
        }

    }

    /**
     * Set the objects.
     *
     * @param jwriter the jwriter.
     * @param attr the attribute.
     * @throws JSONException on conversion errors.
     */
    protected void setValue(JSONWriter jwriter, Attribute attr) throws JSONException {

        // Dates become epoch milliseconds and byte arrays become Base64 text, since JSON has no
        // native form for either.
        try {
            Object o = attr.getValue();
            if (o instanceof Date) {
                o = ((Date) o).getTime();
                jwriter.value(o);
            } else if (o.getClass().equals(byte[].class)) {

                o = Base64.encodeBytes((byte[]) o);
                jwriter.value(o);
            } else {
                jwriter.value(attr.getValue());
            }
        } catch (Exception ex) {

            // Check to make sure this is not NAN for infinite.
            Object o = attr.getValue();
            // JSONWriter rejects NaN and infinite numbers; NaN is written as 0 and infinity as
            // MAX_VALUE of the same type, so negative infinity also becomes the positive maximum.
            if (o instanceof Double) {
                Double d = (Double) o;
                if (d.isNaN()) {
                    jwriter.value(new Double(0));
                } else if (d.isInfinite()) {
                    jwriter.value(Double.MAX_VALUE);
                }
            } else if (o instanceof Float) {
                Float f = (Float) o;
                if (f.isNaN()) {
                    jwriter.value(new Float(0));
                } else if (f.isInfinite()) {
                    jwriter.value(Float.MAX_VALUE);
                }

            } else {
                // Any other value that cannot be written aborts this attribute and is caught by
                // serializeData.
                throw new RuntimeException("Cannot parse the object to Json");
            }
        }

    }

    /**
     * Gets the class type.
     *
     * @param <T> the generic type
     * @param arbase the arbase
     * @return the class type
     */
    protected static <T extends ActiveRecordBase> String getClassType(T arbase) {

        // Walks up until the parent is ActiveRecordBase, e.g. C extends B extends ActiveRecordBase
        // gives B's name; the class must descend from ActiveRecordBase or the walk reaches null
        // and fails.
        Class<?> c = arbase.getClass();
        do {
            Class<?> superClass = c.getSuperclass();
            if (superClass == ActiveRecordBase.class) {
                return c.getName();
            } else {
                c = superClass;
            }

        } while (true);

    }

    /**
     * Gets the object by backup id.
     *
     * @param c the class.
     * @param backupid the backupid.
     * @param recreate not used here.
     * @return the object by backup id
     */

    protected ActiveRecordBase getObjectByBackupID(Class<?> c, long backupid, boolean recreate) {
        try {
            // Any failure, including a class outside ActiveRecordBase, is reported as not found.
            Class<? extends ActiveRecordBase> arbClass = c.asSubclass(ActiveRecordBase.class);
            return (ActiveRecordBase) ActiveRecord.findFirst(Sql.all(arbClass)
                    .where("backupID = ?", new Object[] {backupid}));

        } catch (Exception ex) {
            return null;
        }

    }

    /**
     * Gets the class instance.
     *
     * @param c the class
     * @throws InstantiationException the InstantiationException.
     * @throws IllegalAccessException the IllegalAccessException.
     * @throws ClassNotFoundException the ClassNotFoundException.
     * @return the class instance
     */
    protected ActiveRecordBase getClassInstance(Class<?> c) throws IllegalAccessException, InstantiationException,
            ClassNotFoundException {
        // Needs an accessible no-argument constructor.
        return (ActiveRecordBase) c.newInstance();

    }

    /* (non-Javadoc)
     * @see com.belraria.backup.serializer.DataSerializer#completeDeSerialization()
     */
    @Override
    public void completeDeSerialization() {
        mObjectCount++;
        // Adds the time since the last deSerialize start; calling this twice for one object adds a
        // second, bogus interval from zero.
        mExecutionTime += (System.currentTimeMillis() - mExecutionStartTime);
        mExecutionStartTime = 0;
    }

    /* (non-Javadoc)
     * @see com.belraria.backup.serializer.DataSerializer#getAverageExecutionTime()
     */
    @Override
    public float getAverageExecutionTime() {
        // Returns 0 before any object is counted to avoid dividing by zero; e.g. 3 objects in 90
        // ms give 30.
        return (mObjectCount == 0) ? 0 : (float) mExecutionTime / mObjectCount;
    }

    /* (non-Javadoc)
     * @see com.belraria.backup.serializer.DataSerializer#getObjectCount()
     */
    @Override
    public long getObjectCount() {
        return mObjectCount;
    }

    /* (non-Javadoc)
     * @see com.belraria.backup.serializer.DataSerializer#GetTotalParseTime()
     */
    @Override
    public long GetTotalParseTime() {
        // Nothing in this class adds to mTotalParseTime, so it reads 0 unless a subclass updates
        // it.
        return mTotalParseTime;
    }

}
