package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.PrefsRecord;

/**
 * The contacts application's preferences: the sort order of the list and the default account for
 * new contacts. One stored ContactsPrefsRecord backs the shared instance.
 */
public class ContactsPrefs {

    /** The stored preference row. */
    public static class ContactsPrefsRecord extends PrefsRecord {
        private static final long serialVersionUID = 1L;

        /**
         * A new record sorts last-first and holds account 0 until an account is set.
         */
        public String appSortOrder = Person.SORT_LAST_FIRST;
        public long defaultAccountId = 0;
        /** True once the user chose the default account, so it is no longer set automatically. */
        public boolean userSetDefaultAccount = false;

        public ContactsPrefsRecord() {
        }
    }

    /**
     * Created lazily by getInstance; every access goes through synchronized methods.
     */
    private static ContactsPrefs instance;

    private ContactsPrefsRecord record;

    private ContactsPrefs(ContactsPrefsRecord record) {
        this.record = record;
    }

    public static synchronized ContactsPrefs getInstance() throws ActiveRecordException {
        if (instance == null) {
            // Only the first call loads the stored record; later calls reuse it, so a replaced
            // record is seen only after refreshContactPrefs.
            instance = new ContactsPrefs(PrefsRecord.get(ContactsPrefsRecord.class));
        }
        return instance;
    }

    /** Rereads the stored record, e.g. after a restore replaced it. */
    public synchronized void refreshContactPrefs() throws ActiveRecordException {
        record = PrefsRecord.get(ContactsPrefsRecord.class);
    }

    /**
     * Replaces the record held in memory without storing it.
     */
    public synchronized void setPrefsRecord(ContactsPrefsRecord record) {
        this.record = record;
    }

    public synchronized String getAppSortOrder() {
        return record.appSortOrder;
    }

    public synchronized void setAppSortOrder(String order) throws ActiveRecordException {
        record.appSortOrder = order;
        // Writes only the named column, so other fields held in memory are not written with it.
        record.update(new String[] { "appSortOrder" });
    }

    public synchronized long getDefaultAccountId() {
        return record.defaultAccountId;
    }

    /** Sets the default account unless the user already chose one. */
    public synchronized void setAutoDefaultAccountId(long accountId) throws ActiveRecordException {
        // Once the user has picked an account, automatic choices never override it.
        if (record.userSetDefaultAccount) {
            return;
        }
        record.defaultAccountId = accountId;
        record.update(new String[] { "defaultAccountId" });
    }

    public synchronized void setUserDefaultAccountId(long accountId) throws ActiveRecordException {
        record.defaultAccountId = accountId;
        // The flag is stored in the same update as the id, so every later setAutoDefaultAccountId
        // call returns without a change.
        record.userSetDefaultAccount = true;
        record.update(new String[] { "defaultAccountId", "userSetDefaultAccount" });
    }
}
