/*
 * Defines a read-only calendar named Facebook, tagged with the Facebook sync source, whose event
 * class is FacebookEvent.
 */
package com.belraria.pim;

/**
 * The read-only calendar of Facebook events.
 */
public class FacebookCalendar extends Calendar {

    private static final long serialVersionUID = 1L;

    public static final String SYNC_SOURCE = "Facebook";

    public FacebookCalendar() {
        super("Facebook");
        syncSource = SYNC_SOURCE;
        isReadOnly = true;
    }

    @Override
    public Class<? extends CalendarEvent> getCalendarEventClass() {
        return FacebookEvent.class;
    }
}
