package com.belraria.backup.data;

import com.belraria.backup.constants.BackupEntryMetaData;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.util.DebugLogger;

import java.util.List;

/**
 * This class represents the Entry specific meta data to be included on
 * the server side and would be downloaded . This class reads and writes 
 * the meta data to be stored as part of the backup on the server.
 * 
 *
 */	
public class BackupFileEntryMetaData implements BackupEntryMetaData {

	/**
	 * Item Unique alphanumeric string - Absolute path of the file
	 */
	private String mLuid;
	/**
	 * Absolute path of the file on the device
	 */
	private String mAbsoluteName;
	
	/**
	 * Last modified time stamp
	 */
	private long mLastModified;
	
	/**
	 * Size of the file
	 */
	private long mSize;

	/**
	 * File permission on the device
	 */
	private String	mFilePermssion;
	
	/**
	 * Replacement for the '|' separator inside a LUID
	 */
	private String ARG_SEPERATOR_ESCAPE = "~~~";

	/**
	 * Replacement for the '=' separator inside a LUID
	 */
	private String VALUE_SEPERATOR_ESCAPE = "^^^";

	/**
	 * Name of the source component
	 */
	private String	mServiceName;
	
	/**
	 * Version of the source component
	 */
    private String	mServiceVersion;
    
    private boolean isRegistry;

	/**
	 * Constructs a default meta data file entry.
	 * 
	 */
	public BackupFileEntryMetaData() {
	}

	/**
	 * Constructs a meta data file entry with the given local filename.
	 * 
	 * @param filename
	 *            Name of file on the local file system where this data is kept
	 * @param lastModified
	 *            Last modified time of the file
	 * @param size
	 *            Size of the file
	 */
	public BackupFileEntryMetaData(String filename, long lastModified,
			long size, String fPermission, String service, String version, boolean isRegAttr) {
		mAbsoluteName = filename;
		mLastModified = lastModified;
		mSize = size;
		mFilePermssion = fPermission;
		mLuid = mAbsoluteName;
		
		mServiceName = service;
		mServiceVersion = version;
		isRegistry = isRegAttr;
	}

	/**
	 * Return the local alphanumeric id for the entry.
	 * 
	 * @return Returns the local filename.
	 */
	public String getLuid() {
		return mLuid;
	}

	/**
	 * Returns the original absolute path and name of entry on the device
	 * 
	 * @return Absolue name of the file including path
	 */
	public String getAbsolutePath() {
		return mAbsoluteName;
	}

	/**
	 * Return the last modified time on the file.
	 * 
	 * @return Last modified time on the file.
	 */
	public long getLastModified() {
		return mLastModified;
	}

	/**
	 * Return the size of the file
	 * 
	 * @return Size of the file as stored in the server
	 */
	public long getSize() {
		return mSize;
	}

	/**
	 * Update the last modified time on the file.
	 * 
	 * @param modified
	 *            New last modified time on the file
	 */
	public void setLastModified(long modified) {
		mLastModified = modified;
	}

	/**
	 * Set the size of the file
	 * 
	 * @param size
	 *            Actual size of the file on the device
	 */
	public void setSize(long size) {
		mSize = size;
	}


	/**
	 * Builds the "key=value|" metadata string stored with the backup; the type value is 0 for
	 * registry entries and 2 for files.
	 */
	@Override
	public String toString() {
		StringBuffer sbf = new StringBuffer();
		sbf.append(METADATA_TYPE);
		sbf.append('=');
        
		if (isRegistry) {
			sbf.append(TYPE_REGISTRY);    
		} else {
		    sbf.append(TYPE_FILE);        
		}				
		sbf.append('|');
		sbf.append(METADATA_LASTMODIFIED);
		sbf.append('=');
		sbf.append(mLastModified);
		sbf.append('|');
		sbf.append(METADATA_LUID);
		sbf.append('=');
		// need to escape '=' and '|' characters in key names in order to parse
		// backup metadata correctly
		sbf.append(escapeMetaDataKeyWords(mLuid));		
		
		sbf.append('|');
		sbf.append(METADATA_FILEPERMISSION);
		sbf.append('=');
		sbf.append(mFilePermssion);
		
		// Every field written up to here ends with '|', so the string always ends with a
		// separator.
		sbf.append('|');
		// Service name and version are left out entirely when null or blank, not written as empty
		// values.
		if(mServiceName !=null && !mServiceName.trim().equals("")) {
			sbf.append(METADATA_SERVICE_NAME);
			sbf.append('=');
			sbf.append(mServiceName);
			sbf.append('|');
		}	

		if(mServiceVersion !=null && !mServiceVersion.trim().equals("")) {
			sbf.append(METADATA_SERVICE_VERSION);
			sbf.append('=');
			sbf.append(mServiceVersion);
			sbf.append('|');
		}
		
		return sbf.toString();
	}
	
