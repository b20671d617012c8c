/*
 * Converts between in-memory RichMessage objects and binary MMS PDUs encoded with WSP header
 * rules. When sending, it builds acknowledge and notify-response PDUs as byte arrays. It also
 * writes a full send request to a file: top-level headers, then a part count, then each non-SMIL
 * part, then one SMIL presentation part that is either supplied or generated from the parts. When
 * receiving, decodeMessage and decodeMessage_File read the headers, branch on Message-Type, and
 * build a RichMessage, which most branches also save. Only the file path handles retrieve
 * confirmations, and it writes their attachments into the message's attachment folder. All
 * top-level headers go through the single code page held in codePage, while part headers use a
 * separate WAPCodePage instance.
 */
package com.belraria.messaging.mms;

import com.belraria.messaging.data.MMSRecipient;
import com.belraria.messaging.data.RichMessage;
import com.belraria.messaging.transports.MessagingUtility;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.util.Base64;
import com.belraria.pim.EmailAddress;
import com.belraria.pim.Message;
import com.belraria.pim.Part;
import com.belraria.pim.PhoneNumber;
import com.belraria.pim.PhoneNumberFormatter;
import com.belraria.pim.Recipient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sourceforge.jwap.wsp.WSPDecoder;
import net.sourceforge.jwap.wsp.WSPDecoder_File;
import net.sourceforge.jwap.wsp.header.Encoding;
import net.sourceforge.jwap.wsp.header.HeaderParseException;
import net.sourceforge.jwap.wsp.header.WAPCodePage;
import net.sourceforge.jwap.wsp.pdu.CWSPHeaders;

/**
 * 
 * 
 * MMS message translator, reads and writes binary encoded MMS PDUs
 * 
 *
 */
public class MmsMessageTranslator implements MmsPduConstants
{
    /**
     * Code page used for every top-level MMS header this class encodes or decodes. It is built
     * once in the constructor. Part headers are encoded and decoded with a separate WAPCodePage
     * instead.
     */
    private final MmsWapCodePageForJWap codePage;
    /**
     * Version string written as the MMS-Version header of each PDU generated here. Decoded
     * messages keep whatever version their own header carries.
     */
    private static String MMS_VERSION = "1.0";
    private static transient Logger logger = Logger.getLogger(MmsMessageTranslator.class.getName());

    
    /**
     * Message Translator Constructor. 
     * 
     * @throws IllegalArgumentException
     * @throws IOException
     * @throws NoSuchFieldException
     * @throws IllegalAccessException
     */
    public MmsMessageTranslator() throws IllegalArgumentException, IOException, NoSuchFieldException, IllegalAccessException, RuntimeException
    {
        // Any failure while building the code page propagates out of the constructor, so no
        // translator exists without one.
        codePage = new MmsWapCodePageForJWap();
    }

    /**
     * Hook for logging a byte array if the logging level is set to FINEST; currently logs nothing
     * 
     */
    private void logBinaryFinest(byte[] rawMessage)
    {
        if(logger.isLoggable(Level.FINEST))
        {
        }
    }
    
   
    /**
     * Encodes Message-Type, Transaction-Id, MMS-Version and Report-Allowed in that order, copying
     * the transaction id and report flag from ackMsg. The headers are concatenated into one buffer
     * with no length prefix. When ackMsg is null the buffer stays empty and a zero-length array is
     * returned rather than null.
     */
    public byte[] generateAcknowledgeInd(RichMessage ackMsg) throws HeaderParseException, IOException
    {
        ByteArrayOutputStream responseMsg = new ByteArrayOutputStream();
        if((null != codePage) && (null != ackMsg))
        {
            byte[] encodedPdu = null;
            
            encodedPdu = codePage.encode("Message-Type", M_ACKNOWLEDGE_IND);
            responseMsg.write(encodedPdu);
            
            encodedPdu = codePage.encode("Transaction-Id", ackMsg.getMmsTransactionId());
            responseMsg.write(encodedPdu);
            
            encodedPdu = codePage.encode("MMS-Version", MMS_VERSION);
            responseMsg.write(encodedPdu);
            
            encodedPdu = codePage.encode("Report-Allowed", ackMsg.getMmsReportAllowed());
            responseMsg.write(encodedPdu);
        }
        return responseMsg.toByteArray();        
    }    
    
    /**
     * Builds, but does not save, an in-memory notify response. It carries over only the
     * transaction id of the notification it answers, plus the status's PDU string. Pass the result
     * to the byte-array overload to encode it.
     */
    public RichMessage generateNotifyRespMessage(RichMessage mmsMsg, XMmsStatusFieldType status)
    {
        RichMessage respMesg = new RichMessage("MMS", "MMSNotifRespInd");
        respMesg.setMmsTransactionId(mmsMsg.getMmsTransactionId());
        respMesg.setMmsStatus(status.getPduString());
        return respMesg;
    }

    /**
     * Encodes a response built by the overload above. Message-Type, Transaction-Id and MMS-Version
     * are always written, and Status only when one was set. A null respMsg yields an empty array.
     */
    public byte[] generateNotifyRespMessage(RichMessage respMsg) throws HeaderParseException, IOException
    {
        ByteArrayOutputStream responseMsg = new ByteArrayOutputStream();
        if((null != codePage) && (null != respMsg))
        {
            byte[] encodedPdu = null;         

            encodedPdu = codePage.encode("Message-Type", M_NOTIFYRESP_IND);
            responseMsg.write(encodedPdu);

            encodedPdu = codePage.encode("Transaction-Id", respMsg.getMmsTransactionId());
            responseMsg.write(encodedPdu);
            
            encodedPdu = codePage.encode("MMS-Version", MMS_VERSION);
            responseMsg.write(encodedPdu);

            if(respMsg.getMmsStatus() != null)
            {
                logger.finer("setting status on respIn " + respMsg.getMmsStatus());
                encodedPdu = codePage.encode("Status", respMsg.getMmsStatus());
                responseMsg.write(encodedPdu);
            } 
        }
        return responseMsg.toByteArray();        
    }    
    
    /**
     * Turns a stored address into the form written to To, Cc, Bcc and From headers. Phone validity
     * is checked first, so an input that passes both checks is treated as a phone number, e.g. a
     * number unformatted to 5551234 becomes 5551234/TYPE=PLMN. A valid email address passes
     * unchanged. Anything else yields null after a severe log, and callers still hand that null to
     * the encoder.
     */
    private String formatAddressValue(String address)
    {
        String returnAddress = null;
        if(PhoneNumber.isValid(address))
        {
            returnAddress = PhoneNumberFormatter.unformat(address) + "/TYPE=PLMN";
        }
        else if(EmailAddress.isValid(address))
        {
            returnAddress = address;
        }
        else
        {
            logger.severe("Couldn't set Address Value");
        }
        logger.finer("formatAddressValue: " + returnAddress);
        return returnAddress;
    }

    /**
     * Shared naming rule for text parts. writeMmsPart uses it for a text part's Content-Location,
     * and writeSmilAndSupportingContent uses it for the SMIL text src. Both must pass the same
     * 1-based number, e.g. list index 0 gives text1.txt.
     */
    private String getTextPartSrcLocationName(int partNumber)
    {
        return "text" + partNumber + ".txt";
    }
    
    /**
     * Encode a filename containing non-ASCII characters as a UTF-8
     * quoted-printable encoded word (=?UTF-8?Q?...?=).
     * 
     * @param fileName
     */
    protected String encodeFileName(String fileName)
    {
    	logger.finest("encoding filename " + fileName);
    	
    	if (fileName == null)
    	{
    		return null;
    	}
    	// Only a character above 127 triggers encoding; a pure ASCII name such as photo.jpg is
    	// returned unchanged.
    	boolean highAsciiFound = false;
		for (int i = 0; i < fileName.length(); i++)
    	{
			if (fileName.charAt(i) > 127)
			{
				highAsciiFound = true;
				logger.finest("high ascii found in filename");
				break;
			}
    	}
		
		
		if (!highAsciiFound)
		{	
			logger.finest("simple filename, leave as is");
			return fileName;
		}
		
		String result = null;
		
		ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
		QuotedPrintableEncoderOutputStream qOutputStream = new QuotedPrintableEncoderOutputStream(byteOutStream);

		try
		{
			// The name's UTF-8 bytes, not its chars, go through the quoted-printable encoder. The
			// flush pushes any output the encoder still holds into byteOutStream before its bytes
			// are taken.
			qOutputStream.write(fileName.getBytes("UTF-8"));
			qOutputStream.flush();
		}
		catch (Exception e)
		{
			logger.warning("unable to encode filename");
			// On any encoding failure the fixed name attachment is used, so a non-null input never
			// produces null.
			return "attachment";
		}
		
		byte[] theBytes = byteOutStream.toByteArray();
		// The encoder output is turned into a String with the platform default charset and wrapped
		// as an encoded word. decodeContentLoc accepts this =?UTF-8?Q?...?= form on receipt.
		result = "=?UTF-8?Q?" + new String(theBytes) + "?=";
		logger.finest("encoded fileName " + result);
		return result;
	}
    
