/*
 * Backs up and restores a TaskList with its owning TaskSet. serialize checks the type and builds
 * one JSON object holding the list's own fields followed by the set's backup ID under the fully
 * qualified TaskSet class name. deSerialize rebuilds the list through the inherited logic and then
 * resolves that ID by querying TaskSet rows for a matching backupID column.
 */
package com.belraria.pim;

import com.belraria.backup.serializer.GenericSerializer;
import com.belraria.backup.serializer.SerializedInfo;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Annotation;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.util.DebugLogger;

import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;

public class TaskListSerializer extends GenericSerializer {
    public TaskListSerializer(SerializedInfo info) {
        super(info);
    }

    private final DebugLogger logger = DebugLogger.getLogger(TaskListSerializer.class.getName());

    @SuppressWarnings("unchecked")
    @Override
    public <T extends ActiveRecordBase> SerializedInfo.Data serialize(T arbase) throws ActiveRecordException {
        // A wrong type is thrown before the try block; any exception inside it is dropped without
        // logging and null is returned.
        if (arbase instanceof TaskList == false) {
            logger.severe(arbase.getClass().getName() + " is not an instance of TaskList");
            throw new ActiveRecordException(getClass(), "given class is not a TaskList");
        }
        try {
            SerializedInfo.Data data = new SerializedInfo.Data();
            Annotation.Backup bkup = (Annotation.Backup) arbase;
            data.backupID = bkup.getBackupID();
            data.id = arbase.getId();
            data.serializedData = serializeData((TaskList) arbase);
            data.type = getClassType(arbase);
            return data;
        } catch (Exception ex) {
        }
        return null;
    }

    private <T extends ActiveRecordBase> String serializeData(T arbase) throws ActiveRecordException {
        JSONWriter jwriter = null;
        Writer writer = new StringWriter();
        try {
            //Build the JSON object for the task list
            jwriter = new JSONWriter(writer).object();
            serializeData(jwriter, arbase);
            // Relations are written after the plain fields but before endObject, since both must
            // land inside the same open object.
            serializeBasicRelations(jwriter, arbase);
            jwriter.endObject();
            return writer.toString();
        } catch (Exception ex) {
            logger.severe("Error in serializing", ex);
        }
        return null;
    }

    protected <T extends ActiveRecordBase> void serializeBasicRelations(JSONWriter jwriter, T arbase) throws ActiveRecordException, JSONException {
        TaskList tasklist = (TaskList) arbase;
        TaskSet set = tasklist.taskSet.get();
        // A list with no set writes no key, which deSerialize reads as 0 from optLong.
        if (set != null) {
            jwriter.key(TaskSet.class.getName());
            jwriter.value(set.getBackupID());
        }
    }

    @Override
    public ActiveRecordBase deSerialize(Batch b, Class<?> c, JSONObject data) throws Exception {
        TaskList tasklist = (TaskList) super.deSerialize(b, c, data, false);
        long backupid = data.optLong(TaskSet.class.getName());
        // For an ID such as 12, the first TaskSet whose backupID column is 12 is found by a
        // database query, not through mInfo's cache, so the set must already be stored.
        if (backupid != 0L) {
            SqlFind<? extends ActiveRecordBase> find = Sql.all(TaskSet.class).where("backupID=?", new Object[]{backupid});
            TaskSet tset = (TaskSet) ActiveRecord.findFirst(find);
            tasklist.taskSet.set(tset);
        }
        return tasklist;
    }

}
