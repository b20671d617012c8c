/*
 * Represents a remote contact of the "yahoo" kind that carries a guid. Before each save, if the
 * first, last and company names are all blank, the display text is taken from the first email
 * contact point, or else from the first contact point.
 */
package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;

import java.util.List;

import org.json.JSONObject;

public class YahooContact extends RemoteContact {

    private static final long serialVersionUID = 2L;
    public static final String CONTACT_YAHOO = "yahoo";

    private String guid;

    public YahooContact() {
        super(CONTACT_YAHOO);
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    private static boolean isBlank(String s) {
        // Whitespace-only strings count as blank.
        return s == null || s.trim().length() == 0;
    }

    @Override
    public void beforeSave() throws ActiveRecordException {
        super.beforeSave();

        // If we don't have a first name, last name or company name, show a contact point instead:
        // the first email address, otherwise the first contact point.
        if(isBlank(this.getFirstName()) && isBlank(this.getLastName()) && isBlank(this.getCompanyName())) {
            List<ContactPoint> cps = this.getContactPoints().getAll();

            // A null list leaves the display text unchanged.
            if(cps == null) {
                return;
            }

            boolean wasSet = false;

            for(ContactPoint cp : cps) {
                if(cp instanceof EmailAddress) {
                    this.setDisplayText(cp.getValue());
                    wasSet = true;
                    break;
                }
            }

            // An empty list also leaves the display text unchanged.
            if(!wasSet && 0 < cps.size()) {
                this.setDisplayText(cps.get(0).getValue());
            }
        }

    }

    @Override
    public void setFromJSONObject(JSONObject jsonObject) throws ActiveRecordException {
        if (jsonObject == null) {
            return;
        }

        // Unlike Person, no keys are removed before the reflective copy.
        ActiveRecord.setFromJSONObjectUsingReflection(this, jsonObject);
    }

}
