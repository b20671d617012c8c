package com.belraria.oasis.scheduler;

import com.belraria.oasis.activerecord.ActiveRecordBase;

import java.util.Date;

/**
 * Defines the publicly available API for scheduling jobs.
 *
 */
public interface Scheduler {

    /**
     * Schedules a task for execution at a specified time.  The context for the job should be passed in the job.
     *
     * @param taskInterface Class interface that gets instantiated by reflection and executed when the job is run.
     * @param job - Job to schedule
     * @return the next time the task will execute
     */
    public Date scheduleTask(Class taskInterface, Job job);

    /**
     * Schedules a task for execution at a specified time.  The context for the job should be passed in the job.
     *
     * @param task
     * @param job - Job to schedule
     * @return the next time the task will execute
     */
    public Date scheduleTask(SchedulerTask task, Job job);
    
    /**
     * Schedules a task for persistent execution at a specified time.  The context for the job is passed in the jobData.
     *
     * @param taskInterface Class interface that gets instantiated by reflection and executed when the job is run.
     * @param implementation Class implementation that gets instantiated by reflection and executed when taskInterface is.
     * @param job - Job to schedule
     * @param jobData - instance of the ActiveRecord to serialize into the database
     * @return the job database id
     */
    public long schedulePersistentTask(Class taskInterface, String implementation, Job job, ActiveRecordBase jobData);
    
    /**
     * Schedules a task for persistent execution at a specified time.  The context for the job is passed in the jobData.
     *
     * @param taskInterface Class interface that gets instantiated by reflection and executed when the job is run.
     * @param implementation The task implementation.
     * @param job - Job to schedule
     * @param jobData - instance of the ActiveRecord to serialize into the database
     * @return the job database id
     */
    public long schedulePersistentTaskStartingNextBoot(Class taskInterface, String implementation, Job job, ActiveRecordBase jobData);
    
    /**
     * Returns the Job, given its internal id.
     *
     * @param jobId
     * @return Job
     */
    public Job getJob(int jobId);

    /**
     * Gets the persistent version of a Job, given it's persistent database id.
     * @param jobDBId the ActiveRecord Job id passed back when the job was scheduled.
     * @return the Job, or null if not found
     */
    public Job getPersistentJob(long jobDBId);

    /**
     * Removes the actual Job from the system.
     *
     * @param jobId
     * @return boolean  true if successful; false if not found
     */
    public boolean removeJob(int jobId);

    /**
     * Removes the actual Job from the system.
     *
     * @param jobDBId the Job ActiveRecord id
     * @return boolean  true if successful; false if not found
     */
    public boolean removePersistentJob(long jobDBId);

    /**
     * Determines if the scheduler is currently paused.
     * @return boolean true if paused
     */
    public boolean isPaused();

    /**
     * Allows a job to schedule itself again.  If the job is persistent it will NOT get rewritten to the database.
     * @param job Job
     */
    public void reSubmitJob(Job job);
}
