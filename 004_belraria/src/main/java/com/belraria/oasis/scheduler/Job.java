/*
 * Models a schedulable job whose next run is computed on demand from its start time, execution
 * count, repeat interval, repeat count and optional end time. Within one run, setPendingExecution
 * advances the count and flags the final run, beginExecution marks it running, and endExecution
 * uses the flag to choose STATE_COMPLETED or STATE_SCHEDULED. State, count and the
 * execute-on-completion counter are guarded by stateLock. The task is held either as an object or
 * as class names, and extra data lives in a separate record linked by dataID.
 */
package com.belraria.oasis.scheduler;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.util.DebugLogger;

import java.util.Date;
import java.util.logging.Level;

public class Job extends ActiveRecordBase implements Comparable<Job> {

	static final long serialVersionUID = 4L;

	public static final int REPEAT_INDEFINITELY = -1;

	/**
	 * These codes are written by the execution methods and turned into text for logs by
	 * stateToString.
	 */
	public static final int STATE_UNKNOWN = 0;
	public static final int STATE_SCHEDULED = 1;
	public static final int STATE_PENDING = 2;
	public static final int STATE_RUNNING = 3;
	public static final int STATE_MISFIRE = 4;
	public static final int STATE_COMPLETED = 5;
	public static final int STATE_REMOVED = 6;

	/**
	 * Numeric levels with matching string names; priority starts at PRIORITY_NORMAL.
	 */
	public static final int PRIORITY_SYSTEM_CRITICAL = 10;	
	public static final int PRIORITY_HIGHEST = 9;
	public static final int PRIORITY_ABOVE_NORMAL = 6;
	public static final int PRIORITY_NORMAL = 5;
	public static final int PRIORITY_BELOW_NORMAL = 4;
	public static final int PRIORITY_LOWEST = 1;
	
	public static final String PRIORITY_SYSTEM_CRITICAL_STR = "system_critical";	
	public static final String PRIORITY_HIGHEST_STR = "highest";
	public static final String PRIORITY_ABOVE_NORMAL_STR = "above_normal";
	public static final String PRIORITY_NORMAL_STR = "normal";
	public static final String PRIORITY_BELOW_NORMAL_STR = "below_normal";
	public static final String PRIORITY_LOWEST_STR = "lowest";
	
	private int prereqs = 0;
	private static final DebugLogger LOGGER = new DebugLogger("com.belraria.oasis.service.scheduler");
	
	private int jobId;
	
	private boolean allowConcurrent = false;
	private int priority = PRIORITY_NORMAL;
	private long startTime = 0;
	private long endTime = 0;
	/**
	 * Counts runs after the first, so 0 means one run and 2 means three; REPEAT_INDEFINITELY
	 * removes the limit.
	 */
	private long repeatCount = 0;
	private long repeatInterval = 0;
	private String taskInterfaceName = null;
	private String taskImplementationName = null;
	private long executionCount = 0; 
	
	private int state = STATE_UNKNOWN;
	// Specifies whether the Job will be executed immediately if it has misfired. 
	private boolean misfireExecuteNow = true;
	// Specifies whether the Job will be re-calculate the repeat count if it has misfired. 
	private boolean misfireUseExistingRepeatCount = true;

	/**
	 * Set by setPendingExecution when no run remains, and read by endExecution to pick the final
	 * state.
	 */
	private boolean lastExecution = false;
	/**
	 * Extra runs requested through executeOnCompletion; each pending execution uses one up.
	 */
	private int executeOnCompletion = 0;
	
	// ID of the record holding this job's data
	private long dataID=0;
	
	/**
	 * Transient, so after deserialisation only the stored class names remain for getTask to
	 * resolve.
	 */
	private transient Class taskInterface = null;
	@edu.umd.cs.findbugs.annotations.SuppressWarnings("Se")
	private transient SchedulerTask schedulerTask = null;
	@edu.umd.cs.findbugs.annotations.SuppressWarnings("Se")
	private final transient Object stateLock = new Object();

	public static final int NORMAL_JOB = 0;
	public static final int SOFT_RESET_JOB = 1;
	protected static final int HARD_RESET_JOB = 2;
	
