package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Annotation;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Relationship;
import com.belraria.oasis.activerecord.Sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.json.JSONObject;

/**
 * A named list of tasks. Lists are shown by position, highest first; new lists go on top and new
 * tasks at the end of their list (POSITION_STEP apart). The default list (flags FLAG_UNFILED)
 * takes tasks saved without a list. dueItemCount is the number of its due tasks.
 */
public class TaskList extends ActiveRecordBase implements Annotation.Backup {

    private static final long serialVersionUID = 1L;

    public static final int FLAG_UNFILED = 1;
    /**
     * The gap between positions leaves room to place an item between two others without
     * renumbering.
     */
    static final long POSITION_STEP = 1000;
    static final String DEFAULT_NAME = "Unfiled";

    public String name;
    public int dueItemCount;
    public int flags;
    public boolean show = true;
    public long position;
    static Annotation._Sync _sync_backupID;
    private long backupID;

    public Association.Many<Task> tasks = hasMany(Task.class, Relationship.Option.DEPENDENT_DELETE);
    public Association.One<TaskSet> taskSet = belongsTo(TaskSet.class);

    public TaskList() {
        // as the account models do: a record made on this device gets its backup id when it is made
        backupID = System.nanoTime();
    }

    public TaskList(ResultSet rs) throws SQLException {
        name = rs.getString("name");
        dueItemCount = rs.getInt("dueItemCount");
        flags = rs.getInt("flags");
        show = rs.getBoolean("show");
        position = rs.getLong("position");
        backupID = rs.getLong("backupID");
    }

    @Override
    public void setFromJSONObject(JSONObject jsonObject) throws ActiveRecordException {
        ActiveRecord.setFromJSONObjectUsingReflection(this, jsonObject);
    }

    public String getName() {
        return name;
    }

    public long getBackupID() {
        return backupID;
    }

    public void setBackupID(long backupID) {
        this.backupID = backupID;
    }

    @Override
    public void beforeCreate() throws ActiveRecordException {
        // A position of 0 means unset. The list goes one step above the top list, so a top at 3000
        // gives 4000 and no lists gives 1000.
        if (position == 0) {
            TaskList top = ActiveRecord.findFirst(Sql.all(TaskList.class).orderBy("position DESC"));
            position = (top == null ? 0 : top.position) + POSITION_STEP;
        }
    }

    /** The default (unfiled) list, made the first time it is asked for. */
    public static TaskList getDefault() throws ActiveRecordException {
        // Matches flags equal to FLAG_UNFILED only, so a list with other bits set as well is not
        // found.
        TaskList list = ActiveRecord.findFirst(Sql.all(TaskList.class).where("flags = ?", FLAG_UNFILED));
        if (list == null) {
            list = new TaskList();
            list.name = DEFAULT_NAME;
            list.flags = FLAG_UNFILED;
            // Saved at once, so later calls find it instead of making another.
            list.save();
        }
        return list;
    }

    private long nextTaskPosition() throws ActiveRecordException {
        // The last task at 2000 gives 3000, and an empty list gives 1000.
        Task last = ActiveRecord.findFirst(tasks.sqlAll().orderBy("position DESC"));
        return (last == null ? 0 : last.position) + POSITION_STEP;
    }

    /** A new (unsaved) task at the end of this list. */
    public Task newTask() throws ActiveRecordException {
        Task task = new Task();
        task.position = nextTaskPosition();
        task.taskList.set(this);
        return task;
    }

    /**
     * Moves a task to the end of this list. A task of a synced set cannot leave it, so a plain
     * Task copy replaces it; the task to keep using is returned.
     */
    public Task pushTask(Task task) throws ActiveRecordException {
        TaskList old = task.taskList.get();
        // Lists are compared by id, so a different instance of the same list counts as the same
        // list. The task is then left unchanged.
        if (old != null && old.getId() == getId()) {
            return task;
        }
        // The task is not saved here. Saving it is up to the caller, whose afterSave recounts the
        // new list.
        task.position = nextTaskPosition();
        task.taskList.set(this);
        if (old != null) {
            old.updateDueItemCount();
        }
        return task;
    }

    /** Recounts the due tasks of this list and stores the count when it changed. */
    void updateDueItemCount() throws ActiveRecordException {
        // An unsaved list has no stored tasks and cannot be updated.
        if (isNewRecord()) {
            return;
        }
        int count = ActiveRecord.count(tasks.sqlAll().where("completedDate IS NULL AND dueDate <= ?", TasksPrefs.getToday()));
        // Writes only on change, so unchanged lists cost no update.
        if (count != dueItemCount) {
            dueItemCount = count;
            update(new String[] { "dueItemCount" });
        }
    }

    /** The due tasks of all lists. */
    public static int countAllDueItem() throws ActiveRecordException {
        // Counts tasks in every list and tasks in no list alike.
        return ActiveRecord.count(Sql.all(Task.class).where("completedDate IS NULL AND dueDate <= ?", TasksPrefs.getToday()));
    }

    /** Recounts every list (the day changed). */
    public static void updateAllDueItemCount() throws ActiveRecordException {
        // This runs one count query per list.
        List<TaskList> lists = ActiveRecord.findAll(TaskList.class);
        for (TaskList l : lists) {
            l.updateDueItemCount();
        }
    }

    public int markTasksCompleted() throws ActiveRecordException {
        return Task.markCompleted(tasks.sqlAll());
    }

    public int markTasksIncomplete() throws ActiveRecordException {
        return Task.markIncomplete(tasks.sqlAll());
    }

    public int setTasksDueDate(Long dueDate) throws ActiveRecordException {
        return Task.setDueDate(tasks.sqlAll(), dueDate);
    }

    public String toJSONString() {
        return toJSONObject().toString();
    }
}
