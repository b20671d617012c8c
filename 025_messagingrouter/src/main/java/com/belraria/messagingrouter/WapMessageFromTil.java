package com.belraria.messagingrouter;

import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.util.ZoneLogger;

import org.freedesktop.minidbus.types.UInt32;

public class WapMessageFromTil extends MessageFromTilBase {

	private static final long serialVersionUID = 1L;
	
	protected static transient ZoneLogger logger =
	MessagingRouterService.getLogger(WapMessageFromTil.class.getSimpleName());
	
	private static final transient int WAP_MESSAGE_TIL_ARG_MSGREF = 0x01;
	private static final transient int WAP_MESSAGE_TIL_ARG_HEADER = 0x02;
	private static final transient int WAP_MESSAGE_TIL_ARG_PAYLOAD = 0x03;
	private static final transient int WAP_MESSAGE_TIL_ARG_TIMESTAMP = 0x05;
	
	/**
	 * Prefix bytes from the Verisign intermediary server that are removed from the
	 * beginning of the payload before decoding
	 */
	private static final byte[] VERISIGN_WAP_SVR_SIGNATURE = {(byte)0x23, (byte)0xF0, (byte)0x0B, (byte)0x84 };

	private byte[] header;

	private byte[] payload;

	private boolean isFromSprint = false;
	
	protected Association.One<WapMessageSegmentContainer> holder = belongsTo(WapMessageSegmentContainer.class);

	private transient byte[] convertedPayload;

	public WapMessageFromTil() {
	}

	/**
	 * This is the constructor that is called from the Til interface when a new message has been received.
	 * The header is parsed here to extract the message id and segment information.
	 */
	public WapMessageFromTil(Object[] args, boolean isFromGsmBasedNetwork) {
		// args must be ordered by the TIL indices: 5 is the timestamp String, 2 the header bytes,
		// 3 the payload bytes, and 1 a UInt32 message reference used only for CDMA.
		super((String)args[WAP_MESSAGE_TIL_ARG_TIMESTAMP], isFromGsmBasedNetwork);

		header = (byte[])(args[WAP_MESSAGE_TIL_ARG_HEADER]);
		payload = (byte[])(args[WAP_MESSAGE_TIL_ARG_PAYLOAD]);
		
		if(isFromGsmBasedNetwork){
    		logger.finer("Reading UDH Header");
  			processGsmWapMessageHeader();
    	}
    	else{
    		logger.finer("Reading CDMA Header");
			processCdmaWapMessageHeader((((UInt32)(args[WAP_MESSAGE_TIL_ARG_MSGREF]))).longValue());
    	}

	}

	/**
	 * Called to find out which segment of a multi-part WAP message (as known by the message ID)
	 * this instance of segmented WAP message (segment) represents.
	 * @return the segment number
	 */
	@Override
	public int getSegmentNumber() {
		return this.segmentNumber;
	}
	
	/**
	 * Called to find out how many segments are needed to complete the Wap message that this 
	 * segment is known to be associated with.
	 * @return the total number of segments that are part of this Wap message
	 */
	@Override
	public int getTotalNumberOfSegments(){
		return this.totalNumberOfSegments;
	}

	private byte[] getHeader() {
		return header;
	}

