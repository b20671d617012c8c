/*
 * Converts MMS PDU header values between raw WSP-encoded bytes and Java strings, building on the
 * jwap WAPCodePage. The constructor loads the MMS code table into the superclass by reflection.
 * The decode methods take the value bytes of one header and return text: numbers as decimal
 * strings, times as epoch milliseconds. The encode methods take a header code and a string and
 * write a whole header through Encoding.encodeHeader; most write nothing when the value is null.
 * Address fields share one private helper in each direction, so the layout written by
 * generateTextEncodedByteArray is the layout extractStringFromTextEncodedByteArray expects. Each
 * call builds its own WSPDecoder or buffer, so once construction finishes, calls do not depend on
 * one another's order.
 */
package com.belraria.messaging.mms;

import com.belraria.oasis.util.DebugLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.sourceforge.jwap.util.TransTable;
import net.sourceforge.jwap.util.Utils;
import net.sourceforge.jwap.wsp.WSPDecoder;
import net.sourceforge.jwap.wsp.header.Encoding;
import net.sourceforge.jwap.wsp.header.WAPCodePage;

/**
 * Code Page for translating MMS/WAP ValueField/Value Pairs to and from Header/Value
 * pairs (byte[]) 
 *
 */

public class MmsWapCodePageForJWap extends WAPCodePage implements MmsPduConstants {

    static final DebugLogger debugOnlyLogger = new DebugLogger(MmsWapCodePageForJWap.class);
    
	private void debugOnlyLogFinest(final String arg) {
    }
    
    /**
     * Initialize WAPCodePage and load the MMS code table into it.
     */
    public MmsWapCodePageForJWap() throws IOException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException, RuntimeException 
    {
        super(1, 5); 
        
       /*
        * - Turn off field transTable accessibility check in WAPCodePage
        *   so that it can be read from the WSPDecoder class
        * - Load the MMS table to the transTable variable in WAPCodePage
        */
    	Field field = WAPCodePage.class.getDeclaredField("transTable");
        // transTable is not accessible from this subclass, so without this step field.set below
        // throws IllegalAccessException. If the jwap superclass has no field of that name,
        // getDeclaredField throws NoSuchFieldException and construction aborts.
        field.setAccessible(true);

        // The leading slash makes the resource path absolute on the classpath rather than relative
        // to this package. Any failure to load it propagates out of the constructor, so no
        // half-initialised code page is handed back.
        TransTable tempTable = TransTable.getTable("/com/belraria/messaging/mms/MmsCodeTable");
        // Replaces whatever table the superclass constructor set up, for this instance only; every
        // lookup through the code page after this point uses the MMS table.
        field.set(this, tempTable);
    }
    
    /**
     * Reads the From layout that encodeFrom writes: an outer Value-Length, the 0x80 marker, then a
     * nested length, marker and text. The shared extractor peels off both layers.
     */
    public String decodeFrom(byte[] buf) {
        debugOnlyLogFinest("+++decodeFrom");
        String from = extractStringFromTextEncodedByteArray(buf);
        debugOnlyLogFinest("From: " + from);
        debugOnlyLogFinest("---decodeFrom");
        return from;
    }
    
    public String decodeContentLocation(byte[] buf) {
        debugOnlyLogFinest("+++decodeContentLocation");
        // Content-Location is read as a bare null-terminated text string, with none of the length
        // and marker layers the address fields carry.
        WSPDecoder wdec = new WSPDecoder(buf);
        String contentLocationUri = wdec.getTextString();
        debugOnlyLogFinest("Content-Location: " + contentLocationUri);
        debugOnlyLogFinest("---decodeContentLocation");
        return contentLocationUri;
    }

