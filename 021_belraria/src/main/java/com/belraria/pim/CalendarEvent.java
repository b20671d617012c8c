package com.belraria.pim;

import com.belraria.accounts.Account;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Annotation;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Relationship;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * An event of a calendar. Times are milliseconds; timeZoneId is the zone the event was made in.
 * A recurring event has an rrule (RFC 2445 lines, EXDATE lines for removed occurrences) and
 * endValidity, the end of its last occurrence (Long.MAX_VALUE: forever). An exception to one
 * occurrence is a child event whose parent is the series and whose originalTimestamp is the
 * start of the occurrence it replaces.
 */
public class CalendarEvent extends ActiveRecordBase implements Annotation.Backup {

    private static final long serialVersionUID = 1L;

    public static final Relationship<Calendar> calendarRelationship = Relationship.belongsTo(Calendar.class);
    /**
     * parent links an exception to its series.
     */
    public static final Relationship<CalendarEvent> parentEventRelationship = Relationship.belongsTo(CalendarEvent.class, "parent");

    public String subject;
    public String location;
    public String note;
    public String alarm;
    public long startTimestamp;
    public long endTimestamp;
    public long originalTimestamp;
    public long endValidity;
    public String rrule;
    public String timeZoneId;
    public boolean allDay;
    public String externalId;
    static Annotation._Sync _sync_backupID;
    private long backupID;

    public Association.One<Calendar> calendar = belongsTo(calendarRelationship);
    public Association.One<CalendarEvent> parent = belongsTo(parentEventRelationship);
    /**
     * Deleting a series also deletes its exceptions and attendees.
     */
    public Association.Many<CalendarEvent> children = hasMany(CalendarEvent.class, "parent", Relationship.Option.DEPENDENT_DELETE);
    public Association.Many<CalendarEventAttendee> attendees = hasMany(CalendarEventAttendee.class, Relationship.Option.DEPENDENT_DELETE);

    public CalendarEvent() {
        // as the account models do: a record made on this device gets its backup id when it is made
        backupID = System.nanoTime();
    }

    public boolean isRecurring() {
        // An empty rrule counts as not recurring.
        return rrule != null && rrule.length() > 0;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public long getBackupID() {
        return backupID;
    }

    public void setBackupID(long backupID) {
        this.backupID = backupID;
    }

    /** Set-up of a new event before its fields are filled in; kinds of event add their own. */
    public void initEvent() {
        // 0 lets beforeSave give a recurring event an unbounded end.
        endValidity = 0;
    }

    /** Bookkeeping of an edited event before it is saved; kinds of event add their own. */
    public void updateEvent() {
    }

    /**
     * A recurring event saved without an end of validity recurs forever; a single event is valid
     * until it ends.
     */
    @Override
    public void beforeSave() throws ActiveRecordException {
        if (isRecurring()) {
            // A negative value also becomes Long.MAX_VALUE.
            if (endValidity <= 0) {
                endValidity = Long.MAX_VALUE;
            }
        } else {
            // A single event's endValidity is always reset to its end, whatever was set.
            endValidity = endTimestamp;
        }
    }

    public long getCalendarId() {
        return calendar.getId();
    }

    public Account getAccount() throws ActiveRecordException {
        Calendar cal = calendar.get();
        // Null when the event has no calendar.
        return cal == null ? null : cal.account.get();
    }

    public List<CalendarEventAttendee> getAttendees() throws ActiveRecordException {
        return attendees.getAll();
    }

    /** Adds an attendee (saved with the event's association). */
    public void addAttendee(String name, String email) throws ActiveRecordException {
        attendees.push(new CalendarEventAttendee(name, email));
    }

    public void addAttendee(CalendarEventAttendee attendee, Batch b) throws ActiveRecordException {
        attendees.push(b, attendee);
    }

    /** Adds the organizer in the batch (after the old attendees were deleted in it). */
    public void setOrganizer(String name, String email, Batch b) throws ActiveRecordException {
        // Existing attendees are not checked for the same email. The old ones are expected to be
        // deleted in the same batch.
        CalendarEventAttendee organizer = new CalendarEventAttendee(name, email);
        organizer.organizer = true;
        attendees.push(b, organizer);
    }

    /** Makes the attendee with this email the organizer, adding it when missing. */
    public void setOrganizer(String name, String email) throws ActiveRecordException {
        for (CalendarEventAttendee a : attendees.getAll()) {
            // Matching ignores case. A null email never matches, so a new organizer attendee is
            // added.
            if (email != null && email.equalsIgnoreCase(a.email)) {
                // An attendee already marked organizer is not written again.
                if (!a.organizer) {
                    a.organizer = true;
                    a.update(new String[] { "organizer" });
                }
                return;
            }
        }
        CalendarEventAttendee organizer = new CalendarEventAttendee(name, email);
        organizer.organizer = true;
        attendees.push(organizer);
    }

    /** Deletes the event's attendees, the organizer among them, in the batch. */
    public void deleteOrganizerAndAttendees(Batch b) throws ActiveRecordException {
        for (CalendarEventAttendee a : attendees.getAll()) {
            a.delete(b);
        }
    }

    public DateTime getStartTimeInDefaultTimeZone() {
        return inDefaultZone(startTimestamp);
    }

    public DateTime getEndTimeInDefaultTimeZone() {
        return inDefaultZone(endTimestamp);
    }

    /**
     * A timed event is the same instant anywhere. An all-day event keeps its wall-clock time: the
     * day it has in its own zone is the day it has in the default zone.
     */
    private DateTime inDefaultZone(long timestamp) {
        DateTimeZone def = DateTimeZone.getDefault();
        // Timed events, and all-day events without a zone id, ignore timeZoneId.
        if (allDay && timeZoneId != null && timeZoneId.length() > 0) {
            try {
                DateTimeZone own = DateTimeZone.forID(timeZoneId);
                // An all-day event at 00:00 in Europe/Berlin shows as 00:00 of the same date in
                // the default zone, not as 23:00 of the day before in UTC.
                return new DateTime(timestamp, own).withZoneRetainFields(def);
            } catch (IllegalArgumentException e) {
                // an unknown zone id: the instant as it is
            }
        }
        return new DateTime(timestamp, def);
    }
}
