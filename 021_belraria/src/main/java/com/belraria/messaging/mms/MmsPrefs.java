/*
 * A preferences record for MMS connection settings: an optional proxy, the MMSC URL, a flag for
 * using MMSC proxy settings, and user agent string and profile values. It adds bean-style getters
 * and setters to the PrefsRecord base and gives its JSON form as a string.
 */
package com.belraria.messaging.mms;

import com.belraria.oasis.activerecord.PrefsRecord;

import org.json.JSONString;

public class MmsPrefs extends PrefsRecord implements JSONString {
    private static final long serialVersionUID = 1L;
    /**
     * proxy and mmscUrl stay null and useMmscProxyPrefs stays false until their setters run;
     * uaString is set with setUaString and read back through getUaSring.
     */
    String proxy = null;
    String mmscUrl = null;
    boolean useMmscProxyPrefs = false;
    String uaString;
    String uaProf;
    
    public MmsPrefs() {
    }
    
    /** Bus replies carry the record as its JSON object. */
    public String toJSONString() {
        // JSONString lets org.json writers embed this text as raw JSON when the record is nested
        // in a larger object.
        return String.valueOf(toJSONObject());
    }
    
    public String getUaSring() {
        return uaString;
    }
    public void setUaString(String ua_String) {
        this.uaString = ua_String;
    }
    public String getUaProf() {
        return uaProf;
    }
    public void setUaProf(String uAProf) {
        this.uaProf = uAProf;
    }
    public void setUseMmscProxyPrefs(boolean useMmscProxyPrefs) {
        this.useMmscProxyPrefs = useMmscProxyPrefs;
    }
    public boolean getUseMmscProxyPrefs() {
        return useMmscProxyPrefs;
    }
    public void setProxy(String proxy) {
        this.proxy = proxy;
    }
    public String getProxy() {
        return proxy;
    }
    public void setMmscUrl(String mmscUrl) {
        this.mmscUrl = mmscUrl;
    }
    public String getMmscUrl() {
        return mmscUrl;
    }
}
