package com.belraria.telephony;

/**
 * The AbstractFunction class handling DisconnectedCall commands.
 * @hide
 */
public class FunctionDisconnectedCall extends AbstractFunction {	

	public FunctionDisconnectedCall() {
		super();
	}	
	
	public FunctionDisconnectedCall(TelephonyServer r) {
		super(r);
	}	
	public static String GSMBusy = "17";
    
   @Override
   public int execute(String command, String[] args){
	   QNDLogger log = TelephonyServer.getLog();
	   
      log.logMessage("I am a FunctionDisconnectedCall - args[0] = " + args[0]);
      
      // we'll need this in a couple places
      PhoneCallList [] plist = null;
      PhoneCall.CallStates oldcallstate = PhoneCall.CallStates.disconnected;      
      
      // grab the pending call list
      PhoneCallList pendingCalls = root.getPendingCallList();
      
      int id = Integer.parseInt(args[0]);
      String jsonString = null;
      boolean calledIncoming = false;
      
      // a call id of -1 means all calls were disconnected
      if (id == -1){
    	  disconnectAll(root, args);
          return TelephonyServer.HANDLE_METHOD_RETURN_OK;
      }
      
      // only remove call if it's here.
      plist = root.getPhoneLines();
      
      // this call id is in the pending list?
      PhoneCall disCall = pendingCalls.removeCall(id);              
                
      //  is this call in the pending call list ? 
      if (disCall == null) {

    	  // not in the pending list, look for it in the active list? 
    	  disCall = plist[0].removeCall(id);
    	  
    	  // play the disconnect tone
		  root.playSystemTone(63);
    	  
          // wait for the configured disconnect delay
    	  try {
    		  Thread.sleep(root.getDisconnectDelay());
    	  } catch (Exception e) { }
      }
      else {
    	  
    	  // remember whether this was an incoming call that never became active
    	  calledIncoming = (disCall.getOrigin() == PhoneCall.OriginState.incoming);
          
          // GSM busy cause code: play the busy signal
          if (root.isPlatformGSM() && args[6] != null)
           if (args[6].equals(FunctionDisconnectedCall.GSMBusy))
            {
        	  root.playBusySignal();
        	 
        	  // now wait for 3 seconds to turn off tone.
        	  try {
        		  Thread.sleep(3000);
        	  } catch (Exception e) { }
            }
      }
      
      // this call id is in line B?
      if(disCall == null) {
    	  disCall = plist[1].removeCall(id);
      }
      
      // of all that searching we still can't find it?  create a disconnected call
      // message anyway.
      if (disCall == null) {
    	  disCall = PhoneCall.createObject(id, "", "", "");
    	  jsonString = CommonJSON.eventCalls(disCall, disCall.getCallState().toString(), "disconnected");
      }
      
      // set it to disconnected
      oldcallstate = disCall.setCallState(PhoneCall.CallStates.disconnected);
      
      // if line A is empty but line B is not, move line B to line A
      if(plist[0].isEmpty() && !plist[1].isEmpty()) {
    	  log.logMessage("\tDisconnectCall: Line A is empty and Line B non-empty.");
    	  
    	  root.swapLines();
      }
      
      // now we need to set the active line.  was there only one line? 
      if (root.howManyCurrentCalls() == 0) {
    	  root.setActiveLine(TelephonyServer.ACTIVE_LINE_NONE);
    	  
    	  // clear out any conference flag
    	  plist[0].clearConferenceActive();      
    	  log.logMessage("\tDisconnectCall: No more calls left. Setting ACTIVE_LINE = ACTIVE_LINE_NONE and clearing conference flag");
      }
      else if (plist[0].isActiveOrPending()){ 
    	  log.logMessage("\tDisconnectCall: Line A is now non-empty and Line B empty: Setting (preemptively) ACTIVE_LINE = A");   
    	  root.setActiveLine(0);	  
      }
      else 
      {
    	  log.logMessage("\tDisconnectCall: Line A is now non-empty but on hold, and Line B empty: Setting (preemptively) ACTIVE_LINE = NONE");
    	  root.setActiveLine(TelephonyServer.ACTIVE_LINE_NONE);
   	  
      }

      log.logMessage("\tDisconnectCall: line status: Line A: " + plist[0].toJSONString() + " \n\tLine B: " + plist[1].toJSONString() + ", active line " + root.getActiveLine());
      // args[6] is read regardless of platform; an array shorter than seven throws.
      NetworkErrorTable.NetworkError nwerror = TelephonyServer.getPlatformTelephonyProfile().getErrorTable().getErrorByCauseCodeString(args[6]);
      if (disCall != null)
      {
	      // Adds the error code and text only for a cause found in the table.
	      if (nwerror != NetworkErrorTable.NO_ERROR)
	    	  
	    	  jsonString = CommonJSON.eventCalls(disCall, oldcallstate.toString(), "disconnected", nwerror.errorCode, nwerror.errorText);
	      else
	    	  
	    	  jsonString = CommonJSON.eventCalls(disCall, oldcallstate.toString(), "disconnected");
	     }
      root.getLbusNotifier().sendNotificationToSubscribers("calls", jsonString);
      
      // now send out the new call event
      jsonString = CommonJSON.macroEventCalls(jsonString,
    		                                  plist[0],
    		                                  plist[1],
    		                                  root.getActiveLine(),
    		                                  "disconnected");      
   	  root.getLbusNotifier().sendNotificationToSubscribers("macrocalls", jsonString);
   	  
   	  // send audio notification if this is the last call, but not for a
   	  // disconnected incoming call.
   	  if (((root.howManyCurrentCalls() == 0) || 
   	       ((root.howManyCurrentCalls() == 1) && pendingCalls.isSingleCall() && (pendingCalls.getSingle().getCallState() == PhoneCall.CallStates.incoming)))
   	       && !calledIncoming) {
   		  if(root.isNextLastCallEndedSuppressed()){
   			  root.setNextLastCallEndedSuppressed(false);
   		  } else {
   			  jsonString = CommonJSON.macroEventAudioPath(false);
   			  root.getLbusNotifier().sendNotificationToSubscribers("audio", jsonString);
   		  }
   	  }
      
      return TelephonyServer.HANDLE_METHOD_RETURN_OK;
   }
   
