package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.PrefsRecord;

import java.util.Calendar;

/**
 * The tasks application's stored state: how many tasks are due and the most recently due one
 * (for the dashboard notification).
 */
public class TasksPrefs extends PrefsRecord {

    private static final long serialVersionUID = 1L;

    /**
     * This is always 24 hours. A local day across a daylight-saving change is an hour longer or
     * shorter.
     */
    public static final long ONE_DAY = 24L * 60 * 60 * 1000;

    private Long lastDueTaskId;
    private int dueItemCount;

    public TasksPrefs() {
    }

    public static TasksPrefs get() throws ActiveRecordException {
        return PrefsRecord.get(TasksPrefs.class);
    }

    /** The start of today (local midnight) in milliseconds; tasks due up to it are due. */
    public static long getToday() {
        // Uses the default time zone, so "today" follows the device's zone.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        // A call at 15:30 gives 00:00:00.000 of that same day.
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public Long getLastDueTaskId() {
        return lastDueTaskId;
    }

    public int getDueItemCount() {
        return dueItemCount;
    }

    void setDueItems(Long lastDueTaskId, int dueItemCount) {
        this.lastDueTaskId = lastDueTaskId;
        this.dueItemCount = dueItemCount;
    }
}
