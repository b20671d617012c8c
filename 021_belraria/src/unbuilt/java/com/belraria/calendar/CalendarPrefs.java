/*
 * Persists calendar preferences as an ActiveRecord with backup support. The constructor fills in
 * defaults, JSON input can overwrite fields by reflection, and handleMigration upgrades rows
 * stored under schema versions below 4 by adding the userChangedstartOfWeek column and zeroing it
 * everywhere.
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
import org.json.JSONObject;

public class CalendarPrefs extends ActiveRecordBase implements Annotation.Backup {
    
    @SuppressWarnings({ "unused" })
    private static final long serialVersionUID = 4L;
    
    /**
     * These key strings match the field names, which the reflection-based JSON setter relies on.
     */
    static final String DEFAULT_CALENDAR_ID = "defaultCalId";
    static final String AUTO_DEFAULT_CALENDAR_ID = "autoDefaultCalId";
    static final String START_OF_WEEK = "startOfWeek";
    static final String START_TIME_OF_DAY = "startTimeOfDay";
    static final String END_TIME_OF_DAY = "endTimeOfDay";
    static final String ALARM_SOUND_ON = "alarmSoundOn";
    static final String DEFAULT_EVENT_DURATION = "defaultEventDuration";
    static final String DEFAULT_EVENT_REMINDER = "defaultEventReminder";
    static final String DEFAULT_ALLDAY_EVENT_REMINDER = "defaultAllDayEventReminder";
    static final String IS_FIRST_USE = "isFirstUse";
    static final String USER_CHANGED_STARTOFWEEK = "userChangedstartOfWeek";
    
    /**
     * The default comes from the JVM default locale's Calendar, so it varies between machines.
     */
    public int startOfWeek = Calendar.getInstance().getFirstDayOfWeek();
    public long startTimeOfDay;
    public long endTimeOfDay;
    public boolean alarmSoundOn;
    public long defaultEventDuration;
    public String defaultCalId;
    public String autoDefaultCalId;
    public String defaultEventReminder;
    public String defaultAllDayEventReminder;
    public boolean isFirstUse;
	
    static Annotation._Sync _sync_userChangedstartOfWeek;
	public boolean userChangedstartOfWeek;
   
    /**
     * The one step runs for any old version below 4, so upgrades from versions 1 to 3 all pass
     * through it.
     */
    public static void handleMigration (Migration<CalendarPrefs> migration) throws ActiveRecordException {
        long oldVersion = migration.getOldVersion();
        
        if (oldVersion < 4) {
            String tableName = ActiveRecord.tableName(CalendarPrefs.class);
			// v3 -> v4
			Batch batch = Batch.create();
			batch.sqlWrite("ALTER TABLE com_belraria_calendar_CalendarPrefs ADD COLUMN userChangedstartOfWeek INTEGER", new Object[]{});
			
			// migrate *all* records to use new default values
			batch.sqlWrite("UPDATE " + tableName + " SET userChangedstartOfWeek = 0", new Object[]{});
			// Both statements run together as a single batch after they have been queued.
			batch.execute();
        }
    }	

	// This method will automatically set any prefs passed to it.
    public void setFromJSONObject(JSONObject data) throws ActiveRecordException {
       	
       	// A null input leaves all preferences unchanged instead of failing.
       	if (data == null) {
	    	return;
    	}
    	
    	ActiveRecord.setFromJSONObjectUsingReflection(this, data);
		
	}
	
	  //-------------------- id field
    
    static Annotation._Sync _sync_backupID;
    private long backupID;
    
    public long getBackupID() { 
        return backupID;
    }
    
    public void setBackupID(long backupID) {
        this.backupID = backupID;
    }
    
	/**
	 * The start and end of the working day are stored as epoch milliseconds at 09:00 and 17:00 UTC
	 * on one fixed date.
	 */
	CalendarPrefs() throws ActiveRecordException {
		// 8th Jan 2009 09:00 UTC
		DateTime startTime = new DateTime(DateTimeZone.UTC)
			.withDate(2009, 1, 8) /* 8th Jan 2009 is a Thursday */
			.withHourOfDay(9)
			.withMinuteOfHour(0)
			.withSecondOfMinute(0)
			.withMillisOfSecond(0);
		startTimeOfDay = startTime.getMillis();

		// 8th Jan 2009 17:00 UTC
		DateTime endTime = new DateTime(DateTimeZone.UTC)
			.withDate(2009, 1, 8) // 8th Jan 2009 is a Thursday
			.withHourOfDay(17)
			.withMinuteOfHour(0)
			.withSecondOfMinute(0)
			.withMillisOfSecond(0);
		endTimeOfDay = endTime.getMillis();

		alarmSoundOn = true;
		defaultEventDuration = (long) (60);
		defaultCalId = "" + 0L;
		autoDefaultCalId = "" + 0L;

		// The reminders are ISO-8601-style durations with a leading minus sign, meaning fifteen
		// minutes before and one day before.
		defaultEventReminder = "-PT15M";
		defaultAllDayEventReminder =  "-P1D";
		isFirstUse = true;
		// False until the user explicitly changes the start of the week.
		userChangedstartOfWeek = false;
		backupID = -10000000L;
	}
}
