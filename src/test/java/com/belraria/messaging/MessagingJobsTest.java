package com.belraria.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belraria.accounts.AccountType;
import com.belraria.data.carriernetworksettings.CarrierFixture;
import com.belraria.messaging.accounts.IMAccount;
import com.belraria.messaging.data.ContactChatThread;
import com.belraria.messaging.data.RichMessage;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.pim.Contact;
import com.belraria.pim.Folder;
import com.belraria.pim.Part;
import com.belraria.pim.PhoneNumber;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.hub.BusFixture;
import stubs.hub.HubClient;
import stubs.imtransport.ImTransportStandIn;
import stubs.mmsc.MmscStandIn;
import stubs.til.TilFixture;
import stubs.til.TilStandIn;

/** The messaging jobs through the hub, the launched services and the TIL stand-in. */
public class MessagingJobsTest {
  /**
   * Bus URI prefix of the messaging service; a method name is appended, sometimes after a category
   * such as sms/ or mms/.
   */
  private static final String M = "luna://com.belraria.messaging/";
  /**
   * Set once in launch and shared by every test: til injects telephony notifications and control
   * commands, and mmsc keeps the PDUs it has received.
   */
  private static TilStandIn til;
  private static MmscStandIn mmsc;
  private static ImTransportStandIn transport;

  @BeforeClass
  public static void launch() throws Exception {
    til = TilFixture.start();
    CarrierFixture.start();
    BusFixture.launch("com.belraria.taskScheduler", "com.belraria.luna.scheduler.SchedulerService");
    BusFixture.launch("com.belraria.accounts", "com.belraria.accounts.AccountsService");
    TilFixture.startTelephony();
    BusFixture.launch("com.belraria.messagingrouter", "com.belraria.messagingrouter.MessagingRouterService");
    BusFixture.launch("com.belraria.messaging", "com.belraria.messaging.services.MessagingService");
    // the MMSC stand-in on a free port, as the MMS proxy of the MMS settings; its WAP pushes go out through the TIL stand-in
    mmsc = new MmscStandIn(0).start();
    // The cast passes the token array as the varargs array itself, so each token becomes its own
    // argument of notify rather than a single nested array.
    mmsc.setPusher(tokens -> til.notify((Object[]) tokens));
    assertTrue(BusFixture.call(M + "mms/setMMSSettings", "{\"mmsc\":\"http://mms.standin.example/mms\",\"proxy\":\"127.0.0.1:"
        + mmsc.getPort() + "\",\"useMmscProxyPrefs\":true}").getBoolean("returnValue"));
    transport = new ImTransportStandIn(Integer.getInteger("hub.port"), "com.belraria.imtransport");
  }

  /** Subscribes to a register* notification of messaging; the first answer is its true. */
  private static HubClient.Call subscribe(String method) throws Exception {
    // The returned Call stays open and keeps collecting answers; callers must cancel it, which
    // every caller does in a finally block.
    HubClient.Call sub = BusFixture.client().call(M + method, "{\"subscribe\":true}");
    assertTrue(sub.nextJSON(BusFixture.WAIT).getBoolean("returnValue"));
    return sub;
  }

  /** The next answer of a subscription that has key, skipping others. */
  private static JSONObject next(HubClient.Call sub, String key) throws Exception {
    // Each read waits up to 3 * WAIT. Answers without the key are consumed and lost to later next
    // calls. The result is null once a read times out.
    for (JSONObject o = sub.nextJSON(3 * BusFixture.WAIT); o != null; o = sub.nextJSON(3 * BusFixture.WAIT)) {
      if (o.has(key)) {
        return o;
      }
    }
    return null;
  }

  /** createAccountAndLogin of an AIM account with the transport stand-in; its answer with key (e.g. accountId). */
  private static JSONObject createImAccount(String username, String password, String key) throws Exception {
    // Takes the first account type whose domain matches; createRelatedAccounts is sent as true.
    AccountType aim = ActiveRecord.findFirst(Sql.all(AccountType.class).where("domain = ?", "aol"));
    // The Call is never cancelled here; only the first answer carrying key is returned, or null if
    // none arrives within the wait.
    return next(BusFixture.client().call(M + "createAccountAndLogin", new JSONObject().put("accountTypeId", aim.getIdAsString())
        .put("username", username).put("password", password).put("createRelatedAccounts", true).toString()), key);
  }

