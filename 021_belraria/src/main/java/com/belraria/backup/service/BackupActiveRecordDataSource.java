package com.belraria.backup.service;

import com.funambol.syncclient.spds.SyncException;
import com.funambol.syncclient.spds.engine.SyncItem;
import com.belraria.backup.BackupService;
import com.belraria.backup.constants.BREntry;
import com.belraria.backup.constants.BackupActiveRecordEntry;
import com.belraria.backup.constants.BackupEntryMetaData;
import com.belraria.backup.data.BackupActiveRecordEntryMetaData;
import com.belraria.backup.data.BackupDatabaseSync;
import com.belraria.backup.processor.BackupController;
import com.belraria.backup.util.BackupPayloadGenerator;
import com.belraria.backup.util.DataCompressor;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.SyncService;
import com.belraria.oasis.activerecord.SyncSession;
import com.belraria.oasis.util.DebugLogger;
import com.belraria.oasis.util.PerfLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;

/**
 * This class implements the backup data source interface to provide data from 
 * the Active Record Database.
 *
 */
public class BackupActiveRecordDataSource implements BackupDataSource{

	/**
	 * Set to null by commitEntries and by getAllEntries, so any method that touches this list
	 * assumes a fresh list has been created since then.
	 */
	private List<BREntry> mNewItems = new ArrayList<BREntry>();
	private Database mDatabase;
	private static final int BACKUP_MODE = 0;
	private static final int RESTORE_MODE = 1;
	private int mMode = BACKUP_MODE;

	private long dataTransfer = 0;
	private final String BACKUP_SERVICE = "BACKUP_SERVICE";

	private long maxData2Transfer = 0;

	//Debugger
	private final DebugLogger logger = new DebugLogger(BackupActiveRecordDataSource.class);
	private PerfLogger timer = new PerfLogger();

	/**
	 * Static, so the pending restore list is shared by every instance. It is filled by
	 * setSyncItemRecieved and consumed by processSyncData, and cleanUp sets it back to null.
	 */
	private static List<String> restoreFileList = null; //Used by processSyncData to find out files to restore
	private String mSyncSource;
	private BackupService mService;
	
	public BackupActiveRecordDataSource(BackupService service) {
		logger.info("**********************CREATING NEW BACKUP ACTIVERECORD DATA SOURCE***********************");
		timer.start("BackupActiveRecordDataSource");
		mMode = BackupActiveRecordDataSource.BACKUP_MODE;

		if(logger.getLevel() == Level.FINE) logger.fine("Creating Backup Restore AR DataSource");
		try{
			
			//Create the backup service on demand
			mDatabase= Database.getDatabase();
			SyncService mSyncService = SyncService.getSyncService(mDatabase, BACKUP_SERVICE);
			if(mSyncService == null){
				mSyncService = SyncService.register(mDatabase, BACKUP_SERVICE);
			}
			
		}catch(Exception e){
			logger.severe("Error creating the BRAR Datasource"+e.getMessage());
		}
		mService = service;
		timer.milestone("(): End");
	}

	public BackupActiveRecordDataSource(BackupService service, int mode) {
		// Runs the one-argument constructor first, so the database and the backup sync service are
		// set up before the mode is applied. That constructor leaves mService null, which is why
		// it is assigned again below.
		this(null);
		mMode = mode;
		/*
		 * Remove all the serialized files from the file system from the previous run before creating
		 * a new data source.
		 */
		DataCompressor.cleanupAllSerializedFiles();
		if(mMode == RESTORE_MODE){
			mDatabase= Database.getDatabase();
		}
		mService = service;
		
	}

	public boolean getEntries(int start) {
		//Not Implemented
		return false;
	}


