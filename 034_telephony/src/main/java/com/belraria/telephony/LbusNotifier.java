package com.belraria.telephony;

import com.belraria.luna.LSException;
import com.belraria.luna.service.ServiceMessage;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * The LbusNotifier class encapsulates all subscriber data.
 * Subscribers are kept per subscription key (subkey) and indexed by
 * the id of their service message.
 *
 * To notify subscribers, use sendNotificationToSubscribers() and
 * pass to it the appropriate subkey and correctly stringified JSON payload.
 */

public class LbusNotifier {

	// A Subscriber instance represents a single subscription.

	public static class Subscriber {

		/**
		 * @param msg
		 */
		public Subscriber(ServiceMessage msg) {
			super();
			this.msg = msg;
			// A subscription starts valid. Once invalidateSubscription is called, this instance
			// stays invalid and is dropped at the next send on its key.
			this.validSub = true;
		}

		private final ServiceMessage msg;
		private boolean validSub;

		public ServiceMessage getMsg() {
			return msg;
		}

		public boolean isValidSubscription() {
			return validSub;
		}

		public void invalidateSubscription() {
			validSub = false;
		}
	}

	/**
	 * Subscribers and senders must use the same key string. A send on a key nobody subscribed to
	 * does nothing.
	 */
	public static final String SUBKEY_isTelephonyReady = "macrotelready";
	public static final String SUBKEY_ttyquery = "ttyquery";
	public static final String SUBKEY_network = "network";
	public static final String SUBKEY_tethered = "tethered";
	public static final String SUBKEY_radiodebug = "radiodebug";
	public static final String SUBKEY_forward = "forward";
	public static final String SUBKEY_macrocalls = "macrocalls";
	public static final String SUBKEY_phonenumber = "phonenumber";
	public static final String SUBKEY_manualselection = "manualselection";
	public static final String SUBKEY_manualselectionreq = "manualselectionreq";
	public static final String SUBKEY_pin1 = "pin1";
	public static final String SUBKEY_devicelock = "devicelock";
	public static final String SUBKEY_power = "power";
	public static final String SUBKEY_voicemail = "voicemail";
	public static final String SUBKEY_voicemailNumber = "voicemailnumber";
	public static final String SUBKEY_hac = "hac";

	/**
	 * These are two views of the same subscriptions: subkey to (message id to subscriber), and
	 * message id back to subkey. The reverse map holds one key per id, so a later subscribe with
	 * the same id replaces it.
	 */
	private Hashtable<String, Hashtable<String, Subscriber>> subscriberTableBySubkey = new Hashtable<String, Hashtable<String, Subscriber>>();
	private Hashtable<String, String> messageIdToSubkeyMap = new Hashtable<String, String>();

	public LbusNotifier(TelephonyServer root) {
	}

	// This method will be invoked by various internal components to send a
	// JSON-serialized notification to a set of subscribers denoted by subkey.
	// This also cleans up stale subscribers by removing them from the list of
	// subscribers that it posts asynchronous notifications to.
	// It will not send to subscribers if either subkey, or jsonString is
	// null.
	public synchronized void sendNotificationToSubscribers(String subscriptionKey, String jsonString) {
		// Don't send if either of the arguments are null.
		if (subscriptionKey == null)
			return;
		if (jsonString == null)
			return;

		TelephonyServer.getLog().logMessage("---> sendNotificationToSubscribers(): " + jsonString);
		final Hashtable<String, Subscriber> subscribers = subscriberTableBySubkey
				.get(subscriptionKey);

		if (subscribers == null)
			return;  // no subscribers wishing for this message; simply return

		// Invalid entries, entries with no message and entries with no id are dropped through the
		// iterator, because removing from the table directly while iterating would throw
		// ConcurrentModificationException. The method is synchronized, so subscribe and cancel
		// cannot change the table meanwhile.
		for (final Iterator<Subscriber> it = subscribers.values().iterator(); it
				.hasNext();) {

			final Subscriber sub = it.next();
			if (!sub.isValidSubscription()) {
				// remove this entry from our table
				it.remove();
				TelephonyServer.getLog().logMessage("invalid sub");
				continue;
			}
			final ServiceMessage msg = sub.getMsg();
			if (msg == null) {
				// remove this entry from our table
				it.remove();
				TelephonyServer.getLog().logMessage("msg null");
				continue;
			}
			final String msgId = msg.getId();
			if (msgId == null) {
				// remove this entry from our table
				it.remove();
				TelephonyServer.getLog().logMessage("msgid null");
				continue;
			}
			
			// If it reached here then this is a valid subscription, so we notify.
			TelephonyServer.getLog().logMessage("LbusNotifier::sendNotificationToSubscribers(): "
					+ "(try) SENDING ...");
			try {
				TelephonyServer.getLog().logMessage("LbusNotifier::sendNotificationToSubscribers(): "
						+ "attempting to send '" + subscriptionKey + "' to subcriber id " + msgId);
				// Delivery continues to the remaining subscribers after a failure.
				msg.respond(jsonString);
			} catch (LSException lex) {
				// On a bus error the subscriber is kept; the error is only logged.
				TelephonyServer.getLog().logMessage("LbusNotifier::sendNotificationToSubscribers(): "
						+ "bus error to subscriber " + msgId
						+ " due to an exception " + lex.toString());
			}
			TelephonyServer.getLog().logMessage("LbusNotifier::sendNotificationToSubscribers(): "
					+ "SENT .");
		}
	}

