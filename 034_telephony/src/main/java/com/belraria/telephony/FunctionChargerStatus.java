package com.belraria.telephony;

/**
 * The AbstractFunction class handling charger status commands.
  */
public class FunctionChargerStatus extends AbstractFunction {

	public static final String cmdName = "tel.chargerstatusnotification";
	
	public static final int ARGS_MAX = 5;
	
	public static final int ARG_INDUCTIVE = 0;

	public FunctionChargerStatus() {
		super();
	}
	
	public FunctionChargerStatus(TelephonyServer r) {
		super(r);
	}
	

   @Override
   public int execute(String command, String[] args){
	   QNDLogger log = TelephonyServer.getLog();
      
     log.logMessage("CHG_LOGIC I am a FunctionChargerStatus");
     
     // make sure the message carries all the arguments
     if (args.length < ARGS_MAX ) {
    	 log.logErrorMessage("CHG_LOGIC FunctionChargerStatus::execute(): illegal args[] length (" + args.length + ")");
    	 return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
     }  
     
     // dispatch inductive charger status
     root.sendChargerStatus(TelephonyServer.ChargerType.inductive, args[ARG_INDUCTIVE].equals("1"));
     
     // dispatch usb charger status
     root.sendInternalChargerStatus(TelephonyServer.ChargerType.usb, args[2].equals("1"));
    
     return TelephonyServer.HANDLE_METHOD_RETURN_OK;
   }

}
