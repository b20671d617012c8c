package com.belraria.mail;

import com.belraria.luna.message.Message;
import com.belraria.luna.service.LunaServiceThread;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.oasis.boot.ConfigRoot;
import com.belraria.oasis.util.ServiceLogger;

import org.json.JSONException;

/**
 * Receives systemmanager's answer to setSecurityPolicy. The caller holds this object's monitor
 * and waits on it; the reply sets the result and wakes the caller.
 */
public class SecurityPolicyCallback extends LunaServiceThread.MethodCallback {
	/**
	 * The nanosecond clock value serves only to tell replies apart in the log.
	 */
	protected final long id = System.nanoTime();
	private final ServiceLogger logger;
	private boolean success = false;

	public SecurityPolicyCallback(LunaServiceThread lunaServiceThread, ServiceLogger logger) {
		lunaServiceThread.super(null, null, false);
		this.logger = logger;
	}

	public synchronized void executeCallback(Message<String> message) {
		try {
			// A reply without returnValue counts as failure; an unreadable reply leaves success
			// false.
			success = ((ServiceMessage) message).getJSONPayload().optBoolean("returnValue", false);
		} catch (JSONException e) {
			logger.warning("unreadable setSecurityPolicy response (id: " + id + "): " + message.getPayload());
		}
		// In a hosted build the policy always counts as applied, whatever the reply says.
		if (ConfigRoot.isHosted())
			success = true;
		// Wakes the waiting caller even after an unreadable reply, so it never waits for a second
		// one.
		notifyAll();
	}

	public synchronized boolean isSuccess() {
		return success;
	}
}