	public List<BREntry> getNewEntries() {
		SyncSession session = null;
		timer.milestone("getNewEntries(): Start");
		try{
			SyncService mSyncService = SyncService.getSyncService(mDatabase, BACKUP_SERVICE);
			session = SyncSession.begin(mSyncService);
			
			//Notify the DB only with the new entries to synchronize
			BackupDatabaseSync backupDb = new BackupDatabaseSync(session);
			backupDb.registerBackupService();
		}catch(ActiveRecordException e){
			logger.severe("Error creating sync session from new Entries"+e.getMessage());
		}finally{
			if(session != null) session.end(); //End the session with BackupDB
		}
		timer.milestone("getNewEntries(): End");
		return mNewItems;
	}

	public List<BREntry> getUpdatedEntries() {
		return null;
	}

	public List<BREntry> getDeletedEntries() {
		return null;
	}

	public List<BREntry> getAllEntries(boolean extendedQuery) {
		logger.info("Calling initializeSyncItems from getAllEntires");
		String strLastSyncModNumber = mService.getConfigInfo().getConfig("LAST_SYNCMODNUMBER");
		// Throws if the stored value is missing or not numeric, and the exception is not caught
		// here. The unboxing in the comparison below needs a non-null value.
		Long lastSyncModNumber = Long.valueOf(strLastSyncModNumber);
		
		//Clear previous entries if any
		if(lastSyncModNumber > 0L && !extendedQuery){

			DataCompressor.cleanupAllSerializedFiles();
			mNewItems = null;
			
			//Reset the backup tracking in the database
			resetSyncEntry();
			
			mNewItems = new ArrayList<BREntry>();
			//Now delete the markers thats keeping track of last sync mod number
			mService.getConfigInfo().deleteConfig("LAST_SYNCMODNUMBER");
			
			//Reload the sync items from the zip directory
			initilizeSyncItems();
			mService.getConfigInfo().storeConfig("FILE_REFRESH", "true");
		}
		//If there are no entries, just return null
		if(mNewItems == null || mNewItems.size() == 0) return null;
		return mNewItems;
	}

	public void commitEntries() 
	{
		//Erase the list
		mNewItems = null;
	}

	public byte[] getContents(BREntry item) 
	{
		if(item != null){
			timer.milestone("getContents() from file: Start");
			File f1 = new File(item.uniqueID); //get the cached file name
			ByteArrayOutputStream bos = new ByteArrayOutputStream((int)f1.length());
			byte[] bb = new byte[1000];
			int c;

			FileInputStream fis = null;
			try{
				//Create the input stream and read all the data into a memory buffer
				fis = new FileInputStream(new File(item.actualName));
				while((c = fis.read(bb)) > -1){
					bos.write(bb,0,c);
				}
			}catch(Exception e){
				logger.severe("Cannot read the file"+ item.uniqueID+"--", e);
				return null;
			}finally{
				//Close the input stream
				try{
					fis.close();
				}catch(Exception e){
					logger.severe("Error closing the stream"+e.getMessage());
				}
			}
			timer.milestone("getContents() from file: End");
			//Return the data read from the stream
			return bos.toByteArray();
		}
		return null;
	}

	public BackupActiveRecordEntryMetaData getMetaData(BREntry item) {
		BackupActiveRecordEntryMetaData mData = null;
		File f1 = new File(item.uniqueID);
		dataTransfer += f1.length();
		// Strips the ".zip" suffix, for example "42.obj.del.zip" becomes "42.obj.del". Only the
		// delete-style entry types use this stripped name.
		String filename = f1.getName().substring(0, f1.getName().length()-".zip".length());
		try {
			// Entry types with no case here produce null metadata. Only type 0 records the
			// database version.
			switch(item.entryType){
			case BREntry.TYPE_ACTIVERECORD_METADATA:
				mData =  new BackupActiveRecordEntryMetaData(f1.getName(),0,item.entryType,true,mDatabase.getVersion());
				break;
			case BREntry.TYPE_ACTIVERECORD:
				mData = new BackupActiveRecordEntryMetaData(f1.getName(),0,item.entryType,true);
				break;
			case BREntry.TYPE_ACTIVERECORD_DELETE:
			case BREntry.TYPE_ACTIVERECORD_METADATA_DELETE:
			case BREntry.TYPE_ACTIVERECORD_VERSION:
				mData = new BackupActiveRecordEntryMetaData(filename,0,item.entryType,true);
				break;
			}
			return mData;
		} catch (Exception e) {
			logger.severe("Error retriving the meta data",e);
		}
		return null;
	}

