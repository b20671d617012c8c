/*
 * Tests task ordering and counts in a freshly deleted test database. task() creates a task through
 * a list's newTask, sets its subject and saves it. The tests check that positions grow in creation
 * order, that pushTask moves a task to another list, that due counts on the list and in the prefs
 * follow due dates, completion and purging, and that a task saved with no list ends up at the end
 * of the default list.
 */
package com.belraria.pim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Scope;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A task list's tasks: their order, moving them, and the due and completed counts.
 */
public class TaskModelTest {

	Database db;
	Scope scope;

	@Before
	public void setUp() throws Exception {
		db = Database.getTestDatabase(TaskModelTest.class);
		db.delete();
		scope = Scope.use(db);
	}

	@After
	public void tearDown() {
		scope.leave();
		db.close();
	}

	private static Task task(TaskList list, String subject) throws Exception {
		Task t = list.newTask();
		t.setSubject(subject);
		t.save();
		return t;
	}

	@Test
	public void newTasksGoToTheEndAndMoveBetweenLists() throws Exception {
		TaskList unfiled = TaskList.getDefault();
		// Two calls return the same stored list, not a new one each time.
		assertEquals(unfiled.getId(), TaskList.getDefault().getId());
		Task first = task(unfiled, "first");
		Task second = task(unfiled, "second");
		assertTrue(second.position > first.position);

		TaskList work = new TaskList();
		work.name = "Work";
		work.save();
		assertTrue(work.position > unfiled.position);

		// pushTask hands back the moved task, which still has to be saved.
		Task moved = work.pushTask(first);
		moved.save();
		assertEquals(1, unfiled.tasks.getAll().size());
		assertEquals("Work", ActiveRecord.findById(Task.class, first.getId()).getTaskList().get().getName());
	}

	@Test
	public void dueAndCompletedCountsFollowTheTasks() throws Exception {
		TaskList list = TaskList.getDefault();
		Task due = task(list, "due");
		// Due yesterday counts as due; the task due three days ahead does not, so the list count
		// is 1.
		due.setDueDate(TasksPrefs.getToday() - TasksPrefs.ONE_DAY);
		due.save();
		Task later = task(list, "later");
		later.setDueDate(TasksPrefs.getToday() + 3 * TasksPrefs.ONE_DAY);
		later.save();

		assertEquals(1, ActiveRecord.findById(TaskList.class, list.getId()).dueItemCount);
		// The prefs counts change only when updateDueItems runs, so it is called before they are
		// read.
		Task.updateDueItems();
		assertEquals(1, Task.getPrefs().getDueItemCount());
		assertEquals(Long.valueOf(due.getId()), Task.getPrefs().getLastDueTaskId());

		// Both tasks are marked, so the returned count is 2.
		assertEquals(2, list.markTasksCompleted());
		assertEquals(0, ActiveRecord.findById(TaskList.class, list.getId()).dueItemCount);
		assertEquals(0, TaskList.countAllDueItem());
		Task.updateDueItems();
		assertNull(Task.getPrefs().getLastDueTaskId());

		Task open = ActiveRecord.findById(Task.class, due.getId());
		open.setCompleted(false);
		open.save();
		assertEquals(1, ActiveRecord.findById(TaskList.class, list.getId()).dueItemCount);
		// Only "later" is still completed, so exactly one task is purged and "due" is left.
		assertEquals(1, Task.purgeCompleted(list.tasks.sqlAll()));
		List<Task> left = list.tasks.getAll();
		assertEquals(1, left.size());
		assertEquals("due", left.get(0).getSubject());
	}

	@Test
	public void aTaskSavedWithoutAListGoesToTheEndOfTheDefaultList() throws Exception {
		Task first = task(TaskList.getDefault(), "first");
		Task loose = new Task();
		loose.setDueDate(TasksPrefs.getToday());
		loose.save();
		// Read back from storage so the list assigned on save is the one checked.
		TaskList unfiled = ActiveRecord.findById(Task.class, loose.getId()).getTaskList().get();
		assertEquals(TaskList.getDefault().getId(), unfiled.getId());
		assertTrue(loose.position > first.position);
		assertEquals(1, unfiled.dueItemCount);
	}
}