  /** Polls for the message with this text in the given folder. */
  private static RichMessage waitForMessage(String text, String folderName) throws Exception {
    // Shorthand that matches on the messageText column.
    return waitForMessage("messageText", text, folderName);
  }

  /** Polls for the message with this value of column in the given folder. */
  private static RichMessage waitForMessage(String column, String value, String folderName) throws Exception {
    // Deadline of 3 * WAIT; the database is queried again every 200 ms until then.
    long end = System.currentTimeMillis() + 3 * BusFixture.WAIT;
    while (System.currentTimeMillis() < end) {
      // Column is concatenated into the SQL and only value is bound. Matches come from every
      // folder and are filtered by folder name afterwards. The first match in the right folder
      // wins, so a text reused by another test could return that older message.
      for (RichMessage m : ActiveRecord.find(Sql.all(RichMessage.class).where(column + " = ?", value))) {
        Folder f = m.getFolder();
        if (f != null && folderName.equals(f.getName())) {
          return m;
        }
      }
      Thread.sleep(200);
    }
    return null;
  }

  @Test
  public void smsFromComposeGoesOutThroughTheRouterAndTheTil() throws Exception {
    // One recipient gives a single message, hence isMultiple false.
    JSONObject r = BusFixture.call(M + "sendMessageFromCompose",
        "{\"recipientJSONArray\":[{\"value\":\"4085550101\"}],\"messageText\":\"hello til\"}");
    assertFalse(r.getBoolean("isMultiple"));
    // only a "success" answer of the TIL, passed on by the router, moves the message to Sent
    assertNotNull(waitForMessage("hello til", "Messaging Sent"));
  }

  @Test
  public void sentFolderListsItsMessages() throws Exception {
    BusFixture.call(M + "sendMessageFromCompose", "{\"recipientJSONArray\":[{\"value\":\"4085550111\"}],\"messageText\":\"in the folder\"}");
    // The message must first reach Sent; otherwise sent is null and the id lookup below throws.
    RichMessage sent = waitForMessage("in the folder", "Messaging Sent");
    // the message's own columns: its text and its full time stamp
    JSONArray list = BusFixture.call(M + "sms/getMessagesFromFolder", "{\"folderName\":\"Messaging Sent\"}").getJSONArray("list");
    JSONObject listed = null;
    // Scans the whole list and keeps the entry whose id equals the sent message's id; listed stays
    // null when none matches, and the getString below then throws.
    for (int i = 0; i < list.length(); i++) {
      listed = sent.getIdAsString().equals(list.getJSONObject(i).getString("id")) ? list.getJSONObject(i) : listed;
    }
    assertEquals("in the folder", listed.getString("messageText"));
    // The listed timestamp must equal the stored one exactly as a long, not just to the second.
    assertEquals(sent.getTimeStamp(), listed.getLong("timeStamp"));
  }

  @Test
  public void incomingSmsReachesAChatThreadAndTheSubscribers() throws Exception {
    // The subscription is opened before the SMS is injected, so its notification cannot arrive
    // before anyone listens.
    HubClient.Call sub = BusFixture.client().call(M + "registerForIncomingMessages", "{\"subscribe\":true}");
    try {
      assertTrue(sub.nextJSON(BusFixture.WAIT).getBoolean("returnValue"));
      assertEquals("ok", til.control("sms 4085550202 incoming words"));
      JSONObject incoming = sub.nextJSON(3 * BusFixture.WAIT);
      // Answers of any type other than SMS are skipped; a timeout leaves incoming null and the
      // getString below throws.
      while (incoming != null && !"SMS".equals(incoming.optString("messageType"))) {
        incoming = sub.nextJSON(3 * BusFixture.WAIT); // an MMS of another test
      }
      assertEquals("incoming words", incoming.getString("messageText"));
      // Checks the conversation list text for a summary equal to the incoming text.
      assertTrue(BusFixture.call(M + "getConversationList", "{}").toString().contains("\"summary\":\"incoming words\""));
    } finally {
      sub.cancel();
    }
  }

