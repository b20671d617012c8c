package com.belraria.messaging.data;

/**
 * The result of sending one SMS through the messaging router: the router's response text (or an
 * error text) as error code, the network's cause code and error class, and the network message
 * id. The sender waits on it until the router's reply has been copied in.
 */
public class SMSMessageError {

	/** The response text of a message the network took. */
	public static final String SUCCESS = "success";

	private String errorCode;
	/**
	 * Cause code, error class and network message id stay -1 until a reply sets them.
	 */
	private int causeCode = -1;
	private int networkErrorClass = -1;
	private long networkMsgID = -1;
	private boolean receivedResponse = false;

	public SMSMessageError() {
	}

	/**
	 * Leaves the network message id at -1 and receivedResponse false.
	 */
	public SMSMessageError(String errorCode, int causeCode, int errorClass) {
		this.errorCode = errorCode;
		this.causeCode = causeCode;
		this.networkErrorClass = errorClass;
	}

	/** True unless the error code is empty, "success" or "Pending". */
	public static boolean isError(String errorCode) {
		// A null or empty errorCode is no error. "success" matches in any case but "Pending" only
		// exactly, so "SUCCESS" is not an error while "pending" is.
		return errorCode != null && errorCode.length() > 0 && !SUCCESS.equalsIgnoreCase(errorCode)
				&& !"Pending".equals(errorCode);
	}

	public boolean hasError() {
		return isError(errorCode);
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public int getCauseCode() {
		return causeCode;
	}

	public void setCauseCode(int causeCode) {
		this.causeCode = causeCode;
	}

	public int getNetworkErrorClass() {
		return networkErrorClass;
	}

	public void setNetworkErrorClass(int networkErrorClass) {
		this.networkErrorClass = networkErrorClass;
	}

	public long getNetworkMsgID() {
		return networkMsgID;
	}

	public void setNetworkMsgID(long networkMsgID) {
		this.networkMsgID = networkMsgID;
	}

	public boolean receivedResponse() {
		return receivedResponse;
	}

	public void setReceivedResponse(boolean receivedResponse) {
		this.receivedResponse = receivedResponse;
	}
}
