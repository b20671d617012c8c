package com.belraria.telephony;

import java.util.logging.Level;

/**
 * Caches one SIM book's properties and entries; reads and writes are refused until ready is set,
 * which happens here only when capacity is zero.
 */
public class Simbook {

    // Each phone can have one or more of these.  Describes the kind of SimBook we are talking about
    public static enum Type { adn, fdn, sdn }
    
    // simbook entry representation
    // The simbook uses the empty string ("") for unused entries
    public static class Entry { 
        String name   = ""; 
        String number = ""; 
        public Entry(String name, String number) { this.name = name; this.number = number; } 
    }
    
    // The return payload for the radio command to write a SIM book entry
    // Note: in the case where IDX_FIRST_OPEN_ENTRY is used to write to the first open entry, a successful write
    // carries in the 'entry' field the index of the entry that was written to.
    public static class WriteSimbookPayload { LowLevelReturnCode rc; int entry = 0; WriteSimbookPayload(LowLevelReturnCode errorcode, int entry) { rc = errorcode; this.entry = entry; } }

    // index value used to write to the first unused entry in a simbook
    public  static int IDX_FIRST_OPEN_ENTRY = -1;
    
    // instance fields
    protected Type    type                = null;          // the SIMBook type for this object
    /**
     * Stays 0 when the properties call fails, which leaves an empty entries array and a book that
     * is ready at once.
     */
    protected int     capacity            = 0;             // how many entries can it store?
    protected int     used                = 0;             // how many entries are used?
    protected int     maxLengthName       = 0;             // what's the max length for the name field?
    protected int     maxLengthNumber     = 0;             // what's the max length for the number field?
    /**
     * A null slot is treated as an empty entry by readEntry.
     */
    protected Entry[] entries             = null;          // a local store of simbook entry values
    boolean           ready               = false;
    
    // we make an async call to retrieve all entries for caching, we need to store the handle so we can cancel it
    // if the doneReading method is called
    LowLevelAsyncReturnCode asyncReadHandle = null;
    
    // Constructs a SimBook object, reads the simbook properties and all of its entries
    public Simbook(Type simBookType) {
        // type must be set before the properties and read calls below, since both take it.
        this.type = simBookType;
        LowLevelTILSimbook.SimbookProperties props = LowLevelTILSimbook.getSimbookProperties(type);
        if (props.status != LowLevelReturnCode.SUCCESS) {
            TelephonyServer.getLog().logMessage(Level.SEVERE, "Simbook() cons: can't get properties: "+ type.toString());
        }
        else {
            this.capacity               = props.capacity;
            this.used                   = props.used;
            this.maxLengthName          = props.maxLengthName;
            this.maxLengthNumber        = props.maxLengthNumber;
        }
        // Allocated even when capacity is 0, so entries is never null after construction.
        entries = new Entry[this.capacity];
        if (this.capacity > 0) {
            // Reads indexes 0 through capacity-1 inclusive; with capacity 250 that is 0..249.
            asyncReadHandle = LowLevelTILSimbook.readSimbookEntries(type, 0, this.capacity-1);
        } else {
            // With nothing to read, the book would otherwise never become ready through this
            // class.
            setReady(true);
        }
    }

    /**
     * Same bounds rule as readEntry: 0 <= idx <= capacity-1; returns false and stores nothing when
     * outside it.
     */
    protected boolean setEntry(int idx, Entry entry) {
        if (idx < 0 || idx > (capacity-1)) return false;
        entries[idx] = entry;
        return true;
    }
    
    // if you want to read an entry, this method first verifies the index (0 <= idx < capactiy), then
    // models what the server thinks is an empty entry (entries.name is "", entries.number is "")
    public Entry readEntry(int idx) {
        if (! isReady()) return null;
        if (idx < 0 || idx > (capacity-1)) return null;
        // Returns a fresh empty entry rather than storing one, so the slot stays null.
        if (entries[idx] == null) return new Entry("", "");
        return entries[idx];
    }
    
    // same as readEntry(int idx), but if the returnEmptyAsNull flag is true, and the entry is empty, return null
    public Entry readEntry(int idx, boolean returnEmptyAsNull) {
        // Returns null both for a not-ready book and a bad index, so callers cannot tell those
        // apart from an empty slot when returnEmptyAsNull is true.
        if (! isReady()) return null;
        if (idx < 0 || idx > (capacity-1)) return null;
        if (entries[idx] == null) {
            if (returnEmptyAsNull) return null;
            return new Entry("", "");
        }
        return entries[idx];
    }