    /**
     * Writes one multipart entry as a uintvar header length, a uintvar data length, the header
     * bytes, then the data. Headers are built first in pduStream so their size is known before
     * anything reaches partFileOutputStream. A part with no URI is taken as inline text; if it is
     * not text/plain the method returns having written nothing. A part with a URI streams its data
     * from that file.
     */
    private void writeMmsPart(FileOutputStream partFileOutputStream, Part part, int partNumber,WAPCodePage wspCodePage)
                                       throws HeaderParseException, IOException
    {
        logger.finer("+++++generateMmsPart");
        
        ByteArrayOutputStream pduStream = new ByteArrayOutputStream();
        byte[] payload;
        String locationName;
        
        if(null == part.getUri())
        {
        	logger.finer("no uri for part, expecting text/plain");

            if(!"text/plain".equals(part.getMimeType()))
            {
            	return;
            }
            // Missing text becomes an empty payload, so the part is still written, with a data
            // length of zero.
            if (null != part.getPartText())
            {
                payload = part.getPartText().getBytes("UTF-8");
            }
            else
            {
            	logger.finer("no text for payload, use blank");
            	payload = "".getBytes();
            }
            logger.finer("write in plain text UTF8 header");
            // Fixed four-byte content-type header used for every inline text part instead of a
            // generated one. Its Content-Location comes from the shared text naming rule.
            byte[] plainTextUtf8GeneralFormContentType = {0x03, (byte) 0x83, (byte) 0x81, (byte) 0xea};
            pduStream.write(plainTextUtf8GeneralFormContentType);
            
            locationName = getTextPartSrcLocationName(partNumber);
        }
        else
        {
        	logger.finer("getting part data from attachment file " + part.getUri());
        	payload = null;
        	if (part.getMimeType() != null)
        	{
        		// The location is passed through encodeFileName when it holds non-ASCII
        		// characters, then appended as a name parameter. For example, image/jpeg with
        		// location pic.jpg gives image/jpeg; name=pic.jpg. With no location only the MIME
        		// type is encoded.
        		locationName = part.getLocation();
    			locationName = encodeFileName(locationName);
    			
        		String value = part.getMimeType();
    			if ((locationName != null) && (locationName.length() > 0))
    			{
    				value += "; name=" + locationName;
    				logger.finest("+++++adding filename to the mimetype");
    			}
    			// use build in jwap support for encoding the mimetype and the param
            	ByteArrayOutputStream hdrs = new ByteArrayOutputStream();
            	wspCodePage.encodeContentType(hdrs, (short)0x09, value);
                byte[] theBytes = hdrs.toByteArray();
        		// Only the bytes after the first byte of jwap's content-type encoding are copied
        		// into the part headers.
        		pduStream.write(theBytes,1,theBytes.length -1);
        	}
        	else
        	{
        		pduStream.write(0x80); // any known content-type
        		// Without a MIME type the location is kept as is, not passed through
        		// encodeFileName.
        		locationName = part.getLocation();
        	}
        }
        // Content-ID is written as a quoted string ended by a zero byte, ahead of
        // Content-Location.
        pduStream.write(0xc0);  // Content-ID header
        pduStream.write(0x22); // Use of quoted string
        
        String contentID;
        // An empty or missing Content-ID falls back to the location in angle brackets, e.g.
        // pic.jpg becomes <pic.jpg>. The value is converted to US-ASCII bytes.
        if ((part.getContentId() == null) || (part.getContentId().length() == 0))
        {
        	logger.finest("no conentent if, filling in default");
        	contentID = "<" + locationName + ">";
        }
        else
        {
        	contentID = part.getContentId();
        }
        pduStream.write(contentID.getBytes("US-ASCII"));
        pduStream.write(0x00); // terminate quoted string
        
        pduStream.write(wspCodePage.encode("Content-Location", locationName));
        
        // For inline text both lengths are known in memory, so the prefix, headers and payload are
        // written in one go.
        if (null == part.getUri())
        {
            partFileOutputStream.write(Encoding.uintVar(pduStream.size()));  // write header length;
            partFileOutputStream.write(Encoding.uintVar(payload.length));  // write data length;
            partFileOutputStream.write(pduStream.toByteArray());
            partFileOutputStream.write(payload);
        }
        else
        {
        	// For file attachments the data length is the file's size at this moment, cast to int.
        	// The loop below then copies the file in 1024-byte chunks rather than loading it
        	// whole.
        	File attachmentFile = new File(part.getUri());
            partFileOutputStream.write(Encoding.uintVar(pduStream.size()));  // write header length;
            partFileOutputStream.write(Encoding.uintVar((int)attachmentFile.length()));  // write data length;
            partFileOutputStream.write(pduStream.toByteArray());
        	
        	// need to exact read the file into the output stream.
        	InputStream in = new FileInputStream(attachmentFile); 
        	// Transfer bytes from in to out
        	byte[] buf = new byte[1024];
        	int len; 
        	while ((len = in.read(buf)) > 0) { 
        		partFileOutputStream.write(buf, 0, len); 
        	} 
        	in.close();
        	partFileOutputStream.flush();
        	logger.finest("stream flushed");
        }
        
        logger.finer("-----generateMmsPart");
    }
   
