/*
 * Exercises the calendar service over the bus with the scheduler running beside it. It covers
 * event creation and change notification, range and busy-day queries on a daily series, reminders,
 * calendars and prefs, text formatting, and the crud methods that a sync app uses for its own
 * account. All tests talk to the same launched service and database, build their times from
 * MONDAY, and check either the replies or records read back through ActiveRecord.
 */
package com.belraria.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belraria.accounts.Account;
import com.belraria.accounts.AccountTypeService;
import com.belraria.accounts.SingletonAccount;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.pim.Calendar;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.hub.BusFixture;
import stubs.hub.HubClient;

public class CalendarServiceTest {

  static final String C = "palm://com.belraria.calendar/";

  /** Monday 10:00 of next week, local time. */
  static final DateTime MONDAY = new LocalDate().plusWeeks(1).withDayOfWeek(1).toDateTimeAtStartOfDay().plusHours(10);

  @BeforeClass
  public static void launch() throws Exception {
    BusFixture.start();
    // as the default database builder (002) does: prefs, the local calendar, the event tables, time zones
    CalendarService.setupDefaultData();
    BusFixture.launch("com.belraria.taskScheduler", "com.belraria.luna.scheduler.SchedulerService");
    BusFixture.launch("com.belraria.calendar", "com.belraria.calendar.CalendarService");
  }

  static JSONObject call(String method, String json) throws Exception {
    return BusFixture.call(C + method, json);
  }

  @Test
  public void eventEditRangeQueriesAndReminder() throws Exception {
    HubClient.Call change = BusFixture.client().call(C + "getEventChange", "{\"subscribe\":true}", null, false);
    // The first reply on the change subscription reports false; the reply that follows setEvent
    // must report true.
    assertFalse(change.nextJSON(BusFixture.WAIT).getBoolean("changed"));

    long start = MONDAY.getMillis();
    long end = start + 1800000;
    // A daily series of five starting Monday, with a reminder 15 minutes before each start;
    // endValidity is sent as a string.
    long id = call("setEvent", "{\"subject\":\"standup\",\"startTimestamp\":" + start + ",\"endTimestamp\":" + end
        + ",\"rrule\":\"RRULE:FREQ=DAILY;COUNT=5\",\"endValidity\":\"Long.MAX_VALUE\",\"alarm\":\"-PT15M\"}").getLong("id");
    assertTrue(change.nextJSON(BusFixture.WAIT).getBoolean("changed"));
    change.cancel();

    JSONObject event = call("getEvent", "{\"id\":\"" + id + "\"}");
    assertEquals("standup", event.getString("subject"));
    assertEquals("DAILY", event.getJSONObject("rruleModel").getString("frequency"));

    // Wednesday's occurrence goes; the week shows Mon, Tue, Thu, Fri
    assertTrue(call("deleteEvent", "{\"id\":\"" + id + "\",\"series\":false,\"date\":" + MONDAY.plusDays(2).getMillis() + "}").getBoolean("returnValue"));
    // A seven-day range from Monday. Each day's event count is appended as one digit, so Monday to
    // Friday minus Wednesday reads 1101100.
    String range = "{\"startDate\":" + MONDAY.getMillis() + ",\"endDate\":" + MONDAY.plusDays(6).getMillis() + "}";
    JSONArray days = call("getEvents", range).getJSONArray("days");
    StringBuilder perDay = new StringBuilder();
    for (int i = 0; i < days.length(); i++) {
      perDay.append(days.getJSONObject(i).getJSONArray("events").length());
    }
    assertEquals("1101100", perDay.toString());
    // the same range asked with free times is not answered from the plain call's cache entry
    assertTrue(call("getEvents", range.replace("}", ",\"freeTimes\":true}")).getJSONArray("days").getJSONObject(0).has("freeTimes"));
    // An occurrence id is the series id, its start and its end joined by dashes, so Tuesday's id
    // carries the series times plus 86400000 ms, one day.
    assertEquals(id + "-" + (start + 86400000L) + "-" + (end + 86400000L),
        days.getJSONObject(1).getJSONArray("events").getJSONObject(0).getString("id"));
    // getBusyDays gives the same pattern as one string.
    assertEquals("1101100", call("getBusyDays", range).getString("days"));

    // the reminder of the occurrence after Monday's: Tuesday 09:45
    assertTrue(call("scheduleNextReminder", "{\"id\":\"" + id + "-" + start + "-" + end + "\"}").getBoolean("returnValue"));
    // The task key is calendar-event- followed by the series id. There must be exactly one such
    // task, and it must name the calendar app.
    JSONArray tasks = BusFixture.call("palm://com.belraria.taskScheduler/getTasks", "{\"key\":\"calendar-event-" + id + "\"}").getJSONArray("tasks");
    assertEquals(1, tasks.length());
    assertTrue(tasks.getJSONObject(0).toString().contains("com.belraria.app.calendar"));
  }