    // attempt to write an entry to the simbook (updates the cached entry on success)
    // Note: this api can be called as a way to write an entry to the first open entry (by specifying
    // idx == Simbook.IDX_FIRST_OPEN_ENTRY as the first parameter)
    public WriteSimbookPayload writeEntry(int idx, Entry entry) {
        if (! isReady()) {
            return new WriteSimbookPayload(LowLevelReturnCode.NOT_READY_FAILURE, 0);
        }
        // validate the index and the entry's field lengths
        if ((idx < IDX_FIRST_OPEN_ENTRY || idx > (capacity-1)) || ! this.isEntryValid(entry)) {
            return new WriteSimbookPayload(LowLevelReturnCode.GENERAL_FAILURE, 0);
        }
        // Checked after index and length validation, so an sdn write with a bad entry reports
        // GENERAL_FAILURE, not AUTH_FAILURE.
        if (! isWriteAllowed()) return new WriteSimbookPayload(LowLevelReturnCode.AUTH_FAILURE, 0);
        WriteSimbookPayload rc = LowLevelTILSimbook.writeSimbookEntry(type, idx, entry.name, entry.number);
        if (rc.rc == LowLevelReturnCode.SUCCESS) {
            if (idx == IDX_FIRST_OPEN_ENTRY) {
                // The radio reports the slot it chose in rc.entry; the cache uses that index
                // directly.
                idx = rc.entry;
            }
            if (isEmpty(readEntry(idx))) used++;
            entries[idx] = entry;
        }
        return rc;
    }
    // writes to the first open entry
    public WriteSimbookPayload writeEntry(Entry entry) {
        // Checks the cached used count, so MEMORY_FULL is returned without contacting the radio.
        if (! isFull()) {
            return writeEntry(IDX_FIRST_OPEN_ENTRY, entry);
        }
        return new WriteSimbookPayload(LowLevelReturnCode.MEMORY_FULL, 0);
    }
    public LowLevelReturnCode deleteEntry(int idx) {
        // attempt to delete an entry (returns LowLevelReturnCode.SUCCESS on success)
        if (!isReady()) return LowLevelReturnCode.NOT_READY_FAILURE;
        // -1 is not accepted here; deletion needs a real index.
        if (idx < 0 || idx > (capacity-1)) return LowLevelReturnCode.GENERAL_FAILURE;
        if (! this.isWriteAllowed()) return LowLevelReturnCode.AUTH_FAILURE;
        LowLevelReturnCode rc = LowLevelTILSimbook.deleteSimbookEntry(type, idx);
        if (rc == LowLevelReturnCode.SUCCESS) {
            if (!isEmpty(readEntry(idx))) used--;
            entries[idx] = new Entry("", "");
        }
        return rc;
    }
    private static boolean isEmpty(Entry e) { return e.name.length() == 0 && e.number.length() == 0; }
    // the sdn book is read-only
    public  boolean isWriteAllowed() { if (type==Type.sdn) return false; return true; }
    /**
     * Full when used >= capacity, so a zero-capacity book is always full.
     */
    public boolean isFull() { if ((capacity - used) > 0) return false; return true; }
    public boolean isReady() { return ready; }
    protected void setReady(boolean ready) { this.ready = ready; }


    //==================================================================
    // The values cached into the instance fields during construction are used to validate entries
    public  boolean isEntryValid(Entry e) {
        // Lengths equal to the maximum pass; a null name or number would throw here.
        if ((e.name.length()>maxLengthName) || (e.number.length()>maxLengthNumber)) return false;
        return true;
    }
    //===================================================================


    //===================================================================
    // Each Simbook instance caches the capacity and maxLengthNumber and maxLengthName
    // values during construction; the getters return -1 while the simbook is not
    // yet ready.  After done with a simbook, the client can call doneReading()

    public int getCapacity() { if (!isReady()) return -1; return capacity; }
    /**
     * Each getter returns -1 until ready, so -1 cannot be told apart from a real value by callers.
     */
    public int getUsedEntryCount() { if (!isReady()) return -1; return used; }
    public int getMaxLengthForName() { if (!isReady()) return -1; return maxLengthName; }
    public int getMaxLengthForNumber() { if (!isReady()) return -1; return maxLengthNumber; }
    //====================================================================


    // cancel the pending read of all entries, if any
    public void doneReading(){
        // Clears the handle afterwards, so a second call sends no further cancel.
        if(asyncReadHandle != null) TelephonyServer.getIpcInstance().callCancel(asyncReadHandle.getReferenceHandle());
        asyncReadHandle = null;
    }
}
