/*
 * Runs a task-scheduler bus service that stores jobs (a target URI, an argument string, optional
 * start, end, repeat interval, key and prerequisites) as database records. It runs due jobs by
 * sending each job's arguments to its URI, and keeps one wakeup armed for the earliest eligible
 * job. Public handlers add or remove jobs and then call rescheduleAll. rescheduleAll books an RTC
 * alarm with the power service, plus a JVM Timer in hosted or property-enabled mode. When a wakeup
 * fires, a "run" message is posted to the /tasks category and handled by runJobs on the service
 * thread. System time-zone and locale subscriptions update the JVM defaults, and time changes
 * re-arm the wakeup.
 */
package com.belraria.luna.scheduler;

import bmsi.util.ZoneInfo;

import com.belraria.luna.LSException;
import com.belraria.luna.message.ErrorMessage;
import com.belraria.luna.message.Message;
import com.belraria.luna.message.SimpleMessage;
import com.belraria.luna.service.LunaServiceThread;
import com.belraria.luna.service.MessageReceipt;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.DatabaseNotification;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.boot.ConfigRoot;
import com.belraria.oasis.util.DebugLogger;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * The alarm state (timerTask, rtcAlarmIds, currentAlarmDate) is shared by createTimerTask,
 * cancelTimerTask and the /tasks callbacks, which keep it consistent between them.
 */
public class SchedulerService extends LunaServiceThread {
	protected static final DebugLogger LOGGER = DebugLogger.getLogger(SchedulerService.class.getName());

	protected static final String CATEGORY_INTERNAL_TASKS = "/tasks";

	/**
	 * Also used by addJob as the grace period before a one-shot job counts as overdue, and by
	 * getJobsToRun as the look-ahead window.
	 */
	private static final long DEFAULT_ACCURACY = 1000; // wait to execute jobs
														// up to this many
														// milliseconds early

	private Timer timer = new Timer();
	/**
	 * Non-null only while a JVM timer is armed, which happens only when useTimerTasks is set.
	 */
	private SchedulerTimerTask timerTask = null;

	/**
	 * Holds the ids of RTC alarms this service owns, both those returned by alarmAddCalendar and
	 * those found by the startup alarmQuery; cancelTimerTask asks the power service to remove each
	 * one and then empties the list.
	 */
	private ArrayList<Long> rtcAlarmIds = new ArrayList<Long>();
	/**
	 * Holds the date of the last alarm request, so that createTimerTask can skip re-arming for an
	 * unchanged date. Failure callbacks clear it, so the next reschedule sends a fresh request
	 * even for the same date.
	 */
	private Date currentAlarmDate = null;
	/**
	 * Set in init when hosted or when the useJavaTimer system property is "true"; adds a JVM Timer
	 * alongside the RTC alarm request.
	 */
	private boolean useTimerTasks = false;

	/**
	 * totalExecuted, totalWakeups and bootTimeNanos feed only getSchedulerStatus.
	 */
	private int totalExecuted = 0;
	private int totalWakeups = 0;
	private long bootTimeNanos = System.nanoTime();

	private PrereqListener prereqListener;

	private MessageReceipt subscribeMessage;
	private MessageReceipt systemServiceStatus;
	private MessageReceipt subscribelocaleChange;
	private SimpleMessage<DatabaseNotification> jobsObserverMessage = null;

	/**
	 * Runs on the Timer's own thread and does no job work there; it only posts a RunMessage, so
	 * runJobs executes on the service thread like every other handler.
	 */
	private class SchedulerTimerTask extends TimerTask {
		@Override
		public void run() {
			postMessage(new RunMessage());
		}
	}

	/**
	 * An internal message routed to TaskMethods.run; respond reports success without sending
	 * anything, because there is no remote caller to answer.
	 */
	private static class RunMessage extends SimpleMessage<JSONString> {
		@Override
		public String getCategory() {
			return CATEGORY_INTERNAL_TASKS;
		}

		@Override
		public String getMethod() {
			return "run";
		}

		@Override
		public boolean respond(Message<?> ignored) {
			return true;
		}
	}

	/**
	 * Registered under /tasks in init. Its method names are the targets of internal "run" messages
	 * and of the callback names passed to sendMessage with CATEGORY_INTERNAL_TASKS.
	 */
	@SuppressWarnings("unused")
	private class TaskMethods {
		void run(SimpleMessage<JSONString> message) {
			runJobs();
		}

