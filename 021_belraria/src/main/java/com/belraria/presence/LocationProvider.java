/*
 * Gets and sets my Location, without naming any account when setting it.
 */
package com.belraria.presence;

import com.belraria.pim.Location;

public interface LocationProvider {
	public Location getMyLocation();
	public void setMyLocation(Location location);
}