    /**
     * Writes the body of a send request after the part count: every non-SMIL part first, then one
     * SMIL presentation part. Non-SMIL parts go to a temporary file while the loop records a SMIL
     * tag for the last text part and for the last recognised attachment. The temporary file is
     * then copied into fileOutputStream and deleted. The SMIL is either the supplied smilPart's
     * file or XML generated from those tags. fileOutputStream is flushed and closed here, so the
     * caller must not write to it afterwards.
     */
    private void writeSmilAndSupportingContent(FileOutputStream fileOutputStream, List<Part> mmsMsgPartList,
            							       WAPCodePage wspCodePage, Part smilPart) throws IOException
    {
        logger.finer("+++++generateSmilAndSupportingContent");

        File mmsPartStreamFile = File.createTempFile("mmsPartStream", ".tmp");
    	FileOutputStream partFileOutputStream = new FileOutputStream(mmsPartStreamFile);
    	
        // stream pdu at a time into the output stream.

        // write the SMIL header
        ByteArrayOutputStream smilPduStream = new ByteArrayOutputStream();
        // SMIL part headers write the content type and the Content-ID header name as
        // zero-terminated text rather than binary codes. The Content-ID value <presentation-part>
        // must match the Start parameter of the Content-Type set in generateSendReqMessage.
        smilPduStream.write("application/smil".getBytes("US-ASCII"));
        smilPduStream.write(0x00); // terminate content-type string
        smilPduStream.write("Content-ID".getBytes("US-ASCII"));        
        smilPduStream.write(0x00); // terminate content-id header string        
        smilPduStream.write("<presentation-part>".getBytes("US-ASCII"));
        smilPduStream.write(0x00); // terminate content-id string
        
        // A generated SMIL is named default1.smil; a supplied one keeps its display name as
        // Content-Location.
        if (smilPart == null)
        {
        	smilPduStream.write(wspCodePage.encode("Content-Location", "default1.smil"));
        }
        else
        {
        	smilPduStream.write(wspCodePage.encode("Content-Location", smilPart.getDisplayName()));
        }

        
        // go through each part write it out
    	String textTag = null;
    	String attachmentTag  = null;
    	String attachmentMimeType  = null;

    	// Parts are numbered by list index, not by how many were written. This keeps text<N>.txt
    	// aligned between writeMmsPart and the text tag even when an earlier SMIL part is skipped.
    	for (int index = 0; index < mmsMsgPartList.size(); index++)
    	{
    		Part part = mmsMsgPartList.get(index);
    		
    		if ("application/smil".equals(part.getMimeType()))
    		{
    			// don't write out the smil
    			continue;
    		}
    		// write out the part, build up the smil attachment based on its mimetype
    		writeMmsPart(partFileOutputStream, part, index + 1,wspCodePage);
    		
            // Each match overwrites the previous tag. With several attachments only the last
            // image, video, audio, vCard or vCalendar part appears in a generated SMIL, and only
            // the last text/plain part gets a text tag. Image, video and audio are matched by
            // prefix ignoring case, the others by whole type ignoring case.
            if ((null != part.getMimeType()) && (0 != part.getMimeType().length()))
            {
                if(part.getMimeType().toLowerCase().startsWith("image"))
                {
                	attachmentTag = "        <img src=\"" + encodeFileName(part.getLocation()) + "\" region=\"Image\" />\n";
                	attachmentMimeType = "Image";
                }
                else if(part.getMimeType().equalsIgnoreCase("text/plain"))
                {
                	textTag = "        <text src=\"" + getTextPartSrcLocationName(index + 1) + "\" region=\"Text\" />\n";
                }
                else if(part.getMimeType().equalsIgnoreCase("text/x-vcard"))
                {
                	attachmentTag = "        <text src=\"" + encodeFileName(part.getLocation()) +"\" region=\"Text\" />\n";
                	attachmentMimeType = "Vcard";
                }
                else if(part.getMimeType().equalsIgnoreCase("text/x-vcalendar"))
                {
                	attachmentTag = "        <text src=\"" + encodeFileName(part.getLocation()) +"\" region=\"Text\" />\n";
                	attachmentMimeType = "Vcal";
                }
                else if(part.getMimeType().toLowerCase().startsWith("video"))
                {
                	attachmentTag = "        <video src=\"" + encodeFileName(part.getLocation()) + "\" region=\"Image\" />\n";
                	attachmentMimeType = "Video";
                }
                else if(part.getMimeType().toLowerCase().startsWith("audio"))
                {
                	attachmentTag = "        <audio src=\"" + encodeFileName(part.getLocation()) + "\" region=\"Image\" />\n";
                	attachmentMimeType = "Audio";
                }
                else
                {
        	        logger.warning("unknown mimetype on send " + part.getMimeType());
                }
            }
    	}
    	
    	// The part file is closed before it is reopened for reading, so the copy below sees
    	// everything written to it.
    	partFileOutputStream.close();
    	
    	InputStream in = new FileInputStream(mmsPartStreamFile); 
    	// Transfer bytes from in to out
    	byte[] buf = new byte[1024];
    	int len; 
    	while ((len = in.read(buf)) > 0) { 
    		fileOutputStream.write(buf, 0, len); 
    	} 
    	in.close();


    	ByteArrayOutputStream smilXml;
    	// A supplied SMIL file is copied unchanged, with its data length taken from the file size.
    	if (smilPart != null)
    	{
    		// we have an smil part, so copy it over.
        	
        	File smilFile = new File(smilPart.getUri());
        	fileOutputStream.write(Encoding.uintVar(smilPduStream.size()));  // write header length;

        	fileOutputStream.write(Encoding.uintVar((int)smilFile.length()));  // write data length;
        	fileOutputStream.write(smilPduStream.toByteArray());

        	InputStream smilIn = new FileInputStream(smilFile); 
        	byte[] smilBuf = new byte[1024];
        	int smilLen; 
        	while ((smilLen = smilIn.read(smilBuf)) > 0) { 
        		fileOutputStream.write(smilBuf, 0, smilLen); 
        	} 
        	smilIn.close();

    	}
    	else
    	{
    		// build it from the pieces
        	// put the header together

        	smilXml = new ByteArrayOutputStream();

        	smilXml.write("<smil>\n".getBytes("US-ASCII"));
        	smilXml.write("  <head>\n".getBytes("US-ASCII"));
        	smilXml.write("    <layout>\n".getBytes("US-ASCII"));

        	// When the chosen attachment is an image or video, the layout gives it 85% of the
        	// height and the text 15%. In every other case, including text only, the two regions
        	// split 50/50 on the same 320 by 320 root.
        	if (attachmentMimeType != null && (attachmentMimeType.equals("Image") || attachmentMimeType.equals("Video")))
        	{
        		smilXml.write("      <root-layout width=\"320\" height=\"320\" />\n".getBytes("US-ASCII"));
        		smilXml.write("      <region id=\"Image\" width=\"100%\" height=\"85%\" top=\"0%\" left=\"0%\"  fit=\"meet\" />\n".getBytes("US-ASCII"));
        		smilXml.write("      <region id=\"Text\" width=\"100%\" height=\"15%\" top=\"85%\" left=\"0%\" fit=\"meet\" />\n".getBytes("US-ASCII"));
        	}
        	else 
        	{
        		smilXml.write("      <root-layout width=\"320\" height=\"320\" />\n".getBytes("US-ASCII"));
        		smilXml.write("      <region id=\"Image\" width=\"100%\" height=\"50%\" top=\"0%\" left=\"0%\"  fit=\"meet\" />\n".getBytes("US-ASCII"));
        		smilXml.write("      <region id=\"Text\" width=\"100%\" height=\"50%\" top=\"50%\" left=\"0%\" fit=\"meet\" />\n".getBytes("US-ASCII"));
        	}
        	smilXml.write("    </layout>\n".getBytes("US-ASCII"));
        	smilXml.write("  </head>\n".getBytes("US-ASCII"));
        	smilXml.write("  <body>\n".getBytes("US-ASCII"));

        	// The body is built by case. With no attachment, one 4-second slide holds the text, or
        	// the body stays empty when there is no text either. An image or video shares one
        	// slide with the text. A vCard or vCalendar gets its own slide, followed by a second
        	// slide for any text.
        	if (attachmentMimeType == null)
        	{
        		// just text
            	if (textTag != null)
            	{
            		smilXml.write("    <par dur=\"4s\">\n".getBytes("US-ASCII"));
            		smilXml.write(textTag.getBytes("US-ASCII"));
            		smilXml.write("    </par>\n".getBytes("US-ASCII"));
            	}
        	}
        	else 
        	{
        		if (attachmentMimeType.equals("Image") || attachmentMimeType.equals("Video"))
        		{
        			// image and optional text, pair them together
        			smilXml.write("    <par dur=\"4s\">\n".getBytes("US-ASCII"));
        			smilXml.write(attachmentTag.getBytes("US-ASCII"));

        			if (textTag != null)
        			{
        				smilXml.write(textTag.getBytes("US-ASCII"));
        			}
        			smilXml.write("    </par>\n".getBytes("US-ASCII"));
        		}
        		else if (attachmentMimeType.equals("Vcard") || attachmentMimeType.equals("Vcal"))
        		{
        			smilXml.write("    <par dur=\"4s\">\n".getBytes("US-ASCII"));
        			smilXml.write(attachmentTag.getBytes("US-ASCII"));
        			smilXml.write("    </par>\n".getBytes("US-ASCII"));

        			if (textTag != null)
        			{
        				smilXml.write("    <par dur=\"4s\">\n".getBytes("US-ASCII"));
        				smilXml.write(textTag.getBytes("US-ASCII"));
        				smilXml.write("    </par>\n".getBytes("US-ASCII"));
        			}
        		}
        	}

        	smilXml.write("  </body>\n".getBytes("US-ASCII"));
        	smilXml.write("</smil>\n".getBytes("US-ASCII"));

        	smilXml.flush();
        	smilXml.close();

        	// The generated XML's size is known only once it is complete, so both lengths are
        	// written now, then the SMIL headers, then the XML.
        	fileOutputStream.write(Encoding.uintVar(smilPduStream.size()));  // write header length;
        	fileOutputStream.write(Encoding.uintVar(smilXml.size()));  // write data length;
        	fileOutputStream.write(smilPduStream.toByteArray());

        	fileOutputStream.write(smilXml.toByteArray());
        	}
    
    	// Closing here ends the caller's file stream. The temporary part file is deleted only
    	// after its contents were copied.
    	fileOutputStream.flush();
    	logger.finest("stream flushed");
    	fileOutputStream.close();
    	mmsPartStreamFile.delete();
    	
    	logger.finer("-----generateSmilAndSupportingContent");
    }

    
    /**
     * Builds a complete send request PDU in temp/tempBuiltSend.mms under the message's unique
     * attachment folder and returns that file. Any earlier file at that path is deleted first, so
     * each call overwrites the previous build for the same message. Headers go in this order:
     * Message-Type, Transaction-Id, MMS-Version, recipients, From, optional Subject,
     * Sender-Visibility, Date and Content-Type. When the message has parts, a one-byte part count
     * and the body from writeSmilAndSupportingContent follow.
     */
    public File generateSendReqMessage(RichMessage mmsMsg, String from) throws HeaderParseException, IOException, ActiveRecordException
    {
        logger.finer("+++++generateSendReqMessage");
        
        String uniqueFolder = mmsMsg.getUniqueAttachmentFolderName();
        File file = new File(uniqueFolder + "temp/tempBuiltSend.mms");
        if(file.exists())
        {
            file.delete();
        }
        file.getParentFile().mkdirs();
        file.createNewFile();

        if(logger.isLoggable(Level.FINEST))
    	{
    		String whatsMyPath = file.getAbsolutePath();
    		logger.finest("path to send file is " + whatsMyPath);
    	}
        
        FileOutputStream responseMsg = new FileOutputStream(file);
        responseMsg.write(codePage.encode("Message-Type", M_SEND_REQ));
        // The transaction id is the message's own numeric id written as a decimal string.
        responseMsg.write(codePage.encode("Transaction-Id", Long.toString(mmsMsg.getId())));
        responseMsg.write(codePage.encode("MMS-Version", MMS_VERSION));
        
        // Recipients are written in list order, each with its role as the header name. Senders in
        // the list are skipped because From is written separately below.
        List<Recipient> addresses = mmsMsg.recipients.getAll();
        for(Recipient addr : addresses)
        {
            String role = null;
            if(Message.ROLE_TO == addr.getRole())
            {
                role = "To";
            }
            else if(Message.ROLE_FROM == addr.getRole())
            {
                // the sender is not written as a recipient
                continue;
            }
            else if(Message.ROLE_CC == addr.getRole())
            {
                role = "Cc";
            }
            else if(Message.ROLE_BCC == addr.getRole())
            {
                role = "Bcc";
            }
            // Addresses go through formatAddressValue, so phone numbers carry the /TYPE=PLMN
            // suffix that fixAddrName strips when decoding.
            String address = formatAddressValue(addr.getAddressString(false));
            responseMsg.write(codePage.encode(role, address));
        }
        
        // A null, empty or bad_file_on_sim sender all fall back to an empty From value.
        if((from != null) && (from.length() > 0) && (!from.equals("bad_file_on_sim")))
        {
            logger.finer("using from");
            responseMsg.write(codePage.encode("From", formatAddressValue(from)));
        }
        else
        {
            // send blank from. Allows MMSC to fill in and should have transparent affect on receiver.
            logger.finer("no from use blank");
            responseMsg.write(codePage.encode("From", ""));
        }
        
        if((mmsMsg.getSummary() != null) && (mmsMsg.getSummary().length() != 0))
        {
        	responseMsg.write(codePage.encode("Subject", mmsMsg.getSummary()));      
        }
        else
        {
            logger.finer("empty summary");
        }
        responseMsg.write(codePage.encode("Sender-Visibility", SHOW));

        
        //message timestamp
        long timeStamp = mmsMsg.getTimeStamp();
        // A zero timestamp is treated as unset and replaced by the current time. The Date header
        // holds whole seconds, e.g. 5500 ms becomes 5.
        if(timeStamp == 0)
        {
            logger.finer("time stamp missing, use current time");
            timeStamp = System.currentTimeMillis();
        }       
        timeStamp = (timeStamp / 1000);
        
        String date = new Long(timeStamp).toString();
        logger.finer("set timeStamp in mms message " + date);
        responseMsg.write(codePage.encode("Date", date));
        byte[] contentType = null;
        
       
        // Start=<presentation-part> refers to the Content-ID given to the SMIL part in
        // writeSmilAndSupportingContent.
        contentType = codePage.encode("Content-Type", "application/vnd.wap.multipart.related; Type=application/smil; Start=<presentation-part>");
        responseMsg.write(contentType);
        
        List<Part> mmsParts = mmsMsg.parts.findAll();

        // check if part is smil, record it if found
        Part smilPart = null;
        
        // Counts SMIL parts and remembers the last one. Only that one is copied into the body; any
        // earlier SMIL parts are skipped along with it in the part loop.
        int numSmils = 0;
        for (int index = 0; index < mmsParts.size(); index++)
    	{
    		Part part = mmsParts.get(index);
    		
    		if ("application/smil".equals(part.getMimeType()))
    		{
    			logger.finest("smil provided as part");
    			smilPart = part;
    			numSmils++;
    		}
    	}
        
        // For example, four parts including one SMIL give 4 - 1 + 1 = 4. Three parts with no SMIL
        // also give 4, because a SMIL is generated. The count is one byte, matching the single
        // octet decodeRetrieveConfMessage_File reads. With no parts, neither the count nor a body
        // is written.
        if(null != mmsParts && 0 != mmsParts.size())
        {
            // part count: the non-smil parts plus one smil presentation part
            responseMsg.write((byte)mmsParts.size() - numSmils + 1);
            
            // create wap code page
            WAPCodePage wspCodePage = WAPCodePage.getInstance(1, 5);

            writeSmilAndSupportingContent(responseMsg, mmsParts, wspCodePage, smilPart);
        }
        
        if(Level.FINEST.equals(logger.getLevel()))
        {
            logger.finer("responseMsg (2) size " + file.length());
            logger.finer("Raw Message:");
        }

        // writeSmilAndSupportingContent may already have closed responseMsg; closing again also
        // covers the case with no parts, where it was never closed.
        responseMsg.close();
        logger.finer("-----generateSendReqMessage");
        return file;
    }