	// Removes the subscription belonging to the given message.
	public synchronized void cancelMessage(ServiceMessage message) {
		if (message == null) {
			return;
		}

		final String msgId = message.getId();
		if (msgId == null) {
			return;
		}

		// The reverse mapping is removed first, so a second cancel for the same id returns here.
		final String subkey = messageIdToSubkeyMap.remove(msgId);

		if (subkey == null) {
			return;
		}

		final Hashtable<String, Subscriber> subscribers = subscriberTableBySubkey
				.get(subkey);

		if (subscribers == null) {
			return;
		}

		Subscriber s = subscribers.remove(msgId);  // result unused
	}

	/**
	 * Utility function to find a ServiceMessage on a list based on its
	 * corresponding id. Returns the ServiceMessage or null if not found.
	 */
	protected static ServiceMessage findMessage(String id,
			ArrayList<ServiceMessage> list) {
		if (list == null || id == null) {
			return null;
		}
		// Null messages and messages without an id are skipped. With duplicate ids the first match
		// wins.
		for (ServiceMessage m : list) {
			if (m == null) {
				continue;
			}
			if (m.getId() == null) {
				continue;
			}
			if (m.getId().equals(id)) {
				return m;
			}
		}
		return null;
	};

	// Convenience overload that stringifies the JSON object before sending.
	public void sendNotificationToSubscribers(String subscriptionKey, JSONObject jsonObj) {
		if (jsonObj == null) {
			return;
		}

		// This overload is not synchronized itself; locking happens in the String overload.
		sendNotificationToSubscribers(subscriptionKey, jsonObj.toString());
	}

	// Registers the given message as a subscriber for the subscription key.
	public synchronized void subscribe(String subscriptionKey, ServiceMessage handle) {
		if (subscriptionKey == null) {
			return;
		}

		if (handle == null) {
			return;
		}

		// The id is the table key, so a message without one cannot be stored.
		if (handle.getId() == null) {
			return;
		}

		// Check if we should return... if it is an internal service *do not*
		// allow further processing.
		if (handle instanceof LunaBusMessage.iServiceMessage) {
			return;
		}

		// Lookup the Hashtable corresponding to this SUBKEY in the table
		// and add our new subscriber to the SUBKEY-indexed table.
		Hashtable<String, Subscriber> subscribers = subscriberTableBySubkey
				.get(subscriptionKey);
		// If nobody has registered interest in this SUBKEY we need to
		// add an entry first.
		if (subscribers == null) {
			subscribers = new Hashtable<String, Subscriber>();
			subscriberTableBySubkey.put(subscriptionKey, subscribers);
		}

		// Subscribing the same id again under the same key replaces the old Subscriber with a
		// fresh valid one.
		subscribers.put(handle.getId(), new Subscriber(handle));

		messageIdToSubkeyMap.put(handle.getId(), subscriptionKey);

		TelephonyServer.getLog().logMessage("subscribe(): message id "
				+ handle.getId() + " mapped to key " + subscriptionKey);
	}

	// Removes the subscription belonging to the given message.
	public synchronized void unsubscribe(ServiceMessage message) {
		// This has the same effect as cancelMessage.
		cancelMessage(message);
	}
}
