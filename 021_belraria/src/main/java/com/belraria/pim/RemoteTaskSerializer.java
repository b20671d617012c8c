/*
 * Extends task backup with the RemoteTask's TaskSet link. On write it adds the set's backup ID
 * under the fully qualified TaskSet class name after the parent's relations; on read it restores
 * the task through TaskSerializer and looks the ID up in a map of all TaskSet rows keyed by backup
 * ID, built once per serializer instance on the first deSerialize.
 */
package com.belraria.pim;

import com.belraria.backup.serializer.SerializedInfo;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;

public class RemoteTaskSerializer extends TaskSerializer {
    private boolean isInitalized;
    private Map<Long, TaskSet> mTaskSetMap = null;
    public RemoteTaskSerializer(SerializedInfo info) {

        super(info);

    }

    @Override
    protected <T extends ActiveRecordBase> void serializeBasicRelations(JSONWriter jwriter, T arbase) throws ActiveRecordException, JSONException {
        super.serializeBasicRelations(jwriter, arbase);
        RemoteTask task = (RemoteTask) arbase;
        TaskSet tSet = task.getAssociatedSet();
        if (tSet != null)
        {
            jwriter.key(TaskSet.class.getName());
            jwriter.value(tSet.getBackupID());
        }
    }

    /**
     * The map is filled from every TaskSet in the database on first use; if loading fails, the
     * flag stays false and the next call tries again.
     */
    private void initialize() {
        if (isInitalized)
            return;
        try {
            mTaskSetMap = new HashMap<Long, TaskSet>(1);
            List<TaskSet> tList = ActiveRecord.findAll(TaskSet.class);
            for(TaskSet t : tList)
            {
                mTaskSetMap.put(t.getBackupID(), t);
            }
            isInitalized = true;
        } catch (Exception e) {
            logger.severe("Cannot initialize the task list");
        }
    }

    @Override
    public ActiveRecordBase deSerialize(Batch b, Class<?> c, JSONObject data) throws Exception {
        initialize();
        RemoteTask rtask =(RemoteTask) super.deSerialize(b, c, data);
        long tbackupid = data.optLong(TaskSet.class.getName());
        // An ID with no matching set in the map leaves the task's set unchanged.
        if (tbackupid != 0L) {
            TaskSet rSet = mTaskSetMap.get(tbackupid);
            if (rSet != null)
                rtask.getTaskSet().set(rSet);
        }
        return rtask;
    }
}