		void taskCallback(ServiceMessage message) {
		}

		/**
		 * Handles the power service's reply to alarmAddCalendar. An errorCode logs a warning and
		 * clears currentAlarmDate. A reply without alarmId also clears it, so the next
		 * createTimerTask sends a new request instead of trusting the failed one. An unparseable
		 * payload returns with the state unchanged.
		 */
		void rtcAlarmAddCallback(ServiceMessage message) {
			JSONObject payload;
			try {
				payload = message.getJSONPayload();
				if (payload.has("errorCode")) {
					logger.warning("Error scheduling RTC alarm: " + payload.toString());
					currentAlarmDate = null;
				}
			} catch (JSONException e) {
				return;
			}
			if (payload.has("alarmId")) {
				long rtcAlarmId = payload.optInt("alarmId");
				rtcAlarmIds.add(rtcAlarmId);
			} else {
				currentAlarmDate = null;
			}
		}

		void rtcAlarmRemoveCallback(ServiceMessage message) {
		}

		/**
		 * Collects the ids of alarms already registered under this service's key, so that the next
		 * cancelTimerTask removes them too.
		 */
		void alarmQueryCallback(ServiceMessage msg) throws JSONException {
			JSONObject payload;
			try {
				payload = msg.getJSONPayload();
			} catch (JSONException e) {
				return;
			}
			JSONArray alarms = payload.optJSONArray("alarms");
			if (alarms != null) {
				for (int i = 0; i < alarms.length(); i++) {
					JSONObject alarm = alarms.getJSONObject(i);
					long alarmId = alarm.getLong("alarmId");
					rtcAlarmIds.add(alarmId);
				}
			}
		}
	}

	public SchedulerService() {
		super("com.belraria.taskScheduler");
	}

	/**
	 * "uri" and "arguments" are required, and a missing one answers invalidParameter with no job
	 * added. Absent start or end become null through getDateParam, and an absent repeatInterval
	 * becomes 0 through optInt. The reply carries the id that addJob set while saving. A job
	 * already due is then executed at once, before rescheduleAll, so the wakeup is computed from
	 * its advanced next time.
	 */
	public void scheduleTask(ServiceMessage message) throws LSException {
		JSONObject payload;
		String uri;
		String args;
		try {
			payload = message.getJSONPayload();
			uri = payload.getString("uri");
			args = payload.getString("arguments");
		} catch (JSONException e) {
			message.respond(ErrorMessage.invalidParameter);
			return;
		}
		Date start = getDateParam(payload.optJSONObject("start"));
		Date end = getDateParam(payload.optJSONObject("end"));
		int repeatInterval = payload.optInt("repeatInterval");
		Job job = new Job(uri, args, start, end, repeatInterval);

		String key = payload.optString("key");
		if (key != null && key.length() > 0) {
			job.setKey(key);
		}

		JSONArray prereqs = payload.optJSONArray("prereq");
		if (prereqs != null) {
			job.setPrereqs(prereqs);
		}

		JSONObject misfirePolicy = payload.optJSONObject("misfirePolicy");
		if (misfirePolicy != null) {
			job.setMisfirePolicy(misfirePolicy.optBoolean("executeNow"));
		}

		if (key != null && key.length() > 0) {
			// JSONObject.quote escapes the key, so a key that contains quotes still yields valid
			// JSON.
			message.respond("{\"returnValue\":true, \"taskId\":" + addJob(job).getJobId() + ", \"key\":" + JSONObject.quote(key) + "}");
		}
		else {
			message.respond("{\"returnValue\":true, \"taskId\":" + addJob(job).getJobId() + "}");
		}

		if (job.shouldExecuteNow(DEFAULT_ACCURACY)) {
			executeJob(job);
		}

		rescheduleAll();
	}

