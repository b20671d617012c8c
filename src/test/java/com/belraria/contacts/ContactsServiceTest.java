/*
 * Exercises the contacts service end to end over the bus, with each test sending JSON requests
 * through call and checking the JSON replies. Records made by one call are found again by later
 * calls through the ids the service returns, so steps within a test run in order. The SIM tests
 * depend on the telephony service started before the contacts service in launch. The /crud tests
 * make an account owned by an app id and then call as that app, so that ownership and change
 * tracking can be checked. All tests share one running service and one store, so data saved by one
 * test stays visible to the others.
 */
package com.belraria.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belraria.oasis.activerecord.ActiveRecord;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belraria.accounts.Account;
import com.belraria.accounts.AccountTypeService;
import com.belraria.contacts.sim.SIMContact;
import com.belraria.pim.Contact;

import stubs.hub.BusFixture;
import stubs.hub.HubClient;
import stubs.til.TilFixture;

public class ContactsServiceTest {

  /**
   * Bus URI prefix of the contacts service; call appends the method name to it.
   */
  static final String K = "palm://com.belraria.contacts/";

  /**
   * Runs once for the class: telephony is started first, and then the contacts service is launched
   * on the bus.
   */
  @BeforeClass
  public static void launch() throws Exception {
    // the SIM phonebook goes through telephony on the TIL stand-in
    TilFixture.startTelephony();
    BusFixture.launch("com.belraria.contacts", "com.belraria.contacts.ContactsService");
  }

  /**
   * Sends json to the named method and returns the parsed reply, with no caller app id.
   */
  static JSONObject call(String method, String json) throws Exception {
    return BusFixture.call(K + method, json);
  }

  @Test
  public void saveListLookupAndLink() throws Exception {
    // The save reply carries both a personId and a contactId, and later steps use each of them.
    JSONObject ann = call("save", "{\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"phoneNumbers\":[{\"value\":\"(408) 555-0101\",\"label\":3}],"
        + "\"emailAddresses\":[{\"value\":\"ann@example.com\",\"label\":1}]}");
    JSONObject bob = call("save", "{\"firstName\":\"Bob\",\"lastName\":\"Stone\",\"companyName\":\"Acme\"}");
    // The filter "Le" matches only the first saved contact, so the test expects exactly one entry,
    // whose id is that contact's person id.
    JSONArray list = call("list", "{\"filter\":\"Le\"}").getJSONArray("list");
    assertEquals(1, list.length());
    assertEquals(ann.getString("personId"), list.getJSONObject(0).getString("id"));
    // The digits-only value has to match the number saved with parentheses, a space and a dash.
    JSONObject found = call("reverseLookup", "{\"value\":\"4085550101\"}");
    assertEquals(ann.getString("personId"), found.getJSONObject("record").getString("id"));
    // Of the two addresses, only the one that differs from the saved address by letter case is
    // expected to match.
    assertEquals(1, call("reverseLookupEmails", "{\"emails\":[\"ANN@example.com\",\"nobody@example.com\"]}").getJSONArray("matches").length());
    JSONObject details = call("details", "{\"id\":\"" + ann.getString("personId") + "\"}").getJSONObject("record");
    assertEquals("ann@example.com", details.getJSONArray("emailAddresses").getJSONObject(0).getString("value"));
    // The phone's contact-point id is kept for the quick dial step below.
    String phoneId = details.getJSONArray("phoneNumbers").getJSONObject(0).getString("id");

    // Links by person ids: the second person's profile is joined to the first.
    assertTrue(call("link", "{\"primaryId\":\"" + ann.getString("personId") + "\",\"toLink\":[\"" + bob.getString("personId") + "\"]}").getBoolean("returnValue"));
    // With collapse false, details lists each linked profile, two here, beside the person record.
    JSONObject profiles = call("details", "{\"id\":\"" + ann.getString("personId") + "\",\"collapse\":false}");
    assertEquals(2, profiles.getJSONArray("list").length());
    // the person record is given as its data
    assertEquals("Ann", profiles.getJSONObject("person").getString("firstName"));
    // Unlink takes a contact id, not a person id.
    assertTrue(call("unlink", "{\"id\":\"" + bob.getString("contactId") + "\"}").getBoolean("returnValue"));

    assertTrue(call("setQuickDial", "{\"contactPointId\":\"" + phoneId + "\",\"quickDial\":\"a\"}").getBoolean("returnValue"));
    assertEquals("a", call("getQuickDials", "{}").getJSONArray("list").getJSONObject(0).getString("quickDial"));
    assertTrue(call("markVIP", "{\"id\":\"" + ann.getString("personId") + "\",\"type\":\"contact\",\"value\":true}").getBoolean("returnValue"));
    // After the unlink the second contact is deleted by its contact id, and the test then expects
    // its person id to give the errorCode NoContact.
    assertTrue(call("delete", "{\"id\":\"" + bob.getString("contactId") + "\"}").getBoolean("returnValue"));
    assertEquals("NoContact", call("details", "{\"id\":\"" + bob.getString("personId") + "\"}").getString("errorCode"));
  }

