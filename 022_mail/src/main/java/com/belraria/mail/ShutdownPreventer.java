package com.belraria.mail;

import com.belraria.mail.exceptions.ShutdownPreventerException;
import com.belraria.mail.transports.NetworkActivityUser;

import org.joda.time.DateTime;

/**
 * Power and timer services used by mail code. All durations here are int or long milliseconds.
 */
public interface ShutdownPreventer {
	
	// Milliseconds in a minute
	public static final int ONE_MINUTE = 60 * 1000;
	
	// Milliseconds in a hour 
	public static final int ONE_HOUR = 60 * ShutdownPreventer.ONE_MINUTE;
	
	// Initial check interval 
	public static final int INITIAL_RETRY_TIME = ShutdownPreventer.ONE_MINUTE;
	
	// Max check interval 
	public static final int MAX_RETRY_TIME = ShutdownPreventer.ONE_HOUR;
	
	// Multiplier between 2 successive retries
	public static final double RETRY_MULTIPLIER = 1.5;
	
	/**
	 * Default activity life duration for a mail account. It ends the wakeup mode unless another
	 * progress is recorded within this time.
	 */
	public static final int DEFAULT_ACTIVITY_DURATION = 15 * ShutdownPreventer.ONE_MINUTE;
	
	/**
	 * Default interval for which we should try to complete one sync for each mailbox. 
	 */
	public static final int DEFAULT_SYNC_INTERVAL_MILLIS = 30 * ShutdownPreventer.ONE_MINUTE;
	
	/**
	 * How long we should wait for user UI interaction before resetting the synchronization schedule.
	 */
	public static final int IDLE_RESET_MILLIS = 10 * ShutdownPreventer.ONE_MINUTE;
	

	/**
	 * Denote a long running activity should start.
	 * The device cannot suspend when such activity is running.
	 * The validity of this action is bound to a duration that needs to be renewed.
	 * @param tag Tag used for logging purposes
	 * @param duration Duration of the validity of this action (in milliseconds). Start from this point.
	 * This field is aimed to commit to a more precise shutdown. If an activity has not reported
	 * another activity since this value, it should be ended for safety.
	 */
	public void powerActivityStart(String tag, int duration) throws ShutdownPreventerException;
	
	/**
	 * Extends a long running activity.
	 * The device cannot suspend when such activity is running.
	 * The validity of this action is bound to a duration that needs to be renewed.
	 * @param tag Tag used for logging purposes
	 * @param duration Duration of the validity of this action (in milliseconds). Starts from now.
	 * This field is aimed to commit to a more precise shutdown. If an activity has not reported
	 * another activity since this value, it should be ended for safety.
	 */
	public void powerActivityExtend(String tag, int duration) throws ShutdownPreventerException;

	/**
	 * Denote a long running activity should end.
	 * The device can suspend when all such activities have ended.
	 * @param tag Tag used for logging purposes
	 */
	public void powerActivityEnd(String tag);
	
	/**
	 * Schedule a wakeup at a specific time for the specified source.
	 * This is used to either wake at the start of the next synch or 
	 * for an email client to reconnect to a server.
	 * 
	 * @param wakeTime Date and time to wake up on
	 * @param source Account the wakeup is scheduled for
	 * @param reason Reason to wake on 
	 */
	public void scheduleWakeup(DateTime wakeTime, EmailAccount source, String reason);
	
	/**
	 * Cancel any wakeup requests for the given account.
	 * @param source Account whose wakeup requests are cancelled
	 */
	public void cancelWakeup(EmailAccount source);
	
	/**
	 * Advertise the start of a network activity.
	 * Used to reset the server inactivity timer.
	 * @param user Tag to advertise the consumer of the event
	 */
	public void networkActivityStart(NetworkActivityUser user);
	
	/**
	 * Advertise the end of a network activity.
	 * Used to reset the server inactivity timer.
	 * @param user Tag to advertise the consumer of the event
	 */
	public void networkActivityStop(NetworkActivityUser user);
	
	/**
	 * Sets a timeout that is only valid for a specific duration. After that time, the callback will
	 * be triggered.
	 * @param tag Optional tag to trace the timeout.
	 * @param timeout Duration (in number of milliseconds) until the callback should be triggered (except if canceled before)
	 * @param callback Runnable to be executed once the timeout occurs
	 * @return A mail timer task that is associated with this timer waiting process.
	 */
	public MailTimerTask scheduleTimeout(String tag, long timeout, Runnable callback);
}
