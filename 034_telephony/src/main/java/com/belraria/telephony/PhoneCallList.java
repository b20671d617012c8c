package com.belraria.telephony;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/*
 * A wrapper around a Hashtable of PhoneCalls keyed by TIL call id.
 */
public class PhoneCallList implements JSONString {

    private Hashtable<Integer, PhoneCall> callList;
    
    /* Notification Bits definitions */

    public static final int NOTIFICATION_INCOMING       = 0x00000001;
    public static final int NOTIFICATION_DIALING        = 0x00000002;
    public static final int NOTIFICATION_ACTIVE         = 0x00000004;
    public static final int NOTIFICATION_DISCONNECTED   = 0x00000008;
    public static final int NOTIFICATION_HOLD           = 0x00000010;
    public static final int NOTIFICATION_MACRO_CONF_ACTIVE  = 0x00000020;
    public static final int NOTIFICATION_MACRO_CONF_HOLD    = 0x00000040;
  
    // Notification bits for this list
    private int notificationBits;

    /**
     * Constructor that instantiates and initializes the backing object.
     */
    public PhoneCallList() {
        callList = new Hashtable<Integer, PhoneCall>();
        notificationBits = 0;
        // Starts at 1 so a new list reports isUpdated() as true until sync() is called.
        lastUpdate = 1;
    }
    
    /**
     * Clears the backing list.
     */
    public void clearAll() {      
        callList.clear();
    }

    /**
     * Return count of items in the list
     * @return extent or size of the list
     */
    public int size() {
        return callList.size();
    }
    
    /**
     * Returns true if the list contains a single call
     * @return single call
     */
    public boolean isSingleCall() {
        return callList.size() == 1;
    }
    
    /**
     * Return whether the list is empty or not
     * @return empty or not
     */
    public boolean isEmpty() {
        return callList.size() == 0;
    }
    
    /**
     * Removes the call from the list.
     * @param callId TIL-specific ID for the call
     * @return the removed call, or null if the call was not in the list.
     */
    public PhoneCall removeCall(int callId) {
        // Removing an id that is not present returns null and changes nothing.
        return callList.remove(new Integer(callId));
    }
   
    /**
     * Add a phone call to the list (if it previously did not contain it).
     * @param phoneCall
     * @return true if phone call was added, false if phone call was not added (because the list already contained the call
     */
    public boolean addCall(PhoneCall phoneCall) {
        if (phoneCall == null)
            return false;        
        Integer key = new Integer(phoneCall.getTilCallId());
        PhoneCall call = callList.get(new Integer(key));
        if (call != null)
            return false;        
        callList.put(key, phoneCall);
        return true;
    }
    
    /**
     * Get a call from the list, referenced by TIL call id.
     * @param callId
     * @return the call from the list, or null if list does not contain the call
     */
    public PhoneCall get(int callId) {
        return callList.get(new Integer(callId));
    }

    
    /**
     * Returns every call in the list (a copy, so callers may change the list while walking it).
     * @return the calls, empty if the list is empty
     */
    public PhoneCall[] getAllCalls() {
        return callList.values().toArray(new PhoneCall[0]);
    }

    
    /**
     * Returns the first element of the call list.
     * @return first item in the list or null if list is empty
     */
    public PhoneCall getSingle() {
        if (callList.size() == 0) return null;
        // Hashtable order is unspecified, so with several calls this is an arbitrary one, not the
        // oldest.
        return (PhoneCall) callList.values().toArray()[0];
    }
    
    
    /**
     * Returns next greater or equal call-stamped call.
     * 
     * @param stamp
     * @return "next" call in the list (up to caller to manage stamps going forward)
     */
    public PhoneCall getNextGTEStampedCall(int stamp) {
        if (size() == 0)
            return null;
        PhoneCall choice = null;
        int delta_min = Integer.MAX_VALUE;
        
        int callStamp;
        for (PhoneCall call: callList.values()) {
            callStamp = call.getCounterStamp();
            if (callStamp == stamp)
                return call;
            if (stamp > callStamp) {
                // Skip
            }
            else if (delta_min <= (callStamp - stamp)) {
                // Skip                
            }
            else {
                choice = call;
                delta_min = callStamp - stamp;
                // When we get to the end we will have the smallest positive stamp difference
            }
        }
        return choice;
    }
    
