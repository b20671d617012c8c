/*
 * Blocks a caller until a reply from powerd arrives or ten seconds pass, then reports whether it
 * succeeded. executeCallback and isSuccess both synchronize on the instance and share complete and
 * success. complete is set before the payload is parsed, so a malformed reply still ends the wait.
 */
package com.belraria.mail;

import com.belraria.luna.message.Message;
import com.belraria.luna.service.LunaServiceThread;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.oasis.boot.ConfigRoot;
import com.belraria.oasis.util.ServiceLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Synchronously wait for a response from powerd.
 */
public class PowerActivityStartCallback extends LunaServiceThread.MethodCallback {

	private static final int MAX_WAIT_TIME = 10000;
	/**
	 * Tags log lines so that a request's reply, failure and timeout messages can be matched.
	 */
	protected final long id = System.nanoTime();
	private final ServiceLogger logger;
	private boolean success = false;
	private boolean complete = false;

	public PowerActivityStartCallback(LunaServiceThread lunaServiceThread, ServiceLogger logger) {
		lunaServiceThread.super(null, null, false);
		this.logger = logger;
	}

	public synchronized void executeCallback(Message<String> message) {
		complete = true;
		try 
		{
			ServiceMessage serviceMessage = (ServiceMessage) message;
			final JSONObject payload = serviceMessage.getJSONPayload();
			if (payload.getBoolean("returnValue")) 
			{
				success = true;
			}
			if (logger.isFineLoggable) {
				logger.fine("received powerd response (id: " + id + "): " + payload.toString());
			}
		} catch (JSONException e) {
			logger.warning("failed to get powerd response (id: " + id + "): " + message.getPayload());
		}
		
		// In a hosted configuration, success is forced true whatever the payload held.
		if( ConfigRoot.isHosted() ) success = true;
		notifyAll();
	}

	public synchronized boolean isSuccess() {
		if (!complete) {
			try {
				// Waits once, for at most MAX_WAIT_TIME milliseconds, and only if no reply has
				// arrived. An interrupt is logged, and with complete still false the method
				// returns false.
				wait(MAX_WAIT_TIME);
			} catch (InterruptedException e) 
			{
				logger.warning( "PowerActivityStartCallback", e);
			}
		}
		if (!complete) {
			logger.severe("PowerActivityStartCallback: got no response from powerd (id:" + id + ")");
		}
		return success;
	}

}
