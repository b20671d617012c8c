/*
 * Abstract Runnable that holds a callback for subclasses, which must implement run and cancel.
 */
package com.belraria.mail;

public abstract class MailTimerTask implements Runnable {
	Runnable callback;
	
	protected MailTimerTask(Runnable cb) {
		callback = cb;
	}
	
	public abstract void run();
	public abstract void cancel();
	
}
