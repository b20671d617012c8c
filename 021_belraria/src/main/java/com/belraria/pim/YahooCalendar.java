package com.belraria.pim;

/**
 * A Yahoo CalDAV calendar: its collection path on the server and the server's change tag.
 */
public class YahooCalendar extends Calendar {

    private static final long serialVersionUID = 1L;

    public static final String SYNC_SOURCE = "Yahoo";

    public String webDavPath;
    public String ctag;

    public YahooCalendar() {
        // Every new instance is tagged as a Yahoo calendar.
        syncSource = SYNC_SOURCE;
    }

    @Override
    public Class<? extends CalendarEvent> getCalendarEventClass() {
        // Events of this calendar are created as YahooEvent.
        return YahooEvent.class;
    }
}