	public synchronized int loadSyncEntries(String syncSource,boolean resume,boolean fullbackup) {
		mSyncSource = syncSource;
		SyncSession session = null;
		int totalEntries = 0;
		try{
			timer.milestone("loadSyncEntries(): Start");
			SyncService mSyncService = SyncService.getSyncService(mDatabase, BACKUP_SERVICE);
			session = SyncSession.begin(mSyncService);
			
			//Collect the modified data
			BackupDatabaseSync backupDb = new BackupDatabaseSync(session);
			backupDb.getModifiedData(mService);
			
			//Notify the DB only with the new entries to synchronize
			backupDb.registerBackupService();
			//Create sync entries from the cached file system
			totalEntries = initilizeSyncItems();
		}catch(Exception e){
			logger.severe("Exception loading sync entries",e);
		}finally{
			if(session != null) session.end(); //End the session with BackupDB
			timer.milestone("loadSyncEntries(): End");
		}
		return totalEntries;
	}

	private boolean verifyZipFile(String filename){
		
		InputStream is = null;
		try{
			byte[] bb = new byte[1024];
			is = new GZIPInputStream(new FileInputStream(filename));
			while(((is.read(bb)) > -1));
			is.close();
			return true;
		}catch(Exception e){
			logger.severe("error in validating the file ", e);
			try{
				is.close();
			}catch(Exception nothing){}
		}
		return false;
	}
	
	private void resetSyncEntry(){
		
		SyncSession session = null;
		try{
			SyncService mSyncService = SyncService.getSyncService(Database.getDatabase(),BACKUP_SERVICE);
			session = SyncSession.begin(mSyncService);
			BackupDatabaseSync backupDb = new BackupDatabaseSync(session);
			//Reset the backup service tracking
			backupDb.resetBackupService();
			backupDb.getModifiedData(BackupController.getInstance().getService());
			maxData2Transfer = 0;
		}catch(ActiveRecordException e){
			logger.severe("Exception in getting changes",e);
		}finally{
			if(session != null) session.end(); //End the session with BackupDB
		}
	}
	