    /**
     * Returns the address text or "" and picks its path from the first bytes. Plain text is
     * returned directly. Otherwise a Value-Length must be followed by marker 0xEA (the layout from
     * generateTextEncodedByteArray) or 0x80 (the From layout). Any other marker, or a zero length,
     * yields "".
     */
    private String extractStringFromTextEncodedByteArray(byte[] buf) {
        debugOnlyLogFinest(Utils.hexDump(buf));
        WSPDecoder wdec = new WSPDecoder(buf);
        String result = "";
        
        // The buffer opens with text rather than a length prefix, so it holds no marker to skip.
        if (wdec.isString())
        {
            result = wdec.getTextString();
        }
        else
        {
            // A zero length is how an empty value shows up, and it is handled below as blank.
            int l = (int)wdec.getValueLength();
            if (l > 0)
            {
                byte bWithin = wdec.getOctet();
                
                // The empty From written by encodeFrom is [length 1, 0x81]. Here l is 1, the octet
                // is 0x81, and the result is "".
                if ( (bWithin != (byte)0xEA) && (bWithin != (byte)0x80 )) {
                    debugOnlyLogFinest("invalid");
                    result = "";
                } else {
                    // After 0x80 the address may carry its own Value-Length and marker byte.
                    if (bWithin == (byte)0x80 && !wdec.isString()) {
                        // For From "abc" the bytes are: outer length, 0x80, inner length 5, 0xEA,
                        // 'a' 'b' 'c', 0. After 0x80 the next byte is the inner length rather than
                        // text, so these two reads skip the inner length and the 0xEA.
                        wdec.getValueLength();
                        wdec.getOctet();
                    }
                    // Reads up to the terminating zero written by generateTextEncodedByteArray.
                    result = wdec.getTextString();
                }
            }
            else
            {
                debugOnlyLogFinest("blank, no length");
                result = "";
            }
        }
        
        return result;
    }
    
    public String decodeSubject(byte[] buf) {
        debugOnlyLogFinest("+++decodeSubject");
        String subject = extractStringFromTextEncodedByteArray(buf);
        debugOnlyLogFinest("Subject: " + subject);
        debugOnlyLogFinest("---decodeSubject");
        return subject;
     }
    
     public String decodeMessageType(byte[] buf) {
         debugOnlyLogFinest("+++decodeMessageType");
         WSPDecoder wdec = new WSPDecoder(buf);
         // getUint8 yields 0..255, so the short cast keeps the value. An octet 0x80 becomes "128",
         // which encodeMessageType turns back into the same byte.
         int i = wdec.getUint8();
         String returnValue = Short.toString((short)i);
         debugOnlyLogFinest("decodeMessageType: " + returnValue);
         debugOnlyLogFinest("---decodeMessageType");
         return returnValue;
     }

     public String decodeDeliveryReport(byte[] buf) {
         debugOnlyLogFinest("+++decodeDeliveryReport");
         WSPDecoder wdec = new WSPDecoder(buf);
         int i = wdec.getUint8();
         String returnValue = Short.toString((short)i);
         debugOnlyLogFinest("decodeDeliveryReport: " + returnValue);
         debugOnlyLogFinest("---decodeDeliveryReport");
         return returnValue;
     }

     public String decodeReadReply(byte[] buf) {
         debugOnlyLogFinest("+++decodeReadReply");
         WSPDecoder wdec = new WSPDecoder(buf);
         int i = wdec.getUint8();
         String returnValue = Short.toString((short)i);
         debugOnlyLogFinest("decodeReadReply: " + returnValue);
         debugOnlyLogFinest("---decodeReadReply");
         return returnValue;
     }

     public String decodePriority(byte[] buf) {
         debugOnlyLogFinest("+++decodePriority");
         WSPDecoder wdec = new WSPDecoder(buf);
         int i = wdec.getUint8();
         String returnValue = Short.toString((short)i);
         debugOnlyLogFinest("decodePriority: " + returnValue);
         debugOnlyLogFinest("---decodePriority");
         return returnValue;
     }

