package com.belraria.oasis.scheduler;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Transaction;
import com.belraria.oasis.async.ThreadPool;
import com.belraria.oasis.util.DebugLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A scheduler class that allows jobs to be scheduled and executed (either a one-time job or a repeating job).
 */
public class SchedulerImpl implements Scheduler,SchedulerFull, ControllerWatcher {

    protected static final DebugLogger LOGGER = DebugLogger.getLogger(SchedulerImpl.class.getName());

    private static final Random RAND = new Random();
    private static final long DEFAULT_ACCURACY = 1000; // Default to 1 second accuracy
    private static final int DEFAULT_MIN_THREADS = 2;
    private static final int DEFAULT_MAX_THREADS = 6;
    private static final long DEFAULT_THREAD_KEEP_ALIVE = 5 * 60 * 1000L; // Keep alive threads for five minutes by default

    private ThreadPool threadPool = null;
    private final ArrayList<Job> jobs;
    private ArrayList<Job> missingPrereqJobs;
    /**
     * Maps an internal job id to its Job. The jobs list holds only jobs waiting for a time slot,
     * while jobs waiting on prereqs sit in missingPrereqJobs.
     */
    private Hashtable<Integer,Job> jobsMap;
    private Timer timer = new Timer();
    private SchedulerTimerTask timerTask = null;
    private boolean paused = false;
    private long timerAccuracy = DEFAULT_ACCURACY;
    private int minNumThreads = DEFAULT_MIN_THREADS;
    private int maxNumThreads = DEFAULT_MAX_THREADS;
    private long threadKeepAlive = DEFAULT_THREAD_KEEP_ALIVE;
    /**
     * getNextWakeupTime only counts jobs at or above this priority.
     */
    private int MIN_WAKEUP_PRIORITY = 6;
    /**
     * Any running job at or above this priority makes shouldSuspend return false.
     */
    private int MIN_CANCEL_SUSPEND_PRIORITY = 10;

    /**
     * Only read by getUniqueId; ids from scheduleTask are not added here, so new ids are kept
     * unique only by the range of Random.nextInt.
     */
    private HashSet<Integer> jobIds;
    private String configurationFile = "startupJobs.xml";
    private PrereqManager prereqManager;

    public SchedulerImpl() {
        super();
        jobs = new ArrayList<Job>();
        init();
    }

    public SchedulerImpl(String config) {
        super();
        this.configurationFile = config;
        this.jobs = new ArrayList<Job>();
        init();
    }

    private void init() {
        missingPrereqJobs = new ArrayList<Job>();
        jobsMap = new Hashtable<Integer,Job>();
        jobIds = new HashSet<Integer>();
        prereqManager = new PrereqManager();
        prereqManager.addWatcher(this);
    }

    private class SchedulerTimerTask extends TimerTask {
        public void run() {
            runJobs();
        }
    }

    public void setAccuracy(long accuracy) {
        this.timerAccuracy = accuracy;
    }

    public void setMinThreads(int min) {
        minNumThreads = min;
    }

    public void setMaxThreads(int max) {
        maxNumThreads = max;
    }

    public void setThreadKeepAlive(long keepAlive) {
        threadKeepAlive = keepAlive;
    }

    /**
     * Hands in the source of device state that job prereqs are checked against, and registers the
     * scheduler with it for prereq changes.
     */
    public synchronized void setControllerListener(ControllerListener listener) {
        prereqManager.setManager(listener);
        prereqManager.addWatcher(this);
    }

    // Job-related section
    public synchronized List<Job> getAllJobs() {
        return new ArrayList<Job>(jobs);
    }

    public synchronized List<Job> getCurrentlyExecutingJobs() {
        ArrayList<Job> executingJobs = new ArrayList<Job>();
        for (Job job : jobs) {
            // states 3 and 2 mark running and pending jobs
            if ((job.getState() == Job.STATE_RUNNING) || (job.getState() == Job.STATE_PENDING)) {
                executingJobs.add(job);
            }
        }
        return executingJobs;
    }

    public synchronized Job getJob(int jobId) {
        return jobsMap.get(jobId);
    }


    public synchronized Job getPersistentJob(long jobDBId) {
        Enumeration<Job> jobs = jobsMap.elements();
        while (jobs.hasMoreElements()) {
            Job job = jobs.nextElement();
            if (jobDBId == job.getId()) {
                return job;
            }
        }
        LOGGER.warning("Failed to find job with db id: " + jobDBId);
        return null;
    }

