/*
 * Represents change notifications for table rows: each event holds a Type (deleted or changed), a
 * modification number and a row id. Row is the plain event, Join reads the inherited id as its
 * left id and keeps its own join id and right id, and Record adds nullable flags. clone(id,
 * modNum) copies an event and overwrites its id and modification number, and Record's overload
 * also replaces the flags. merge joins two lists ordered by modification number into one ordered
 * list, and getLastModNum reads the last number of such a list.
 */
package com.belraria.oasis.activerecord;

import java.util.ArrayList;
import java.util.List;

public abstract class SyncEvent
    implements Cloneable {
    /**
     * There are no setters in this class; these fields are filled by the constructors and by the
     * clone methods.
     */
    Type type;
    long modNum;
    long id;
    
    public static enum Type {
        DELETED,
        CHANGED,
    };
    
    public static class Row extends SyncEvent {
        
        public Row() {
        }
        
        public Row(Type type, long modNum, long id) {
            this.type = type;
            this.modNum = modNum;
            this.id = id;
        }
        
    }
    
    public static class Join extends Row {
        long joinId;
        long associateId;
        
        public Join() {
        }

        /**
         * The inherited id field gets parentId, so for Join(CHANGED, 5, 10, 3, 7) getId() is 10,
         * getLeftId() is 3 and getRightId() is 7.
         */
        public Join(Type type, long modNum, long id, long parentId, long associateId) {
            super(type, modNum, parentId);
            this.associateId = associateId;
            joinId = id;
        }
       
        /**
         * Returns the join row id, not the inherited id field, so SyncEvent.clone(id, modNum)
         * changes what getLeftId returns and leaves getId unchanged.
         */
        @Override
        public long getId() {
            return joinId;
        }
        
        public long getLeftId() {
            return id;
        }
        
        public long getRightId() {
            return associateId;
        }
        
    }
    
    public static class Record extends Row {
        Long flags;
        
        public Record() {
        }

        public Record(Type type, long modNum, long id, Long flags) {
            super(type, modNum, id);
            this.flags = flags;
        }
       
        /**
         * Uses the base clone to copy the event and set its id and modification number, then sets
         * the flags. A null flags value makes isSyncChange false on the copy.
         */
        SyncEvent.Record clone(long id, long modNum, Long flags) throws ActiveRecordException {
            
            Record evt = (Record)this.clone(id, modNum);
            evt.flags = flags;
            
            return evt;
        }

        public final Long getFlags() {
            return flags;
        }
        
        /**
         * Tests the bit with value 8: flags 12 gives true, flags 4 gives false, and null gives
         * false.
         */
        public final boolean isSyncChange() {
            return flags != null && (flags & 8L) != 0;
        }

        
    }
    
    /**
     * Object.clone makes a shallow field copy of the runtime subclass, so a Join or Record keeps
     * its extra fields. The class implements Cloneable, and any CloneNotSupportedException is
     * wrapped in ActiveRecordException.
     */
    SyncEvent clone(long id, long modNum) throws ActiveRecordException {
        
        SyncEvent evt;
        
        try {
            evt = (SyncEvent)this.clone();
        } catch (CloneNotSupportedException e) {
            throw new ActiveRecordException(e);
        }
        
        evt.id = id;
        evt.modNum = modNum;
        
        return evt;
    }

    /**
     * Swaps null for a new empty list, so callers of merge never get null. A non-null list is
     * returned as it is.
     */
    private static <T extends SyncEvent> List<T> nonNull(List<T> lst) {
        if (lst == null) {
            lst = new ArrayList<T>();
        }
        
        return lst;
    }

    /**
     * Expects both lists to be sorted by ascending modification number. When one list is null or
     * empty, the other list object is returned itself and is not copied. On equal numbers lst1
     * wins, so [1,4] and [2,4] merge as 1(lst1), 2(lst2), 4(lst1), 4(lst2).
     */
    static <T extends SyncEvent> List<T> merge(List<T> lst1, List<T> lst2) {
        if (lst1 == null || lst1.isEmpty()) {
            return nonNull(lst2);
        }
        if (lst2 == null || lst2.isEmpty()) {
            return nonNull(lst1);
        }
        
        final int len1 = lst1.size();
        final int len2 = lst2.size();
        List<T> result = new ArrayList<T>(len1 + len2);
        
        int i1 = 0;
        int i2 = 0;
        
        while (true) {
            if (i1 >= len1) {
                if (i2 >= len2) {
                    break;
                }
                result.add(lst2.get(i2++));
            } else {
                if (i2 >= len2) {
                    result.add(lst1.get(i1++));
                } else {
                    SyncEvent evt1 = lst1.get(i1);
                    SyncEvent evt2 = lst2.get(i2);
                    
                    if (evt1.modNum <= evt2.modNum) {
                        result.add(lst1.get(i1++));
                    } else {
                        result.add(lst2.get(i2++));
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Returns 0 for an empty list. Otherwise it trusts the ascending order, so the last element is
     * taken as the highest number.
     */
    public static long getLastModNum(List<? extends SyncEvent> events) {
        int len = events.size();
        if (len == 0) {
            return 0;
        }
        
        return events.get(len - 1).getModNum();
    }
    
    public long getModNum() {
        return modNum;
    }
    
    public long getId() {
        return id;
    }
    
    public Type getType() {
        return type;
    }
}