     public String decodeTransactionId(byte[] buf) {
         debugOnlyLogFinest("+++decodeTransactionId");
         WSPDecoder wdec = new WSPDecoder(buf);
         // Matches the Encoding.textString layout that encodeTransactionId writes.
         String transactionId = wdec.getTextString();
         debugOnlyLogFinest("Transactionid: " + transactionId);
         debugOnlyLogFinest("---decodeTransactionId");
         return transactionId;
     }

     public String decodeMessageId(byte[] buf) {
         debugOnlyLogFinest("+++decodeMessageId");
         WSPDecoder wdec = new WSPDecoder(buf);
         String mid = wdec.getTextString();
         debugOnlyLogFinest("Messageid: " + mid);
         debugOnlyLogFinest("---decodeMessageId");
         return mid;
     }
     
	 public String decodeMmsVersion(byte[] buf) {
	     debugOnlyLogFinest("+++decodeMmsVersion");
	     WSPDecoder wdec = new WSPDecoder(buf);
	     
	     // major version in the high nibble, minor version in the low nibble
	     short mmsVers = wdec.getShortInteger();
	     // The short-integer value 0x13 (19) gives major 1 and minor 3, returned as "1.3".
	     int majorMmsVers = mmsVers>>4;
	     int minorMmsVers = mmsVers & 0x0F;
	     // A minor nibble of 15 is reported as 0, so 0x1F decodes to "1.0".
	     if (15 == minorMmsVers){
	     	minorMmsVers = 0;
	     } 
	     String internalMmsVers = majorMmsVers + "." + minorMmsVers;
	     debugOnlyLogFinest("mmsVersion: " + internalMmsVers);
	     debugOnlyLogFinest("---decodeMmsVersion");
	     return internalMmsVers;
	 }

	 public String decodeMessageClass(byte[] buf) {
	 	 debugOnlyLogFinest("+++decodeMessageClass");
	     WSPDecoder wdec = new WSPDecoder(buf);
	     String messageClass;
	     // Message class may arrive either as a text token or as a single numeric octet. Either
	     // way the caller receives a String.
	     if (wdec.isString()) {
	     	messageClass = wdec.getTextString();
	     }
	     else {
	         short msgClass = wdec.getUint8();
	 	     messageClass = Short.toString(msgClass);
	     }
	     debugOnlyLogFinest("messageClass: " + messageClass);
	     debugOnlyLogFinest("---decodeMessageClass");
	     return messageClass;
	}
	
	public String decodeMessageSize(byte[] buf) {
	    debugOnlyLogFinest("+++decodeMessageSize");
	    WSPDecoder wdec = new WSPDecoder(buf);
	    // The size is a WSP long integer, so values beyond one octet are read in full before being
	    // turned into decimal text.
	    String retSize = Long.toString(wdec.getLongInteger());
	    debugOnlyLogFinest("messageSize: " + retSize);
	    debugOnlyLogFinest("---decodeMessageSize");
	    return retSize;
	}
	
	public String decodeStatus(byte[] buf) {
	 	debugOnlyLogFinest("+++decodeStatus");
	    WSPDecoder wdec = new WSPDecoder(buf);
	    short status = wdec.getUint8();
	    String regStatus =  Short.toString(status);
	    debugOnlyLogFinest("status: " + regStatus);
	    debugOnlyLogFinest("---decodeStatus");
	    return regStatus;
	 }
	 
    public String decodeReportAllowed(byte[] buf) {
		debugOnlyLogFinest("+++decodeReportAllowed");
		WSPDecoder wdec = new WSPDecoder(buf);
		String reportAllowedValue = Short.toString(wdec.getUint8());
		debugOnlyLogFinest("value: " + reportAllowedValue);
		debugOnlyLogFinest("---decodeReportAllowed");
		return reportAllowedValue;
	} 
	
