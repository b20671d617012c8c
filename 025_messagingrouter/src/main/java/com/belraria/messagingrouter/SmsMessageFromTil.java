/*
 * Represents one incoming SMS, or one segment of a multi-part SMS, as reported by the TIL and
 * linked as a record to a segment container. The array constructor casts the positional
 * notification arguments and delegates to the full constructor. That constructor fills the fields,
 * assigns an id and splits the info vector by network type. The getters expose the values, and a
 * segment total of 0 is read as a single unsegmented message.
 */
package com.belraria.messagingrouter;

import com.belraria.oasis.activerecord.Association;

import java.util.Vector;

import org.freedesktop.minidbus.types.UInt32;

public class SmsMessageFromTil extends MessageFromTilBase {
	private static final long serialVersionUID = 1L;
	/**
	 * Positions in the notification argument array. Position 0 is not read here, and the array
	 * must hold at least 11 elements.
	 */
	private static final int TEXT_MESSAGE_TIL_NEWSMS_ARG_SMSID=1;
	private static final int TEXT_MESSAGE_TIL_NEWSMS_ARG_PHONENUMBER=2;
	private static final int TEXT_MESSAGE_TIL_NEWSMS_ARG_ENCODING=3;
	private static final int TEXT_MESSAGE_TIL_NEWSMS_ARG_BODY=4;
	private static final int TEXT_MESSAGE_TIL_NEWSMS_ARG_CALLBACK=5;
	private static final int TEXT_MESSAGE_TIL_NEWSMS_ARG_PRIORITYCLASSINFO=6;
	private static final int TEXT_MESSAGE_TIL_NEWSMS_ARG_REPLACEORDELIVERYREPORT=7;
	private static final int TEXT_MESSAGE_TIL_NEWSMS_ARG_SEGMENTNUMBER=8;
	private static final int TEXT_MESSAGE_TIL_NEWSMS_ARG_SEGMENTTOTAL=9;
	private static final int TEXT_MESSAGE_TIL_NEWSMS_ARG_DATETIME=10;

	String fromAddress;
	String smsMessageBody;
	String callbackNumber;

	String priority;
	String smsClassInfo;
	String displayMode;
	String privacyMode;
	String deliveryReportOptions;
	String bodyEncoding;
	boolean isFromSim;

	
	Association.One<SmsMessageSegmentContainer> segmentHolder = belongsTo(SmsMessageSegmentContainer.class);

	/**
	 * All fields start as null, 0 or false; with a segment total of 0 the object reports itself as
	 * unsegmented, with a count of 1.
	 */
	public SmsMessageFromTil() {
		// set defaults
		bodyEncoding = null;
		deliveryReportOptions = null;
		priority = null;
		callbackNumber = null;
		fromAddress = null;
		privacyMode = null;
		displayMode = null;
		smsClassInfo = null;
		smsMessageBody = null;
		totalNumberOfSegments = 0;
		segmentNumber = 0;
		isFromGsmBasedNetwork=false;
		isFromSim=false;
	}
	
	/**
	 * Each element must have exactly the cast type (UInt32, String, Vector or Byte), or a
	 * ClassCastException is thrown. The argument at position 7 is passed after the two segment
	 * arguments to match the parameter order.
	 */
	SmsMessageFromTil(Object[] args, boolean isFromGsmBasedNetwork) {
		this((Long)((org.freedesktop.minidbus.types.UInt32)(args[TEXT_MESSAGE_TIL_NEWSMS_ARG_SMSID])).longValue(),
				(String) args[TEXT_MESSAGE_TIL_NEWSMS_ARG_PHONENUMBER],
				(String) args[TEXT_MESSAGE_TIL_NEWSMS_ARG_ENCODING],
				(String) args[TEXT_MESSAGE_TIL_NEWSMS_ARG_BODY],
				(String) args[TEXT_MESSAGE_TIL_NEWSMS_ARG_CALLBACK],
				(Vector<String>) args[TEXT_MESSAGE_TIL_NEWSMS_ARG_PRIORITYCLASSINFO],
				(Byte) (args[TEXT_MESSAGE_TIL_NEWSMS_ARG_SEGMENTNUMBER]),
				(Byte) (args[TEXT_MESSAGE_TIL_NEWSMS_ARG_SEGMENTTOTAL]),
				(String) args[TEXT_MESSAGE_TIL_NEWSMS_ARG_REPLACEORDELIVERYREPORT],
				(String) args[TEXT_MESSAGE_TIL_NEWSMS_ARG_DATETIME],
				isFromGsmBasedNetwork);
	}

