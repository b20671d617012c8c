/*
 * Handles an incoming-call report by creating a pending call or updating one that already exists,
 * and then notifies clients. A new call is created with full caller details, or as a blocked
 * caller when caller ID presentation is restricted. It is added to the pending list, put in the
 * incoming state, and announced on "calls" and "macrocalls". An existing call, when the
 * restriction is off, is updated in place and announced as an "info" change.
 */
package com.belraria.telephony;

/**
 * This class handles an incoming call notification: it creates or updates the
 * pending call and notifies the listeners.
 *
 */
public class FunctionIncomingCall extends AbstractFunction {

    public FunctionIncomingCall() {}
    public FunctionIncomingCall(TelephonyServer root) {
        super(root);
    }

    public int execute(String command, String[] args) {
        QNDLogger log = TelephonyServer.getLog();
        log.logMessage("I am a FunctionIncomingCall");

        PhoneCallList pcl = root.getPendingCallList();

        int callId = 0;
        try {
            // The call id must be numeric; otherwise nothing is changed and the command fails.
            callId = Integer.parseInt(args[0]);
        } catch (NumberFormatException e) {
            log.logMessage("FunctionIncomingCall::Bad call id: "+args[0]);
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }
        int conferenceId = TSUtilities.intFromString(args[7]);
        // Looks only in the pending list, not in the line lists, to decide whether this is a new
        // call.
        PhoneCall p = pcl.get(callId);

        // Muting is switched off for every incoming report, before either branch runs.
        root.setMuting (false);
        // A call takes the creation path when it is not yet pending or when caller ID is
        // restricted; only a pending call with the restriction off takes the update path.
        if (p == null || root.getCallerIdPresentationRestricted() == true ) {
        	/*
        	 * If callerIdPresentationRestricted is true, we just have no number for the caller.
			 */
            if(root.getCallerIdPresentationRestricted() == false ) {
        		p = PhoneCall.createObject(callId, conferenceId, args[2], "unknown", "unknown", PhoneCall.OriginState.incoming);
        		TSUtilities.updateCallInfo(p,args,false);
                log.logMessage("\t\tIncomingCall: CLIP Restriction is off");
            } else {
          		// With the restriction on, the name is "blocked caller" and the number fields are
          		// left empty.
          		p = PhoneCall.createObject(callId, conferenceId, "blocked caller", "", "", PhoneCall.OriginState.incoming);
        		TSUtilities.updateCallInfo(p,args,true);
        		log.logMessage("\t\tIncomingCall: CLIP Restriction is on");        		
            }

            log.logMessage("\t\tIncomingCall: adding the pending call to pending calls list: "+p.toString());
            pcl.addCall(p);

            // The call is added to the list before its state is set and before any notification is
            // built, so the macro event, which reads the server's phone lines, runs after the call
            // is stored.
            p.setCallState(PhoneCall.CallStates.incoming);
    	    // Reported as a move from disconnected to incoming, since the call had no earlier
    	    // state.
    	    String json = CommonJSON.eventCalls(p, "disconnected", "incoming");
            root.getLbusNotifier().sendNotificationToSubscribers("calls", json);

        	/*
        	 * Multiconference.
        	 */
        	json = CommonJSON.macroEventCalls(json, root.getPhoneLines()[0], root.getPhoneLines()[1], root.getActiveLine(), "incoming");
            root.getLbusNotifier().sendNotificationToSubscribers("macrocalls", json);
            
            // Sets notification bit 1 on the new call once both notifications are sent; the update
            // path does not set it.
            p.setNotificationBit(1);
        } else { // p != null && (root.getCallerIdPresentationRestricted() == false) 
			/*
			 * The call is already pending; this is a CNAP update for it.
			 */
    		log.logMessage("\t\tIncomingCall: CNAP update (incoming -> incoming)");
        	
    		TSUtilities.updateCallInfo(p, args);
    		// The state is left as it is, so the event reports a change from the current state to
    		// itself, tagged "info".
    		String json = CommonJSON.eventCalls (p, p.getCallState().toString(), "info");
            root.getLbusNotifier().sendNotificationToSubscribers("calls", json);

            json = CommonJSON.macroEventCalls (json, root.getPhoneLines()[0], root.getPhoneLines()[1], root.getActiveLine(), "info");
            root.getLbusNotifier().sendNotificationToSubscribers("macrocalls", json);
           
        }

		// Caller name details are applied on both paths, but only when presentation is not
		// restricted.
		if (root.getCallerIdPresentationRestricted() == false) {
			TSUtilities.updateCallerNameInfo(p, args);
		}

		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
    }
}
