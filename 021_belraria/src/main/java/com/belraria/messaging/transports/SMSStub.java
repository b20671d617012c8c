/*
 * Simulated SMS sender held as one shared instance. Flags for radio, coverage and SIM decide
 * whether a send fails at once. Otherwise the send sleeps for a set delay and returns the next
 * queued error, or a default SMSMessageError when none is queued. Errors are queued with
 * addSMSStubError, and the flags are changed through the setters.
 */
package com.belraria.messaging.transports;

import com.belraria.luna.service.LunaServiceThread;
import com.belraria.messaging.data.SMSMessageError;
import com.belraria.oasis.util.Debug;
import com.belraria.oasis.util.DebugLogger;

import java.util.ArrayList;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSStub {
	static SMSStub smsStub;

	boolean radioOn;
	boolean inCoverage;
	boolean simReady;
	int sendDelay;
	ArrayList<SMSStubError> errorList;
	protected static final DebugLogger logger = DebugLogger.getLogger(SMSStub.class.getName());

	public class SMSStubError {

		String errorCode;
		int causeCode, errorClass, numRepeat;

		public SMSStubError(String err, int cause, int errClass, int num) {
			errorCode = err;
			causeCode = cause;
			errorClass = errClass;
			numRepeat = num;
		}

		int getCauseCode() {
			return causeCode;
		}

		String getErrorCode() {
			return errorCode;
		}

		int decrementNumRepeat() {
			return --numRepeat;
		}

		public int getErrorClass() {
			return errorClass;
		}

		public void setErrorClass(int errorClass) {
			this.errorClass = errorClass;
		}
	};

	/**
	 * Lazily creates and initialises the single instance; synchronized so that two first callers
	 * cannot each build one.
	 */
	public static synchronized SMSStub getInstance() {
		if (smsStub == null) {
			smsStub = new SMSStub();
			smsStub.init();
		}
		return smsStub;
	}

	protected SMSStub() {
	}

	/**
	 * Defaults: radio on, in coverage, SIM ready, a two-second send delay and no queued errors.
	 */
	public void init() {
		radioOn = true;
		inCoverage = true;
		simReady = true;
		sendDelay = 2;
		errorList = new ArrayList<SMSStubError>();
	}

	/**
	 * Forwards the text as the userinput field of a JSON message through the given service thread,
	 * when there is one, and always returns a default SMSMessageError; a JSON error is only
	 * logged.
	 */
	public synchronized SMSMessageError sendSMS(
			LunaServiceThread serviceThread, String messageText) {
	    logger.info( "-------------SMSStub::sendSMS::messageText:" + messageText);
		if (null != serviceThread) {
		    JSONObject jsonParams = new JSONObject();
		    try {
	            jsonParams.put("userinput", messageText);
		        serviceThread.sendMessage("luna://com.belraria.oddService/setuserinput", jsonParams.toString(), null);
		    } catch (JSONException jsone) {
                logger.warning("" , jsone);
            }
		}
		return new SMSMessageError();
	}
	
	public synchronized SMSMessageError sendSMS(String address,
			String messageText, String callback, String priority) {
		SMSMessageError err;

		// Radio off or SIM not ready gives phoneoff before coverage is checked; out of coverage
		// gives noservice.
		if (radioOn && simReady) {
			if (!inCoverage) {
				err = new SMSMessageError("noservice", 0, 0);
				return err;
			} else {

				Debug.println("SMS away!!!");
				try {
					// The sleep happens inside the synchronized method, so other sends on this
					// instance wait for it; an interrupt is logged and the send carries on.
					Thread.sleep(sendDelay * 1000);
				} catch (InterruptedException e) {
					logger.log(Level.INFO, "", e);
				} // sleep sendDelay seconds

				return getErrorCode();
			}
		} else {
			err = new SMSMessageError("phoneoff", 0, 0);
			return err;
		}
	}

	/**
	 * Returns queued errors in order, reporting the head entry once per call until its repeat
	 * count reaches zero: with repeat 3 it is returned for three sends and then removed. A repeat
	 * count of zero or less goes below zero on decrement and never equals zero, so that entry
	 * stays at the head.
	 */
	SMSMessageError getErrorCode() {
		SMSMessageError error;
		if (errorList.size() == 0) {
			error = new SMSMessageError();
		} else {
			SMSStubError stubError = errorList.get(0);
			error = new SMSMessageError(stubError.getErrorCode(), stubError.getCauseCode(), stubError.getErrorClass());

			if (stubError.decrementNumRepeat() == 0) {
				errorList.remove(0);
			}
		}
		return error;
	}

	// Setup so developers can set up error conditions
	// To add the errors do smsStub.addSMSStubError("foo", 1, 2, 3);
	// errorCode can be foo, cause 1 class is 2 repeat it thrice
	// To clear SMSStubError use smsStub.clearSMSStubError();
	public void addSMSStubError(String errorCode, int cause, int errorClass,
			int repeat) {
		SMSStubError error = new SMSStubError(errorCode, cause, errorClass,
				repeat);
		// Adding at index size appends, so errors are reported in the order they were added.
		errorList.add(errorList.size(), error);
	}

	public void clearSMSStubError() {
		errorList.clear();
	}

	public boolean isInCoverage() {
		return inCoverage;
	}

	public void setInCoverage(boolean inCoverage) {
		this.inCoverage = inCoverage;
	}

	public boolean isRadioOn() {
		return radioOn;
	}

	public void setRadioOn(boolean radioOn) {
		this.radioOn = radioOn;
	}

	public boolean isSimReady() {
		return simReady;
	}

	public void setSimReady(boolean simReady) {
		this.simReady = simReady;
	}

	public int getSendDelay() {
		return sendDelay;
	}

	public void setSendDelay(int sendDelay) {
		this.sendDelay = sendDelay;
	}
}
