/*
 * Runs backup and restore sessions by driving a SyncML SyncManager over two data sources, one for
 * database records and one for user files, and reports state, progress and errors to the service's
 * subscribed messages. A backup runs performBackup → prepareSync → loadSyncSource →
 * initializeSyncManager → syncSession, then turns the outcome into a response code that picks the
 * final state, a silent retry or a failure notice. A restore runs performRestore, which calls
 * restoreNew in a loop of up to ten attempts; the expected size is asked from the server before
 * the sync starts. The controller registers itself as the transport listener, so byte counts from
 * sendDataEnd and receiveDataEnd become the percentages sent by sendProgressInfo. mbRestore
 * decides which of those two callbacks counts bytes. The static instance and the static
 * disconnected flag are shared by every caller in the process.
 */
package com.belraria.backup.processor;

import com.funambol.syncclient.spdm.DMException;
import com.funambol.syncclient.spds.AuthenticationException;
import com.funambol.syncclient.spds.BaseSyncMLClient;
import com.funambol.syncclient.spds.SyncException;
import com.funambol.syncclient.spds.SyncManager;
import com.funambol.syncclient.spds.SyncState;
import com.funambol.syncclient.spds.event.SyncTransportEvent;
import com.funambol.syncclient.spds.event.SyncTransportListener;
import com.belraria.accountservices.data.AccountToken;
import com.belraria.backup.BackupService;
import com.belraria.backup.BackupService.BackupState;
import com.belraria.backup.service.BackupActiveRecordDataSource;
import com.belraria.backup.service.BackupDataSource;
import com.belraria.backup.service.BackupFileDataSource;
import com.belraria.backup.util.BackupConfig;
import com.belraria.backup.util.BackupInformation;
import com.belraria.backup.util.BackupRegistry;
import com.belraria.backup.util.BackupTransport;
import com.belraria.luna.LSException;
import com.belraria.luna.message.RdxReport;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.util.DebugLogger;
import com.belraria.oasis.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one session's state at a time: the sync manager, data sources, byte counters and restore
 * message are fields reused by successive backup and restore calls on the same object.
 */
public class BackupController implements SyncTransportListener {

	/**
	 * Type of the session.. backup or restore session
	 */
	public static final int TYPE_BACKUP 	= 0;
	/**
	 * The two type values pick the backup or restore branch in sendState(message, state, type) and
	 * sendStateWithError, and in initializeSyncManager they decide whether max-msg-size is
	 * overridden.
	 */
	public static final int TYPE_RESTORE 	= 1;

	private int mType;

	/**
	 * singleton instance object for the backup controller
	 */
	private static BackupController mInstance;

	/**
	 * client version value
	 */
	public static final long clientVersion = 2L;

	/**
	 * Static guard for recreateOnHardReset: once true, later calls skip copying the default config
	 * files. getBRSourceURI sets it back to false to force a second copy when the syncml
	 * properties cannot be read.
	 */
	private static boolean sRecreateDirectories = false;

	/**
	 * Created lazily by getRegistry and used only for the post-backup callback.
	 */
	private BackupRegistry mRegistry;

	/**
	 * Singleton implementation for backupcontroller
	 * @return
	 */
	public static synchronized BackupController getInstance() {
		// Returns null until a constructor has run, and again after clearInstance.
		return mInstance;
	}

	public synchronized void clearInstance(){
		// Calls cleanUp on each data source, removes this object as listener from its sync
		// manager, and drops the service and restore message. It then clears the static instance,
		// so getInstance returns null until a new controller is built.
		logger.info("calling clearInstance on existing controller!!!!!!!!!!!!");
		if(mInstance != null){
			if(mInstance.mActiveRecordDataSource != null){
				mInstance.mActiveRecordDataSource.cleanUp();
				mInstance.mActiveRecordDataSource = null;
			}
			if(mInstance.mFileDataSource != null){
				mInstance.mFileDataSource.cleanUp();
				mInstance.mFileDataSource = null;
			}
			if(mbackupSyncManager != null){
				mbackupSyncManager.removeSyncTransportListener(this);
				mbackupSyncManager = null;
			}
			mInstance.mService = null;
			mInstance.mRestoreMessage = null;

			mInstance = null;

		}
	}

	public synchronized BackupRegistry getRegistry(){
		// Synchronized so that concurrent callers create and init a single registry per
		// controller.
		if(mRegistry == null){
			mRegistry = new BackupRegistry();
			mRegistry.init();
		}

		return mRegistry;
	}

	/**
	 * BackUp Controller
	 */
	public BackupController(BackupService service) {
		mService = service;
		// Each new controller replaces the static instance. recreateOnHardReset then copies the
		// default config files, unless an earlier controller in this process has already done so.
		mInstance = this;
		recreateOnHardReset();
		logger.info("CREATING A NEW BACKUP CONTROLLER");
	}

	/**  BackupSyncManager
	 */
	private SyncManager mbackupSyncManager = null;

	/** Backup service object */
	private BackupService mService;

	/** Logger object */
	private final DebugLogger logger = new DebugLogger(this.getClass());

	/** Total data received */
	private long mDataReceived = 0;
	/** Total data sent */
	private long mDataSend = 0;

	/**
	 * -1 means the total to send is not known yet. sendDataEnd reports progress only while this is
	 * positive. sizeCalculated sets it, and it goes back to -1 when a backup ends uninterrupted or
	 * when a resume falls back to a fresh sync.
	 */
	private long mMaxDataToSend = -1;

	/** Total data that need to be received */
	private long mMaxDataToReceive = 0;

	/** data that can be received in a single message */
	private long mDataInMaxMsgSize = 0;

	/**
	 * Loaded once by getBRProperties and then kept; loadSyncSource reads the userdata-folder entry
	 * from it.
	 */
	private Properties mPropsBRSyncSource = null;
	/**
	 * Both data sources are created together in loadSyncSource and released together in
	 * clearInstance, so they are null or set at the same time.
	 */
	private BackupDataSource mFileDataSource = null;
	private BackupDataSource mActiveRecordDataSource = null;

	/**
	 * Set by getSyncmlEnv from the message-type property; it chooses which of the two source URIs
	 * is used.
	 */
	private boolean mIsWbxml;
	/**
	 * Read in performBackup: on an authentication or communication failure, when true it sends
	 * ABORT instead of an error notice and is then cleared.
	 */
	@SuppressWarnings("unused")
	private boolean mBackupAborted;
	/**
	 * Last percentage actually delivered. sendProgressInfo drops any value less than 2 above it,
	 * and each backup or restore resets it to 0.
	 */
	private int mLastProgressVal = 0;
	/**
	 * True from the start of performRestore until clearRestoreMessage; while true, progress goes
	 * to the restore message instead of to the subscribers.
	 */
	private boolean isRestoreInProgress;
	/**
	 * The message that started the current restore. Every restore state and every restore progress
	 * update is answered on it.
	 */
	private ServiceMessage mRestoreMessage;