	/**
	 * Upserts the local record keyed by the absolute path: the first match is updated, or a new
	 * record is created when none exists.
	 */
	public void saveData() {
		try {
			BackupFileMetaDataDetails fileMetadataRec = null;
            List<BackupFileMetaDataDetails> list = null;
            SqlFind<BackupFileMetaDataDetails> find = Sql.all(BackupFileMetaDataDetails.class)
                    .where("fullFilePath=?", new Object[] {mAbsoluteName});
            list = ActiveRecord.find(find);
            if(list!=null && list.size()>0) {
            	fileMetadataRec = list.get(0);
            } else {
            	// Create the record
            	fileMetadataRec = new BackupFileMetaDataDetails();
            	fileMetadataRec.fullFilePath = mAbsoluteName;
            }
            fileMetadataRec.filelastModifiedStamp = mLastModified;
            fileMetadataRec.filePermssion = mFilePermssion;
            fileMetadataRec.fileSize = mSize;
            fileMetadataRec.isRegistry = isRegistry;
            fileMetadataRec.service = mServiceName;
            fileMetadataRec.version = mServiceVersion;
            fileMetadataRec.save();
            
		} catch (ActiveRecordException e) {
			// Database errors are only logged, so the caller cannot tell whether the record was
			// saved.
			DebugLogger.getLogger(getClass().getSimpleName()).severe("Error parsing the file", e);
		}
	}
	
	// reads the stored record for the file and sets the values to memory.
	public boolean loadData(String filePath) {
		boolean fileFound = false;
		try {
			BackupFileMetaDataDetails fileMetadataRec = null;
            List<BackupFileMetaDataDetails> list = null;
            SqlFind<BackupFileMetaDataDetails> find = Sql.all(BackupFileMetaDataDetails.class)
                    .where("fullFilePath=?", new Object[] {filePath});
            list = ActiveRecord.find(find);
            if(list!=null && list.size()>0) {
            	fileMetadataRec = list.get(0);
            	mAbsoluteName = fileMetadataRec.fullFilePath;
            	mLastModified = fileMetadataRec.filelastModifiedStamp;
            	mFilePermssion = fileMetadataRec.filePermssion;
            	// The LUID is reset to the stored path, matching what the constructor does.
            	mLuid = fileMetadataRec.fullFilePath;
            	mSize = fileMetadataRec.fileSize;
            	// Service name and version are restored from the record.
            	mServiceName = fileMetadataRec.service;
            	mServiceVersion = fileMetadataRec.version;
            	isRegistry = fileMetadataRec.isRegistry;
            	fileFound = true;
            }			
		} catch (ActiveRecordException e) {
			DebugLogger.getLogger(getClass().getSimpleName()).severe("Error parsing the file", e);
		}
		return fileFound;
	}

	/**
	 * Private method to escape characters like '|' and '=' in the key names
	 * because these characters are used as delimiters while parsing backup metadata
	 */
	private String escapeMetaDataKeyWords(String luid){
		// '|' is replaced before '=', and neither replacement contains the other character, so the
		// order does not change the result.
		String replaceLuid = replaceChar(luid, String.valueOf('|'), ARG_SEPERATOR_ESCAPE);
		replaceLuid = replaceChar(replaceLuid, String.valueOf('='), VALUE_SEPERATOR_ESCAPE);
		return replaceLuid;
	}

	/**
	 * Replaces each occurrence of a single-character pattern; stepping forward by one relies on
	 * oldpattern being exactly one character long.
	 */
	private String replaceChar(String input, String oldpattern, String newpattern) {		
		StringBuffer result = new StringBuffer();
		int startIdx = 0;
		int idxOld = 0;
		// Example: input "a|b|c" with pattern "|" and replacement "~~~" gives "a~~~b~~~c".
		while ((idxOld = input.indexOf(oldpattern, startIdx)) >= 0) {
			result.append(input.substring(startIdx, idxOld));
			result.append(newpattern);
			startIdx = idxOld + 1;
		}
		result.append(input.substring(startIdx));
		return result.toString();
	}	
}
