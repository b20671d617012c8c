/*
 * Names the notification types as string constants, each starting with "tel.". TILMessage puts one
 * of them in slot 0 of every message it builds, and the constructor turns that slot into the
 * message string.
 */
package com.belraria.telephony;

/**
 * Not every name here is used by the TILMessage factories: only CALL_STATUS, USSD, FLIGHT_MODE,
 * SECURITY, VOICEMAIL and NETWORK_TIME are.
 */
public class TILNotifications {
    public static final String FLIGHT_MODE = "tel.flightmodenotification";
    public static final String CALL_STATUS = "tel.callstatusnotification";
    public static final String SIGNAL_STRENGTH = "tel.signalstrengthnotification";
    public static final String EMERGENCY_MODE = "tel.emergencymodenotification";
    public static final String NETWORK_STATUS = "tel.networkstatusnotification";
    public static final String NETWORK_TIME = "tel.networktimenotification";
    public static final String VOICEMAIL = "tel.newvoicemailnotification";
    public static final String RADIO_DEBUG = "tel.newradiodebugdatanotification";
    public static final String OTASP = "tel.otaspnotification";
    public static final String USSD = "tel.ussdnotification";
    public static final String SECURITY = "tel.simnotification";
    public static final String STK_DISPLAY_TEXT = "tel.stkdisplaytext";
    public static final String SIMBOOKREADY = "tel.simbookreadynotification";
    public static final String DATAREGISTRATION = "tel.dataregistrationnotification";
    public static final String TETHERED = "tel.tetheredmodenotification";
}
