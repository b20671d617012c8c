package com.belraria.pim;

import java.util.List;

/**
 * A LinkedIn connection. The parser queues the contact points it reads; the sync engine replaces
 * the stored ones with them.
 */
public class LinkedInContact extends RemoteContact {

    private static final long serialVersionUID = 1L;

    public static final String CONTACT_LINKEDIN = "linkedin";

    private String picSquareUrl;
    /**
     * Transient: the queue is not stored or serialized and is null until the parser sets it.
     */
    private transient List<ContactPoint> queuedContactPoints;

    public LinkedInContact() {
        super(CONTACT_LINKEDIN);
    }

    public String getPicSquareUrl() {
        return picSquareUrl;
    }

    public void setPicSquareUrl(String picSquareUrl) {
        this.picSquareUrl = picSquareUrl;
    }

    /**
     * Returns the held list itself, which may be null.
     */
    public List<ContactPoint> getQueuedContactPoints() {
        return queuedContactPoints;
    }

    public void setQueuedContactPoints(List<ContactPoint> queuedContactPoints) {
        this.queuedContactPoints = queuedContactPoints;
    }
}
