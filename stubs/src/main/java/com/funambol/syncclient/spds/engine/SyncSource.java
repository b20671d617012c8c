/*
 * Stands in for the SyncML client library's (com.funambol.syncclient) sync source, which the
 * application implements (backup: BackupSyncSource) and names in spds/sources/*.properties.
 */
package com.funambol.syncclient.spds.engine;

import com.funambol.syncclient.spds.SyncException;

import java.security.Principal;
import java.util.Date;

public interface SyncSource {

	String getName();

	void setName(String name);

	String getType();

	void setType(String type);

	String getSourceURI();

	void setSourceURI(String sourceURI);

	String getSyncModes();

	void setSyncModes(String syncModes);

	String getSync();

	void setSync(String sync);

	String getSourceClass();

	void setSourceClass(String sourceClass);

	/** type is the alert code of the sync (202 one way from client, 205 refresh from server). */
	void beginSync(int type, boolean resume) throws SyncException;

	void commitSync() throws SyncException;

	void endSync() throws SyncException;

	SyncItem[] getAllSyncItems(Principal principal) throws SyncException;

	SyncItem[] getNewSyncItems(Principal principal, Date since) throws SyncException;

	SyncItem[] getUpdatedSyncItems(Principal principal, Date since) throws SyncException;

	SyncItem[] getDeletedSyncItems(Principal principal, Date since) throws SyncException;

	void removeSyncItem(Principal principal, SyncItem syncItem) throws SyncException;

	SyncItem setSyncItem(Principal principal, SyncItem syncItem) throws SyncException;

	void setOperationStatus(Principal principal, SyncItemKey key, int status);
}
