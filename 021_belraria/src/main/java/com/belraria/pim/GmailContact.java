package com.belraria.pim;

/**
 * A Google contact: the feed links and ETags of the entry and its photo, and the fields only
 * Google keeps. Addresses are kept as text (FreeformLocation).
 */
public class GmailContact extends RemoteContact {

    private static final long serialVersionUID = 1L;

    public static final String CONTACT_GMAIL = "gmail";

    private String etag;
    private String photoEtag;
    private String photoLink;
    private String selfLink;
    private String editLink;
    private boolean photoInvalid;
    /** True for entries in no group (Google's "other contacts"), kept only for lookups. */
    private boolean lookupOnly;
    private String deptName;
    /**
     * A single text value, not a list of contacts.
     */
    private String children;

    public GmailContact() {
        // Registers the contact under the "gmail" kind with RemoteContact.
        super(CONTACT_GMAIL);
    }

    @Override
    public Class<? extends Location> getPreferredAddressFormat() {
        // Addresses of Google contacts are built as FreeformLocation.
        return FreeformLocation.class;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public String getPhotoEtag() {
        return photoEtag;
    }

    public void setPhotoEtag(String photoEtag) {
        this.photoEtag = photoEtag;
    }

    public String getPhotoLink() {
        return photoLink;
    }

    public void setPhotoLink(String photoLink) {
        this.photoLink = photoLink;
    }

    public String getSelfLink() {
        return selfLink;
    }

    public void setSelfLink(String selfLink) {
        this.selfLink = selfLink;
    }

    public void setEditLink(String editLink) {
        this.editLink = editLink;
    }

    public void setPhotoInvalid(boolean photoInvalid) {
        this.photoInvalid = photoInvalid;
    }

    public void setLookupOnly(boolean lookupOnly) {
        this.lookupOnly = lookupOnly;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public String getChildren() {
        return children;
    }

    public void setChildren(String children) {
        this.children = children;
    }

    /** The birthday as "yyyy-mm-dd" (what LocalDate(String) reads back), or null. */
    public String getBirthdayStr() {
        LocalDate d = getBirthday();
        // Empty values give null rather than an empty string.
        return d == null ? null : d.toString();
    }

    public String getAnniversaryStr() {
        // Same format and null rule as getBirthdayStr.
        LocalDate d = getAnniversary();
        return d == null ? null : d.toString();
    }
}