	/** Sync Source */
	private String mBrSourceUri = null;
	/**
	 * Replaced by prepareSync for each session and passed to the sync manager. Begin and end sync
	 * times are recorded through it.
	 */
	private BackupSyncInfo mBrInfo;

	/** Are we in restore state? */
	private boolean mbRestore = false;

	/**
	 * Read by getBRProperties; it supplies the folder the file data source scans.
	 */
	public final String BR_PROPS_FILE = "/var/luna/data/Apps/br/config/BRSyncSource.properties";
	/**
	 * getSyncmlEnv picks one of these two URIs, and performRestore clears the stored sync state
	 * for the WBXML one before a fresh restore.
	 */
	private final String BR_SOURCE_URI_XML = "PALMBR";
	private final String BR_SOURCE_URI_WBXML = "PALMBRW";
	/**
	 * Rewritten by setSyncMode whenever the stored sync mode does not match the session type.
	 */
	public final String BR_SYNCSOURCE_PROPS_FILE = "/var/luna/data/Apps/br/config/spds/sources/PalmBR.properties";
	/**
	 * Read by getSyncmlEnv for max-msg-size and message-type.
	 */
	public final String SYNCML_PROPS_FILE = "/var/luna/data/Apps/br/config/spds/syncml.properties";
	/**
	 * Set as spdm.dir.base before a sync manager is created, and used as the root for copyResource
	 * destinations.
	 */
	private final String CONF_DIR = "/var/luna/data/Apps/br/config";

	/**
	 * Called when when some data is received from the server.  Note that this is different from dataReceiveEnd
	 * since this is called when the bytes read called by the stream are read from the socket.
	 */
	public void dataReceived(SyncTransportEvent arg0) {
	}

	/**
	 * Called when the data transfer is starting for receiving the
	 * data from server
	 */
	public void receiveDataBegin(SyncTransportEvent arg0) {
	}

	/**
	 * messagecnt counts restore messages received. progressPercent holds the last computed
	 * percentage, which sendCurrentState replays.
	 */
	private int messagecnt = 0;
	private int progressPercent = 0;
	/**
	 * Called when the data transfer is completed on receive.
	 * This returns the data received.
	 */
	public void receiveDataEnd(SyncTransportEvent event) {
		// Counts only during a restore; the event data is the size of the received message.
		// Example: 250000 received of 1000000 expected gives 25. With an expected size of 0, the
		// float division gives infinity or NaN, the int cast turns these into Integer.MAX_VALUE or
		// 0, and sendProgressInfo caps the value at 100.
		if(mbRestore){
			messagecnt++;
			mDataReceived += (long) ( (Integer)event.getData()).intValue();
			progressPercent = (int) ( ((float) mDataReceived / mMaxDataToReceive * 100.0F));

			sendProgressInfo(progressPercent);
			logger.info("########Calculating the restore progress "+mDataReceived+"--"+mMaxDataToReceive);
		}
	}

	/**
	 * Called when data transfer is beginning to send to the server
	 */
	public void sendDataBegin(SyncTransportEvent arg0) {
	}

	/**
	 * Called when the data transfer is completed for sending the
	 * data to server
	 */
	public void sendDataEnd(SyncTransportEvent event) {
		// Counts only during a backup. 455 is taken off each message's reported size before it is
		// added, so a 10455-byte message adds 10000. Progress is reported only after
		// sizeCalculated has set a positive total; for example, 30000 sent of 120000 gives 25.
		if (!mbRestore){
			mDataSend += (long) (((Integer)event.getData()).intValue() - 455);
			long mData = getMaxDataToSend();

			if (mData > 0) {
				progressPercent = (int) ((float) mDataSend/ mData * 100.0F);
				sendProgressInfo(progressPercent);
			}
			logger.info("########Calculating the progress "+mDataSend+"--"+getMaxDataToSend());
		}
	}

	public void sizeCalculated(SyncTransportEvent syncTransportEvent) {
		logger.info("Calculating the size again ......................"+syncTransportEvent.getEventData()+"Data already send="+mDataSend);
		// Treats the event data as the amount still to send and adds what has already been sent.
		// Example: 40000 sent plus 60000 reported gives a total of 100000, so the percentage does
		// not jump back when the estimate is recalculated.
		mMaxDataToSend=mDataSend+ Long.valueOf(syncTransportEvent.getEventData());
	}

	/**
	 * @return total data received in bytes
	 */
	public long getDataReceived() {
		return mDataReceived;
	}

	/**
	 * @return total data sent in bytes
	 */
	public long getDataSend() {
		return mDataSend;
	}

	/**
	 * @return estimate data to be received in bytes
	 */
	public long getMaxDataToReceive() {
		return mMaxDataToReceive;
	}

	/**
	 * @return estimated data to be sent in bytes
	 */
	public long getMaxDataToSend() {
		return mMaxDataToSend;
	}

	/**
	 * @return max data that can be received in single message
	 */
	public long getDataInMaxMsgSize() {
		return mDataInMaxMsgSize;
	}

	/**
	 * @return File Data Source
	 */
	public BackupDataSource getFileDataSource() {
		return mFileDataSource;
	}

	/**
	 * @return Database data source
	 */
	public BackupDataSource getActiveRecordDataSource() {
		return mActiveRecordDataSource;
	}

