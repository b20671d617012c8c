/*
 * Drives the backup service end to end over the bus. The class setup starts a local HTTPS account
 * server, a backup server on a free port, and the device profile, account, scheduler and backup
 * services, and then creates the account that every backup signs in with. Each test calls backup
 * methods through BusFixture and follows the job through a registerForEngineStatus or startRestore
 * subscription. It then checks the result on the backup server, in the local ActiveRecord store or
 * through the account service. All tests share one server, one database and one account token, so
 * a later test sees what an earlier one uploaded or invalidated.
 */
package com.belraria.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belraria.accounts.Account;
import com.belraria.accounts.AccountManager;
import com.belraria.accounts.AccountType;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.pim.Contact;
import com.belraria.pim.Memo;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.accountserver.AccountServer;
import stubs.backup.BackupServer;
import stubs.hub.BusFixture;
import stubs.hub.HubClient;

/**
 * The backup jobs through the hub, the launched backup, account, device profile and scheduler
 * services, the account server stand-in and the backup server stand-in. The tests run in name
 * order: the restore and opt-out tests use what the backup test uploaded.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BackupServiceTest {

  static final String S = "palm://com.belraria.backup/";
  static final String A = "palm://com.belraria.accountservices/";
  static final String EMAIL = "eve@example.com";
  /**
   * Base of the account server's device endpoints. It is fixed to DEFAULT_PORT because launch
   * starts the account server on that port; the backup server, by contrast, gets a free port. The
   * backup service is given this base through a system property, and test g posts to it directly.
   */
  static final String ACCOUNTS = "https://127.0.0.1:" + AccountServer.DEFAULT_PORT + "/palmcsext/services/deviceJ/";
  /**
   * Shared by all tests: launch starts it, uploadOlderFiles posts to its SyncML URL, test d reads
   * the keys it holds, and test ea locks on it.
   */
  static BackupServer server;

  @BeforeClass
  public static void launch() throws Exception {
    // A fresh temporary directory is used on each run. The same keystore file handed to
    // AccountServer is then named as the JVM trust store, with the server's PASSWORD, so HTTPS
    // connections from this JVM to the account server are accepted.
    File keystore = new File(Files.createTempDirectory("accountserver").toFile(), "accountserver.p12");
    new AccountServer(AccountServer.DEFAULT_PORT, keystore).start();
    // These are set before any HTTPS connection is made, because the default SSL context reads the
    // trust store properties only once, when it is first built.
    System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", AccountServer.PASSWORD);
    // Port 0 lets the server pick a free port, and getPort reports the one chosen. Both
    // backupserver properties are set before the backup service is launched below.
    server = new BackupServer(0).start();
    System.setProperty("backupserver.url", "http://127.0.0.1:" + server.getPort() + "/");
    System.setProperty("backupserver.accountserver", ACCOUNTS);
    BusFixture.launch("com.belraria.deviceprofile", "com.belraria.deviceprofile.DeviceProfileService");
    BusFixture.launch("com.belraria.accountservices", "com.belraria.accountservices.NovaAccountService");
    BusFixture.launch("com.belraria.taskScheduler", "com.belraria.luna.scheduler.SchedulerService");
    BusFixture.launch("com.belraria.backup", "com.belraria.backup.BackupService");
    // Email availability is asked before the account is created; its reply is not checked.
    BusFixture.call(A + "isEmailAvailable", new JSONObject().put("email", EMAIL).toString());
    JSONObject r = BusFixture.call(A + "createNovaAccount", new JSONObject().put("email", EMAIL).put("firstName", "Eve")
        .put("lastName", "Lee").put("language", "en").put("country", "us").put("password", "secret").toString());
    // Setup stops here, with the whole reply as the message, if the account could not be created,
    // since every backup job runs as EMAIL.
    assertTrue(r.toString(), r.getBoolean("returnValue"));
  }

  /** The first reply of sub with the given STATUS (others are skipped). */
  static JSONObject status(HubClient.Call sub, String status) throws Exception {
    // Each read waits up to BusFixture.WAIT. A null read, meaning nothing came in time, ends the
    // loop and fails. Replies that are skipped are consumed, so a later call on the same
    // subscription only sees what arrived after the match.
    for (JSONObject s = sub.nextJSON(BusFixture.WAIT); s != null; s = sub.nextJSON(BusFixture.WAIT)) {
      if (status.equals(s.optString("STATUS"))) {
        return s;
      }
    }
    throw new AssertionError("no " + status);
  }

  /** Runs startBackup and waits for its end (Complete), with a status subscriber. */
  static void backup() throws Exception {
    // The subscription is made before startBackup so that no status is missed; its first reply is
    // only the acknowledgement.
    HubClient.Call sub = BusFixture.client().call(S + "registerForEngineStatus", "{\"subscribe\":true}");
    assertTrue(sub.nextJSON(BusFixture.WAIT).getBoolean("returnValue"));
    // startBackup answers at once with InProgress, while the job goes on and reports through the
    // subscription.
    assertEquals("InProgress", BusFixture.call(S + "startBackup", "{}").getString("STATUS"));
    status(sub, "Complete");
    // the backup thread ends after Complete; the next request must not meet it
    Thread.sleep(1500);
    sub.cancel();
  }

  /**
   * Text of the first stored Memo, or null when none is left; the restore test uses it to see a
   * deleted memo come back.
   */
  static String memoText() throws Exception {
    Memo m = ActiveRecord.findFirst(Sql.all(Memo.class));
    return m == null ? null : m.toJSONObject().optString("text");
  }

  @Test
  public void a_backupUploadsRecordsWithProgressToTheSubscriber() throws Exception {
    // This memo gives the backup a record to upload and gives test b a record to restore.
    Memo m = new Memo();
    m.setTextData("buy milk");
    m.save();
    HubClient.Call sub = BusFixture.client().call(S + "registerForEngineStatus", "{\"subscribe\":true}");
    // Discards the subscription acknowledgement.
    sub.nextJSON(BusFixture.WAIT);
    BusFixture.call(S + "startBackup", "{}");
    assertTrue(status(sub, "InProgress").has("STATUS"));
    // Reads until a reply carries percent, asserting on each earlier reply that the job has not
    // reported Failed.
    for (JSONObject s = sub.nextJSON(BusFixture.WAIT); !s.has("percent"); s = sub.nextJSON(BusFixture.WAIT)) {
      assertFalse(s.toString(), "Failed".equals(s.optString("STATUS")));
    }
    status(sub, "Complete");
    Thread.sleep(1500);
    sub.cancel();
    // The expected device ID is the same one uploadOlderFiles sends in X-Device-Id.
    JSONObject devices = BusFixture.call(S + "getDevices", "{}");
    assertEquals("IMEI:356938035643809", devices.getJSONArray("devices").getJSONObject(0).getString("deviceID"));
    JSONObject last = BusFixture.call(S + "getLastBackupTime", "{}");
    assertEquals("yes", last.getString("OptIn"));
    assertTrue(last.getLong("lastbackupTime") > 0);
  }

  @Test
  public void b_restoreBringsTheRecordsBack() throws Exception {
    // Deletes the memo uploaded by test a, so only the restore can bring it back.
    ActiveRecord.findFirst(Sql.all(Memo.class)).delete();
    assertEquals(null, memoText());
    // The restore call is its own subscription. DataImportInProgress must come before Complete,
    // because status consumes every reply up to its match.
    HubClient.Call restore = BusFixture.client().call(S + "startRestore", "{\"subscribe\":true}");
    status(restore, "DataImportInProgress");
    status(restore, "Complete");
    assertEquals("buy milk", memoText());
    // Gives the restore job time to wind down after Complete.
    Thread.sleep(1500);
  }

  @Test
  public void ba_aRestoredAccountKeepsItsType() throws Exception {
    // An IM account on the gmail domain; its id is kept so the account can be looked up after the
    // restore.
    Account talk = AccountManager.findOrCreateAccount("gmail", "IM", "tom@gmail.example", "pw");
    // a mail account on a domain with no type of its own makes the catch-all Email type
    AccountManager.findOrCreateAccount("example.org", "EMAIL", "tom@example.org", "pw");
    // This backup holds both accounts. After the restore, the gmail account must still resolve to
    // its Google Talk template and not to the Email type that the other account brought in.
    backup();
    HubClient.Call restore = BusFixture.client().call(S + "startRestore", "{\"subscribe\":true}");
    status(restore, "Complete");
    Thread.sleep(1500);
    Account restored = ActiveRecord.findById(Account.class, talk.getId());
    assertEquals("Google Talk", restored.templateAccountType().get().getDisplayName());
  }

  /** Sends the server, as a backup of this device, one file of the older kind (service "-") for each path. */
  static void uploadOlderFiles(File... paths) throws Exception {
    // The current account token is the Basic auth password, sent as EMAIL:token encoded in base64.
    String token = BusFixture.call(A + "getAccountToken", "{}").getString("token");
    String session = null;
    // Three POSTs are made, in the order begin, put, end. The body of the first reply is the
    // session id, which the later two send back as a query parameter.
    for (String op : new String[] { "begin", "put", "end" }) {
      HttpURLConnection c = (HttpURLConnection) new URL(server.syncmlUrl() + "?op=" + op + "&mode=202"
          + (session == null ? "" : "&session=" + session)).openConnection();
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((EMAIL + ":" + token).getBytes("UTF-8")));
      c.setRequestProperty("X-Device-Id", "IMEI:356938035643809");
      try (OutputStream out = c.getOutputStream()) {
        // Only the put request carries entries; begin and end send an empty body.
        for (File f : op.equals("put") ? paths : new File[0]) {
          Base64.Encoder b64 = Base64.getUrlEncoder();
          // Each entry has the form "N", the path in URL-safe base64, the metadata in URL-safe
          // base64, the number 4, a newline, and the four bytes "file" that the restore test later
          // reads back from disk.
          out.write(("N " + b64.encodeToString(f.getPath().getBytes("UTF-8")) + " "
              + b64.encodeToString(("0=2|2=0|1=" + f.getPath() + "|4=00|8=-|").getBytes("UTF-8")) + " 4\nfile").getBytes("UTF-8"));
        }
      }
      assertEquals(200, c.getResponseCode());
      // Only the first reply's body is kept as the session; later bodies are ignored.
      session = session == null ? new String(c.getInputStream().readAllBytes(), "UTF-8") : session;
    }
  }

  @Test
  public void bb_aRestoredFileOfTheOlderKindIsWrittenOnlyInItsFolder() throws Exception {
    // One path lies in Contact.PICTURE_DIR and one in a fresh temporary directory; the restore may
    // write only the first.
    File picture = new File(Contact.PICTURE_DIR, "restored.jpg").getAbsoluteFile();
    File elsewhere = new File(Files.createTempDirectory("restore").toFile(), "restored.txt");
    uploadOlderFiles(picture, elsewhere);
    HubClient.Call restore = BusFixture.client().call(S + "startRestore", "{\"subscribe\":true}");
    status(restore, "Complete");
    Thread.sleep(1500);
    assertEquals("file", Files.readString(picture.toPath()));
    // The file in the temporary directory must not appear, even though its directory exists.
    assertFalse(elsewhere.exists());
  }

  @Test
  public void c_scheduleBackupServiceSetsTheDailyTask() throws Exception {
    // The pause gives the task time to reach the scheduler before it is read back under the BACKUP
    // key.
    assertTrue(BusFixture.call(S + "scheduleBackupService", "{}").getBoolean("returnValue"));
    Thread.sleep(1000);
    JSONObject tasks = BusFixture.call("palm://com.belraria.taskScheduler/getTasks", "{\"key\":\"BACKUP\"}");
    JSONObject task = tasks.getJSONArray("tasks").getJSONObject(0);
    assertEquals("palm://com.belraria.backup/startBackup", task.getString("uri"));
  }

  @Test
  public void d_aRegisteredServiceIsCalledBeforeBackupAndCanRefuse() throws Exception {
    File f = File.createTempFile("registered", ".txt");
    Files.writeString(f.toPath(), "kept out");
    // Type 0 with a plain file path, while test da uses type 1. preBackup names this same
    // service's backupCallback.
    JSONObject reg = new JSONObject().put("service", "testservice").put("version", "1").put("type", 0)
        .put("path", f.getAbsolutePath()).put("preBackup", S + "backupCallback");
    assertTrue(BusFixture.call(S + "registerForBackup", reg.toString()).getBoolean("returnValue"));
    assertTrue(BusFixture.call(S + "queryBackupPerService", "{\"service\":\"testservice\"}").toString().contains(f.getName()));
    // the pre-backup callback (backupCallback answers false) keeps the file out of the backup
    backup();
    // The key the server would hold for this file: $$$ followed by the standard base64 of the
    // absolute path.
    String key = "$$$" + Base64.getEncoder().encodeToString(f.getAbsolutePath().getBytes("UTF-8"));
    assertFalse(server.fileKeys(EMAIL).contains(key));
    JSONObject unreg = new JSONObject().put("service", "testservice").put("type", 0).put("path", f.getAbsolutePath());
    // Unregistering sends service, type and path without a version; afterwards the query no longer
    // lists the file.
    assertTrue(BusFixture.call(S + "unRegisterFromBackup", unreg.toString()).getBoolean("returnValue"));
    assertFalse(BusFixture.call(S + "queryBackupPerService", "{\"service\":\"testservice\"}").toString().contains(f.getName()));
  }

  @Test
  public void da_aDroppedFolderEntryWhosePathIsAFileDoesNotStopTheBackup() throws Exception {
    // A regular file registered with type 1.
    File f = File.createTempFile("registered", ".dir");
    JSONObject reg = new JSONObject().put("service", "testservice").put("version", "1").put("type", 1)
        .put("path", f.getAbsolutePath());
    assertTrue(BusFixture.call(S + "registerForBackup", reg.toString()).getBoolean("returnValue"));
    // version is removed, so this unregister request has the same fields as the one in test d.
    reg.remove("version");
    assertTrue(BusFixture.call(S + "unRegisterFromBackup", reg.toString()).getBoolean("returnValue"));
    // The backup must still reach Complete; backup() fails if Complete never arrives.
    backup();
  }

  @Test
  public void e_suspendAndResumeNeedABackupToActOn() throws Exception {
    // With no backup running, suspend answers error 411 and resume answers 412.
    assertEquals("411", BusFixture.call(S + "suspendBackup", "{}").getString("ERROR_CODE"));
    assertEquals("412", BusFixture.call(S + "resumeBackup", "{}").getString("ERROR_CODE"));
  }

  @Test
  public void ea_aSuspendBeforeTheTransferStartsSuspendsTheBackup() throws Exception {
    HubClient.Call sub = BusFixture.client().call(S + "registerForEngineStatus", "{\"subscribe\":true}");
    sub.nextJSON(BusFixture.WAIT);
    HubClient.Call suspend;
    // the backup server holds the sync's first request until the suspend is in
    synchronized (server) {
      BusFixture.call(S + "startBackup", "{}");
      // ReadyToTransfer and then InProgress must be seen before suspending. The sleep lets the
      // suspend request reach the service before the lock is released.
      status(sub, "ReadyToTransfer");
      status(sub, "InProgress");
      suspend = BusFixture.client().call(S + "suspendBackup", "{}");
      Thread.sleep(1000);
    }
    // Once the lock is released the job reports Suspend, and the suspend call's pending reply must
    // then be true.
    status(sub, "Suspend");
    assertTrue(suspend.nextJSON(BusFixture.WAIT).getBoolean("returnValue"));
    Thread.sleep(1500);
    sub.cancel();
  }

  @Test
  public void f_optOutDropsTheBackupAndTheOptIn() throws Exception {
    // Runs after the backup tests, so there is a backup to drop; afterwards OptIn reads no and the
    // device list is empty.
    JSONObject r = BusFixture.call(S + "optOutofBackup", "{}");
    assertTrue(r.toString(), r.getBoolean("returnValue"));
    assertEquals("no", BusFixture.call(S + "getLastBackupTime", "{}").getString("OptIn"));
    assertEquals(0, BusFixture.call(S + "getDevices", "{}").getJSONArray("devices").length());
  }

  @Test
  public void g_aRejectedTokenEndsInNotifyAuthenticationFailure() throws Exception {
    // signing in elsewhere gives the account a new token: the device's one is refused
    HttpURLConnection c = (HttpURLConnection) new URL(ACCOUNTS + "authenticateFromDevice").openConnection();
    // Signs in directly against the account server with the account's password; that server must
    // answer 200.
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    try (OutputStream out = c.getOutputStream()) {
      out.write(new JSONObject().put("InAuthenticateFromDevice", new JSONObject().put("accountAlias", EMAIL)
          .put("password", "secret")).toString().getBytes("UTF-8"));
    }
    assertEquals(200, c.getResponseCode());
    HubClient.Call sub = BusFixture.client().call(S + "registerForEngineStatus", "{\"subscribe\":true}");
    sub.nextJSON(BusFixture.WAIT);
    // The backup then runs with the device's refused token and reports Failed. The pause lets the
    // account service record the failure before its state is read as Invalid.
    BusFixture.call(S + "startBackup", "{}");
    status(sub, "Failed");
    Thread.sleep(1000);
    assertEquals("Invalid", BusFixture.call(A + "getAccountToken", "{}").getString("accountState"));
  }
}