    @Override
    public String toString() {
        int size = callList.size();
        
        if (callList.size() == 0) {
            // Size is quoted as a string here, while toJSONString writes a number.
            return new String("{\"CallList\": { \"size\": \"" + size +"\" }}");
        }
        StringBuilder sb = new StringBuilder();        
        sb.append("{\"CallList\": { \"size\": \"" + size +"\", \"calls\": [");
        // Calls are appended with no separator between them, so the array text is not valid JSON
        // when there are two or more calls.
        for (PhoneCall call : callList.values()) {
            sb.append(call.toString());         
        }
        sb.append("] }}");
        return sb.toString();
    }
    
    public String toJSONString() {    
        JSONObject jo = new JSONObject();
        String jString = null;
        try {
            jo.put("size", callList.size());
            for(PhoneCall call : callList.values()) {
                // accumulate stores a single call as a bare object and two or more as an array, so
                // readers must handle both shapes for "calls".
                jo.accumulate("calls", call.toJSON());
            }
            jString = jo.toString();
        }
        catch(JSONException jex) {
            jString = "{}";
        }
        return jString;
    }

    public JSONObject toJSON() {
        JSONObject jo = new JSONObject();        
        try {
            jo.put("size", callList.size());
            for(PhoneCall call : callList.values()) {
                jo.accumulate("calls", call.toJSON());
            }
        }
        catch(JSONException jex) {
        }
        return jo;
    }
    
    /**
     * With several calls, the result depends on whichever call getSingle happens to return being
     * pending; otherwise only the conference flag decides.
     */
    public boolean isActiveOrPending() {
        if (size() == 0)
            return false;
        if (size() == 1)
            return getSingle().isActiveOrPending();
        if (getSingle().isPending())
            return true;
            
        // Must be a conference call.
        return isConferenceActive();
   }
   
   /**
    * Returns true if the list is marked as an active conference, if its single
    * call is a conference call with a non-zero conference ID, or if it holds
    * more than one call.
    * 
    * @return if the list represents a conference call or not 
     */
    public boolean isConference() {
        if (callList.size() == 0)
            return false;
        if (isConferenceActive) 
            return true;
        if (callList.size() == 1) {
            if (getSingle().getConferenceId() != 0) {
                if ((getSingle().getCallState() == PhoneCall.CallStates.conference_active) ||
                    (getSingle().getCallState() == PhoneCall.CallStates.conference_hold)) {
                    return true;
                }
            }
        }
        else if (callList.size() > 1) {
            return true;
        }
        return false;
    }
    
    /**********************************************************
     * Flag marking this list as an active conference call, 
     * independent of the states reported for the calls in it.
     ***********************************************************/
    private boolean isConferenceActive = false;
    public boolean isConferenceActive() { return isConferenceActive; }
    public boolean setConferenceActive() {
        boolean b = isConferenceActive;
        isConferenceActive = true;
        return b;
    }
    public boolean clearConferenceActive() {
        boolean b = isConferenceActive;
        isConferenceActive = false;
        return b;
    }

    
    /*
     * Returns true if every call in the list is in the given state (or the list is empty).
     */
    public boolean areAllConferenceCallsMarked(PhoneCall.CallStates state) {
        if (callList.size() == 0)
            return true;
        for (PhoneCall call : callList.values()) {
            if (call.getCallState() != state)
                return false;
        }
        return true;
    }

    public void setNotificationBit(int bitmask) {
        notificationBits |= bitmask;
    }
    
    public boolean isNotificationBitSet(int bitmask) {
        // Tests whether any of the given bits are set, not all of them.
        return (notificationBits & bitmask) > 0;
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
    
    /*
     *  Resets the update counter so the list reports itself as not updated.
     */
    public void sync() {
        lastUpdate = 0;
    }

    public void updated() {
        ++lastUpdate;
    }
    
    public boolean isUpdated() {
        return lastUpdate > 0;
    }
    
    private long lastUpdate;
}