	/**
	 * Sets the mode of the backup transfer based on transfer type
	 *
	 * @return
	 */
	private boolean setSyncMode() {
		// The sync mode must be refresh for a restore and one-way-client for a backup. The file is
		// rewritten only when the stored value differs. Any IOException returns false, and
		// prepareSync then stops the session before any sync runs.
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			File pf = new File(BR_SYNCSOURCE_PROPS_FILE);
			fis = new FileInputStream(pf);
			Properties propsBR = new Properties();
			propsBR.load(fis);
			fis.close();
			// Nulling the stream after closing it keeps the finally block from closing it a second
			// time.
			fis = null;

			String defaultSyncProperty = propsBR.getProperty("sync");
			String newSync = mbRestore ? "refresh" : "one-way-client";
			// The mode already matches, so the file is left untouched.
			if(defaultSyncProperty != null && defaultSyncProperty.equals(newSync)){

			}
			else{
				logger.info("Correcting the sync Mode");
				propsBR.setProperty("sync", mbRestore ? "refresh" : "one-way-client");

				// store writes back every loaded property together with the new mode, with an
				// empty header comment.
				fos = new FileOutputStream(new File(BR_SYNCSOURCE_PROPS_FILE));
				propsBR.store(fos, "");
				fos.flush();
				fos.close();
			}
			logger.info("'Sync' mode set to " + propsBR.getProperty("sync"));
		} catch (IOException ex) {
			logger.severe("Unable to load or save SyncML properties file for PalmBR syncsource. " + ex.getMessage());
			return false;
		}finally{
			try{
				if (fos != null) {
					fos.close();
				}
				if ( fis != null){
					fis.close();
				}
			}
			catch(Exception ex){
				logger.severe("Error closing the streams");
			}
		}
		return true;
	}

	/**
	 * @return BR Properties
	 */
	public Properties getBRProperties() {
		FileInputStream fis = null;
		try {
			// Loads the file only on the first call. If loading fails, the new object is still
			// cached and returned, and later calls do not read the file again.
			if (null == mPropsBRSyncSource) {
				mPropsBRSyncSource = new Properties();

				File f = new File(BR_PROPS_FILE);
				try {
					fis = new FileInputStream(f);
					mPropsBRSyncSource.load(fis);
				} finally {
					if (fis != null)
						fis.close();
				}
			}
		} catch (Exception e) {
			logger.severe("Backup sync source configuration file: ", e);
		}
		return mPropsBRSyncSource;
	}

	/**
	 * Sets the sync Mode and create the BR Sync Info Cache
	 *
	 * @return
	 */
	private boolean prepareSync() {
		// A failed mode update returns false before a new BackupSyncInfo is made, so neither
		// performBackup nor restoreNew goes on to sync.
		if (!setSyncMode()) {
			return false;
		}
		mBrInfo = new BackupSyncInfo();
		return true;
	}

	/**
	 * @return BR source URI
	 */
	private String getBRSourceURI() {
		// Resolved lazily. If the syncml properties cannot be read, the guard is cleared, the
		// default config files are copied again and the read is tried once more. If that also
		// fails, the field stays null and the next call tries again.
		if (null == mBrSourceUri) {
			if(!getSyncmlEnv()){
				logger.severe("Backup Config (syncML.properties) is corrupted. Going to attempt recreation.");
				sRecreateDirectories = false;
				recreateOnHardReset();

				// try again.
				if(!getSyncmlEnv()){
					logger.severe("Unable to recreate the Backup SyncML config file successfully. Backup will not function.");
				}
			}
			updateSyncSourceURI(BR_SYNCSOURCE_PROPS_FILE, this.mBrSourceUri);
		}
		return mBrSourceUri;
	}

	/**
	 * @param filename
	 * @param propValue
	 */
	private void updateSyncSourceURI(String filename, String propValue) {
	}

	/**
	 * Gets the configuration details for syncing
	 * like max-msg-size, xml or wbxml
	 */
	private boolean getSyncmlEnv() {
		// The usable message size is 75% of max-msg-size; for example, 100000 gives 75000. A
		// missing property, a parse error or an IO error lands in the catch and returns false.
		// Fields assigned before the failure keep their new values.
		boolean retStatus = false;
		try {
			File f = new File(SYNCML_PROPS_FILE);
			FileInputStream fis = new FileInputStream(f);
			Properties syncmlProps = new Properties();
			syncmlProps.load(fis);
			fis.close();
			fis = null;

			mDataInMaxMsgSize = (Long.parseLong(syncmlProps
					.getProperty("max-msg-size")) * 75L) / 100L;

			// The comparison ignores case; any other message type selects the XML source URI.
			mIsWbxml = syncmlProps.getProperty("message-type").equalsIgnoreCase("application/vnd.syncml+wbxml");

			if(mIsWbxml){
				mBrSourceUri = BR_SOURCE_URI_WBXML;
			}
			else{
				mBrSourceUri = BR_SOURCE_URI_XML;
			}
			retStatus = true;
		} catch (Exception ex) {
			logger.severe("Error loading the syncml properties file "+ ex.getMessage());
		}
		return retStatus;
	}

	/**
	 * resets the data transfered
	 */
	private void resetDataTransfered() {
		// Checking only the file source is enough, because both sources are always set or cleared
		// together.
		if (mFileDataSource == null){
			return;
		}
		mFileDataSource.resetDataTransfered();
		mActiveRecordDataSource.resetDataTransfered();
	}

	/**
	 * Sum of the entries loaded by both data sources; it is set only for a backup. performBackup
	 * ends early when it is 0.
	 */
	private int totalentries = 0;

	/**
	 * Loads the primary data sources that are used for backup or restore
	 *
	 * @param type
	 */
	private void loadSyncSource(int type,boolean resume) {
		boolean fullbackup = false;
		try{
			String value = mService.getConfigInfo().getConfig("LAST_SYNCMODNUMBER");
			// With no LAST_SYNCMODNUMBER stored, both sources load for a full backup. If reading
			// the config throws, the error is logged and fullbackup stays false.
			if(value==null){
				fullbackup = true;
			}
		}catch (Exception ex) {
			logger.severe("Exception in last mod number",ex);
		}

		// New sources are built on every call and replace any earlier ones. A restore only creates
		// them and loads no entries.
		mActiveRecordDataSource = new BackupActiveRecordDataSource(mService);
		mFileDataSource = new BackupFileDataSource(this);
		if(type == TYPE_BACKUP){
			sendState(BackupState.PREPARE_INITIATED);
			// Database entries are loaded under the source URI and file entries from the
			// configured user-data folder. PREPARE_INITIATED and PREPARE_COMPLETE bracket the
			// loading.
			totalentries = mActiveRecordDataSource.loadSyncEntries(getBRSourceURI(),resume,fullbackup);
			totalentries += mFileDataSource.loadSyncEntries(getBRProperties().getProperty("userdata-folder"),resume,fullbackup);
			sendState(BackupState.PREPARE_COMPLETE);
		}
	}

	/**
	 * Begins the actual backup by running the sync session
	 *
	 * @return
	 * @throws Exception
	 */
	private boolean backup(boolean resume) throws Exception {
		logger.info("Start of backup");
		return syncSession(resume);
	}
	/**
	 *
	 *
	 * @return Properties to connect to server
	 */
	private Properties getUserAccountProperties() {
		// Builds the connection properties step by step. username needs a non-empty alias,
		// password needs the alias to exist, and device-id and syncml-url need the token to exist.
		// With no service, the result is an empty Properties.
		Properties userAccountProps = new Properties();
		String key;

		Map<String, Object> propMap = new HashMap<String, Object>();

		if (mService == null) {
			return userAccountProps;
		}
		AccountToken token = mService.getAccountToken();
		if (token != null) {
			propMap.put("alias", token.alias);
			propMap.put("token", token.token);
		}

		// add each property to the sync manager
		key = "alias";
		String emailAddr = (String) propMap.get(key);
		if (null != emailAddr && emailAddr.length() > 0) {
			userAccountProps.setProperty("username", emailAddr);
		}

		if (null != emailAddr) {
			key = "token";
			String securityToken = (String) propMap.get(key);
			logger.info("password(SecurityToken) present: " + (null != securityToken));
			if (null != securityToken && securityToken.length() > 0) {
				userAccountProps.setProperty("password", securityToken);
			}

			if (null != securityToken) {
				try {
					// The device id joins the service device id, the schema version and
					// clientVersion with '#'; for example, abc with schema 3 gives abc#3#2.
					String deviceID = "" + mService.getDeviceID() + "#" +
							 mService.getSchemaVersion() + "#" + clientVersion;
					logger.info("device-id(IMEI): " + deviceID);


					if (null != deviceID && deviceID.length() > 0 && !deviceID.equalsIgnoreCase("Unassigned")) {
						userAccountProps.setProperty("device-id", deviceID);
					}

					// If the preferences map has no BKUP entry, setProperty throws on the null
					// value. The catch logs it and syncml-url stays unset.
					String prefURL = mService.getPreferencesURL().get("BKUP");
					logger.info("The preferences key returned is" + prefURL);
					userAccountProps.setProperty("syncml-url", prefURL);

				} catch (Exception e) {
					logger.severe(e.getMessage());
				}
			}
		}
		return userAccountProps;
	}

	private boolean syncSession(boolean resume) throws Exception {
		boolean success;
		success = true;
		// INPROGRESS is broadcast before the abort check, so subscribers see it even when the
		// session stops here with false.
		sendState(BackupState.INPROGRESS);
		if(!Backup.continueAfterPrepare()){
			logger.severe("Abort request in progress");
			return false;
		}
		try {
			if (resume) {
				// A resume continues the stored session when the manager still holds one.
				// Otherwise the counters are reset and a fresh sync runs, so progress starts from
				// zero again.
				if (mbackupSyncManager.isResumable(getBRSourceURI()))
					mbackupSyncManager.resume(getBRSourceURI());
				else{
					mDataSend = 0;
					mMaxDataToSend=-1;
					mbackupSyncManager.sync(getBRSourceURI());
				}
			} else {
				mbackupSyncManager.sync(getBRSourceURI());
			}

			// After the sync returns, the session counts as interrupted if the manager still has
			// resumable state or fewer than 150 bytes were counted as sent. Both data sources save
			// their entries with that flag.
			boolean isInterrupted = mbackupSyncManager.isResumable(getBRSourceURI());

			if (mDataSend < 150L) {
				isInterrupted = true;
			}

			if (null != mActiveRecordDataSource) {
				mActiveRecordDataSource.saveSyncEntries(isInterrupted);
			}

			if (null != mFileDataSource) {
				mFileDataSource.saveSyncEntries(isInterrupted);
			}
		}
		catch (SyncException se) {
			logger.severe("SyncException during sync: ", se);
			// SyncException is rethrown unchanged so performBackup can sort it by its message.
			// Other exceptions are reported as fatal and then rethrown.
			throw se;
		}
		 catch (Exception ex) {
			logger.severe("Exception during sync: ", ex);
			RdxReport.ReportAppFatal(ex);
			success = false;
			throw ex;
		}
		return success;
	}

	/**
	 * Starts a backup session
	 *
	 * @param message the backup message received from the client
	 */
	public boolean startBackup(ServiceMessage message) {
		return performBackup(message,false);
	}

	/**
	 * Counts consecutive silent retries in performBackup. It is reset whenever a backup ends with
	 * any response other than 5.
	 */
	private int silentRetryCount = 0;
	/**
	 * All backup relates activities like backup, resume happen here
	 *
	 * @param message incoming message from the client
	 */
	private boolean performBackup(ServiceMessage message,boolean resume) {
		logger.info("start of performing a backup");
		boolean fCompleted = false;
		// Response codes: -1 means authentication failure or an unclassified exception; 0 means
		// the sync returned false; 1 means success; 2 means a failure to communicate with the
		// server or a SyncException without a message; 3 means a failure or a silent retry while
		// disconnected; 5 means a silent retry while connected.
		int backupResponse = -1;
		boolean isInterrupted = false;
		boolean invokeFirstUse=false;
		mbRestore = false;
		mLastProgressVal = 0;

		logger.info("call to prepare sync");
		// If prepareSync fails, the method skips to the post-backup callback and returns false.
		if (prepareSync()) {
			long beginSyncTimestamp = System.currentTimeMillis();
			mBrInfo.saveBeginSyncTime(getBRSourceURI(), beginSyncTimestamp);
			resetDataTransfered();
			String errormessage = null;
			try {
				sendState(BackupState.PREPARE_INITIATED);
				loadSyncSource(TYPE_BACKUP,resume);
				// With nothing to back up, COMPLETE is sent and the post-backup callback runs
				// here. The return skips the callback at the end of the method, so it runs only
				// once.
				if(totalentries == 0){
					logger.info("No Data available for backup");
					sendState(BackupState.COMPLETE);
					try{
						if(mService!= null){
							getRegistry().performCallback(BackupRegistry.CALLBACK_POSTBACKUP,mService,resume);
						}
						else{
							logger.severe("Cannot perform post backup call back... service is null");
						}
					}
					catch(Exception ex){
						logger.severe("Exception performing the post backup-1",ex);
					}
					return true;
				}
				// The sync manager is built before respondTrue, so the caller is acknowledged only
				// after setup succeeds. clearRestoreMessage stops sendProgressInfo from routing
				// backup progress to an old restore message.
				initializeSyncManager(TYPE_BACKUP);
				logger.info("initialized");
				mType = TYPE_BACKUP;
				clearRestoreMessage();
				message.respondTrue();
				backupResponse = backup(resume) ? 1:0;
				logger.info("response received ="+ backupResponse);
			}
			catch (SyncException se) {
				logger.info("Received sync Exception "+ se.getMessage() + se.getClass().getName());
				String exmessage = se.getMessage();

				if (se instanceof AuthenticationException) {
					backupResponse = -1;
					errormessage = "Invalid authentication credentials";
					invokeFirstUse=true;

				}
				else if(exmessage!=null){
					// The prefixes are tested in order, so a message starting with Failed to
					// communicate with server gives 2 before the generic Failed prefix can give 3.
					if(exmessage.startsWith("Silent Retry")){
						if(disconnected)
							backupResponse = 3;
						else
							backupResponse = 5;
					}
					else if(exmessage.startsWith("Failed to communicate with server")){
						backupResponse = 2;
					}
					else if(exmessage.startsWith("Failed")){
						backupResponse = 3;
					}
				}
				else{
					// A SyncException with no message is treated as a communication failure, and
					// the manager is asked to suspend.
					backupResponse = 2;
					try{
						mbackupSyncManager.suspend();
					}
					catch(Exception ex){
						ex.printStackTrace();
					}
				}
			}
			catch (Exception ex){
				logger.severe("Received Exception "+ ex.getMessage());
				RdxReport.ReportAppFatal(ex);
			}
			finally {
				// With a manager, the backup counts as interrupted if the manager is still
				// resumable, or if fewer than 200 bytes were sent on a non-success. Without a
				// manager it always counts as interrupted.
				if(mbackupSyncManager != null){
					isInterrupted = mbackupSyncManager.isResumable(getBRSourceURI());
					if (mDataSend < 200L && backupResponse != 1)
						isInterrupted = true;
				}
				else{
					isInterrupted = true;
				}
				logger.info("Backup error response is "+backupResponse);
				// Entries are saved and the listener is removed only on success; the other
				// outcomes leave both as they are.
				if(backupResponse==1){
					if(mActiveRecordDataSource != null)
						mActiveRecordDataSource.saveSyncEntries(isInterrupted);
					if(mFileDataSource != null)
						mFileDataSource.saveSyncEntries(isInterrupted);
					if(mbackupSyncManager != null)
						mbackupSyncManager.removeSyncTransportListener(this);
				}
				// The counters are kept while interrupted, so a resumed backup continues its
				// percentage from where it stopped.
				if (!isInterrupted) {
					mDataSend = 0;
					mMaxDataToSend=-1;
				}
				if (backupResponse!=5)
					silentRetryCount = 0;

			}

			// Save backup time
			long endSyncTimestamp = System.currentTimeMillis();
			mBrInfo.saveEndSyncTime(getBRSourceURI(), endSyncTimestamp);
			logger.info("Total Time taken to backup= "+ (endSyncTimestamp - beginSyncTimestamp));
			if(mService != null){
				logger.info("Status of fSuccess is"+ backupResponse+"State="+mService.getBackupState());
			}
			try{
				switch (backupResponse) {
				// Bad credentials send FAILURE and launch the first-use flow. Otherwise an abort
				// flag turns into ABORT, and anything else sends an error notice whose duration
				// comes from showAlertOnFailure.
				case -1: // 401 ERROR AUTHENTICATION ISSUE
				case  2: // Unable to communicate with server
					if (invokeFirstUse) {
						sendState(BackupService.BackupState.FAILURE);
						mService.launchFirstUseFlow();
					}
					else {
						if (mBackupAborted) {
							mBackupAborted = false;
							sendState(BackupState.ABORT);
						} else {
							sendUIErrorMessage(BackupService.BackupState.FAILURE, "SERVER", errormessage,showAlertOnFailure());
						}

					}
					fCompleted = false;
					break;
				// A sync that returned false shows the error notice and stops the connection
				// status notifications. Bad credentials instead launch the first-use flow.
				case 0: // CANNOT SYNC
					if(invokeFirstUse){
						mService.launchFirstUseFlow();
					}
					else{
						sendUIErrorMessage(BackupState.FAILURE, "SERVER", errormessage,showAlertOnFailure());
						mService.unregisterConnectionStatusNotification("CONTROLLER");
					}
					break;
				case 1: // SUCCESS
					// A successful but interrupted backup is reported as SUSPEND and fCompleted
					// stays false. Only a full success records the backup time before sending
					// COMPLETE.
					if(isInterrupted){
						sendState(BackupState.SUSPEND);
					}
					else{
						logger.info("!!!!!!!!!!!!!!!!received the call for success");
						fCompleted = true;
						storeLastBackupTime();
						sendState(BackupState.COMPLETE);
					}
					break;
				case 3: // Disconnect Error
					sendState(BackupState.ABORT);
					break;
				case 5: // Retry because of network error
					// Waits two seconds, then calls performBackup again, resuming if the manager
					// is resumable. The check uses the count before incrementing, so at most three
					// retries chain before the error notice is shown. The outer call returns its
					// own fCompleted, not the nested result.
					logger.info("Retrying the backup in silent mode..");
					//now sleep for two seconds, then call backup again
					Thread.sleep(2000);
					if (silentRetryCount++<3)
						performBackup(message,mbackupSyncManager.isResumable(getBRSourceURI()));
					else
						sendUIErrorMessage(BackupState.FAILURE, "SERVER", errormessage,showAlertOnFailure());
					break;
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}

		// Runs on every path that reaches here, including failed preparation and each nested retry
		// level.
		try{

			if(mService!= null){
				getRegistry().performCallback(BackupRegistry.CALLBACK_POSTBACKUP,mService,resume);
			}
			else{
				logger.severe("Cannot perform post backup call back... service is null");
			}
		}
		catch(Exception ex){
			logger.severe("Exception performing the post backup",ex);
		}

		return fCompleted;
	}

	/***
	 *
	 * @param message
	 * @param state
	 */
	private void sendState(ServiceMessage message, BackupState state, int type) {
		// Answers one message, if given, and sets the backup or restore state according to type.
		try {
			if(message != null){
				String result = mService.getPayLoadGenerator().getState(state);
				message.respond(result);
			}
			if (type == TYPE_BACKUP) {
				mService.setBackupState(state);
			} else {
				logger.info("Setting the restore state "+state);
				mService.setRestoreState(state);
			}
		} catch (Exception ex) {
			logger.severe("Error in sending the state",ex);
		}
	}

	private void sendState(BackupState state) {
		try {
			// Broadcasts to all subscribers, then sets the backup state, whichever session type is
			// running.
			for( ServiceMessage message: mService.getSubscribers()){
				if(message != null){
					String result = mService.getPayLoadGenerator().getState(state);
					message.respond(result);
				}

			}
			mService.setBackupState(state);
		} catch (Exception ex) {
			logger.severe("Error in sending the state",ex);
		}
	}

	/**
	 *
	 * @param state
	 * @param errorCode
	 */
	private void sendUIErrorMessage(BackupService.BackupState state,String errorCode,String description, int notificationDuration){
		try{
			// Sends the error to the subscribers if there are any. Otherwise it goes to the system
			// UI, but only when the notification duration is positive. The backup state is set in
			// both cases.
			String result = mService.getPayLoadGenerator().getUIErrorMessage(state, errorCode, description);
			if(mService.getSubscribers() != null && mService.getSubscribers().size() > 0){
				for(ServiceMessage smessage: mService.getSubscribers()){
					smessage.respond(result);
				}
			}
			else{
				if(notificationDuration > 0){
					mService.publishToSystemUI(result);
				}
			}

			mService.setBackupState(state);
		}
		catch(Exception ex){
			logger.severe("Error in sending the state",ex);
		}
	}
	/**
	 *
	 * @param message
	 * @param state
	 * @param cause
	 */
	private void sendStateWithError(ServiceMessage message, BackupState state,int type,Throwable cause) {
		try {
			// The code is chosen from the cause's message prefix: 408 or 400 give 408 with a
			// session timeout text, 404 gives 404, and anything else, including a null cause,
			// gives 400. Example: the message Error in communicating to server gives 400. A cause
			// with a null message makes startsWith throw after the state is set, and the catch
			// logs it.
			String errorcause = "";
			if(cause!=null){
				errorcause = cause.getMessage();
			}
			if (type == TYPE_BACKUP) {
				mService.setBackupState(state);
			} else {
				logger.info("Setting the restore state "+state);
				mService.setRestoreState(state);
			}
			String returnMessage = "";
			String returncode = "400";
			if (errorcause.startsWith("408")||errorcause.startsWith("400")){
				returnMessage = "HTTP Session time out";
				returncode = "408";
			} else if (errorcause.startsWith("404")){
				returncode = "404";
				returnMessage = "Server not available";
			} else{
				returncode = "400";
				returnMessage = "Unable to communicate to server";
			}
			mService.setBackupState(state);
			message.respond(mService.getPayLoadGenerator()
					.getStateWithError(state, returncode, returnMessage));
		} catch (Exception ex) {
			logger.severe("Error in sending the state",ex);
		}
	}

	/**
	 * Called when a suspend request is made from the client
	 */
	public boolean suspendBackup() {
		if(mbackupSyncManager != null){
			// Suspends the manager's transfer and raises the suspend request for the backup run.
			// It returns false when no manager exists yet.
			mbackupSyncManager.suspend();
			Backup.requestSuspend();
			logger.info("Backup suspended now.....");
			return true;
		}
		return false;
	}

	/**
	 *  Resumes the backup operation
	 * @param msg
	 */
	public boolean resumeBackup(ServiceMessage msg) {
		return performBackup(msg,true);
	}

	public boolean startRestore(ServiceMessage message) {
		return beginRestore(message,false);
	}

	public boolean suspendRestore(ServiceMessage message){
		if(null!= mbackupSyncManager){
			// Restore uses abort rather than suspend. Whether it can be resumed later is decided
			// by the manager's stored state.
			mbackupSyncManager.abort();
			return true;
		}
		return false;
	}

	/**
	 *
	 *
	 * @param message incoming message from the client
	 */
	public boolean resumeRestore(ServiceMessage message) {
		// Clearing the expected size makes restoreNew ask the server for the size again.
		mMaxDataToReceive = 0;
		return performRestore(message,true);
	}

	/**
	 * Restore session for start or resume
	 * @param message message
	 * @param resume true for resume of restore, false for fresh restore session
	 * @return
	 */
	public boolean beginRestore(ServiceMessage message,boolean resume) {
		mMaxDataToReceive = 0;
		return performRestore(message,resume);
	}

	/**
	 * Runs one restore attempt: initializes the Sync Manager for restore,
	 * calculates the restore data size if it is not known yet, then starts
	 * a new sync or resumes the interrupted one.
	 *
	 * @param message
	 * @throws SyncException
	 * @return
	 */
	private boolean restoreNew(ServiceMessage message,boolean resume) throws SyncException {
		// Loads the sources, resets their counters and builds a restore manager. The server is
		// asked for the size only while it is unknown, and -1 reports FAILURE and returns false.
		// On a resume that the manager cannot continue, nothing is synced and true is still
		// returned.
		if (prepareSync()) {
			loadSyncSource(TYPE_RESTORE,resume);
			resetDataTransfered();
			try {
				long beginRestoreTimestamp = System.currentTimeMillis();
				mBrInfo.saveBeginSyncTime(getBRSourceURI(), beginRestoreTimestamp);
				initializeSyncManager(TYPE_RESTORE);
				mType = TYPE_RESTORE;
				if(mMaxDataToReceive <= 0){
					mMaxDataToReceive = getRestoreDataSizeFromServer(mService,message);
					if(mMaxDataToReceive == -1){
						sendStateWithError(mRestoreMessage, BackupState.FAILURE,TYPE_RESTORE, new RuntimeException("Error in communicating to server"));
						return false;
					}
				}
				if (resume) {
					if (mbackupSyncManager.isResumable(getBRSourceURI())){
						sendState(BackupService.BackupState.RESUME_ISSUED);
						mbackupSyncManager.resume(getBRSourceURI());
					}
				} else {
					// START goes to the restore message before a fresh sync begins.
					sendState(mRestoreMessage,BackupState.START, TYPE_RESTORE);
					mbackupSyncManager.sync(getBRSourceURI());
				}
				return true;
			} catch (SyncException ex) {
				throw ex;
			}
		}
		return false;
	}

	/**
	 * Restore process starts here.
	 *
	 * @param message incoming message from the client
	 */
	private boolean performRestore(ServiceMessage message, boolean resume) {
		logger.info("Beginning of restore - status="+resume);
		isRestoreInProgress = true;
		mLastProgressVal = 0;

		mRestoreMessage = message;
		boolean isResumable = false;
		mbRestore = true;
		mMaxDataToReceive = 0;

		logger.info("Resuming....the size of data already received="+mDataReceived + " "+resume);
		// A fresh restore zeroes the received counters, clears the stored sync state for the WBXML
		// source and deletes any leftover restore database. A resume keeps the counters so the
		// percentage continues.
		if(!resume){
			logger.info("Resuming the restore");
			mDataReceived = 0;
			progressPercent = 0;
			SyncState state = new SyncState(BR_SOURCE_URI_WBXML, "");
			state.clearStateInfo();
			File dbFile = new File("dbdata/PalmDatabase_restore.db3");
			if(dbFile.exists()){
				boolean delResult = dbFile.delete();
				if(!delResult){
					logger.severe("Error deleting the default restore database");
				}
			}

			logger.info("CLEANING UP THE DELETED FILES");
		}
		else{
			logger.info("RESUMING...............");
			File dbFile = new File("dbdata/PalmDatabase_restore.db3");
			if(dbFile.exists()){
				logger.info("DBFILE EXISTS.............");
			}
		}
		boolean restoreResult = false;
		// Up to ten attempts. Lost data chunks switch the next attempt to a fresh sync. Silent
		// Retry waits two seconds, or throws out of this method while disconnected. A
		// communication failure or any non-sync exception ends the loop. Other sync errors wait
		// two seconds and retry. A normal return, true or false, ends the loop after one attempt.
		for (int i = 0; i < 10; i++) {
			try {
				logger.info("Restore retry - "+i);
				restoreResult = restoreNew(message,resume);
			}
			catch (SyncException se) {
				// A SyncException without a message is handled like an unknown error.
				if("Cannot resume as some data chunks got lost".equals(se.getMessage())){
					resume = false;
				}
				else if(se.getMessage() != null && se.getMessage().startsWith("Silent Retry")){
					if (disconnected)
						throw new RuntimeException("Failed");
					try{
						Thread.sleep(2000L);
					}
					catch(Exception ex){}
				}
				else if("Failed to communicate with server".equals(se.getMessage())){
					logger.severe("Failed to communicate with server",se);
					break;
				}
				else{
					try{
						Thread.sleep(2000L);
					}
					catch(Exception ex){}
				}
				continue;
			}
			catch(Exception ex){
				logger.severe("Error in restoring",ex);
				break;
			}
			break;
		}

		// Resumability is read before the listener is removed, and it decides between SUSPEND and
		// COMPLETE.
		isResumable = mbackupSyncManager != null && mbackupSyncManager.isResumable(getBRSourceURI());

		if (mbackupSyncManager != null){
			mbackupSyncManager.removeSyncTransportListener(this);
		}

		// On success, the restore message is kept while the restore can still be resumed, and
		// cleared only after COMPLETE. On failure it is kept as well.
		if(restoreResult == true){
			mBrInfo.saveEndSyncTime(getBRSourceURI(), System.currentTimeMillis());
			if(isResumable){
				sendState(mRestoreMessage,BackupService.BackupState.SUSPEND, TYPE_RESTORE);
			}
			else{
				sendState(mRestoreMessage, BackupState.COMPLETE, TYPE_RESTORE);
				clearRestoreMessage();
			}

		}
		else{
			sendState(mRestoreMessage, BackupState.FAILURE, TYPE_RESTORE);
		}
		return restoreResult;
	}
	/**
	 * Gets the total data size of the restore available at the server
	 *
	 * @param service
	 * @param message
	 * @return
	 */
	private long getRestoreDataSizeFromServer(BackupService service,ServiceMessage message){
		// Returns -1 when no restore info comes back, which restoreNew treats as failure, and 0
		// when size is missing or blank. A size of "1" reads restoreItems as a single object; any
		// other size reads it as an array. Missing itemSize values count as 0. Example: items of
		// 3000 and 5000 give 8000.
		BackupInformation bi = new BackupInformation(service, message);
		JSONObject restoreObj = bi.getRestoreItemInfo();
		if(restoreObj == null) {
			logger.info("Error in finding restore elements");
			return -1;
		}

		String size = restoreObj.optString("size");
		if (size == null || size.trim().equals("")) {
			return 0;
		}else {
			logger.info("No items to restore* ********* "+size);
		}

		if(size.equals("1")){
			long datalength = 0;
			JSONObject item = restoreObj.optJSONObject("restoreItems");
			if(item != null){
				Long itemSize = item.optLong("itemSize");
				datalength =datalength + itemSize;
			}
			logger.info("Total data size to be restored = "+ datalength);
			return datalength;
		}
		else{
			JSONArray arr = restoreObj.optJSONArray("restoreItems");
			if(arr == null || arr.length() == 0){
				logger.info("No items to restore");
				return 0;
			}
			else{
				long datalength = 0;
				for(int i =0;i< arr.length(); i++){
					JSONObject item = arr.optJSONObject(i);
					if(item != null){
						Long itemSize = item.optLong("itemSize");
						datalength =datalength + itemSize;
					}
				}
				logger.info("Total data size to be restored = "+ datalength);
				return datalength;
			}
		}
	}

	/**
	 *
	 * @return
	 * @throws SyncException
	 */
	private boolean initializeSyncManager(int type) throws SyncException {
		try {
			// spdm.dir.base is set on the JVM-wide system properties before the manager is
			// obtained. A backup forces max-msg-size to 100000. The manager receives the current
			// mBrInfo, and this controller is added as its transport listener. A DMException
			// returns false.
			Properties props = System.getProperties();
			props.setProperty("spdm.dir.base", CONF_DIR);
			Properties dynamicProps = getUserAccountProperties();
			if (type == TYPE_BACKUP) {
				dynamicProps.put("max-msg-size", "100000");
			}
			mbackupSyncManager = SyncManager.getSyncManager(".", dynamicProps, mBrInfo);
			mbackupSyncManager.addSyncTransportListener(this);
			return true;
		} catch (DMException de) {
			logger.severe("DM Exception initializing sync manager");
		}
		return false;
	}

	/**
	 * Stores the last backup time
	 */
	private void storeLastBackupTime() {
		try {
			// Updates or creates the LASTBACKUPTIME row with the current time in milliseconds.
			// This is the key that showAlertOnFailure reads through the service config.
			SqlFind<BackupConfig> find = Sql.all(BackupConfig.class).where("key=?", new Object[]{"LASTBACKUPTIME"});
			BackupConfig config = ActiveRecord.findFirst(find);
			if(config == null){
				config = new BackupConfig();
				config.key = "LASTBACKUPTIME";
			}
			config.value = String.valueOf(System.currentTimeMillis());
			config.save();
		} catch (ActiveRecordException ex) {
			logger.severe("Error saving the last backup time"+ ex.getMessage());
		}
	}

	/**
	 * Sends percentage of the data received/sent to the client apps.
	 * @param percentage progress value for the sync
	 */
	private void sendProgressInfo(int percentage) {
		try {
			// Negative values become 0. Values less than 2 above the last delivered one are
			// dropped, which also drops any decrease; for example, after 40 a 41 is dropped and 42
			// is sent. The last value is stored before capping at 100.
			if(percentage < 0){
				percentage = 0;
			}
			if ((percentage - mLastProgressVal) < 2) {
				return;
			}
			mLastProgressVal = percentage;
			if(percentage > 100){
				percentage = 100;
			}
			String result = mService.getPayLoadGenerator().getProgressPercentage(percentage);
			// A restore message in progress takes precedence. Otherwise every subscriber is
			// answered, unless the backup state is ABORT.
			if(isRestoreInProgress && mRestoreMessage != null){
				mRestoreMessage.respond(result);
			}
			else if(mService != null && mService.getSubscribers().size() > 0
					&& mService.getBackupState() != BackupState.ABORT){
				for(ServiceMessage message:mService.getSubscribers()){
					message.respond(result);
				}
			}
			logger.info("Progress "+result);
		}
		catch (LSException ls) {
			logger.severe("Error sending the percentage info");
		}
	}

	public void sendCurrentState(){
		try{
			// Replays the last percentage through sendProgressInfo, so it is delivered only when
			// it is at least 2 above the last value sent. Outside INPROGRESS, every subscriber
			// gets PREPARE_INITIATED.
			if(mService.getState().equals(BackupState.INPROGRESS)){
				sendProgressInfo(progressPercent);
			}
			else{
				for(ServiceMessage message:mService.getSubscribers()){
					message.respond(mService.getPayLoadGenerator().getState(BackupState.PREPARE_INITIATED));
				}
			}
		}
		catch(Exception ex){
			logger.severe("Error responding to the message",ex);
		}
	}

	public ServiceMessage getRestoreMessage(){
		return mRestoreMessage;
	}
	public void clearRestoreMessage(){
		// Ends restore routing: later progress goes to the subscribers.
		mRestoreMessage = null;
		isRestoreInProgress = false;
	}

	public BackupService getService(){
		return mService;
	}

	public synchronized boolean isResumable(int type){
		// Builds a manager for the given type when none exists, so the manager's stored state can
		// be checked before any session has run.
		if(mbackupSyncManager == null){
			try{
				initializeSyncManager(type);
			}
			catch(Exception ex){
				logger.severe("Exception initalizing the sync manager");
				return false;
			}
		}
		if(mbackupSyncManager.isResumable(getBRSourceURI())){
			return true;
		}
		return false;
	}

	private boolean recreateOnHardReset(){
		// recreate the sync source and other directories
		if(sRecreateDirectories){
			return true;
		}

		String backupConfig ="/var/luna/data/Apps/br/config/";
		File fConfig = new File(backupConfig+"spds/sources");
		try{
			fConfig.mkdirs();
			copyResource("config/spds/sources/PalmBR.properties", "spds/sources/PalmBR.properties", true);
			copyResource("config/BRSyncSource.properties", "BRSyncSource.properties", true);
			copyResource("config/spds/syncml.properties", "spds/syncml.properties", true);
			logger.info("Directories copied");
			sRecreateDirectories = true;
		}
		catch(IOException ex){
			logger.severe("Failed to recreate the backup config folders"+ ex.getMessage());
		}
		sRecreateDirectories = true;
		return true;
	}

	private int showAlertOnFailure(){
		// Returns the time since the last success, divided by the DAY config, once that time
		// exceeds FAILURE_NOTIFICATION_DURATION. For example, duration 1000, day 500 and 3000
		// elapsed give 6. With no success recorded, the first failure stores its time and returns
		// 0, and later failures measure from that time. A positive result makes sendUIErrorMessage
		// publish to the system UI.
		if(mService == null){
			return 0;
		}
		String FAILURE_TIME="LAST_FAILURE_TIME";
		long lastbackupTime = -1;
		int duration = Integer.valueOf(mService.getConfigInfo().getConfig("FAILURE_NOTIFICATION_DURATION"));
		int day = Integer.valueOf(mService.getConfigInfo().getConfig("DAY"));
		String lastSuccessStr = mService.getConfigInfo().getConfig("LASTBACKUPTIME");
		if(lastSuccessStr != null){
			lastbackupTime = Long.valueOf(lastSuccessStr);
			if((System.currentTimeMillis() - lastbackupTime) > duration){
				return (int) ((System.currentTimeMillis() - lastbackupTime) / day);
			}
		}
		else{
			String lastFailureTimeStr = mService.getConfigInfo().getConfig(FAILURE_TIME);
			if(lastFailureTimeStr == null){
				mService.getConfigInfo().storeConfig(FAILURE_TIME, String.valueOf(System.currentTimeMillis()));
			}
			else{
				lastbackupTime = Long.valueOf(lastFailureTimeStr);
				if((System.currentTimeMillis() - lastbackupTime) > duration){
					return (int) ((System.currentTimeMillis() - lastbackupTime) / day);
				}
			}
		}
		return 0;
	}

	private void copyResource(String source, String destination) throws IOException {
		copyResource(source, destination, false);
	}

	private void copyResource(String source, String destination, boolean overwrite) throws IOException {
		File destFile = null;
		StringBuffer sbf = new StringBuffer(CONF_DIR+"/");
		sbf.append(destination);
		destFile = new File(sbf.toString());
		// The destination is resolved under CONF_DIR; for example, spds/syncml.properties lands in
		// the config directory's spds folder.
		FileUtil.copyResource(this.getClass().getClassLoader(), source, destFile, overwrite);
	}

	/**
	 * Set by disconnect and cleared by connectionRestored. A silent retry reads it, giving
	 * response 3 in performBackup and an exception in performRestore.
	 */
	private static boolean disconnected = false;

	/**
	 * Call to connection restored for the transport manager
	 */
	static public void connectionRestored(){
		SyncManager.connectionRestored();
		disconnected = false;
	}

	/**
	 *
	 * @return
	 */
	public boolean disconnect() {
		logger.info("Call to disconnect in Backup Controller");
		// The flag is raised before any disconnect call. With a manager, only this source is
		// disconnected; without one, the base client is disconnected and false is returned. The
		// transport is disconnected in both cases.
		disconnected = true;
		boolean result = true;
		if (mbackupSyncManager != null) {
			mbackupSyncManager.disconnect(getBRSourceURI());
		} else {
			BaseSyncMLClient.disconnect();
			result = false;
		}
		BackupTransport.disconnect();
		return result;
	}
}
