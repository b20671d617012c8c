/*
 * Refreshes a pending call with newly reported details, then tells subscribers. The call is looked
 * up by the numeric id in args[0]. Its fields are updated from args, and two notifications go out:
 * a "calls" event, then a "macrocalls" event that wraps it together with both phone lines and the
 * active line.
 */
package com.belraria.telephony;

/**
 * @hide
 */
public class FunctionCallId extends AbstractFunction {

	public FunctionCallId() {
		super();
	}
	
	public FunctionCallId(TelephonyServer r) {
		super(r);
	}

	
   @Override
   public int execute(String command, String[] args){
	 QNDLogger log = TelephonyServer.getLog();
	 
     log.logMessage("I am a FunctionCallId");
     
     // grab the pending call list
     PhoneCallList plist = root.getPendingCallList();
           
     // A non-numeric id throws NumberFormatException, which is not caught here.
     int id = Integer.parseInt(args[0]);
     // Only the pending list is searched, so a call that has already moved onto a phone line is
     // reported as not found.
     PhoneCall pcall = plist.get(id);
     
     if(pcall == null) {
    	 log.logErrorMessage("FunctionCallId: call with id " + id + " not found");
    	 return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
     }
     
     // update the call info
     TSUtilities.updateCallInfo(pcall, args);
     
     // send out a calls event
     String jsonMessage = CommonJSON.eventCalls(pcall, pcall.getCallState().toString(), "info");
     // The state passed is the current one, since this update does not change the call state; the
     // event is tagged "info".
     root.getLbusNotifier().sendNotificationToSubscribers("calls", jsonMessage);
	 
     // send out a macrocalls event with the line information in it
     jsonMessage=CommonJSON.macroEventCalls(jsonMessage, 
    		                                root.getPhoneLines()[0], 
    		                                root.getPhoneLines()[1],
    		                                root.getActiveLine(), 
    		                                "info");
     // Built from the calls JSON above, so that event must be created first; index 0 and 1 are
     // line A and line B.
     root.getLbusNotifier().sendNotificationToSubscribers("macrocalls", jsonMessage);
	 
     return TelephonyServer.HANDLE_METHOD_RETURN_OK;
   }
   
}