	/**
	 * Create sync items for all verified zip files in the cache directory
	 * that need to be backed up. Returns the number of entries created.
	 */
	private synchronized int  initilizeSyncItems(){
		// With no source set, the default is "PALMBRW". Any source other than PALMBRW or PALMBR
		// loads no entries and returns 0.
		if(mSyncSource == null) mSyncSource = "PALMBRW";
		if(!(mSyncSource.equalsIgnoreCase("PALMBRW") ||
			 mSyncSource.equalsIgnoreCase("PALMBR"))) return 0;
		
		timer.milestone("initilizeSyncItems(): Start");
		
		boolean resetNeeded = false;
		int entrycount = 0;
		try{
			//Create sync items for the modified objects : obj.zip extension
			ZipFileFilter filter = new ZipFileFilter("obj.zip");
			File[] fileList = DataCompressor.getARFiles(filter);
			// Modified objects become entries of type 1. Deleted markers below become type 4,
			// which getMetaData names without ".zip". maxData2Transfer adds up the sizes of the
			// files that were accepted.
			if((fileList != null) && (fileList.length >0)){
				for(File file : fileList){
					String filename = DataCompressor.getZipDirectory()+file.getName();
					if(verifyZipFile(filename)){
						BREntry arEntry = new BackupActiveRecordEntry(
								filename, 
								BREntry.ENTRYSTATE_NEW,  
								BREntry.TYPE_ACTIVERECORD,
								0L);

						mNewItems.add(arEntry);
						entrycount++;
						maxData2Transfer += file.length();
					}else{
						resetNeeded = true;
					}
				}
			}

			/*
			 * Load sync items for all files that are deleted marked now
			 */
			filter = new ZipFileFilter(".obj.del.zip");
			fileList = DataCompressor.getARFiles(filter);
			if((fileList != null) && (fileList.length >0)){
				for(File file : fileList){
					String filename = DataCompressor.getZipDirectory()+file.getName();
					//Add this entry to the delete marked sync items
					//So in the server, we know if this object is marked deleted
					if(verifyZipFile(filename) && (new File(filename)).length() > 0){
						BREntry arEntry = new BackupActiveRecordEntry(
								filename, 
								BREntry.ENTRYSTATE_NEW,
								BREntry.TYPE_ACTIVERECORD_DELETE,
								0L);
						mNewItems.add(arEntry);
						entrycount++;
						maxData2Transfer += file.length();
					}else{
						resetNeeded = true;
					}
				}
			}
		}catch(Exception e){
			logger.severe("Error initializing the sync",e);
		}finally{
			timer.milestone("initilizeSyncItems(): End");
		}
		//Reset the tracking if any file was invalid
		if(resetNeeded){
			resetSyncEntry();
		}
		return entrycount;
	}

	public void saveSyncEntries(boolean isReset) 
	{
		timer.milestone("saveSyncEntries(): Start");
		try{
			// After a reset the serialized files are kept. They are deleted only after a normal
			// completed sync.
			if(!isReset){
				/*
				 * Delete all objects that are synced now.
				 */
				DataCompressor.cleanupAllSerializedFiles();
			}

		}catch(Exception e){
			logger.severe("Error saving the syncEntries",e);
		}
		timer.milestone("saveSyncEntries(): end");
	}

	public void setMetaData(BREntry item) 
	{
	}


	public boolean isEmpty() 
	{
		return mNewItems.isEmpty();
	}

	public SyncItem setSyncItemRecieved(Map<Integer, String> metadata,SyncItem  importData) throws SyncException
	{
		timer.milestone("setSyncItemRecieved(): Start");
		FileOutputStream fos = null;
		InputStream is = null;
		Object obj = importData.getPropertyValue("BINARY_CONTENT");
		File dbFile = new File(BackupDataSource.DEFAULT_RESTORE_DATABASE_NAME);

		String strIsPayloadCompressed = metadata.get(BackupEntryMetaData.METADATA_COMPRESSED);
		int isPayloadCompressed = 0;
		if(strIsPayloadCompressed != null){
			// A non-numeric flag throws NumberFormatException out of this method. A missing flag
			// is treated as uncompressed.
			isPayloadCompressed = Integer.parseInt(strIsPayloadCompressed);
		}
		if(importData.retrievedFromFile()){
			String filename = (String)importData.getPropertyValue("FILE_LOCATION");
			// Drops the first seven characters of the stored location before opening the file.
			File f = new File(filename.substring(7));
			dataTransfer += f.length();
			try{

				// Only the value 1 means a gzip payload. Every other value is copied raw.
				if(isPayloadCompressed == BackupEntryMetaData.COMPRESSED)
					is = new GZIPInputStream(new FileInputStream(f));
				else
					is = new FileInputStream(f);

				fos = new FileOutputStream(dbFile);
				byte[] bb = new byte[10000];
				int c;
				//Copy the data in chunks
				while(((c = is.read(bb)) > -1)){
					fos.write(bb, 0, c);
				}
				logger.info("Restore database size is"+f.length());
				//Delete the temporary file we created
				f.delete();
			}catch(Exception e){
				logger.severe("Cannot copy this file"+e.getMessage());
				restoreFileList = null;
				throw new SyncException("Cannot copy this file"+e.getMessage());
			}finally{
				try{
					if(is != null) 
						is.close();
					if(fos != null) 
						fos.close();
				}catch(Exception e){
					is = null;
					fos = null;
				}
			}
		}else{
			try{
				// The in-memory payload overwrites the same restore database file that the
				// file-based branch above writes.
				fos = new FileOutputStream(dbFile); //temp restored database file
				byte[] bb = new byte[100];
				if(isPayloadCompressed == BackupEntryMetaData.COMPRESSED){
					is = new GZIPInputStream(new ByteArrayInputStream((byte[])obj));
				}
				else{
					is = new ByteArrayInputStream((byte[])obj);
				}
				int c;
				while(((c = is.read(bb))>-1)){
					fos.write(bb, 0, c);
				}
			}catch(Exception e){
				logger.severe("Error creating the dbfile");
				restoreFileList = null;
				throw new SyncException("Error creating the dbfile"+e.getMessage());
			}finally{
				try{
					fos.close();
					is.close();
				}catch(Exception e){
					logger.info("Stream Already closed");
				}
			}
		}

		try{
			// Recreated on every call, so the list holds exactly the one restore database path for
			// processSyncData.
			restoreFileList = new ArrayList<String>(1);
			if(!restoreFileList.contains(BackupDataSource.DEFAULT_RESTORE_DATABASE_NAME)){
				restoreFileList.add(BackupDataSource.DEFAULT_RESTORE_DATABASE_NAME);
			}
		}catch(Exception e){
			logger.severe("Error loading the default database",e);
		}
		timer.milestone("setSyncItemRecieved(): End");
		return importData;
	}

