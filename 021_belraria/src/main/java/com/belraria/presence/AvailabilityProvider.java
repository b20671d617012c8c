/*
 * Reads my availability as an int and sets it for one account, with optional extra arguments.
 */
package com.belraria.presence;

import com.belraria.messaging.accounts.IMAccount;

public interface AvailabilityProvider {
	public int getMyAvailability();
	public void setMyAvailability(IMAccount imAccount, int availability, Object ... obj);
}
