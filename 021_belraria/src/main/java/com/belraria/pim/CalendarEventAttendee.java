package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.Association;

/**
 * A person invited to an event; status is "accepted", "tentative", "declined" or unset, and
 * organizer marks the one who organises it.
 */
public class CalendarEventAttendee extends ActiveRecordBase {

    private static final long serialVersionUID = 1L;

    public String name;
    public String email;
    public String status;
    /**
     * True for the event's organizer; CalendarEvent.setOrganizer sets it.
     */
    public boolean organizer;

    public Association.One<CalendarEvent> event = belongsTo(CalendarEvent.class);

    public CalendarEventAttendee() {
    }

    /**
     * status stays unset and organizer false.
     */
    public CalendarEventAttendee(String name, String email) {
        this.name = name;
        this.email = email;
    }
}
