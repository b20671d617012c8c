package com.belraria.messaging.data;

/**
 * Status codes: negative values are pre-send states, 0 means in progress and 100 means completed.
 */
public final class MessageServiceStatus {
	/**
	 * @brief status constant used to indicate that the message has not been initialized. 
	 */
	public final static int NOT_INITIALIZED   = -3;
	
	/**
	 * @brief status constant used to indicate that the messageID could not be found
	 */
	public final static int NOT_FOUND         = -2;
	

	/**
	 * @brief status constant used to indicate that message is queued
	 */
	public final static int QUEUED            = -1;
	
	/**
	 * @brief status constant used to indicate that a message is in progress
	 */
	public final static int IN_PROGRESS        = 0;
	
	/**
	 * @brief status constant used to indicate a message has been completed
	 */
	public final static int COMPLETED        = 100;

	
	/**
	 * Ignores status and always returns the same placeholder text.
	 */
	public static String getName(int status) {
		return "--not implemented--";
	}
	
	
}
