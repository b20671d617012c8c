package com.belraria.pim;

/**
 * A Facebook event; guid is Facebook's id of it.
 */
public class FacebookEvent extends CalendarEvent {

    private static final long serialVersionUID = 1L;

    public String guid;

    /**
     * guid stays null until it is assigned.
     */
    public FacebookEvent() {
    }
}
