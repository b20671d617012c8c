/*
 * Works out when the next scheduled backup should start, and keeps the task id of the scheduled
 * job. getBackupStartDate fetches the backup time slots from a URL taken from the service's
 * preference map. It picks the active slot's start time and the offset, and turns them into a
 * local time that is not earlier than now. storeScheduledJobInfo saves the scheduler task id in a
 * BackupConfig row keyed by SCHEDULED_JOB. removeScheduledJob reads that row back to ask the task
 * scheduler to drop the task, and does nothing until an id has been stored.
 */
package com.belraria.backup.util;

import com.belraria.backup.BackupService;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.util.DebugLogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupTimeSlot {

	private final DebugLogger logger = new DebugLogger(getClass());
	/**
	 * Key into the map from getPreferencesURL whose value is the URL queried for backup times.
	 */
	private final String JSON_MIG_URL = "BKUP_WSJ";
	/**
	 * Key of the single BackupConfig row that holds the scheduled task id.
	 */
	private final String SCHEDULED_JOB = "SCH_JOB";

	public BackupService mService;

	public BackupTimeSlot(BackupService service) {
		this.mService = service;

	}

	/**
	 * Returns null when the transport gives a null or blank response; a malformed non-blank
	 * response propagates as JSONException.
	 */
	public Calendar getBackupStartDate() throws JSONException {
		Calendar calendar = null;

		Map<String, String> urls = mService.getPreferencesURL();
		String backupURL = urls.get(JSON_MIG_URL);
		BackupTransport transport = new BackupTransport();
		String response = transport.executeMethod(backupURL,
				"getBackupTimes");
		if (response != null && response.trim().length() > 0) {
			calendar = getStartDateFromResponse(response);
		}

		return calendar;
	}

	private Calendar getStartDateFromResponse(String response)
			throws JSONException {
		JSONObject jObject = new JSONObject(response);
		Calendar backupStartDate = null;

		JSONObject allBackupTimes = (JSONObject) jObject
				.get("OutAllBackupTimes");
		JSONArray backupTimeArray = (JSONArray) allBackupTimes.get("bkupTimes");

		String strBackupStartTime = null;
		String strOffset = null;

		if (backupTimeArray != null) {
			HashMap<String, String> startTimeMap = new HashMap<String, String>();
			for (int i = 0; i < backupTimeArray.length(); i++) {
				String strStartTime = null;
				JSONObject timeslot = backupTimeArray.getJSONObject(i);
				strStartTime = timeslot.getString("startTime");
				String id = timeslot.getString("id");

				startTimeMap.put(id, strStartTime);

				// The endTime field carries the slot's status. For an ACTIVE slot, its startTime
				// is used as an id and looked up in startTimeMap, which is filled in array order,
				// so the referenced slot must come earlier or be the same slot. The OFFSET slot's
				// startTime is the offset in minutes. If several slots match, the last one wins.
				String status = timeslot.getString("endTime");
				if (status.equals("ACTIVE")) {
					String startTimeid = timeslot.getString("startTime");
					strBackupStartTime = startTimeMap.get(startTimeid);

				} else if (status.equals("OFFSET")) {
					strOffset = timeslot.getString("startTime");

				}

			}

			backupStartDate = calculateStartDate(strBackupStartTime, strOffset);
		}
		return backupStartDate;
	}

	private Calendar calculateStartDate(String strBackupStartTime,
			String strOffset) {
		int intHour = 0;
		int intMin = 0;
		int intOffset = 0;

		// The time is digits without a separator: length 1 is minutes only, 3 is H plus MM, and 4
		// is HH plus MM. Any other length, or a missing time or offset, leaves 00:00.
		if (strBackupStartTime != null && strOffset != null) {
			if (strBackupStartTime.length() == 1) {
				intHour = 0;
				intMin = Integer.valueOf(strBackupStartTime);
			} else if (strBackupStartTime.length() == 3) {
				intHour = Integer.valueOf(strBackupStartTime.substring(0, 1));
				intMin = Integer.valueOf(strBackupStartTime.substring(1, 3));
			} else if (strBackupStartTime.length() == 4) {
				intHour = Integer.valueOf(strBackupStartTime.substring(0, 2));
				intMin = Integer.valueOf(strBackupStartTime.substring(2, 4));
			}

			intOffset = Integer.valueOf(strOffset);
			// The lenient Calendar rolls excess minutes into the hour: "1430" with offset "45"
			// gives minute 75, which is set below as 15:15 UTC.
			intMin = intMin + intOffset;

		}

		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.set(Calendar.HOUR_OF_DAY, intHour);
		cal.set(Calendar.MINUTE, intMin);
		// Seconds come from the current clock rather than being zeroed.
		cal.set(Calendar.SECOND, Calendar.getInstance().get(Calendar.SECOND));

		Calendar localCal = Calendar.getInstance();

		localCal.setTimeInMillis(cal.getTimeInMillis());

		// The UTC time is built for today; if that instant has already passed, the start moves to
		// the same time tomorrow.
		if (localCal.getTime().before(new Date())) {
			localCal.add(Calendar.DAY_OF_MONTH, 1);
		}

		SimpleDateFormat format = new SimpleDateFormat(
				"EEE MMM dd HH:mm:ss z yyyy");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		logger.info("Server returned time is " + format.format(cal.getTime()));

		format.setTimeZone(TimeZone.getDefault());
		logger.info("Local time to schedule backup"
				+ format.format(localCal.getTime()));
		return localCal;
	}

	public void storeScheduledJobInfo(Long taskid) {
		BackupConfig config;
		try {

			SqlFind<BackupConfig> find = Sql.all(BackupConfig.class).where(
					"key=?", new Object[] { SCHEDULED_JOB });

			config = ActiveRecord.findFirst(find);

			// Reuses the existing row when there is one, so only one task id is ever kept.
			if (config == null) {
				config = new BackupConfig();
				config.key = SCHEDULED_JOB;
			}
			config.value = String.valueOf(taskid);
			config.save();
		} catch (ActiveRecordException are) {
			logger.severe("Error adding the task id"); //$NON-NLS-1$
		} catch (Exception ex) {
			logger.severe("Error adding the task id", ex); //$NON-NLS-1$
		}
	}

	public void removeScheduledJob() {
		BackupConfig config;
		try {
			SqlFind<BackupConfig> find = Sql.all(BackupConfig.class).where(
					"key=?", new Object[] { SCHEDULED_JOB });

			config = ActiveRecord.findFirst(find);
			if (config == null) {
				return;
			}

			/*
			 * Ask the task scheduler to remove the stored task
			 */
			long taskid = Long.parseLong(config.value);
			JSONObject obj = new JSONObject();
			obj.put("taskId", taskid);
			this.mService.sendMessage("palm://com.belraria.taskScheduler/removeTask",
					obj.toString(), "removeSchedulerNotifier");

		} catch (ActiveRecordException are) {
			logger.severe("Error adding the task id"); //$NON-NLS-1$
		} catch (JSONException ls) {
			logger.severe(ls.getMessage());
		}

	}
}