  @Test
  public void simPhonebookFromTelephony() throws Exception {
    JSONObject simAccount = call("getSIMAccount", "{}");
    assertTrue(simAccount.getBoolean("returnValue"));
    // The account record is read straight from the store to check its domain.
    assertEquals("simphonebook", ActiveRecord.findById(Account.class, simAccount.getLong("accountId")).getAccountDomain());
    // With verbose true, the reply holds one id for each SIM entry given, two here.
    JSONObject r = call("setSIMContacts", "{\"verbose\":true,\"list\":[{\"index\":1,\"name\":\"Voicemail\",\"number\":\"+15550001\"},"
        + "{\"index\":2,\"name\":\"Home\",\"number\":\"5550002\"}]}");
    assertEquals(2, r.getJSONArray("ids").length());
    assertEquals("Home", call("reverseLookup", "{\"value\":\"5550002\"}").getJSONObject("record").getString("firstName"));
    // the SIM drops index 1: its contact goes
    call("setSIMContacts", "{\"list\":[{\"index\":2,\"name\":\"Home\",\"number\":\"5550002\"}]}");
    // The entry at index 1 is missing from the second list, so its number is expected to find no
    // record.
    assertTrue(call("reverseLookup", "{\"value\":\"+15550001\"}").isNull("record"));
  }

  @Test
  public void linkedContactsContactPointsAndAddresses() throws Exception {
    JSONObject cy = call("save", "{\"firstName\":\"Cy\",\"lastName\":\"Quill\",\"category\":\"friends\",\"phoneNumbers\":[{\"value\":\"555-0707\",\"label\":1}],"
        + "\"addresses\":[{\"streetAddress\":\"1 Main St\",\"city\":\"Quilltown\",\"label\":1}]}");
    JSONObject linked = call("getLinkedContacts", "{\"id\":\"" + cy.getString("personId") + "\"}").getJSONArray("list").getJSONObject(0);
    // Two fields are joined into one string so that a single assertion checks both.
    assertEquals("friends local", linked.getString("category") + " " + linked.getString("accountDomain"));
    JSONArray points = call("listUniqueContactPoints", "{\"filter\":\"Quill\",\"includePhones\":true}").getJSONArray("list");
    // The point's type and value are compared together as one string.
    assertEquals("PHONE 555-0707", points.getJSONObject(0).getString("type") + " " + points.getJSONObject(0).getString("value"));
    JSONObject address = call("listAllPhysicalAddresses", "{\"filter\":\"Quill\"}").getJSONArray("list").getJSONObject(0);
    // Address fields in this reply are keyed with the prefix "Address.".
    assertEquals("Quilltown 1", address.getString("Address.city") + " " + address.getInt("Address.label"));
  }

  /** A contact saved in the SIM account goes to the SIM through telephony, at the index the SIM gave it. */
  @Test
  public void contactSavedToTheSim() throws Exception {
    // The SIM account id is passed as a string in the save request.
    String simAccount = call("getSIMAccount", "{}").getString("accountId");
    String id = call("save", "{\"accountId\":\"" + simAccount + "\",\"firstName\":\"Dora\",\"phoneNumbers\":[{\"value\":\"5550404\"}]}").getString("contactId");
    // The contactId of a contact saved to the SIM account is looked up as a SIMContact record,
    // which holds the SIM index.
    SIMContact sc = ActiveRecord.findById(SIMContact.class, Long.parseLong(id));
    // Reads the entry back from telephony at that index, so the check rests on what the SIM holds
    // and not on the contacts store.
    JSONObject entry = BusFixture.call("luna://com.belraria.telephony/simbookRead", "{\"type\":\"adn\",\"index\":" + sc.getIndex() + "}");
    assertEquals("Dora 5550404", entry.getJSONObject("extended").getString("name") + " " + entry.getJSONObject("extended").getString("number"));
  }