	/**
	 * Replaces a job by key. The payload is checked for key, uri and arguments before anything is
	 * changed. With exactly one match that job is removed, and scheduleTask then re-parses the
	 * same payload and adds the new job. With no match, or a failed lookup (null), the job is
	 * simply added. With several matches the reply is false and nothing changes.
	 */
	public void updateTask(ServiceMessage message) throws LSException {
		String key;

		try {
			JSONObject payload = message.getJSONPayload();
			key = payload.getString("key");
			payload.getString("uri");
			payload.getString("arguments");
		} catch (JSONException e) {
			message.respond(ErrorMessage.invalidParameter);
			return;
		}

		List<Job> tasks = getTasks(key);
		if (tasks != null) {
			if (tasks.size() == 1) {
				Job job = tasks.get(0);
				removeJob(job.getJobId());				
			}
			else if (tasks.size() > 1) {
				message.respond("{\"returnValue\":false}");
				logger.warning("Multiple jobs with the same key");
				return;
			}
		}

		scheduleTask(message);
		return;
	}

	/**
	 * "timeout" is in seconds; timeout 30 gives now + 30000 ms, and multiplying by 1000L does the
	 * arithmetic in long. Like scheduleTask, it runs the job at once if already due, then re-arms.
	 */
	@PublicMethod
	public void setTimeoutTask(ServiceMessage message) throws LSException {
		String uri;
		String args;
		int timeout;
		try {
			JSONObject payload = message.getJSONPayload();
			uri = payload.getString("uri");
			args = payload.getString("arguments");
			timeout = payload.getInt("timeout");
		} catch (JSONException e) {
			message.respond(ErrorMessage.invalidParameter);
			return;
		}
		Job job = new Job(uri, args, new Date(System.currentTimeMillis() + timeout * 1000L));
		message.respond("{\"returnValue\":true, \"taskId\":" + addJob(job).getJobId() + "}");
		if (job.shouldExecuteNow(DEFAULT_ACCURACY)) {
			executeJob(job);
		}
		rescheduleAll();
	}

	/**
	 * returnValue reflects removeJob, so it is false when no job matched taskId.
	 */
	@PublicMethod
	public void clearTimeoutTask(ServiceMessage message) throws LSException {
		long taskId;
		try {
			taskId = message.getJSONPayload().getLong("taskId");
		} catch (JSONException e) {
			message.respond(ErrorMessage.invalidParameter);
			return;
		}
		message.respond("{\"returnValue\":" + removeJob(taskId) + "}");
		rescheduleAll();
	}

	/**
	 * Looks up by taskId, falling back to "key" when taskId is missing or not a number. The key
	 * must match exactly one job: zero, several or a failed lookup answer false. Only when both
	 * fields fail to parse is the answer invalidParameter.
	 */
	public void removeTask(ServiceMessage message) throws LSException {
		long taskId;

		try {
			taskId = message.getJSONPayload().getLong("taskId");
		}
		catch (JSONException e) {
			try {
				String key = message.getJSONPayload().getString("key");
				List<Job> tasks = getTasks(key);
				if (tasks != null && tasks.size() == 1) {
					Job job = tasks.get(0);
					taskId = job.getJobId();
				}
				else {
					message.respond("{\"returnValue\":false}");
					return;
				}
			}
			catch (JSONException ee) {
				message.respond(ErrorMessage.invalidParameter);
				return;
			}			
		}

		message.respond("{\"returnValue\":" + removeJob(taskId) + "}");
		rescheduleAll();
	}

	/**
	 * Joins each matching job's toJSONString into one array. A key with no matches answers true
	 * with an empty list. A database failure (null) answers false, also with an empty list.
	 */
	public void getTasks(ServiceMessage message) throws LSException {
		String key;

		try {
			JSONObject payload = message.getJSONPayload();
			key = payload.getString("key");
		} catch (JSONException e) {
			message.respond(ErrorMessage.invalidParameter);
			return;
		}

		List<Job> tasks = getTasks(key);
		if (tasks == null) {
			message.respond("{\"returnValue\":false, \"tasks\":[]}");
			return;
		}

		String tasksJSON = "";

		for (Job task : tasks) {
			if (tasksJSON.length() > 0) {
				tasksJSON += ", ";
			}
			tasksJSON += task.toJSONString();
		}

		message.respond("{\"returnValue\":true, \"tasks\":[" + tasksJSON + "]}");
		return;
	}

	/**
	 * Entry point for the power service when an RTC alarm fires. It posts the same internal "run"
	 * message as RunMessage, so the jobs run later on the service thread.
	 */
	public void alarm(ServiceMessage message) {
		postMessage(new SimpleMessage<JSONString>() {
			public String getCategory() {
				return CATEGORY_INTERNAL_TASKS;
			}

			public String getMethod() {
				return "run";
			}

			@Override
			public boolean respond(Message<?> ignored) {
				return true;
			}
		});
	}

