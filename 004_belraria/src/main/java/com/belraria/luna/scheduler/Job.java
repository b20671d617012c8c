/*
 * Holds a persisted scheduled call to a service URI with an argument string, and works out when
 * that call should next run. The next run is start time plus executionCount times repeatInterval,
 * cut off by an optional end time, and it is cached in nextExecutionTime, where 0 means no further
 * run. The constructors and jobExecuted refresh that cache through calcNextExecutionTime, which
 * handleMigration also uses to fill the column for rows stored before it existed. shouldExecuteNow
 * decides whether a run falls due inside a tolerance window, and for repeating jobs that fell
 * behind it moves the count forward and saves the record.
 */
package com.belraria.luna.scheduler;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Annotation;
import com.belraria.oasis.activerecord.Attribute;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Column;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Migration;
import com.belraria.oasis.activerecord.Table;
import com.belraria.oasis.util.DebugLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Job extends ActiveRecordBase implements Comparable<Job>, Annotation.Backup {

	static final long serialVersionUID = 8L;

	public static final int REPEAT_INDEFINITELY = -1;

	private int jobId;
	private String key;
	private int prereqs = 0;
	private static final DebugLogger LOGGER = new DebugLogger("com.belraria.luna.service.scheduler");
	
	/**
	 * Times are epoch milliseconds; an endTime of 0 means no end, and a repeatInterval of 0 makes
	 * a one-shot job.
	 */
	private long startTime = 0;
	private long endTime = 0;
	private long repeatInterval = 0;
	private long executionCount = 0;
	private long nextExecutionTime = 0;
	
	/**
	 * When true, shouldExecuteNow reports an overdue job as due at once, even if rescheduling left
	 * it with no next run.
	 */
	private boolean misfireExecuteNow = false;

	private long dataID=0;
	private String uri;
	private String args;
	
	static Annotation._Sync _sync_backupID;
	private long backupID;

	public Job() {
		super();
		// Only this constructor seeds backupID; the others leave it at 0 until setBackupID is
		// called.
		backupID = System.nanoTime();
	}
	
	public Job(String serviceURI, String args) {
		super();
		this.uri = serviceURI;
		this.args = args;
		// With no end and a zero interval the next run equals the start, so this job is due now
		// and runs once: after jobExecuted the count of 1 marks it complete.
		this.startTime = getCurrentTime();
		updateNextExecutionTime();
	}
	
	public Job(String uri, String args, Date end, long rI) {
		this.uri = uri;
		this.args = args;
		startTime = getCurrentTime();
		
		if(end != null) {
			endTime = end.getTime();
		} else {
			endTime = 0;
		}
		
		repeatInterval = rI;
		updateNextExecutionTime();
	}

	public Job(String uri, String args, Date start) {
		this.uri = uri;
		this.args = args;

		if(start != null) {
			this.startTime = start.getTime();
		}
		else {
			this.startTime = getCurrentTime();
		}
		
		updateNextExecutionTime();
	}
	
	public Job(String uri, String args, Date start, Date end, long rI){
		this.uri = uri;
		this.args = args;

		if(start != null) {
			this.startTime = start.getTime();
		}
		else {
			this.startTime = getCurrentTime();
		}
		
		if(end != null) {
			endTime = end.getTime();
		} else {
			endTime = 0;
		}
		
		repeatInterval = rI;
		
		updateNextExecutionTime();
	}

	/**
	 * Each step runs only when the stored version is below its threshold, so a database several
	 * versions behind goes through both steps in order.
	 */
	public static void handleMigration(Migration<Job> migration) throws ActiveRecordException {
		long oldVersion = migration.getOldVersion();
				
		// In versions < 7. We will fill in nextExecutionTime column and eliminate the need for dynamically calculating nextExecutionTime
		if (oldVersion < 7) {
			String tableName = ActiveRecord.tableName(Job.class);

			if (!Attribute.columnExists(migration, "nextExecutionTime")) {

				// We are going to execute some sql directly in order to get the values we need for the columns we're interested in.
				// We add the nextExecutionTime column to the table.
				// For each row in the table, we get the values from the columns needed to calculate nextExecutionTime and populate nextExeutionTime.
				Batch b = Batch.create();
				// The column is added, and its batch executed, before the rows are read, so the
				// UPDATEs below target a column that exists.
				b.sqlWrite("ALTER TABLE " + tableName + " ADD COLUMN nextExecutionTime INTEGER", new Object[0]);
				b.execute();

				Database database = migration.getDatabase();
				Column colId = Column.create("id", long.class);
				Column colStart = Column.create("startTime", long.class);
				Column colEnd = Column.create("endTime", long.class);
				Column colExecCount = Column.create("executionCount", long.class);
				Column colRepeatInterval = Column.create("repeatInterval", long.class);
				List<Column> cols = new ArrayList<Column>();
				cols.add(colId);
				cols.add(colStart);
				cols.add(colEnd);
				cols.add(colExecCount);
				cols.add(colRepeatInterval);


				// Each row is a list of named attributes matched by name below; a column that is
				// absent leaves its value at 0.
				List<List<Attribute>> results = Table.sqlReadAll(database, cols, "SELECT id, startTime, endTime, executionCount, repeatInterval FROM " + tableName, new Object[0] );
				Batch batch = Batch.create();
				
				for( List<Attribute> result : results ) {
					
					long idFromDB = 0;
					long startTimeFromDB = 0;
					long endTimeFromDB = 0;
					long execCountFromDB = 0;
					long repeatIntervalFromDB = 0;
					for( Attribute attribute : result) {
						if (attribute.getName().equals("id")) {
							idFromDB = (Long) attribute.getValue();
						} else if (attribute.getName().equals("startTime")) {
							startTimeFromDB = (Long) attribute.getValue();
						} else if (attribute.getName().equals("endTime")) {
							endTimeFromDB = (Long) attribute.getValue();
						} else if (attribute.getName().equals("executionCount")) {
							execCountFromDB = (Long) attribute.getValue();
						} else if (attribute.getName().equals("repeatInterval")) {
							repeatIntervalFromDB = (Long) attribute.getValue();
						}
					}
					// This applies the live rule, including the current clock, so rows already
					// past their end and one-shot rows that have run get 0.
					long nextExecTime = calcNextExecutionTime(startTimeFromDB, endTimeFromDB, execCountFromDB, repeatIntervalFromDB);
					batch.sqlWrite( "UPDATE " + tableName + " SET nextExecutionTime = ? WHERE id = ?", new Object[] {nextExecTime, idFromDB });
				}
				batch.execute();
			}
		}
		
		// In versions < 8, delete update service tasks.
		if (oldVersion < 8) {
			String tableName = ActiveRecord.tableName(Job.class);
			Batch b = Batch.create();

			
			//delete legacy tasks having to do with checking for updates
			b.sqlWrite("DELETE FROM " + tableName + " WHERE uri LIKE ?", new Object[] {"luna://com.belraria.update/%"});
			
			// delete all TaskCheck tasks except the last one
				
			Database database = migration.getDatabase();
			Column colId = Column.create("id", long.class);
			List<Column> cols = new ArrayList<Column>();
			cols.add(colId);

			// This read happens before batch b executes, so the DELETE queued above has not yet
			// been applied.
			List<List<Attribute>> results = Table.sqlReadAll(database, cols, "SELECT id FROM " + tableName + " WHERE uri LIKE ?", new Object[] {"palm://com.belraria.update/TaskCheck%"} );
						
			// Every matching row except the last one returned is queued for deletion; with zero or
			// one match, size()-1 is at most 0 and the loop does not run.
			for(int i=0; i<results.size()-1;i++) {			
				
				
				List<Attribute> result = results.get(i);
				long idFromDB = 0;
				for( Attribute attribute : result) {
					if (attribute.getName().equals("id")) {
						idFromDB = (Long) attribute.getValue();
						break;
					}
				}
				
				
				b.sqlWrite("DELETE FROM "+tableName+" WHERE id = ?", new Object[]{idFromDB});
							
			}
			
			b.execute();
			
			
		}
		

		
	}
	

	public void setMisfirePolicy(boolean executeNow) {
			misfireExecuteNow = executeNow;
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

	/**
	 * Equality follows the base record, consistent with hashCode; ordering by next execution
	 * time is left to compareTo.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Job) {
			return super.equals(obj);
		} 
		return false;
	}
	
	@Override
	public int hashCode() {
		return super.hashCode();
	}
	
	public Date getNextExecutionTime() {
		if( nextExecutionTime == 0 ) {
			return null;
		} else {
			return new Date(nextExecutionTime);
		}
	}
	
	public void updateNextExecutionTime() {
		nextExecutionTime = calcNextExecutionTime(startTime, endTime, executionCount, repeatInterval);
	}
	
	/**
	 * Returns 0 when no run remains. Example: start 1000, count 2, interval 500 gives 1000 + 2 ×
	 * 500 = 2000; an endTime of 2000 or less turns that into 0, because reaching the end exactly
	 * counts as past it.
	 */
	public static long calcNextExecutionTime(long startTime, long endTime, long executionCount, long repeatInterval) {
		long nextExecutionTime = 0;
		Date nextExecTime = null;
		
		// isComplete reads the current clock, so the same inputs can change from a time to 0 once
		// the end time passes.
		if( isComplete(endTime, executionCount, repeatInterval) ) {
			return 0;
		}
		
		nextExecTime = new Date(startTime + (executionCount * repeatInterval));
		nextExecutionTime = nextExecTime.getTime();
		
		if((endTime != 0) && 
				((endTime < nextExecTime.getTime()) || (endTime == nextExecTime.getTime()))) {
			nextExecutionTime = 0;
		}
		
		return nextExecutionTime;
	}
	
	/**
	 * Times within timeAccuracy milliseconds either side of now count as on time. Example: with
	 * accuracy 100 and now 5000, a next time of 5100 or 4950 is due, while 4800 is a misfire.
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
			if( repeatInterval != 0 ) {
				// Missed slots are skipped rather than replayed: the job jumps to its first slot
				// after now.
				nextExecTime = fixupExecutionCount(currTime);
			}
		
			if( misfireExecuteNow ) {
				return true;
			} 
			
			if( nextExecTime == null ) {
				// no further execution is scheduled.
				return false;
			}
		}
		
		// A one-shot job that misfired with misfireExecuteNow false keeps its past time and so
		// also passes here.
		if( nextExecTime.before(execCutoffTime) || nextExecTime.equals(execCutoffTime) ) {
			// nextExecTime is before the cutoff time.
			return true;
		}
		
		return false;
	}

	private Date fixupExecutionCount(long currTime) {		
		if( repeatInterval != 0 ) {
			// With start 0, interval 1000 and currTime 3500 the count becomes 3500/1000 + 1 = 4,
			// so the next run is 4000, the first slot after currTime.
			executionCount = (currTime - startTime)/(repeatInterval) + 1;
			updateNextExecutionTime();
			try {
				// A failed save is only logged; the in-memory count and next time keep the new
				// values.
				save();
			} catch (ActiveRecordException e) {
				LOGGER.warning(e.getMessage());
			}
		}
		return getNextExecutionTime();
	}

	private long getCurrentTime() {
		return System.currentTimeMillis();
	}
	
	/*
	 * 
	 * Getters and Setters
	 * 
	 */

	long getStartTime() {
		return startTime;
	}

	void setStartTime(long start) {
		startTime = start;
	}
	
	long getEndTime() {
		return endTime;
	}

	long getRepeatInterval() {
		return repeatInterval;
	}
	
	public int getPrereqs() {
		return prereqs;
	}

	/**
	 * Stored as the int from Prereq.calculateInt, which arePrereqsMet later hands back to Prereq
	 * with the current status.
	 */
	public void setPrereqs(JSONArray json) {
		prereqs = Prereq.calculateInt(json);
	}
	
	public boolean isComplete() {
		return isComplete(endTime, executionCount, repeatInterval);
	}

	/**
	 * A repeating job with endTime 0 never completes here; only a one-shot that has run or a
	 * passed nonzero end time does.
	 */
	public static boolean isComplete(long endTime, long executionCount, long repeatInterval) {
		
		if((executionCount > 0) && (repeatInterval == 0)) {
			// executes once and repeat interval is 0 (completed)
			return true;
		}
		Date now = new Date();
		if(endTime > 0 && endTime < now.getTime()){
			// end time exceeded current time (completed)
			return true;
		}
		return false;
	}
	
	public String getServiceURI() {
		return uri;
	}

	public void setServiceURI(String serviceURI) {
		this.uri = serviceURI;
	}
	
	/**
	 * Raising the count is what moves the next time forward one interval, or ends a one-shot job.
	 */
	protected void jobExecuted() {
		executionCount++;
		updateNextExecutionTime();
	}
	
	/**
	 * A jobId of 0 falls back to the record id.
	 */
	public long getJobId() {
		if( jobId == 0 ) {
			return getId();
		}
		return jobId;
	}

	public void setJobId(int jobId) {
		this.jobId = jobId;
	}

	public boolean arePrereqsMet(int currentPrereqStatus) {
		return Prereq.arePrereqsMet(this.prereqs, currentPrereqStatus);
	}

	public String getArgs() {
		return args;
	}
	
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
	
	/**
	 * args goes in without quotes, so it must already hold JSON text for the result to parse; an
	 * endTime of 0 prints as the epoch instant, not as an empty field.
	 */
	public String toJSONString() {
		String json = "{";
		
		json += "\"taskId\":" + this.getJobId() + ", ";
		json += "\"key\":\"" + this.getKey() + "\", ";
		json += "\"uri\":\"" + this.getServiceURI() + "\", ";
		json += "\"arguments\":" + this.getArgs() + ", ";
		json += "\"start\":\"" + formatDate(new Date(startTime)) + "\", ";
		json += "\"end\":\"" + formatDate(new Date(endTime)) + "\", ";
		// A job with no next run gets an empty next field.
		json += "\"next\":\"" + (this.getNextExecutionTime() == null ? "" : formatDate(this.getNextExecutionTime())) + "\"";
		
		json += "}";
		return json;
	}
	
	private String formatDate(Date date) {
		// A formatter is built per call, so no SimpleDateFormat instance (not thread-safe) is
		// shared; output uses the JVM default time zone with US day and month names.
		SimpleDateFormat format = new SimpleDateFormat( "EEE', 'dd' 'MMM' 'yyyy' 'HH:mm:ss' 'z", Locale.US);
		return format.format(date);
	}

	public long getBackupID() {
		return backupID;
	}
	
	public void setBackupID(long backupId) {
		this.backupID = backupId;
	}
	
	/**
	 * A null object is ignored; nextExecutionTime is not recomputed after the fields are copied.
	 */
	public void setFromJSONObject( JSONObject jsonObject ) throws ActiveRecordException {
		if( jsonObject != null ) {
			ActiveRecord.setFromJSONObjectUsingReflection(this, jsonObject);
		}
	}
}
