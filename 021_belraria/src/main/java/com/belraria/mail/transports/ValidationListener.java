package com.belraria.mail.transports;

/**
 * Defines the API for communicating account validation status 
 *
 */
public interface ValidationListener {

	/**
	 * Called with the greeting string sent by the server
	 */
	public void onServerGreeting(String greeting);
	
	/** Called on error */
    public void onFailure(Throwable t);
    
    /** Called on success */
    public void onSuccess();
    
}