  @Test
  public void pictureScaledByTheImageService() throws Exception {
    // The source picture is 640 by 960 pixels, in portrait orientation.
    File photo = File.createTempFile("photo", ".png");
    ImageIO.write(new BufferedImage(640, 960, BufferedImage.TYPE_INT_RGB), "png", photo);
    String id = call("save", "{\"firstName\":\"Pic\"}").getString("contactId");
    // The crop window asks for a width of 640 with the focus at the centre.
    JSONObject r = call("saveContactPicture", "{\"contactId\":\"" + id + "\",\"path\":\"" + photo.getPath()
        + "\",\"cropInfo\":{\"window\":{\"suggestedXSize\":640,\"focusX\":0.5,\"focusY\":0.5}}}");
    BufferedImage square = ImageIO.read(new File(r.getString("pictureLoc")));
    BufferedImage big = ImageIO.read(new File(r.getString("pictureLocBig")));
    // The square picture is expected at 50x50, and the big one at 320x480, which is half of
    // 640x960 on each side.
    assertEquals("50x50 320x480", square.getWidth() + "x" + square.getHeight() + " " + big.getWidth() + "x" + big.getHeight());
  }

  @Test
  public void vCards() throws Exception {
    // Two cards: one in version 3.0 with TYPE= parameters, and one in 2.1 with the bare TEL;CELL
    // form.
    File f = File.createTempFile("two", ".vcf");
    FileWriter w = new FileWriter(f);
    w.write("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Poe;Edgar;;;\r\nFN:Edgar Poe\r\nTEL;TYPE=HOME:+1 555 0199\r\nEMAIL;TYPE=INTERNET:ed@example.com\r\nEND:VCARD\r\n"
        + "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Shelley;Mary\r\nORG:Frankenworks\r\nTEL;CELL:555-0200\r\nEND:VCARD\r\n");
    w.close();
    // The count is taken before anything is imported.
    assertEquals(2, call("countVCardContacts", "{\"filePath\":\"" + f.getPath() + "\"}").getInt("count"));
    // readVCard is called with the same file, but its reply is not checked.
    call("readVCard", "{\"filePath\":\"" + f.getPath() + "\"}");
    assertEquals(2, call("importVCard", "{\"filePath\":\"" + f.getPath() + "\"}").getInt("count"));
    JSONObject mary = call("reverseLookup", "{\"value\":\"555-0200\"}");
    // makeVCard writes the card to a file and returns that file's path.
    JSONObject card = call("makeVCard", "{\"personId\":\"" + mary.getJSONObject("record").getString("id") + "\"}");
    String text = new String(java.nio.file.Files.readAllBytes(new File(card.getString("file")).toPath()), "UTF-8");
    // The output is expected to pad N to five fields and to write TYPE=CELL even though the input
    // used 2.1 syntax; the text is passed as the message so that a failure shows it.
    assertTrue(text, text.contains("N:Shelley;Mary;;;\r\n") && text.contains("ORG:Frankenworks\r\n") && text.contains("TEL;TYPE=CELL:555-0200\r\n"));
  }

