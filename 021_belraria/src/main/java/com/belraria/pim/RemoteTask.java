package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Relationship;

/**
 * A task synced with a server; it belongs to the account's task set as well as to a task list.
 */
public class RemoteTask extends Task {

    private static final long serialVersionUID = 1L;

    public static final Relationship<TaskSet> taskSetRelationship = Relationship.belongsTo(TaskSet.class);

    private Association.One<TaskSet> taskSet = belongsTo(taskSetRelationship);

    public RemoteTask() {
    }

    public Association.One<TaskSet> getTaskSet() {
        return taskSet;
    }

    public TaskSet getAssociatedSet() throws ActiveRecordException {
        return taskSet.get();
    }

    /** A new task of a set saved without a list goes to the end of the set's task list. */
    @Override
    public void beforeSave() throws ActiveRecordException {
        TaskSet set = taskSet.get();
        TaskList list = isNewRecord() && getTaskList().get() == null && set != null ? set.getTaskList() : null;
        if (list != null) {
            list.pushTask(this);
        }
        super.beforeSave();
    }
}
