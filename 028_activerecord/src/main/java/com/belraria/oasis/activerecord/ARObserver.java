package com.belraria.oasis.activerecord;

import com.belraria.luna.message.MessageThread;
import com.belraria.luna.message.SimpleMessage;

import java.util.List;

/**
 * An observer that is a message thread (a service): Database posts it a copy of msg with the
 * events as DatabaseNotification payload, handled by the method msg names.
 */
class ARObserver implements Observer {

	final MessageThread msgThread;
	final SimpleMessage<DatabaseNotification> msg;

	ARObserver(MessageThread msgThread, SimpleMessage<DatabaseNotification> msg) {
		this.msgThread = msgThread;
		this.msg = msg;
	}

	/** Delivery goes through Database.doNotify, which posts the message; direct calls post it too. */
	public void onEvent(List<Event> events) {
		try {
			// The template msg is cloned so that each batch gets its own message and payload.
			// Posted messages never share one.
			SimpleMessage<DatabaseNotification> clone = msg.clone();
			clone.setPayload(new DatabaseNotification(events));
			msgThread.postMessage(clone);
		} catch (CloneNotSupportedException e) {
			// A failed clone drops this batch of events. It is only logged.
			ActiveRecordException.log("Couldn't clone the dB message for service thread: " + msgThread);
		}
	}
}
