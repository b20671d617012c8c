/*
 * Exposes task lists, task sets and tasks as bus service methods: each public handler reads the
 * JSON payload of a ServiceMessage, loads or queries records through ActiveRecord, and answers
 * with JSON or an error code. Query builders turn request options such as filter, unfiled,
 * taskListId, what and order into SqlFind queries shared by the list, count, move and position
 * handlers. A daily cycle recomputes due items once the power service reports it is connected,
 * then sets an alarm for the next day that calls updateDueItems again. Subscribed apps are tracked
 * in the apps map, and changes to TasksPrefs push a dashboard notification to those apps or, when
 * none is subscribed, open the tasks app with it.
 */
package com.belraria.tasks;

import com.belraria.luna.LSException;
import com.belraria.luna.message.SimpleMessage;
import com.belraria.luna.service.MessageReceipt;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.activerecord.ClassRef;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.DatabaseNotification;
import com.belraria.oasis.activerecord.LunaARService;
import com.belraria.oasis.activerecord.Relationship;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.util.DebugLogger;
import com.belraria.pim.Task;
import com.belraria.pim.TaskList;
import com.belraria.pim.TaskSet;
import com.belraria.pim.TasksPrefs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TasksService extends LunaARService
{
	static DebugLogger logger = DebugLogger.getLogger(TasksService.class.getName());
	
	/**
	 * Error code sent with respondError when a requested list, set or task id matches no record.
	 */
	static final String ERR_NOT_FOUND = "errNotFound";
	/**
	 * Error code sent when the request targets a record the operation refuses, such as a read-only
	 * task list.
	 */
	static final String ERR_NOT_SUPPORTED = "errNotSupported";
	
	/**
	 * Built lazily on the first getTaskLists or getTasks call and handed to doListQuery and
	 * doAssociationQuery; the list variant holds only "name" and the task variant only "subject".
	 */
	List<String> taskListFilterFields;
	List<String> taskFilterFields;

	@Override
	public void init()
	{
		// The base init runs first, before observers are registered and the power subscription is
		// sent.
		super.init();

		taskClassRef = ActiveRecord.ref(Task.class);

		// Changes to TasksPrefs, both ordinary class notifications and custom events, are
		// delivered to _tasksChanged, which refreshes the dashboard.
		tasksObserverMessage = new SimpleMessage<DatabaseNotification>();
		tasksObserverMessage.setCategory("/");
		tasksObserverMessage.setMethod("_tasksChanged");
		ActiveRecord.addClassObserver(TasksPrefs.class, this, tasksObserverMessage);
		ActiveRecord.addClassObserverForCustomEvents(TasksPrefs.class, this, tasksObserverMessage);
		
		// Task custom events go to _taskChanged instead, which raises a TasksPrefs refresh event
		// rather than notifying apps directly.
		taskObserverMessage = new SimpleMessage<DatabaseNotification>();
		taskObserverMessage.setCategory("/");
		taskObserverMessage.setMethod("_taskChanged");
		ActiveRecord.addClassObserverForCustomEvents(Task.class, this, taskObserverMessage);

		// Due items are not computed here; the first update waits until powerActive reports the
		// power service as connected.
		waitToSchedule();
	}
	
	/**
	 * Both messages are kept so removeObservers can unregister the same objects that were
	 * registered; null means the observers are already removed.
	 */
	private SimpleMessage<DatabaseNotification> tasksObserverMessage = null;
	private SimpleMessage<DatabaseNotification> taskObserverMessage = null;

	void removeObservers()
	{
		// Only tasksObserverMessage is tested, and both fields are cleared together, so a second
		// call, for example from cleanup after _testStopObserving, does nothing.
		if ( tasksObserverMessage != null )
		{
			ActiveRecord.removeClassObserver(TasksPrefs.class, this,tasksObserverMessage);
			ActiveRecord.removeClassObserverForCustomEvents(TasksPrefs.class, this, tasksObserverMessage);
			tasksObserverMessage = null;
			ActiveRecord.removeClassObserverForCustomEvents(Task.class, this, taskObserverMessage);
			taskObserverMessage = null;
		}
	}

	public void _taskChanged(SimpleMessage<DatabaseNotification> message)
	{
		Database.notifyClassRefreshEvent(TasksPrefs.class);
	}

	@Override
	public void cleanup()
	{
		removeObservers();
		super.cleanup();
	}

	public void saveTaskList(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException
	{
		JSONObject params = msg.getJSONPayload();
		
		// Without an id a new TaskList is created; with one, the existing list is updated, and an
		// unknown id is reported before any field is changed.
		String idString = params.optString("id", null);
		TaskList taskList = null;
		if ( idString == null )
			taskList = new TaskList();
		else
		{
			taskList = ActiveRecord.findById(TaskList.class, ActiveRecord.getIdAsLong(idString));
			if ( taskList == null )
			{
				msg.respondError(ERR_NOT_FOUND, "Can't find task list '"+idString+"'");
				return;
			}
		}
		taskList.setFromJSONObject(params);
		taskList.save();
		
		JSONObject response = new JSONObject();
		// The response carries the id in both cases, which is how a caller learns the id of a
		// newly created list.
		response.put("id", taskList.getIdAsString());

		msg.respond(response.toString());
	}
	
	public void moveTaskList(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException
	{
		JSONObject params = msg.getJSONPayload();
		// Moving uses the name filter and the position DESC order of the list view, with unfiled
		// passed as false, so fromIndex and toIndex count rows in that order.
		SqlFind<TaskList> sqlFind = getSortedTaskListsQuery(params, false);
        // id, fromIndex and toIndex are required; the org.json getters throw JSONException when
        // any is missing, before anything is moved.
        TasksUtils.moveTaskList(sqlFind, ActiveRecord.getIdAsLong(params.getString("id")), params.getInt("fromIndex"), params.getInt("toIndex"));
        msg.respondTrue();
	}
	
	public void getTaskList(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException
	{
		JSONObject params = msg.getJSONPayload();
		
		// Unlike saveTaskList, the id is required here; getString throws when it is absent.
		String idString = params.getString("id"); 
		TaskList taskList = ActiveRecord.findById(TaskList.class, ActiveRecord.getIdAsLong(idString));
		if ( taskList == null )
		{
			msg.respondError(ERR_NOT_FOUND, "Can't find task list '"+idString+"'");
			return;
		}

		msg.respond(taskList.toJSONString());
	}
	
	public void getTaskSet(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException
	{
		JSONObject params = msg.getJSONPayload();
		
		String idString = params.optString("id", null);
		TaskSet taskSet = null;
		// A set is found by its own id, or otherwise through the list it belongs to, in which case
		// taskListId becomes required.
		if ( idString != null )
		{
			taskSet = ActiveRecord.findById(TaskSet.class, ActiveRecord.getIdAsLong(idString));
			if ( taskSet == null )
			{
				msg.respondError(ERR_NOT_FOUND, "Can't find task set '"+idString+"'");
				return;
			}
		}
		else
		{
			String taskListIdString = params.getString("taskListId");
			// Joins TaskSet to the TaskList row with the given id and takes the first match; a
			// null result is reported as not found for that list.
			taskSet = ActiveRecord.findFirst(Sql.join(Sql.all(TaskSet.class), Sql.all(TaskList.class).where("id = ?", ActiveRecord.getIdAsLong(taskListIdString))));
			if ( taskSet == null )
			{
				msg.respondError(ERR_NOT_FOUND, "Can't find task set for task list '"+taskListIdString+"'");
				return;
			}
		}

		msg.respond(taskSet.toJSONString());
	}
	
	public void deleteTaskList(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException
	{
		JSONObject params = msg.getJSONPayload();
		
		String idString = params.getString("id"); 
		TaskList taskList = ActiveRecord.findById(TaskList.class, ActiveRecord.getIdAsLong(idString));
		if ( taskList == null )
		{
			msg.respondError(ERR_NOT_FOUND, "Can't find task list '"+idString+"'");
			return;
		}

		// Read-only lists are refused before delete is called, so nothing is removed for them.
		if ( taskList.isReadOnly() )
		{
			msg.respondError(ERR_NOT_SUPPORTED, "Task list '"+idString+"' cannot be deleted (read-only)");
			return;
		}

		taskList.delete();

		msg.respondTrue();
	}
	
	/**
	 * Highest position first; moveTaskList relies on this order when it interprets its indexes.
	 */
	private SqlFind<TaskList> getSortedTaskListsQuery(JSONObject request, boolean unfiled)
	{
		return getTaskListsQuery(request, unfiled).orderBy("position DESC");
	}

	/**
	 * Builds the TaskList query shared by the list, count, move and position handlers: filter
	 * becomes a substring match on name, and unfiled adds unfiledFilter. With no filter and
	 * unfiled false the query selects every list.
	 */
	private SqlFind<TaskList> getTaskListsQuery(JSONObject request, boolean unfiled)
	{
		String filter = request.optString("filter", null);	

		SqlFind<TaskList> sqlFind = null;

		// Lists that are not flagged as unfiled, or unfiled lists that still hold tasks
		String unfiledFilter = "(flags != 1 OR EXISTS (SELECT com_belraria_pim_TaskList_id FROM com_belraria_pim_Task WHERE com_belraria_pim_TaskList_id = com_belraria_pim_TaskList.id))";
		if ( filter != null )
		{
			// The capacity allows for the two % wildcards; a filter such as "work" becomes
			// "%work%" and is bound as a parameter rather than placed in the SQL text.
			StringBuilder param = new StringBuilder(filter.length() + 5);
			param.append('%').append(filter).append('%');
			
			sqlFind = Sql.all(TaskList.class);
			// When both apply, the two conditions are joined with AND, so a list must pass the
			// unfiled test and also match the name.
			if ( unfiled )
				sqlFind.where(unfiledFilter + " AND name LIKE ?", param.toString());
			else
				sqlFind.where("name LIKE ?", param.toString());
		}
		else
		{
			sqlFind = Sql.all(TaskList.class);
			if ( unfiled )
				sqlFind.where(unfiledFilter);
		}

		return sqlFind;
	}
	
	public void getTaskLists(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException
	{
		JSONObject request = msg.getJSONPayload();

		if ( taskListFilterFields == null )
		{
			taskListFilterFields = new ArrayList<String>();
			taskListFilterFields.add("name");
		}
		
		// optBoolean yields false when unfiled is absent, so by default the unfiled condition is
		// not applied.
		boolean unfiled = request.optBoolean("unfiled");
		
		// Only name, dueItemCount, flags and show are fetched per row, in the same position DESC
		// order as getSortedTaskListsQuery.
		SqlFind<ActiveRecordSlice> query = getTaskListsQuery(request, unfiled).slices("name", "dueItemCount", "flags", "show").orderBy("position DESC");
		if ( request.optBoolean("_new") )
			doListQueryNew(msg, query, 0);
		else
			doListQuery(msg, query, taskListFilterFields, null, null, 0);
	}
		
	public void countTaskLists(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException
	{
		JSONObject request = msg.getJSONPayload();

		// Counts lists matching the filter with unfiled always false; optInt gives 0 for a missing
		// offset or limit, and both are set on the query before counting.
		SqlFind<ActiveRecordSlice> query = getTaskListsQuery(request, false).slices();
		int offset = request.optInt("offset");
		int limit = request.optInt("limit");
		query.offset(offset).limit(limit);
		
		int count = ActiveRecord.count(query);

		JSONObject response = new JSONObject();
		response.put("count", count);
		msg.respond(response.toString());
	}
		
	public void getTaskListPositionIndex(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException
	{
		JSONObject request = msg.getJSONPayload();
		
		// A missing position defaults to Long.MAX_VALUE; the index is computed against the
		// filtered query.
		long position = request.optLong("position", Long.MAX_VALUE);
		SqlFind<TaskList> sqlFind = getTaskListsQuery(request, false);
		int index = TasksUtils.getTaskListPositionIndex(sqlFind, position);
		// nextPosition is computed over all task lists rather than the filtered query, so the
		// filter affects only the index.
		long nextPosition = TasksUtils.getNextTaskListPosition(Sql.all(TaskList.class), position);
		
		JSONObject response = new JSONObject();
		response.put("index", index);
		response.put("nextPosition", nextPosition);
		
		msg.respond(response.toString());
	}

	public void countTaskListsDueItem(ServiceMessage msg) throws LSException, ActiveRecordException, JSONException
	{
		JSONObject response = new JSONObject();
		response.put("count", TaskList.countAllDueItem());
		msg.respond(response.toString());
	}
	
	@Deprecated
	public void updateTaskListsDueItemCount(ServiceMessage msg) throws LSException, ActiveRecordException, JSONException
	{
		// Kept under the older method name; it does the same work as updateDueItems and responds
		// true.
		updateDueItems(msg);
	}

	/**
	 * Recomputes due state, notifies apps and then sets the next day's alarm; it is called from
	 * updateDueItems, alarm and powerActive, so each run schedules the following one.
	 */
	private void updateDueItems() throws ActiveRecordException, JSONException, LSException
	{
		ArrayList<AppNotifier> appNotifiers = null;
		// The notifiers are copied under the apps lock so the loop runs without holding it.
		synchronized (apps) {
			appNotifiers = new ArrayList<AppNotifier>(apps.values());
		}
		
		// lastDate is set to 0 for every notifier, the same value _notifyApps gives to notifiers
		// without a live subscription.
		for ( AppNotifier appNotifier : appNotifiers)
			appNotifier.lastDate = 0l;
		
		// The default list is looked up first, Task prefs are cleared, task due items are
		// recomputed, and only after that are the per-list due counts updated.
		TaskList.getDefault();
		Task.clearPrefs();
		Task.updateDueItems();
		TaskList.updateAllDueItemCount();
		// Passing null as the message leads to _notifyDashboard with no target id, so every
		// subscribed app is notified, or the app is opened when none is subscribed.
		_tasksChanged(null);
		
		// Scheduling comes after the update, so an exception thrown above leaves no alarm set for
		// the next day.
		scheduleUpdateDueItems();	
	}
	
	public void updateDueItems(ServiceMessage msg) throws LSException, ActiveRecordException, JSONException
	{
		updateDueItems();
		msg.respondTrue();
	}

	public void moveTask(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException
	{
		JSONObject params = msg.getJSONPayload();
		// Task moves use the reverse-sorted query with the request's order column, defaulting to
		// position, the same ordering getTasks returns.
		SqlFind<Task> sqlFind = getRevSortedTasksQuery(params);
        TasksUtils.moveTask(sqlFind, ActiveRecord.getIdAsLong(params.getString("id")), params.getInt("fromIndex"), params.getInt("toIndex"));
        msg.respondTrue();
	}

	public void saveTask(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException
	{
		JSONObject params = msg.getJSONPayload();
		
		// Four cases follow: id and taskListId move an existing task into that list via pushTask;
		// id alone updates it in place; taskListId alone creates a task in that list; neither
		// creates one in the default list. Both ids are looked up before anything is saved, so an
		// unknown id changes nothing.
		String idString = params.optString("id", null);
		String taskListIdString = params.optString("taskListId", null);
		
		Task task = null;
		if ( idString != null )
		{
			task = ActiveRecord.findById(Task.class, ActiveRecord.getIdAsLong(idString));
			if ( task == null )
			{
				msg.respondError(ERR_NOT_FOUND, "Can't find task '"+idString+"'");
				return;
			}
		}
		
		TaskList taskList = null;
		if ( taskListIdString != null )
		{
			taskList = ActiveRecord.findById(TaskList.class, ActiveRecord.getIdAsLong(taskListIdString));
			if ( taskList == null )
			{
				msg.respondError(ERR_NOT_FOUND, "Can't find task list '"+taskListIdString+"'");
				return;
			}
		}
		else if ( task == null )
			taskList = TaskList.getDefault();
		
		// taskList is non-null whenever task is null here, because a missing taskListId falls back
		// to TaskList.getDefault.
		if ( task == null )
		{
			task = taskList.newTask();
			task.setFromJSONObject(params);
			task.save();
		}
		else
		{
			if ( taskList != null )
			{
				task.setFromJSONObject(params);
				// The fields are applied before the push, and the task returned by pushTask
				// replaces the local reference and is the one saved and whose id is returned.
				task = taskList.pushTask(task);
				task.save();
			}
			else
			{
				task.setFromJSONObject(params);
				task.save();
			}
		}	
		
		JSONObject response = new JSONObject();
		response.put("id", task.getIdAsString());

		msg.respond(response.toString());
	}
	
	public void getTask(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException
	{
		JSONObject params = msg.getJSONPayload();
		
		String idString = params.optString("id", null);
		// Uses optString, so a missing id gets a not-found error rather than a JSONException.
		if ( idString == null )
		{
			msg.respondError(ERR_NOT_FOUND, "Null task id");
			return;
		}
		Task task = ActiveRecord.findById(Task.class, ActiveRecord.getIdAsLong(idString));
		if ( task == null )
		{
			msg.respondError(ERR_NOT_FOUND, "Can't find task '"+idString+"'");
			return;
		}

		JSONObject response = task.toJSONObject();
		// fields is optional and only the name "taskList" is acted on; for example fields
		// ["taskList"] adds taskListId and taskListName to the task's JSON.
		JSONArray fields = params.optJSONArray("fields");
        if ( fields != null )
        {
            for ( int i = 0; i < fields.length(); i++ )
            {
                String field = fields.optString(i);
                if ( field.equals("taskList") )
                {
        			// A task whose list reference yields null leaves both keys out of the
        			// response.
        			TaskList taskList = task.getTaskList().get();
                    if ( taskList != null )
                    {
                    	response.put("taskListId", taskList.getIdAsString());
                        response.put("taskListName", taskList.getName());
                    }
                }
            }
        }

		msg.respond(response.toString());
	}
	
	public void deleteTask(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException
	{
		JSONObject params = msg.getJSONPayload();
		
		String idString = params.getString("id"); 
		Task task = ActiveRecord.findById(Task.class, ActiveRecord.getIdAsLong(idString));
		if ( task == null )
		{
			msg.respondError(ERR_NOT_FOUND, "Can't find task '"+idString+"'");
			return;
		}

		task.delete();

		msg.respondTrue();
	}

	private SqlFind<Task> getSortedTasksQuery(JSONObject request) throws ActiveRecordException
	{
		return TasksUtils.taskQueryOrdered(getTasksQuery(request));
	}

	private SqlFind<Task> getRevSortedTasksQuery(JSONObject request) throws ActiveRecordException
	{
		return TasksUtils.taskQueryRevOrdered(getTasksQuery(request), request.optString("order", "position"));
	}

	/**
	 * Builds the WHERE text clause by clause, prefixing AND whenever something came before. With
	 * taskListId, filter "milk" and what "remaining" the text is the belongsTo clause, then
	 * "subject LIKE ?", then "completedDate IS NULL", with "%milk%" bound to the one placeholder.
	 */
	private SqlFind<Task> getTasksQuery(JSONObject request) throws ActiveRecordException
	{
		String filter = request.optString("filter", null);
		StringBuilder filterParam = null;
			
		String taskListId = request.optString("taskListId", null);
		String what = request.optString("what", null);
		
		SqlFind<Task> sqlFind = null;
		
		StringBuilder whereBuilder = new StringBuilder(256);
		
		sqlFind = Sql.all(Task.class);
		
		if ( taskListId != null )
			whereBuilder.append(Sql.whereIs(Relationship.belongsTo(TaskList.class), ActiveRecord.getIdAsLong(taskListId)));

		if ( filter != null )
		{
			filterParam = new StringBuilder(filter.length() + 5);
			filterParam.append('%').append(filter).append('%');

			if ( whereBuilder.length() > 0 )
				whereBuilder.append(" AND ");
			
			whereBuilder.append("subject LIKE ?");
		}

		// Any what value other than remaining, completed or due adds no condition.
		if ( what != null )
		{
			if ( what.equals("remaining") )
			{
				if ( whereBuilder.length() > 0 )
					whereBuilder.append(" AND ");
				whereBuilder.append("completedDate IS NULL");
			}
			else if ( what.equals("completed") )
			{
				if ( whereBuilder.length() > 0 )
					whereBuilder.append(" AND ");
				whereBuilder.append("completedDate IS NOT NULL");
			}
			else if ( what.equals("due") )
			{
				if ( whereBuilder.length() > 0 )
					whereBuilder.append(" AND ");
				// Today's value from TasksPrefs is appended as a literal, so due means incomplete
				// with a due date on or before today.
				whereBuilder.append("completedDate IS NULL AND dueDate <= ").append(TasksPrefs.getToday());
			}
		}

		// where is called only when some condition was added, and the filter parameter is passed
		// only when a filter exists, matching the single placeholder.
		if ( whereBuilder.length() > 0 )
		{
			if ( filter != null )
				sqlFind.where(whereBuilder.toString(), filterParam.toString());
			else
				sqlFind.where(whereBuilder.toString());
		}
				
		return sqlFind;
	}
		
	/**
	 * Set in init and used by the bulk action handlers whenever they act on all tasks, so those
	 * handlers depend on init having run.
	 */
	ClassRef<Task> taskClassRef;
	
	public void getTasks(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException
	{
		JSONObject request = msg.getJSONPayload();

		if ( taskFilterFields == null )
		{
			taskFilterFields = new ArrayList<String>();
			taskFilterFields.add("subject");
		}
		
		// The reverse-sorted query fetches only the listed columns; with a taskListId the
		// association variants are used and also receive that id.
		SqlFind<ActiveRecordSlice> query = getRevSortedTasksQuery(request).slices("completed", "subject", "priority", "dueDate", "position");
		String taskListId = request.optString("taskListId", null);

		if ( request.optBoolean("_new") )
		{
			if ( taskListId == null )
				doListQueryNew(msg, query, 0);
			else
				doAssociationQueryNew(msg, query, taskListId, 0);
		}
		else
		{
			if ( taskListId == null )
				doListQuery(msg, query, taskFilterFields, null, null, 0);
			else
				doAssociationQuery(msg, query, taskFilterFields, null, taskListId, null, 0);
		}
	}
	
	public void countTasks(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException
	{
		JSONObject request = msg.getJSONPayload();

		// Counted like countTaskLists: the unsorted query, with offset and limit defaulting to 0
		// when absent.
		SqlFind<ActiveRecordSlice> query = getTasksQuery(request).slices();
		int offset = request.optInt("offset");
		int limit = request.optInt("limit");
		query.offset(offset).limit(limit);
		
		int count = ActiveRecord.count(query);

		JSONObject response = new JSONObject();
		response.put("count", count);
		msg.respond(response.toString());
	}
	
	public void getTaskPositionIndex(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException
	{
		JSONObject request = msg.getJSONPayload();
		
		long position = request.optLong("position", Long.MAX_VALUE);
		SqlFind<Task> sqlFind = getTasksQuery(request);
		int index = TasksUtils.getTaskPositionIndex(sqlFind, position);
		// As in the list variant, nextPosition is computed across all tasks regardless of the
		// filter.
		long nextPosition = TasksUtils.getNextTaskPosition(Sql.all(Task.class), position);
		
		JSONObject response = new JSONObject();
		response.put("index", index);
		response.put("nextPosition", nextPosition);
		
		msg.respond(response.toString());
	}
	
	/**
	 * Returns the tasks of the named list, or all tasks when taskListId is absent. For an unknown
	 * list it has already sent the error and returns null, so callers must check for null and not
	 * respond again.
	 */
	private SqlFind<Task> actionTasksFinder(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException
	{
		JSONObject params = msg.getJSONPayload();
		
		String idString = params.optString("taskListId", null); 
		if ( idString == null )
			return Sql.all(taskClassRef);
		
		TaskList taskList = ActiveRecord.findById(TaskList.class, ActiveRecord.getIdAsLong(idString));
		if ( taskList == null )
		{
			msg.respondError(ERR_NOT_FOUND, "Can't find task list '"+idString+"'");
			return null;
		}
		
		return taskList.tasks.sqlAll();
	}
	
	public void purgeCompletedTasks(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException
	{
		SqlFind<Task> sqlFind = actionTasksFinder(msg);
		if ( sqlFind != null )
		{
			JSONObject response = new JSONObject();
			// The response count is whatever purgeCompleted returns for the selected tasks.
			response.put("count", Task.purgeCompleted(sqlFind));
			msg.respond(response.toString());
		}
	}

	public void markTasksCompleted(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException
	{
		JSONObject params = msg.getJSONPayload();
		String idString = params.optString("taskListId", null);
		int count;
		// Without taskListId the change applies to every task; otherwise it goes through the
		// list's own method, after checking that the list exists.
		if ( idString == null )
			count = Task.markCompleted(Sql.all(taskClassRef));
		else
		{
			TaskList taskList = ActiveRecord.findById(TaskList.class, ActiveRecord.getIdAsLong(idString));
			if ( taskList == null )
			{
				msg.respondError(ERR_NOT_FOUND, "Can't find task list '"+idString+"'");
				return;
			}
			
			count = taskList.markTasksCompleted();
		}
		
		JSONObject response = new JSONObject();
		response.put("count", count);

		msg.respond(response.toString());
	}
	
	public void setTasksDueDate(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException
	{
		JSONObject params = msg.getJSONPayload();
		Long dueDate = null;
		// dueDate is required: get throws when the key is absent, while an explicit JSON null is
		// passed on as a null due date.
		Object dueDateObject = params.get("dueDate");
		if ( dueDateObject != JSONObject.NULL )
			dueDate = params.getLong("dueDate");
		String idString = params.optString("taskListId", null);
		int count;
		if ( idString == null )
			count = Task.setDueDate(Sql.all(taskClassRef), dueDate);
		else
		{
			TaskList taskList = ActiveRecord.findById(TaskList.class, ActiveRecord.getIdAsLong(idString));
			if ( taskList == null )
			{
				msg.respondError(ERR_NOT_FOUND, "Can't find task list '"+idString+"'");
				return;
			}
			
			count = taskList.setTasksDueDate(dueDate);
		}
		
		JSONObject response = new JSONObject();
		response.put("count", count);

		msg.respond(response.toString());
	}
	
	public void markTasksIncomplete(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException
	{
		JSONObject params = msg.getJSONPayload();
		String idString = params.optString("taskListId", null);
		int count;
		if ( idString == null )
			count = Task.markIncomplete(Sql.all(taskClassRef));
		else
		{
			TaskList taskList = ActiveRecord.findById(TaskList.class, ActiveRecord.getIdAsLong(idString));
			if ( taskList == null )
			{
				msg.respondError(ERR_NOT_FOUND, "Can't find task list '"+idString+"'");
				return;
			}
			
			count = taskList.markTasksIncomplete();
		}
		
		JSONObject response = new JSONObject();
		response.put("count", count);

		msg.respond(response.toString());
	}

	/**
	 * Receipt of the server status subscription sent by waitToSchedule.
	 */
	private MessageReceipt powerServiceRequest;
	
	private void waitToSchedule()
	{
		logger.info("waitToSchedule ...");
		// Subscribes to the power service's server status; each status reply is delivered to
		// powerActive, the method named by the last argument.
		powerServiceRequest = sendMessage(
				"palm://com.belraria.lunabus/signal/registerServerStatus",
				"{\"serviceName\":\"com.belraria.power\", \"subscribe\":true}", "powerActive");
	}

	public void powerActive(ServiceMessage message) throws LSException, JSONException, ActiveRecordException
	{
		logger.info("taskScheduleActive");
		
		JSONObject response = message.getJSONPayload();

		if(	response != null )
		{
			// Only a reply with connected true triggers the update; replies without the flag, or
			// with false, are ignored.
			if ( response.optBoolean("connected") ) {
				
				logger.info("Updating items");		
				updateDueItems();
			}
		}
	}

	private void scheduleUpdateDueItems() throws JSONException
	{
		// The log line formats the date in the default time zone, while the alarm time below is
		// formatted in UTC.
		logger.info("Scheduling next update for "+(new SimpleDateFormat("MM-dd-yyyy")).format(TasksPrefs.getToday() + TasksPrefs.ONE_DAY));
		SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The next update is set for today's value plus ONE_DAY, both taken from TasksPrefs.
		long when = TasksPrefs.getToday() + TasksPrefs.ONE_DAY;

		JSONObject req = new JSONObject();
		// The fixed key names this alarm, and the uri points back at this service's updateDueItems
		// method with empty params.
		req.put("key", "com.belraria.tasks.midnightAlarm");
		req.put("at", fmt.format(when));
		req.put("uri", "palm://com.belraria.tasks/updateDueItems");
		req.put("params", "{}");

		sendMessage("palm://com.belraria.power/timeout/set", req.toString(), null);
	}
	
	/**
	 * Runs the same updateDueItems path, so it also schedules the next alarm.
	 */
	public void alarm(ServiceMessage msg) throws LSException, ActiveRecordException, JSONException
	{
		logger.info("Callback alarm");
		
		updateDueItems();
		msg.respondTrue();
	}
	
	public void _tasksChanged(SimpleMessage<DatabaseNotification> message) throws JSONException, ActiveRecordException, LSException
	{
		_notifyDashboard(null);
	}
	
	private JSONObject getNotifyParam() throws JSONException, ActiveRecordException
	{
		JSONObject payload = new JSONObject();

		// Details of the last due task are added only when prefs hold its id, and dueItemCount is
		// forced to 0 when there is none; with no id the payload is just notification, dashboard
		// and dueItemCount 0.
		TasksPrefs prefs = Task.getPrefs();
		Long id = prefs.getLastDueTaskId();
		if ( id != null )
		{
			Task task = ActiveRecord.findById(Task.class, id);
			TaskList taskList = task.getTaskList().get();

			payload.put("taskId", String.valueOf(id));
			payload.put("taskListId", taskList.getIdAsString());
			payload.put("taskName", task.getSubject());
			payload.put("taskListName", taskList.getName());
		}
		payload.put("notification", true);
		payload.put("dashboard", true);
		payload.put("dueItemCount", id == null ? 0 : prefs.getDueItemCount());
		
		return payload;
	}
	
	/**
	 * Called with null to reach every app, or with one notifier id to reach only that app after it
	 * subscribes; the id matters only when at least one app holds a live subscription.
	 */
	private void _notifyDashboard(String appNotifierId) throws JSONException, ActiveRecordException, LSException
	{
		ArrayList<AppNotifier> appNotifiers = null;
		synchronized (apps) {
			appNotifiers = new ArrayList<AppNotifier>(apps.values());
		}
		
		// Only notifiers still holding a subscription message are counted; entries detached by
		// cancelMessage stay in the map but do not count.
		int count = 0;
		for (AppNotifier appNotifier : appNotifiers)
		{
			if ( appNotifier.msg != null )
				++count;
		}
		
		// No app is subscribed, so launch the app with the dashboard notification
		if ( count == 0 )
		{
			JSONObject payload = new JSONObject();
			payload.put("id", "com.belraria.app.tasks");
			// The notify payload is nested under dashboard.notify in the launch params.
			payload.put("params", new JSONObject("{ \"dashboard\": { \"notify\": "+getNotifyParam().toString()+" } }"));
			sendMessage("palm://com.belraria.applicationManager/open", payload.toString(), null);
		}
		else
			_notifyApps(appNotifierId, getNotifyParam());
	}
	
	public void _testStopObserving(ServiceMessage msg) throws LSException
	{
		removeObservers();
		msg.respondTrue();
	}
	
	public void _testNotifyParam(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException
	{
		msg.respond(getNotifyParam().toString());
	}
	
	public void appInit(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException
	{
		// isSubscription may return null, which is handled like false and gets a plain true reply.
		Boolean isSubscription = isSubscription(msg);
		
		if ( isSubscription != null && isSubscription.booleanValue() )
		{
			synchronized (apps) {
				// Entries are keyed by application id, so a resubscribing app reuses its notifier
				// and only the message is replaced.
				AppNotifier app = apps.get(msg.getApplicationID());
				if ( app != null )
					app.msg = msg;
				else
					apps.put(msg.getApplicationID(), new AppNotifier(msg));
			}
			
			JSONObject response = new JSONObject();
			response.put("notification", true);
			// The reply carries this message's id, and the _notifyDashboard call below passes the
			// same id so that only the notifier whose getId matches it receives the initial
			// notification.
			response.put("appId", msg.getId());
			msg.respond(response.toString());
			
			_notifyDashboard(msg.getId());
		}
		else
			msg.respondTrue();
	}
	
	public void notifyDashboard(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException
	{
		JSONObject payload = msg.getJSONPayload();
		
		// appId is optional; without it every subscribed app is notified.
		String appNotifierId = payload.optString("appId", null);
		
		_notifyDashboard(appNotifierId);
		msg.respondTrue();
	}
	
	/**
	 * Subscribed apps keyed by application id; every access is made inside synchronized (apps),
	 * and loops iterate over copies of the values.
	 */
	Map<String, AppNotifier> apps = new HashMap<String, AppNotifier>();
	
	public void _testNotifyApps(ServiceMessage msg) throws JSONException, LSException
	{
		JSONObject payload = msg.getJSONPayload();
		
		String appNotifierId = payload.optString("appId", null);
		// The request payload itself is sent as the notify object.
		_notifyApps(appNotifierId, payload);
		msg.respondTrue();
	}
	
	public void _testScheduleUpdateDueItems(ServiceMessage msg) throws JSONException, LSException
	{
		scheduleUpdateDueItems();
		msg.respondTrue();
	}
	
	public void _getAppCount(ServiceMessage msg) throws JSONException, LSException
	{
		JSONObject reply = new JSONObject();
		synchronized (apps) {
			// Counts all entries, including apps whose subscription was cancelled.
			reply.put("count", apps.size());
		}
		msg.respond(reply.toString());
	}
	
	/**
	 * For each notifier, or only the one whose id matches appNotifierId, a detached notifier has
	 * lastDate reset to 0, and a live one gets the payload with lastNotifyDate from updateLastDate
	 * and is answered on its subscription. The same JSON object is reused, so lastNotifyDate is
	 * overwritten for each app.
	 */
	private void _notifyApps(String appNotifierId, JSONObject msg) throws JSONException, LSException
	{
 		List<AppNotifier> appNotifiers = null;
		synchronized (apps) {
			appNotifiers = new ArrayList<AppNotifier>(apps.values());
		}

		for ( AppNotifier appNotifier : appNotifiers)
		{
			if ( appNotifierId != null && !appNotifierId.equals(appNotifier.getId()) ) 
				continue;
			
			if ( appNotifier.msg == null )
				appNotifier.lastDate = 0l;
			else
			{
				msg.put("lastNotifyDate", appNotifier.updateLastDate());
				// The payload is wrapped under dashboard.notify, the same nesting used when the
				// app is launched.
				appNotifier.msg.respond("{ dashboard: { notify: "+msg.toString()+" } }");
			}
		}
	}

	@Override
	protected void cancelMessage(ServiceMessage message)
	{
		// Only appInit subscriptions are tracked; the notifier stays in apps with msg cleared, so
		// a later appInit from the same application reattaches to it.
		if ( message.getMethod().equals("appInit") )
		{
			synchronized (apps) {
				AppNotifier app = apps.get(message.getApplicationID());
				if ( app != null )
					app.msg = null;
			}
		}
		super.cancelMessage(message);
	}
	
	private void _notifyDataUpdate()
	{
		// Task and TaskList refresh events are raised together in one call.
		List<Class< ? extends ActiveRecordBase>> eventList = new ArrayList<Class< ? extends ActiveRecordBase>>();
		eventList.add(Task.class);
		eventList.add(TaskList.class);
		Database.notifyClassRefreshEvents(eventList);
	}
	
	public void notifyDataUpdated(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException
	{
		_notifyDataUpdate();
		msg.respondTrue();
	}
}
