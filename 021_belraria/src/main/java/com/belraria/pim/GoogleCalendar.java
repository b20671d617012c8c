package com.belraria.pim;

/**
 * A Google calendar: uid is its event feed URL; syncIndex and firstSync track the paging of the
 * feed during a sync.
 */
public class GoogleCalendar extends Calendar {

    private static final long serialVersionUID = 1L;

    public static final String SYNC_SOURCE = "Google";

    public String uid;
    /**
     * Paging starts at 1, the first index of the feed.
     */
    public int syncIndex = 1;
    /**
     * True for a new calendar.
     */
    public boolean firstSync = true;

    public GoogleCalendar() {
        syncSource = SYNC_SOURCE;
    }

    @Override
    public Class<? extends CalendarEvent> getCalendarEventClass() {
        return GoogleEvent.class;
    }
}
