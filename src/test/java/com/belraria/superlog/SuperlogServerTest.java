/*
 * Drives the call-log service over the bus. Each test first empties the log with deleteAll, so
 * counts and pages start from nothing. Entries are added through add, which fills every field from
 * a tag. The service is then read back with logQuery and logCount, watched through a subscribed
 * logQuery, and trimmed with deleteEntry.
 */
package com.belraria.superlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belraria.oasis.activerecord.Database;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import stubs.hub.BusFixture;
import stubs.hub.HubClient;

/**
 * The superlog jobs through the bus, on the default database, and LunaARService's getObservers
 * on it.
 */
public class SuperlogServerTest {

	static final String URI = "palm://com.belraria.superlog/";
	/**
	 * The eight fields that add fills; the first test shows that an entry holding only a number is
	 * refused.
	 */
	static final String[] FIELDS = { "contactId", "displayName", "number", "type", "startTime", "duration",
			"pictureLoc", "label" };

	@Before
	public void setUp() throws Exception {
		BusFixture.launch("com.belraria.superlog", SuperlogServer.class.getName());
		// Runs before every test, so rows left by an earlier test never reach the next one.
		assertTrue(call("deleteAll", "{}").getBoolean("returnValue"));
	}

	static JSONObject call(String method, String json) throws Exception {
		// Returns the first reply, or null when none comes within BusFixture.WAIT.
		return BusFixture.call(URI + method, json);
	}

	/** Adds an entry whose fields are "<field>-<tag>", with the given type and start time. */
	static JSONObject add(String tag, String type, String startTime) throws Exception {
		JSONObject entry = new JSONObject();
		for (String field : FIELDS)
			entry.put(field, field + "-" + tag);
		// type and startTime replace their tagged values; for example, add("a", "incoming", "100")
		// stores number "number-a", type "incoming" and startTime "100".
		entry.put("type", type).put("startTime", startTime);
		return call("addEntry", entry.toString());
	}

	static JSONArray list(JSONObject reply) throws Exception {
		return reply.getJSONArray("list");
	}

	@Test
	public void addEntryStoresAllEightFieldsAndNeedsThemAll() throws Exception {
		JSONObject added = add("a", "incoming", "100");
		assertTrue(added.getBoolean("returnValue"));
		// The log holds only this entry, so the first row of a ten-row page is it.
		JSONObject row = list(call("logQuery", "{\"offset\":0,\"limit\":10}")).getJSONObject(0);
		assertEquals(added.getString("id"), row.getString("id"));
		for (String field : FIELDS)
			if (!field.equals("type") && !field.equals("startTime"))
				assertEquals(field + "-a", row.getString(field));
		assertEquals("incoming", row.getString("type"));
		assertEquals("100", row.getString("startTime"));

		// An entry with only a number is rejected with returnValue false.
		assertFalse(call("addEntry", "{\"number\":\"1\"}").getBoolean("returnValue"));
	}

	@Test
	public void logQueryIsPagedNewestFirstAndCountedPerType() throws Exception {
		add("1", "missed", "1");
		add("2", "missed", "2");
		add("3", "missed", "3");
		add("4", "outgoing", "4");
		// The missed entries have startTimes 1, 2 and 3, newest first 3, 2, 1; offset 1 and limit
		// 1 leave "2", and the outgoing entry is filtered out by type.
		JSONArray page = list(call("logQuery", "{\"type\":\"missed\",\"offset\":1,\"limit\":1}"));
		assertEquals(1, page.length());
		assertEquals("2", page.getJSONObject(0).getString("startTime"));
		assertEquals(3, call("logCount", "{\"type\":\"missed\"}").getInt("count"));
		// Without a type, logCount covers all four entries.
		assertEquals(4, call("logCount", "{}").getInt("count"));
	}

	/** A subscribed logQuery is answered again after an addEntry, and getObservers lists it. */
	@Test
	public void subscribedLogQueryIsUpdatedAndListedByGetObservers() throws Exception {
		add("1", "missed", "1");
		HubClient.Call sub = BusFixture.client().call(URI + "logQuery", "{\"subscribe\":true,\"offset\":0,\"limit\":10}");
		try {
			JSONObject first = sub.nextJSON(BusFixture.WAIT);
			assertEquals(1, list(first).length());
			// The first reply carries the subscriberId that getObservers reports for this
			// subscription.
			long subscriberId = first.getLong("subscriberId");

			JSONObject observers = call("getObservers", "{}");
			boolean listed = false;
			for (int i = 0; i < observers.getJSONArray("list").length(); i++) {
				JSONObject o = observers.getJSONArray("list").getJSONObject(i);
				// The |= keeps listed true once any observer matches both id and method.
				listed |= o.getLong("subscriberId") == subscriberId && o.getString("methodName").equals("logQuery");
			}
			assertTrue(observers.toString(), listed);

			add("2", "missed", "2");
			// The second addEntry makes the service send another reply on the open call, marked
			// updated.
			JSONObject second = sub.nextJSON(BusFixture.WAIT);
			assertNotNull(second);
			assertTrue(second.toString(), second.optBoolean("updated"));
		} finally {
			// Cancelled in finally so the subscription ends even when an assertion fails.
			sub.cancel();
		}
	}

	/** Re-queries of a subscription by its subscriberId page the list as the plain query does. */
	@Test
	public void subscribedLogQueryPagesAsThePlainQuery() throws Exception {
		add("1", "missed", "1");
		add("2", "missed", "2");
		add("3", "missed", "3");
		HubClient.Call sub = BusFixture.client().call(URI + "logQuery", "{\"subscribe\":true,\"offset\":0,\"limit\":2}");
		try {
			long subscriberId = sub.nextJSON(BusFixture.WAIT).getLong("subscriberId");
			// With three entries and limit 2, offsets 0, 1 and 2 give two, two and one rows; the
			// final 0 checks that the page can move back.
			for (int offset : new int[] { 0, 1, 2, 0 }) {
				String page = "\"offset\":" + offset + ",\"limit\":2";
				// The reply to this direct call is not used; the re-queried page arrives on the
				// subscription instead.
				call("logQuery", "{\"subscriberId\":" + subscriberId + "," + page + "}");
				assertEquals("offset " + offset, list(call("logQuery", "{" + page + "}")).toString(),
						list(sub.nextJSON(BusFixture.WAIT)).toString());
			}
		} finally {
			sub.cancel();
		}
	}

	@Test
	public void deleteEntryAndDeleteAll() throws Exception {
		String id = add("1", "missed", "1").getString("id");
		add("2", "missed", "2");
		assertTrue(call("deleteEntry", "{\"id\":" + id + "}").getBoolean("returnValue"));
		// The same id a second time finds nothing and answers false.
		assertFalse(call("deleteEntry", "{\"id\":" + id + "}").getBoolean("returnValue"));
		assertEquals(1, call("logCount", "{}").getInt("count"));
		assertTrue(call("deleteAll", "{}").getBoolean("returnValue"));
		assertEquals(0, call("logCount", "{}").getInt("count"));
	}

	@Test
	public void rowsAreStillThereAfterTheDatabaseIsReopened() throws Exception {
		add("1", "missed", "1");
		// Closes the shared database under the running service; the next calls must still find the
		// row.
		Database.getDatabase().close();
		assertEquals(1, call("logCount", "{}").getInt("count"));
		assertEquals("number-1", list(call("logQuery", "{\"offset\":0,\"limit\":5}")).getJSONObject(0).getString("number"));
	}
}
