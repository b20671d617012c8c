/*
 * Holds a notification name and its ordered argument strings, and builds the fixed-layout
 * notifications for call status, USSD, flight mode, SIM readiness, voicemail and network time.
 * Each factory fills a String array whose slot 0 is a TILNotifications name and passes it to the
 * constructor, which splits slot 0 from the rest. The call-status factories share one nine-slot
 * layout: call id, state, number, "a", contact name, "line1" unless overridden, cause code and
 * conference id.
 */
package com.belraria.telephony;

public class TILMessage {
    final String messageString;
    final String args[];
    /**
     * Splits the array: element 0 becomes the message string and the rest are copied into args, so
     * {n, a, b} yields args {a, b}. Null or empty input gives an empty string and no args, while a
     * null element 0 makes new String throw NullPointerException.
     */
    public TILMessage(String... commandAndArgs) {
        if (commandAndArgs == null || commandAndArgs.length == 0) {
            messageString = "";
            args = new String[0];
        }
        else if (commandAndArgs.length == 1) {
            messageString = new String(commandAndArgs[0]);
            args = new String[0];
        }
        else {
            messageString = new String(commandAndArgs[0]);
            args = new String[commandAndArgs.length-1];
            System.arraycopy(commandAndArgs, 1, args, 0, commandAndArgs.length-1);
        }
    }
    public String getMessageString() { return messageString; }
    /**
     * Returns the array the object holds, so a caller that changes its elements changes this
     * message.
     */
    public String[] getArgs() { return args; }

    // factory methods for the message classes
    
