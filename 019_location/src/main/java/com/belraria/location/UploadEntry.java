/*
 * Cache entry type that adds no state or behavior of its own, passing cell, Wi-Fi and an optional
 * fix to CellWifiLocationInfo.
 */
package com.belraria.location;

	public class UploadEntry extends CellWifiLocationInfo
    {
    	
		public UploadEntry(CellStationID.CellList cellinf, LocationService.WifiInfo wifiinfo) {
			super(cellinf, wifiinfo);
		}

    	public UploadEntry(CellStationID.CellList cellinf, LocationService.WifiInfo wifiinfo, LBSLocation location) {
			super(cellinf, wifiinfo, location);
		}

		public UploadEntry() {
		}
    }
