package com.belraria.telephony;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;
import org.json.JSONStringer;

/**
 * A simple "value" class (all the data is directly accessible but most should be RO) that
 * encapulates the properties of a single phone call.
 *
 */
public class PhoneCall implements JSONString {

    /**
     * Returns null for a negative TIL call id rather than throwing. A null cnapName or contactName
     * becomes an empty string, but a null phoneNumber is passed through unchanged, unlike the
     * other two factories.
     */
    public static PhoneCall createObject(int tilCallId, String phoneNumber, String cnapName, String contactName) {
        if (tilCallId < 0)
            return null;
        String cn = cnapName;
        String nm = contactName;
        if (cn == null)
            cn = new String("");
        if (nm == null)
            nm = new String("");
        return new PhoneCall(tilCallId, phoneNumber, cn, nm);
    }

    /**
     * Same as the four-argument factory but also takes a conference id; here a null phone number
     * is also replaced by an empty string.
     */
    public static PhoneCall createObject(int tilCallId, int conferenceId,
                                         String phoneNumber, String cnapName, String contactName) {
        if (tilCallId < 0)
            return null;
        String cn = cnapName;
        String nm = contactName;
        String no = phoneNumber;
        if (cn == null)
            cn = new String("");
        if (nm == null)
            nm = new String("");
        if (no == null)
            no = new String("");
        return new PhoneCall(tilCallId, conferenceId, no, cn, nm);
    }    

    /**
     * Variant that records the origin state; a null origin is stored as given, so toJSONString and
     * toJSON would fail on origin.toString() for such a call.
     */
    public static PhoneCall createObject(int tilCallId, int conferenceId,
                                         String phoneNumber, String cnapName, String contactName, OriginState origin) {
        if (tilCallId < 0)
            return null;
        String cn = cnapName;
        String nm = contactName;
        String no = phoneNumber;
        if (cn == null)
            cn = new String("");
        if (nm == null)
            nm = new String("");
        if (no == null)
            no = new String("");
        return new PhoneCall(tilCallId, conferenceId, no, cn, nm, origin);
    }    

    // Copy constructor.
    public PhoneCall(PhoneCall copyMe) {
        // Copy in the field values
        this.tilCallId = copyMe.tilCallId;
        this.conferenceId = copyMe.conferenceId;
        this.notificationBits = copyMe.notificationBits;
        this.phoneNumber  = copyMe.phoneNumber;
        this.cnapName     = copyMe.cnapName;
        this.contactName  = copyMe.contactName;
        this.callState    = copyMe.callState;
        this.counterStamp = copyMe.counterStamp;
        this.origin       = copyMe.origin;
        this.ignored      = copyMe.ignored;
}

    /**
     * Hash and equality use only tilCallId, so two calls with the same id but different numbers,
     * states or stamps count as equal. This matches PhoneCallList, which is keyed by the same id.
     */
    public int hashCode() {
        return tilCallId;
    }
    
    public boolean equals(Object o) 
    {
        if (o == null)
            return false;
        if (!(o instanceof PhoneCall))
            return false;
        PhoneCall cpc = (PhoneCall) o;
        if (cpc.tilCallId != tilCallId)
            return false;
        return true;
    }
    
    @Override
    public String toString() {
        return toJSONString();  
    }
    
    /**
     * Hand-built JSON uses the same keys as toJSON, but "ignored" is written as the string "true"
     * or "false", not a boolean. A null callState or origin throws NullPointerException here,
     * which the JSONException handler does not catch.
     */
    public String toJSONString() {  
        String jString = null;
        try {
            jString = new JSONStringer().object()
                .key("id").value(tilCallId)
                .key("conferenceId").value(conferenceId)
                .key("cnapName").value(cnapName)
                .key("contactName").value(contactName)
                .key("number").value(phoneNumber)
                .key("callState").value(callState.toString())
                .key("counter").value(counterStamp)
                .key("origin").value(origin.toString())
                .key("ignored").value("" + ignored)
            .endObject().toString();
        }
        catch(JSONException jex) {
            // Any JSONException produces an empty object rather than a partial one.
            jString = "{}";
        }
        return jString;
    }
    
    /**
     * Unlike toJSONString, a failure here is swallowed and leaves whatever keys were already put.
     */
    public JSONObject toJSON() {   
        JSONObject json = new JSONObject();
        try {
            json.put("id", tilCallId);
            json.put("conferenceId", conferenceId);
            json.put("cnapName", cnapName);
            json.put("contactName", contactName);
            json.put("number", phoneNumber);
            json.put("callState", callState.toString());
            json.put("counter", counterStamp);
            json.put("origin", origin.toString());
            json.put("ignored", ignored);        
        }
        catch(JSONException jex) {
        }
        return json;
    }
    