    /*
     * Denotes whether the scheduler is paused.
     * @return
     */
    public synchronized boolean isPaused() {
        return paused;
    }

    /*
     * Pauses the scheduler by setting the paused state.
     */
    public synchronized void pause() {
        this.paused = true;
    }

    /*
     * Resumes the scheduler by setting the paused state
     * and rescheduling all scheduled jobs.
     */
    public synchronized void resume() {
        this.paused = false;
        rescheduleAll();
    }


    public synchronized void removeAllJobs() {
        jobs.clear();
        jobsMap.clear();
        jobIds.clear();
        cancelTimerTask();
    }

    public synchronized boolean removeJob(int jobId) {
    	return removeJob(jobsMap.get(jobId), true);
    }

    public synchronized boolean removePersistentJob(long jobDBId) {
        boolean removed = false;
        try {
            Job job = null;
            Collection<Job> jobMapValues = jobsMap.values();
            for (Job j : jobMapValues) {
                if (j.getId() == jobDBId) {
                    job = j;
                    break;
                }
            }

            if (job != null) {
            	removed = removeJob(job, true);

            	if (removed) {
            		// The record is deleted here as well as in removeJob, so a job of type 0 gets
            		// two delete calls.
            		ActiveRecord.delete(Job.class, new Long[]{jobDBId});
            	}
            }
        } catch (ActiveRecordException e) {
            removed = false;
        }
        return removed;
    }

    /**
     * Schedules a job to run at the next execution time based on the repeatInterval of the job.
     *
     * @param taskInterface Class interface that gets instantiated by reflection and executed when the job is run
     * @param job Job to schedule (on the priority thread pool by default)
     * @return The next internal execution time
     */
    public Date scheduleTask(Class taskInterface, Job job) {
        // create a new scheduled job
        int id = getUniqueId();
        job.setJobId(id);
        job.setTask(taskInterface);
        return addJob(job, true);
    }

    public Date scheduleTask(SchedulerTask task, Job job) {
        // create a new scheduled job
        int id = getUniqueId();
        job.setJobId(id);
        job.setTask(task);
        return addJob(job, true);
    }

    public Date scheduleTask(Class taskInterface, Job job, ActiveRecordBase jobData) {
        try {
            job.setJobData(jobData);
        } catch (ActiveRecordException e) {
            LOGGER.warning(e.getMessage());
        }

        return scheduleTask(taskInterface, job);
    }

    public Date scheduleTask(SchedulerTask task, Job job, ActiveRecordBase jobData) {
        try {
            job.setJobData(jobData);
        } catch (ActiveRecordException e) {
            LOGGER.warning(e.getMessage());
        }

        return scheduleTask(task, job);
    }

    private long schedulePersistentTask(Class taskInterface, Job job, ActiveRecordBase jobData) {
        // Returns 0 when persisting fails, and the job is then not added to memory.
        long jobDBId = 0;
        try {
            initializeAndPersistJob(taskInterface, job, jobData);
            jobDBId = job.getId();
        } catch (ActiveRecordException e) {
            LOGGER.warning(e.getMessage());
            jobDBId = 0;
            return jobDBId;
        }

        addJob(job, true);
        return jobDBId;
    }

    private void initializeAndPersistJob(Class taskInterface, Job job, ActiveRecordBase jobData) throws ActiveRecordException {
        int id = getUniqueId();
        job.setJobId(id);
        job.setTask(taskInterface);
        job.setJobData(jobData);

        job.save();
    }

    public long schedulePersistentTask(Class taskInterface, String implementation, Job job, ActiveRecordBase jobData) {
    	job.setImplementation(implementation);

    	return schedulePersistentTask(taskInterface, job, jobData);
    }

    public long schedulePersistentTaskStartingNextBoot(Class taskInterface, String implementation, Job job, ActiveRecordBase jobData) {
    	job.setImplementation(implementation);

        long jobDBId = 0;
        try {
            // Type 1 jobs are only saved here and join the schedule when initiateStartupJobs runs.
            job.setJobType(1);
            initializeAndPersistJob(taskInterface, job, jobData);

        	jobDBId = job.getId();
        } catch (ActiveRecordException e) {
            LOGGER.warning(e.getMessage());
            jobDBId = 0;
            return jobDBId;
        }

    	return job.getId();
    }

