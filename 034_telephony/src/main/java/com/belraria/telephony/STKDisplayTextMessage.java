/*
 * Builds display-text messages from string fields: the factory parses four settings by enum
 * constant name, keeps the encoded text, and works out the readable text from it. Constructors are
 * private, so callers obtain instances only through the factory, which answers null on bad input
 * instead of throwing. Each constructed message takes a sequential id from a counter shared by all
 * instances. After creation every field, including the id and the response-sent flag, can be
 * changed through setters.
 */
package com.belraria.telephony;

public class STKDisplayTextMessage{
    
    private STKDisplayTextMessage() {
        
    }
    
    public static enum PriorityType
    {
        normal, high;
    };

    public static enum ImmediateResponseType
    {
        yes, no;
    };
    
    public static enum DelayClearType
    {
        yes, no;
    };
    
    public static enum EncodingType
    {
        a, bg7, bgp7, bucs2, bunic, bap7, bbin, bis91, bia5, bsj, bk, blh, bl, bu;
    };
    
    /**
     * Pre-increments the shared counter, so the first message built gets id 1 and the second gets
     * id 2.
     */
    private STKDisplayTextMessage(PriorityType priority,
                                 ImmediateResponseType immResponse,
                                 DelayClearType delayClear,
                                 EncodingType encoding,
                                 String        encodedMessage,
                                 String        message)
    {
        this.priority = priority;
        this.immResponse = immResponse;
        this.delayClear = delayClear;
        this.encoding = encoding;
        this.message = message;
        this.encodedMessage = encodedMessage;
        this.messageId = ++messageIdGenerator;
        this.responseSent = false;
    }
    
    public static STKDisplayTextMessage createSTKDisplayTextMessage(
                                                 String priority,
                                                 String immResponse,
                                                 String delayClear,
                                                 String encoding,
                                                 String encodedMessage)
    {
        PriorityType pri = null;
        ImmediateResponseType rtype = null;
        DelayClearType dctype = null;
        EncodingType enctype = null;
        
        // valueOf matches names exactly and case-sensitively, so "High" fails while "high"
        // succeeds; a null name throws too, and every failure is caught and turned into a null
        // result.
        try { pri = PriorityType.valueOf(priority); 
        } catch (Exception e) { return null; }
        
        try { rtype = ImmediateResponseType.valueOf(immResponse); 
        } catch (Exception e) { return null; }
        
        try { dctype = DelayClearType.valueOf(delayClear); 
        } catch (Exception e) { return null; }
        
        try { enctype = EncodingType.valueOf(encoding); 
        } catch (Exception e) { return null; }

        // Checked only after all four names have parsed, so a null text with a bad name still
        // returns null from the earlier check.
        if (encodedMessage == null)
            return null;
        // decode string based upon encoding type
        
        if (enctype == EncodingType.a) {
            // With encoding a, the text is used unchanged and the same string is stored as both
            // message and encoded message.
            return new STKDisplayTextMessage(pri, rtype, dctype, enctype,
                                             encodedMessage,
                                             encodedMessage);
        } 
        
        // Passes the constant's name, for example "bucs2", together with the raw text to
        // TILString.decodeString, and stores the result as the message.
        String decodedString = TILString.decodeString(
                                          enctype.toString(), encodedMessage);
        
        return new STKDisplayTextMessage(pri, rtype, dctype, enctype,
                                         encodedMessage, decodedString);
    }
    
    public PriorityType getPriority() {
        return priority;
    }

    public void setPriority(PriorityType priority) {
        this.priority = priority;
    }

    public ImmediateResponseType getImmResponse() {
        return immResponse;
    }

    public void setImmResponse(ImmediateResponseType immResponse) {
        this.immResponse = immResponse;
    }

    public DelayClearType getDelayClear() {
        return delayClear;
    }

    public void setDelayClear(DelayClearType delayClear) {
        this.delayClear = delayClear;
    }

    public EncodingType getEncoding() {
        return encoding;
    }

    public void setEncoding(EncodingType encoding) {
        this.encoding = encoding;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getEncodedMessage() {
        return encodedMessage;
    }

    public void setEncodedMessage(String encodedMessage) {
        this.encodedMessage = encodedMessage;
    }

    public int getMessageId() {
        return messageId;
    }

    /**
     * Overwrites only this message's id; the shared counter keeps its value, so two messages can
     * end up with the same id.
     */
    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public boolean isResponseSent() {
        return responseSent;
    }

    public void setResponseSent(boolean responseSent) {
        this.responseSent = responseSent;
    }

    private PriorityType priority;
    private ImmediateResponseType immResponse;
    private DelayClearType delayClear;
    private EncodingType encoding;
    private String        message;
    private String        encodedMessage;
    /**
     * Static, so one count runs across every instance in the process rather than per message
     * stream.
     */
    private static int messageIdGenerator = 0;
    private int messageId;
    private boolean responseSent;

}
