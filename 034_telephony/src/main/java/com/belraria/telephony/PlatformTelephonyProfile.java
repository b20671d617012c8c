package com.belraria.telephony;

public final class PlatformTelephonyProfile
{
    public enum NetworkType {
        GSM, CDMA, Unknown
    }
    /**
     * Like the three-argument constructor, with no meid or imei.
     */
    public PlatformTelephonyProfile(NetworkType networkType) {
        this.networkType = networkType;
        this.meid = null;
        this.imei = null;
        this.errorTable = (networkType == NetworkType.CDMA) ? new NetworkErrorTableCDMA() : new NetworkErrorTableGSM();
        this.errorTable.initTable();
    }
    public PlatformTelephonyProfile(NetworkType networkType, String meid, String imei) {
        this.networkType = networkType;
        this.meid = meid;
        this.imei = imei;
        // Only CDMA gets the CDMA table; GSM and Unknown both get the GSM one.
        if (networkType == NetworkType.CDMA) {
            this.errorTable = new NetworkErrorTableCDMA();
        } else {
            this.errorTable = new NetworkErrorTableGSM();
        }
        if (this.errorTable != null) {
            this.errorTable.initTable();
        }
    }

     /**
      * String containing meid. Can be null.
      */
    public String getMeid() {
        return meid;
    }
     /**
      * String containing imei. Can be null.
      */
    public String getImei() {
        return imei;
    }
     /**
      * Network type -- GSM, CDMA or Unknown
      */
    public NetworkType getNetworkType() {
        return networkType;
    }
     /**
      * Returns the network error table for this network type
      */
    public NetworkErrorTable getErrorTable() {
        return errorTable;
    }
    
     final NetworkType networkType;
     final String meid;
     final String imei;
     final NetworkErrorTable errorTable;
}
