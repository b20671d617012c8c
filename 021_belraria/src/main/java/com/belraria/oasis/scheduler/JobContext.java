/*
 * Runs one execution of a job on a pool thread, handing the task its scheduler, job, misfire flag
 * and result slot. run first asks the job to begin. If the job allows it, run executes the task
 * and passes any caught exception to endExecution. It then resubmits the job if the job asked to
 * execute on completion.
 */
package com.belraria.oasis.scheduler;

import com.belraria.oasis.util.DebugLogger;

import java.util.logging.Level;

public class JobContext implements Runnable{
    private Scheduler scheduler;
    private Job job;
    private Object result;
    private boolean misfired = false;

    protected JobContext(Scheduler s, Job j) {
        super();
        this.scheduler = s;
        this.job = j;
        // state 4 marks a misfired job
        this.misfired = j.getState() == Job.STATE_MISFIRE;
    }

    public Scheduler getScheduler() {
        return this.scheduler;
    }

    public Job getJob() {
        return this.job;
    }

    public void setTaskResult(Object r) {
        this.result = r;
    }

    public Object getTaskResult() {
        return result;
    }

    public boolean isRecoveringFromMisfire() {
        return misfired;
    }

    public void run() {
        // The job decides whether this execution goes ahead; when it refuses, no task runs and
        // nothing is resubmitted.
        boolean doRun = job.beginExecution(this);
        if (doRun) {
            Exception exception = null;
            try {
            	SchedulerTask task = job.getTask();
            	if(task != null){
            		task.execute(this);
            	}
            }
            catch (Exception e) {
                exception = e;
	            DebugLogger.global.log(Level.WARNING,"Exception caught while running scheduled task:",e);
            }
            // Reached after success or a caught Exception, with null meaning success.
            job.endExecution(this, exception);
            if (job.requiresExecuteOnCompletion()) {
                scheduler.reSubmitJob(job);
            }
        }
    }
}
