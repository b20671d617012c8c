/*
 * Runnable that calls the given server's runMainThread when it runs.
 */
package com.belraria.telephony;

public class MainThreadStarter implements Runnable {
	
	TelephonyServer root ;
	
	public MainThreadStarter(TelephonyServer service) {
	    root	= service ;		
    	}
	
	public void run(){
		root.runMainThread() ;
	}	
}
