package com.belraria.pim;

/**
 * An event of a CRUDCalendar.
 */
public class CRUDCalendarEvent extends CalendarEvent {

    private static final long serialVersionUID = 1L;

    /**
     * Has no fields of its own; the class alone marks an event of a CRUDCalendar.
     */
    public CRUDCalendarEvent() {
    }
}
