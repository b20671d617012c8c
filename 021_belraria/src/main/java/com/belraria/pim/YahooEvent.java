package com.belraria.pim;

import java.util.UUID;

/**
 * An event of a Yahoo CalDAV calendar: the iCalendar properties the device does not edit are kept
 * as they came (otherIcal holds unknown lines, valarm the alarms) so they go back to the server
 * unchanged. sequence counts the edits made here.
 */
public class YahooEvent extends CalendarEvent {

    private static final long serialVersionUID = 1L;

    public String guid;
    public String etag;
    public String webDavPath;
    public String otherIcal;
    public String valarm;
    public long sequence;
    public String dtstamp;
    public String transp;
    public String classification;
    public String status;
    public String prodid;

    public YahooEvent() {
    }

    /** A new globally unique iCalendar UID. */
    public String createUID() {
        // A random UUID, so no registry is needed for uniqueness.
        return UUID.randomUUID().toString();
    }

    @Override
    public void initEvent() {
        super.initEvent();
        // A new event starts at 0, the iCalendar default SEQUENCE.
        sequence = 0;
    }

    @Override
    public void updateEvent() {
        super.updateEvent();
        // Each edit adds one, so an event edited twice here has sequence 2.
        sequence++;
    }
}
