package com.belraria.backup.data;

import com.belraria.backup.constants.BREntry;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.util.DebugLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is designed to interact with the Database to get information
 * about file and Registry changes and deletions. This information is used in 
 * subsequent backup operations to identify the changes received as backup operations
 *
 */
public class BackupFileMetaDataDB
{
    /**
     * Holds if the database is new -- first time run of backup application
     */
    private boolean m_isNew = true;

    /**
     * Logging utility for the backup
     */
    private final DebugLogger logger;
    /**
     * Construct a BackupFileMetaData class. This is a runtime class to determine the changes
     * to the files and registry.
     */
    public BackupFileMetaDataDB() {
    	// The logger is named after the record type rather than this class.
    	logger = DebugLogger.getLogger("BackupFileMetaData");
    }

    /**
     * Returns if the database is new.
     */
    public boolean isDatabaseNew() {
        return m_isNew;
    }

    /**
     * The method that returns a list of Luids with status for modifications already 
     * stored across any device synchronizations.
     * @return the list of LUID's from the backup meta data DB
     */
    public List<BREntry> getAllLuids(){
    	List<BREntry> listEntries = new ArrayList<BREntry>();
    	
		int recordCount = 0;
		try {
			// When counting fails, recordCount stays 0 and the database is treated as empty.
			recordCount = ActiveRecord.countAll(BackupFileMetaDataDetails.class);
		} catch (ActiveRecordException e1) {
			System.out.println(e1.getMessage());
			logger.severe("Error loading the file meta data", e1);
		}
		if (recordCount > 0) {
			
			List<BackupFileMetaDataDetails> records = null;
			try {
				// If findAll fails, records stays null and the loop below throws a
				// NullPointerException.
				records = ActiveRecord.findAll(BackupFileMetaDataDetails.class);
			} catch (ActiveRecordException e) {
				logger.severe("ARException while loading all file unique ids in getAllLuids" + e.getMessage());
			}
				
			// The loop runs up to the earlier count, not records.size(), so both must agree.
			for (int index = 0; index < recordCount; index++) {
				System.out.println("Populating the delete count " + records.get(index).fullFilePath);
				// Every stored path becomes a BREntry built with the fixed arguments 1 and 2.
				BREntry entry = new BREntry(BREntry.ENTRY_DS_FILE,BREntry.TYPE_FILE, records.get(index).fullFilePath, records.get(index).service, records.get(index).version,
						records.get(index).isRegistry);
				listEntries.add(entry);
			}
			records = null;
		} else {
			logger.info("Database is Empty - likely first time sync");
		}
		// The "new database" flag is refreshed only by this method; before the first call it is
		// true.
		m_isNew = 0 == listEntries.size();
    	return listEntries;
    }
    
    /**
     * Empty the current list of LUIDs to create a fresh database
     *
     */
    public void emptyDatabase(){		
		try {
			// deleteAll runs only when at least one record exists.
			if(ActiveRecord.countAll(BackupFileMetaDataDetails.class) > 0) {		    	
				ActiveRecord.deleteAll(BackupFileMetaDataDetails.class);		
			}
		} catch (ActiveRecordException e1) {
			logger.severe("Error in emptying the database "+e1.getMessage());
		}		
    }

    /**
     * Checks if there is a record available 
     * @param absolutePath - absolute path of the file to check in record
     * @return true if exactly one record exists for the path
     */
    public boolean recordExists(String absolutePath){
    	 List<BackupFileMetaDataDetails> list = null;
 		try {
             SqlFind<BackupFileMetaDataDetails> find = Sql.all(BackupFileMetaDataDetails.class)
        		    	.where("fullFilePath=?", new Object[] {absolutePath});
             list = ActiveRecord.find(find);
         } catch (ActiveRecordException e) {
        	 logger.severe("Error in checking for records ", e);
         }
         
         // Returns false for zero matches, for more than one match, and when the query fails.
         return (null != list && 1 == list.size()) ? true : false;
    }
    
    /**
     * Constructs and returns the meta data of an entry.
     * 
     * @param key current LUID's record
     * @return the meta data entry for the key, or null if no single record matches
     */
    public BackupFileEntryMetaData getMetaData(String key) {
    	BackupFileEntryMetaData fileEntryMetaData = null;
    	List<BackupFileMetaDataDetails> list = null;
		try {
            SqlFind<BackupFileMetaDataDetails> find = Sql.all(BackupFileMetaDataDetails.class)
       		    	.where("fullFilePath=?", new Object[] {key});
            list = ActiveRecord.find(find);
        } catch (ActiveRecordException e) {
        	logger.severe("Error in retreving the metadata ", e);
        }
        
        // Duplicate records for one path produce null here, the same result as no record at all.
        if(null != list && 1 == list.size()) {
            BackupFileMetaDataDetails details = list.get(0);
            fileEntryMetaData = new BackupFileEntryMetaData(
            		details.fullFilePath, 
            		details.filelastModifiedStamp, 
            		details.fileSize, 
            		details.filePermssion,
            		details.service,
            		details.version, 
            		details.isRegistry);
        }
        return fileEntryMetaData;
    }
}