  /** The accounts app's /crud (its appId must own the account) and /palmCrud, with change tracking. */
  @Test
  public void crudWithChangeTracking() throws Exception {
    // The account belongs to the app com.example.sync, and its CONTACTS service is added after the
    // save.
    Account acct = new Account();
    acct.setFromJSONObject(new JSONObject("{\"appID\":\"com.example.sync\",\"accountDomain\":\"example\",\"name\":\"Example\"}"));
    AccountTypeService service = new AccountTypeService();
    service.setServiceType("CONTACTS");
    acct.save();
    acct.getAccountServices().push(service);
    // A JSON member fragment, spliced into the request bodies below.
    String a = "\"accountId\":\"" + acct.getAccountTag() + "\"";
    HubClient bus = BusFixture.client();
    String crud = K + "crud/";

    // A caller whose app id does not own the account gets "Account not found".
    assertEquals("Account not found", bus.call(crud + "createContact", "{" + a + ",\"contact\":{}}", "com.example.other", true)
        .nextJSON(BusFixture.WAIT).getString("errorText"));
    // Tracking is started by the owning app before any changes it should see.
    assertTrue(bus.call(crud + "startTracking", "{" + a + "}", "com.example.sync", true).nextJSON(BusFixture.WAIT).getBoolean("returnValue"));
    // made by the syncing app itself: not reported back to it
    String synced = bus.call(crud + "createContact", "{" + a + ",\"externalId\":\"x1\",\"contact\":{\"firstName\":\"Sync\",\"lastName\":\"One\"}}",
        "com.example.sync", true).nextJSON(BusFixture.WAIT).getString("id");
    String gone = bus.call(crud + "createContact", "{" + a + ",\"externalId\":\"x2\",\"contact\":{\"firstName\":\"Sync\",\"lastName\":\"Two\"}}",
        "com.example.sync", true).nextJSON(BusFixture.WAIT).getString("id");
    // The contact created and then deleted by the syncing app is expected to appear in neither
    // list of changes.
    assertTrue(bus.call(crud + "deleteContact", "{" + a + ",\"id\":\"" + synced + "\"}", "com.example.sync", true)
        .nextJSON(BusFixture.WAIT).getBoolean("returnValue"));
    // deleted by the user in the contacts app: reported with its external id
    assertTrue(call("delete", "{\"id\":\"" + gone + "\"}").getBoolean("returnValue"));
    // Made through palmCrud with trackChange true, so the test expects it in the changed list.
    String added = call("palmCrud/createContact", "{" + a + ",\"trackChange\":true,\"contact\":{\"firstName\":\"Hand\",\"lastName\":\"Made\"}}").getString("id");

    JSONObject changes = bus.call(crud + "getChanges", "{" + a + "}", "com.example.sync", true).nextJSON(BusFixture.WAIT);
    // Only the palmCrud contact is expected as changed, because the two contacts made by the
    // syncing app do not count.
    assertEquals("[{\"id\":\"" + added + "\"}]", changes.getJSONArray("changed").toString());
    JSONArray deleted = changes.getJSONArray("deleted");
    assertEquals(1, deleted.length());
    // The contact deleted through the contacts app is reported with both its id and its external
    // id, x2.
    assertEquals(gone + " x2", deleted.getJSONObject(0).getString("id") + " " + deleted.getJSONObject(0).getString("externalId"));
    // Returning the token closes those changes, so the next getChanges is expected to be empty.
    assertTrue(call("palmCrud/doneWithChanges", "{" + a + ",\"token\":\"" + changes.getString("token") + "\"}").getBoolean("returnValue"));
    changes = call("palmCrud/getChanges", "{" + a + "}");
    assertEquals(0, changes.getJSONArray("changed").length() + changes.getJSONArray("deleted").length());
    // Three contacts were created and two deleted, so one remains.
    assertEquals(1, call("palmCrud/listContacts", "{" + a + ",\"limit\":10}").getInt("count"));
  }

  /** An account of the app appId, as the accounts app makes it for a /crud caller. */
  static String crudAccount(String appId) throws Exception {
    // Builds the same kind of account as crudWithChangeTracking, owned by appId.
    Account acct = new Account();
    acct.setFromJSONObject(new JSONObject("{\"appID\":\"" + appId + "\",\"accountDomain\":\"example\",\"name\":\"Example\"}"));
    AccountTypeService service = new AccountTypeService();
    service.setServiceType("CONTACTS");
    acct.save();
    acct.getAccountServices().push(service);
    // Returns a JSON member fragment and not an object, so callers wrap it in braces.
    return "\"accountId\":\"" + acct.getAccountTag() + "\"";
  }