    /**
     * Decodes an in-memory notification, delivery report or send confirmation into a RichMessage.
     * Retrieve confirmations and unknown types only log and return null. A missing code page, null
     * input or missing Message-Type also return null. Headers are parsed once by CWSPHeaders with
     * the translator's code page, and each typed decoder reads only from those parsed headers.
     */
    public RichMessage decodeMessage(byte[] rawMessage, Batch batch) throws HeaderParseException, ActiveRecordException
    {
        logger.finer("+++++decodeMessage");
        RichMessage returnMessage = null;
        
        if(null == codePage)
        {
            logger.severe("MMS translation code page missing ");
        }
        else if(null == rawMessage)
        {
            logger.severe("No Indicator message to translate.");
        }
        else
        {
            logBinaryFinest(rawMessage);
            WSPDecoder mmsDecoder = new WSPDecoder(rawMessage);
    
            // gather the headers for the response message into a CWSPHeaders instance
            CWSPHeaders headers = new CWSPHeaders (mmsDecoder, mmsDecoder.getRemainingOctets(), "Content-Type", codePage);
            
            // retrieve the value for the WSP message type header.
            String messageType = headers.getHeader ("Message-Type");
            
            // without a message type the PDU can't be decoded
            if(null == messageType)
            {
                logger.warning("Message Type could not be determined");
            }
            else
            {
                logger.finer("decoding message of type : " + messageType);
    
                if(messageType.equals(M_NOTIFICATION_IND))
                {
                    returnMessage = decodeNotificationIndMessage(headers, batch);
                }
                else if(messageType.equals(M_DELIVERY_IND))
                {
                    returnMessage = decodeDeliveryIndMessage(headers, batch);
                }
                else if(messageType.equals(M_SEND_CONF))
                {
                    returnMessage = decodeSendConfMessage(headers, batch);
                }
                else if(messageType.equals(M_RETRIEVE_CONF))
                {
                	logger.info("only support M_RETRIEVE_CONF via file, not byte []");
                }
                else
                {
                   logger.info("MMS message with unhandled type, can't decode");
                }
            }
        }
        logger.finer("-----decodeMessage");
        return returnMessage;
    }

