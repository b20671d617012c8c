/*
 * Unit of work a job runs, given its JobContext.
 */
package com.belraria.oasis.scheduler;

public interface SchedulerTask {
    void execute(JobContext jobContext);
}