    /**
     * Rebuilds a call from the JSON produced by toJSON. Missing "id" or "conferenceId" becomes 0.
     * A missing "counter" takes a fresh stamp from TelephonyServer instead of reusing one.
     */
    static public PhoneCall fromJSON(JSONObject jsonObject) {
        if (jsonObject == null)
            return null;

        int id = jsonObject.optInt("id", 0);
        int confId = jsonObject.optInt("conferenceId", 0);
        // optString returns an empty string, not null, for a missing key, so the "undefined"
        // substitutions below only apply if a value maps to null.
        String cnapName = jsonObject.optString("cnapName");
        String contactsName = jsonObject.optString("contactName");
        String number = jsonObject.optString("number");
        String callStateString = jsonObject.optString("callState");
        int counter = jsonObject.optInt("counter", -1);
        String originStateString = jsonObject.optString("origin");
        boolean ignored = jsonObject.optBoolean("ignored", false);

        if (cnapName == null)
            cnapName = "undefined";

        if (contactsName == null)
            contactsName = "undefined";

        if (number == null)
            number = "undefined";

        PhoneCall newcall = null;

        // -1 is the marker for "no counter in the JSON". A real stored stamp of -1 would therefore
        // be replaced by a new one.
        if (counter != -1) {
            newcall = new PhoneCall(id, confId, number, cnapName, contactsName, counter);
        } else {
            newcall = new PhoneCall(id, confId, number, cnapName, contactsName);
        }
        
        CallStates cstate = null;
        OriginState ostate = null;
        
        // An unknown or empty state name makes valueOf throw, which leaves the constructor
        // defaults: disconnected and unknown.
        try { cstate = CallStates.valueOf(callStateString); }
        catch (Exception jex) { }
        
        try { ostate = OriginState.valueOf(originStateString); }
        catch (Exception jex) { }
        
        if (cstate != null)
            newcall.setCallState(cstate);
        
        if (ostate != null)
            newcall.setOrigin(ostate);
        
        // Accepts a boolean or the strings "true" and "false", so output from either serializer
        // round-trips.
        newcall.ignored = ignored;
        return newcall;
    }

   /***************
    * Fields
    ***************/
    private final int tilCallId;

    private int conferenceId;

    private String phoneNumber;

    private String cnapName;
    
    private String contactName;
    
    private OriginState origin;

    private CallStates callState;
    
    private boolean ignored;
    
    // Counter stamp, used to determine the age of a PhoneCall within a PhoneCallList 
    private int counterStamp;   
    
    /**
     * Names are used directly as serialized strings via toString and valueOf, so renaming a
     * constant breaks JSON round-trips.
     */
    public static enum CallStates { dialing, incoming, active, hold, conference_active, conference_hold, pending_disconnect, disconnected };
    public static enum OriginState { dialing, incoming, unknown };

    /**
     * One bit each so several can be set at once through setNotificationBit.
     */
    public static final int NOTIFICATION_INCOMING     = 0x00000001;
    public static final int NOTIFICATION_DIALING      = 0x00000002;
    public static final int NOTIFICATION_ACTIVE       = 0x00000004;
    public static final int NOTIFICATION_DISCONNECTED = 0x00000008;

    private int notificationBits;

    /*
     * Comparison class to sort PhoneCalls by their counter stamp (lowest stamp first).
     */
    public static class CompareByStamp implements Comparator<PhoneCall> {
        public int compare(PhoneCall p1, PhoneCall p2) throws IllegalArgumentException {
            if (p1 == null || p2 == null) {
                throw new IllegalArgumentException("Null object passed in");
            }
            // Subtraction can overflow when the stamps are far apart, e.g. Integer.MIN_VALUE minus
            // 1 wraps to a large positive value and gives the wrong order.
            return (p1.getCounterStamp() - p2.getCounterStamp());
        }
    }

    /**
     * tilCallId is the TIL specific identifier for this call.
     * phoneNumber identifies the call origin.
     * contactName is the name of caller, if found in contacts.
     * cnapName is the name of caller, as reported by network.
     * 
     */
    private PhoneCall( int tilCallId, String phoneNumber, String cnapName, String contactsName) {
        this.tilCallId      = tilCallId;
        this.conferenceId   = 0;
        this.phoneNumber    = phoneNumber; 
        this.cnapName       = cnapName;
        this.contactName    = contactsName;
        this.callState      = CallStates.disconnected;  // Defaults to disconnected. 
        this.notificationBits = 0;
        this.origin         = OriginState.unknown;
        this.ignored        = false;
        // Every non-JSON constructor takes a new stamp, so newer calls sort after older ones under
        // CompareByStamp.
        this.counterStamp   = TelephonyServer.stampCallWithCounter();
    }
    
    /**
     * tilCallId is the TIL specific identifier for this call.
     * phoneNumber identifies the call origin.
     * contactName is the name of caller, if found in contacts.
     * cnapName is the name of caller, as reported by network.
     * origState is the state at which this call was detected
     */
    private PhoneCall( int tilCallId, String phoneNumber, String cnapName, String contactsName, OriginState origState) {
        this.tilCallId      = tilCallId;
        this.conferenceId   = 0;
        this.phoneNumber    = phoneNumber; 
        this.cnapName       = cnapName;
        this.contactName    = contactsName;
        this.callState      = CallStates.disconnected;  // Defaults to disconnected. 
        this.notificationBits = 0;
        this.counterStamp   = TelephonyServer.stampCallWithCounter();
        this.ignored        = false;
        this.origin         = origState;
    }
   
