/*
 * Checks how the calendar service expands a repeating series when one occurrence has been moved,
 * and which free times it reports for a day. setupDefaultData prepares the database before the
 * service starts. event builds setEvent requests, and day turns one day of a getEvents reply into
 * a short string that the assertions compare.
 */
package com.belraria.calendar;

import static org.junit.Assert.assertEquals;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.hub.BusFixture;

/** How a series expands around its exceptions, and the free time left on a day. */
public class CalendarRulesTest {

  static final String C = "palm://com.belraria.calendar/";

  @BeforeClass
  public static void launch() throws Exception {
    BusFixture.start();
    CalendarService.setupDefaultData();
    BusFixture.launch("com.belraria.calendar", "com.belraria.calendar.CalendarService");
  }

  static JSONObject call(String method, String json) throws Exception {
    return BusFixture.call(C + method, json);
  }

  /**
   * A null rrule makes a single event; otherwise the series gets endValidity as the literal string
   * Long.MAX_VALUE. more is appended as it stands, so it must begin with a comma.
   */
  static String event(String rrule, DateTime start, int hours, String more) throws Exception {
    return call("setEvent", "{\"subject\":\"e\",\"startTimestamp\":" + start.getMillis() + ",\"endTimestamp\":" + start.plusHours(hours).getMillis()
        + (rrule == null ? "" : ",\"rrule\":\"" + rrule + "\",\"endValidity\":\"Long.MAX_VALUE\"") + more + "}").getString("id");
  }

  /** The day's events as "start-end" in decimal hours, in order, then its free times (those not touching midnight). */
  static String day(DateTime day) throws Exception {
    JSONObject d = call("getEvents", "{\"startDate\":" + day.getMillis() + ",\"endDate\":" + day.getMillis() + ",\"freeTimes\":true}")
        .getJSONArray("days").getJSONObject(0);
    // Each event is packed as start*10000+end, so the TreeSet orders events by start and then by
    // end, and collapses identical pairs. A 9:30 to 11:30 event has decimals 950 and 1150, packs
    // to 9501150, and prints as 950-1150.
    java.util.TreeSet<Integer> times = new java.util.TreeSet<Integer>();
    JSONArray events = d.getJSONArray("events");
    for (int i = 0; i < events.length(); i++) {
      times.add(events.getJSONObject(i).getInt("start_decimal") * 10000 + events.getJSONObject(i).getInt("end_decimal"));
    }
    StringBuilder sb = new StringBuilder();
    for (int t : times) {
      sb.append(t / 10000).append('-').append(t % 10000).append(' ');
    }
    JSONArray free = d.getJSONArray("freeTimes");
    for (int i = 0; i < free.length(); i++) {
      sb.append('[').append(free.getJSONObject(i).getInt("start_decimal")).append(',').append(free.getJSONObject(i).getInt("end_decimal")).append(']');
    }
    return sb.toString().trim();
  }

  /**
   * A moved occurrence (an exception with parentId) takes the place of the series' one on its day;
   * an event past midnight and overlapping events cut the free time together.
   */
  @Test
  public void exceptionsReplaceOccurrencesAndFreeTimeIsCut() throws Exception {
    // Monday, three weeks ahead, at local midnight.
    DateTime monday = new LocalDate().plusWeeks(3).withDayOfWeek(1).toDateTimeAtStartOfDay();
    String series = event("RRULE:FREQ=WEEKLY;BYDAY=MO,TU;COUNT=4", monday.plusHours(9), 1, "");
    // Moves Tuesday's 9:00 occurrence of the series to 12:00, naming the series by parentId and
    // the replaced start by originalstartTimestamp.
    event(null, monday.plusDays(1).plusHours(12), 2, ",\"parentId\":" + series + ",\"originalstartTimestamp\":" + monday.plusDays(1).plusHours(9).getMillis());
    // Runs from Sunday 23:00 to Monday 01:00, so Monday shows 0-100.
    event(null, monday.minusHours(1), 2, "");
    event(null, monday.plusHours(9).plusMinutes(30), 2, "");
    event(null, monday.plusDays(1).plusHours(16), 1, "");

    // The only free time listed is 100 to 900. The events from 9:00 and 9:30 overlap, and the gap
    // after 11:30 runs to midnight, so it is left out.
    assertEquals("0-100 900-1000 950-1150 [100,900]", day(monday));
    assertEquals("1200-1400 1600-1700 [1400,1600]", day(monday.plusDays(1)));
    assertEquals("900-1000", day(monday.plusWeeks(1).plusDays(1)));
    // COUNT=4 covers Monday and Tuesday of the first two weeks only, so the third Monday is empty.
    assertEquals("", day(monday.plusWeeks(2)));
    assertEquals(4, call("getOccurenceCount", "{\"startTimestamp\":" + monday.plusHours(9).getMillis()
        + ",\"endValidity\":" + Long.MAX_VALUE + ",\"rrule\":\"RRULE:FREQ=WEEKLY;BYDAY=MO,TU;COUNT=4\"}").getInt("count"));
  }
}
