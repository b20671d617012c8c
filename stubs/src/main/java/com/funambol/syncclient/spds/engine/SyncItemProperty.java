/*
 * Stands in for the SyncML client library's (com.funambol.syncclient) named item property.
 */
package com.funambol.syncclient.spds.engine;

public class SyncItemProperty {

	private final String name;
	private Object value;

	public SyncItemProperty(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