  @Test
  public void composeDraftIsSavedAndRestored() throws Exception {
    // The draft is saved with one recipient and then restored with no parameters, so the restore
    // returns the saved draft's text and recipient.
    assertTrue(BusFixture.call(M + "saveComposeAsDraft",
        "{\"recipientJSONArray\":[{\"value\":\"4085550303\"}],\"messageText\":\"half written\"}").getBoolean("returnValue"));
    JSONObject r = BusFixture.call(M + "restoreComposeFromDraft", "{}");
    assertEquals("half written", r.getString("messageText"));
    assertEquals("4085550303", r.getJSONArray("recipientJSONArray").getJSONObject(0).getString("value"));
  }

  @Test
  public void notificationPreferenceIsKept() throws Exception {
    // Turning notifications off must show up as enableNotification false in the combined
    // preferences.
    assertTrue(BusFixture.call(M + "setNotificationPreferences", "{\"isEnabledNotification\":false}").getBoolean("returnValue"));
    JSONObject prefs = BusFixture.call(M + "getAllMessagingPreferences", "{}");
    assertFalse(prefs.getJSONObject("messagingPrefs").getBoolean("enableNotification"));
    assertTrue(prefs.getJSONObject("carrierSettings").has("mmscMessageSizeLimit"));
  }

  /**
   * Expected size worked through: 300 * 1024 = 307200, minus 20 * 1024 = 20480, gives 286720
   * bytes.
   */
  @Test
  public void maxMmsAttachmentIsTheCarrierLimitLessHeadroom() throws Exception {
    // the carrier's 300 KB, less 20 KB, in bytes
    assertEquals(280 * 1024, BusFixture.call(M + "getMaxSizeMmsAttachment", "{}").getLong("maxSizeAttachment"));
  }