	/**
	 * Returns null when the query fails, and a possibly empty list otherwise; callers tell these
	 * two apart.
	 */
	private List<Job> getTasks(String key) {
		List<Job> tasks = null;
		SqlFind<Job> query = Sql.all(Job.class).where("(key = ?)", new Object[] { key });

		try {
			tasks = ActiveRecord.find(query);
		}
		catch (ActiveRecordException e) {
		}

		return tasks;
	}

	/**
	 * The order matters. /tasks must be registered before any sendMessage names a /tasks callback.
	 * prereqListener must exist before runJobs, since executeJob and getNextExecutionJob read it.
	 * Changes to Job records are routed to jobsTableChanged. runJobs both executes overdue jobs
	 * and arms the first wakeup.
	 */
	@Override
	protected void init() {
		super.init();

		if (ConfigRoot.isHosted() || System.getProperty("com.belraria.scheduler.useJavaTimer", "false").equals("true")) {
			useTimerTasks = true;
		}

		registerCategory(CATEGORY_INTERNAL_TASKS, new TaskMethods());

		prereqListener = new PrereqListener(this);

		jobsObserverMessage = new SimpleMessage<DatabaseNotification>();
		jobsObserverMessage.setCategory("/");
		jobsObserverMessage.setMethod("jobsTableChanged");

		ActiveRecord.addClassObserverForCustomEvents(Job.class, this, jobsObserverMessage);

		getExistingAlarms();

		runJobs();

		systemServiceStatus = sendMessage("luna://com.belraria.lunabus/signal/registerServerStatus","{\"serviceName\":\"com.belraria.systemservice\",\"subscribe\":\"true\"}","subscribeForSystemService");

	}

	protected void getExistingAlarms() {
		sendMessage("luna://com.belraria.power/time/alarmQuery",
				"{ \"serviceName\": \"com.belraria.taskScheduler\", \"key\": \"taskScheduler\" }", CATEGORY_INTERNAL_TASKS,
				"alarmQueryCallback");
	}

	/**
	 * Runs on every server-status update. Each time the system service reports connected, it
	 * subscribes to system time (timeChanged) and to the locale preference (localeChangeCallBack).
	 * getBoolean throws if "connected" is missing.
	 */
	public void subscribeForSystemService(ServiceMessage msg) throws JSONException {
		JSONObject payload = msg.getJSONPayload();
		if (payload.getBoolean("connected")) {
			subscribeMessage = sendMessage("luna://com.belraria.systemservice/time/getSystemTime","{\"subscribe\":true}", "timeChanged");
			subscribelocaleChange = sendMessage("luna://com.belraria.systemservice/getPreferences", "{\"subscribe\":true,\"keys\":[\"locale\"]}", "localeChangeCallBack");
		}
	}

	/**
	 * Only a non-null "locale" object is acted on. The JVM default is replaced only when it
	 * differs, but the database locale is refreshed whenever a locale arrives.
	 */
	public void localeChangeCallBack(ServiceMessage msg) throws JSONException, ActiveRecordException {

		JSONObject localeinfoJSON = msg.getJSONPayload();

		Locale oldLocale =  Locale.getDefault();

		if(!localeinfoJSON.isNull("locale"))  {
			JSONObject loc = localeinfoJSON.getJSONObject("locale");
			String language = loc.getString("languageCode");
			String country = loc.getString("countryCode");
		
			Locale newLocale = new Locale(language, country);
		
			if (!oldLocale.equals(newLocale)) {
				Locale.setDefault(newLocale);
			}
		
			Database.getDatabase().updateLocale();
		}
	}

