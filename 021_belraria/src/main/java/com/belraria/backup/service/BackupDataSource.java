/*
 * Defines what a backup source must provide: the entries to back up with their contents and
 * metadata, byte counters for transfer progress, and the handling of received restore data.
 */
package com.belraria.backup.service;

import com.funambol.syncclient.spds.SyncException;
import com.funambol.syncclient.spds.engine.SyncItem;
import com.belraria.backup.constants.BREntry;
import com.belraria.backup.constants.BackupEntryMetaData;
import com.belraria.backup.util.BackupPayloadGenerator;
import com.belraria.luna.service.ServiceMessage;

import java.util.List;
import java.util.Map;

public interface BackupDataSource {
	
	/**
	 * Relative path where received restore data is written; the Active Record source queues this
	 * path for later replay.
	 */
	public static final String DEFAULT_RESTORE_DATABASE_NAME = "dbdata/PalmDatabase_restore.db3";
	
	public List<BREntry> getAllEntries(boolean extendedQuery);	
	public List<BREntry> getNewEntries();
	public List<BREntry> getUpdatedEntries();
	public List<BREntry> getDeletedEntries();
	public void commitEntries();
	public byte[] getContents(BREntry item);
	public int loadSyncEntries(String protocol,boolean resume,boolean forbackup);
	public void saveSyncEntries(boolean isReset);
	public BackupEntryMetaData getMetaData(BREntry item);
	public void setMetaData(BREntry item);
	public boolean isEmpty(); 
	/**
	 * The Active Record source writes the item to the restore path and gunzips it when the
	 * metadata marks it compressed.
	 */
	public SyncItem setSyncItemRecieved(Map<Integer, String> metadata, SyncItem importData) throws SyncException;
	public void emptyDataStore();
	public long getDataTransfered();
	public void resetDataTransfered();
	public long getMaxData2Transfer();
	/**
	 * Replays what setSyncItemRecieved queued, so it must run after that call; with nothing queued
	 * it returns at once.
	 */
	public void processSyncData(ServiceMessage message, BackupPayloadGenerator payloadGenerator);
	public void cleanUp();
}
