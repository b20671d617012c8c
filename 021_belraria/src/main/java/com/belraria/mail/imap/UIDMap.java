/*
 * Tracks the UIDs of the newest messages in a mailbox by sequence number, keeping only a tail list
 * that lines up with the end of a total count. Arrivals go through add then set, expunges through
 * remove, and a UID mismatch on removal clears the valid flag.
 */
package com.belraria.mail.imap;

import com.belraria.oasis.util.ServiceLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UIDMap {
    private static final ServiceLogger logger = ImapConfig.logger;

    static final int INVALID_UID = -1;
    
    private int count;
    private boolean mapValid = false;
    private ArrayList<Integer> uids = new ArrayList<Integer>();

    UIDMap(int count) {
        this.count = count;
    }

    /**
     * Appends rather than replaces, then sorts ascending so list order follows sequence order; the
     * map counts as valid only after this call.
     */
    void setInitialUIDMap(List<Integer> msgs_all) {
        uids.addAll(msgs_all);
        Collections.sort(uids);
        mapValid = true;
    }

    void invalidate() {
        mapValid = false;
    }
    
    boolean isValid() {
        return mapValid;
    }
    
    int cacheCount() {
        return uids.size();
    }
    
    /**
     * Returns total msg count in mailbox
     */
    int getCount() {
        return count;
    }

    /**
     * A new message gets an INVALID_UID placeholder at the tail until set supplies its real UID.
     */
    void add() {
        uids.add(INVALID_UID);
        count += 1;
    }

    void set(int seq, int uid) {
        // The list covers only the last uids.size() messages, so offset counts the older uncached
        // ones; with count 10, four cached and seq 8, offset is 6 and item is 1.
        int offset = count - uids.size();
        int item = seq - 1 - offset;
        if (item >= 0 && item < uids.size()) {
            System.out.println("@@@ set UID(" + seq + ") to " + uid);
            uids.set(item, uid);
        } else {
            logger.warning("UidMap: setting UID outside our map" + seq);
        }
    }

    int get(int seq) {
        int offset = count - uids.size();
        int item = seq - 1 - offset;
        if (item >= 0 && item < uids.size()) {
            return uids.get(item);
        } else {
            logger.warning("UidMap: asking for UID outside our map" + seq);
        }
        return INVALID_UID;
    }
    
    void remove(int seq, int uid) {
        int offset = count - uids.size();
        int item = seq - 1 - offset;
        // A negative item means the expunged message lies before the cached tail, so only the
        // count drops.
        if (item < 0) {
            if (logger.isFineLoggable) {
                logger.fine("UidMap: removing UID not in our map, seq=" + seq + " expected " + uid);
            }
            count -= 1;
        } else {
            if(item >= uids.size()) {
                logger.warning("UidMap: removing UID not in our map, seq=" + seq + " expected " + uid);
                
            } else {
                // update cache
                int ouruid = uids.get(item);
                if (ouruid != uid) {
                    logger.warning("Removing the wrong UID, seq=" + seq + " is " + ouruid + " expected " + uid);
                    mapValid = false;
                }
                uids.remove(item);
                count -= 1;
            }
        }
    }
}
