/*
 * Holds the calendar's user preferences as one persistent record, with defaults set in the
 * constructor and string constants that match the field and column names. Restored JSON goes
 * through setFromJSONObject, which converts the alarm flag of data older than version 5 before
 * reflection copies the remaining keys onto the fields. handleMigration adds the columns that
 * later schema versions introduced, running the version-4 step before the version-5 step so an
 * upgrade from an older version applies both in order. The backup ID accessors read and write the
 * private backupID field.
 */
package com.belraria.calendar;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Annotation;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Migration;

import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarPrefs extends ActiveRecordBase implements Annotation.Backup
{
	static final String DEFAULT_CALENDAR_ID = "defaultCalId";
	static final String AUTO_DEFAULT_CALENDAR_ID = "autoDefaultCalId";
	static final String START_OF_WEEK = "startOfWeek";
	static final String START_TIME_OF_DAY = "startTimeOfDay";
	static final String END_TIME_OF_DAY = "endTimeOfDay";
	static final String ALARM_SOUND_ON = "alarmSoundOn";
	static final String DEFAULT_EVENT_DURATION = "defaultEventDuration"; // event duration in minutes
	static final String DEFAULT_EVENT_REMINDER = "defaultEventReminder"; // event reminder duration
	static final String DEFAULT_ALLDAY_EVENT_REMINDER = "defaultAllDayEventReminder";
	static final String IS_FIRST_USE = "isFirstUse";
	static final String USER_CHANGED_STARTOFWEEK = "userChangedstartOfWeek";	
	static final String DEFAULT_RINGTONE_PATH = "ringtonePath";
	static final String DEFAULT_RINGTONE_NAME = "ringtoneName";
	
	private static final long serialVersionUID = 5L;

	CalendarPrefs() throws ActiveRecordException
	{
		// Start of week follows the default locale's first day of the week until it is changed.
		startOfWeek = Calendar.getInstance().getFirstDayOfWeek();
		
		// Times of day are stored as epoch millis on a fixed UTC date; this one is 09:00, and the
		// end time below is 17:00 on the same date, eight hours later.
		DateTime startTime = new DateTime(DateTimeZone.UTC).withDate(2009, 1, 8).withHourOfDay(9).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
        startTimeOfDay = startTime.getMillis();

        DateTime endTime = new DateTime(DateTimeZone.UTC).withDate(2009, 1, 8).withHourOfDay(17).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
        endTimeOfDay = endTime.getMillis();
		// 1 means the alarm sound is on; the restore code maps true to 1 and false to 0.
		alarmSoundOn = 1;
		defaultEventDuration = 60;
		// Calendar IDs are kept as strings, and both start as "0".
		defaultCalId = new Long(0l).toString();
		autoDefaultCalId = new Long(0l).toString();
		// Reminders are signed ISO-8601 periods, and the minus sign places them before the event.
		defaultEventReminder = "-PT15M"; // fifteen minutes before
		defaultAllDayEventReminder = "-P1D"; // one day before
		isFirstUse = true;
		userChangedstartOfWeek = false;
		
		//backup stuff
		backupID = -10000000L;
	}
	
	@Override
	public void setFromJSONObject(JSONObject input) throws ActiveRecordException
    {
        // A null input leaves every field unchanged.
        if (null == input) return;

        if (creatingOnRestore)
        {
        	// On restore, data written before version 5 needs converting before
        	// it is applied, so the version is checked here.
        	long restoreDataVersion = input.optLong("_version", -1);
        	if (restoreDataVersion != -1 && restoreDataVersion < 5)
        	{
        		try 
        		{
        			// alarmSoundOn used to be a boolean so we have to cast it to an int now
					boolean value = input.getBoolean(ALARM_SOUND_ON);
					if (value == true)
					{
						alarmSoundOn = 1;
					}
					else
					{
						alarmSoundOn = 0;
					}
					input.remove(ALARM_SOUND_ON);
				} 
        		catch (JSONException e)
				{
        			// getBoolean throws if the key is missing or not a boolean, and the alarm then
        			// falls back to on.
        			alarmSoundOn = 1;   // set to default
				}
        		
        	}
        }
        
        // Copies the remaining keys onto matching fields by reflection.
        ActiveRecord.setFromJSONObjectUsingReflection(this, input);
    }
	
	@Override
	public long getBackupID() {
		return backupID;
	}

	@Override
	public void setBackupID(long id) {
		backupID = id;
	}

	// Default calendar
	public String defaultCalId;
	public String autoDefaultCalId;
	//Appearance
	public int startOfWeek;
	public long startTimeOfDay;
	public long endTimeOfDay;
	//Alerts and Reminders
	public int alarmSoundOn;
	//Defaults
	public long defaultEventDuration;
	public String defaultEventReminder;
	public String defaultAllDayEventReminder;
	public boolean isFirstUse;
	public String ringtonePath;
	public String ringtoneName;
	
	public boolean userChangedstartOfWeek;

	static Annotation._Sync _sync_userChangedstartOfWeek;

	static Annotation._Sync _sync_backupID;

	public static void handleMigration(Migration<CalendarPrefs> m) throws ActiveRecordException
    {
		long oldVersion = m.getOldVersion();
		// Rows from before version 4 lack the userChangedstartOfWeek column, so the batch adds it
		// and sets existing rows to 0, meaning false.
		if (oldVersion < 4)
        {
			String tableName = ActiveRecord.tableName(CalendarPrefs.class);
        	Batch batch = Batch.create();
        	batch.sqlWrite("ALTER TABLE com_belraria_calendar_CalendarPrefs ADD COLUMN "+ USER_CHANGED_STARTOFWEEK + " INTEGER",
        			new Object[] {});
        	// existing rows get 0 instead of a null value
        	batch.sqlWrite("UPDATE " + tableName + " SET " + USER_CHANGED_STARTOFWEEK + " = 0",
        			new Object[] {});
        	batch.execute();
        }
        // Rows from before version 5 lack the ringtone columns, so both are added with no default
        // for existing rows.
        if (oldVersion < 5)
        {
            String tableName = ActiveRecord.tableName(CalendarPrefs.class);
            Batch batch = Batch.create();
            
            batch.sqlWrite("ALTER TABLE " + tableName + " ADD COLUMN " + DEFAULT_RINGTONE_PATH +
                    " STRING", new Object[] {});
            batch.sqlWrite("ALTER TABLE " + tableName + " ADD COLUMN " + DEFAULT_RINGTONE_NAME +
                        " STRING", new Object[] {});
            batch.execute();
        }
		
    }
	
	/**
	 * Read and written only through the backup ID accessors.
	 */
	private long backupID;
}