	private String timeDecoder(byte[] buf) {
		debugOnlyLogFinest("+++timeDecoder");
		WSPDecoder wdec = new WSPDecoder(buf);
		// The Value-Length is read only to step past it, so that the next octet is the absolute or
		// relative token.
		wdec.getValueLength();
		short fieldType = wdec.getUint8();
	    debugOnlyLogFinest("Date/Time Field type: " + Long.toString(fieldType));
	    String dateTimeValue;
	    // 128 marks an absolute time, anything else a time relative to now
	    if (128 == fieldType) {
	    	// Absolute times are in seconds and become milliseconds here: 1170266082 gives
	    	// "1170266082000".
	    	Long absoluteTime = new Long(wdec.getLongInteger() * 1000); 
		    dateTimeValue = absoluteTime.toString();
		    debugOnlyLogFinest("millis : " + dateTimeValue);
	    } else {
	       	// A relative time is added to the local clock at the moment of decoding, so the same
	       	// bytes give different results later. A value of 3600 gives now plus 3600000 ms.
	       	Long relativeTimeInMillis = new Long(System.currentTimeMillis() + (wdec.getLongInteger() * 1000)); 
	    	dateTimeValue = relativeTimeInMillis.toString();
	    	debugOnlyLogFinest("millis : " + dateTimeValue);
	    }
	    debugOnlyLogFinest("---timeDecoder");
	    return dateTimeValue;
	}
	 

	/**
	 * Expiry uses the token-prefixed layout handled by timeDecoder, not the plain date read by
	 * decodeDate.
	 */
	public String decodeExpiry(byte[] buf) {
		debugOnlyLogFinest("+++decodeExpiry");
		String expiryTime = timeDecoder(buf);
		debugOnlyLogFinest("---decodeExpiry");
		return expiryTime;
	}
	
	public String decodeDate(byte[] buf) {
		debugOnlyLogFinest("+++decodeDate");
	    WSPDecoder wdec = new WSPDecoder(buf);
	    // Date is read directly, without the length and token layer that timeDecoder handles. The
	    // result is Date.getTime in milliseconds.
	    Date d = wdec.getDateValue();
	    Long l = new Long(d.getTime());
	    String returnValue = l.toString();
	    debugOnlyLogFinest("decodeDate: " + returnValue);
	    debugOnlyLogFinest("---decodeDate");
		return returnValue;
	}
	
	/**
	 * Decodes a To field.
	 * 
	 * @param buf the encoded field value
	 * @return the decoded text, or an empty string if it can't be read
	 */
	
	public String decodeTo(byte[] buf) {
		debugOnlyLogFinest("+++decodeTo");
	    // To uses the same layout as Cc and Bcc, which is the one generateTextEncodedByteArray
	    // writes.
	    String to = extractStringFromTextEncodedByteArray(buf);
	    debugOnlyLogFinest("To: " + to);
	    debugOnlyLogFinest("---decodeTo");
	    return to;
	}	
	/**
	 * @see #decodeTo
	 */
	public String decodeCc(byte[] buf) {
		debugOnlyLogFinest("+++decodeCc");
	    String cc = extractStringFromTextEncodedByteArray(buf);
	    debugOnlyLogFinest("Cc: " + cc);
	    debugOnlyLogFinest("---decodeCc");
	    return cc;
	}

	/**
	 * @see #decodeTo
	 */
	public String decodeBcc(byte[] buf) {
	    debugOnlyLogFinest("+++decodeBcc");
	    String bcc = extractStringFromTextEncodedByteArray(buf);
	    debugOnlyLogFinest("Bcc: " + bcc);
	    debugOnlyLogFinest("---decodeBcc");
		return bcc;
	}
	
	public String decodeResponseStatus(byte[] buf) {
		debugOnlyLogFinest("+++decodeResponseStatus");
		WSPDecoder wdec = new WSPDecoder(buf);
		// The status octet is returned unsigned, for example 0x80 as "128".
		String responseStatusValue = Short.toString(wdec.getUint8());
		debugOnlyLogFinest("value: " + responseStatusValue);
		debugOnlyLogFinest("---decodeResponseStatus");
		return responseStatusValue;
	}