    /**
     * Business end of a destroy
     * @param waitForJobs determines if it should wait for running jobs to complete
     */
    public void shutDown(boolean waitForJobs) throws InterruptedException {
    	// Pausing first keeps runJobs and rescheduleAll from creating a new timer while the pool
    	// shuts down.
    	pause();
        cancelTimerTask();

        if (waitForJobs) {
        	getThreadPool().shutdownAfterProcessingCurrentlyQueuedTasks();
        	getThreadPool().awaitTerminationAfterShutdown();
        } else {
        	getThreadPool().shutdownNow();
        }
    }

    /**
     * Business end of a destroy
     * @param waitForJobs determines if it should wait for running jobs to complete
     * @param maxWaitTime the maximum amount of time to wait for completion if waiting
     * @throws InterruptedException
     */
    public void shutDown(boolean waitForJobs, long maxWaitTime) throws InterruptedException {
    	pause();
    	cancelTimerTask();

        if (waitForJobs) {
        	getThreadPool().shutdownAfterProcessingCurrentlyQueuedTasks();
        	getThreadPool().awaitTerminationAfterShutdown(maxWaitTime);
        } else {
            getThreadPool().shutdownNow();
        }
    }

    /**
     * Resumes scheduling of the in-memory jobs after a call to {@link #shutDown(boolean)}
     * or {@link #shutDown(boolean, long)}.
     */
    public synchronized void restartAfterShutdown(){
    	// Only valid after shutDown; otherwise throws IllegalStateException.
    	if(!getThreadPool().isShutdown()){
    		throw new IllegalStateException();
    	}
    	threadPool = null; // Create a new thread pool the next time it is needed.
    	resume();
    }

    protected synchronized Date addJob(Job job, boolean reschedule){
        if (null == job)
            return null;

        // check to see if we need to recalculate the start time
        if (job.getJobType() == 0) {
            if (job.getRepeatInterval() > 0)
            {
                // get the current time and calculate the closest
                // existing run time that matches the start time and interval
                long now = (new Date()).getTime();
                long startTime = job.getStartTime();
                long endTime = job.getEndTime();
                // Aligns the start time with the interval grid. For example, with start 0,
                // interval 100 and now 350, count is 3 and closestRunTime is 200, one slot behind
                // the last passed slot.
                long executionCount = (now - startTime)/job.getRepeatInterval();
                long closestRunTime = startTime + (executionCount -1) * job.getRepeatInterval();

                // check and compare the nextExecutionTime in the Job
                // we don't want to set the startTime to a time that already took place
                // before the nextExecutionTime
                Date nextExecutionTime = job.getNextExecutionTime();
                if (nextExecutionTime != null && nextExecutionTime.getTime()< closestRunTime) {
                    job.setStartTime(closestRunTime);
                    if (endTime > 0) {
                        // Moves the end time by the same amount as the start time, so the job's
                        // window length stays the same.
                        job.setEndTime((closestRunTime - startTime) + endTime);
                    }
                }
            }
            else {   // set the execution time to now
                Date now = new Date();
                // A one-shot job that is more than a second late is moved to start now.
                if (job.getNextExecutionTime().before(new Date(now.getTime() - DEFAULT_ACCURACY))){
                    job.setStartTime(now.getTime());
                }
            }
        }

        LOGGER.log("Adding job: {0}", new Object[]{job.getJobId()});
        jobsMap.put(job.getJobId(), job);
        jobs.add(job);

        // sort and schedule the next execution time
        if(reschedule){
        	rescheduleAll();
        }
        return job.getNextExecutionTime();
    }

    protected synchronized boolean removeJob(Job job, boolean reschedule){
        if ( job != null) {
            LOGGER.log("Removing job: {0}", new Object[]{job.getJobId()});
    
            jobsMap.remove(job.getJobId());
            jobs.remove(job);
            missingPrereqJobs.remove(job);
    
            if (job.getJobType() == 0) {
            	try {
                    ActiveRecord.delete(Job.class, new Long[]{job.getId()});
                } catch (ActiveRecordException e) {
                    LOGGER.warning(e.getMessage());
                }
            }

            // state 6 marks a removed job
            job.setState(Job.STATE_REMOVED);

            if(reschedule) {
	            // reschedule all jobs to pick up where they need to run based on the removal.
	            rescheduleAll();
            }
            return true;
        }
        return false;
    }

