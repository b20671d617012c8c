/*
 * Describes one backup entry by its data source, entry type, state, service and version, and
 * derives a uniqueID from the given name when constructed. The name is cut to its last path part
 * for ActiveRecord entries, Base64-encoded as UTF-8 and prefixed with ENCODE_FLAG. Equality and
 * hashing use only uniqueID, so entries that differ in type or state but share a name count as one
 * in a set or map.
 */
package com.belraria.backup.constants;

import java.io.File;
import java.io.UnsupportedEncodingException;

import caldalia.framework.tools.Base64;

public class BREntry {

	public static final int ENTRYSTATE_SCHEMA = 0;
	public static final int ENTRYSTATE_NEW = 1;
	public static final int ENTRYSTATE_UPDATED = 2;
	public static final int ENTRYSTATE_DELETED = 3;
	public static final int ENTRYSTATE_VERSION = 7;
	
	public static final int TYPE_ACTIVERECORD = 1;
	public static final int TYPE_ACTIVERECORD_METADATA = 0;
	public static final int TYPE_FILE = 2;
	public static final int TYPE_MIGRATION_FILE = 3;
	public static final int TYPE_ACTIVERECORD_DELETE = 4;
	public static final int TYPE_ACTIVERECORD_METADATA_DELETE = 5;
	public static final int TYPE_FILE_DELETE = 6;
	public static final int TYPE_ACTIVERECORD_VERSION = 7;
	
	public static final int ENTRY_DS_ACTIVERECORD =0;
	public static final int ENTRY_DS_FILE =1;
	
	public int entryType = TYPE_ACTIVERECORD_METADATA;
	public String uniqueID = null;
	public int entryState= ENTRYSTATE_SCHEMA;
	public int entryDS= ENTRY_DS_ACTIVERECORD;
	public String entryService =null;
	public String entryVersion =null;
	public String actualName =null;
	public boolean isRegistry =false;
	
	public BREntry(	int datasource, int type,String uID, String service, String version,boolean isiregistry){
		super();
		this.entryType=type;
		this.actualName=uID;
		this.entryDS=datasource;
		// Must follow the entryDS assignment, since setEncodedName reads entryDS to decide whether
		// to cut the name to its last path part.
		this.setEncodedName(actualName);
		this.entryService =service;
		this.entryVersion =version;
		this.isRegistry =isiregistry;
	}
	
	public BREntry(	int datasource, int type,String uID,int state, String service, String version,boolean isiregistry){
		super();
		this.entryType=type;
		this.entryState=state;
		this.entryDS=datasource;
		this.actualName=uID;
		this.setEncodedName(actualName);
		this.entryService =service;
		this.entryVersion =version;
		this.isRegistry =isiregistry;
	}

	public boolean equals(Object obj){
		if (null!=obj )
			return this.uniqueID.equals(((BREntry)obj).uniqueID);
		else
			return false;
	}
	
	public int hashCode() {
		return this.uniqueID.hashCode();
	}

	/**
	 * Sets uniqueID to the Base64 form of the name (only the file name for
	 * ActiveRecord entries), prefixed with ENCODE_FLAG.
	 */
	private void setEncodedName(String uID) {
		try{
			// For example "db/x/rec" and "rec" both encode "rec" and so yield the same uniqueID;
			// other data sources encode the whole path.
			if (entryDS == ENTRY_DS_ACTIVERECORD){
				File uFile = new File(uID);
				uID = uFile.getName();
			}
			this.uniqueID = BackupEntryMetaData.ENCODE_FLAG + new String(Base64.encode(uID.getBytes("UTF-8")),"UTF-8");
		} catch(UnsupportedEncodingException ue){
			// Falls back to the name without encoding and without the flag.
			this.uniqueID = uID;
		}
	}
}
