/*
 * Builds the metadata text for one ActiveRecord backup entry: type, escaped identifier,
 * compression flag, an optional schema version, then the service name and version, each as
 * key=value followed by '|'. With entry type 1, identifier "a|b", not compressed, no version and
 * schema version N, toString gives "0=1|1=a~~~b|7=false|8=AR|9=N|". The size is stored and
 * returned by getSize but not written.
 */
package com.belraria.backup.data;

import com.belraria.backup.constants.BackupEntryMetaData;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.util.DebugLogger;

import java.util.logging.Level;

public class BackupActiveRecordEntryMetaData implements BackupEntryMetaData {
	private String mLuid;
	private long mSize;
	private int mEntryType = -1;
	private boolean mIscompressed = false;
	protected final DebugLogger logger = DebugLogger.getLogger(this.getClass().toString());
	/**
	 * -1 marks the version as unset; only the five-argument constructor sets it, and toString
	 * writes the version pair only when it is 0 or more.
	 */
	private int mDbversion = -1;

	public BackupActiveRecordEntryMetaData(){

	}
	public BackupActiveRecordEntryMetaData(String uniqeId, long size,int entryType,boolean iscompressed){
		this.mSize=size;
		this.mLuid=uniqeId;
		this.mEntryType = entryType;
		this.mIscompressed = iscompressed;
	}

	public BackupActiveRecordEntryMetaData(String uniqeId, long size,int entryType,boolean iscompressed,int dbversion){
		this.mSize=size;
		this.mLuid=uniqeId;
		this.mEntryType = entryType;
		this.mIscompressed = iscompressed;
		this.mDbversion= dbversion;
	}

	public long getSize() {
		return mSize;
	}

	public String getLuid() {
		return mLuid;
	}

	public String toString(){
		StringBuffer sbf = new StringBuffer();
		sbf.append(METADATA_TYPE);
		sbf.append(SEPERATOR);
		sbf.append(mEntryType);
		sbf.append(ARG_SEPERATOR);
		sbf.append(METADATA_LUID);
		sbf.append(SEPERATOR);
		sbf.append(escapeMetaDataKeyWords(mLuid));
		sbf.append(ARG_SEPERATOR);
		sbf.append(METADATA_COMPRESSED);
		sbf.append(SEPERATOR);
		sbf.append(mIscompressed);
		if(mDbversion > -1){
			sbf.append(ARG_SEPERATOR);
			sbf.append(METADATA_VERSION);
			sbf.append(SEPERATOR);
			sbf.append(mDbversion);
		}
		// The logged text stops before the service pairs, which are appended next.
		if(logger.isLoggable(Level.FINE)){
			logger.fine("BR-AR MetaData" + sbf.toString());
		}
		sbf.append(ARG_SEPERATOR);
		sbf.append(METADATA_SERVICE_NAME);
		sbf.append(SEPERATOR);
		sbf.append("AR");
		sbf.append(ARG_SEPERATOR);
		sbf.append(METADATA_SERVICE_VERSION);
		sbf.append(SEPERATOR);
		sbf.append(ActiveRecord.getSchemaVersionNumber());
		sbf.append(ARG_SEPERATOR);
		return sbf.toString();
	}

	private String escapeMetaDataKeyWords(String luid) {
		// '|' is escaped before '='; neither escape contains either separator, so the second pass
		// cannot alter the output of the first.
		String temp = replaceChar(luid, String.valueOf(ARG_SEPERATOR),ARG_SEPERATOR_ESCAPE);
		String replaceLuid = replaceChar(temp, String.valueOf(SEPERATOR),VALUE_SEPERATOR_ESCAPE);
		System.out.println(luid+"-----"+replaceLuid);
		return replaceLuid;
	}

	private String replaceChar(String input, String oldpattern, String newpattern) {
		StringBuffer result = new StringBuffer();
	    int startIdx = 0;

	    int idxOld = 0;
	    while ((idxOld = input.indexOf(oldpattern, startIdx)) >= 0) {
	        result.append(input.substring(startIdx, idxOld));
	        result.append( newpattern );
	        // Moving one character past the match works only for one-character patterns, which
	        // both callers pass.
	        startIdx = idxOld + 1;
	    }

	    result.append(input.substring(startIdx));
		return result.toString();
	}
}
