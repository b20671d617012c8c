/*
 * Holds, as compile-time String constants, the JSON key names, fixed field values and error texts
 * for the messaging calls. A class that implements the interface can use them without
 * qualification. Because the values are inlined into the code that uses them, changing one means
 * recompiling that code too.
 */
package com.belraria.messagingrouter;

/**
 * JSON labels and values for all of the messaging calls 
 */

public interface MessagingRouterJsonConstants {
    /**
     * Keys for the network's reply to a send: the network message id, the response text, and an
     * error code with its error class.
     */
    public static final String JSON_LABEL_NETWORKMSGID = "networkMsgId";
    public static final String JSON_LABEL_RESPONSE_TEXT = "responseText";
    public static final String JSON_LABEL_NETWORKERRORCODE = "networkErrorCode";
    public static final String JSON_LABEL_NETWORKERRORCLASS = "networkErrorClass";

    public static final String JSON_LABEL_ENCODING = "encoding";
    public static final String JSON_LABEL_BODY = "body";
    public static final String JSON_LABEL_CALLBACKNUMBER = "callbackNumber";
    public static final String JSON_LABEL_ADDRESS = "address";
    public static final String JSON_LABEL_DELIVERYREPORTOPTIONS = "deliveryReportOptions";

    public static final String JSON_LABEL_PRIORITY = "priority";
    public static final String JSON_LABEL_DISPLAYMODE = "displayMode";
    public static final String JSON_LABEL_PRIVACYMODE = "privacyMode";
    public static final String JSON_LABEL_ISFROMSIM = "isFromSim";
    public static final String JSON_LABEL_TIMESTAMP = "timeStamp";
    public static final String JSON_LABEL_SMSCADDRESS = "smscAddress";
    public static final String JSON_LABEL_SMSEMAILGATEWAY = "smsEmailGateway";
    public static final String JSON_LABEL_ISSMSDELIVERYENABLED = "isSmsDeliveryEnabled";
    public static final String JSON_LABEL_MAXSEGMENTSIZE = "maxSegmentSize";
    public static final String JSON_LABEL_MAXNUMOFSEGMENTS = "maxNumberOfSegments";
    
    /**
     * The message's PDU type is carried under its own key, separate from the encoding and body
     * keys above.
     */
    public static final String JSON_LABEL_PDUTYPE = "pduType";
    
    
    // WAP Specific JSON labels
    public static final String JSON_LABEL_CONTENTMIMETYPE = "contentMimeType";
    public static final String JSON_LABEL_XWAPAPPID = "xWapApplicationId";
    public static final String JSON_LABEL_PUSHFLAG = "pushFlag";
    /**
     * This key and JSON_LABEL_WAP_PAYLOAD are both "payload". Either constant names the same JSON
     * field, so changing only one would make them disagree.
     */
    public static final String JSON_LABEL_WAPMSGPAYLOAD = "payload";
    public static final String JSON_LABEL_CONTENTLENGTH = "contentLength";
    public static final String JSON_LABEL_TIMEOUT = "timeout";

    public static final String JSON_LABEL_WAP_PAYLOAD = "payload";

    // JSON values
    public static final String JSON_VALUE_DELIVER = "deliver";
    public static final String JSON_VALUE_READ = "read";
    public static final String JSON_VALUE_NONE = "none";
    public static final String JSON_VALUE_HIGH = "high";
    public static final String JSON_VALUE_NORMAL = "normal";
    /**
     * Four numbered message classes, plus classunknown for any class outside class0 to class3.
     */
    public static final String JSON_VALUE_CLASS_0 =  "class0";
    public static final String JSON_VALUE_CLASS_1 =  "class1";
    public static final String JSON_VALUE_CLASS_2 =  "class2";
    public static final String JSON_VALUE_CLASS_3 =  "class3";
    public static final String JSON_VALUE_CLASS_UNK ="classunknown";


    // Special Response messages
    public static final String JSON_ERROR_TEXT_NOT_CONNECTED_TO_TIL = "Error: Not Connected to the TIL";
    /**
     * Fixed error text for when the TIL is silent, as distinct from the not-connected text above.
     */
    public static final String JSON_ERROR_TEXT_NO_RESPONSE_FROM_TIL = "Error: No reply from TIL";

    /**
     * Error texts for JSON parse or response failures and for an LSException.
     */
    public static final String JSON_ERROR_TEXT_JSON_PARSE_ERROR = "Error parsing JSON or generating response";
    public static final String JSON_ERROR_TEXT_LS_EXCEPTION = "Error LSException";
    
}
