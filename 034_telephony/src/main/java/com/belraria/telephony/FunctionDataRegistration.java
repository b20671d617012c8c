/*
 * Applies a data-registration notification to the server's network state and republishes it.
 * Notifications are dropped while the init state is at or before radio-off. Otherwise the status
 * word in args[0] decides whether data is registered, and an optional args[1] sets the data type.
 * Two events follow: "macrotelready" with readiness flags and "network" with the full network
 * snapshot read back from the server.
 */
package com.belraria.telephony;

import java.util.logging.Level;

/**
 * The class handling data registration messages arriving from tilld
  */
public class FunctionDataRegistration extends AbstractFunction {
	
	/** TIL data registration status. */
	public static final int ARG_STATUS = 0;
	
	/** TIL data registration type. */
	public static final int ARG_TYPE = 1;	
	
	public FunctionDataRegistration() {
		super();
	}
	
	public FunctionDataRegistration(TelephonyServer r) {
		super(r);
	}
	
   	@Override
   	public int execute(String command, String[] args){
   		TelephonyServer.getLog().logMessage(Level.FINEST, "FunctionDataRegistration: execute: begin");
   		TILReturnCode rc = null;
   		boolean bRegistered = false;

   		String jsonString = null;
   		
   		// avoid propagating phantom network availability when the radio is (believed to be) down
   		if(root.getInitState().compareTo(TelephonyServer.InitState.TIL_ON__RADIO_OFF) <= 0){
            // compareTo on an enum compares declaration order, so every InitState declared at or
            // before TIL_ON__RADIO_OFF ends here with nothing stored or sent.
            TelephonyServer.getLog().logMessage(Level.SEVERE, "FunctionDataRegistration: execute: ignoring the notification... radio is believed to be off");
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
   		}
   		   			
   		try {
   			// Exact constant names only; a name that fails to parse returns before any state is
   			// changed.
   			rc = TILReturnCode.valueOf(args[ARG_STATUS]);
   		}
   		catch (IllegalArgumentException iae) {
   			TelephonyServer.getLog().logMessage(Level.SEVERE, "FunctionDataRegistration: execute: invalid service status: " + args[ARG_STATUS]);
   			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
   		}
   			   		
   		// now update the data registration status
   		switch(rc) {
   		// Both available and attached count as registered; notavailable and notattached leave the
   		// flag false.
   		case available:
   		case attached:
            bRegistered = true;
            break;
   		case notavailable:
   		case notattached:
   			break;
   		default:
   			// A valid but unrelated constant is logged, and registration is still stored below as
   			// false.
   			TelephonyServer.getLog().logMessage(Level.SEVERE, "FunctionDataRegistration: execute: invalid service status: " + args[ARG_STATUS]);
   		}
   		// Stored before the events, because eventNetwork reads the value back through
   		// getDataRegistrationStatus.
   		root.setDataRegistrationStatus(bRegistered);
   		   		
   		// set the data type
   		if ((args.length >= 2) && (args[ARG_TYPE] != null)) {
   			// When the second argument is absent or null, the previously stored data type is kept.
   			root.setNetworkDataType(args[ARG_TYPE]);
   		}
   			
   		// send out macrotel event
   		jsonString = CommonJSON.macroEventTelephonyReady(true,   /* telephonyReady */
   				                                         true,   /* radioOn */
   				                                         true,   /* phoneStatus */
   				                                         root.getNetworkServiceStatus().equals(NetworkServiceState.service),   /* networkAvailable */
   				                                         bRegistered,   /* dataAvailable */
   				                                         root.isPlatformGSM() && LowLevelTILGSMSIMSecurity.isPin1Locked());    /* pinRequired */
   		// The first three flags are fixed true, since radio-off states were filtered out above;
   		// pinRequired can only be true on a GSM platform.
   		if (jsonString != null ) {
   			root.getLbusNotifier().sendNotificationToSubscribers("macrotelready", jsonString);
   		}   		

   		// Every field is read from the server, so the network event reflects the registration and
   		// type just stored.
   		jsonString = CommonJSON.eventNetwork(root.isPlatformGSM(), 
   				                             root.getNetworkServiceStatus(), 
   				                             root.getNetworkRegistrationStatus(), 
   				                             root.getNetworkCarrierName(), 
   											 root.getDataRegistrationStatus(), 
   											 root.getNetworkDataType(),
   				                             root.getCdmaCallGuard(),
   											 root.getCdmaDataGuard(),
   											 root.getCdmaRoamRing(),
   											 root.getCdmaRoamBanner(),
   				                             root.getNetworkCauseCode());
   		
   		if (jsonString != null) {
   			root.getLbusNotifier().sendNotificationToSubscribers("network", jsonString);
   		}

   		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
   	}

}