	private int jobType = NORMAL_JOB;
	public int getJobType() {
		return jobType;
	}
	public void setJobType(int type) {
		this.jobType = type;
	}

	public Job(){
		super();
		startTime = getCurrentTime();
	}
	
	public Job(Date end, long rC, long rI){
		startTime = getCurrentTime();
		
		if(end != null) {
			endTime = end.getTime();
		} else {
			endTime = 0;
		}
		
		repeatCount = rC;
		repeatInterval = rI;
	}
	
	/**
	 * Unlike the no-argument constructor, a null start here becomes 0 rather than the current
	 * time.
	 */
	public Job(Date start){
		if(start != null) {
			startTime = start.getTime();
		} else {
			startTime = 0;
		}
	}
	
	public Job(Date start, Date end, long rC, long rI){
		if(start != null) {
			startTime = start.getTime();
		} else {
			startTime = 0;
		}
		
		if(end != null) {
			endTime = end.getTime();
		} else {
			endTime = 0;
		}
		
		repeatCount = rC;
		repeatInterval = rI;
	}
	
	public int getJobId() {
		return jobId;
	}
	
	/**
	 * This should not be called by client applications. 
	 */
	void setJobId(int id) {
		jobId = id;
	}

	public boolean allowConcurrent() {
		return allowConcurrent;
	}

	public void setAllowConcurrent(boolean allow) {
		allowConcurrent = allow;
	}
	
	protected int getPriority() {
		return priority;
	}

	protected void setPriority(int pr) {
		priority = pr;
	}

	/**
	 * This method defines how the Job should deal with being started later than expected.
	 * A repeating Job that has started later than expected, will catch up on missed repeats 
	 * by default. The repeatCount can be subtracted by the number of missed repeats by passing
	 * 'false' in the useExistingRepeatCount parameter. 
	 * The default is to execute immediately if the Job has misfired.
	 * @param executeNow
	 * @param useExistingRepeatCount
	 */
	public void setMisfirePolicy(boolean executeNow,
			boolean useExistingRepeatCount) {
			misfireExecuteNow = executeNow;
			misfireUseExistingRepeatCount = useExistingRepeatCount;
	}

	public void setSystemStatusPrerequisites(int sysStatus) {
		
	}

	
	/**
	 * A new record is saved first so it has an id to link; null clears the link.
	 */
	void setJobData(ActiveRecordBase arObject) throws ActiveRecordException {
		if(arObject == null) {
			dataID=0;
			return;
		}
		
		if(arObject.isNewRecord())
			arObject.save();
		
		dataID = arObject.getId();
	}
	
	/**
	 * Returns null when no data is linked or the lookup fails; failures are only logged.
	 */
	public ActiveRecordBase getJobData(Class<? extends ActiveRecordBase> arClass) {
		if(dataID > 0) {
			try {
				return ActiveRecord.findById(arClass, dataID);
			} catch (ActiveRecordException e) {
				LOGGER.log(Level.WARNING, "", e);
				return null;
			}
		}
		return null;
	}