	public String decodeResponseText(byte[] buf) {
		debugOnlyLogFinest("+++decodeResponseText");
		WSPDecoder wdec = new WSPDecoder(buf);
		String returnVal = wdec.getTextString();
		debugOnlyLogFinest("ResponseText: " + returnVal);
		debugOnlyLogFinest("---decodeResponseText");
		return returnVal;
	}
	
	public String decodeDeliveryTime(byte[] buf) {
		debugOnlyLogFinest("+++decodeDeliveryTime");
		// Delivery time shares the expiry layout, so either an absolute or a relative form is
		// accepted.
		String value = timeDecoder(buf);
		debugOnlyLogFinest("---decodeDeliveryTime");
		return value;
	}

	 public String decodeSenderVisibility(byte[] buf) {
	     debugOnlyLogFinest("+++decodeSenderVisibility");
	     WSPDecoder wdec = new WSPDecoder(buf);
	     // Returned as the raw unsigned octet value with no mapping to names.
	     String value = Short.toString(wdec.getUint8());
	     debugOnlyLogFinest("value: " + value);
	     debugOnlyLogFinest("---decodeSenderVisibility");
	     return value;
	 }  

	 /**
	  * Produces a Value-Length, marker 0xEA, the UTF-8 bytes and a terminating zero, or a single
	  * zero byte when the address is null or empty. extractStringFromTextEncodedByteArray reads
	  * this layout back.
	  */
	 protected byte[] generateTextEncodedByteArray(final String destinationAddress) throws IOException
	 {
	     byte[] bytesToWrite = null;
	     
	     // Both null and "" take the else branch and yield the single byte 0, so callers always
	     // get a non-null array.
	     if (null != destinationAddress && 0 != destinationAddress.length()) 
         {
	         ByteArrayOutputStream os2 = new ByteArrayOutputStream();
	         // The lengths below count UTF-8 bytes, not characters, so a non-ASCII address is
	         // longer than its String.length.
	         byte[] encodedDest = destinationAddress.getBytes("UTF-8");
	         
	         // text starting with a high-bit byte gets a leading 0x7F quote
	         if ( (encodedDest[0] & 0x80) != 0)
	         {
	             // The copy is one byte longer to make room for the 0x7F prefix ahead of the
	             // original bytes. That prefix is then counted in the length below.
	             byte[] encodedDestWithAppendedTerminatorForPremature = new byte[encodedDest.length + 1];
		         encodedDestWithAppendedTerminatorForPremature[0] = 0x7F;
		         System.arraycopy(encodedDest, 0, encodedDestWithAppendedTerminatorForPremature,1, encodedDest.length);
	             encodedDest = encodedDestWithAppendedTerminatorForPremature; 
	         }
         
             // The extra 2 covers the 0xEA marker and the trailing zero. "abc" is 3 bytes, so the
             // length is 5, followed by EA 61 62 63 00.
             os2.write(Encoding.valueLength( encodedDest.length + 2));
             
             // This is the marker the extractor accepts alongside 0x80.
             os2.write( (byte)0xEA);
             os2.write( encodedDest);
             os2.write(0); // terminating null for UTF8
         
             bytesToWrite = os2.toByteArray();
         } 
         else 
         { 
	         // This single zero byte is all an empty address contributes to a header.
	         bytesToWrite = new byte[1];
	         bytesToWrite[0] = 0;  // empty string
	     }
	     
	     return bytesToWrite;
	 }
	 
   /**
    * Encodes a Subject, cut to at most 40 characters.
    * @param out the output stream to write to.
    * @param wk the header field code
    * @param w the parameter value, in this case the subject 
    */
   public void encodeSubject(OutputStream out, short wk, String w)
       throws IOException
   {
	   debugOnlyLogFinest("+++encodeSubject : " + w); 
	   byte[] subject = null;
	   if (null != w)
	   {
		   // The limit counts UTF-16 chars, so a 40-char subject can still encode to more than 40
		   // bytes.
		   final int MAX_SUBJECT_LIN = 40;
		   
		   if (w.length() > MAX_SUBJECT_LIN) {
			   w = w.substring(0, MAX_SUBJECT_LIN);
		   }
		   
		   // An empty subject still writes a header whose value is the single zero byte. Only null
		   // skips the header.
		   subject  = this.generateTextEncodedByteArray(w);
	   
    	out.write(Encoding.encodeHeader(wk, subject));
	   }
	   debugOnlyLogFinest("---encodeSubject");
   }    

