/*
 * Drives the notes service end to end over the bus fixture. The service is launched once for the
 * class, and a single test then creates, updates, searches and deletes notes through service
 * calls. It also checks the stored Memo records directly. A read-only memo is written through the
 * record layer rather than the service, so the test can check that the service refuses to delete
 * it.
 */
package com.belraria.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.pim.Memo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.hub.BusFixture;

public class NotesServiceTest {

  static final String N = "palm://com.belraria.notes/";

  @BeforeClass
  public static void launch() throws Exception {
    BusFixture.launch("com.belraria.notes", "com.belraria.notes.NotesService");
  }

  @Test
  public void memoCrud() throws Exception {
    // saveNote without an id creates a note and answers with its new id, which the later calls
    // reuse.
    String id = BusFixture.call(N + "saveNote", "{\"title\":\"Shopping\",\"text\":\"Shopping\\nmilk, bread\",\"color\":\"yellow\",\"position\":1}").getString("id");
    BusFixture.call(N + "saveNote", "{\"title\":\"Call Bob\",\"text\":\"Call Bob\",\"position\":2}");
    // Only id and color are sent; the getNote checks below expect the other fields, such as text,
    // to keep their earlier values.
    BusFixture.call(N + "saveNote", "{\"id\":\"" + id + "\",\"color\":\"blue\"}");
    JSONObject note = BusFixture.call(N + "getNote", "{\"id\":\"" + id + "\"}");
    assertEquals("Shopping\nmilk, bread", note.getString("text"));
    assertEquals("blue", note.getString("color"));

    // The filter word appears only in the first note's text and in no title, so this single hit
    // shows the text is searched.
    JSONArray found = BusFixture.call(N + "getNotes", "{\"filter\":\"bread\"}").getJSONArray("list");
    assertEquals(1, found.length());
    assertEquals("Shopping", found.getJSONObject(0).getString("title"));

    Memo readOnly = new Memo();
    readOnly.setTextData("fixed");
    readOnly.setReadOnly(true);
    readOnly.save();
    // The id goes in as a JSON number, unquoted, unlike the string ids sent above.
    assertEquals("errNotSupported", BusFixture.call(N + "deleteNote", "{\"id\":" + readOnly.getId() + "}").getString("errorCode"));
    assertTrue(BusFixture.call(N + "deleteNote", "{\"id\":\"" + id + "\"}").getBoolean("returnValue"));
    assertEquals("errNotFound", BusFixture.call(N + "getNote", "{\"id\":\"" + id + "\"}").getString("errorCode"));
    // Two remain, the second note and the read-only memo, so the service's notes are Memo records
    // in the database this test reads.
    assertEquals(2, ActiveRecord.findAll(Memo.class).size());
  }
}
