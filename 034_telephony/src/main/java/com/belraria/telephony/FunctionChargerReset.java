/*
 * Handles a charger-reset notification by asking the server to send its charger error, whatever
 * args holds, and always returns OK.
 */
package com.belraria.telephony;

/**
 * The AbstractFunction class handling charger reset commands.
  */
public class FunctionChargerReset extends AbstractFunction {

	public static final String cmdName = "tel.chargerresetnotification";

	public FunctionChargerReset() {
		super();
	}

	public FunctionChargerReset(TelephonyServer r) {
		super(r);
	}

   @Override
   public int execute(String command, String[] args){
     QNDLogger log = TelephonyServer.getLog();
      
     log.logMessage("CHG_LOGIC I am a FunctionChargerReset");
     
     // No argument is read, so args may be empty.
     root.sendChargerError();
     
     return TelephonyServer.HANDLE_METHOD_RETURN_OK;
   }

}
