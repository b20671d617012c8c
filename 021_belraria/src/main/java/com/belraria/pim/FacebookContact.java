package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecordException;

/**
 * A Facebook friend. The picture URLs are stored; setting a new one keeps the old one (for this
 * sync only) so the sync engine can tell whether the picture must be fetched again.
 */
public class FacebookContact extends RemoteContact {

    private static final long serialVersionUID = 1L;

    public static final String CONTACT_FACEBOOK = "facebook";

    private String picSquareUrl;
    private String picBigUrl;
    private String status;
    /**
     * transient, so these are not serialized; they hold a value only after a setter ran on this
     * instance.
     */
    private transient String prevPicSquareUrl;
    private transient String prevPicBigUrl;

    public FacebookContact() {
        super(CONTACT_FACEBOOK);
    }

    public String getPicSquareUrl() {
        return picSquareUrl;
    }

    public void setPicSquareUrl(String url) {
        // Each set keeps the URL it replaces, even an equal one. Two sets in a row lose the first
        // old URL.
        prevPicSquareUrl = picSquareUrl;
        picSquareUrl = url;
    }

    public String getPicBigUrl() {
        return picBigUrl;
    }

    public void setPicBigUrl(String url) {
        prevPicBigUrl = picBigUrl;
        picBigUrl = url;
    }

    public String getPrevPicSquareUrl() {
        return prevPicSquareUrl;
    }

    public String getPrevPicBigUrl() {
        return prevPicBigUrl;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** The id of the contact's person, or -1 when it has none. */
    public long getPersonId() throws ActiveRecordException {
        Person p = getPerson();
        // -1, not 0, stands for no person.
        return p == null ? -1L : p.getId();
    }
}