    /**
     * Convenience form with no earlier message to reuse, so a retrieve confirmation becomes a new
     * RichMessage.
     */
    public RichMessage decodeMessage_File(File file, Batch batch) throws HeaderParseException, ActiveRecordException, IOException, MmsTransportException
    {
    	return decodeMessage_File(file, batch, null);
    }

    /**
     * File-based counterpart of decodeMessage that also handles retrieve confirmations. The same
     * WSPDecoder_File that parsed the headers is passed to decodeRetrieveConfMessage_File, which
     * reads the part count and parts from where header parsing stopped. When originalMessage is
     * given, it is the object filled with the download.
     */
    public RichMessage decodeMessage_File(File file, Batch batch, RichMessage originalMessage) throws HeaderParseException, ActiveRecordException, IOException, MmsTransportException
    {
        logger.finer("+++++decodeMessage_File");
        RichMessage returnMessage = null;
        
        if(null == codePage)
        {
            logger.severe("MMS translation code page missing ");
        }
        else if(null == file)
        {
            logger.severe("No Indicator message to translate.");
        }
        else
        {
            WSPDecoder_File mmsDecoder = new WSPDecoder_File(file);

            // gather the headers for the response message into a CWSPHeaders instance
            CWSPHeaders headers = new CWSPHeaders (mmsDecoder, mmsDecoder.getRemainingOctets(), "Content-Type", codePage);
            
            // retrieve the value for the WSP message type header.
            String messageType = headers.getHeader ("Message-Type");
            
            // without a message type the PDU can't be decoded
            if(null == messageType)
            {
                logger.warning("Message Type could not be determined");
            }
            else
            {
                logger.finer("decoding message of type : " + messageType);
    
                if(messageType.equals(M_NOTIFICATION_IND))
                {
                    returnMessage = decodeNotificationIndMessage(headers, batch);
                }
                else if(messageType.equals(M_DELIVERY_IND))
                {
                    returnMessage = decodeDeliveryIndMessage(headers, batch);
                }
                else if(messageType.equals(M_SEND_CONF))
                {
                    returnMessage = decodeSendConfMessage(headers, batch);
                }
                else if(messageType.equals(M_RETRIEVE_CONF))
                {
                	returnMessage = decodeRetrieveConfMessage_File(mmsDecoder, headers, batch, originalMessage);
                }
                else
                {
                   logger.info("MMS message with unhandled type, can't decode");
                }
            }
        }
        logger.finer("-----decodeMessage");
        return returnMessage;
    }
    
    /**
     * Copies transaction id, version, message id and response text from a send confirmation.
     * Unlike the other decoders, this one returns its message unsaved.
     */
    private RichMessage decodeSendConfMessage(CWSPHeaders headers, Batch batch) throws ActiveRecordException
    {
        RichMessage sendConfMsg = new RichMessage("MMS", "MMSSendConf");
        
        if(null != sendConfMsg)
        {
            sendConfMsg.setMmsTransactionId(headers.getHeader ("Transaction-Id"));
            sendConfMsg.setMmsVersion(headers.getHeader ("MMS-Version"));
            sendConfMsg.setMmsMessageId(headers.getHeader ("Message-ID"));
            
            try
            {
                // A missing or non-numeric Response-Status makes the Integer constructor throw
                // NumberFormatException, and the status is then recorded as ERROR_UNSPECIFIED.
                int responseStatus = new Integer(headers.getHeader ("Response-Status")).intValue();
                sendConfMsg.setMmsResponseStatus(responseStatus);
            }
            catch (NumberFormatException e)
            {
                sendConfMsg.setMmsResponseStatus(ERROR_UNSPECIFIED);
            }
                    
            sendConfMsg.setMmsResponseText(headers.getHeader ("Response-Text"));
        }
        return sendConfMsg;
    }

    /**
     * Turns a notification into a pending MMS message with the sender stored as a recipient. The
     * message is saved into batch when one is given, otherwise immediately.
     */
    private RichMessage decodeNotificationIndMessage(CWSPHeaders headers, Batch batch) throws ActiveRecordException
    {
    	logger.finer("decoding mms notifcation ind");
        
        RichMessage returnMmsMessage = new RichMessage("MMS", "MMSNotifInd");
        returnMmsMessage.setMmsTransactionId(headers.getHeader ("Transaction-Id"));
        returnMmsMessage.setMmsVersion(headers.getHeader ("MMS-Version"));
        
        MMSRecipient from = new MMSRecipient();
        from.setRole(Message.ROLE_FROM);
        
        
        // From loses any /TYPE=PLMN suffix. An email sender then goes through the bounce-address
        // check. The result is stored both as the message's from address and as a FROM-role
        // recipient looked up in contacts.
        String address = fixAddrName(headers.getHeader ("From"));
        if (EmailAddress.isValid(address))
        {
        	address = MessagingUtility.checkForBounceAddressTagValidatedAddress(address);
        }
        returnMmsMessage.setFromAddress(address);
        
        from.setAddress(address);
        from.lookupInContacts();

        returnMmsMessage.addAddress(from);
        
        
        returnMmsMessage.setSummary(headers.getHeader ("Subject"));
        returnMmsMessage.setMmsMessageClass(headers.getHeader ("Message-Class"));
        // Message-Size and Expiry are parsed with the Long constructor. A missing or non-numeric
        // header throws an unchecked NumberFormatException out of this method before anything is
        // saved.
        returnMmsMessage.setMmsMessageSize((new Long(headers.getHeader ("Message-Size"))));

        returnMmsMessage.setMmsExpiry(new Long(headers.getHeader ("Expiry")));

        String contentLocation = headers.getHeader ("Content-Location");
        		
        // A location ending in mms?uid= with no value, in any letter case, gets the transaction id
        // appended, e.g. .../mms?uid= with id T1 becomes .../mms?uid=T1.
        if (contentLocation.endsWith("=") && contentLocation.toLowerCase().endsWith("mms?uid="))
        {
        	contentLocation = contentLocation + headers.getHeader ("Transaction-Id");
        }
        
        returnMmsMessage.setMmsContentLocation(contentLocation);
        
        returnMmsMessage.setTimeStamps();
        returnMmsMessage.setStatus(RichMessage.STATUS_PENDING);

        if(batch != null)
        {
            returnMmsMessage.save(batch);
            logger.finer("mms notification ind message to be saved in batch");
        }
        else
        {
            returnMmsMessage.save();
            logger.finer("mms notification ind message saved");
        }
        return returnMmsMessage;
    }
    
    
    /**
     * Copies the delivery report's To, Date and Status as raw header strings, with no address
     * clean-up or number parsing. The message is then saved into batch when one is given,
     * otherwise immediately.
     */
    private RichMessage decodeDeliveryIndMessage(CWSPHeaders headers, Batch batch) throws ActiveRecordException
    {
    	logger.finer("decoding mms delivery ind");
        
        RichMessage  returnMmsMessage = new RichMessage("MMS", "MMSDelInd");
        returnMmsMessage.setMmsTransactionId(headers.getHeader ("Transaction-Id"));
        returnMmsMessage.setMmsVersion(headers.getHeader ("MMS-Version"));
        returnMmsMessage.setMmsTo(headers.getHeader ("To"));
        returnMmsMessage.setMmsDate(headers.getHeader ("Date"));       
        returnMmsMessage.setMmsStatus(headers.getHeader ("Status"));
        
        if(batch != null)
        {
            returnMmsMessage.save(batch);
        }
        else
        {
        	returnMmsMessage.save();
        }
        return returnMmsMessage;
    }

    /**
     * Only addresses without an @ are changed: the suffix and everything after it are dropped,
     * e.g. 5551234/TYPE=PLMN becomes 5551234. Email addresses and null pass through unchanged.
     */
    protected String fixAddrName(String in)
    {
        if (in == null)
        {
            return null;
        }
        
        if ((-1 == in.indexOf("@")) && (-1 != in.indexOf("/TYPE=PLMN")))
        {
            // strip the /TYPE=PLMN suffix from a phone number address
            return in.substring(0, in.indexOf("/TYPE=PLMN"));
        }
        return in;
    }

