/*
 * Switches emergency mode on or off from the status word in args[0] and announces the new state.
 * "enabled" calls enterEmergencyMode and "disabled" calls exitEmergencyMode. Missing arguments or
 * any other word return an error without changing the mode. After a change, subscribers to
 * "emergency" get an eventEmergency object.
 */
package com.belraria.telephony;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONStringer;

/**
* @hide
*/
public class FunctionEmergencyMode extends AbstractFunction {
	/** The ARG_MIN. */
	public static final int ARG_MIN = 1;
	
	/** The ARG_STATUS. */
	public static final int ARG_STATUS = 0;
	
	/** The ARG_ENABLED. */
	public static final String ARG_ENABLED = "enabled";
	
	/** The ARG_DISABLED. */
	public static final String ARG_DISABLED = "disabled";
	
   @Override
   public int execute(String command, String[] args){
      QNDLogger log = TelephonyServer.getLog();
      log.logMessage(Level.FINEST,"FunctionEmergencyMode::execute()");

      // Null or empty args is rejected before args[ARG_STATUS] is read.
      if ((args == null) || (args.length < ARG_MIN))
      {
         TelephonyServer.getLog().logMessage(Level.SEVERE, "FunctionEmergency: unexpected number of arguments");

         return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
      }
      
      boolean bEmergency = false;
    	  
      // The match is exact and case-sensitive, so "Enabled" falls through to the error branch.
      if (args[ARG_STATUS].equals(ARG_ENABLED))
      {
    	  bEmergency = true;
    	  // now actually set the state of the emergency mode
    	  root.enterEmergencyMode();
    	  TelephonyServer.getLog().logMessage(Level.SEVERE, "FunctionEmergency: entering emergency mode");
      }
      else if (args[ARG_STATUS].equals(ARG_DISABLED))
      {
    	  bEmergency = false;
    	  // now actually set the state of the emergency mode
    	  root.exitEmergencyMode();	  
    	  TelephonyServer.getLog().logMessage(Level.SEVERE, "FunctionEmergency: exiting emergency mode");
      }
      else {
    	  TelephonyServer.getLog().logMessage(Level.SEVERE, "FunctionEmergency: unexpected status");
    	  // Returning here leaves the server's emergency mode untouched, and no event is sent.
    	  return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
      }
      
      // send the emergency event to subscribers
      String notificationKey = "emergency";
      String jsonString = null;
      
      try {
    	  JSONStringer json = new JSONStringer();
    	  // Produces {"eventEmergency":{"enabled":true}} on entry, or the same with false on exit.
    	  jsonString = json.object()
	          .key("eventEmergency")	
	          .object()	
	          .key("enabled")          
	          .value(bEmergency)
	          .endObject()
	          .endObject()
	          .toString();
      } catch (JSONException e) {
    	  // The mode has already changed by this point, so an error here only means subscribers
    	  // are not told.
    	  return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
      }     
            
      if (jsonString != null ){
        root.getLbusNotifier().sendNotificationToSubscribers(notificationKey, jsonString);
      }

      return TelephonyServer.HANDLE_METHOD_RETURN_OK;
   }
   
}