	/**
	 * Orders jobs by next execution time; jobs without one come first.
	 */
	public int compareTo(Job ordering) {
		Date thisNextExecTime = getNextExecutionTime();
		Date arg0NextExecTime = ordering.getNextExecutionTime();
			
		if( thisNextExecTime == null ) {
			if( arg0NextExecTime == null ) {
				return 0;
			} else {
				return -1;
			}
		}
		
		if( arg0NextExecTime == null ) {
			return 1;
		}
		
		return thisNextExecTime.compareTo(arg0NextExecTime);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Job)) {
			return false;
		}
		return super.equals(obj);
	}
	
	@Override
	public int hashCode() {
		return super.hashCode();
	}
	
	/**
	 * Example: start 10000, count 3, interval 2000 gives 16000; an endTime of 16000 or less yields
	 * null, as reaching the end exactly counts as past it. isComplete is checked first, before the
	 * lock is taken.
	 */
	public Date getNextExecutionTime() {
		Date nextExecTime = null;
		
		if( isComplete() ) {
			return null;
		}

		synchronized(stateLock) {
			nextExecTime = new Date(startTime + (executionCount * repeatInterval));
			
			if((endTime != 0) && 
					((endTime < nextExecTime.getTime()) || (endTime == nextExecTime.getTime()))) {
				return null;
			}
			
			return nextExecTime;
		}
	}

	/**
	 * Due means the next time is no later than now plus timeAccuracy; a time more than
	 * timeAccuracy before now is a misfire, which also sets STATE_MISFIRE.
	 */
	protected boolean shouldExecuteNow(long timeAccuracy) {
		Date nextExecTime = getNextExecutionTime();
		if( nextExecTime == null ) {
			return false;
		}
		Long currTime = System.currentTimeMillis();
		Date misfireTime = new Date(currTime - timeAccuracy);
		Date execCutoffTime = new Date(currTime + timeAccuracy);

		if( nextExecTime.before(misfireTime) ) {
			// nextExecTime is in the past. This is a misfire.
			setState(STATE_MISFIRE);

			// Unless the repeat count is recalculated, the count is left as is and missed slots
			// are replayed, one per call that returns true.
			if( repeatCount != 0 && !misfireUseExistingRepeatCount ) {
				nextExecTime = fixupExecutionCount(currTime);
			}
		
			if( misfireExecuteNow ) {
				// if executionCount was adjusted, the repeatCount may not have been reached.
				return true;
			} 
			
			if( repeatCount == 0 ) {
				// no repeating. Don't execute.
				return false;
			}

			if( nextExecTime == null ) {
				// we have exceeded the repeatCount. 
				return false;
			}
		}
		
		// An adjusted time can still lie in the past, since fixupExecutionCount rounds down, so it
		// passes this test too.
		if( nextExecTime.before(execCutoffTime) || nextExecTime.equals(execCutoffTime) ) {
			// nextExecTime is before the cutoff time.
			return true;
		}
		
		return false;
	}

	private Date fixupExecutionCount(long currTime) {
		synchronized(stateLock) {
			long start = startTime;
			
			if( repeatInterval != 0 ) {
				// Rounds down to the slot at or before currTime: start 0, interval 1000 and
				// currTime 3500 give count 3 and next time 3000, so the job stays due. A count
				// above repeatCount completes the job and null is returned. Nothing is saved here.
				executionCount = (currTime - start)/(repeatInterval);
			}
		}
		return getNextExecutionTime();
	}
	
	/**
	 * A set task object is returned as is; otherwise the interface class is resolved from its
	 * stored name, and a missing class is only logged.
	 */
	public SchedulerTask getTask() {
		if( schedulerTask != null ) {
			return schedulerTask;
		}
		
		if( taskInterface == null ) {
			if( taskInterfaceName != null ) {
				try {
					taskInterface = Class.forName(taskInterfaceName);
				} catch (ClassNotFoundException e) {
					LOGGER.warning("Could not find class: " + taskInterfaceName);
				}
			} 
		}
		if( taskInterface != null && taskImplementationName != null ) {
		}
		
		return null;
	}

	/**
	 * Setting a class clears any task object, and setting an object clears the class fields, so
	 * only one form is held at a time.
	 */
	protected void setTask(Class taskI) {
		taskInterfaceName = taskI.getName();
		taskInterface = taskI;
		schedulerTask = null;
		setState(STATE_SCHEDULED);
	}

	protected void setImplementation(String taskImplementation) {
		taskImplementationName = taskImplementation;
		schedulerTask = null;
	}

	protected void setTask(SchedulerTask sTask) {
		schedulerTask = sTask;
		taskInterfaceName = null;
		taskInterface = null;
		setState(STATE_SCHEDULED);
	}
	
	private long getCurrentTime() {
		return System.currentTimeMillis();
	}
	
	
	/*
	 * 
	 * Getters and Setters
	 * 
	 */
	public int getState() {
		synchronized(stateLock) {
			return state;
		}
	}

	protected void setState(int st) {
		LOGGER.log("Job state changed: {1} - {0} - {2}", new Object[] { getJobId(), getTaskImplementationName(), stateToString(st)} );
		// setPendingExecution calls this while already holding stateLock; Java monitors are
		// reentrant, so the nested block does not deadlock.
		synchronized(stateLock) {
			state = st;
		}
	}
	
	/**
	 * The run is counted when it is handed off, not when it ends, so getNextExecutionTime already
	 * gives the following slot; null means this was the final run.
	 */
	protected void setPendingExecution() {
		synchronized(stateLock) {
			setState(STATE_PENDING);
			executionCount++;
			if( executeOnCompletion > 0 ) { executeOnCompletion--; }
			
			if( this.getNextExecutionTime() == null ) {
				this.lastExecution = true;
			}
		}
	}

	protected boolean beginExecution(JobContext context) {
		setState(STATE_RUNNING);
		return true;
	}
	
	protected void endExecution(JobContext context, Exception runEx) {
		if( lastExecution ) {
			setState(STATE_COMPLETED);
		} else {
			setState(STATE_SCHEDULED);
		}
	}
	
	private String stateToString(int st) {
		// Codes outside the list log as STATE_???.
		String result = "STATE_???";
		
		switch(st) {
			case STATE_UNKNOWN:	result = "STATE_UNKNOWN"; break;
			case STATE_SCHEDULED:	result = "STATE_SCHEDULED"; break;
			case STATE_PENDING:	result = "STATE_PENDING"; break;
			case STATE_RUNNING:	result = "STATE_RUNNING"; break;
			case STATE_MISFIRE:	result = "STATE_MISFIRE"; break;
			case STATE_COMPLETED:	result = "STATE_COMPLETED"; break;
			case STATE_REMOVED:	result = "STATE_REMOVED"; break;
		}
		
		return result;
	}

	protected boolean requiresExecuteOnCompletion() {
		synchronized(stateLock) {
			return ((executeOnCompletion > 0) ? true : false);
		}
	}
	
	protected void executeOnCompletion() {
		synchronized(stateLock) {
			executeOnCompletion++;
		}
	}

	long getStartTime() {
		return startTime;
	}

	void setStartTime(long start) {
		startTime = start;
	}
	
	long getEndTime() {
		return endTime;
	}
	
	void setEndTime(long end) {
		endTime = end;
	}
	
	void setRepeatCount(long r) {
		// Negative counts other than REPEAT_INDEFINITELY are ignored, leaving the old value.
		if((r != REPEAT_INDEFINITELY) && (r < 0)) {
			return;
		}
		repeatCount = r;
	}
	
	long getRepeatCount() {
		return repeatCount;
	}

	long getRepeatInterval() {
		return repeatInterval;
	}

	void setRepeatInterval(long r) {
		// Negative intervals are ignored; with 0 every run falls at the start time, so only
		// repeatCount or endTime ends the job.
		if(r < 0) {
			return;
		}
		repeatInterval = r;
	}
	
	void setTaskInterfaceName(String tName){
		taskInterfaceName = tName;
	}
	
	String getTaskInterfaceName() {
		return taskInterfaceName;
	}
	
	String getTaskImplementationName() {
		return taskImplementationName;
	}

	void setTaskImplementationName(String tName) {
		taskImplementationName = tName;
	}
	
	public int getPrereqs() {
		return prereqs;
	}

	/**
	 * The listed codes are folded into one int by Prereq.calculateInt, which isSet tests against.
	 */
	public void setPrereqs(int... list) {
		prereqs = Prereq.calculateInt(list);
	}
	
	public boolean isSet(int p) {
		return Prereq.isSet(prereqs, p);
	}
	
	public boolean isComplete() {
		synchronized(stateLock) {
			// Example: with repeatCount 0 the job is complete after one run (1 > 0); with
			// REPEAT_INDEFINITELY only the end time can complete it.
			if((executionCount > repeatCount) && repeatCount != REPEAT_INDEFINITELY) {
				return true;
			}
			Date now = new Date();
			if(endTime > 0 && endTime < now.getTime()){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Both priority and prereqs are overwritten from the category.
	 */
	public void setCategory(Category c) {
		this.setPriority( c.getPriority() );
		this.prereqs = c.getPrereqs();
	}
	
	/**
	 * A count of 0 puts the next run back at the start time.
	 */
	protected void resetExecutionCount() {
		executionCount = 0;
	}
}
