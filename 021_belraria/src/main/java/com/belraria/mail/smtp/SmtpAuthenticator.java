/*
 * Validates SMTP account settings on a background thread and lets callers wait for it to finish.
 * validate builds an SmtpSyncProcess from the stored listener, settings and connection-state
 * provider, starts it, and records the thread in runner. stop then joins that thread with a time
 * limit.
 */
package com.belraria.mail.smtp;

import com.belraria.mail.MailService;
import com.belraria.mail.ProtocolSettings;
import com.belraria.mail.transports.ConnectionStateProvider;
import com.belraria.mail.transports.MailAuthenticator;
import com.belraria.mail.transports.ValidationListener;
import com.belraria.oasis.util.ServiceLogger;

public class SmtpAuthenticator implements MailAuthenticator {
	
	/**
	 * Upper bound in milliseconds that stop waits for the validation thread.
	 */
	private static final long MAX_STOP_WAIT_TIME = 5000;
	private static final ServiceLogger logger = MailService.mailLogger;
	private final ProtocolSettings protocolSettings;
	final private ValidationListener validationListener;
	/**
	 * Holds only the thread from the latest validate call; it stays null until validate runs.
	 */
	private Thread runner;
	private final ConnectionStateProvider connectionStateProvider;

    public SmtpAuthenticator(ValidationListener validationListener, ProtocolSettings protocolSettings, ConnectionStateProvider connectionStateProvider) {
        this.protocolSettings = protocolSettings;
        this.validationListener = validationListener;
        this.connectionStateProvider = connectionStateProvider;
    }

    
    /**
     * Does nothing; validation is performed by {@link #validate()}.
     */
    public void validateAccount(ValidationListener listener, ProtocolSettings data) {
        
    }


    /**
     * @see com.belraria.mail.transports.MailAuthenticator#validate()
     */
    public void validate() {
    	final SmtpSyncProcess smtpSyncProcess = new SmtpSyncProcess(validationListener, protocolSettings, connectionStateProvider);
    	Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					smtpSyncProcess.validateAccount();
				}
				finally {
				    // Logged in finally so the result is recorded even when validation throws.
				    logger.info("SmtpAuthenticator: SMTP validation result = " + protocolSettings.getResult()); 
				}
			}
		});
    	runner = t;
    	t.start(); 
    }
    
    /** 
     * @see com.belraria.mail.transports.MailAuthenticator#stop()
     */
    public void stop() 
    {
    	try{
	        Thread thread = runner;
	        if (thread != null) {
	            // Waits at most five seconds and does not interrupt the thread, so validation may
	            // still be running after stop returns; an interrupt ends the wait silently.
	            thread.join(MAX_STOP_WAIT_TIME);
	        }
    	}
    	catch(InterruptedException ignore){}
    }
    

}