    /**
     * Returns a File for the given path if nothing exists there. Otherwise it inserts a random
     * number from 0 to 9999 before the extension and checks again, recursing until a free name is
     * found. For /dir/pic.jpg this might give /dir/pic4821.jpg. When the last dot comes before the
     * last slash, as in /dir.v/file, the number is appended at the end instead.
     */
    protected File validateUriUniqueness(String testUniqueAttachmentFolderName)
    {
        File file = new File(testUniqueAttachmentFolderName);
        if(file.exists())
        {
            logger.finer("file of that name already exists, adding randomness");
            Random random = new Random();
            String newRandomName;
            int periodLocation = testUniqueAttachmentFolderName.lastIndexOf('.');
            int slashLocation = testUniqueAttachmentFolderName.lastIndexOf('/');
            if((-1 != periodLocation) && (slashLocation <= periodLocation))
            {
                newRandomName = testUniqueAttachmentFolderName.substring(0, periodLocation) + random.nextInt(10000) + testUniqueAttachmentFolderName.substring(periodLocation);
            }
            else
            {
                newRandomName = testUniqueAttachmentFolderName + random.nextInt(10000);
            }
            return validateUriUniqueness(newRandomName);
        }     
        else
        {
            return file;
        }
    }      

    /**
     * Joins location onto uniqueFolder. If the canonical form of the joined path does not lie
     * under the folder's canonical path, as for a location like ../x.jpg, only the final name
     * component is kept, giving the folder path plus /x.jpg.
     */
    private String attachmentUri(String uniqueFolder, String location) throws IOException
    {
        File folder = new File(uniqueFolder);
        String uri = folder.getAbsolutePath() + "/" + location;
        String folderPath = folder.getCanonicalPath() + File.separator;
        if (!new File(uri).getCanonicalPath().startsWith(folderPath))
        {
            uri = folder.getAbsolutePath() + "/" + new File(location).getName();
        }
        return uri;
    }

    /**
     * Decodes encoded-word file names of the form =?charset?encoding?text?=. Input not wrapped in
     * =? and ?=, including null, is returned unchanged. Only the UTF-8, US-ASCII and ISO-8859-1
     * charsets and the Q or B encodings, in any case, are accepted. Any other charset or encoding,
     * a malformed word or a decoding error gives null, which the caller treats as having no
     * location.
     */
    protected String decodeContentLoc(String contentLoc)
    {
    	logger.finest("+++++decodeContentLoc");
    	String result = null;
		
    	if ((contentLoc != null) && contentLoc.startsWith("=?") && contentLoc.endsWith("?="))
    	{
    		// this is a quoted printable or base64 encoded string
    		result = contentLoc.substring(2, contentLoc.length() - 2);
    		// The limit of three keeps any further question marks inside the text, e.g.
    		// UTF-8?Q?a?b splits into UTF-8, Q and a?b.
    		String[] splitup = result.split("\\?", 3);
    		
    		if (splitup.length != 3)
    		{
    			// something is wrong with the split
    			logger.warning("encoded string corrupt " + contentLoc);
    			return null;
    		}
    		String charEncoding = null;
    		if (splitup[0].equalsIgnoreCase("UTF-8"))
    		{
    			charEncoding = "UTF-8";
    		}
    		else if (splitup[0].equalsIgnoreCase("US-ASCII"))
    		{
    			charEncoding = "US-ASCII";
    		}
    		else if (splitup[0].equalsIgnoreCase("ISO-8859-1"))
    		{
    			charEncoding = "ISO-8859-1";
    		}
    		else
    		{
    			logger.warning("unsupported character encoding on filename " + contentLoc);
    			return null;
    		}
    		result = splitup[2];
    		byte[] theBytes;

    		try
    		{
    			if ("q".compareToIgnoreCase(splitup[1]) == 0)
    			{
    				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    				QuotePrintableDecoderOutputStream qOutputStream = new QuotePrintableDecoderOutputStream(byteStream);
    				// The Q text is fed to the decoder stream as default-charset bytes. The
    				// decoded bytes are then taken from byteStream and read with the named
    				// charset.
    				qOutputStream.write(result.getBytes());
    				theBytes = byteStream.toByteArray();
    			}
    			else if ("b".compareToIgnoreCase(splitup[1]) == 0)
    			{
    				theBytes = Base64.decode(result);
    			}
    			else
    			{
    				return null;
    			}

    			result = new String(theBytes, charEncoding);
    		}
    		catch (Exception e)
    		{
    			return null;
    		}
    		
    		logger.finest("decoded contentLoc " + result);
    		return result;
    	}
    	else
    	{
    		return contentLoc;
    	}
    }
    
