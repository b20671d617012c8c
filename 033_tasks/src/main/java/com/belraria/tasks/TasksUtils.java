/*
 * Builds ordered queries over tasks and task lists and reorders them by rewriting a sparse long
 * position column. The move code treats task lists as sorted by descending position and tasks as
 * sorted by ascending position, so "down" means a smaller position for lists and a larger one for
 * tasks. A move reads the rows around the target index and gives the moved row the midpoint
 * between its new neighbours, or a position POSITION_DELTA past either end. When the neighbours
 * leave no gap, the moveDown helpers first push later rows further along, recursively, to open
 * one.
 */
package com.belraria.tasks;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.pim.Task;
import com.belraria.pim.TaskList;

import java.util.List;

public class TasksUtils {

	/**
	 * Gap placed between a moved row and the end row when it goes before the first row or after
	 * the last one.
	 */
	static final int POSITION_DELTA = 1000;

	public static SqlFind<Task> taskQueryOrdered(SqlFind<Task> baseQuery) {
		return baseQuery.orderBy("position DESC");
	}

	/**
	 * Ordering must not be null; unrecognised values fall back to ascending position. For
	 * "duedate", the IS NULL test is 0 for set dates and 1 for missing ones, so undated tasks sort
	 * last.
	 */
	public static SqlFind<Task> taskQueryRevOrdered(SqlFind<Task> baseQuery, String ordering) {
		// FIXME: Hard coded values
		if (ordering.equals("priority")) {
			return baseQuery.orderBy("priority ASC");
		}
		if (ordering.equals("duedate")) {
			return baseQuery.orderBy("(dueDate IS NULL) ASC, dueDate ASC");
		}
		return baseQuery.orderBy("position ASC");
	}

	static SqlFind<Task> allTaskQueryOrdered() {
		return taskQueryOrdered(Sql.all(Task.class));
	}

	static SqlFind<Task> allTaskQueryRevOrdered() {
		return taskQueryRevOrdered(Sql.all(Task.class), "position");
	}

	public static SqlFind<TaskList> taskListQueryOrdered(SqlFind<TaskList> baseQuery) {
		return baseQuery.orderBy("position DESC");
	}

	static SqlFind<TaskList> allTaskListQueryOrdered() {
		return taskListQueryOrdered(Sql.all(TaskList.class));
	}

	/**
	 * Counts rows at or above the position, which in descending order is the 1-based index of the
	 * row holding it; positions 3000, 2000, 1000 with position 2000 give 2.
	 */
	public static int getTaskListPositionIndex(SqlFind<TaskList> query, long position)
			throws ActiveRecordException {

		return ActiveRecord.count(taskListQueryOrdered(Sql.nest(query).where(
				"position >= ?", position)));
	}

	/**
	 * Returns the largest position strictly below the given one, taken as the first such row in
	 * descending order, or 0 when none exists.
	 */
	public static long getNextTaskListPosition(SqlFind<TaskList> query, long position)
			throws ActiveRecordException {
		query = taskListQueryOrdered(query);
		SqlFind<ActiveRecordSlice> sliceQuery = Sql.nest(query.slices("position")).where("(position < ?)", position);

		ActiveRecordSlice result = ActiveRecord.findFirst(sliceQuery);
		if (result == null)
			return 0;
		return (Long) result.getField("position");
	}

	/**
	 * Counts rows at or below the position, the ascending counterpart of getTaskListPositionIndex.
	 */
	public static int getTaskPositionIndex(SqlFind<Task> query, long position)
			throws ActiveRecordException {
		return ActiveRecord.count(taskQueryRevOrdered(Sql.nest(query).where(
				"(position <= ?)", position), "position"));
	}

	/**
	 * Like getNextTaskListPosition, finds the largest task position strictly below the given one,
	 * or 0 when there is none.
	 */
	public static long getNextTaskPosition(SqlFind<Task> query, long position)
			throws ActiveRecordException {
		query = taskQueryOrdered(query);
		SqlFind<ActiveRecordSlice> sliceQuery = Sql.nest(query.slices("position")).where("(position < ?)", position);

		ActiveRecordSlice result = ActiveRecord.findFirst(sliceQuery);
		if (result == null)
			return 0;
		return (Long) result.getField("position");
	}

