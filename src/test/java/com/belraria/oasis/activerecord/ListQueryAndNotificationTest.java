/*
 * Tests list paging and change notification against five SqlTestItem rows that setUp saves in a
 * freshly deleted test database. The rows have ranks 1 to 5 and names ending in the same digit, so
 * every expected page can be checked by name alone. names() turns a JSON reply into its name list
 * so each paging check is a single string compare. The notification test swaps in a message thread
 * that only records posts, and it uses explicit transactions to show that posting waits for a
 * commit.
 */
package com.belraria.oasis.activerecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belraria.luna.message.Message;
import com.belraria.luna.message.MessageThread;
import com.belraria.luna.message.SimpleMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Paging of list queries (generated finds through ListObserverNew, SQL text through
 * ListSubscriberNew and SQLiteJSONHelper) and the rule that observers hear of changes only
 * after a commit.
 */
public class ListQueryAndNotificationTest {

	Database db;
	Scope scope;

	@Before
	public void setUp() throws Exception {
		db = Database.getTestDatabase(ListQueryAndNotificationTest.class);
		db.delete();
		scope = Scope.use(db);
		// The rank equals the name's digit, which keeps the traces below easy to follow.
		for (int i = 1; i <= 5; i++)
			new SqlTestItem("item" + i, i).save();
	}

	@After
	public void tearDown() {
		scope.leave();
		db.close();
	}

