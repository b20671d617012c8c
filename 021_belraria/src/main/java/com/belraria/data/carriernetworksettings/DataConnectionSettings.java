package com.belraria.data.carriernetworksettings;

import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One data connection (APN) entry belonging to a CarrierNetworkSettings row through
 * networkSetting.
 */
public class DataConnectionSettings extends ActiveRecordBase {
    static final long serialVersionUID = 1L;

    protected int     apnid;

    protected int supportedService;

    protected int serviceDefault;

    protected String  regionName;

    /**
     * Public, unlike the other fields, so callers can change it directly and skip setProperty.
     */
    public String     apn;

    protected String  cshnUserName;

    protected String  cshnPassword;

    /**
     * Returns the apnid
     * @return int
     */
    public int getApnId() {
        return apnid;
    }

    /**
     * Returns the supportedService
     * @return int
     */
    public int getSupportedService() {
        return supportedService;
    }

    /**
     * Returns the serviceDefault
     * @return int
     */
    public int getServiceDefault() {
        return serviceDefault;
    }

    /**
     * Returns the regionName
     * @return String
     */
    public String getRegionName() {
        return regionName;
    }

    /**
     * Returns the apn
     * @return String
     */
    public String getApn() {
        return apn;
    }

    /**
     * Returns the cshnUserName
     * @return String
     */
    public String getCshnUserName() {
        return cshnUserName;
    }

    /**
     * Returns the cshnPassword
     * @return String
     */
    public String getCshnPassword() {
        return cshnPassword;
    }

    /**
     * Sets properties from a JSONObject.
     * @param obj A JSONObject containing the property name/value pairs
     */
    @SuppressWarnings("unchecked")
    public void setFromJSONObject(JSONObject obj) throws ActiveRecordException {
        // The org.json keys() iterator is raw, hence the unchecked cast.
        Iterator<String> iter = (Iterator<String>) obj.keys();
        while (iter.hasNext()) {
            String fieldName = iter.next().toString();
            try {
                Object value = obj.get(fieldName);
                setProperty(fieldName, value);
            } catch (JSONException ignoreErr) {
                continue;
            }
        }
    }

    public Association.One<CarrierNetworkSettings> networkSetting = belongsTo(CarrierNetworkSettings.class);
}
