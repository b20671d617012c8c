/*
 * A snapshot of network connectivity built from a JSON status object, with separate wifi and WAN
 * state and IP addresses. Two shared constants stand for an assumed-online state and an unknown
 * offline state. equals compares all five fields, so callers can tell whether connectivity really
 * changed.
 */
package com.belraria.mail;

import org.json.JSONObject;

public class ConnectionState {
    
    /**
     * FAKE reports internet and WAN as available. UNKNOWN reports everything as off. Neither has
     * IP addresses.
     */
    public static final ConnectionState FAKE = new ConnectionState(true);
    public static final ConnectionState UNKNOWN = new ConnectionState(false);
    
    private boolean isInternetConnectionAvailable;
    private boolean wifiEnabled;
    private boolean wanEnabled;
    private String wanIpAddress;
    private String wifiIpAddress;
    
    private ConnectionState(boolean fake) {
        if (fake) {
            this.isInternetConnectionAvailable = true;
            this.wanEnabled = true;
        } else {
            this.isInternetConnectionAvailable = false;
            this.wanEnabled = false;
        }
        this.wanIpAddress = null;
        
        this.wifiEnabled = false;
        this.wifiIpAddress = null;
    }
    
    public ConnectionState(JSONObject object) {
        // Each missing key or sub-object leaves its flag false.
        this.isInternetConnectionAvailable = object.optBoolean("isInternetConnectionAvailable", false);
        
        this.wifiEnabled = false;
        // Wifi is read before WAN because the WAN rules below depend on wifiEnabled.
        JSONObject wifi = object.optJSONObject("wifi");
        if (wifi != null) {
            String conn = wifi.optString("state");
            // Only the state "connected", in any case, counts as enabled.
            this.wifiEnabled = conn.equalsIgnoreCase("connected");
            this.wifiIpAddress = wifi.optString("ipAddress", null);
        }
        
        this.wanEnabled = false;
        JSONObject wan = object.optJSONObject("wan");
        if (wan != null) {
            String conn = wan.optString("state");
            this.wanEnabled = conn.equalsIgnoreCase("connected");
            this.wanIpAddress = wan.optString("ipAddress", null);
            
            // If we're on wan, check to see if we have wan service 
            String wanStatus = wan.optString("network");
            if (wanStatus != null) {
                // If the service is unusable, disable whole wan service
                if (wanStatus.equals("unusable")) {
                    this.wanEnabled = false;
                } 
                // If 1x service then disable, prefer wifi over 1x service
                else if (this.wifiEnabled && wanStatus.equals("1x")) {
                    this.wanEnabled = false;
                }
            }
        }
    }
    
    public boolean isInternetConnectionAvailable() {
        return isInternetConnectionAvailable;
    }
    
    public boolean isWifiEnabled() {
        return wifiEnabled;
    }
    
    public boolean isWanEnabled() {
        return wanEnabled;
    }
    
    public String getWanIpAddress() {
        return wanIpAddress;
    }
    
    public String getWifiIpAddress() {
        return wifiIpAddress;
    }
    
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[isInternetConnectionAvailable=").append(this.isInternetConnectionAvailable);
        buffer.append(",wifiEnabled=").append(this.wifiEnabled);
        buffer.append(",wifiIpAddress="+this.wifiIpAddress);
        buffer.append(",wanEnabled=").append(this.wanEnabled);
        buffer.append(",wanIpAddress="+this.wanIpAddress);
        buffer.append("]");
        return buffer.toString();
    }
    
    
    @Override
    public boolean equals(Object obj) {
        if(obj == null || ! (obj instanceof ConnectionState)) {
            return false;
        }
        
        ConnectionState other = (ConnectionState)obj;
        
        if (this.wifiEnabled != other.wifiEnabled) {
            return false;
        }
        
        if (this.wanEnabled != other.wanEnabled) {
            return false;
        }
        
        if (this.isInternetConnectionAvailable != other.isInternetConnectionAvailable) {
            return false;
        }
        
        boolean sameWifiIpAddress;
        if (this.wifiIpAddress == null) {
            sameWifiIpAddress = other.wifiIpAddress == null;
        } else {
            sameWifiIpAddress = (other.wifiIpAddress != null) && this.wifiIpAddress.equals(other.wifiIpAddress); 
        }
        if (!sameWifiIpAddress) {
            return false;
        }
        
        boolean sameWanIpAddress;
        if (this.wanIpAddress == null) {
            sameWanIpAddress = other.wanIpAddress == null;
        } else {
            sameWanIpAddress = (other.wanIpAddress != null) && this.wanIpAddress.equals(other.wanIpAddress); 
        }
        if (!sameWanIpAddress) {
            return false;
        }
        
        return true;
    }
}
