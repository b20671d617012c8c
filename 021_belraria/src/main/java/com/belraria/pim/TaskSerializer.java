/*
 * Backs up and restores a Task with a link to its TaskList. serialize checks the type and builds
 * one JSON object of the task's fields, followed by the list's backup ID under the fully qualified
 * TaskList class name. deSerialize rebuilds the task and relinks it to a list taken from mInfo's
 * cache, falling back to the default list. The relation step is protected and called from
 * serializeData, so RemoteTaskSerializer extends it by overriding serializeBasicRelations.
 */
package com.belraria.pim;

import com.belraria.backup.serializer.GenericSerializer;
import com.belraria.backup.serializer.SerializedInfo;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Annotation;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.util.DebugLogger;

import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;

public class TaskSerializer extends GenericSerializer {


    public TaskSerializer(SerializedInfo info) {
        super(info);
    }

    /**
     * Protected so that subclasses such as RemoteTaskSerializer log through this same logger.
     */
    protected final DebugLogger logger = DebugLogger.getLogger(TaskSerializer.class.getName());

    @SuppressWarnings("unchecked")
    @Override
    public <T extends ActiveRecordBase> SerializedInfo.Data serialize(T arbase) throws ActiveRecordException {
        if (arbase instanceof Task == false) {
            logger.severe(arbase.getClass().getName() + " is not an instance of Task");
            throw new ActiveRecordException(getClass(), "given class is not a Task");
        }
		try {
			SerializedInfo.Data data = new SerializedInfo.Data();
			Annotation.Backup bkup = (Annotation.Backup) arbase;
			data.backupID = bkup.getBackupID();
			data.id = arbase.getId();
			data.serializedData = serializeData((Task) arbase);
			data.type = getClassType(arbase);
			return data;
		} catch (Exception ex) {
			logger.severe("error deserializing the tasks", ex);
		}
		return null;
    }

    private <T extends ActiveRecordBase> String serializeData(T arbase) throws ActiveRecordException {
        JSONWriter jwriter = null;
        Writer writer = new StringWriter();

        try {
            //Build the JSON object for the task
            jwriter = new JSONWriter(writer).object();
            serializeData(jwriter, arbase);
            serializeBasicRelations(jwriter, arbase);
            jwriter.endObject();
            return writer.toString();
        }
        catch(Exception ex) {
            logger.severe("Error in serializing", ex);
        }
        return null;
    }

    protected <T extends ActiveRecordBase> void serializeBasicRelations(JSONWriter jwriter, T arbase) throws ActiveRecordException, JSONException {
        Task task = (Task) arbase;
        TaskList tList = task.getTaskList().get();
        // A list whose backup ID is 0 is treated like no list and writes no key.
        if (tList != null && tList.getBackupID() != 0 ) {
            jwriter.key(TaskList.class.getName());
            jwriter.value(tList.getBackupID());
        }
    }


    @Override
    public ActiveRecordBase deSerialize(Batch b, Class<?> c, JSONObject data) throws Exception {

        Task task = (Task) super.deSerialize(b, c, data);
        long backupid = data.optLong(TaskList.class.getName());
        TaskList tlist = null;
        // Example: data holding 42 under "com.belraria.pim.TaskList" takes the list cached under
        // 42; a missing key (read as 0) or an uncached ID leaves tlist null, and the task joins
        // TaskList.getDefault() instead.
        if (backupid != 0)
            tlist = (TaskList)mInfo.getCachedObjects(TaskList.class).get(backupid);
        if (tlist == null)
            tlist = TaskList.getDefault();
        task.taskList.set(b, tlist);
        return task;
    }

}