	/**
	 * Error replies are ignored. Any exception in the zone logic is only printed, so the defaults
	 * keep their previous values and no reschedule happens.
	 */
	public void timeChanged(ServiceMessage msg) throws JSONException {
		JSONObject params = msg.getJSONPayload();
		if (params.has("errorCode")) {
			return;
		}

		try {
			if (logger.isInfoLoggable) {
				logger.info("*** SCHEDULER: time changed: " + msg.getJSONPayload().toString());
			}
			String id = params.getString("timezone");
			TimeZone currentZone = TimeZone.getTimeZone(id);

			Boolean needToReadZoneFile = false;
			Boolean setJoda = false;

			// The Java lookup gives raw offset 0 both for unknown ids and for real zero-offset
			// zones, so any such id other than Joda's UTC is checked again. For example,
			// "Europe/London" passes Joda, and its converted zone also has offset 0, so the zone
			// file is read. A file offset of 0 leaves the first Java zone in place.
			if (currentZone.getRawOffset() == 0 && !id.equals(DateTimeZone.UTC.getID())) {

				try {

					DateTimeZone longIdDateTimeZone = DateTimeZone.forID(id);
					DateTimeZone.setDefault(longIdDateTimeZone);

					TimeZone javaZoneFromJoda = longIdDateTimeZone.toTimeZone();

					if (logger.isInfoLoggable) {
						logger.info("##############Default JODA Time Zone " + longIdDateTimeZone.getID());
					}

					if (javaZoneFromJoda.getRawOffset() == 0) {
						needToReadZoneFile = true;
					} else {
						currentZone = javaZoneFromJoda;
					}
				} catch (IllegalArgumentException e) {
					logger.warning("*******illegal id exception thrown");
					needToReadZoneFile = true;
					setJoda = true;
				}

				// not able to retrieve timezone from Joda for the given id then read the
				// bmsi zone file to get the offset .
				if (needToReadZoneFile) {
					File zoneFile = new File(params.getString("timeZoneFile"));
					if (!zoneFile.exists()) {
						logger.warning("Can't find zone file: " + zoneFile.getAbsolutePath());
					} else {
						TimeZone newZone = new ZoneInfo(zoneFile);
						if (newZone.getRawOffset() != 0) {
							currentZone = newZone;
						}
					}
				}

			} else {
				// Java resolved the id to a non-zero offset, or the id is UTC itself, so Joda is
				// derived from the Java zone.
				setJoda = true;
			}

			TimeZone.setDefault(currentZone);
			if (logger.isInfoLoggable) {
				logger.info("*************************Default Java timezone: " + TimeZone.getDefault().getID());
			}

			if (setJoda) {

				// Update the default Joda timezone as well
				DateTimeZone.setDefault(DateTimeZone.forTimeZone(TimeZone.getDefault()));
				DateTimeZone defaultZone = DateTimeZone.getDefault();
				if (logger.isInfoLoggable) {
					logger.info("####################Default JODA timezone: " + defaultZone.getID());
				}
			}

			// Re-arms the wakeup for the earliest job now that the default zones have changed.
			rescheduleAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Accepts either {"date", optional "format"} parsed with a Locale.US SimpleDateFormat, or
	 * separate fields set on a GMT calendar. Fields that are absent keep the current time's
	 * values, including milliseconds, so {"hr":8,"min":0} gives today at 08:00 GMT with the
	 * current seconds. "month" follows Calendar and counts from 0. A parse failure or a null
	 * object yields null.
	 */
	private Date getDateParam(JSONObject json) {
		if (json != null) {
			if (json.has("date")) {
				SimpleDateFormat format;
				if (json.has("format")) {
					format = new SimpleDateFormat(json.optString("format"), Locale.US);
				} else {
					format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
				}
				try {
					return format.parse(json.optString("date"));
				} catch (ParseException e) {
					logger.warning(e.getMessage());
					return null;
				}
			} else {
				Calendar date = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				if (json.has("year")) {
					date.set(Calendar.YEAR, json.optInt("year"));
				}
				if (json.has("month")) {
					date.set(Calendar.MONTH, json.optInt("month"));
				}
				if (json.has("day")) {
					date.set(Calendar.DAY_OF_MONTH, json.optInt("day"));
				}
				if (json.has("hr")) {
					date.set(Calendar.HOUR_OF_DAY, json.optInt("hr"));
				}
				if (json.has("min")) {
					date.set(Calendar.MINUTE, json.optInt("min"));
				}
				if (json.has("sec")) {
					date.set(Calendar.SECOND, json.optInt("sec"));
				}
				return date.getTime();
			}
		}
		return null;
	}

	@Override
	protected boolean registerCategory(String category, Object object) {
		return super.registerCategory(category, object);
	}

	/**
	 * First purges completed jobs, then arms the wakeup for the earliest eligible job, or cancels
	 * every wakeup when none is found. The reason string sent to the power service names the job
	 * by key, else by URI, else by id.
	 */
	protected void rescheduleAll() {
		removeCompletedJobs();
		Job nextJob = getNextExecutionJob();
		if (nextJob != null) {
			String reason;
			if (nextJob.getKey() != null) {
				reason = "next job: key=" + nextJob.getKey();
			} else if (nextJob.getServiceURI() != null) {
				reason = "next job: uri=" + nextJob.getServiceURI();
			} else {
				reason = "next job: id=" + nextJob.getJobId();
			}
			createTimerTask(nextJob.getNextExecutionTime(), reason);
		} else {
			cancelTimerTask();
		}
	}

	/**
	 * Scans jobs ordered by nextExecutionTime in pages of 10 (offset 0, 10, 20, …) and returns the
	 * first one that has a time and whose prerequisites the current status meets. It stops on the
	 * first empty page. A database error returns null, which makes rescheduleAll cancel all
	 * wakeups.
	 */
	protected Job getNextExecutionJob() {
		SqlFind<Job> query = Sql.all(Job.class).orderBy("nextExecutionTime");
		List<Job> jobs;

		int offset = 0, limit = 10;
		do {
			try {
				jobs = ActiveRecord.find(query.limit(offset, limit));
			} catch (ActiveRecordException e) {
				return null;
			}
			for (Job job : jobs) {
				if (job.getNextExecutionTime() != null && job.arePrereqsMet(prereqListener.getCurrentPrereqStatus())) {
					return job;
				}
			}
			offset += limit;
		} while (jobs.size() > 0);

		return null;
	}

	/**
	 * A null job returns null; callers dereference the result through getJobId. The jobId is
	 * always reset to 0 before save, so a supplied id is never kept. A failed save is only logged
	 * and the unsaved job is still returned.
	 */
	protected Job addJob(Job job) {
		if (null == job) {
			return null;
		}

		// Compute the next execution time
		job.updateNextExecutionTime();

		// Non-repeating, overdue jobs start now
		if (job.getRepeatInterval() == 0) {
			// A one-shot job whose next time lies more than DEFAULT_ACCURACY in the past has its
			// start moved to now. One 5 s overdue is moved; one 0.5 s overdue is left alone.
			Date now = new Date();

			Date nextExec = job.getNextExecutionTime();
			if (nextExec != null) {
				if (nextExec.before(new Date(now.getTime() - DEFAULT_ACCURACY))) {
					job.setStartTime(now.getTime());
				}
			}
		}

		job.setJobId(0);
		try {
			job.save();
		} catch (ActiveRecordException e) {
			logger.warning(e.getMessage());
		}
		if (logger.isFineLoggable) {
			logger.fine("Adding job: " + job.getJobId());
		}
		return job;
	}

	protected boolean removeJob(long jobId) {
		return removeJob(getJobById(jobId));
	}

	/**
	 * Looks up the jobId column first. Unless exactly one row matches, it falls back to findById,
	 * which treats the number as the record id. A database error on the first query returns null.
	 */
	protected Job getJobById(long jobId) {
		SqlFind<Job> query = Sql.all(Job.class).where("jobId = ?", new Object[] { jobId });
		List<Job> jobs;
		try {
			jobs = ActiveRecord.find(query);
		} catch (ActiveRecordException e) {
			return null;
		}
		if (jobs.size() == 1) {
			return jobs.get(0);
		} else {
			try {
				return ActiveRecord.findById(Job.class, jobId);
			} catch (ActiveRecordException e) {
				return null;
			}
		}
	}

	/**
	 * Deletes by the record id from getId, not by jobId. It returns true whenever a job object was
	 * given, even when the delete itself fails and is only logged.
	 */
	protected boolean removeJob(Job job) {
		if (job != null) {
			if (logger.isFineLoggable) {
				logger.fine("Removing job: " + job.getJobId());
			}
			try {
				ActiveRecord.delete(Job.class, new Long[] { job.getId() });
			} catch (ActiveRecordException e) {
				logger.warning(e.getMessage());
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A stored nextExecutionTime of 0 marks a job with no further runs. A query failure skips the
	 * purge for this pass.
	 */
	private void removeCompletedJobs() {
		SqlFind<Job> query = Sql.all(Job.class).where("nextExecutionTime = ?", new Object[] { 0 });
		List<Job> jobs;

		try {
			jobs = ActiveRecord.find(query);
		} catch (ActiveRecordException e) {
			return;
		}

		for (Job job : jobs) {
			removeJob(job);
		}
	}

	/**
	 * Clears every wakeup: the JVM task, each RTC alarm in rtcAlarmIds, and currentAlarmDate. The
	 * next createTimerTask therefore always re-arms.
	 */
	protected void cancelTimerTask() {
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		for (long rtcAlarmId : rtcAlarmIds) {
			sendMessage("luna://com.belraria.power/time/alarmRemove", "{\"alarmId\":" + rtcAlarmId + "}",
					CATEGORY_INTERNAL_TASKS, "rtcAlarmRemoveCallback");
		}
		rtcAlarmIds.clear();
		currentAlarmDate = null;
	}

	/**
	 * A null date cancels every wakeup. A past date posts a run message at once and still arms an
	 * alarm for that date. An unchanged date is a no-op. Otherwise the old alarms are cancelled,
	 * and the date is sent split into UTC "MM-dd-yyyy" and "HH:mm:ss" strings.
	 */
	protected void createTimerTask(Date date, String reason) {
		if (null == date) {
			cancelTimerTask();
			return;
		}
		if (date.getTime() < System.currentTimeMillis()) {
			logger.warning("Running job queue now since the next task is in the past: " + date);
			postMessage(new RunMessage());
		}

		if (currentAlarmDate != null && date.equals(currentAlarmDate)) {
			if (logger.isFineLoggable) {
				logger.fine("Next RTC alarm already scheduled for " + date + "; not rescheduling");
			}
			return;
		}
		if (logger.isInfoLoggable) {
			logger.info("Rescheduling next RTC alarm for " + date);
		}
		cancelTimerTask();

		SimpleDateFormat dateformat = new SimpleDateFormat("MM-dd-yyyy");
		dateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String dateStr = dateformat.format(date);
		SimpleDateFormat timeformat = new SimpleDateFormat("HH:mm:ss");
		timeformat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String timeStr = timeformat.format(date);
		this.sendMessage("luna://com.belraria.power/time/alarmAddCalendar",
				"{\"key\":\"taskScheduler\", \"serviceName\":\"com.belraria.taskScheduler\", \"date\":\"" + dateStr
						+ "\", \"time\":\"" + timeStr + "\", \"reason\":" + JSONObject.quote(reason) + "}", CATEGORY_INTERNAL_TASKS,
				"rtcAlarmAddCallback");

		if (useTimerTasks) {
			timerTask = new SchedulerTimerTask();
			try {
				// Use the JVM timer to continue to support running on the
				// desktop.
				timer.schedule(timerTask, date);
			} catch (IllegalArgumentException e) {
				logger.warning("task time is negative");
			} catch (IllegalStateException e) {
				logger.severe("task was already scheduled or cancelled, timer was cancelled, or timer thread terminated:  " + e.getMessage());
				// A dead Timer cannot accept tasks, so it is replaced by a new one and the task is
				// scheduled again.
				timer = new Timer();
				timer.schedule(timerTask, date);
			}
		}
		// Recorded before the power service answers; rtcAlarmAddCallback clears it if the request
		// fails.
		currentAlarmDate = date;
	}

	/**
	 * Brackets the work with activityStart and activityEnd calls to the power service, using a
	 * fixed id and a 5000 ms duration. Due jobs are logged at warning level by key, URI or id,
	 * each is executed, and then the wakeup is re-armed. Both counters are updated after the
	 * reschedule.
	 */
	protected void runJobs() {
		sendMessage("palm://com.belraria.power/com/belraria/power/activityStart",
				"{\"id\": \"com.belraria.taskScheduler-1\", \"duration_ms\": 5000}", null);

		List<Job> jobs = getJobsToRun();

		if (jobs.size() > 0) {
			if (logger.isWarningLoggable) {
				StringBuilder sb = new StringBuilder(1024);
				for (Job job : jobs) {
					String desc;
					if (job.getKey() != null) {
						desc = job.getKey();
					} else if (job.getServiceURI() != null) {
						desc = job.getServiceURI();
					} else {
						desc = ("" + job.getJobId());
					}
					sb.append(" " + desc);
				}
				logger.warning("TaskScheduler jobs:" + sb.toString());
			}
			if (logger.isFineLoggable) {
				logger.fine("Start executing jobs");
			}
			for (Job job : jobs) {
				executeJob(job);
			}
			if (logger.isFineLoggable) {
				logger.fine("End executing jobs");
			}
		}
		rescheduleAll();
		totalExecuted += jobs.size();
		totalWakeups++;
		sendMessage("palm://com.belraria.power/com/belraria/power/activityEnd", "{\"id\": \"com.belraria.taskScheduler-1\"}", null);
	}

	/**
	 * The status value is not used; any prerequisite change triggers a full pass, so jobs that
	 * were held back can run and the wakeup can be recomputed.
	 */
	protected void updatePrereqStatus(int prereqStatus) {
		runJobs();
	}

	/**
	 * The SQL selects jobs due within DEFAULT_ACCURACY of now and excludes completed ones (0);
	 * shouldExecuteNow then decides per job. With now = T, a job at T+800 ms is a candidate and
	 * one at T+1500 ms is not. A database error yields an empty list.
	 */
	private List<Job> getJobsToRun() {
		List<Job> runJobs = new ArrayList<Job>();

		long execCutoffTime = (new Date(System.currentTimeMillis() + DEFAULT_ACCURACY)).getTime();

		SqlFind<Job> query = Sql.all(Job.class).where("nextExecutionTime <= ? AND nextExecutionTime != ?",
				new Object[] { execCutoffTime, 0 });
		
		List<Job> jobs;
		
		try {
			jobs = ActiveRecord.find(query);
		} catch (ActiveRecordException e) {
			return runJobs;
		}
		
		for (Job job : jobs) {
			if (job.shouldExecuteNow(DEFAULT_ACCURACY)) {
				runJobs.add(job);
			}
		}

		return runJobs;
	}

	/**
	 * Sends the job's arguments to its URI, then advances it with jobExecuted and saves it. A job
	 * whose prerequisites are not met is left untouched, so it stays due and is tried again on the
	 * next pass.
	 */
	private void executeJob(Job job) {
		if (job.arePrereqsMet(prereqListener.getCurrentPrereqStatus())) {
			if (logger.isFineLoggable) {
				logger.fine("Executing job: " + job.getJobId());
			}
			sendMessage(job.getServiceURI(), job.getArgs(), CATEGORY_INTERNAL_TASKS, "taskCallback");
			job.jobExecuted();
			try {
				job.save();
			} catch (ActiveRecordException e) {
				logger.warning(e.getMessage());
			}
		} else {
			if (logger.isFineLoggable) {
				logger.fine("job " + job.getJobId() + "did not meet prereqs, moving to missing prereqs list");
			}
		}
	}

	/**
	 * Reached through jobsObserverMessage (category "/", method "jobsTableChanged") whenever Job
	 * records change, and it triggers a full runJobs pass.
	 */
	public void jobsTableChanged(SimpleMessage<DatabaseNotification> message) {
		restartJobs();
	}

	private void restartJobs() {
		runJobs();
	}

	/**
	 * Re-runs due jobs and re-arms the wakeup after a restore, then answers true.
	 */
	public void restoreCompleted(ServiceMessage msg) throws LSException {
		restartJobs();
		msg.respondTrue();
	}

	/**
	 * Saves and then deletes a blank Job, leaving no row behind; an ActiveRecordException from
	 * either step goes to the caller.
	 */
	public static void setupDefaultData() throws ActiveRecordException {
		Job j = new Job();
		j.save();
		j.delete();
	}

	/**
	 * "wakeup" and "nextJob" appear only when getNextExecutionJob finds a job. "uptime" is in
	 * whole seconds since construction, so 90.5e9 ns of elapsed nanoTime reports 90.
	 */
	@PrivateMethod
	public void getSchedulerStatus(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException {
		JSONObject status = new JSONObject();
		Job nextJob = getNextExecutionJob();
		if (nextJob != null) {
			JSONObject nextJobInfo = new JSONObject();
			nextJobInfo.put("key", nextJob.getKey());
			nextJobInfo.put("uri", nextJob.getServiceURI());
			status.put("wakeup", nextJob.getNextExecutionTime().toString());
			status.put("nextJob", nextJobInfo);
		}
		status.put("totalJobs", ActiveRecord.countAll(Job.class));
		status.put("totalJobsExecuted", totalExecuted);
		status.put("totalWakeups", totalWakeups);
		status.put("uptime", (System.nanoTime() - bootTimeNanos) / 1000000000);
		msg.respond(status.toString());
	}
}
