package com.belraria.mail.transports;

import com.belraria.mail.ShutdownPreventer;
import com.belraria.mail.exceptions.ShutdownPreventerException;

public class PowerActivityUser {

	// The power activity default duration is 15 mins; renew after half of that
	final static long POWER_ACTIVITY_RENEWAL_DURATION = (15*60/2)*1000L;
	
	final ShutdownPreventer shutdownPreventer;
	private final String powerId;
	final long defaultDuration;
	private long powerActivityStartTime = 0;
	
	public PowerActivityUser(String powerId, ShutdownPreventer shutdownPreventer) {
		// 15*60*1000 = 900000 ms, 15 minutes.
		this(powerId, shutdownPreventer, 15*60*1000);
	}
	
	public PowerActivityUser(String powerId, ShutdownPreventer shutdownPreventer, long defaultDuration) {
		this.powerId = powerId;
		this.shutdownPreventer = shutdownPreventer;
		this.defaultDuration = defaultDuration;
	}
	
	/**
	 * Start the power activity
	 * @throws ShutdownPreventerException
	 */
	public void start() throws ShutdownPreventerException {
        powerActivityStartTime = System.currentTimeMillis();
		// Duration is passed on as int milliseconds.
		shutdownPreventer.powerActivityStart(powerId, (int)defaultDuration);
	}
	
	/**
	 * Stop the power activity
	 */
	public void stop() {
         shutdownPreventer.powerActivityEnd(powerId);
         powerActivityStartTime = 0;
	}
	
	public boolean isActive() {		
		// A start time of 0 marks the activity as stopped.
		return powerActivityStartTime > 0;
	}
	
	/**
	 * Call progress to prevent power timeouts, this will automatically renew power activity.
	 * @throws ShutdownPreventerException
	 */
	public void progress() throws ShutdownPreventerException {
        long now = System.currentTimeMillis();

        // Renews when the clock went back or over 7.5 minutes passed; extends always by 15
        // minutes, not defaultDuration. Before start, time 0 makes the first call extend.
        if(now < powerActivityStartTime || now > powerActivityStartTime + POWER_ACTIVITY_RENEWAL_DURATION) {
            powerActivityStartTime = now;
            shutdownPreventer.powerActivityExtend(powerId, 15*60*1000);
        }
	}
}