    /**
     * Sorts the entire list of jobs and schedules them to run based on the next execution time.
     */
    protected synchronized void rescheduleAll(){
        if (paused) return;

        ArrayList<Job> jobsList = this.jobs;
        if (jobsList.size() == 0) {
            cancelTimerTask();
            return;
        }

        // Relies on Job's natural ordering to put the earliest next execution first.
        Collections.sort(jobsList);

        // remove all the completed jobs
        removeCompletedJobs();
        if (jobsList.size() == 0) {
            cancelTimerTask();
            return;
        }

        Job job = jobsList.get(0);

        createTimerTask(job.getNextExecutionTime());
    }

    /**
     * Removes the jobs at the head of the sorted list that have no next execution time.
     */
    private synchronized void removeCompletedJobs() {
        ArrayList<Job> jobsList = this.jobs;
        if (jobsList.size() == 0) return;
        // Stops at the first job that still has a next time, so completed jobs further back stay
        // in the list.
        while (jobsList.get(0).getNextExecutionTime() == null) {
    		// Passes false so the removal does not trigger rescheduleAll again while it is already
    		// running.
    		removeJob(jobsList.get(0), false);
            if (jobsList.size() == 0) return;
        }
    }

    protected void cancelTimerTask() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    protected void createTimerTask(Date date) {
        if (null == date)
            return;

        // cancel existing timer before scheduling a new one
        cancelTimerTask();

        timerTask = new SchedulerTimerTask();
        try {
            timer.schedule(timerTask, date);
        } catch (IllegalArgumentException e) {
            LOGGER.warning("task time is negative");
        } catch (IllegalStateException e) {
        	LOGGER.severe("task was already scheduled or cancelled, timer was cancelled, or timer thread terminated:  " + e.getMessage());
        	// A cancelled Timer can't be used again, so a new one is made and the scheduling is
        	// tried once more.
        	timer = new Timer();
        	timer.schedule(timerTask, date);
        }
    }

    /**
     * Runs all jobs matching the current time slot.  If a job is currently being
     * run and does not allow concurrent runs, it is not run again but marked to
     * execute on completion.
     */
    protected synchronized void runJobs() {
        if (paused) return;

        LOGGER.log("Start executing jobs");
        for (Job job : getJobsToRun()) {
        	int jobState = job.getState();
            // Jobs that are running or pending and don't allow concurrent runs are flagged to run
            // again when they finish.
            if (((jobState == Job.STATE_PENDING) || (jobState == Job.STATE_RUNNING)) && (!job.allowConcurrent())) {
                job.executeOnCompletion();
            } else {
                executeJob(job);
            }
        }
        LOGGER.log("End executing jobs");

        // reset the scheduler going through the queue and executing the rest of the jobs
        rescheduleAll();
    }


    /**
     * Returns a list of jobs to run at the current scheduling frame.
     *
     * @return
     */
    private List<Job> getJobsToRun() {
        List<Job> runJobs = new ArrayList<Job>();
        List<Job> tempRemoveJobsList = new ArrayList<Job>();

        long accuracy = timerAccuracy;
        for (Job job : jobs) {
        	if (job.shouldExecuteNow(accuracy))
        	{
        		// Jobs with unmet prereqs leave the jobs list and sit in missingPrereqJobs until
        		// changed() puts them back.
        		if ( prereqManager.arePrereqsMet( job.getPrereqs() ) ) {
        			runJobs.add(job);
        		} else {
        			synchronized (missingPrereqJobs) {
        				missingPrereqJobs.add(job);
            		}
        			tempRemoveJobsList.add(job);
        		}
        		continue;
        	}

        	// Misfired jobs with no repeats left are dropped from the list.
        	if ((job.getRepeatCount() == 0) && (job.getState() == Job.STATE_MISFIRE)) {
        		tempRemoveJobsList.add(job);
        		continue;
        	}
        }

        // remove these jobs for now; will get added back in once prereq obtained
        for(Job job : tempRemoveJobsList) {
        	this.jobs.remove(job);
        }

        // jobs are sorted so that the job with the highest priority is executed first
        if (runJobs.size() > 1) {
            Collections.sort(runJobs, new Comparator<Object>() {
                public int compare(Object arg0, Object arg1) {
                    // Sorts by descending priority; the subtraction assumes priorities are small
                    // enough not to overflow.
                    return ((Job)arg1).getPriority() - ((Job)arg0).getPriority();
                }
            });
        }

        return runJobs;
    }