	public static void moveTaskList(SqlFind<TaskList> baseQuery, long id, long currentIndex,
			int index) throws ActiveRecordException {

		// A currentIndex of -1 skips this step. When the item moves later, it still occupies a
		// slot before the target, so the target shifts by one; an unchanged index needs no move.
		if (currentIndex != -1) {
			if (currentIndex < index)
				index += 1;

			if (currentIndex == index)
				return;
		}
		// Normally reads the rows at index-1, index and index+1 and inserts after the first of
		// them; index 0 instead reads the first two rows and places the item ahead of the top row.
		boolean up = true;
		int limit = 3;
		int offset = index - 1;
		if (offset < 0) {
			offset = 0;
			limit = 2;
			up = false;
		}

		SqlFind<ActiveRecordSlice> query = Sql.clone(baseQuery).slices("position");
		query = query.limit(offset, limit);

		List<ActiveRecordSlice> results = ActiveRecord.find(query);
		int count = results.size();
		if (count < 1)
			return;

		long idBef = (Long) results.get(0).getField("id");
		// The item is already the top row.
		if (idBef == id && up == false)
			return;

		// The top of a descending list needs a higher position than the current first row.
		if (up == false) {
			long posBef = (Long) results.get(0).getField("position");
			ActiveRecord.update(Sql.all(TaskList.class).where("id = ?", id), "position = ?",
					posBef + POSITION_DELTA);
		} else {
			if (count >= 2) {
				long posBef = (Long) results.get(0).getField("position");
				long posAfter = (Long) results.get(1).getField("position");
				moveTaskListBetweenPosition(id, posBef, results.get(1).getId(), posAfter);
			} else {
				// Only the row before the target exists, so the item goes POSITION_DELTA below it,
				// at the end.
				if (idBef != id) {
					long posBef = (Long) results.get(0).getField("position");
					ActiveRecord.update(Sql.all(TaskList.class).where("id = ?", id), "position = ?",
							posBef - POSITION_DELTA);
				}
			}
		}
	}

	static void moveTaskListBetweenPosition(long id, long posBef, long idAfter, long posAfter)
			throws ActiveRecordException {

		// A gap of at least 2 leaves room for a distinct midpoint: 2000 and 1000 give 1500.
		// Otherwise the following row is pushed down first, and the midpoint uses its updated
		// in-memory position.
		if (posBef > posAfter + 1) {
			ActiveRecord.update(Sql.all(TaskList.class).where("id = ?", id), "position = ?",
					(posBef + posAfter) / 2);
		} else {
			TaskList afterTaskList = ActiveRecord.findById(TaskList.class, idAfter);
			if (afterTaskList != null) {
				moveTaskListDown(Batch.createAutoExecute(), afterTaskList, true);

				ActiveRecord.update(Sql.all(TaskList.class).where("id = ?", id), "position = ?",
						(posBef + afterTaskList.position) / 2);
			}
		}
	}

	/**
	 * Lowers before's position to open space above it, cascading down the list while the next row
	 * is too close, and saves through the batch.
	 */
	static void moveTaskListDown(Batch batch, TaskList before, boolean first)
			throws ActiveRecordException {

		// Rows tied at before's position are walked from the end of the id list back toward
		// before, and each is moved down first; the loop never visits index 0.
		if (first) {
			List<Long> idList = ActiveRecord.findIds(allTaskListQueryOrdered().where(
					"position = ?", before.position));
			int lastId = idList.size() - 1;
			while (lastId > 0) {
				long idAfter = idList.get(lastId);
				if (idAfter == before.getId())
					break;
				TaskList afterTaskList = ActiveRecord.findById(TaskList.class, idAfter);
				moveTaskListDown(batch, afterTaskList, false);
				idList.remove(lastId);
				lastId--;
			}
		}

		TaskList after = ActiveRecord.findFirst(allTaskListQueryOrdered().where("position < ?",
				before.position));
		if (after != null) {
			// With a gap under 2, the halfway step would be 0, so the lower row is pushed down
			// first. For example, 1000 above 999, where 999 drops to -1, becomes 500.
			if ((before.position - after.position) < 2)
				moveTaskListDown(batch, after, true);
			before.position -= (before.position - after.position) / 2;
		} else {
			before.position -= POSITION_DELTA;
		}

		// The batch is executed after each save when it is non-null, rather than once at the end
		// of the cascade.
		before.save(batch);
		if (batch != null)
			batch.execute();
	}

