/*
 * Checks what the backup jobs depend on, using the database started through BusFixture.start. A
 * Memo is serialized with SerializedInfo, deleted and rebuilt in a Batch. A small SQLite backup
 * file holding one serialized preferences record is restored twice through BackupDatabaseSync
 * while its progress replies are collected. BREntry ids and the metadata strings are checked for
 * their Base64 keys and escaped separators.
 */
package com.belraria.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belraria.backup.constants.BREntry;
import com.belraria.backup.data.BackupActiveRecordEntryMetaData;
import com.belraria.backup.data.BackupDatabaseSync;
import com.belraria.backup.data.BackupFileEntryMetaData;
import com.belraria.backup.serializer.SerializedInfo;
import com.belraria.backup.util.BackupPayloadGenerator;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.PrefsRecord;
import com.belraria.oasis.activerecord.SyncService;
import com.belraria.oasis.activerecord.SyncSession;
import com.belraria.pim.ContactsPrefs;
import com.belraria.pim.Memo;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.hub.BusFixture;

/** What the backup jobs rest on: record serialization and the encoding of item keys and metadata. */
public class BackupEncodingTest {

  @BeforeClass
  public static void database() throws Exception {
    BusFixture.start();
  }

  @Test
  public void aRecordSurvivesSerializeAndDeserialize() throws Exception {
    Memo m = new Memo();
    m.setTextData("call Ann\nat noon");
    m.setBackupID(42L);
    // The memo must be saved before serializing, and it is deleted before restoring, so the
    // restored record is written anew through the batch.
    m.save();
    SerializedInfo.Data data = new SerializedInfo().serialize(m);
    assertEquals("com.belraria.pim.Memo", data.type);
    assertEquals(42L, data.backupID);
    m.delete();
    Batch b = new Batch();
    // The deserialized record is saved into the batch and written only by b.execute(); the text
    // and backupID are checked after that.
    Memo back = (Memo) new SerializedInfo().deSerialize(b, data.serializedData);
    back.save(b);
    b.execute();
    assertEquals("call Ann\nat noon", back.toJSONObject().getString("text"));
    assertEquals(42L, back.getBackupID());
  }

  @Test
  public void aRestoreImportsThePreferencesOnceOnEveryCall() throws Exception {
    File db = File.createTempFile("restore", ".db3");
    try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath())) {
      // The backup file has one backup_data row: TABLENAME is the PrefsRecord class name and DATA
      // is the serialized ContactsPrefsRecord.
      c.createStatement().executeUpdate("CREATE TABLE backup_data (ID INTEGER PRIMARY KEY, TABLENAME TEXT, DATA TEXT)");
      PreparedStatement ps = c.prepareStatement("INSERT INTO backup_data VALUES (1, ?, ?)");
      ps.setString(1, PrefsRecord.class.getName());
      ps.setString(2, new SerializedInfo().serialize(PrefsRecord.get(ContactsPrefs.ContactsPrefsRecord.class)).serializedData);
      ps.executeUpdate();
    }
    final List<String> replies = new ArrayList<String>();
    // Collects every JSON progress reply that the restore sends.
    ServiceMessage progress = new ServiceMessage() {
      @Override
      public boolean respond(String json) {
        return replies.add(json);
      }
    };
    BackupPayloadGenerator payloads = new BackupPayloadGenerator(null);
    SyncSession session = SyncSession.begin(SyncService.register(Database.getDatabase(), "restoretest"));
    BackupDatabaseSync sync = new BackupDatabaseSync(session);
    // each call imports the one record once: its progress reaches 100, never more
    sync.restoreFromBackupDatabase(progress, db.getPath(), payloads);
    sync.restoreFromBackupDatabase(progress, db.getPath(), payloads);
    session.end();
    // The replies from both calls are compared with the list built from the generator's 100
    // percent payload, so any extra or differing reply fails the test.
    assertEquals(Arrays.asList(payloads.getDataImportProgressPercentage(100)), replies);
  }

  @Test
  public void itemKeysAreBase64NamesAndMetadataEscapesItsSeparators() throws Exception {
    // The path contains both "=" and "|", the separators that the metadata string uses.
    String path = "/media/internal/a=b|c.txt";
    BREntry file = new BREntry(BREntry.ENTRY_DS_FILE, BREntry.TYPE_FILE, path, "svc", "1", false);
    // A file entry's uniqueID is "$$$" followed by the Base64 of the full path's UTF-8 bytes.
    assertEquals("$$$" + Base64.getEncoder().encodeToString(path.getBytes("UTF-8")), file.uniqueID);
    // database entries are keyed by the file name only
    BREntry ar = new BREntry(BREntry.ENTRY_DS_ACTIVERECORD, BREntry.TYPE_ACTIVERECORD, "/tmp/x/_ar_1.obj.zip", "AR", "1", false);
    assertEquals("$$$" + Base64.getEncoder().encodeToString("_ar_1.obj.zip".getBytes("UTF-8")), ar.uniqueID);

    String meta = new BackupFileEntryMetaData(path, 5L, 9L, "00", "svc", "1", false).toString();
    // File metadata begins with "0=2|", whereas active record metadata begins with "0=1|".
    assertTrue(meta, meta.startsWith("0=2|"));
    // Takes the value that follows "|1=" up to the next "|". Mapping "~~~" back to "|" and "^^^"
    // back to "=" must restore the path, so "a=b|c" is stored as "a^^^b~~~c".
    String luid = meta.substring(meta.indexOf("|1=") + 3);
    luid = luid.substring(0, luid.indexOf('|'));
    assertFalse(luid.contains("=") || luid.contains("|"));
    assertEquals(path, luid.replace("~~~", "|").replace("^^^", "="));

    String arMeta = new BackupActiveRecordEntryMetaData("k=v", 0, 1, true).toString();
    // The key "k=v" is stored as "k^^^v", and the true flag appears under key 7.
    assertTrue(arMeta, arMeta.startsWith("0=1|1=k^^^v|7=true|"));
  }
}