    /**
     * Reads one multipart entry from mmsDecoder: a uintvar header length, a uintvar payload
     * length, the headers, then the payload. Text parts are decoded into the part's text. vCards,
     * vCalendars and other attachments are written to a uniquely named file under uniqueFolder. A
     * part with status 1 is returned when the headers cannot be parsed, the payload is too large
     * or the text cannot be decoded. An empty payload returns null, success returns status 0, and
     * a file write failure throws MmsTransportException.
     */
    private Part decodeMessagePart_File(WSPDecoder_File mmsDecoder, int partNumber, String uniqueFolder) throws IOException, MmsTransportException
    {
    	logger.finer("+++++decodeMessagePart_File");
        long headerLength = mmsDecoder.getUintVar();
        logger.finer("headerLength " + headerLength);
        long payloadLength = mmsDecoder.getUintVar();
        logger.finer("payloadLength " + payloadLength);
        
        // do this now, if something in the part goes wrong, we can still fix up at the end of the part
        int expectedFinalPos = mmsDecoder.pos() + (int)headerLength + (int)payloadLength;
        // see if payload length is bigger then int size
        Part part = new Part();
        part.setPartNumber(partNumber);
        
        // A payload longer than Integer.MAX_VALUE cannot be read into an int-sized buffer, so the
        // decoder is moved to the part's end and the part is returned without data.
        if (payloadLength > Integer.MAX_VALUE)
        {
        	// too large to handle, mark the part incomplete and skip over it
        	part.setStatus(1);
        	mmsDecoder.pos(expectedFinalPos);
            return part;
        }
        
        int intPayloadLength = (int)payloadLength;
        

        // Only the header bytes are copied into a separate decoder, so parsing them cannot move
        // mmsDecoder into the payload.
        WSPDecoder partHeaderDecoder = new WSPDecoder(mmsDecoder.getBytes((int)headerLength));
        WAPCodePage defaultCodePage = WAPCodePage.getInstance(1, 5);
        
        //grab the content type for this part
        ContentTypeDecoder contentTypeDecoder = new ContentTypeDecoder(partHeaderDecoder, defaultCodePage);
        String mimeType = contentTypeDecoder.getMimeType();
        logger.finer("mimeType: " + mimeType);
    	part.setMimeType(mimeType);

    	// get the params
        HashMap<String, String> paramsMap = contentTypeDecoder.getParams();
        
        //now grab the additional header info for this part
        // dangerous, if decoder encounters a problem it dies. Surround with try catch and skip corrupted parts
        CWSPHeaders partHeaders;
        try
        {
        	partHeaders = new CWSPHeaders(partHeaderDecoder, partHeaderDecoder.getRemainingOctets(), defaultCodePage);
        }
        catch (HeaderParseException e)
        {
        	logger.info("corrupt or misformed MMS message part");
        	part.setStatus(1);
        	mmsDecoder.pos(expectedFinalPos);
            return part;
        }
        
        String contentId = partHeaders.getHeader("Content-ID");
        part.setContentId(contentId);
        logger.finer("contentId: " + contentId);

        String contentLoc = partHeaders.getHeader("Content-Location");
        logger.finer("contentLoc: " + contentLoc);
        
        // could be quoted string or regular string
        contentLoc = decodeContentLoc(contentLoc);

        // With no usable location, including the literal string null, the Name content-type
        // parameter is used. Failing that, the name is attachment plus the part number, with an
        // extension for a few MIME types matched exactly, e.g. part 2 of type image/jpeg becomes
        // attachment2.jpg. Other types get no extension.
        if ((null == contentLoc) || (contentLoc.equals("null")) || (contentLoc.length() == 0))
        {
        	// attempt to crack params name
        	String nameFromParams = paramsMap.get("Name");
        	if (nameFromParams != null && nameFromParams.length() > 0)
        	{
        		contentLoc = nameFromParams;
        	}
        	else
        	{
        		contentLoc = ("attachment" + partNumber);
        
        		if ("image/jpeg".equals(part.getMimeType()))
        		{
        			contentLoc += ".jpg";
        		}
        		else if ("audio/mpeg".equals(part.getMimeType()))
        		{
        			contentLoc += ".mp3";
        		}
        		else if ("video/3gpp2".equals(part.getMimeType()))
        		{
        			contentLoc += ".3gpp2";
        		}
        		else if ("text/x-vCard".equals(part.getMimeType()))
        		{
        			contentLoc += ".vcf";
        		}
        		else if ("text/x-vCalendar".equals(part.getMimeType()))
        		{
        			contentLoc += ".vcs";
        		}
        		else if ("application/smil".equals(part.getMimeType()))
        		{
        			contentLoc += ".smil";
        		}
        	}
            logger.finer("contentLoc set to " + contentLoc);
        }
        part.setLocation(contentLoc);
        
        // A missing or generic octet-stream type is replaced by a guess based on the location's
        // file name.
        if (part.getMimeType() == null || part.getMimeType().equals("application/octet-stream"))
        {
        	part.setMimeType(RichMessage.getMimeTypeFromFile(contentLoc));
        	logger.fine("contentType not properly filled in by message, usign fileNameMap " + part.getMimeType());
        }
        
        partHeaders.getHeader("Date");
        partHeaders.getHeader("X-Wap-Content-Uri");
        
        // An empty payload yields null, so the caller stores no part. The decoder is already at
        // the part's end, since no payload bytes remain to read.
        if (0 == intPayloadLength)
        {
            logger.finer("no payload, ignoring part");
            return null;
        }

        // text/plain is matched exactly; its payload is read whole into memory and stored as the
        // part's text, not as a file.
        if(part.getMimeType().equals("text/plain"))
        {
            // crack it and insert it into the part string
        	byte[] payload = mmsDecoder.getBytes(intPayloadLength);
        	
            logger.finer("plain text attachment, decoding to string");
            
            String headerCharset = paramsMap.get("Charset");

            int offset = 0;
            String bomCharset = null;
            // A byte order mark decides the charset and is skipped, e.g. FF FE 41 00 gives offset
            // 2, UTF-16LE and size 2, decoding to A. Without a mark, the Charset parameter is
            // used, else the platform default. The payload here is never empty, because a zero
            // length returned earlier.
            switch(payload[0])
            {
	            case (byte) 0xfe:
	            {
	                if(payload.length >= 2 && payload[1] == (byte) 0xff)
	                {
	                    offset = 2;
	                    bomCharset = "UTF-16BE";
	                }
	                break;
	            }
	            case (byte) 0xff:
	            {
	                if(payload.length >= 2 && payload[1] == (byte) 0xfe)
	                {
	                    offset = 2;
	                    bomCharset = "UTF-16LE";
	                }
	                break;
	            }
	            case (byte) 0xef:
	            {
	                if(payload.length >= 3 && payload[1] == (byte) 0xbb && payload[2] == (byte) 0xbf)
	                {
	                    offset = 3;
	                    bomCharset = "UTF-8";
	                }
	                break;
	            }
            }
            
            int size = payload.length - offset;
            
            String partText;
            try
            {
                if(null != bomCharset)
                {
                    // Byte order mark forces encoding setting
                    logger.finer("byte order mark found on text " + bomCharset);
                    partText = new String(payload, offset, size, bomCharset);
                }
                else if(null != headerCharset)
                {
                    logger.finer("text encoding indicated by headers " + headerCharset);
                    // This branch decodes the whole payload from index 0; offset is non-zero only
                    // when a mark was found.
                    partText = new String(payload, headerCharset);
                }
                else
                {
                    // fall back to the platform default charset
                    logger.finer("no encoding indicated for text attachment");
                    partText = new String(payload);
                }
            }
            catch (UnsupportedEncodingException e)
            {
                logger.log(Level.WARNING, "decodeRetrieveConfMessage", e);
                part.setStatus(1);
                return part;
            }
            if (null != headerCharset)
            {
                // prevent this from showing up in attachment list since it was implied to encode text
                paramsMap.remove("Charset");
            }
            // HTML tags are stripped from the text. The recorded size is the payload length minus
            // any byte order mark, not the length of the resulting string.
            partText = MessagingUtility.stripHtml(partText);
            part.setPartText(partText);
            part.setUri(null);
            part.setSize(size);
        }
        else if (part.getMimeType().equals("text/x-vCard"))
        {
        	byte[] payload = mmsDecoder.getBytes(intPayloadLength);
        	String vcardString = new String(payload);
        	
        	byte[] validatedPayload;
        	// A payload without BEGIN:VCARD is taken as Base64 and decoded before saving, and the
        	// recorded size is that of the decoded bytes.
        	if (vcardString.indexOf("BEGIN:VCARD") == -1)
        	{
        		// uh oh...looks like it could be base64 encoded..let's try to un-base64 it
        		logger.finest("appears to not be a vcard, attempt to base64 decode it");
        		validatedPayload = Base64.decode(vcardString);
        	}
        	else
        	{
        		logger.finest("appears to be a valid vcard");
        		validatedPayload = payload;
        	}
        	
            // The file name comes from the location, kept inside uniqueFolder by attachmentUri and
            // made unique by validateUriUniqueness.
            String uri = attachmentUri(uniqueFolder, part.getLocation());
            File uriFileLoc = validateUriUniqueness(uri);
            try
            {
                OutputStream os = new FileOutputStream(uriFileLoc);
                os.write(validatedPayload);
                os.close();
                part.setSize(validatedPayload.length);
                part.setUri(uriFileLoc.getAbsolutePath());
                part.setDisplayName(uriFileLoc.getName());
            }
            catch (IOException e)
            {
                // A failed write becomes an MmsTransportException carrying the out-of-memory code
                // and failed status. It propagates out of decodeRetrieveConfMessage_File, ending
                // the whole message rather than just this part.
                MmsTransportException outOfMemoryException = new MmsTransportException();
                outOfMemoryException.setCode(RichMessage.ERROR_MESSAGE_OUT_OF_MEMORY);
                outOfMemoryException.setStatus(RichMessage.STATUS_FAILED);
                logger.log(Level.WARNING, "decodeRetrieveConfMessage", e);
                part.setStatus(1);
                throw outOfMemoryException;
            }    
        }
        else if (part.getMimeType().equals("text/x-vCalendar"))
        {
        	byte[] payload = mmsDecoder.getBytes(intPayloadLength);
        	String vcardString = new String(payload);
        	
        	byte[] validatedPayload;
        	// Same handling as the vCard branch, with BEGIN:VCALENDAR as the marker.
        	if (vcardString.indexOf("BEGIN:VCALENDAR") == -1)
        	{
        		// uh oh...looks like it could be base64 encoded..let's try to un-base64 it
        		logger.finest("appears to not be a vcal, attempt to base64 decode it");
        		validatedPayload = Base64.decode(vcardString);
        	}
        	else
        	{
        		logger.finest("appears to be a valid vcal");
        		validatedPayload = payload;
        	}

        	
            String uri = attachmentUri(uniqueFolder, part.getLocation());
            File uriFileLoc = validateUriUniqueness(uri);
            try
            {
                OutputStream os = new FileOutputStream(uriFileLoc);
                os.write(validatedPayload);
                os.close();
                part.setSize(validatedPayload.length);
                part.setUri(uriFileLoc.getAbsolutePath());
                part.setDisplayName(uriFileLoc.getName());
            }
            catch (IOException e)
            {
                MmsTransportException outOfMemoryException = new MmsTransportException();
                outOfMemoryException.setCode(RichMessage.ERROR_MESSAGE_OUT_OF_MEMORY);
                outOfMemoryException.setStatus(RichMessage.STATUS_FAILED);
                logger.log(Level.WARNING, "decodeRetrieveConfMessage", e);
                part.setStatus(1);
                throw outOfMemoryException;
            }
        }
        else
        {
            logger.finer("general attachment, writing to file");
        	
            String uri = attachmentUri(uniqueFolder, part.getLocation());
            File uriFileLoc = validateUriUniqueness(uri);
            logger.finer("non text attachment, writing to file " + uriFileLoc.getAbsolutePath());
             
            try
            {
            	// Other types are copied from the decoder to the file by streamBytesToFile, with
            	// the size taken from the payload length in the part header.
            	mmsDecoder.streamBytesToFile(uriFileLoc, intPayloadLength);
            	part.setSize(intPayloadLength);
            	part.setUri(uriFileLoc.getAbsolutePath());
            	part.setDisplayName(uriFileLoc.getName());
            }
            catch (IOException e)
            {
                MmsTransportException outOfMemoryException = new MmsTransportException();
                outOfMemoryException.setCode(RichMessage.ERROR_MESSAGE_OUT_OF_MEMORY);
                outOfMemoryException.setStatus(RichMessage.STATUS_FAILED);
                logger.log(Level.WARNING, "decodeRetrieveConfMessage", e);
                part.setStatus(1);
                throw outOfMemoryException;
            }
        }
        
        // Any remaining content-type parameters are stored in the map's toString form.
        if (paramsMap.size() > 0)
        {
        	part.setMimeParams(paramsMap.toString());
        }
        part.setStatus(0);
       
        // A position that differs from the expected end is only logged; the decoder is not moved
        // to the expected end.
        if (mmsDecoder.pos() != expectedFinalPos)
        {
        	logger.finer("decoder pos unexpected value");
        }
        logger.finer("-----decodeMessagePart_File");
        return part;
    }