	public static void moveTask(SqlFind<Task> baseQuery, long id, long currentIndex, int index)
			throws ActiveRecordException {

		if (currentIndex != -1) {
			if (currentIndex < index)
				index += 1;

			if (currentIndex == index)
				return;
		}
		boolean up = true;
		int limit = 3;
		int offset = index - 1;
		if (offset < 0) {
			offset = 0;
			limit = 2;
			up = false;
		}

		SqlFind<ActiveRecordSlice> query = Sql.clone(baseQuery).slices("position");
		query = query.limit(offset, limit);

		List<ActiveRecordSlice> results = ActiveRecord.find(query);
		int count = results.size();
		if (count < 1)
			return;

		long idBef = (Long) results.get(0).getField("id");
		if (idBef == id && up == false)
			return;

		// Tasks are ascending, so the top needs a position below the first row; the end case below
		// adds POSITION_DELTA instead.
		if (up == false) {
			long posBef = (Long) results.get(0).getField("position");
			ActiveRecord.update(Sql.all(Task.class).where("id = ?", id), "position = ?",
					posBef - POSITION_DELTA);
		} else {
			if (count >= 2) {
				long posBef = (Long) results.get(0).getField("position");
				long posAfter = (Long) results.get(1).getField("position");
				moveTaskBetweenPosition((index < currentIndex), id, posBef, results.get(1).getId(),
						posAfter);
			} else {
				if (idBef != id) {
					long posBef = (Long) results.get(0).getField("position");
					ActiveRecord.update(Sql.all(Task.class).where("id = ?", id), "position = ?",
							posBef + POSITION_DELTA);
				}
			}
		}
	}

	static void moveTaskBetweenPosition(boolean up, long id, long posBef, long idAfter, long posAfter)
			throws ActiveRecordException {

		// Mirrors the task-list version for ascending order. For example, 1000 and 1001 leave no
		// gap, so the following task is pushed to 2001 when nothing follows it, and the moved task
		// gets 1500.
		if (posAfter > posBef + 1) {
			ActiveRecord.update(Sql.all(Task.class).where("id = ?", id), "position = ?",
					(posBef + posAfter) / 2);
		} else {
			Task afterTask = ActiveRecord.findById(Task.class, idAfter);
			if (afterTask != null) {
				moveTaskDown(Batch.createAutoExecute(), afterTask, true);

				ActiveRecord.update(Sql.all(Task.class).where("id = ?", id), "position = ?",
						(posBef + afterTask.position) / 2);
			}
		}
	}

	/**
	 * Ascending counterpart of moveTaskListDown: raises before's position halfway toward the next
	 * higher task, or by POSITION_DELTA when it is last, cascading the same way.
	 */
	static void moveTaskDown(Batch batch, Task before, boolean first)
			throws ActiveRecordException {

		if (first) {
			List<Long> idList = ActiveRecord.findIds(allTaskQueryOrdered().where("position = ?",
					before.position));
			int lastId = idList.size() - 1;
			while (lastId > 0) {
				long idAfter = idList.get(lastId);
				if (idAfter == before.getId())
					break;
				Task afterTask = ActiveRecord.findById(Task.class, idAfter);
				moveTaskDown(batch, afterTask, false);
				idList.remove(lastId);
				lastId--;
			}
		}

		// The first task above before in ascending order is its nearest successor.
		Task after = ActiveRecord.findFirst(allTaskQueryRevOrdered().where("position > ?",
				before.position));
		if (after != null) {
			if ((after.position - before.position) < 2)
				moveTaskDown(batch, after, true);
			before.position += (after.position - before.position) / 2;
		} else {
			before.position += POSITION_DELTA;
		}

		before.save(batch);
		if (batch != null)
			batch.execute();
	}

}