    public static TILMessage makeTILMessage_DisconnectCall(PhoneCall call, String... optionalArgs) {
        if (call == null) return null;
        String[] tempCommandAndArgs = new String[9];
        tempCommandAndArgs[0] = TILNotifications.CALL_STATUS;
        tempCommandAndArgs[1] = ""+call.getTilCallId();
        tempCommandAndArgs[2] =  "disconnected";
        tempCommandAndArgs[3] = call.getPhoneNumber();
        tempCommandAndArgs[4] = "a";
        tempCommandAndArgs[5] = call.getContactName();
        tempCommandAndArgs[8] = ""+call.getConferenceId();
        if (optionalArgs!=null && optionalArgs.length>=8) {
            tempCommandAndArgs[6] = optionalArgs[6];
            tempCommandAndArgs[7] = optionalArgs[7];
        }
        else {
            tempCommandAndArgs[6] = "line1";
            tempCommandAndArgs[7] = "0";
        }
        return new TILMessage(tempCommandAndArgs);
    }
    /**
     * Same layout with "line1" fixed and the given string placed as the cause code in slot 7.
     */
    public static TILMessage makeTILMessage_DisconnectCall(PhoneCall call, String causeCodeOverride) {
        if (call == null) return null;
        String[] tempCommandAndArgs = new String[9];
        tempCommandAndArgs[0] = TILNotifications.CALL_STATUS;
        tempCommandAndArgs[1] = ""+call.getTilCallId();
        tempCommandAndArgs[2] =  "disconnected";
        tempCommandAndArgs[3] = call.getPhoneNumber();
        tempCommandAndArgs[4] = "a";
        tempCommandAndArgs[5] = call.getContactName();
        tempCommandAndArgs[6] = "line1";
        tempCommandAndArgs[7] = causeCodeOverride;
        tempCommandAndArgs[8] = ""+call.getConferenceId();
        return new TILMessage(tempCommandAndArgs);
    }
    /**
     * The int cause code becomes its decimal string, so 16 gives "16", and number and name are
     * left empty.
     */
    public static TILMessage makeTILMessage_DisconnectAllCalls(int causeCode) {
        // call id -1 stands for all calls
        String[] tempCommandAndArgs = new String[9];
        tempCommandAndArgs[0] = TILNotifications.CALL_STATUS;
        tempCommandAndArgs[1] = "-1";
        tempCommandAndArgs[2] =  "disconnected";
        tempCommandAndArgs[3] = "";
        tempCommandAndArgs[4] = "a";
        tempCommandAndArgs[5] = "";
        tempCommandAndArgs[8] = "0";
        tempCommandAndArgs[6] = "line1";
        tempCommandAndArgs[7] = ""+causeCode;
        return new TILMessage(tempCommandAndArgs);
    }
    /**
     * callArgs fill slots 1 onward and slot 2 is then overwritten, so callArgs[1] is discarded. At
     * least two entries are needed, or the write to slot 2 throws ArrayIndexOutOfBoundsException;
     * ("3", "x", "555") gives call id 3, state dialing, number 555.
     */
    public static TILMessage makeTILMessage_DialingCall(String... callArgs) {
        if (callArgs == null) return null;
        String[] tempCommandAndArgs = new String[callArgs.length+1];
        // slot 0 holds the notification name, so the passed-in args shift by one
        System.arraycopy(callArgs, 0, tempCommandAndArgs, 1, callArgs.length);
        tempCommandAndArgs[0] = TILNotifications.CALL_STATUS;
        tempCommandAndArgs[2] = "dialing";
        return new TILMessage(tempCommandAndArgs);
    }
    /**
     * Same shift and overwrite as the dialing factory, with state "active" and the same minimum of
     * two entries.
     */
    public static TILMessage makeTILMessage_ActiveCall(String... callArgs) {
        if (callArgs == null) return null;
        String[] tempCommandAndArgs = new String[callArgs.length+1];
        // slot 0 holds the notification name, so the passed-in args shift by one
        System.arraycopy(callArgs, 0, tempCommandAndArgs, 1, callArgs.length);
        tempCommandAndArgs[0] = TILNotifications.CALL_STATUS;
        tempCommandAndArgs[2] = "active";
        return new TILMessage(tempCommandAndArgs);
    }
    /**
     * Only messageArgs[0] is read, so an empty array throws ArrayIndexOutOfBoundsException and any
     * further entries are ignored.
     */
    public static TILMessage makeTILMessage_Ussd(String... messageArgs) {
        if (messageArgs == null) return null;
        String[] tempCommandAndArgs = new String[3];
        tempCommandAndArgs[0] = TILNotifications.USSD;
        tempCommandAndArgs[1] = "a";
        tempCommandAndArgs[2] = messageArgs[0];
        return new TILMessage(tempCommandAndArgs);
    }
    /**
     * moreArgs follow the state in slots 2 onward, so null or no extra arguments give a two-slot
     * message.
     */
    public static TILMessage makeTILMessage_Power(boolean powerOn, String... moreArgs) {
        // power on means flight mode disabled, power off means flight mode enabled
        int len = 0;
        if (moreArgs!=null) len = moreArgs.length;
        String[] tempCommandAndArgs = new String[2+len];
        tempCommandAndArgs[0] = TILNotifications.FLIGHT_MODE;
        if (powerOn)  { tempCommandAndArgs[1] = "disabled"; }
        else          { tempCommandAndArgs[1] = "enabled";  }
        if (moreArgs != null) System.arraycopy(moreArgs, 0, tempCommandAndArgs, 2, len);
        return new TILMessage(tempCommandAndArgs);
    }
    /**
     * The retry count goes after the fixed "simready" word as its decimal string.
     */
    public static TILMessage makeTILMessage_Simready(int pinRetries) {
        String[] tempCommandAndArgs = new String[3];
        tempCommandAndArgs[0] = TILNotifications.SECURITY;
        tempCommandAndArgs[1] = "simready";
        tempCommandAndArgs[2] = ""+pinRetries;
        return new TILMessage(tempCommandAndArgs);
    }
    /**
     * The count fills slot 1, followed by the fixed values "0" and "normal".
     */
    public static TILMessage makeTILMessage_voicemail (int count) {
        String[] tempCommandAndArgs = new String[4];
        tempCommandAndArgs[0] = TILNotifications.VOICEMAIL;
        tempCommandAndArgs[1] = "" + count;
        tempCommandAndArgs[2] = "0";
        tempCommandAndArgs[3] = "normal";
        return new TILMessage(tempCommandAndArgs);
    }
    /**
     * Copies exactly the first six arguments into slots 1 to 6; fewer than six throws
     * ArrayIndexOutOfBoundsException and any beyond six are dropped.
     */
    public static TILMessage makeTILMessage_Networktime(String... networktimeArgs) {
        if (networktimeArgs == null) return null;
        
        String[] tempCommandAndArgs = new String[7];
        tempCommandAndArgs[0] = TILNotifications.NETWORK_TIME;
        tempCommandAndArgs[1] = networktimeArgs[0];
        tempCommandAndArgs[2] = networktimeArgs[1];
        tempCommandAndArgs[3] = networktimeArgs[2];
        tempCommandAndArgs[4] = networktimeArgs[3];
        tempCommandAndArgs[5] = networktimeArgs[4];
        tempCommandAndArgs[6] = networktimeArgs[5];
        return new TILMessage(tempCommandAndArgs);
    }
}