   /**
    * Disconnect all the active phone calls.
    *
    * @param root the TelephonyServer
    * @param args the args
    */
   public static void disconnectAll(TelephonyServer root, String[] args)
   {  
	   PhoneCallList pcallList [] = new PhoneCallList[3];
	   TILMessage phantomDisconnectMessage;
	   pcallList[0] =  root.getPendingCallList();
	   pcallList[1] =  root.getPhoneLines()[0];
	   pcallList[2] =  root.getPhoneLines()[1];
	   
	   for(PhoneCallList tempPList:pcallList) {
		   
		   if (tempPList.isEmpty()) continue;
		   
		   for(PhoneCall pCall : tempPList.getAllCalls()) {
			   if(pCall==null) continue;
			   phantomDisconnectMessage= TILMessage.makeTILMessage_DisconnectCall(pCall, args);
			   root.enqueueTilMessageToFront(phantomDisconnectMessage, false);
		   }
	   }
	   
	   
   }
   
   /** 
    * Disconnect all the phone calls, using the given cause code.
    * @param root - the TelephonyServer
    * @param causeCode
    */
   public static void disconnectAll(TelephonyServer root, String causeCode)  { 
	   PhoneCallList pcallList [] = new PhoneCallList[3];
	   TILMessage phantomDisconnectMessage;
	   pcallList[0] =  root.getPendingCallList();
	   pcallList[1] =  root.getPhoneLines()[0];
	   pcallList[2] =  root.getPhoneLines()[1];
	   
	   for(PhoneCallList tempPList:pcallList) {
		   
		   if (tempPList.isEmpty()) continue;
		   
		   for(PhoneCall pCall : tempPList.getAllCalls()) {
			   if(pCall==null) continue;
			   phantomDisconnectMessage= TILMessage.makeTILMessage_DisconnectCall(pCall, causeCode);
			   root.enqueueTilMessageToFront(phantomDisconnectMessage, false);
		   }
	   }
   }
   
   /** 
    * This version returns an array of messages to be enqueued by the caller.
    * @param root - the TelephonyServer
    * @param causeCode
    * @return an array of disconnect messages, one per call
    */
   public static TILMessage[] makeDisconnectAllMessages(TelephonyServer root, String causeCode)  { 
	   PhoneCallList pcallList [] = new PhoneCallList[3];
	   TILMessage phantomDisconnectMessage;
	   pcallList[0] =  root.getPendingCallList();
	   pcallList[1] =  root.getPhoneLines()[0];
	   pcallList[2] =  root.getPhoneLines()[1];
	   TILMessage tDisconnectMessages [] = new TILMessage[pcallList[0].size()+pcallList[1].size()+pcallList[2].size()];
	   int tmiter=0;
	   
	   for(PhoneCallList tempPList:pcallList) {
		   
		   if (tempPList.isEmpty()) continue;
		   
		   for(PhoneCall pCall : tempPList.getAllCalls()) {
			   if(pCall==null) continue;
			   phantomDisconnectMessage= TILMessage.makeTILMessage_DisconnectCall(pCall, causeCode);
			   tDisconnectMessages [tmiter++] = phantomDisconnectMessage;
			   
		   }
		   
	   }
	   
	   return tDisconnectMessages;
   }
   
}
