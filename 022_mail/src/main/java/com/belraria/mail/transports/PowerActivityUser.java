package com.belraria.mail.transports;

import com.belraria.mail.MailTimerTask;
import com.belraria.mail.ShutdownPreventer;
import com.belraria.mail.exceptions.ShutdownPreventerException;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds a named power activity for the duration of work, renews it while progress is reported, and
 * on suspend() releases it after a grace period.
 */
public class PowerActivityUser {
	/**
	 * The half-duration margin renews the activity well before the 15 minute lease runs out.
	 */
	static final long POWER_ACTIVITY_RENEWAL_DURATION = 450000L; // renew at 7.5 min, half of the 15 min activity duration
	
	private final String powerId;
	final ShutdownPreventer shutdownPreventer;
	final long defaultDuration;
	
	/**
	 * Nanotime makes the suspend key unique per instance, so two users with the same prefix do not
	 * share an RTC timeout.
	 */
	private String activityUserId = String.valueOf(System.nanoTime());
	/**
	 * Zero means no activity is held; isActive() relies on this.
	 */
	private long powerActivityStartTime = 0;
	
	public PowerActivityUser(String powerId, ShutdownPreventer shutdownPreventer) {
		this(powerId, shutdownPreventer, ShutdownPreventer.DEFAULT_ACTIVITY_DURATION);
	}
	
	public PowerActivityUser(String powerId, ShutdownPreventer shutdownPreventer, long defaultDuration) {
		this.powerId = powerId;
		this.shutdownPreventer = shutdownPreventer;
		this.defaultDuration = defaultDuration;
	}
	
	/**
	 * A second start extends the running activity instead of starting a new one.
	 */
	public void start() throws ShutdownPreventerException {
		boolean wasActive = isActive();
		powerActivityStartTime = System.currentTimeMillis();
		if(wasActive) {
			// The cast to int holds only for durations below about 24.8 days in milliseconds.
			shutdownPreventer.powerActivityExtend(powerId, (int) defaultDuration);
		} else{
			shutdownPreventer.powerActivityStart(powerId, (int) defaultDuration);
		}
	}
	
	public void stop() {
		shutdownPreventer.powerActivityEnd(powerId);
		powerActivityStartTime = 0;
	}
	
	static Timer timer = new Timer();
	TimerTask suspendTask;
	
	/**
	 * After the grace period, either hands the rest of the timeout to an RTC wakeup and drops the
	 * power activity, or runs the callback directly when no time is left.
	 */
	private class SuspendTimerTask extends TimerTask {
		String key;
		long rtcTimeout;
		MailTimerTask timeoutTask;		
		Runnable timeoutCallback;

		public SuspendTimerTask(final String key, long rtcTimeout, Runnable timeoutCallback) {
			this.key = key;
			this.rtcTimeout = rtcTimeout;			
			this.timeoutCallback = timeoutCallback;
		}
		@Override
		public void run() {			
			if(rtcTimeout > 0) {
				timeoutTask = shutdownPreventer.scheduleTimeout(key, rtcTimeout, timeoutCallback);
				// either we are done before the rtcTimeout or the rtc task will clean up
				if(PowerActivityUser.this.isActive()) {
					PowerActivityUser.this.stop();
				}
			} else {
				timeoutCallback.run();
			}
		}

		@Override
		public boolean cancel() {
			if(timeoutTask != null) {
				timeoutTask.cancel();
			}
			return super.cancel();
		}
		
	}
	
	/**
	 * Example: gracePeriod 30000 and timeout 120000 keep power for 30 s, then schedule an RTC
	 * wakeup for 90000. If gracePeriod is at least timeout, no RTC timeout is set and the callback
	 * runs once timeout has passed.
	 */
	public void suspend(String prefix, long gracePeriod, long timeout, final Runnable timeoutCallback) {
		final String key = prefix+activityUserId;
		long rtcTimeout;
		if(gracePeriod < timeout) {
			rtcTimeout = timeout - gracePeriod;
		} else {
			rtcTimeout = 0;
			gracePeriod = timeout;
		}
		if(suspendTask != null) {
			suspendTask.cancel();
		}
		suspendTask = new SuspendTimerTask(key, rtcTimeout, new Runnable() {
			
			@Override
			public void run() {
				try {
					synchronized (PowerActivityUser.this) {
						// Resumes before the caller's callback runs, so the callback always runs
						// with power held, unless resume fails.
						PowerActivityUser.this.resume();
					}
				} catch(ShutdownPreventerException e) {
					// ignore
				} finally {
					timeoutCallback.run();
				}
			}
		});
		if(gracePeriod > 0) {
			timer.schedule(suspendTask, gracePeriod);
		} else {
			// A grace period of zero or less runs the task right away on the caller's thread.
			suspendTask.run();
		}
	}
	
	/**
	 * Always cancels any pending suspend task, even if start() throws.
	 */
	public void resume() throws ShutdownPreventerException {
		synchronized (PowerActivityUser.this) {
			try {
				if(!isActive()) {
					start();
				}
			} finally {
				if(suspendTask != null) {
					suspendTask.cancel();
					suspendTask = null;
				}
			}
		}
	}
	
	public boolean isActive() {
		return powerActivityStartTime > 0;
	}
	
	public void progress() throws ShutdownPreventerException {
		long now = System.currentTimeMillis();
		//check if system time changed or if we crossed the renewal duration limit 
		//we don't have to use while loop cuz even if system clock is adjusted for say a month
		//in worse case scenario, we are just going to renew our power lock 
		//once here and then back at normal conditions
		if(now < powerActivityStartTime || now > powerActivityStartTime + POWER_ACTIVITY_RENEWAL_DURATION) {
			powerActivityStartTime = now;
			shutdownPreventer.powerActivityExtend(powerId, ShutdownPreventer.DEFAULT_ACTIVITY_DURATION);
		}
	}

	/**
	 * Schedule MailTimerTask to be executed once in a separate thread
	 * @param task
	 */
	public static void runTask(MailTimerTask task) {		
		TimerTask immediateTask = new TimerTask() {
			@Override
			public void run() {
				task.run();
			}
		};
		timer.schedule(immediateTask, 0);
	}
}
