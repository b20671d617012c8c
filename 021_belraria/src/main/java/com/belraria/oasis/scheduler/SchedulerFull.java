package com.belraria.oasis.scheduler;

import java.util.List;

/**
 * Defines the publicly available API for scheduling jobs.
 *
 */
public interface SchedulerFull extends Scheduler {
    /**
     * Returns an List of all Jobs known to the system.
     * @return List of all Jobs the system is managing.
     */
    public List<Job> getAllJobs();

    /**
     * Returns an List of all Jobs currently executing
     * @return List of currently executing Jobs
     */
    public List<Job> getCurrentlyExecutingJobs();

    /**
     * Removes all jobs managed by this scheduler.
     */
    public void removeAllJobs();

    /**
     * pauses the jobs scheduler, so no more jobs will be scheduled
     * Does not cancel currently running jobs.
     */
    public void pause();

    /**
     * Resumes the job scheduler, if paused
     */
    public void resume();

    /**
     * Business end of a destroy
     * @param waitForJobs determines if it should wait for running jobs to complete
     * @throws InterruptedException
     */
    public void shutDown(boolean waitForJobs) throws InterruptedException;
    
    /**
     * Business end of a destroy
     * @param waitForJobs determines if it should wait for running jobs to complete
     * @param maxWaitTime the maximum amount of time to wait for completion if waiting
     * @throws InterruptedException
     */
    public void shutDown(boolean waitForJobs, long maxWaitTime) throws InterruptedException;

    /**
     * Resumes scheduling of the in-memory jobs
     * after a call to {@link #shutDown(boolean)} or {@link #shutDown(boolean, long)}.
     */
    public void restartAfterShutdown();
    
    /**
     * Schedules startup jobs
     */
    public void initiateStartupJobs();
    
    /**
     * Schedules startup jobs
     * @param initializeDatabase currently unused
     */
    public void initiateStartupJobs(boolean initializeDatabase);

	/**
	 * True unless a currently running or pending job has a priority of at least the cancel-suspend
	 * threshold.
	 */
	public boolean shouldSuspend();

	/**
	 * Returns the next execution time of the first job with a wakeup priority, or -1 if there is none.
	 * @return Time in ms.
	 */
	public long getNextWakeupTime();
}
