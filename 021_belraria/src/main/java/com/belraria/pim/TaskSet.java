package com.belraria.pim;

import com.belraria.accounts.ActiveRecordFolder;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The tasks of one synced account, kept as one of the account's folders; the set's tasks go into
 * its own task list.
 */
public class TaskSet extends ActiveRecordFolder {

    private static final long serialVersionUID = 1L;

    protected Association.Many<RemoteTask> tasks = hasMany(RemoteTask.class);
    private Association.One<TaskList> taskList = hasOne(TaskList.class);

    public TaskSet() {
    }

    public TaskSet(ResultSet rs) throws SQLException {
        super(rs);
    }

    public Association.Many<RemoteTask> getAssociation() {
        return tasks;
    }

    /** The set's task list, made (named after the set) the first time it is asked for. */
    public TaskList getTaskList() throws ActiveRecordException {
        TaskList list = taskList.get();
        // An unsaved set gets no list and returns null.
        if (list == null && !isNewRecord()) {
            list = new TaskList();
            list.name = getName();
            // Saved before linking so the association has a stored list to point to.
            list.save();
            taskList.set(list);
        }
        return list;
    }

    public String toJSONString() {
        return toJSONObject().toString();
    }
}