	/**
	 * Keeps the array's order; a reply without a "list" array throws a JSON exception.
	 */
	static List<String> names(String reply) throws Exception {
		JSONArray list = new JSONObject(reply).getJSONArray("list");
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.length(); i++)
			names.add(list.getJSONObject(i).getString("name"));
		return names;
	}

	@Test
	public void generatedListQueryIsPagedAndCounted() throws Exception {
		// 7 is the subscriber id, which the reply echoes back in subscriberId.
		ListObserverNew observer = new ListObserverNew(7, new DatabaseNotificationMessage(7));
		// rank > 1 leaves item2 to item5; DESC orders them 5,4,3,2; offset 1 and limit 2 then give
		// item4 and item3, while count stays 4, the filtered total rather than the page size.
		observer.useQuery(Sql.all(SqlTestItem.class).where("rank > ?", 1).orderBy("rank DESC"),
				new JSONObject("{\"offset\":1,\"limit\":2}"), null, null);
		String reply = observer.doChildQuery();
		assertEquals("[item4, item3]", names(reply).toString());
		assertEquals(4, new JSONObject(reply).getInt("count"));
		assertEquals(7, new JSONObject(reply).getInt("subscriberId"));
	}

	/** A compiled find is built once and runs with the values of each call. */
	@SuppressWarnings("deprecation")
	@Test
	public void compiledFindFirstRunsWithTheValuesOfEachCall() throws Exception {
		// Built once and run twice, each time with its own bound name.
		CompiledSql byName = new CompiledSql(SqlTestItem.class).setWhere("name = ?");
		assertEquals(Integer.valueOf(2), ActiveRecord.findFirst(SqlTestItem.class, byName, "item2").rank);
		assertEquals(Integer.valueOf(4), ActiveRecord.findFirst(SqlTestItem.class, byName, "item4").rank);
	}

	/** SQL text statements get their limit and offset bound, and keyed pages come back in list order. */
	@Test
	public void queryHelperListIsPagedThroughSortKeys() throws Exception {
		final String table = ActiveRecord.tableName(SqlTestItem.class);
		// Supplies SQL text for each kind of query the list code asks for; every find selects rank
		// as sortKey, and that is the key the keyed statements compare against.
		SqlFindQueryHelper helper = new SqlFindQueryHelper() {
			// All param slots start out null; the test relies on the list code to bind the
			// trailing limit and offset.
			SqlFindString find(String sql, int params) {
				SqlFindString s = new SqlFindString();
				s.setFindStatement(sql);
				s.setParams(new Object[params]);
				return s;
			}
			// Counts the whole table and ignores the request, so the count reply is 5.
			public SqlFindBase getCountStatement(JSONObject p) {
				SqlFindString s = new SqlFindString();
				s.setCountStatement("SELECT COUNT(*) FROM " + table);
				return s;
			}
			public SqlFindBase getSimpleFindStatement(JSONObject p) {
				return find("SELECT id, name, rank AS sortKey FROM " + table + " ORDER BY rank LIMIT ? OFFSET ?", 2);
			}
			// Walks up from the key in rank order; slot 0 holds the key, and slots 1 and 2 are
			// left for limit and offset.
			public SqlFindBase getKeyedSameOffsetFindStatement(JSONObject p, Object key) {
				SqlFindString s = find("SELECT id, name, rank AS sortKey FROM " + table + " WHERE rank >= ? ORDER BY rank LIMIT ? OFFSET ?", 3);
				s.getParams()[0] = key;
				return s;
			}
			// Walks down from the key in descending order; the list code has to turn these rows
			// back into list order.
			public SqlFindBase getKeyedSameEndFindStatement(JSONObject p, Object key) {
				SqlFindString s = find("SELECT id, name, rank AS sortKey FROM " + table + " WHERE rank <= ? ORDER BY rank DESC LIMIT ? OFFSET ?", 3);
				s.getParams()[0] = key;
				return s;
			}
		};
		// Ascending ranks with offset 1 and limit 2 give item2 and item3.
		assertEquals("[item2, item3]", names(ListSubscriberNew.listQueryHelper(new JSONObject("{\"offset\":1,\"limit\":2}"), helper, db)).toString());
		assertEquals("{\"count\":5}", ListSubscriberNew.countQueryHelper(new JSONObject("{}"), helper, db));

		ListSubscriberNew subscriber = new ListSubscriberNew(3, new DatabaseNotificationMessage(3), 0);
		subscriber.useQuery(new JSONObject("{\"offset\":2,\"limit\":2}"), null, helper, null);
		// Offset 2 gives ranks 3 and 4, and this page becomes the subscriber's cached page for the
		// calls that follow.
		assertEquals("[item3, item4]", names(subscriber.doChildQuery(db)).toString());
		// scrolling up from the cached page walks back from its top key and is returned in list order
		subscriber.useQuery(new JSONObject("{\"offset\":0,\"limit\":2}"), null, helper, null);
		assertEquals("[item1, item2]", names(subscriber.doChildQuery(db)).toString());
		subscriber.useQuery(new JSONObject("{\"offset\":3,\"limit\":2}"), null, helper, null);
		assertEquals("[item4, item5]", names(subscriber.doChildQuery(db)).toString());

		// with a cache larger than the page, a page one row clear of the cache top replaces it, and pages
		// that overlap the cache are merged into it; the next page then starts from its end keys
		ListSubscriberNew cached = new ListSubscriberNew(4, new DatabaseNotificationMessage(4), 0);
		// Each step reads "offset limit expected"; split with a limit of 3 keeps the bracketed
		// names whole in s[2], and the step text is the assert message, so a failure names its
		// step. For example, "3 1 [item4]" asks for one row at offset 3, which is rank 4.
		for (String step : new String[] { "3 1 [item4]", "1 1 [item2]", "2 1 [item3]", "2 2 [item3, item4]", "0 2 [item1, item2]", "4 1 [item5]" }) {
			String[] s = step.split(" ", 3);
			cached.useQuery(new JSONObject("{\"cacheSize\":10,\"offset\":" + s[0] + ",\"limit\":" + s[1] + "}"), null, helper, null);
			assertEquals(step, s[2], names(cached.doChildQuery(db)).toString());
		}
	}

	/**
	 * Stores each posted message instead of delivering it, so the test can see exactly when a post
	 * happened.
	 */
	static class RecordingThread extends MessageThread {
		List<Message<?>> posted = new ArrayList<Message<?>>();

		@Override
		public void postMessage(Message<?> m) {
			posted.add(m);
		}
	}

	@Test
	public void observersAreNotifiedAfterCommitOnly() throws Exception {
		RecordingThread service = new RecordingThread();
		SimpleMessage<DatabaseNotification> msg = new SimpleMessage<DatabaseNotification>();
		msg.setMethod("itemsChanged");
		// Paired with removeClassObserver in the outer finally.
		ActiveRecord.addClassObserver(SqlTestItem.class, service, msg);
		try {
			Session session = db.getSession();
			try {
				DatabaseTransaction t = DatabaseTransaction.beginTransaction(session);
				// Saving through this session puts the insert inside transaction t.
				new SqlTestItem("rolled back", 9).save(session);
				assertTrue(service.posted.isEmpty());
				DatabaseTransaction.rollback(t);
				DatabaseTransaction.end(t);
				// A rollback posts nothing, not even after end.
				assertTrue(service.posted.isEmpty());

				t = DatabaseTransaction.beginTransaction(session);
				new SqlTestItem("kept", 10).save(session);
				assertTrue(service.posted.isEmpty());
				// The commit is the point where the single notification is expected.
				DatabaseTransaction.commit(t);
				DatabaseTransaction.end(t);
			} finally {
				Session.release(session);
			}
			// Exactly one message in total: the rolled-back insert added none.
			assertEquals(1, service.posted.size());
			SimpleMessage<?> posted = (SimpleMessage<?>) service.posted.get(0);
			assertEquals("itemsChanged", posted.getMethod());
			List<Event> events = ((DatabaseNotification) posted.getPayload()).getEvents();
			// Only the last event is checked, since the payload may hold more than one.
			assertEquals(Event.Type.CREATED, events.get(events.size() - 1).getType());
			// The 5 rows from setUp plus the kept row; the rolled-back row is absent.
			assertEquals(6, ActiveRecord.countAll(SqlTestItem.class));
			assertNull(ActiveRecord.findFirst(Sql.all(SqlTestItem.class).where("name = ?", "rolled back")));
		} finally {
			ActiveRecord.removeClassObserver(SqlTestItem.class, service, msg);
		}
	}
}
