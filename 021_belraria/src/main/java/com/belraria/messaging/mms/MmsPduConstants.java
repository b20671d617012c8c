/*
 * Constants for MMS PDU header field values, which MmsTransportTestImpl takes in by implementing
 * the interface. Response statuses are int octets, while every other group is kept as decimal
 * text, so "128" is the string form of 0x80. Values repeat across groups, and "128" alone is
 * M_SEND_REQ, STATUS_EXPIRED, MSG_CLASS_PERSONAL, PRIORITY_LOW and more, so a value means
 * something only together with the header field it came from.
 */
package com.belraria.messaging.mms;

public interface MmsPduConstants {
    // octet 
    public static final int RESPONSE_STATUS_OK        = 0x80;
    public static final int ERROR_UNSPECIFIED         = 0x81;
    public static final int ERROR_SERVICE_DENIED      = 0x82;
    public static final int ERROR_MESSAGE_FORMAT_CORRUPT           = 0x83;
    public static final int ERROR_SENDING_ADDRESS_UNRESOLVED           = 0x84;
    public static final int ERROR_MESSAGE_NOT_FOUND           = 0x85;
    public static final int ERROR_NETWORK_PROBLEMS           = 0x86;
    public static final int ERROR_CONTENT_NOT_ACCEPTED           = 0x87;
    public static final int ERROR_UNSUPPORTED_MESSAGE           = 0x88;
    
    /**
     * These groups are strings, so a decoded header value must be compared as text with equals,
     * not as a number or with ==.
     */
    public static final String STATUS_EXPIRED = "128";
    public static final String STATUS_RETRIEVED = "129";
    public static final String STATUS_REJECTED = "130";
    public static final String STATUS_DEFERRED = "131";
    public static final String STATUS_UNRECOGNISED = "132";
    
    /**
     * Message types share their numbers with the status, class and flag groups above and below, so
     * the header name must be checked before one of these is used.
     */
    public static final String M_SEND_REQ = "128";
    public static final String M_SEND_CONF = "129";
    public static final String M_NOTIFICATION_IND = "130";
    public static final String M_NOTIFYRESP_IND = "131";
    public static final String M_RETRIEVE_CONF = "132";
    public static final String M_ACKNOWLEDGE_IND = "133";
    public static final String M_DELIVERY_IND = "134";
    
    public static final String MSG_CLASS_PERSONAL = "128";
    public static final String MSG_CLASS_ADVERTISEMENT = "129";
    public static final String MSG_CLASS_INFORMATIONAL = "130";
    public static final String MSG_CLASS_AUTO = "131";
    
    public static final String EXPIRY_DATE_ABSOLUTE = "128";
    public static final String EXPIRTY_DATE_RELATIVE = "129";
    
    public static final String PRIORITY_LOW = "128";
    public static final String PRIORITY_NORMAL = "129";
    public static final String PRIORITY_HIGH = "130";
    
    public static final String DELIVERY_REPORT_YES = "128";
    public static final String DELIVERY_REPORT_NO = "129";
    
    public static final String READ_REPLY_YES = "128";
    public static final String READ_REPLY_NO = "129";
    
    public static final String REPORT_ALLOWED_YES = "128";
    public static final String REPORT_ALLOWED_NO = "129";
    
    public static final String HIDE = "128";
    public static final String SHOW = "129";
    
}
