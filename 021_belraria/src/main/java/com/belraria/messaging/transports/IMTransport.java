/*
 * Contract for an instant-messaging transport. On top of the login, custom-message and
 * availability services, it loads the buddy list, adds and deletes buddies, answers buddy
 * requests, sends messages and reacts to a closed device connection.
 */
package com.belraria.messaging.transports;

import com.belraria.messaging.data.IMGroup;
import com.belraria.messaging.data.RichMessage;
import com.belraria.presence.AvailabilityProvider;
import com.belraria.presence.CustomMessageProvider;
import com.belraria.service.login.LoginService;

public interface IMTransport extends LoginService, CustomMessageProvider, AvailabilityProvider {
	
	/**
	 * Status strings are compared with equals; updateAccountInfoOnSuccessfulLogout treats only
	 * STATUS_SUCCESS as a full logout.
	 */
	static final String STATUS_SUCCESS = "1";
	static final String STATUS_FAILED = "2";
	
	public static final int BUDDYADD_ACCEPT = 0;
	public static final int BUDDYADD_REJECT = 1;
	public static final int BUDDYADD_REJECT_WITHTEXT = 2;
	
	public void loadBuddyList();
	public String addBuddy(String buddyName, IMGroup imGroup);
	public String deleteBuddy(String buddyName, String serviceId);
	public void contactRequestComplete(String buddyName, IMGroup imGroup, int completionCode);
	public void sendMessage(RichMessage message);

	public void acceptOrRejectBuddy(RichMessage message, int acceptCode);
	public void deviceConnectionClosed(String connectionID);

}