	SmsMessageFromTil(long smsId, String from, String bodyEncoding,
			String messageBody, String callbackNumber,
			Vector<String> infoArray, Byte segmentNumber,
			Byte totalNumberOfSegments, String deliveryReportOptions,
			String timeStamp, boolean isFromGsmBasedNetwork) {
		super(timeStamp, isFromGsmBasedNetwork);
		fromAddress = from;
		smsMessageBody = messageBody;
		this.callbackNumber = callbackNumber;
		this.segmentNumber = segmentNumber;
		this.totalNumberOfSegments = totalNumberOfSegments;
		this.bodyEncoding = bodyEncoding;
		this.deliveryReportOptions = deliveryReportOptions;
		// An id of 0 is replaced by a generated one. The shift keeps only the low 32 bits of the
		// OR and leaves the id's low 32 bits zero, so 0x100000005 becomes 0x500000000.
		if (0 == smsId) {
			long randomInt = System.nanoTime() | System.currentTimeMillis();
			// generated ids are placed in the upper 32 bits
	        messageId = randomInt << 32;
		} else {
			messageId = smsId;
		}

		// Reads the flag set by the superclass constructor. infoArray must be non-null; on GSM its
		// first entry is the class info, and on other networks it is the priority.
		if (this.isFromGsmBasedNetwork) {
			smsClassInfo = 1 <= infoArray.size() ? infoArray.get(0) : null;
			// Drops the first four characters, which are the 'SIM' marker and the character after
			// it, so 'SIM-1' becomes '1' and isFromSim is set. Such a value must be at least four
			// characters long.
			if ((null!=smsClassInfo)&&smsClassInfo.startsWith("SIM"))
				{smsClassInfo=smsClassInfo.substring(4); isFromSim=true;}
			priority = null;
		} else {
			priority = 1 <= infoArray.size() ? infoArray.get(0) : null;
			smsClassInfo = null;
		}
		// Entries 2 and 3 are read the same way for both network types, and each is null when the
		// vector is too short.
		displayMode = 2 <= infoArray.size() ? infoArray.get(1) : null;
		privacyMode = 3 <= infoArray.size() ? infoArray.get(2) : null;
	}

	public String getWhoIsItFrom() {
		return fromAddress;
	}

	public String getBodyEncoding() {
		return bodyEncoding;
	}

	public String getBody() {
		return smsMessageBody;
	}

	public String getCallbackNumber() {
		return callbackNumber;
	}

	@Override
	public int getSegmentNumber() {
		return segmentNumber;
	}

	@Override
	public int getTotalNumberOfSegments() {
		return (0==totalNumberOfSegments)?1:totalNumberOfSegments;
	}

	public String getDeliveryReportOptions() {
		return deliveryReportOptions;
	}

	public String getPriority() {
		return priority;
	}

	public String getSmsClassInfo() {
		return smsClassInfo;
	}
	
	public String getDisplayMode() {
		return displayMode;
	}
	
	public String getPrivacyMode() {
		return privacyMode;
	}
	
	public boolean isFromSim() {
		return isFromSim;
	}
	
	@Override
	public boolean isThisMessageASegment(){
		// True only when the TIL gave a nonzero segment total, consistent with the 0-to-1 mapping
		// in getTotalNumberOfSegments.
		return (0==totalNumberOfSegments)?false:true;
	}

}
