/*
 * Stands in for the SyncML client library's (com.funambol.syncclient) transport event: the byte
 * count of a message sent or received (getData, an Integer), or for sizeCalculated the bytes
 * still to be sent (getEventData, as text).
 */
package com.funambol.syncclient.spds.event;

public class SyncTransportEvent {

	private final Object data;
	private final String eventData;

	public SyncTransportEvent(Object data, String eventData) {
		this.data = data;
		this.eventData = eventData;
	}

	public Object getData() {
		return data;
	}

	public String getEventData() {
		return eventData;
	}
}
