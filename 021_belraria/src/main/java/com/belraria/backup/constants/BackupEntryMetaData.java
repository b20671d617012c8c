/*
 * Shared constants for the text form of backup metadata: numeric keys, the separators between
 * keys, values and pairs, the escapes that replace those separators inside values, and the prefix
 * marking Base64-encoded names. Implementations supply the serialized text through toString and
 * the entry's identifier through getLuid.
 */
package com.belraria.backup.constants;

public interface BackupEntryMetaData {
	
	public final static int TYPE_REGISTRY=0;
	public final static int TYPE_ACTIVERECORD=1;
	public final static int TYPE_FILE=2;
	public final static int TYPE_MIGRATION_FILE=3;
	public final static int TYPE_ACTIVERECORD_DELETE=4;
	public final static int TYPE_ACTIVERECORD_METADATA_DELETE=5;
	
	/**
	 * Pairs are written as key, '=', value and joined by '|', for example "0=1|".
	 */
	public final static char SEPERATOR = '=';
	public final static char ARG_SEPERATOR = '|';
	public final static String ARG_SEPERATOR_ESCAPE = "~~~";
	public final static String VALUE_SEPERATOR_ESCAPE = "^^^";
	
	
	/**
	 * Keys for the BR meta data
	 */
	public final static Integer METADATA_TYPE = new Integer(0);
	public final static Integer METADATA_LUID=new Integer(1);
	public final static Integer METADATA_LASTMODIFIED = new Integer(2);
	public final static Integer METADATA_SIZE = new Integer(3);
	public final static Integer METADATA_FILEPERMISSION = new Integer(4);
	public final static Integer METADATA_UNDEFINED = new Integer(5);
	public final static Integer METADATA_VERSION = new Integer(6);
	public final static Integer METADATA_COMPRESSED = new Integer(7);
	public final static Integer METADATA_SERVICE_NAME = new Integer(8);
	public final static Integer METADATA_SERVICE_VERSION = new Integer(9);
	
	/**
	 * size of the int value when it is written to byte array
	 */
	public final static int DATA_SIZE_BYTE_LENGTH=4;
	
	/**
	 * 1 if the data is compressed.
	 */
	public final static int COMPRESSED= 1;
	
	/**
	 * BREntry puts this before each Base64-encoded uniqueID.
	 */
	public final static String ENCODE_FLAG = "$$$";
	
	public abstract String toString();
	public abstract String getLuid();
}