  /** A /crud caller's pictures come from the media folder or the contacts' picture folder; another file is not copied. */
  @Test
  public void crudPictureSources() throws Exception {
    String a = crudAccount("com.example.pics");
    // A plain file that lies outside both picture sources.
    File notes = File.createTempFile("notes", ".txt");
    Files.write(notes.toPath(), "private notes".getBytes("UTF-8"));
    String own = call("save", "{\"firstName\":\"Pia\"}").getString("contactId");
    // Asks the service for a path in the contacts' picture folder for an existing contact, then
    // writes the bytes "picture" there.
    File picture = new File(call("generateContactPicturePath", "{\"id\":\"" + own + "\"}").getString("path"));
    Files.write(picture.toPath(), "picture".getBytes("UTF-8"));
    HubClient bus = BusFixture.client();
    // listPic names the outside file and incomingPic names the folder file, so the test expects
    // only the second to be copied.
    String id = bus.call(K + "crud/createContact", "{" + a + ",\"contact\":{\"firstName\":\"Pat\",\"listPic\":\"" + notes.getPath()
        + "\",\"incomingPic\":\"" + picture.getPath() + "\"}}", "com.example.pics", true).nextJSON(BusFixture.WAIT).getString("id");
    // Updating incomingPic to the outside file still returns true, and the check below expects the
    // big picture to keep the folder file's bytes.
    assertTrue(bus.call(K + "crud/updateContact", "{" + a + ",\"id\":\"" + id + "\",\"contact\":{\"incomingPic\":\"" + notes.getPath() + "\"}}",
        "com.example.pics", true).nextJSON(BusFixture.WAIT).getBoolean("returnValue"));
    Contact c = ActiveRecord.findById(Contact.class, Long.parseLong(id));
    // The square picture came from the outside file, so it is expected to be null or empty; the
    // path is passed as the message.
    assertTrue(c.getPictureLocSquare(), c.getPictureLocSquare() == null || c.getPictureLocSquare().isEmpty());
    assertEquals("picture", new String(Files.readAllBytes(new File(c.getPictureLocBig()).toPath()), "UTF-8"));
    // its own picture, named again, stays as it is
    assertTrue(bus.call(K + "crud/updateContact", "{" + a + ",\"id\":\"" + id + "\",\"contact\":{\"incomingPic\":\"" + c.getPictureLocBig() + "\"}}",
        "com.example.pics", true).nextJSON(BusFixture.WAIT).getBoolean("returnValue"));
    assertEquals("picture", new String(Files.readAllBytes(new File(c.getPictureLocBig()).toPath()), "UTF-8"));
  }

  /** Points named by id in a /crud call are the contact's own: another contact's stay as they are. */
  @Test
  public void crudPointsOfTheContactOnly() throws Exception {
    String a = crudAccount("com.example.points");
    String eve = call("save", "{\"firstName\":\"Eve\",\"phoneNumbers\":[{\"value\":\"5550303\"}],\"emailAddresses\":[{\"value\":\"eve@example.com\"}]}")
        .getString("contactId");
    // profileDetails takes a contact id and returns the ids of the phone and email points.
    JSONObject record = call("profileDetails", "{\"id\":\"" + eve + "\"}").getJSONObject("record");
    String phone = record.getJSONArray("phoneNumbers").getJSONObject(0).getString("id");
    String email = record.getJSONArray("emailAddresses").getJSONObject(0).getString("id");
    HubClient bus = BusFixture.client();
    // Creates a contact that names the first contact's phone id with a new value; the reply is not
    // checked.
    bus.call(K + "crud/createContact", "{" + a + ",\"contact\":{\"firstName\":\"Max\",\"phoneNumbers\":[{\"id\":\"" + phone + "\",\"value\":\"5550999\"}]}}",
        "com.example.points", true).nextJSON(BusFixture.WAIT);
    String id = bus.call(K + "crud/createContact", "{" + a + ",\"contact\":{\"firstName\":\"Max\"}}", "com.example.points", true)
        .nextJSON(BusFixture.WAIT).getString("id");
    // Asks to delete the first contact's email by id, through a different contact.
    bus.call(K + "crud/updateContact", "{" + a + ",\"id\":\"" + id + "\",\"contact\":{\"emailAddresses\":[{\"id\":\"" + email + "\",\"toDelete\":true}]}}",
        "com.example.points", true).nextJSON(BusFixture.WAIT);
    record = call("profileDetails", "{\"id\":\"" + eve + "\"}").getJSONObject("record");
    // Both points of the first contact are expected to keep their original values.
    assertEquals("5550303 eve@example.com", record.getJSONArray("phoneNumbers").getJSONObject(0).getString("value") + " "
        + record.getJSONArray("emailAddresses").getJSONObject(0).getString("value"));
  }
}
