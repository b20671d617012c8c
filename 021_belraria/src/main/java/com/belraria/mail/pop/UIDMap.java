/*
 * Caches the UIDs of messages already synced, each with a timestamp, so a sync can tell new
 * messages from known ones. isNewEmail treats an unknown UID, or one whose timestamp is after the
 * lookback start, as new. setEmailAccount must run first to set lookbackTime; until then it is 0,
 * so any UID with a positive timestamp counts as new.
 */
package com.belraria.mail.pop;

import com.belraria.mail.EmailAccount;

import java.util.HashMap;
import java.util.Map;

public class UIDMap {

    /**
     * Adds stop once the map holds more than this many entries; the <= check lets the map reach
     * 2001 entries.
     */
    private static final int MAX_SIZE_ALLOWED = 2000;

    // Structure to hold the UIDs of emails recently
    // sync'd. The map allows faster access to the
    // cached emails
    private Map<String, Long> uids = new HashMap<String, Long>();
    private EmailAccount account;
    private long lookbackTime;

    UIDMap() {
    }

    void setEmailAccount(EmailAccount acct) {
        this.account = acct;
        lookbackTime = PopTransport.getSyncLookbackDateInMillis(account);
    }

    /**
     * An existing UID keeps its first timestamp; a repeated add changes nothing.
     */
    void addUID(String uid, long timestamp) {
        if (!doesUIDExist(uid) && (uids.size() <= MAX_SIZE_ALLOWED)) {
            uids.put(uid, timestamp);
        }
    }

    void deleteUID(String uid) {
        uids.remove(uid);
    }

    boolean isNewEmail(String uid) {
        if (!doesUIDExist(uid)) {
            return true;
        }
        return (getEmailTimestamp(uid) > lookbackTime);
    }

    boolean doesUIDExist(String uid) {
        return uids.containsKey(uid);
    }

    long getEmailTimestamp(String uid) {
        // Only call after doesUIDExist returns true; otherwise get returns null and unboxing
        // throws.
        return uids.get(uid).longValue();
    }
}