    public void reSubmitJob(Job job) {
        LOGGER.log("resubmitting job: " + job.getJobId());
        executeJob(job);
    }

    private void executeJob(Job job){
        // states 6 and 5 are never executed
        if (Job.STATE_REMOVED == job.getState() || Job.STATE_COMPLETED == job.getState()) {
            return;
        }

        job.setPendingExecution();
        try {
			// The job's priority is also passed to the thread pool.
			getThreadPool().execute(new JobContext(this, job), null, job.getPriority());
		} catch (InterruptedException e) {
			// log the failed execution and move on
			LOGGER.warning(e.getMessage());
		}
    }

    private synchronized ThreadPool getThreadPool() {
    	if(threadPool == null){
    		threadPool = new ThreadPool(minNumThreads, maxNumThreads, threadKeepAlive);
    	}
    	return threadPool;
    }

    public synchronized ThreadGroup getThreadGroup(){
    	return getThreadPool().getThreadGroup();
    }

    private int getUniqueId() {
        int newUid = RAND.nextInt();
        // Loops until it finds an id not in jobIds.
        while(jobIds.contains(newUid)) {
            newUid = RAND.nextInt();
        }

        return newUid;
    }

    /**
     * Schedules the startup jobs that were persisted to the system between reboots.
     */
    public synchronized void initiateStartupJobs() {
        this.initiateStartupJobs(true);
    }

    /**
     * Schedules the startup jobs that were persisted to the system between reboots.
     * @param initializeDatabase currently unused
     */
    public synchronized void initiateStartupJobs(boolean initializeDatabase) {
        LOGGER.fine("Scheduler started.");

        try {
            List<Job> startupJobs = ActiveRecord.findAll(Job.class);
            for (Job job : startupJobs) {
	            long startTime = job.getStartTime();
	            long endTime = job.getEndTime();
	            long now = System.currentTimeMillis();
	            // Persisted jobs restart from the current time and keep their original window
	            // length.
	            job.setStartTime(now);
	            if (endTime > 0) {
	                job.setEndTime(now + endTime - startTime);
	            }

	            int id = getUniqueId();
	            job.setJobId(id);
	            job.setState(Job.STATE_SCHEDULED);
	            addJob(job, false);
            }
            // Rescheduling once at the end avoids re-sorting after every loaded job.
            rescheduleAll();

        } catch (ActiveRecordException e) {
            LOGGER.warning(e.getMessage());
        } finally {
        	// Ends the transaction even when loading fails.
        	Transaction.end();
        }
    }


    /*
     *  listens for job prereq changes so that it can be executed.
     * 
     */
	public synchronized void changed(int prereq, boolean value) {
		LOGGER.log("prereq changed: " + prereq + " " + value);
		ArrayList<Job> tempJobList = new ArrayList<Job>();
		// Locks the scheduler and then missingPrereqJobs while it adds jobs back into the jobs
		// list.
		synchronized (missingPrereqJobs) {
			PrereqManager manager = prereqManager;
			for (Job job : missingPrereqJobs) {
				if ( manager.arePrereqsMet( job.getPrereqs() ) ) {
					this.jobs.add(job);
					tempJobList.add(job);
				}
			}
			for(Job job : tempJobList) {
				missingPrereqJobs.remove(job);
			}
		}
		rescheduleAll();
	}

	
	public synchronized boolean shouldSuspend() {
		List<Job> runningJobs = this.getCurrentlyExecutingJobs();;
		for (Job job : runningJobs) {
			if (job.getPriority() >= MIN_CANCEL_SUSPEND_PRIORITY) {
				return false;
			}
        }
		return true;
	}

	public long getNextWakeupTime()	{
        // Reads the jobs list without locking; the list is sorted by next execution time, so the
        // first job that qualifies is the earliest.
        for (Job job : jobs) {
        	if (job.getPriority() >= MIN_WAKEUP_PRIORITY) {
        		Date nextExecTime = job.getNextExecutionTime();
        		if (null != nextExecTime)
        			return nextExecTime.getTime();
            }
        }
		return -1L;
	}
}
