/*
 * Stands in for the SyncML client library's (com.funambol.syncclient) sync item: a key, a state
 * ('N' new, 'U' updated, 'D' deleted) and named properties. The engine reads the item's bytes from
 * the file named by FILE_LOCATION when retrievedFromFile() is true, else from BINARY_CONTENT.
 */
package com.funambol.syncclient.spds.engine;

public interface SyncItem {

	SyncItemKey getKey();

	char getState();

	SyncItemProperty getProperty(String propertyName);

	Object getPropertyValue(String propertyName);

	void setProperty(SyncItemProperty property);

	boolean retrievedFromFile();
}
