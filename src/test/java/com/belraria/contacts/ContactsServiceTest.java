package com.belraria.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.hub.BusFixture;

public class ContactsServiceTest {

  static final String K = "palm://com.belraria.contacts/";

  @BeforeClass
  public static void launch() throws Exception {
    BusFixture.launch("com.belraria.contacts", "com.belraria.contacts.ContactsService");
  }

  static JSONObject call(String method, String json) throws Exception {
    JSONObject r = BusFixture.call(K + method, json);
    return r;
  }

  @Test
  public void saveListLookupAndLink() throws Exception {
    JSONObject ann = call("save", "{\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"phoneNumbers\":[{\"value\":\"(408) 555-0101\",\"label\":3}],"
        + "\"emailAddresses\":[{\"value\":\"ann@example.com\",\"label\":1}]}");
    JSONObject bob = call("save", "{\"firstName\":\"Bob\",\"lastName\":\"Stone\",\"companyName\":\"Acme\"}");
    JSONArray list = call("list", "{\"filter\":\"Le\"}").getJSONArray("list");
    assertEquals(1, list.length());
    assertEquals(ann.getString("personId"), list.getJSONObject(0).getString("id"));
    JSONObject found = call("reverseLookup", "{\"value\":\"4085550101\"}");
    assertEquals(ann.getString("personId"), found.getJSONObject("record").getString("id"));
    assertEquals(1, call("reverseLookupEmails", "{\"emails\":[\"ANN@example.com\",\"nobody@example.com\"]}").getJSONArray("matches").length());
    JSONObject details = call("details", "{\"id\":\"" + ann.getString("personId") + "\"}").getJSONObject("record");
    assertEquals("ann@example.com", details.getJSONArray("emailAddresses").getJSONObject(0).getString("value"));
    String phoneId = details.getJSONArray("phoneNumbers").getJSONObject(0).getString("id");

    assertTrue(call("link", "{\"primaryId\":\"" + ann.getString("personId") + "\",\"toLink\":[\"" + bob.getString("personId") + "\"]}").getBoolean("returnValue"));
    assertEquals(2, call("details", "{\"id\":\"" + ann.getString("personId") + "\",\"collapse\":false}").getJSONArray("list").length());
    assertTrue(call("unlink", "{\"id\":\"" + bob.getString("contactId") + "\"}").getBoolean("returnValue"));

    assertTrue(call("setQuickDial", "{\"contactPointId\":\"" + phoneId + "\",\"quickDial\":\"a\"}").getBoolean("returnValue"));
    assertEquals("a", call("getQuickDials", "{}").getJSONArray("list").getJSONObject(0).getString("quickDial"));
    assertTrue(call("markVIP", "{\"id\":\"" + ann.getString("personId") + "\",\"type\":\"contact\",\"value\":true}").getBoolean("returnValue"));
    assertTrue(call("delete", "{\"id\":\"" + bob.getString("contactId") + "\"}").getBoolean("returnValue"));
    assertEquals("NoContact", call("details", "{\"id\":\"" + bob.getString("personId") + "\"}").getString("errorCode"));
  }

  @Test
  public void simPhonebookFromTelephony() throws Exception {
    JSONObject r = call("setSIMContacts", "{\"verbose\":true,\"list\":[{\"index\":1,\"name\":\"Voicemail\",\"number\":\"+15550001\"},"
        + "{\"index\":2,\"name\":\"Home\",\"number\":\"5550002\"}]}");
    assertEquals(2, r.getJSONArray("ids").length());
    assertEquals("Home", call("reverseLookup", "{\"value\":\"5550002\"}").getJSONObject("record").getString("firstName"));
    // the SIM drops index 1: its contact goes
    call("setSIMContacts", "{\"list\":[{\"index\":2,\"name\":\"Home\",\"number\":\"5550002\"}]}");
    assertTrue(call("reverseLookup", "{\"value\":\"+15550001\"}").isNull("record"));
  }

  @Test
  public void vCards() throws Exception {
    File f = File.createTempFile("two", ".vcf");
    FileWriter w = new FileWriter(f);
    w.write("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Poe;Edgar;;;\r\nFN:Edgar Poe\r\nTEL;TYPE=HOME:+1 555 0199\r\nEMAIL;TYPE=INTERNET:ed@example.com\r\nEND:VCARD\r\n"
        + "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Shelley;Mary\r\nORG:Frankenworks\r\nTEL;CELL:555-0200\r\nEND:VCARD\r\n");
    w.close();
    assertEquals(2, call("countVCardContacts", "{\"filePath\":\"" + f.getPath() + "\"}").getInt("count"));
    call("readVCard", "{\"filePath\":\"" + f.getPath() + "\"}");
    assertEquals(2, call("importVCard", "{\"filePath\":\"" + f.getPath() + "\"}").getInt("count"));
    JSONObject mary = call("reverseLookup", "{\"value\":\"555-0200\"}");
    JSONObject card = call("makeVCard", "{\"personId\":\"" + mary.getJSONObject("record").getString("id") + "\"}");
    String text = new String(java.nio.file.Files.readAllBytes(new File(card.getString("file")).toPath()), "UTF-8");
    assertTrue(text, text.contains("N:Shelley;Mary;;;\r\n") && text.contains("ORG:Frankenworks\r\n") && text.contains("TEL;TYPE=CELL:555-0200\r\n"));
  }
}