   /**
    * Encodes a date e.g. "1170266082".
    * @param out the output stream to write to.
    * @param wk the header field code
    * @param w the parameter value, in this case the encoded date 
    */
   public void encodeDate(OutputStream out, short wk, String w)
       throws NumberFormatException, IOException
   {
	   debugOnlyLogFinest("+++encodeDate : " + w); 
       if (null != w)
       {
    	   // A non-numeric string throws NumberFormatException before anything is written, so out
    	   // stays unchanged.
    	   long d = Long.parseLong(w);
    	   // The number is written as a long integer, exactly as parsed, with no unit conversion.
    	   out.write(Encoding.encodeHeader(wk, Encoding.longInteger(d)));
       }
       debugOnlyLogFinest("---encodeDate");
   }    

   /**
    * Encodes a from field.
    * Written as Value-Length, 0x80 and the encoded address, or as 0x01 0x81 when there is no address.
    * @param out the output stream to write to.
    * @param wk the header field code
    * @param w the parameter value, in this case the from address 
    */
   public void encodeFrom(OutputStream out, short wk, String w)
       throws NumberFormatException, IOException
   {
	   debugOnlyLogFinest("+++encodeFrom : " + w); 
       ByteArrayOutputStream os2 = new ByteArrayOutputStream();
       
       // For "abc" the value is: length of (inner bytes + 1), 0x80, then inner length 5, EA, 61 62
       // 63, 00.
       if (null != w && w.length() > 0) 
       {
          byte[] bytesToWriteEncodedText = this.generateTextEncodedByteArray (w);
          // The +1 accounts for the 0x80 marker that precedes the nested encoding.
          os2.write(Encoding.valueLength( bytesToWriteEncodedText.length + 1) );
          os2.write((byte)0x80);
          os2.write(bytesToWriteEncodedText);
       } 
       else 
       { 
       	   // empty length
           os2.write(Encoding.valueLength(1));
           // decodeFrom reads these bytes back as "": length 1 is positive, and 0x81 is not an
           // accepted marker.
           os2.write((byte)0x81);
       }
       out.write(Encoding.encodeHeader(wk, os2.toByteArray()));
       debugOnlyLogFinest("---encodeFrom");
   }    

   /**
    * Encodes a to field. 
    * @param out the output stream to write to.
    * @param wk the header field code
    * @param w the parameter value, in this case the to field
    */
   public void encodeTo(OutputStream out, short wk, String w)
       throws NumberFormatException, IOException
   {
	   debugOnlyLogFinest("+++encodeTo : " + w);
       
       // Unlike encodeSubject, null here still writes a header, carrying the single zero-byte
       // value.
       byte[] bytesToWrite = this.generateTextEncodedByteArray(w);
       
       out.write(Encoding.encodeHeader(wk, bytesToWrite));
	   debugOnlyLogFinest("---encodeTo");
   }    

   public void encodeCc(OutputStream out, short wk, String w)
       throws NumberFormatException, IOException
   {
	   debugOnlyLogFinest("+++encodeCc : " + w);
       
       // Cc shares the To layout, so decodeCc reads it back unchanged.
       byte[] bytesToWrite = this.generateTextEncodedByteArray(w);
       
       out.write(Encoding.encodeHeader(wk, bytesToWrite));
	   debugOnlyLogFinest("---encodeCc");
   }

