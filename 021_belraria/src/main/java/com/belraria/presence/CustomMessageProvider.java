/*
 * Reads my custom status message and sets it for one given IM account.
 */
package com.belraria.presence;

import com.belraria.messaging.accounts.IMAccount;

public interface CustomMessageProvider {
	public String getMyCustomMessage();
	public void setMyCustomMessage(IMAccount imAccount, String message);
}
