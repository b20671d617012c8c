/*
 * Stands in for the SyncML client library's (com.funambol.syncclient) transport listener.
 */
package com.funambol.syncclient.spds.event;

public interface SyncTransportListener {

	void dataReceived(SyncTransportEvent event);

	void receiveDataBegin(SyncTransportEvent event);

	void receiveDataEnd(SyncTransportEvent event);

	void sendDataBegin(SyncTransportEvent event);

	void sendDataEnd(SyncTransportEvent event);

	void sizeCalculated(SyncTransportEvent event);
}
