/*
 * Restoring task preferences ignores the batch, the class and the JSON data and returns the
 * current TasksPrefs instance; serialization is inherited unchanged.
 */
package com.belraria.pim;

import com.belraria.backup.serializer.GenericSerializer;
import com.belraria.backup.serializer.SerializedInfo;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.Batch;

import org.json.JSONObject;

public class TaskPrefSerializer extends GenericSerializer {
    public TaskPrefSerializer(SerializedInfo info) {
        super(info);
    }

    @Override
    public ActiveRecordBase deSerialize(Batch b, Class<?> c, JSONObject data) throws Exception {
        return TasksPrefs.get();
    }
}
