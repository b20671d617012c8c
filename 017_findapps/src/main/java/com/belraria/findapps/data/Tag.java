/*
 * Holds a tag's id, name, creator, creation time, locale, app count, carrier name and the
 * isPalmTag flag as plain mutable state with no validation. Three constructors are offered: an
 * empty one, a full one that sets all eight fields, and a short one. Category reuses the full
 * constructor. Any field not supplied stays null.
 */
package com.belraria.findapps.data;

import java.io.Serializable;
import java.util.Calendar;

/**
 * An app tag. Represents an app qualifier.
 */
public class Tag implements Serializable {

    private static final long serialVersionUID = 2L;
    private String id;
    private String name;
    /**
     * Boxed Boolean, so getIsPalmTag can return null; unboxing that result in a condition would
     * throw NullPointerException.
     */
    private Boolean isPalmTag;
    private Calendar creationtime;
    private String creator;
    private String locale;
    /**
     * Boxed count that stays null when the tag is built with the empty or the short constructor.
     */
    private Long appCount;
    private String carrierName;

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Leaves every field null so that setters can fill them one by one.
     */
    public Tag() {

    }

    public Tag(String id, String name, Boolean isPalmTag,
            Calendar creationtime, String creator, String locale,
            Long appCount, String carrierName) {
        super();
        this.id = id;
        this.name = name;
        this.isPalmTag = isPalmTag;
        this.creationtime = creationtime;
        this.creator = creator;
        this.locale = locale;
        this.appCount = appCount;
        this.carrierName = carrierName;
    }


    /**
     * Constructor which does not have id, appCount, locale and carrierName fields.
     *
     * @param name tag name
     * @param isPalmTag
     * @param creationtime creation date
     * @param creator creator user id
     */
    public Tag(String name, Boolean isPalmTag, Calendar creationtime,
            String creator) {
        // Java inserts the implicit super() call here, so this constructor differs from the full
        // one only in the fields it sets.
        this.name = name;
        this.isPalmTag = isPalmTag;
        this.creationtime = creationtime;
        this.creator = creator;
    }

    public Calendar getCreationtime() {
        return creationtime;
    }

    public void setCreationtime(Calendar creationtime) {
        this.creationtime = creationtime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getAppCount() {
        return appCount;
    }
    public void setAppCount(Long appCount) {
        this.appCount = appCount;
    }

    public Boolean getIsPalmTag() {
        return isPalmTag;
    }

    public void setIsPalmTag(Boolean isPalmTag) {
        this.isPalmTag = isPalmTag;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getCarrierName() {
        return carrierName;
    }

    /**
     * Stores the value in carrierName, the same field the full constructor fills.
     */
    public void setCarrierName(String carrier) {
        this.carrierName = carrier;
    }

}
