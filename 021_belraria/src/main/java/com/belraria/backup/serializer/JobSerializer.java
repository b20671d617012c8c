/*
 * Restores scheduler jobs from backup JSON, but returns a job already stored in the database when
 * one has the same key.
 */
package com.belraria.backup.serializer;

import com.belraria.luna.scheduler.Job;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.Batch;

import java.util.Map;

import org.json.JSONObject;

public class JobSerializer extends GenericSerializer {

    /**
     * The Constructor to store the mapping info.
     *
     * @param info the info
     */
    public JobSerializer(SerializedInfo info) {
        super(info);
    }

    @Override
    public ActiveRecordBase deSerialize(Batch b, Class<?> c, JSONObject data) throws Exception {

        // The base call builds and fills the job, but leaves the timing statistics open because
        // this class is not GenericSerializer itself.
        Job job = (Job) super.deSerialize(b, c, data);

        // The cached job map is loaded once per SerializedInfo. A key match returns the stored job
        // without counting it in the statistics.
        for (Map.Entry<Long, ActiveRecordBase> entry : mInfo.getCachedObjects(Job.class).entrySet()) {
            Job dbJob = (Job) entry.getValue();
            if (dbJob.getKey().equals(job.getKey())) {
                return dbJob;
            }
        }

        completeDeSerialization();
        return job;

    }

}
