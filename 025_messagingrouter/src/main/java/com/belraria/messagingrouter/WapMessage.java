package com.belraria.messagingrouter;

import com.belraria.oasis.util.Base64;
import com.belraria.oasis.util.ZoneLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class WapMessage implements MessagingRouterJsonConstants{

    /**
     * The logger is named after WapMessageFromTil, not this class.
     */
    private static transient ZoneLogger logger = MessagingRouterService.getLogger(WapMessageFromTil.class.getSimpleName());

	/**
	 * This is the Transaction or Push ID of the WAP message.
	 */
	protected long transactionId;

	/**
	 * This is the message type of the WAP message.
	 */
	protected int pduType;

	protected String pushFlag;

	/**
	 * This is the mime-type string used inside of the Wap Longer Message
	 */
	protected String contentMimeType;

	/**
	 * This is a special application ID that is also delivered with the WAP message
	 */
	protected int xWapAppId;

	/**
	 * This is the value of the Content-Length header, if present.
	 */
	protected String contentLength;

	/**
	 * This is the byte array of the full message as it was received from the Til interface.
	 */
	protected byte[] rawMessage;

	/**
	 * This is the body of the WAP message that follows the WSP headers.
	 */
	protected byte[] payload;

	protected long timeStamp;

	public WapMessage() {
	}
	
	public long getTransactionId() {
		return transactionId;
	}

	public long getTimeMessageRecieved() {
		return timeStamp;
	}

	public byte[] getFullByteStreamAsRecievedFromTil() {
		return rawMessage;
	}

	public String getContentMimeType() {
		return contentMimeType;
	}

	public int getXWapApplicationId() {
		return xWapAppId;
	}

	public int getPduType() {
		return pduType;
	}

	/**
	 * This throws NumberFormatException when pushFlag is null or not a decimal number.
	 * toJSONString only calls it when the flag is non-empty.
	 */
	public int getPushFlag() {
		return Integer.parseInt(pushFlag);
	}

	public int getContentLength() {
		int returnContentLength = 0;

		// Without a content-length header field, base the length on payload
		if (null == contentLength) {
			if (null != payload) {
				returnContentLength = payload.length;
			}
		}
		else {
			// A non-numeric Content-Length header throws NumberFormatException here, and the
			// payload length is not used as a fallback.
			returnContentLength = Integer.parseInt(contentLength);
		}

		return returnContentLength;
	}

	public byte[] getPayload() {
		return payload;
	}

	public String getPayloadAsBase64() {
		// The payload must be non-null by this point, since it is encoded directly.
		return Base64.encodeBytes(payload);
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	/**
	 * The result is null if any put throws JSONException. The pushFlag key is left out when the
	 * header is missing or empty.
	 */
	public String toJSONString() {
		JSONObject jsonObj = new JSONObject();
		String jsonString = null;
		try {
			jsonObj.put("networkMsgId", this.getTransactionId());
			jsonObj.put("pduType",this.getPduType());
			jsonObj.put("contentMimeType",this.getContentMimeType());
			jsonObj.put("xWapApplicationId",this.getXWapApplicationId());
			if (null != pushFlag && 0 < pushFlag.length())
			{
				jsonObj.put("pushFlag", this.getPushFlag());
			}
			jsonObj.put("payload", this.getPayloadAsBase64());
			jsonObj.put("contentLength",this.getContentLength());
			jsonObj.put("timeStamp", this.getTimeMessageRecieved());

			jsonString = jsonObj.toString();

		} catch (JSONException e) {

			logger.severe("Caught WAPMessage Exception",e);
		}
		return jsonString;
	}
}
