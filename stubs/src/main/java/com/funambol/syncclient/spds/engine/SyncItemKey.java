/*
 * Stands in for the SyncML client library's (com.funambol.syncclient) item key.
 */
package com.funambol.syncclient.spds.engine;

public class SyncItemKey {

	private final Object key;

	public SyncItemKey(Object key) {
		this.key = key;
	}

	public String getKeyAsString() {
		return key == null ? null : key.toString();
	}
}
