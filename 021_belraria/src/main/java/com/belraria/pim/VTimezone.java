package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecordBase;

/**
 * The iCalendar VTIMEZONE text of a time zone id, sent along with events to iCalendar servers.
 */
public class VTimezone extends ActiveRecordBase {

    private static final long serialVersionUID = 1L;

    /**
     * Key used to look up the stored block.
     */
    public String tzId;
    /**
     * The whole VTIMEZONE text, kept as one string.
     */
    public String vtimezone;

    public VTimezone() {
    }

    public VTimezone(String tzId, String vtimezone) {
        this.tzId = tzId;
        this.vtimezone = vtimezone;
    }
}
