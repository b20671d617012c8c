package com.belraria.pim;

import com.belraria.accounts.Account;
import com.belraria.accounts.ActiveRecordFolder;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Relationship;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A calendar of an account, kept as one of the account's folders. syncSource names where its
 * events come from ("Local", "EAS", "Google", ...); each kind of calendar makes its own kind of
 * event (getCalendarEventClass). excludeFromAll keeps it out of the "all calendars" view.
 */
public class Calendar extends ActiveRecordFolder {

    private static final long serialVersionUID = 1L;

    public String syncSource;
    public boolean isReadOnly;
    public String color;
    public boolean excludeFromAll;
    public String externalId;

    /**
     * Deleting the calendar also deletes its events.
     */
    public Association.Many<CalendarEvent> events = hasMany(CalendarEvent.class, Relationship.Option.DEPENDENT_DELETE);

    public Calendar() {
    }

    public Calendar(String name) {
        this();
        this.name = name;
    }

    public Calendar(ResultSet rs) throws SQLException {
        super(rs);
        // This class's columns are read after the folder's own.
        syncSource = rs.getString("syncSource");
        isReadOnly = rs.getBoolean("isReadOnly");
        color = rs.getString("color");
        excludeFromAll = rs.getBoolean("excludeFromAll");
        externalId = rs.getString("externalId");
    }

    public Account getAccount() throws ActiveRecordException {
        return account.get();
    }

    /** The class of the events this calendar holds. */
    public Class<? extends CalendarEvent> getCalendarEventClass() {
        // Subclasses override this so the events they make are of their own class.
        return CalendarEvent.class;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    /** True while the calendar's account is being removed; its events can no longer change. */
    public boolean isBeingRemoved() throws ActiveRecordException {
        Account acct = account.get();
        // A calendar with no account is not being removed.
        return acct != null && acct.isBeingRemoved();
    }

    /**
     * Deletes the calendar with its events. With isSync the deletions are marked as sync changes,
     * so they are not reported back to the sync source as local changes.
     */
    public void deleteWithSyncInfo(Boolean isSync) throws ActiveRecordException {
        // A null isSync counts as false.
        boolean sync = isSync != null && isSync.booleanValue();
        Batch b = new Batch();
        // Each event is deleted explicitly so it carries the sync flag. Events enter the batch
        // before the calendar, and all of them run in one execute.
        for (CalendarEvent e : events.getAll()) {
            e.setSyncChange(sync);
            e.delete(b);
        }
        setSyncChange(sync);
        delete(b);
        b.execute();
    }
}
