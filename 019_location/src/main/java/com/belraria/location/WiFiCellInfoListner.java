/*
 * Callback contract for listeners told when new cell and Wi-Fi collections arrive.
 */
package com.belraria.location;

public interface WiFiCellInfoListner
{
    public void updateCellWifiInfo();
}
