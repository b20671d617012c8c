package com.belraria.messaging.mms;

/**
 * A failed MMS fetch, send or decode. code is the message's error code (RichMessage.ERROR_MESSAGE_*
 * and the MMS codes of the callers), status the RichMessage status to give the message
 * (RichMessage.STATUS_*), value a detail such as the MMSC's response text.
 */
public class MmsTransportException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Code and status are 0 until set.
	 */
	private int code;
	private int status;
	private String value;

	public MmsTransportException() {
		super();
	}

	@Override
	public String getMessage() {
		// Code 5, status 2 and no value give "code 5, status 2". With value "busy" it is "code 5,
		// status 2, busy".
		return "code " + code + ", status " + status + (value != null ? ", " + value : "");
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
