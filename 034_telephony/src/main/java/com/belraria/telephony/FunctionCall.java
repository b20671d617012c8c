/*
 * Routes one call notification to a handler chosen by the status word in args[1]. Each match
 * builds a new handler bound to the same server root and returns that handler's result, so shared
 * state such as the pending call list and phone lines stays on the server. A status matching none
 * of the checked words returns the error code, and "extracted" is among those.
 */
package com.belraria.telephony;

/**
* The FunctionCall class handling Call commands.
* @hide
*/
public class FunctionCall extends AbstractFunction {
    
    /** The CALL_STATUS_DIALING. */
    public static final String CALL_STATUS_DIALING = "dialing";    
    
    /** The CALL_STATUS_ACTIVE. */
    public static final String CALL_STATUS_ACTIVE = "active";    
    
    /** The CALL_STATUS_INCOMING. */
  public static final String CALL_STATUS_INCOMING = "incoming";    
    
    /** The CALL_STATUS_DISCONNECTED. */
    public static final String CALL_STATUS_DISCONNECTED = "disconnected";    
    
    /** The CALL_STATUS_HELD. */
    public static final String CALL_STATUS_HELD = "held";    

    /** The CALL_STATUS_EXTRACTED. */
    public static final String CALL_STATUS_EXTRACTED = "extracted";
    
    /** The CALL_STATUS_CALLID. */
    public static final String CALL_STATUS_CALLID = "callid";    

    /** The CALL_STATUS_CONFERENCE_FLAG_NULL. */
    public static final String CALL_STATUS_CONFERENCE_FLAG_NULL = "0";    

	/**
	 * Without a root, the delegated handlers are built from a null root, so this form only suits
	 * callers that set the server another way.
	 */
	public FunctionCall() {
		super();
	}
	
	public FunctionCall(TelephonyServer r) {
		super(r);
	}
    
   /**
    * Dispatches the call command by its call status.
    *
    * @param command the command
    * @param args the args
    *
    * @return the result code
    */
   @Override
   public int execute(String command, String[] args){
	  QNDLogger log = TelephonyServer.getLog();
	   
      // args[1] must exist and be non-null, because each branch calls equals on it; the whole args
      // array is then passed on unchanged, so handlers read args[0] and later positions
      // themselves.
      log.logMessage("I am a FunctionCall");
      
      // incoming calls
      if(args[1].equals(CALL_STATUS_INCOMING)){
          // A fresh handler per notification means no per-call state survives in these objects
          // between messages.
          FunctionIncomingCall incomingCall = new FunctionIncomingCall(root);
          return incomingCall.execute(command, args);         
      }
      else if(args[1].equals(CALL_STATUS_DIALING)){
    	  FunctionDialingCall dialcall = new FunctionDialingCall(root);
          return dialcall.execute(command, args);       
      }      
      else if(args[1].equals(CALL_STATUS_ACTIVE)){
    	  FunctionActiveCall activeCall = new FunctionActiveCall(root);
          return activeCall.execute(command, args);         
      }
      else if(args[1].equals(CALL_STATUS_DISCONNECTED)){
    	  FunctionDisconnectedCall disconnectCall = new FunctionDisconnectedCall(root);
          return disconnectCall.execute(command, args);
      } 
      else if(args[1].equals(CALL_STATUS_HELD)){
    	  FunctionHoldCall holdcall = new FunctionHoldCall(root);
          return holdcall.execute(command, args);
      } 
      else if(args[1].equals(CALL_STATUS_CALLID)){
    	  FunctionCallId callid = new FunctionCallId(root);
    	  // callid updates an existing pending call rather than changing its state.
    	  return callid.execute(command, args);
      }      
      // unhandled call status
      return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
   }
   
}