	public byte[] getPayload() {
		// The prefix is stripped once and the result is cached, so later calls return the same
		// array. A payload of exactly four bytes that matches the prefix becomes empty.
		if(null != payload && null == convertedPayload) {
			convertedPayload = payload;

			// Check if first four bytes are the VERISIGN_WAP_SVR_SIGNATURE
			if (VERISIGN_WAP_SVR_SIGNATURE.length <= convertedPayload.length
					&& (convertedPayload[0] == VERISIGN_WAP_SVR_SIGNATURE[0])
					&& (convertedPayload[1] == VERISIGN_WAP_SVR_SIGNATURE[1])
					&& (convertedPayload[2] == VERISIGN_WAP_SVR_SIGNATURE[2])
					&& (convertedPayload[3] == VERISIGN_WAP_SVR_SIGNATURE[3])) {
				logger.finer("Verified that this message has the extra bytes that are a problem");

				byte[] modifiedPayload = new byte[convertedPayload.length - 4];

				if (null != modifiedPayload) {
					// Copy the payload excluding the first four bytes.
					System.arraycopy(convertedPayload, 4, modifiedPayload, 0, convertedPayload.length - 4);
					convertedPayload = null;
					convertedPayload = modifiedPayload;
					modifiedPayload = null;
					logger.finer("Normalized the WAP Message");
				}
			}
		}

		return convertedPayload;
	}

	private void processGsmWapMessageHeader() {
		byte[] udh = this.getHeader();
		boolean didProcessMessageId = false;
		// The UDH is walked as tag, length, data. The loop's own index++ together with index +=
		// length+1 moves past tag and data in total.
		for (int index=0; index + 1 < udh.length; index++) {
			// Information Element Length
			int elementLength = udh[index + 1] & 0xFF;
			
			// Stop if the element data runs past the end of the UDH
			if (index + 2 + elementLength > udh.length) {
				break;
			}
			
			// An 8-bit reference element has tag 0x00, with the reference, total and sequence
			// following. Bytes are signed, so values of 128 or more come out negative.
			if(0x00 == udh[index] && 3 <= elementLength) {
				didProcessMessageId = true;
				this.messageId = udh[index + 2];
				this.totalNumberOfSegments = udh[index + 3];
				this.segmentNumber = udh[index + 4];
			}
			else if (0x08 == udh[index] && 4 <= elementLength) {
				didProcessMessageId = true;
				// For a 16-bit reference, both bytes are read as unsigned values before they
				// are combined.
				this.messageId = ((udh[(index + 2)] & 0xFF) << 8) | (udh[index + 3] & 0xFF);
				this.totalNumberOfSegments = udh[index + 4];
				this.segmentNumber = udh[index + 5];
			}
			
			// Skip past the element length byte and the element data
			index += elementLength + 1;
		}
		
		// If we didn't find the message information in the UDH
		if (!didProcessMessageId) {

			// Generate a pseudo-random number that is a long integer
			long randomInt = ((System.nanoTime())|(System.currentTimeMillis()));
			// Move the value into the upper 32 bits
			this.messageId = (randomInt << 32);
			this.totalNumberOfSegments = 0x01;
			this.segmentNumber = 0x01;
		}
	}
	
	protected void processCdmaWapMessageHeader(long msgRef){
		byte[] cdmaHeader = this.getHeader();
		
		if(null != cdmaHeader && 3 <= cdmaHeader.length) {
			
			// Header bytes are index, total and sequence. A single-segment message with no
			// reference gets a generated ID; in other cases messageId stays at its previous value.
			if(0x00 == cdmaHeader[0] && 0x01 >= cdmaHeader[1]  && 0L == msgRef) {
				// Generate a pseudo-random number that is a long integer
		        long randomInt = ((System.nanoTime())|(System.currentTimeMillis()));
		        
		        // Move the value into the upper 32 bits
		        this.messageId = (randomInt << 32);
			}
			else if (0x00 == cdmaHeader[0] && 0x01 < cdmaHeader[1]) {
				this.messageId = msgRef;
			}
	        this.totalNumberOfSegments = (int)cdmaHeader[1];

	        // Segment number for CDMA implementation starts at 0
			this.segmentNumber = 1 + (int)cdmaHeader[2];
		}
		else {
			logger.severe("This is very bad the CDMA header didn't match anything good");
		}
		logger.finer("Message Id:" + this.messageId);
	}


	/** 
	 * Returns true when the WAP message is split across more than one segment.
	 */
	@Override
	public boolean isThisMessageASegment() {
		return (1 < this.totalNumberOfSegments);
	}
}
