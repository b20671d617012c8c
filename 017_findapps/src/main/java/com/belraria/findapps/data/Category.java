/*
 * A Tag subtype with no extra state; its only constructor forwards all eight fields unchanged to
 * Tag's full constructor.
 */
package com.belraria.findapps.data;

import java.util.Calendar;

public class Category extends Tag {

    private static final long serialVersionUID = 1L;

    public Category(String id, String name, Boolean isPalmTag,
            Calendar creationtime, String creator, String locale,
            Long appCount, String carrierName) {
        super(id, name, isPalmTag, creationtime, creator, locale,
                appCount, carrierName);
    }
}
