/*
 * Checks contact linking together with the vCard exporter and importer. Two contacts are saved and
 * linked over the bus, the person is exported as a version 3 UTF-8 card, and the card is read back
 * to JSON. The assertions first look at the raw card text for escaping and merged numbers, then at
 * the imported fields.
 */
package com.belraria.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.hub.BusFixture;

/** vCard writing and reading, and the merging of linked contacts' points, by their rules. */
public class ContactsRulesTest {

  static final String K = "palm://com.belraria.contacts/";

  @BeforeClass
  public static void launch() throws Exception {
    BusFixture.launch("com.belraria.contacts", "com.belraria.contacts.ContactsService");
  }

  static JSONObject call(String method, String json) throws Exception {
    return BusFixture.call(K + method, json);
  }

  /**
   * A person of two linked contacts is written as one card: the same number in two formats once,
   * text with commas, semicolons and line breaks escaped; reading the card gives the text back.
   */
  @Test
  public void linkedContactsMakeOneCardThatReadsBack() throws Exception {
    // This number and the first one in the next contact, both with label 3, differ only in
    // formatting.
    JSONObject ann = call("save", "{\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"companyName\":\"Smith, Jones; Partners\",\"notes\":\"gate 4\\nring twice\","
        + "\"phoneNumbers\":[{\"value\":\"(408) 555-0101\",\"label\":3}]}");
    JSONObject work = call("save", "{\"firstName\":\"Annie\",\"lastName\":\"Lee\",\"phoneNumbers\":[{\"value\":\"408-555-0101\",\"label\":3},"
        + "{\"value\":\"408-555-0199\",\"label\":1}],\"emailAddresses\":[{\"value\":\"ann@example.com\",\"label\":1}]}");
    // Links the second person into Ann's, so exporting Ann's person covers both contacts.
    call("link", "{\"primaryId\":\"" + ann.getString("personId") + "\",\"toLink\":[\"" + work.getString("personId") + "\"]}");

    File card = File.createTempFile("ann", ".vcf");
    FileOutputStream out = new FileOutputStream(card);
    new PalmVCardExporter(PalmVCardExporter.VCardVersion.Three, PalmVCardExporter.Charset.UTF8).export(ann.getString("personId"), out, false);
    out.close();
    String text = new String(Files.readAllBytes(card.toPath()), "UTF-8");
    // Splitting on CRLF followed by TEL counts the TEL lines: two, the shared number and
    // 408-555-0199.
    assertEquals(text, 2, text.split("\r\nTEL").length - 1);
    assertTrue(text, text.contains("\r\nORG:Smith\\, Jones\\; Partners\r\n") && text.contains("\r\nNOTE:gate 4\\nring twice\r\n"));
    assertTrue(text, text.contains("\r\nEMAIL;TYPE=INTERNET,WORK:ann@example.com\r\n"));

    JSONObject read = new PalmVCardImporter(PalmVCardImporter.ImporterType.JSON).convertVCardToJSON(card.getPath()).getJSONArray("list").getJSONObject(0);
    assertEquals("Smith, Jones; Partners", read.getString("companyName"));
    assertEquals("gate 4\nring twice", read.getString("notes"));
    JSONArray phones = read.getJSONArray("phoneNumbers");
    assertEquals(2, phones.length());
    // The first phone read back keeps label 3.
    assertEquals(3, phones.getJSONObject(0).getInt("label"));
  }
}
