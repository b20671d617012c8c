package com.belraria.telephony;

/**
 * The FunctionDialingCall class handling Dialing Call commands
 */
public class FunctionDialingCall extends AbstractFunction {
	
	/** The ARG_PHONENUMBER. */
	public static int ARG_PHONENUMBER = 2;
	
	public FunctionDialingCall() {
		super();
	}
	
	public FunctionDialingCall(TelephonyServer r) {
		super(r);
	}
	

   @Override
   public int execute(String command, String[] args){
	  QNDLogger log = TelephonyServer.getLog();
	   
      log.logMessage("I am a FunctionDialingCall");
      
      // grab the pending call list, create the new call
      PhoneCallList plist = root.getPendingCallList();
      int id = Integer.parseInt(args[0]);
      int confid = TSUtilities.intFromString(args[7]);
      PhoneCall.CallStates oldstate = null;
      
      // look to see if this call id already exists.  if it does,
      // then just update the existing call object.  if it doesn't
      // then create a new one
      PhoneCall pcall = plist.get(id);
      if(pcall != null) {
    	  
    	  // update the call object with new information
    	  TSUtilities.updateCallInfo(pcall, args);
      }
      else {
    	  // create the call
          boolean isEmerg = root.isEmergencyNumber(args[ARG_PHONENUMBER]);
          String num="unknown";
          String cnam="unknown";
          if (isEmerg) {
        	  num="Emergency Call";
        	  cnam = "Emergency Call";
          }
          pcall = PhoneCall.createObject(id, confid, args[ARG_PHONENUMBER], num, cnam, PhoneCall.OriginState.dialing);
          
          // give it an initial call state
          pcall.setCallState(PhoneCall.CallStates.dialing);
  	    
          // add the call to the list
          plist.addCall(pcall);
      }
             
      // Every dialing report unmutes, including updates to an existing call.
      root.setMuting(false);
      oldstate = pcall.setCallState(PhoneCall.CallStates.dialing);          
      
      String jsonString = CommonJSON.eventCalls(pcall, oldstate.toString(), "dialing");
   	  root.getLbusNotifier().sendNotificationToSubscribers("calls", jsonString);

   	  PhoneCallList[] plist2 = root.getPhoneLines();
   	  jsonString=CommonJSON.macroEventCalls(jsonString, 
   			                                plist2[0], 
   			                                plist2[1], 
   			                                root.getActiveLine(),
   			                                "dialing");
   	  root.getLbusNotifier().sendNotificationToSubscribers("macrocalls", jsonString);
   	  	  
   	  // The audio path opens only when this is the sole current call, not for a second concurrent
   	  // dial.
   	  if (root.howManyCurrentCalls() == 1)
   		  {
   		   jsonString = CommonJSON.macroEventAudioPath(true);
   		   root.getLbusNotifier().sendNotificationToSubscribers("audio", jsonString);
   		  }
      
      return TelephonyServer.HANDLE_METHOD_RETURN_OK;
   }
   
}
