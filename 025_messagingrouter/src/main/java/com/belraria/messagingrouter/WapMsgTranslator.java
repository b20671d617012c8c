package com.belraria.messagingrouter;

import com.belraria.oasis.util.ZoneLogger;

import net.sourceforge.jwap.wsp.WSPDecoder;
import net.sourceforge.jwap.wsp.header.WAPCodePage;
import net.sourceforge.jwap.wsp.pdu.CWSPHeaders;

public class WapMsgTranslator {

	protected static transient ZoneLogger logger = MessagingRouterService
			.getLogger(WapMsgTranslator.class.getSimpleName());

	/**
	 * The input is read as connectionless push: transaction ID, PDU type, then a uintvar giving
	 * the header length. The result is null when fewer than headerLength+1 octets remain.
	 */
	public static final WapMessage decodeWapMessage(byte[] wapMessageRaw) {
		logger.finest("+++decodeWapMessage");

		WSPDecoder pduDecoder = new WSPDecoder(wapMessageRaw);
		WapMessage wapMessage = new WapMessage();

		// This is actually assuming its in connectionless mode
		wapMessage.transactionId = (int) pduDecoder.getOctet();
		wapMessage.pduType = (int) pduDecoder.getOctet();
		// headerLength is a uintvar, so values of 128 or more take more than one octet.
		int headerLength = (int) pduDecoder.getUintVar();

		if (pduDecoder.getRemainingOctets() > headerLength) {
			WSPDecoder wspDecoder = new WSPDecoder(
					pduDecoder.getBytes(headerLength));

			wapMessage.payload = pduDecoder.getBytes(pduDecoder
					.getRemainingOctets());

			// The headers are decoded as WSP encoding version 1.5.
			WAPCodePage codePage = WAPCodePage.getInstance(1, 5);

			String contentMimeTypeString = codePage.decodeContentType(wspDecoder);

			// Content type parameters after the ';' are dropped, only the mime-type is kept.
			int semicolon = contentMimeTypeString.indexOf((int) ';');
			if (semicolon != -1) {
				contentMimeTypeString = contentMimeTypeString.substring(0,
						semicolon);
			}
			wapMessage.contentMimeType = contentMimeTypeString;

			CWSPHeaders headers = new CWSPHeaders(wspDecoder,
					wspDecoder.getRemainingOctets(), codePage);

			String xWapIdString = headers.getHeader("X-Wap-Application-Id");
			if (null != xWapIdString) {
				
				// The application id may be given either as a hex string or as a decimal number.
				try{
					if (xWapIdString.toLowerCase().startsWith("0x") ) {
						// A value such as "0x4" parses to 4, and "4" also parses to 4.
						wapMessage.xWapAppId = Integer.parseInt(xWapIdString.substring(2), 16);
					}
					else {
						wapMessage.xWapAppId = Integer.parseInt(xWapIdString);		
					}
				}
				// An unparseable application id falls back to 0.
				catch(NumberFormatException nfe){
					wapMessage.xWapAppId = 0;
				}
			}
			
			wapMessage.contentLength = headers.getHeader("Content-Length");
			wapMessage.pushFlag = headers.getHeader("Push-Flag");

			if (logger.getLogger().isFinerLoggable) {
				logger.finer("Push Id:" + wapMessage.transactionId);
				logger.finer("msgType:" + wapMessage.pduType);
				logger.finer("wspContent+WspHeaders Length:" + headerLength);
				logger.finer("Content Mime Type:" + wapMessage.contentMimeType);
				logger.finer("X-Wap-Application-Id:" + wapMessage.xWapAppId);
				logger.finer("Content-Length:" + wapMessage.contentLength);
				logger.finer("Push-Flag:" + wapMessage.pushFlag);
			}

		} else {

			wapMessage = null;
			pduDecoder = null;
			logger.severe("Invalid Formatted WAP Message Recieved!!!");

		}
		logger.finest("---decodeWapMessage");
		return wapMessage;
	}

}