  @Test
  public void calendarsAndPrefs() throws Exception {
    JSONObject cals = call("getCalendars", "{}").getJSONObject("calendars");
    String local = null;
    // Looks for the calendar whose syncSource is Local; if several match, the last one found wins.
    for (java.util.Iterator<?> i = cals.keys(); i.hasNext();) {
      String key = (String) i.next();
      if ("Local".equals(cals.getJSONObject(key).optString("syncSource"))) {
        local = key;
      }
    }
    long localId = cals.getJSONObject(local).getLong("id");
    assertTrue(call("setCalendars", "{\"calendars\":[{\"id\":" + localId + ",\"color\":\"red\",\"excludeFromAll\":false}]}").getBoolean("returnValue"));
    // The stored record is read back, so the change is checked in the database and not only in the
    // reply.
    assertEquals("red", ActiveRecord.findById(Calendar.class, localId).color);

    // A first read before the write; its reply is not checked.
    call("getCalendarPrefs", "{}");
    call("setCalendarPrefs", "{\"startOfWeek\":2,\"userChangedstartOfWeek\":true,\"alarmSoundOn\":0}");
    JSONObject prefs = call("getCalendarPrefs", "{}");
    assertEquals(2, prefs.getInt("startOfWeek"));
    assertEquals(0, prefs.getInt("alarmSoundOn"));
  }

  @Test
  public void localCalendarInTheLocalAccount() throws Exception {
    JSONArray cals = call("getCalendarsForSyncAccount", "{\"id\":" + SingletonAccount.get().getId() + "}").getJSONArray("calendars");
    assertEquals("Local", cals.getJSONObject(0).getString("syncSource"));
  }

  @Test
  public void formatter() throws Exception {
    // A fixed local date and time, so the expected text does not depend on the day the test runs.
    long start = new DateTime(2026, 3, 2, 10, 0, 0, 0).getMillis();
    assertEquals("Mon, Mar 2, 2026, 10:00 AM - 11:00 AM", call("formatter/formatEventInfo",
        "{\"start\":" + start + ",\"end\":" + (start + 3600000) + ",\"allDay\":false}").getString("value"));
    assertEquals("[\"No repeat\",\"Daily\",\"Weekly\"]", call("formatter/formatRepeatStrings",
        "{\"list\":[\"never\",\"daily\",\"weekly\"],\"start\":" + start + "}").getJSONArray("list").toString());
    // Alarm values are ISO 8601 durations: -PT90M is 90 minutes before the start, and PT0M is at
    // the start.
    assertEquals("[\"No reminder\",\"1 hour and 30 minutes before\",\"At start time\"]", call("formatter/formatAlarmStrings",
        "{\"list\":[\"none\",\"-PT90M\",\"PT0M\"]}").getJSONArray("list").toString());
  }

  @Test
  public void crudForTheAccountsApp() throws Exception {
    Account acct = new Account();
    // The account belongs to the app com.example.sync and gets a CALENDAR service; its tag
    // identifies it to the crud methods.
    acct.setFromJSONObject(new JSONObject("{\"appID\":\"com.example.sync\",\"accountDomain\":\"example\",\"name\":\"Example\"}"));
    AccountTypeService service = new AccountTypeService();
    service.setServiceType("CALENDAR");
    acct.save();
    acct.getAccountServices().push(service);
    String tag = acct.getAccountTag();
    String crud = C + "crud/";
    HubClient bus = BusFixture.client();

    // The same account, asked for by a different app id, is reported as not found.
    JSONObject refused = bus.call(crud + "createCalendar", "{\"accountId\":\"" + tag + "\",\"calendar\":{\"name\":\"Team\"}}",
        "com.example.other", true).nextJSON(BusFixture.WAIT);
    assertEquals("Account not found", refused.getString("errorText"));

    String calId = bus.call(crud + "createCalendar", "{\"accountId\":\"" + tag + "\",\"calendar\":{\"name\":\"Team\",\"externalId\":\"t1\"}}",
        "com.example.sync", true).nextJSON(BusFixture.WAIT).getString("calendarId");
    // Tracking is started before the event is created with trackChange, and getChanges then lists
    // that event's id under changed.
    assertTrue(bus.call(crud + "startTracking", "{\"accountId\":\"" + tag + "\"}", "com.example.sync", true).nextJSON(BusFixture.WAIT)
        .getBoolean("returnValue"));
    long start = MONDAY.plusWeeks(1).getMillis();
    // The timestamps are sent as strings here.
    String eventId = bus.call(crud + "createEvent", "{\"calendarId\":\"" + calId + "\",\"trackChange\":true,\"event\":{\"subject\":\"review\",\"startTimestamp\":\""
        + start + "\",\"endTimestamp\":\"" + (start + 3600000) + "\"}}", "com.example.sync", true).nextJSON(BusFixture.WAIT).getString("eventId");

    JSONArray events = bus.call(crud + "listEvents", "{\"calendarId\":\"" + calId + "\",\"offset\":0,\"limit\":10}", "com.example.sync", true)
        .nextJSON(BusFixture.WAIT).getJSONArray("events");
    assertEquals(1, events.length());
    assertEquals("review", events.getJSONObject(0).getString("subject"));

    JSONObject changes = bus.call(crud + "getChanges", "{\"accountId\":\"" + tag + "\"}", "com.example.sync", true).nextJSON(BusFixture.WAIT);
    JSONArray changed = changes.getJSONArray("events").getJSONObject(0).getJSONArray("changed");
    assertEquals(eventId, changed.getJSONObject(0).getString("id"));
  }
}
