/*
 * Batches database change notifications so that bursts go out about once a second. The static
 * methods record pending class refreshes, record changes and record deletions in one background
 * thread, starting it if none is running. The thread flushes everything, sleeps, and exits when
 * nothing new arrived during the sleep. All pending state and the watcher reference are guarded by
 * syncObject.
 */
package com.belraria.mail;

import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.Database;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Batches notifications of Class refresh and Record changed/deleted so that
 * pending notifications are sent at most once per second.
 */
public class DelayedNotification {
    
    /**
     * The sets and maps are read and written only while holding DelayedNotification.syncObject.
     */
    static class DelayedNotificationThread extends Thread {
        /**
         * A set, so three refreshes of the same class in one interval become one event.
         */
        HashSet<Class<? extends ActiveRecordBase>> pendingClassChanges =
            new HashSet<Class<? extends ActiveRecordBase>>();
        /**
         * Keyed by record id, so repeated changes to one id in an interval produce one event.
         */
        HashMap<Long,Class<? extends ActiveRecordBase>> pendingRecordChanges =
            new HashMap<Long,Class<? extends ActiveRecordBase>>();
        HashMap<Long,Class<? extends ActiveRecordBase>> pendingRecordDeletions =
            new HashMap<Long,Class<? extends ActiveRecordBase>>();
        
        public DelayedNotificationThread() {
        }
        
        @Override
        public void run() {
            // The first flush runs as soon as the thread starts, so the first event of a burst
            // goes out almost at once and later ones wait up to DELAY_MILLIS.
            while (true) {
                synchronized (DelayedNotification.syncObject) {
                    // Go ahead and schedule our notifications
                    for (Class<? extends ActiveRecordBase> cls : pendingClassChanges) {
                        Database.notifyClassRefreshEvent(cls);
                    }
                    pendingClassChanges.clear();
                    for (Long arID : pendingRecordChanges.keySet()) {
                        Database.notifyRecordChangedEvent(pendingRecordChanges.get(arID), arID);
                    }
                    pendingRecordChanges.clear();
                    for (Long arID : pendingRecordDeletions.keySet()) {
                        Database.notifyRecordDeletedEvent(pendingRecordDeletions.get(arID), arID);
                    }
                    pendingRecordDeletions.clear();
                }
                
                // Now sleep for a second
                try {
                    // An interrupt only cuts the sleep short; the loop goes on.
                    Thread.sleep(DelayedNotification.DELAY_MILLIS);
                } catch (InterruptedException e) {
                } 

                // Check if there's anything pending
                synchronized (DelayedNotification.syncObject) {
                    // The check and the reset of watcher share the lock with the notify methods,
                    // so a notification either lands in this thread's maps before it exits or
                    // starts a new thread.
                    if (pendingClassChanges.size() == 0 &&
                            pendingRecordChanges.size() == 0 &&
                            pendingRecordDeletions.size() == 0) {
                        
                        // Set global variable back to null so caller will recreate
                        DelayedNotification.watcher = null;
                        
                        // Nothing to do, so get out
                        return;
                    }
                }                
            }
        }
        
    }
    
    private static final int DELAY_MILLIS = 1000;
    private static Object syncObject = new Object();
    /**
     * Null when no thread is running; the notify methods start a thread when they find null.
     */
    private static DelayedNotificationThread watcher = null;
    
    static void notifyClassRefreshEvent(Class<? extends ActiveRecordBase> arClass) {
        synchronized(syncObject) {
            if (watcher != null) {
                watcher.pendingClassChanges.add(arClass);
            } else {
                watcher = new DelayedNotificationThread();
                watcher.setName("ImapDelayedNotification");
                watcher.pendingClassChanges.add(arClass);
                watcher.start();  
            }
        }
    }

    static void notifyRecordChanges(Class<? extends ActiveRecordBase> arClass, long arID) {
        synchronized(syncObject) {
            if (watcher != null) {
                // If the same id is pending under a different class, the earlier class's event is
                // sent at once so it is not lost.
                Class<? extends ActiveRecordBase> prev = watcher.pendingRecordChanges.put(arID,arClass);
                if (prev != null && prev != arClass) {
                    Database.notifyRecordChangedEvent(prev, arID);
                }
            } else {
                watcher = new DelayedNotificationThread();
                watcher.setName("DelayedNotification");
                watcher.pendingRecordChanges.put(arID,arClass);
                watcher.start();  
            }
        }
    }
    
    static void notifyRecordDeletion(Class<? extends ActiveRecordBase> arClass, long arID) {
        synchronized(syncObject) {
            if (watcher != null) {
                // A later deletion of the same id replaces the pending class without sending the
                // earlier one.
                watcher.pendingRecordDeletions.put(arID,arClass);
            } else {
                watcher = new DelayedNotificationThread();
                watcher.setName("DelayedNotification");
                watcher.pendingRecordDeletions.put(arID,arClass);
                watcher.start();  
            }
        }        
    }
}
