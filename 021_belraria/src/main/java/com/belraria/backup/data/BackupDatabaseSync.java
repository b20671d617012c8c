/*
 * Backs up and restores active-record data. A backup pass goes through the tracked classes in a
 * fixed order. For each class it reads the session's sync events between that class's last
 * recorded modification number and a snapshot number. Changed records are serialized into an
 * ".obj" zip, and backup IDs of deleted records are written as keys into an ".obj.del" zip; the
 * class's checkpoint then moves to the snapshot. A restore reads a SQLite backup_data table class
 * by class, saves the deserialized records in batches and stores a "restore_state" checkpoint with
 * each batch, so an interrupted import can resume. The session, snapshot number, lazily opened
 * compressors and the set of accounts already written are shared across these steps.
 */
package com.belraria.backup.data;

import com.belraria.accounts.Account;
import com.belraria.accounts.AccountManager;
import com.belraria.accounts.AccountType;
import com.belraria.accounts.AccountTypeService;
import com.belraria.accounts.ActiveRecordFolder;
import com.belraria.accounts.Credentials;
import com.belraria.backup.BackupService;
import com.belraria.backup.serializer.DataSerializer;
import com.belraria.backup.serializer.SerializedInfo;
import com.belraria.backup.util.BackupConfigInfo;
import com.belraria.backup.util.BackupPayloadGenerator;
import com.belraria.backup.util.DataCompressor;
import com.belraria.calendar.CalendarPrefs;
import com.belraria.luna.LSException;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.mail.EmailAccountDefinition;
import com.belraria.mail.EmailHost;
import com.belraria.mail.eas.EasCollection;
import com.belraria.mail.eas.EasEvent;
import com.belraria.mail.eas.EasItem;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Annotation;
import com.belraria.oasis.activerecord.Attribute;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.PrefsRecord;
import com.belraria.oasis.activerecord.SyncEvent;
import com.belraria.oasis.activerecord.SyncSession;
import com.belraria.oasis.util.DebugLogger;
import com.belraria.pim.Calendar;
import com.belraria.pim.CalendarEvent;
import com.belraria.pim.CalendarEventAttendee;
import com.belraria.pim.Contact;
import com.belraria.pim.ContactsPrefs;
import com.belraria.pim.LocalCalendar;
import com.belraria.pim.Memo;
import com.belraria.pim.Task;
import com.belraria.pim.TaskList;
import com.belraria.pim.TasksPrefs;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BackupDatabaseSync {

	private SyncSession mSession;
	/**
	 * Upper bound of the event window for each backup pass. It is set from the session at
	 * construction and again by registerBackupService and resetBackupService, and each class's
	 * checkpoint is set to it at the end of that class's pass.
	 */
	private long mCurrentModificationNumber = 0;
	/**
	 * Opened lazily by addDataEntry. closeSerializer closes it and sets it to null, so the next
	 * pass opens a new file with a new timestamp in its name.
	 */
	private DataCompressor mDataCompressor = null;
	/**
	 * Opened lazily by addDeleteEntry for deletion keys and closed the same way as
	 * mDataCompressor.
	 */
	private DataCompressor mDeleteSerializer = null;
	private final char CHAR_ARG_SEPERATOR = '^';
	/**
	 * The order matters. Backup writes classes in this order, restore imports rows in it after
	 * moving PrefsRecord, and a resumed import starts at the saved class's position in it.
	 */
	private List<Class<? extends ActiveRecordBase>> fClassList;
	private final DebugLogger logger = DebugLogger
			.getLogger("BackupDataSync");
	/**
	 * Shared by backup serialization and restore deserialization. After an import, restore reads
	 * each serializer's object count and timing from it.
	 */
	private SerializedInfo mSerializedInfo = null;
	/**
	 * Set only during getModifiedData(BackupService) and cleared in its finally block. While it is
	 * null, no progress messages are sent.
	 */
	private BackupService mService;
	/**
	 * serializedCount counts only records with a nonzero backup ID. totalCount counts every record
	 * that reaches addSerializedData; both feed the preparation percentage.
	 */
	private int serializedCount = 0;
	private int totalCount = 0;

	/**
	 * Synchronized so that callers racing on the first use all get the same instance.
	 */
	private synchronized SerializedInfo getSerializedInfo() {
		if (mSerializedInfo == null) {
			mSerializedInfo = new SerializedInfo();
		}
		return mSerializedInfo;
	}

	private void initalize() {
		fClassList = new ArrayList<Class<? extends ActiveRecordBase>>();
		fClassList.add(EmailAccountDefinition.class);
		fClassList.add(AccountType.class);
		fClassList.add(AccountTypeService.class);
		fClassList.add(Credentials.class);
		fClassList.add(EmailHost.class);
		fClassList.add(Account.class);
		fClassList.add(ActiveRecordFolder.class);
		fClassList.add(CalendarPrefs.class);
		fClassList.add(PrefsRecord.class);
		fClassList.add(Contact.class);
		fClassList.add(Calendar.class);
		fClassList.add(CalendarEvent.class);
		fClassList.add(TasksPrefs.class);
		fClassList.add(TaskList.class);
		fClassList.add(Task.class);
		fClassList.add(Memo.class);

	}

	public BackupDatabaseSync(SyncSession session) throws ActiveRecordException {
		mSession = session;
		mCurrentModificationNumber = session.getCurrentModificationNumber();
		logger.info("Creating a new BackupDatabase sync object");
		initalize();
	}

	/**
	 * Sets a class's checkpoint only when it is not positive, so existing checkpoints survive. For
	 * example, a stored -1 becomes 0 and a stored 57 stays 57.
	 */
	private void registerBackupService(Class<? extends ActiveRecordBase> tracker)
			throws ActiveRecordException {
		long lastmodnumber = mSession.getLastSyncModificationNumber(tracker);
		if (lastmodnumber <= 0) {
			mSession.setLastSyncModificationNumber(tracker, 0);
		}

	}

	/**
	 * Overwrites the checkpoint only when the stored value is non-negative. For example, a stored
	 * -1 stays -1 even when modnumber is 300.
	 */
	private void resetBackupService(Class<? extends ActiveRecordBase> tracker,
			long modnumber) throws ActiveRecordException {
		long lastmodnumber = mSession.getLastSyncModificationNumber(tracker);
		if (lastmodnumber >= 0) {
			mSession.setLastSyncModificationNumber(tracker, modnumber);
		}
	}

	/**
	 * The snapshot is refreshed after registering, so the next pass covers events from each
	 * class's checkpoint up to now.
	 */
	public void registerBackupService() throws ActiveRecordException {
		for (Class<? extends ActiveRecordBase> arClass : fClassList) {
			registerBackupService(arClass);
		}
		mCurrentModificationNumber = mSession.getCurrentModificationNumber();

	}

	/**
	 * Every non-negative checkpoint goes to 0, so the next pass reads each class's whole event
	 * history up to the refreshed snapshot.
	 */
	public void resetBackupService() throws ActiveRecordException {
		for (Class<? extends ActiveRecordBase> arClass : fClassList) {
			resetBackupService(arClass, 0);

		}

		mCurrentModificationNumber = mSession.getCurrentModificationNumber();
	}

	/**
	 * Always returns true; nothing is checked.
	 */
	public boolean checkDataAvailableForSync() throws ActiveRecordException {
		return true;
	}

	/**
	 * The steps run in this order: clear the set of written accounts, announce start, collect
	 * data, close the zips, store the pass's starting number as LAST_SYNCMODNUMBER, then announce
	 * end. With a null service the data is still collected, but nothing is stored or announced.
	 */
	public void getModifiedData(BackupService service)
			throws ActiveRecordException {
		try {
			mService = service;
			backupAccounts.clear();
			if(mService != null) mService.startPreparing();
			// This is the AccountTypeService checkpoint as it stood before this pass advanced it.
			long lastModNumber = getModifiedObjects();
			closeSerializer();
			if(mService != null) mService.getConfigInfo().storeConfig("LAST_SYNCMODNUMBER",
					String.valueOf(lastModNumber));
			if(mService != null) mService.endOfPreparing();
		} finally {
			logger.info("Cleaned up backup service from getModified data");
			mService = null;
		}
	}

	/**
	 * Leftover ".tmp" files mean the previous pass did not finish. They are deleted, and every
	 * class is rolled back to the stored LAST_SYNCMODNUMBER so their events are read again. This
	 * branch reads mService's config, so it relies on a service being set.
	 */
	private long getModifiedObjects() throws ActiveRecordException {

		File files[];
		TmpFileFilter filter = new TmpFileFilter(".tmp");
		files = DataCompressor.getARFiles(filter);
		if (files != null && files.length > 0) {

			logger.severe("Error - previous backup didn't prepare all the user data files correctly");
			// The last Sync was not correctly done
			for (File f : files) {
				f.delete();
			}

			String lastModValue = mService.getConfigInfo().getConfig(
					"LAST_SYNCMODNUMBER");
			// A missing or blank value leaves the checkpoints as they are. A value that cannot be
			// parsed rolls them back to 0.
			if (lastModValue != null && !lastModValue.trim().equals("")) {
				long lastModNumber = 0;
				try {
					lastModNumber = Long.parseLong(lastModValue);
				} catch (Exception ex) {
					lastModNumber = 0;
				}
				for (Class<? extends ActiveRecordBase> arClass : fClassList) {
					resetBackupService(arClass, lastModNumber);
				}

			}

		}

		// Read before the loop advances the checkpoints, so this is the start of the pass's window
		// for this class.
		long lastModNumber = mSession
				.getLastSyncModificationNumber(AccountTypeService.class);
		for (Class<? extends ActiveRecordBase> arClass : fClassList) {
			getModifiedData(arClass);
		}

		return lastModNumber;
	}

	private void closeSerializer() {
		if (mDataCompressor != null) {
			mDataCompressor.close();
			mDataCompressor = null;
		}
		if (mDeleteSerializer != null) {
			mDeleteSerializer.close();
			mDeleteSerializer = null;
		}
	}

	/**
	 * For each event in the window, a CHANGED record is reloaded and passed on for serialization,
	 * and a DELETED record has its backupID read from the event to write a delete key. An
	 * exception from the CHANGED branch propagates and skips the checkpoint update at the end.
	 */
	private void getModifiedData(Class<? extends ActiveRecordBase> tracker)
			throws ActiveRecordException {

		long lastModNumber = mSession.getLastSyncModificationNumber(tracker);

		List<SyncEvent.Record> events = mSession.getEvents(tracker,
				lastModNumber, mCurrentModificationNumber);

		for (SyncEvent.Record rec : events) {
			if (SyncEvent.Type.CHANGED == rec.getType()) {
				ActiveRecordBase obj = ActiveRecord.findById(tracker,
						rec.getId());
				// A record that no longer exists when it is looked up is skipped.
				if (obj == null) {
					continue;
				}
				extractAndAddModifiedData(obj);
			} else if (SyncEvent.Type.DELETED == rec.getType()) {
				try {
					// Attendee and folder deletions write no delete keys. Changes to them are
					// backed up through their event or account instead.
					if (!CalendarEventAttendee.class.isAssignableFrom(tracker)
							&& !ActiveRecordFolder.class
									.isAssignableFrom(tracker)) {
						Attribute backupAttr = new Attribute("backupID",
								String.class);
						if (mSession.readFields(tracker, rec,
								asList(backupAttr, backupAttr))) {
							String value = (String) backupAttr.getValue();
							// A null or non-numeric backupID makes Long.valueOf throw; the catch
							// below logs it and moves on to the next event.
							addDeleteEntry(tracker.getName(),
									Long.valueOf(value));
						}
					}
				} catch (Exception e) {
					logger.severe("Error in adding deleted entry for backupid "
							+ tracker.getName());
				}
			}
		}
		// The checkpoint moves to the snapshot only after every event of the class has been
		// handled.
		mSession.setLastSyncModificationNumber(tracker,
				mCurrentModificationNumber);
	}

	private static <T> List<T> asList(T... array) {
		return Arrays.asList(array);
	}

	/**
	 * For a record with backupID 42, the key is "1^" + type + "^42", and the serialized JSON is
	 * the value.
	 */
	private void addDataEntry(SerializedInfo.Data data) {
		if (mDataCompressor == null) {
			mDataCompressor = createCompressor("_activerecord", 1);
		}
		// Entry key: 1^<type>^<backupID>
		StringBuffer sbf = new StringBuffer();
		sbf.append(1);
		sbf.append(CHAR_ARG_SEPERATOR);
		sbf.append(data.type);
		sbf.append(CHAR_ARG_SEPERATOR);
		sbf.append(data.backupID);
		mDataCompressor.addJSONEntry(sbf.toString(), data.serializedData);
	}

	/**
	 * The key prefix is 3 even though the compressor type is 4. The value is empty, so the key
	 * alone carries the deletion, e.g. "3^com.belraria.pim.Memo^42".
	 */
	private void addDeleteEntry(String name, long id) {
		if (mDeleteSerializer == null) {
			mDeleteSerializer = createCompressor("_activerecord", 4);
		}
		// Entry key: 3^<class name>^<backupID>
		StringBuffer sbf = new StringBuffer();
		sbf.append(3);
		sbf.append(CHAR_ARG_SEPERATOR);
		sbf.append(name);
		sbf.append(CHAR_ARG_SEPERATOR);
		sbf.append(id);
		mDeleteSerializer.addJSONEntry(sbf.toString(), "");
	}

	// type 1 writes modified records, type 4 deleted records
	private DataCompressor createCompressor(String filename, int type) {
		try {
			// This produces names such as "_activerecord_<nanoTime>.obj.zip" for type 1 and
			// "_activerecord_<nanoTime>.obj.del.zip" for type 4; any other type gets only ".zip".
			// On failure the error is logged and null is returned.
			StringBuffer sbf = new StringBuffer(filename);
			sbf.append("_");
			sbf.append(System.nanoTime());
			if (type == 1) {
				sbf.append(".obj");
			} else if (type == 4) {
				sbf.append(".obj.del");
			}
			sbf.append(".zip");
			return new DataCompressor(sbf.toString());
		} catch (Exception ex) {
			logger.severe("Error in creating the compressor", ex);
			return null;
		}
	}

	/**
	 * Imports rows class by class, each ordered by ID, with change notifications turned off. Each
	 * batch is committed together with a "class:lastId" checkpoint. After a successful import it
	 * resets the sync checkpoints, runs post-processing and deletes "restore_state". Errors are
	 * logged, not thrown.
	 */
	public void restoreFromBackupDatabase(ServiceMessage message,
			String restoreDatabase, BackupPayloadGenerator payloadGenerator) {
		String METADATA = "backup_data";
		Connection conn = null;
		Statement st = null;
		ResultSet rs = null;
		// Moves PrefsRecord to index 5, so it is restored once, before the accounts, on every call.
		fClassList.remove(PrefsRecord.class);
		fClassList.add(5, PrefsRecord.class);
		// CHECK FOR WHETHER THE IMPORT IS A CONTINUATION OF A PREVIOUS IMPORT
		long dataCount = 0;
		BackupConfigInfo config = new BackupConfigInfo();
		List<Class<? extends ActiveRecordBase>> importClassList = new ArrayList<Class<? extends ActiveRecordBase>>();

		String restoreState = config.getConfig("restore_state");
		// Used as the ID lower bound in the query whenever a class is read from its beginning.
		long nextImportID = (long) (-1000000000);
		boolean resumeImport = false;
		// On resume, the saved "class:id" value selects the start. For example,
		// "com.belraria.pim.Contact:1234" imports Contact, Calendar, CalendarEvent, TasksPrefs,
		// TaskList, Task and Memo, and Contact starts after ID 1234.
		if (restoreState != null
				&& restoreState.equals("IMPORT_PROGRESS")) {
			String importInfo = mService.getConfigInfo().getConfig(
					"restore_state");
			if (importInfo != null) {
				String[] importdata = importInfo.split(":");
				boolean skip = true;
				int i = 0;
				for (Class<? extends ActiveRecordBase> trackerClass : fClassList) {
					if (trackerClass.getName().equals(importdata[0])) {
						skip = false;
					}
					if (!skip) {
						importClassList.add(i++, trackerClass);
					}

				}
				// Without an ID part, resumeImport stays false and the full class list is used
				// instead.
				if (importdata != null && importdata.length >= 2) {
					nextImportID = Long.valueOf(importdata[1]);
					resumeImport = true;
				}
			}
		}
		if (!resumeImport) {
			nextImportID = (long) (-1000000000);
			importClassList = fClassList;
		}
		Database.setNotificationsEnabled(false);
		try {
			// This state stays in place if the import fails before its first batch. Later, each
			// batch replaces it with a progress checkpoint.
			config.storeConfig("restore_state", "DOWNLOAD_COMPLETE");
			LocalCalendar.get();
			String sqlCountString = "SELECT COUNT(*) FROM backup_data";
			// The class name and the lower-bound ID are formatted straight into the query.
			String sqlString = "SELECT DATA,TABLENAME,ID FROM backup_data WHERE TABLENAME='%s' AND ID > %d ORDER BY ID";
			conn = DriverManager.getConnection("jdbc:sqlite:" + restoreDatabase);
			st = conn.createStatement();

			String data;
			try {
				// The total feeds the progress percentage. If counting fails, the error is logged
				// and the total stays 0.
				rs = st.executeQuery(sqlCountString);
				if (rs.next()) {
					dataCount = rs.getLong(1);
				}
			} catch (Exception ex) {

				logger.severe("Error calculating the number of records"
						+ ex.getMessage());
			} finally {
				if (rs != null) {
					rs.close();
				}
			}
			long dbExecutionTime = 0;
			long execCount = 0;
			// Iterates importClassList; the saved nextImportID filters only the first class, and
			// later classes are read from the start.
			for (Class<? extends ActiveRecordBase> trackerClass : importClassList) {
				String sql = String.format(sqlString, trackerClass.getName(),
						nextImportID);
				// Reset right after formatting, so only the first class in the list uses the saved
				// ID.
				nextImportID = (long) (-1000000000);
				// Commits every 100 rows, or every 40 for contacts. execCount runs across all
				// classes, so commits happen at global multiples: 40, 80 and so on.
				int loopCnt = 100;
				if (Contact.class.isAssignableFrom(trackerClass)) {
					loopCnt = 40;
				}
				try {
					rs = st.executeQuery(sql);
					Batch batch = new Batch();
					// Stays -1 when the class has no rows, so the final checkpoint stores
					// "class:-1".
					long lastId = -1;
					while (rs.next()) {
						execCount++;
						data = rs.getString(1);
						lastId = rs.getLong(3);
						// A row that fails to deserialize is logged and skipped. lastId has
						// already advanced past it, so a resume does not retry it.
						try {
							ActiveRecordBase arbase = getSerializedInfo()
									.deSerialize(batch, data);
							if (arbase != null) {
								arbase.save(batch);
							}

						} catch (Exception ex) {

							logger.severe("Data received from server " + data);
							logger.severe("Error serializing", ex);
						}
						if (execCount % loopCnt == 0) {
							dbExecutionTime += storeAndNotify(batch,
									trackerClass.getName(), lastId, message,
									payloadGenerator, execCount, dataCount,
									config);
						}
					}
					// Commits the rest of the class's rows and records its last ID.
					dbExecutionTime += storeAndNotify(batch,
							trackerClass.getName(), lastId, message,
							payloadGenerator, execCount, dataCount, config);

				} finally {
					if (rs != null) {
						rs.close();
					}
				}
			}
			logger.info("Total Database execution time " + dbExecutionTime);
			// Reports each serializer's count multiplied by its average time. Products of
			// 10,000,000 or more are printed but left out of the total.
			Collection<DataSerializer> serializers = getSerializedInfo()
					.getSerializers();
			long totalTime = 0;
			for (DataSerializer s : serializers) {
				long val = (long) (s.getObjectCount() * s
						.getAverageExecutionTime());
				if (val < 10000000)
					totalTime += val;
				System.out.println("Deserializing time "
						+ s.getClass().getName() + "Total Objects ="
						+ s.getObjectCount() + " Average Excecution time "
						+ String.valueOf(s.getAverageExecutionTime())
						+ "Total Execution Time=" + val);
			}
			logger.info("Total time taken = " + totalTime);
			try {
				// Every class's checkpoint moves to the current modification number, so the next
				// backup pass skips the events this restore produced.
				long restoreModNumber = mSession.getCurrentModificationNumber();
				for (Class<? extends ActiveRecordBase> arClass : fClassList) {
					resetBackupService(arClass, restoreModNumber);

				}
			} catch (ActiveRecordException ex) {
				logger.severe("Cannot reset the sync service after restore"
						+ ex.getMessage());
			}
			Contact.postProcess(false);
			AccountManager.removeDuplicateAccounts();
			Database.setNotificationsEnabled(true);
			Database.notifyClassRefreshEvent(Account.class);
			ContactsPrefs.getInstance().refreshContactPrefs();
			// The resume state is deleted only here, so a failed import keeps its last "class:id"
			// checkpoint.
			config.deleteConfig("restore_state");

		} catch (Exception ex) {
			// Failures are logged and not rethrown, so the caller gets no error signal.
			logger.severe("Error in restoring ", ex);
		} finally {
			try {

				if (rs != null) {
					rs.close();
				}
				if (st != null) {
					st.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ex) {
				logger.severe("Exception in closing the restore database"
						+ ex.getMessage());
			}
		}

	}

	/**
	 * Writes the checkpoint into the same batch as the pending records and executes it, so data
	 * and resume point are stored together. The time measured covers the config writes and the
	 * execute, but not the progress message.
	 */
	private long storeAndNotify(Batch b, String className, long idcounter,
			ServiceMessage message, BackupPayloadGenerator payloadGenerator,
			long execCount, long dataCount, BackupConfigInfo config)
			throws ActiveRecordException {

		long startTime = System.currentTimeMillis();

		config.storeConfig(b, "restore_state", "IMPORT_PROGRESS");
		StringBuffer sbf = new StringBuffer();
		sbf.append(className);
		sbf.append(":");
		sbf.append(idcounter);
		// Overwrites "IMPORT_PROGRESS" with "className:lastId" within the same batch, e.g.
		// "com.belraria.pim.Contact:1234".
		config.storeConfig(b, "restore_state", sbf.toString());
		b.execute();
		long execTime = System.currentTimeMillis() - startTime;
		sendDataProgressInfo(message, payloadGenerator, execCount, dataCount);
		return execTime;
	}

	/**
	 * Last percentage sent. It starts at 0, so the first message goes out at 5%.
	 */
	private int lastSendPercent = 0;

	/**
	 * Sends an update only when the percentage is at least 5 points above the last one sent. For
	 * example, with 10 last sent, 14.9 is skipped and 15.2 is sent as 15. A failed send is logged.
	 */
	private void sendDataProgressInfo(ServiceMessage message,
			BackupPayloadGenerator payloadGenerator, long exceuted, long total) {
		try {
			float percent = ((float) exceuted / (float) total) * 100;
			if ((percent - lastSendPercent) < 5) {
				return;
			}
			message.respond(payloadGenerator
					.getDataImportProgressPercentage((int) percent));
			lastSendPercent = (int) percent;
		} catch (LSException lse) {
			logger.severe("Cannot send progress info");
		}
	}

	/**
	 * The subclass checks run before the final catch-all. EAS collections and items are skipped,
	 * accounts are written once per pass, folders map to their account, attendees map to their
	 * non-EAS event, and every other record is serialized directly.
	 */
	private <T extends ActiveRecordBase> void extractAndAddModifiedData(T arbase)
			throws ActiveRecordException {

		if (EasCollection.class.isAssignableFrom(arbase.getClass())) {
			// EAS collections are not backed up
		}

		else if (EasItem.class.isAssignableFrom(arbase.getClass())) {

			// EAS items are not backed up

		} else if (Account.class.isAssignableFrom(arbase.getClass())) {
			Account account = (Account) arbase;
			// Each account is serialized at most once per backup pass, whether reached
			// directly or through one of its folders.
			if (!checkBackupIDInList(account)) {
				addSerializedData(arbase);
			}

		}

		else if (ActiveRecordFolder.class.isAssignableFrom(arbase.getClass())) {
			// The folder itself is never serialized, only its account.
			ActiveRecordFolder arf = (ActiveRecordFolder) arbase;
			Account account = arf.account.get();

			if (account == null) {
				logger.warning("Active Record folder without Account exists");
			} else {
				if (checkBackupIDInList(account)) {
					return;
				} else {
					addSerializedData(account);
				}
			}

		}

		else if (CalendarEventAttendee.class
				.isAssignableFrom(arbase.getClass())) {
			CalendarEventAttendee attendee = (CalendarEventAttendee) arbase;
			try {
				// If reading the event throws, the error is printed to standard error and the
				// attendee adds nothing.
				CalendarEvent event = attendee.event.get();
				if (event == null || EasEvent.class.isAssignableFrom(event.getClass())) {
					return;
				} else {
					addSerializedData(event);
				}
			} catch (Exception ex) {
				System.err.println("Serialization Exception " + ex.getMessage());
			}

		}

		else {
			addSerializedData(arbase);
		}

	}

	/**
	 * Holds backup IDs of accounts already written; it is cleared at the start of each backup
	 * pass.
	 */
	private Set<Long> backupAccounts = new HashSet<Long>();

	/**
	 * Tests and inserts in one step. For backup ID 7, the first call returns false and adds 7, and
	 * later calls return true.
	 */
	private boolean checkBackupIDInList(Account account) {
		boolean alreadyBackuedUp = backupAccounts.contains(account
				.getBackupID());
		if (!alreadyBackuedUp) {
			backupAccounts.add(account.getBackupID());
		}
		return alreadyBackuedUp;
	}

	private <T extends ActiveRecordBase> void addSerializedData(T arbase)
			throws ActiveRecordException {
		// The cast comes before the type check, so a record that does not implement
		// Annotation.Backup throws ClassCastException here.
		Annotation.Backup bkup = (Annotation.Backup) arbase;
		long bkupid = bkup.getBackupID();
		totalCount++;
		// A backup ID of 0 counts toward totalCount but is not serialized, and it returns before
		// the progress check.
		if (bkupid == 0) {
			return;
		}
		serializedCount++;
		if (Annotation.Backup.class.isAssignableFrom(arbase.getClass())) {
			SerializedInfo.Data data = getSerializedInfo().serialize(arbase);
			// A serializer that failed returns null after logging; the record is left out.
			if (data != null) {
				addDataEntry(data);
			}
		}
		if (mService == null)
			return;

		// Every 20th counted record sends the payload to each subscriber. A failed send is logged
		// and the other subscribers still get theirs.
		if (totalCount % 20 == 0) {
			String payload = mService.getPayLoadGenerator()
					.getPreparationPercentage(totalCount, serializedCount);

			for (ServiceMessage s : mService.getSubscribers()) {
				if (s != null) {
					try {
						s.respond(payload);
					} catch (Exception ex) {
						logger.severe("Cannot display progress percentage");
					}
				}
			}
		}

	}

	private class TmpFileFilter implements FilenameFilter {

		private String mExt;

		public TmpFileFilter(String ext) {
			mExt = ext;
		}

		/**
		 * Matches on the file-name suffix only; the directory is ignored.
		 */
		public boolean accept(File file, String name) {

			return name.endsWith(mExt);
		}

	}
}