    /**
     * tilCallId is the TIL specific identifier for this call.
     * conferenceId is the conference call ID for this call.
     * phoneNumber identifies the call origin.
     * contactName is the name of caller, if found in contacts.
     * cnapName is the name of caller, as reported by network.
     * 
     */
    private PhoneCall( int tilCallId, int conferenceId, String phoneNumber, String cnapName, String contactsName) {
        this.tilCallId    = tilCallId;
        this.conferenceId = conferenceId;       
        this.phoneNumber  = phoneNumber; 
        this.cnapName     = cnapName;
        this.contactName  = contactsName;
        this.callState    = CallStates.disconnected;  // Defaults to disconnected.
        this.notificationBits = 0;
        this.counterStamp = TelephonyServer.stampCallWithCounter();
        this.ignored      = false;
        this.origin       = OriginState.unknown;
    }

    /**
     * tilCallId is the TIL specific identifier for this call.
     * conferenceId is the conference call ID for this call.
     * phoneNumber identifies the call origin.
     * contactName is the name of caller, if found in contacts.
     * cnapName is the name of caller, as reported by network.
     * origState is the state at which this call was detected
     * 
     */
    private PhoneCall( int tilCallId, int conferenceId, String phoneNumber, String cnapName, String contactsName, OriginState origState) {
        this.tilCallId    = tilCallId;
        this.conferenceId = conferenceId;       
        this.phoneNumber  = phoneNumber; 
        this.cnapName     = cnapName;
        this.contactName  = contactsName;
        this.callState    = CallStates.disconnected;  // Defaults to disconnected.
        this.notificationBits = 0;
        this.counterStamp = TelephonyServer.stampCallWithCounter();
        this.ignored      = false;
        this.origin       = origState;
    }
     
    
    /**
     * Constructors used only for re-constitution of PhoneCalls from JSON objects 
     */
    private PhoneCall( int tilCallId, int conferenceId, String phoneNumber, String cnapName, String contactsName, int counterStamp) {
        this.tilCallId    = tilCallId;
        this.conferenceId = conferenceId;       
        this.phoneNumber  = phoneNumber; 
        this.cnapName     = cnapName;
        this.contactName  = contactsName;
        this.callState    = CallStates.disconnected;  // Defaults to disconnected.
        this.notificationBits = 0;
        // Keeps the serialized stamp so a rebuilt call keeps its age relative to the others in a
        // list.
        this.counterStamp = counterStamp;
        this.ignored      = false;
        this.origin       = OriginState.unknown;
    }

    private PhoneCall( int tilCallId, int conferenceId, String phoneNumber, String cnapName, String contactsName, int counterStamp, OriginState origState) {
        this.tilCallId    = tilCallId;
        this.conferenceId = conferenceId;       
        this.phoneNumber  = phoneNumber; 
        this.cnapName     = cnapName;
        this.contactName  = contactsName;
        this.callState    = CallStates.disconnected;  // Defaults to disconnected.
        this.notificationBits = 0;
        this.counterStamp = counterStamp;
        this.ignored      = false;
        this.origin       = origState;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getCnapName() {
        return cnapName;
    }

    public void setCnapName(String cnapName) {
        this.cnapName = cnapName;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public CallStates getCallState() {
        return callState;
    }

    /**
     * Sets the new call state and returns the prior state
     * @param newCallState
     * @return old call state
     */
    public CallStates setCallState(CallStates newCallState) {
        CallStates r = callState;
        callState = newCallState;
        return r;
    }

    public OriginState getOrigin() {
        return origin;
    }

    public void setOrigin(OriginState origin) {
        this.origin = origin;
    }

    // True if the call is active, both if part of a conference call or not
    public boolean isStrictlyActive() {
        return (callState==CallStates.active) || (callState==CallStates.conference_active);
    }
    
    //  If a call is active or it is pending (either incoming or outgoing, 
    //  meaning ringing or connecting phases) then it is in progress.
    public boolean isActiveOrPending() {   
        return (callState==CallStates.active) || (callState==CallStates.conference_active) ||
                (callState==CallStates.incoming) || (callState==CallStates.dialing);
    }

    
    public boolean isPending() {   
        return (callState==CallStates.incoming) || (callState==CallStates.dialing);
    }
    
    // NOTE: No setTilCallId(int) because this is RO for the life of the PhoneCall
    public int getTilCallId() {
        return tilCallId;
    }

    public int getConferenceId() {
        return conferenceId;
    }

    public void setConferenceId(int conferenceId) {
        this.conferenceId = conferenceId;
    }

    /**
     * ORs bits in; other set bits are left alone.
     */
    public void setNotificationBit(int bitmask) {
        notificationBits |= bitmask;
    }
    
    public int getNotificationBits() {
        return notificationBits;
    }

    public void clearNotificationBits() {
        notificationBits = 0;
    }

    public void clearNotificationBit(int bitmask) {
       notificationBits &= ~bitmask;
    }
    
    public int getCounterStamp() {
        return counterStamp;
    }

    public boolean isIgnored() {
        return ignored;
    }

    public void setIgnored(boolean value) {
        this.ignored = value;
    }
}
