/*
 * Turns one vTodo item into a Task and adds it to a batch. saveItem picks the task list from the
 * first task set in the account's folder, falling back to the default list. It then feeds each
 * line through adjustStack and writeToTaskData and saves the task. Properties are copied only
 * while the innermost open component is VTODO. A DTSTART time zone changes the zone used to parse
 * later DUE values, so line order matters.
 */
package com.belraria.dataimport.importer;

import com.belraria.accounts.Account;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.pim.Task;
import com.belraria.pim.TaskList;
import com.belraria.pim.TaskSet;

import java.io.Reader;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;

public class VTodo extends PIMItem {

    protected Task taskData = null;
    /**
     * Starts as UTC and is not reset between saves, so a zone set by one item carries over to the
     * next.
     */
    protected TimeZone dateTimeZone = TimeZone.getTimeZone("UTC");

    protected VTodo() {
        super();
        this.pimType = "Task";
    }

    public VTodo(Reader in) {
        super();
        setItemString(unfold(readAll(in)));
    }

    @Override
    protected void saveItem(Batch batch, String domain, String accountId)
            throws ActiveRecordException, Exception {
        
        // Clearing the stack makes each save start with no open component.
        stack.clear();
        
        if (accountId != null && accountId.length() > 0) {
            Account acct = ActiveRecord.findById(Account.class, ActiveRecord.getIdAsLong(accountId));
            
            if (acct != null) {
                TaskSet set = ActiveRecord.findFirst(acct.getFolder().sqlAll(TaskSet.class));
                
                if (set != null) {
                    TaskList lst = set.getTaskList();
                    if (lst != null) {
                        taskData = lst.newTask();
                    }
                }
            }           
        }
        
        // Covers a missing account id, an unknown account, or an account with no task set or list.
        if (taskData == null) {
            taskData = TaskList.getDefault().newTask();            
        }
        
        for (int i = 0; i < lines.length; i++) {
            MimeDirInfo mimeDirLine = new MimeDirInfo(lines[i]);
            // Lines consumed by adjustStack are not written, and other lines are written only
            // inside some component.
            if (!adjustStack(mimeDirLine)) {
                if (!stack.isEmpty())
                    writeToTaskData(mimeDirLine);
            }
        }
        taskData.save(batch);
    }
    
    @Override
    protected void notifyClassRefreshEvent() {
        Database.notifyClassRefreshEvent(Task.class);
        Database.notifyClassRefreshEvent(TaskList.class);
    }

    protected void writeToTaskData(MimeDirInfo mimeDirLine) throws Exception {
        if (stack.peek().equals("VTODO")) {
            if (mimeDirLine.getName().equals("SUMMARY")) {
                taskData.setSubject(mimeDirLine.getValue());
            } else if (mimeDirLine.getName().equals("STATUS")) {
                // Any status other than COMPLETED, in any letter case, marks the task not
                // completed.
                taskData.setCompleted(mimeDirLine.getValue()
                        .equalsIgnoreCase("COMPLETED"));
            } else if (mimeDirLine.getName().equals("PRIORITY")) {
            	// A non-numeric value throws NumberFormatException out of saveItem. The mapping is
            	// 1 to 1, 2 to 5 and also zero or negatives to 2, and above 5 to 3; for example
            	// PRIORITY:9 gives 3.
            	int priority = Integer.parseInt(mimeDirLine.getValue());
                if (priority == 1) {
                    taskData.setPriority(1);
                } else if (priority <= 5) {
                    taskData.setPriority(2);
                } else if (priority > 5) {
                    taskData.setPriority(3);
                }
            } else if (mimeDirLine.getName().equals("DESCRIPTION")) {
                taskData.setNotes(mimeDirLine.getValue());
            } else if (mimeDirLine.getName().contains("DTSTART")) {
                String timeZoneId = mimeDirLine.getTimeZone();
                if (timeZoneId != null && timeZoneId.length() > 0) {
                    try {
                        // forID throws IllegalArgumentException for an unknown zone id.
                        dateTimeZone = DateTimeZone.forID(timeZoneId).toTimeZone();
                    } catch (IllegalArgumentException e) {
                        // Unknown zone names keep the zone already in use.
                    }
                }
            } else if (mimeDirLine.getName().equals("DUE")) {
                // A DUE that comes before DTSTART is parsed in the earlier zone.
                long dueDate = MimeDirInfo.parseDateTime(mimeDirLine.getValue(), dateTimeZone);
                taskData.setDueDate(dueDate);
            }
		}
	}
}
