package com.belraria.pim;

/**
 * A calendar that another application keeps through the calendar service's CRUD API.
 */
public class CRUDCalendar extends Calendar {

    private static final long serialVersionUID = 1L;

    /**
     * Stored as syncSource to mark calendars kept through the CRUD API.
     */
    public static final String SYNC_SOURCE = "CRUD";

    public CRUDCalendar() {
        syncSource = SYNC_SOURCE;
    }

    public CRUDCalendar(String name) {
        super(name);
        syncSource = SYNC_SOURCE;
    }

    @Override
    public Class<? extends CalendarEvent> getCalendarEventClass() {
        // Events this calendar makes are CRUDCalendarEvent.
        return CRUDCalendarEvent.class;
    }
}