    /**
     * Builds the downloaded message from a retrieve confirmation: headers first, then the part
     * count and each part, then a save. A message without a From header is rejected with null
     * before anything is created or changed. When originalMessage is given, that object is reused:
     * its type becomes MMS, its relay type is cleared and its recipients are removed, so only
     * those of the download remain. Otherwise a new message is created and timestamped from the
     * Date header.
     */
    private RichMessage decodeRetrieveConfMessage_File(WSPDecoder_File mmsDecoder, CWSPHeaders headers, Batch batch, RichMessage originalMessage) throws ActiveRecordException, IOException , MmsTransportException 
    {
    	logger.finer("+++++decodeRetrieveConfMessage_File");
    	
    	if (null == headers.getHeader("From"))
    	{
    		logger.fine("invalid message");
    		return null;
    	}

    	RichMessage returnMmsMessage;
    	if (originalMessage == null)
    	{
    		logger.finest("creating new MMS message to hold download");
    		returnMmsMessage = new RichMessage("MMS");

    		String date = headers.getHeader("Date");
    		// Date must be present and numeric here, otherwise the Long constructor throws
    		// NumberFormatException.
    		returnMmsMessage.setTimeStamps(new Long(date).longValue());
    	}
    	else
    	{
    		logger.finest("converting notifyInd into MMS message to hold download");
    		returnMmsMessage = originalMessage;
    		returnMmsMessage.setMessageType("MMS");
    		// if it is a m-retrieve after a m-notifyInd, set relay type to null
    		returnMmsMessage.setMmsRelayType(null);
    		
    		// clear out old recipients
    		List<Recipient> recips = returnMmsMessage.getAddressList();
    		for (Recipient recip : recips)
    		{
    			returnMmsMessage.removeAddress(recip);
    		}
    	}
    	
    	returnMmsMessage.setMmsTransactionId(headers.getHeader("Transaction-Id"));
    	returnMmsMessage.setMmsVersion(headers.getHeader("MMS-Version"));
    	returnMmsMessage.setMmsMessageId(headers.getHeader("Message-ID"));
    	
    	// Putting in From, To, CC.  BCC doesn't appear in the message.
    	try 
    	{
    		// Each address is added inside its own try, so a contact lookup or store failure drops
    		// only that recipient and is logged.
    		MMSRecipient from = new MMSRecipient();
    		from.setRole(Message.ROLE_FROM);
    		String address = fixAddrName(headers.getHeader("From"));
			if (EmailAddress.isValid(address))
			{
				address = MessagingUtility.checkForBounceAddressTagValidatedAddress(address);
			}
			returnMmsMessage.setFromAddress(address);
			from.setAddress(address);
			from.lookupInContacts();
			returnMmsMessage.addAddress(from);
    	} catch (ActiveRecordException e1) 
    	{
    		logger.warning("decodeRetrieveConfMessage:: unable to add from address to message");
    	}

    	// To and CC headers may repeat, so all values are enumerated. Unlike From, these addresses
    	// skip the bounce-address check.
    	Enumeration<?> toRecips = headers.getHeaders("To");
    	while (toRecips.hasMoreElements())
    	{
    		String address = (String)toRecips.nextElement();
    		try 
    		{
    			MMSRecipient to = new MMSRecipient();
    			to.setRole(Message.ROLE_TO);
    			to.setAddress(fixAddrName(address));
    			to.lookupInContacts();
				returnMmsMessage.addAddress(to);
			} catch (ActiveRecordException e1) 
			{
				logger.warning("decodeRetrieveConfMessage:: unable to add to address to message");
			}
    	}

    	Enumeration<?> ccRecips = headers.getHeaders("CC");
    	while (ccRecips.hasMoreElements())
    	{
    		String address = (String)ccRecips.nextElement();
    		try 
    		{
    			MMSRecipient cc = new MMSRecipient();
    			cc.setRole(Message.ROLE_CC);
    			cc.setAddress(fixAddrName(address));
    			cc.lookupInContacts();
				returnMmsMessage.addAddress(cc);
			} catch (ActiveRecordException e1) 
			{
				logger.warning("decodeRetrieveConfMessage:: unable to add cc address to message");
			}
    	}

    	// The subject has HTML stripped before it is stored.
    	String summary = MessagingUtility.stripHtml(headers.getHeader("Subject"));
    	returnMmsMessage.setSummary(summary);
    	returnMmsMessage.setMmsMessageClass(headers.getHeader("Message-Class"));
    	returnMmsMessage.setMmsPriority(headers.getHeader("Priority"));
    	returnMmsMessage.setMmsDeliveryReport(headers.getHeader("Delivery-Report"));
    	returnMmsMessage.setMmsReadReply(headers.getHeader("Read-Reply"));
    	logger.finest("mms content type " + headers.getHeader("Content-Type"));
    	returnMmsMessage.setMmsContentType(headers.getHeader("Content-Type"));
    	
    	logger.finer("MMS Message header done, moving onto parts");
    	
        // Parts are written into the attachment folder of the message being filled, which for a
        // reused message is its existing folder.
        String uniqueFolder = returnMmsMessage.getUniqueAttachmentFolderName();
    	
        // The part count is a single octet read right after the headers, so at most 255 parts are
        // decoded.
        int numParts = mmsDecoder.getOctet();
        
        if (numParts > 0)
        {
        	// we have a part, so mark this message as having an attachment.
        	returnMmsMessage.setHasAttachment(true);
        }
        for (int i=0; i<numParts; i++)
        {
        	logger.finer("part " + i);
        	// Parts are numbered from 0 here, so a nameless first JPEG becomes attachment0.jpg.
        	Part part = decodeMessagePart_File(mmsDecoder, i, uniqueFolder);

        	if (part != null)
        	{
        		// A part that fails to store is logged and skipped, and decoding continues with
        		// the next part.
        		try
        		{
        			if(batch != null)
        			{
        				returnMmsMessage.parts.push(batch, part);
        			}
        			else
        			{
        				returnMmsMessage.parts.push(part);
        			}
        		}
        		catch (ActiveRecordException e)
        		{
        			logger.log(Level.WARNING, "decodeRetrieveConfMessage: ", e);
        		}
        	}
        }
           
        
        // The message is saved after its parts are pushed, into batch when one is given, otherwise
        // immediately.
        if(batch != null)
        {
        	returnMmsMessage.save(batch);
        }
        else
        {
        	returnMmsMessage.save();
        }
        
        logger.finer("-----decodeRetrieveConfMessage");
    	return returnMmsMessage;
    }

}
