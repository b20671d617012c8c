package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Annotation;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;

import java.util.List;

import org.json.JSONObject;

/**
 * A to-do item of a task list. completedDate is set when the task is completed and null while it
 * is open; a task is due when it is open and its dueDate is today or earlier (dueDate holds the
 * day's start in milliseconds). Positions grow downwards in the list.
 */
public class Task extends ActiveRecordBase implements Annotation.Backup {

    private static final long serialVersionUID = 1L;

    /** Priorities: 0 none, 1 high, 2 normal, 3 low. */
    protected String subject;
    protected String notes;
    protected int priority;
    protected boolean completed;
    protected Long completedDate;
    protected Long dueDate;
    public long position;
    static Annotation._Sync _sync_backupID;
    private long backupID;

    private transient TaskList listOnDelete;

    public Association.One<TaskList> taskList = belongsTo(TaskList.class);

    public Task() {
        // as the account models do: a record made on this device gets its backup id when it is made
        backupID = System.nanoTime();
    }

    @Override
    public void setFromJSONObject(JSONObject jsonObject) throws ActiveRecordException {
        ActiveRecord.setFromJSONObjectUsingReflection(this, jsonObject);
    }

    public Association.One<TaskList> getTaskList() {
        return taskList;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /** Completing stamps completedDate with the current time; reopening clears it. */
    public void setCompleted(boolean completed) {
        if (completed && !this.completed) {
            completedDate = System.currentTimeMillis();
        } else if (!completed) {
            completedDate = null;
        }
        this.completed = completed;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setDueDate(long dueDate) {
        this.dueDate = dueDate;
    }

    public Long getDueDate() {
        return dueDate;
    }

    boolean isDue(long today) {
        return !completed && dueDate != null && dueDate.longValue() <= today;
    }

    public long getBackupID() {
        return backupID;
    }

    public void setBackupID(long backupID) {
        this.backupID = backupID;
    }

    /**
     * The completed flag and completedDate stay in step when set from JSON; a new task saved
     * without a list goes to the end of the default list.
     */
    @Override
    public void beforeSave() throws ActiveRecordException {
        if (isNewRecord() && taskList.get() == null) {
            TaskList.getDefault().pushTask(this);
        }
        if (completed && completedDate == null) {
            completedDate = System.currentTimeMillis();
        } else if (!completed) {
            completedDate = null;
        }
    }

    @Override
    public void afterSave() throws ActiveRecordException {
        TaskList list = taskList.get();
        if (list != null) {
            list.updateDueItemCount();
        }
        updateDueItems();
    }

    /** The list is taken before the delete unlinks the task. */
    @Override
    public void beforeDelete() throws ActiveRecordException {
        listOnDelete = taskList.get();
    }

    @Override
    public void afterDelete() throws ActiveRecordException {
        TaskList list = listOnDelete;
        listOnDelete = null;
        if (list != null) {
            list.updateDueItemCount();
        }
        updateDueItems();
    }

    // ------------------------------------------------------------ due items

    public static TasksPrefs getPrefs() throws ActiveRecordException {
        return TasksPrefs.get();
    }

    /** Forgets the due state; the next updateDueItems computes it again. */
    public static void clearPrefs() throws ActiveRecordException {
        TasksPrefs prefs = getPrefs();
        prefs.setDueItems(null, 0);
        prefs.update(new String[] { "lastDueTaskId", "dueItemCount" });
    }

    /**
     * Counts the due tasks and remembers the one due most recently (the latest dueDate, then the
     * highest id).
     */
    public static void updateDueItems() throws ActiveRecordException {
        List<Task> due = ActiveRecord.find(Sql.all(Task.class).where("completedDate IS NULL AND dueDate <= ?", TasksPrefs.getToday())
                .orderBy("dueDate DESC, id DESC"));
        TasksPrefs prefs = getPrefs();
        prefs.setDueItems(due.isEmpty() ? null : Long.valueOf(due.get(0).getId()), due.size());
        prefs.update(new String[] { "lastDueTaskId", "dueItemCount" });
    }

    /** Deletes the completed tasks the query finds; returns how many went. */
    public static int purgeCompleted(SqlFind<Task> query) throws ActiveRecordException {
        Batch b = new Batch();
        int count = 0;
        for (Task t : ActiveRecord.find(query)) {
            if (t.completed) {
                t.delete(b);
                count++;
            }
        }
        b.execute();
        dueItemsChanged(count);
        return count;
    }

    /** Completes the open tasks the query finds; returns how many changed. */
    public static int markCompleted(SqlFind<Task> query) throws ActiveRecordException {
        return setCompleted(query, true);
    }

    /** Reopens the completed tasks the query finds; returns how many changed. */
    public static int markIncomplete(SqlFind<Task> query) throws ActiveRecordException {
        return setCompleted(query, false);
    }

    private static int setCompleted(SqlFind<Task> query, boolean completed) throws ActiveRecordException {
        int count = 0;
        for (Task t : ActiveRecord.find(query)) {
            if (t.completed != completed) {
                t.setCompleted(completed);
                t.update(new String[] { "completed", "completedDate" });
                count++;
            }
        }
        dueItemsChanged(count);
        return count;
    }

    /** Gives every task the query finds the due date (null clears it); returns how many tasks that was. */
    public static int setDueDate(SqlFind<Task> query, Long dueDate) throws ActiveRecordException {
        int count = 0;
        for (Task t : ActiveRecord.find(query)) {
            t.dueDate = dueDate;
            t.update(new String[] { "dueDate" });
            count++;
        }
        dueItemsChanged(count);
        return count;
    }

    /** After a change of many tasks: the lists' due counts and the due state follow. */
    private static void dueItemsChanged(int count) throws ActiveRecordException {
        if (count > 0) {
            TaskList.updateAllDueItemCount();
            updateDueItems();
        }
    }
}
