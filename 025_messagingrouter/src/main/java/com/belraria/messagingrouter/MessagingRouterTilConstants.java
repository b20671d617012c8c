/*
 * Shared constants for exchanging messages with the TIL: message-body encoding codes, command and
 * notification names, and response status strings.
 */
package com.belraria.messagingrouter;

/**
 * A bunch of constants used in sending and receiving messages from TIL
 */
public interface MessagingRouterTilConstants {
	public static final String TIL_ERROR="error";
	/**
	 * Every encoding code begins with one of the two chars declared below: the two ASCII codes
	 * begin with 'a', and all the others ('bg7', 'bucs2', 'bl' and so on) begin with 'b'.
	 */
	public static final String TIL_ENCODING_ASCII="a";
	/**
	 * MessagingRouterService starts both its simple and non-simple encoding preferences at this
	 * value until setCharEncodingPreferences replaces them.
	 */
	public static final String TIL_ENCODING_ASCII_7BIT="a7";
	public static final String TIL_ENCODING_GSM_7BIT="bg7";
	public static final String TIL_ENCODING_GSM_7BIT_PACKED="bgp7";
	public static final String TIL_ENCODING_UCS2="bucs2";
	public static final String TIL_ENCODING_UNICODE="bunic";
	public static final String TIL_ENCODING_7BIT_ASCII_BIN="bap7";
	public static final String TIL_ENCODING_BINARY_LATIN="bl";
	public static final String TIL_ENCODING_8BIT_BINARY="bbin";
	public static final String TIL_ENCODING_UNKNOWN="bu";
	/**
	 * Declared without public, but interface fields are implicitly public, static and final, so
	 * these are as visible as the rest.
	 */
	static final char TIL_ENCODING_CHAR_ASCII='a';
	static final char TIL_ENCODING_CHAR_OTHER='b';
	public static final String MSG_NULLPTR_SUBST="_";	
    /**
     * Notification, command and modem-info command names all carry the 'tel.' prefix.
     */
    public static final String WAP_MESSAGE_NOTIFICATION="tel.wapnotification";
	public static final String TEXT_MESSAGE_NEWMESSAGE="tel.newsmsnotification";
	public static final String TEXT_MESSAGE_SMSONSIMNOTIFICATION="tel.smsonsimnotification";
	public static final String FLIGHT_MODE_NOTIFICATION="tel.flightmodenotification";
	public static final String TEXT_MESSAGE_CMD_SENDSMS="tel.sendsms";
	public static final String TEXT_MESSAGE_CMD_SETSMSDELIVERY="tel.setsmsdelivery";
	public static final String TEXT_MESSAGE_CMD_TRANSFERSIMSMS="tel.transfersimsms";
	public static final String TEXT_MESSAGE_CMD_SETSMSSERVICEOPTIONS="tel.setsmsserviceoptions";
	public static final String TEXT_MESSAGE_CMD_GETSMSSERVICEOPTIONS="tel.getsmsserviceoptions";
	public static final String CMD_GETRADIOTYPE="tel.getradiotype";
	public static final String CMD_GETCARRIERID="tel.getcarrierid";
	/**
	 * Kept as a string, like the other value constants here, rather than as a number.
	 */
	public static final String TEXT_MESSAGE_DEFAULT_VALIDITY="255";
	/**
	 * Response status strings. TEXT_MESSAGE_RSP_NETWORKERROR is the only one whose text differs
	 * from its name suffix: its value is 'smsnetworkerror'.
	 */
	public static final String TEXT_MESSAGE_RSP_SUCCESS="success";
	public static final String TEXT_MESSAGE_RSP_PHONEOFF="phoneoff";
	public static final String TEXT_MESSAGE_RSP_NOSERVICE="noservice";
	public static final String TEXT_MESSAGE_RSP_UNKNOWNSCADDRESS="unknownscaddress";
	public static final String TEXT_MESSAGE_RSP_BADPARAM="badparam";
	public static final String TEXT_MESSAGE_RSP_FDNRESTRICTED="fdnrestricted";
	public static final String TEXT_MESSAGE_RSP_FAILURE="failure";
	public static final String TEXT_MESSAGE_RSP_RADIONOTRESPONDING="radionotresponding";
	public static final String TEXT_MESSAGE_RSP_TIMEOUT="timeout";
	public static final String TEXT_MESSAGE_RSP_NETWORKERROR="smsnetworkerror";
	public static final String TEXT_MESSAGE_ENABLE="enable";
	public static final String TEXT_MESSAGE_DISABLE="disable";
	public static final String MODEMINFO_CMD_GETMSINFOSTRING="tel.getmsinfostring";
	public static final String MODEMINFO_TYPE_SMSMAXSEGMENTSIZE="smsmaxsegmentsize";
	public static final String MODEMINFO_TYPE_SMSMAXSEGMENTS="smsmaxsegments";
	public static final String TEXT_MESSAGE_OUTGOING="outgoing";
	public static final String CARRIER_ID_SPRINT="sprint";
	
}