   public void encodeBcc(OutputStream out, short wk, String w)
       throws NumberFormatException, IOException
   {
	   debugOnlyLogFinest("+++encodeBcc : " + w);
       
       // Bcc shares the To layout, so decodeBcc reads it back unchanged.
       byte[] bytesToWrite = this.generateTextEncodedByteArray(w);
       
       out.write(Encoding.encodeHeader(wk, bytesToWrite));
	   debugOnlyLogFinest("---encodeBcc");
   }
   
 /**
   * Encodes a message type.
   * @param out the output stream to write to.
   * @param wk the header field code
   * @param w the parameter value, in this case the message type
   */
  public void encodeMessageType(OutputStream out, short wk, String w)
      throws NumberFormatException, IOException
  {
	   debugOnlyLogFinest("+++encodeMessageType : " + w);      
	  if (null != w ) 
     {
         byte[] bytesToWrite = new byte[1];
         // The number is parsed as a short and then truncated to one byte. "128" becomes 0x80,
         // while 256 would become 0, and text that is not a number throws NumberFormatException.
         bytesToWrite[0] = (byte)Short.parseShort(w);
         out.write(Encoding.encodeHeader(wk, bytesToWrite));
     }  
	   debugOnlyLogFinest("---encodeMessageType");
  }   

  public void encodeTransactionId(OutputStream out, short wk, String w)
       throws IOException
   {
	   debugOnlyLogFinest("+++encodeTransactionId : " + w);
       if (null != w)
       {
          // The value is written as a plain text string with no length prefix, matching
          // decodeTransactionId.
          out.write(Encoding.encodeHeader(wk, Encoding.textString(w)));
       }
	   debugOnlyLogFinest("---encodeTransactionId");
   }
  
   /**
    * Encodes a mms version such as "1.3".
    * @param out the output stream to write to.
    * @param wk the header field code
    * @param w the parameter value, in this case the mms version
    */
	public void encodeMmsVersion(OutputStream out, short wk, String w) throws NumberFormatException, IOException 
	{
		debugOnlyLogFinest("+++encodeMmsVersion : " + w);
		// Fewer than 3 chars cannot hold the form "x.y", so nothing is written.
		if (null != w  && (3 <= w.length())) {
			String splitFields[] = w.split("\\.");
			// Anything other than exactly two dot-separated parts, such as "1.2.0", writes no
			// header.
			if (2 == splitFields.length) {
				int high = Short.parseShort(splitFields[0]);
				int low = Short.parseShort(splitFields[1]);
				// For "1.3" the major part shifted by 4 gives 16, and OR-ing in 3 gives 19 (0x13).
				// The minor must stay within 0..15 to keep out of the major nibble.
				short mmsVers = (short) (high << 4);
				mmsVers |= low;
				out.write(Encoding.encodeHeader(wk, Encoding.shortInteger(mmsVers)));
			}
		}
		debugOnlyLogFinest("---encodeMmsVersion");
	}
	
	public void encodeStatus(OutputStream out, short wk, String w) throws NumberFormatException, IOException 
	{
		debugOnlyLogFinest("+++encodeStatus : " + w);
		if (null != w)  {
			// The same parse-then-shortInteger pattern serves the class, priority, report and
			// visibility fields. The decoders return the octet as an unsigned number.
			out.write(Encoding.encodeHeader(wk, Encoding.shortInteger(Short.parseShort(w))));
		}
		debugOnlyLogFinest("---encodeStatus");
	}
	
	public void encodeMessageClass(OutputStream out, short wk, String w) throws NumberFormatException, IOException 
	{
		debugOnlyLogFinest("+++encodeMessageClass : " + w);
		if (null != w)  {
			out.write(Encoding.encodeHeader(wk, Encoding.shortInteger(Short.parseShort(w))));
		}
		debugOnlyLogFinest("---encodeMessageClass");
	}
    
    public void encodePriority(OutputStream out, short wk, String w) throws NumberFormatException, IOException 
    {
        debugOnlyLogFinest("+++encodePriority : " + w);
        if (null != w)  {
            out.write(Encoding.encodeHeader(wk, Encoding.shortInteger(Short.parseShort(w))));
        }
        debugOnlyLogFinest("---encodePriority");
    }
    