  /** A compose with a subject and a picture, as an MMS to the given number. */
  private static void sendMms(String number, String summary) throws Exception {
    // The picture is a temp file of exactly 9 bytes; mmsIsPushedFetchedAndStoredWithItsParts
    // checks a stored part of that length.
    File picture = File.createTempFile("picture", ".jpg");
    Files.write(picture.toPath(), new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 1, 2, 3, (byte) 0xff, (byte) 0xd9 });
    // recipientJSONArray is sent as a JSON string rather than an array. messageText is empty, and
    // callers find the message by its summary.
    BusFixture.call(M + "sendMessageFromCompose", new JSONObject().put("recipientJSONArray", "[{\"value\":\"" + number + "\"}]")
        .put("messageText", "").put("summary", summary).put("attachment", picture.getPath()).toString());
  }

  @Test
  public void mmsGoesOutToTheMmsc() throws Exception {
    sendMms("4085550404", "mms out");
    RichMessage sent = waitForMessage("summary", "mms out", "Messaging Sent");
    assertNotNull(sent);
    // Status 0 is required for the message found in Sent.
    assertEquals(0, sent.getStatus());
    boolean sendReq = false;
    for (byte[] pdu : mmsc.received()) {
      sendReq |= (pdu[1] & 0xff) == 0x80 && new String(pdu, "ISO-8859-1").contains("4085550404/TYPE=PLMN");
    }
    assertTrue("the MMSC got the M-Send.req", sendReq);
  }

  @Test
  public void mmsIsPushedFetchedAndStoredWithItsParts() throws Exception {
    // The MMS is addressed to 5550001234 and is expected back in the Inbox.
    sendMms("5550001234", "mms to myself");
    RichMessage in = waitForMessage("summary", "mms to myself", "Messaging Inbox");
    assertNotNull(in);
    // the From set by the MMSC, as the device reads it
    assertEquals("5550001234", in.getFromAddress());
    List<Part> parts = in.parts.findAll();
    boolean picture = false;
    for (Part p : parts) {
      // A jpeg part only counts when its file has the 9 bytes sendMms wrote.
      picture |= "image/jpeg".equals(p.getMimeType()) && new File(p.getUri()).length() == 9;
    }
    assertTrue(parts.toString(), picture);
  }

  /** A received MMS's files are read back and saved; a file outside the MMS folder is neither. */
  @Test
  public void mmsFilesAreReadAndSavedButNoOtherFile() throws Exception {
    sendMms("5550001234", "mms to keep");
    RichMessage in = waitForMessage("summary", "mms to keep", "Messaging Inbox");
    assertNotNull(in);
    // uri ends as the last jpeg part's uri, or null when there is none.
    String uri = null;
    for (Part p : in.parts.findAll()) {
      uri = "image/jpeg".equals(p.getMimeType()) ? p.getUri() : uri;
    }
    assertTrue(BusFixture.call(M + "getMmsMessage", new JSONObject().put("messagePath", uri).toString()).has("messageText"));
    assertTrue(BusFixture.call(M + "saveAttachment", new JSONObject().put("uri", uri).toString()).optBoolean("returnValue"));
    // A temp file outside the MMS folder, used to check that both calls refuse it.
    File other = File.createTempFile("notes", ".txt");
    Files.write(other.toPath(), "not a message".getBytes("UTF-8"));
    assertFalse(BusFixture.call(M + "getMmsMessage", new JSONObject().put("messagePath", other.getPath()).toString()).has("messageText"));
    assertFalse(BusFixture.call(M + "saveAttachment", new JSONObject().put("uri", other.getPath()).toString()).optBoolean("returnValue"));
    // The relative Messaging/ folder must not hold a copy under the temp file's name.
    assertFalse(new File("Messaging/" + other.getName()).exists());
  }

  @Test
  public void chatHistoryIsListedAndDeleted() throws Exception {
    // The send answer carries the chat thread id that the history calls below use.
    String chat = BusFixture.call(M + "sendMessageFromCompose",
        "{\"recipientJSONArray\":[{\"value\":\"4085550505\"}],\"messageText\":\"kept for history\"}").getString("chatThreadId");
    assertTrue(BusFixture.call(M + "messageList", "{\"chatThreadId\":\"" + chat + "\"}").toString().contains("kept for history"));
    assertTrue(BusFixture.call(M + "deleteChatThread", "{\"chatThreadId\":\"" + chat + "\"}").getBoolean("returnValue"));
    // Deletion is checked by polling for up to WAIT until no message with the text remains.
    long end = System.currentTimeMillis() + BusFixture.WAIT;
    while (ActiveRecord.count(Sql.all(RichMessage.class).where("messageText = ?", "kept for history")) > 0 && System.currentTimeMillis() < end) {
      Thread.sleep(200);
    }
    assertEquals(0, ActiveRecord.count(Sql.all(RichMessage.class).where("messageText = ?", "kept for history")));
    // Once deleted, the chat's id must not appear in the history view.
    assertFalse(BusFixture.call(M + "getChatsForHistoryView", "{}").toString().contains("\"id\":\"" + chat + "\""));
  }

  @Test
  public void aFilterOfSpacesListsLikeAnEmptyFilter() throws Exception {
    BusFixture.call(M + "sendMessageFromCompose", "{\"recipientJSONArray\":[{\"value\":\"4085550606\"}],\"messageText\":\"found by spaces\"}");
    assertNotNull(waitForMessage("found by spaces", "Messaging Sent"));
    // A filter of two spaces must still list the sent conversation.
    assertTrue(BusFixture.call(M + "getConversationList", "{\"filter\":\"  \"}").toString().contains("found by spaces"));
    assertTrue(BusFixture.call(M + "getBuddyList", "{\"filter\":\"  \"}").has("list"));
  }

  @Test
  public void deletedMessageLeavesTheChatsCount() throws Exception {
    // One chat thread for the address receives both messages sent below.
    String chat = BusFixture.call(M + "createChatForAddress", "{\"address\":\"4085550909\"}").getString("chatThreadId");
    for (String text : new String[] { "one of two", "two of two" }) {
      BusFixture.call(M + "sendMessageFromChat", new JSONObject().put("chatThreadId", chat).put("recipient", "4085550909")
          .put("messageText", text).toString());
    }
    String params = "{\"chatThreadId\":\"" + chat + "\"}";
    // The list is read before the delete so its first entry's messageId can be deleted.
    JSONArray list = BusFixture.call(M + "newMessageList", params).getJSONArray("list");
    assertEquals(2, BusFixture.call(M + "newMessageListCount", params).getInt("count"));
    assertTrue(BusFixture.call(M + "deleteMessage", new JSONObject().put("messageId", list.getJSONObject(0).get("messageId")).toString())
        .getBoolean("returnValue"));
    // After deleting one of two messages, both the list and the count must drop to 1.
    assertEquals(1, BusFixture.call(M + "newMessageList", params).getJSONArray("list").length());
    assertEquals(1, BusFixture.call(M + "newMessageListCount", params).getInt("count"));
  }

  @Test
  public void imAccountLogsInGetsItsBuddyAndLogsOut() throws Exception {
    // The id is taken from the first createAccountAndLogin answer that has accountId.
    String accountId = createImAccount("me", "secret", "accountId").getString("accountId");
    // the transport's buddy list after the login gives the buddy a chat
    long end = System.currentTimeMillis() + BusFixture.WAIT;
    // Waits up to WAIT for the buddy's chat, then requires exactly one.
    while (ActiveRecord.count(Sql.all(ContactChatThread.class).where("chatAddress = ?", "friend")) == 0 && System.currentTimeMillis() < end) {
      Thread.sleep(200);
    }
    assertEquals(1, ActiveRecord.count(Sql.all(ContactChatThread.class).where("chatAddress = ?", "friend")));
    waitForLogin(accountId, true);
    // Takes the first buddy list entry, which must be the buddy from the transport.
    JSONObject buddy = BusFixture.call(M + "getBuddyList", "{}").getJSONArray("list").getJSONObject(0);
    assertEquals("friend", buddy.getString("chatAddress"));
    assertEquals("buddies", buddy.getString("groupName"));
    assertTrue(BusFixture.call(M + "logout", "{\"accountId\":\"" + accountId + "\"}").getBoolean("returnValue"));
    waitForLogin(accountId, false);
    // and in again, reported on the debug stream
    HubClient.Call debug = subscribe("registerForDebugMessages");
    try {
      // The login answer is not read; the debug stream and the account state show the result.
      BusFixture.client().call(M + "loginToAccount", new JSONObject().put("accountId", accountId).put("username", "me")
          .put("password", "secret").put("serviceName", "aol").toString());
      assertTrue(next(debug, "debugMessage").getString("debugMessage").contains("loginToAccount"));
      waitForLogin(accountId, true);
    } finally {
      debug.cancel();
    }
  }

  @Test
  public void imAccountIsRemoved() throws Exception {
    // The account must be logged in before removal so the logout path runs.
    String accountId = createImAccount("leaver", "secret", "accountId").getString("accountId");
    waitForLogin(accountId, true);
    // a logged-in account is logged out, then deleted with its folders
    assertTrue(BusFixture.call(M + "removeAccount", "{\"accountId\":\"" + accountId + "\"}").getBoolean("returnValue"));
    // A removed account can no longer be found by id.
    assertEquals(null, ActiveRecord.findById(IMAccount.class, ActiveRecord.getIdAsLong(accountId)));
  }

  @Test
  public void groupsWithChatsListTheBuddysGroup() throws Exception {
    // Creates an account, waits for its login, then waits for the buddy's chat before reading the
    // groups.
    waitForLogin(createImAccount("grouped", "secret", "accountId").getString("accountId"), true);
    long end = System.currentTimeMillis() + BusFixture.WAIT;
    while (ActiveRecord.count(Sql.all(ContactChatThread.class).where("chatAddress = ?", "friend")) == 0 && System.currentTimeMillis() < end) {
      Thread.sleep(200);
    }
    // the buddy's group, joined through its chats, and the Offline group
    JSONObject groups = BusFixture.call(M + "getGroupsWithChats", "{}");
    assertTrue(groups.toString(), groups.toString().contains("\"groupName\":\"Buddies\""));
  }

  @Test
  public void imAccountLeavesLoggingInAndTakesTheCustomMessage() throws Exception {
    // The custom message is set only after login, once the account exists.
    String accountId = createImAccount("present", "secret", "accountId").getString("accountId");
    waitForLogin(accountId, true);
    // the transport's full buddy list ends the logging-in availability (5)
    assertTrue(waitForAccount(accountId, a -> a.getAvailability() < 5).getAvailability() < 5);
    assertTrue(BusFixture.call(M + "setMyCustomMessage", "{\"customMessage\":\"at lunch\"}").getBoolean("returnValue"));
    // The custom message is written asynchronously, so the account is polled until it holds the
    // new text.
    assertEquals("at lunch", waitForAccount(accountId, a -> "at lunch".equals(a.getCustomMessage())).getCustomMessage());
  }

  @Test
  public void imToANonBuddyOnGoogleTalkFailsAndLaterWritesStay() throws Exception {
    // The account type is chosen by both domain and name.
    AccountType gtalk = ActiveRecord.findFirst(Sql.all(AccountType.class).where("domain = ? AND name = ?", "gmail", "Google Talk"));
    String accountId = next(BusFixture.client().call(M + "createAccountAndLogin", new JSONObject().put("accountTypeId",
        gtalk.getIdAsString()).put("username", "talker@gmail.com").put("password", "secret").put("createRelatedAccounts", true).toString()),
        "accountId").getString("accountId");
    // Sending waits until the account's buddies are in the database.
    waitForAccount(accountId, a -> a.getAccountBuddiesExistInDB());
    String chat = BusFixture.call(M + "createChatForAddress", "{\"address\":\"stranger\",\"serviceName\":\"gmail\"}").getString("chatThreadId");
    BusFixture.call(M + "sendMessageFromChat", new JSONObject().put("chatThreadId", chat).put("recipient", "stranger")
        .put("serviceName", "gmail").put("messageText", "hello stranger").toString());
    // unsupported on Google Talk: failed (status 3) in Sent
    RichMessage failed = waitForMessage("hello stranger", "Messaging Sent");
    // Re-reads the message by id every 200 ms until its status is 3 or WAIT runs out; a null
    // failed makes this loop throw.
    for (long end = System.currentTimeMillis() + BusFixture.WAIT; failed.getStatus() != 3 && System.currentTimeMillis() < end; ) {
      Thread.sleep(200);
      failed = ActiveRecord.findById(RichMessage.class, failed.getId());
    }
    assertEquals(3, failed.getStatus());
    // and the transport thread's later writes are kept
    assertTrue(BusFixture.call(M + "setMyCustomMessage", "{\"customMessage\":\"after the failure\"}").getBoolean("returnValue"));
    assertEquals("after the failure", waitForAccount(accountId, a -> "after the failure".equals(a.getCustomMessage())).getCustomMessage());
  }

  /** Polls the IM account until done holds of it or the wait ends; the account as last read. */
  private static IMAccount waitForAccount(String accountId, Predicate<IMAccount> done) throws Exception {
    // Returns the last read account: it may be null or may not satisfy done when time runs out, so
    // callers assert on it.
    IMAccount account = ActiveRecord.findById(IMAccount.class, ActiveRecord.getIdAsLong(accountId));
    long end = System.currentTimeMillis() + BusFixture.WAIT;
    while ((account == null || !done.test(account)) && System.currentTimeMillis() < end) {
      Thread.sleep(200);
      account = ActiveRecord.findById(IMAccount.class, ActiveRecord.getIdAsLong(accountId));
    }
    return account;
  }

  /** Waits until the account's logged-in state is loggedIn. */
  private static void waitForLogin(String accountId, boolean loggedIn) throws Exception {
    // A null account makes isLoggedIn throw, which fails the test.
    assertEquals(loggedIn, waitForAccount(accountId, a -> a.isLoggedIn() == loggedIn).isLoggedIn());
  }

  @Test
  public void imMessageGoesToTheBuddyAndItsReplyComesIn() throws Exception {
    // The answer is ignored; the test only needs the buddy's chat that the login creates.
    createImAccount("talker", "secret", "accountId");
    ContactChatThread chat = null;
    long end = System.currentTimeMillis() + BusFixture.WAIT;
    // The assignment in the loop condition keeps chat as the last lookup, so a timeout leaves it
    // null and the send below throws.
    while ((chat = ActiveRecord.findFirst(Sql.all(ContactChatThread.class).where("chatAddress = ?", "friend"))) == null
        && System.currentTimeMillis() < end) {
      Thread.sleep(200);
    }
    HubClient.Call incoming = subscribe("registerForIncomingMessages");
    try {
      BusFixture.call(M + "sendMessageFromChat", new JSONObject().put("chatThreadId", chat.getIdAsString()).put("recipient", "friend")
          .put("serviceName", "aol").put("messageText", "hi friend").toString());
      // the stand-in echoes each message back from the buddy
      JSONObject in = next(incoming, "messageType");
      // Answers of any type other than IM are skipped until the echo arrives or a wait times out.
      while (in != null && !"IM".equals(in.getString("messageType"))) {
        in = next(incoming, "messageType");
      }
      assertEquals("hi friend", in.getString("messageText"));
      assertEquals("friend", in.getString("address"));
    } finally {
      incoming.cancel();
    }
  }

  @Test
  public void reminderComesWhenACallToTheContactTurnsActive() throws Exception {
    // A local contact with one phone number, saved and linked so it has a person whose id
    // setReminder takes.
    Contact c = new Contact("local");
    c.setFirstName("Remy");
    PhoneNumber phone = new PhoneNumber();
    phone.setValue("4085550606");
    c.getContactPoints().push(phone);
    c.saveAndAutoLink();
    assertTrue(BusFixture.call(M + "setReminder", "{\"id\":\"" + c.getPerson().getIdAsString() + "\"}").getBoolean("returnValue"));
    // The reminder subscription is opened before dialing so its answer is not missed.
    HubClient.Call reminders = subscribe("registerForReminders");
    try {
      // Dialing the contact's number makes the call active, which is when the reminder is
      // expected.
      assertTrue(BusFixture.call("luna://com.belraria.telephony/dial", "{\"number\":\"4085550606\"}").getBoolean("returnValue"));
      JSONObject reminder = next(reminders, "reminderText");
      assertEquals("Remy", reminder.getString("firstName"));
      assertEquals("Dude you're the man", reminder.getString("reminderText"));
    } finally {
      reminders.cancel();
      // Hangs up all calls even on failure, so no active call is left for later tests.
      BusFixture.call("luna://com.belraria.telephony/hangupAll", "{}");
    }
  }

  @Test
  public void smsWithTheRadioOffIsAnAirplaneModeNotice() throws Exception {
    HubClient.Call airplane = subscribe("registerForAirplaneModeNotifications");
    try {
      // Turns the radio off through telephony before sending.
      BusFixture.call("luna://com.belraria.telephony/powerSet", "{\"state\":\"off\"}");
      long end = System.currentTimeMillis() + BusFixture.WAIT;
      // Waits until messaging itself reports power off, so the send sees the radio as off.
      while (!"off".equals(BusFixture.call(M + "getTelephonyState", "{}").optString("power")) && System.currentTimeMillis() < end) {
        Thread.sleep(200);
      }
      BusFixture.call(M + "sendMessageFromCompose", "{\"recipientJSONArray\":[{\"value\":\"4085550707\"}],\"messageText\":\"no radio\"}");
      // The next answer on the airplane-mode subscription must carry returnValue true.
      assertTrue(airplane.nextJSON(BusFixture.WAIT).getBoolean("returnValue"));
    } finally {
      airplane.cancel();
      // The radio is switched back on in finally so later tests can send.
      BusFixture.call("luna://com.belraria.telephony/powerSet", "{\"state\":\"on\"}");
    }
  }

  @Test
  public void smsStubSendsInsteadOfTheRouter() throws Exception {
    // With the stub set, the message must still reach Sent.
    assertTrue(BusFixture.call(M + "sms/setSmsStub", "{}").getBoolean("returnValue"));
    try {
      BusFixture.call(M + "sendMessageFromCompose", "{\"recipientJSONArray\":[{\"value\":\"4085550808\"}],\"messageText\":\"stubbed\"}");
      assertNotNull(waitForMessage("stubbed", "Messaging Sent"));
    } finally {
      // The stub is removed even on failure, so later tests send through the router again.
      BusFixture.call(M + "sms/removeSmsStub", "{}");
    }
  }

  @Test
  public void fakeMmsNotificationIsStored() throws Exception {
    // Polls until an MMS whose fromAddress contains 1408 is stored, then requires exactly one.
    assertTrue(BusFixture.call(M + "mms/addFakeMmsMessage", "{}").getBoolean("returnValue"));
    long end = System.currentTimeMillis() + BusFixture.WAIT;
    while (ActiveRecord.count(Sql.all(RichMessage.class).where("messageType = ? AND fromAddress LIKE ?", "MMS", "%1408%")) == 0
        && System.currentTimeMillis() < end) {
      Thread.sleep(200);
    }
    assertEquals(1, ActiveRecord.count(Sql.all(RichMessage.class).where("messageType = ? AND fromAddress LIKE ?", "MMS", "%1408%")));
  }
}