	public void emptyDataStore() 
	{
	}

	public long getDataTransfered() {
		return dataTransfer;	
	}

	public void resetDataTransfered() {
		dataTransfer = 0;
	}

	public long getMaxData2Transfer() {
		return maxData2Transfer;
	}

	private class ZipFileFilter implements FilenameFilter{

		private String mExt;
		public ZipFileFilter(String ext){
			mExt = ext;
		}
		/**
		 * The match is on the end of the name only. "obj.zip" matches "x.obj.zip" and not
		 * "x.obj.del.zip".
		 */
		public boolean accept(File dir, String name) {
			return name.endsWith(mExt);
		}
	}

	public void processSyncData(ServiceMessage message,BackupPayloadGenerator payloadGenerator){

		// Does nothing unless a restore item has been received since the last processSyncData or
		// cleanUp.
		if(restoreFileList == null || restoreFileList.size() == 0) return;
		if(message == null) return;

		SyncSession session = null;
		try{
			//Create the session from the backup service

			SyncService mSyncService = SyncService.getSyncService(mDatabase, BACKUP_SERVICE);
			session = SyncSession.begin(mSyncService);

			//Send the percent complete
			message.respond(payloadGenerator.getDataImportProgressPercentage(0));

			//Replay all actions recorded in the file on to the database 
			BackupDatabaseSync backupDb = new BackupDatabaseSync(session);

			// Each file is deleted right after it is replayed. If a replay throws, the remaining
			// files and the list are left as they were.
			for(String restoreData : restoreFileList){
				backupDb.restoreFromBackupDatabase(message,restoreData,payloadGenerator);
				File restoreFile = new File(restoreData);
				restoreFile.delete();
			}

			//Now reinitalize the restore list
			restoreFileList = new ArrayList<String>(1);
		}catch(Exception e){
			logger.severe("Error processing the restore data",e);
		}finally{
			//End the session with BackupDB
			if(session != null) session.end(); 
		}
		logger.info("End of processing the restore data");
	}
	
	public void cleanUp(){
		restoreFileList = null;
		mSyncSource = null;
	}
	
	protected void finalize() throws Throwable {
		super.finalize();
		System.out.println("Cleaned up the ar data source");
	}
}