    public void encodeDeliveryReport(OutputStream out, short wk, String w) throws NumberFormatException, IOException 
    {
        debugOnlyLogFinest("+++encodeDeliveryReport : " + w);
        if (null != w)  {
            out.write(Encoding.encodeHeader(wk, Encoding.shortInteger(Short.parseShort(w))));
        }
        debugOnlyLogFinest("---encodeDeliveryReport");
    }

    public void encodeSenderVisibility(OutputStream out, short wk, String w) throws NumberFormatException, IOException 
    {
        debugOnlyLogFinest("+++encodeSenderVisibility : " + w);
        if (null != w)  {
            out.write(Encoding.encodeHeader(wk, Encoding.shortInteger(Short.parseShort(w))));
        }
        debugOnlyLogFinest("---encodeSenderVisibility");
    }            
    
    public void encodeReadReply(OutputStream out, short wk, String w) throws NumberFormatException, IOException 
    {
        debugOnlyLogFinest("+++encodeReadReply : " + w);
        if (null != w)  {
            out.write(Encoding.encodeHeader(wk, Encoding.shortInteger(Short.parseShort(w))));
        }
        debugOnlyLogFinest("---encodeReadReply");
    }        
    
    public void encodeReportAllowed(OutputStream out, short wk, String w) throws NumberFormatException, IOException 
    {
        debugOnlyLogFinest("+++encodeReportAllowed : " + w);
        if (null != w)  {
            out.write(Encoding.encodeHeader(wk, Encoding.shortInteger(Short.parseShort(w))));
        }
        debugOnlyLogFinest("---encodeReportAllowed");
    }  
    
    /**
     * Encode date and time as an absolute date value
     * @param out the output stream to write to.
     * @param wk the header field code
     * @param w the date text, parsed with the default SimpleDateFormat pattern
     * @throws IOException 
     * @throws ParseException 
     */
    private void encodeDateValues(OutputStream out, short wk, String w) throws ParseException, IOException{
    	debugOnlyLogFinest("+++encodeDateValues : " + w);
        ByteArrayOutputStream os2 = new ByteArrayOutputStream();
        // The default SimpleDateFormat pattern depends on the JVM default locale. Text that does
        // not match it throws ParseException.
        SimpleDateFormat f = new SimpleDateFormat();

        Date dateTimeAbsolute = f.parse(w);
        debugOnlyLogFinest("Date Parsed");
        byte[] dateByteArray = Encoding.dateValue(dateTimeAbsolute);
        debugOnlyLogFinest("Date Encoded");
        
		// The +1 accounts for the 0x80 token, the same token that timeDecoder checks for when it
		// treats a time as absolute.
		os2.write(Encoding.valueLength(dateByteArray.length + 1));
		os2.write((byte)0x80);
        os2.write(dateByteArray);            
        
        out.write(Encoding.encodeHeader(wk, os2.toByteArray()));
        debugOnlyLogFinest("---encodeDateValues");
    }
    
    public void encodeExpiry(OutputStream out, short wk, String w) throws NumberFormatException, IOException, ParseException 
    {
        debugOnlyLogFinest("+++encodeExpiry : " + w);
        if (null != w)  {
        	// Parsing happens inside encodeDateValues, so a malformed date throws ParseException
        	// before anything is written to out.
        	encodeDateValues(out, wk, w);
        }
        debugOnlyLogFinest("---encodeExpiry");
    }  

    public void encodeDeliveryTime(OutputStream out, short wk, String w) throws NumberFormatException, IOException, ParseException 
    {
        debugOnlyLogFinest("+++encodeDeliveryTime : " + w);
        if (null != w)  {
        	// Delivery time is always written in absolute form. This method never produces the
        	// relative form that timeDecoder also accepts.
        	encodeDateValues(out, wk, w);
        }
        debugOnlyLogFinest("---encodeDeliveryTime");
    }
 }
