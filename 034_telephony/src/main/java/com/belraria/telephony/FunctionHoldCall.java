package com.belraria.telephony;

/**
 * This class is newer and updates PhoneCall objects from information in the
 * command itself, rather than by query.
 */
public class FunctionHoldCall extends AbstractFunction {

	public FunctionHoldCall() { }
    public FunctionHoldCall(TelephonyServer root) {
        super(root);
    }

    /**
     * Executes the state machine for <b>holding</b> a call, by transitioning the
     * call's state to <b>hold</b> (or <b>conference_hold</b>), swapping lines
     * and updating the active line where needed, and notifies the listeners
     * of this change in state. If the call was a member of a conference, the
     * macro notification is only sent once all of the conference calls are held.
	 * @param command is ignored
	 * @param args - callid ... [.... Tilcallstate]
     * @return 10 for success and 11 for failure
     */
    public int execute(String command, String[] args) {
        QNDLogger log = TelephonyServer.getLog();
        log.logMessage("I am a FunctionHoldCall");
        int argn = 0;

        String callId = args[argn++];
        PhoneCallList pcl[] = root.getPhoneLines();
        int line = 0;
        // The call is looked up on line A first, then on line B; an ID on neither line fails with
        // 11, and a non-numeric ID throws NumberFormatException.
        PhoneCall p = pcl[line].get(Integer.parseInt(callId));
        if (p == null) {
            line = 1;
            p = pcl[line].get(Integer.parseInt(callId));
            if (p == null)
                return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }

        String lines[] = {"A","B"};
        log.logMessage( "\tHoldCall: General: Found call with callId " + p.getTilCallId() + " on Line " +  lines[line]);
        
        /*
         * If this was a member of a conference call, and the hold came in preemptively 
         * or redundantly, we must still deal with the *whole* conference (even if it
         * is in a single hold mode).  
         *
         * But first, we must update the internal object PhoneCall-p.
         */
         
        TSUtilities.updateCallInfo(p, args, root.getCallerIdPresentationRestricted());
        
        PhoneCall.CallStates oldc; 
        String hc = null; // what will trigger changes in tones / audio
        boolean transitionConf = false;
        PhoneCall.CallStates callState = p.getCallState();
		if (callState == PhoneCall.CallStates.active ) {
			/*
			 * It is possible for us to go from a single call on line "B" to a state
			 * where there is no call on line "A" without ever actually transitioning
			 * to an active state on line "A".
			 * 
			 * In that case the only route back to line "A" is through a single "swap lines".
			 */
			if(line == 1 && root.howManyCurrentCalls() == 1){
				root.swapLines();
				line = 0;
				root.setActiveLine(TelephonyServer.ACTIVE_LINE_NONE);
    			log.logMessage("\tHoldCall: callState == active. There are no other active calls. Call going Line B -> Line A, ACTIVE_LINE = NONE");
			} else if(line == 1) { // call is on line "B",there is another call already active on line "A"
				root.setActiveLine(0);
    			log.logMessage("\tHoldCall: callState == active. This call is on Line B, there is another call on Line A. Staying on Line B, ACTIVE_LINE = A");
			} else if (line == 0 && root.howManyCurrentCalls() > 1) { // call is on line "A" there is another call on line "B"
				root.swapLines();
				line = 1;
				root.setActiveLine(0);
    			log.logMessage("\tHoldCall: callState == active. There *are* other active calls. Call going Line A -> Line B, ACTIVE_LINE = A");
			} else {
				root.setActiveLine(TelephonyServer.ACTIVE_LINE_NONE);
    			log.logMessage("\tHoldCall: callState == active. There are no other active calls. Call already on Line A (staying there), ACTIVE_LINE = NONE");
			}
			// independent from activeLine decisions
			hc = "hold";
	        oldc = p.setCallState (PhoneCall.CallStates.hold);
		} else if (callState == PhoneCall.CallStates.conference_active && p.getConferenceId() == 0) {
			/*
			 * The callId has come in. It is conference_active, and since the conferenceId = 0, we must treat it
			 * as a single call now in single_hold mode:
			 */
    		log.logMessage("\tHoldCall: callState == conference_active && conferenceId == 0: The call is now a single_hold call...");
	        oldc = p.setCallState (PhoneCall.CallStates.hold);
			
		} else if (callState == PhoneCall.CallStates.conference_active) {
			// since we have a conference that has come in with an explicit holding mode, we effect any swap lines here.
			if(line == 1) {
	        	root.swapLines();
	        	line = 0;
	    		log.logMessage("\tHoldCall: callState == conference_active. The conference going Line B -> Line A");
			}
			// A remaining single call on B is made active before the conference finishes holding,
			// so no later swap is needed.
			if (pcl[1].isSingleCall() == true) {
				// if there is still an active call on line B.
				root.setActiveLine(1); // prevent preemptive swap lines
	    		log.logMessage("\tHoldCall: callState == conference_active. Another call on Line B. Setting ACTIVE_LINE = B (preemptively)");
			} else {
				root.setActiveLine(TelephonyServer.ACTIVE_LINE_NONE); 
	    		log.logMessage("\tHoldCall: callState == conference_active. No call on Line B. Setting ACTIVE_LINE = NONE");
			}
	        /*
			 * We define "conferenceTransition" as when the first call goes into the hold state preemptively or redundantly.
			 */
	        transitionConf = true;
        	/*
        	 * We now adjust our call states to comport with TIL:
        	 * Mark the call as hold, even though we will mark the all of the other members of the conference
        	 * as hold (later).
        	 */
        	hc = "hold";
	        // Only this member is marked now; the macro event waits until every conference member
	        // is in conference_hold.
	        oldc = p.setCallState (PhoneCall.CallStates.conference_hold);	        
		} else { // (p.getCallState() != PhoneCall.CallStates.active) 
        	/*
        	 * Here we deal with all of the other cases where we have an unlikely event coming in while in an unlikely
			 * call state (including disconnected).
        	 */
	        hc = "hold";
	        oldc = p.setCallState (PhoneCall.CallStates.hold);
    		log.logMessage("\tHoldCall: callState == conference_active. FALL THROUGH CASE");
		}
        // oldc is set on every branch, and hc is null only for the conferenceId 0 case.
        String json = CommonJSON.eventCalls (p, oldc.toString(), hc);
        root.getLbusNotifier().sendNotificationToSubscribers("calls", json);
        
		/*
		 * Conferencing --
		 */
		json = null;
		if (transitionConf == true) {
			/*
			 * If all of the conference calls have gone into the hold state, then the conferencing
			 * is broken, and we supply the macro notification for the conference. Clearing
			 * the conferencing signals that if the other participants return to their active
			 * state that they must return that state individually.
			 */
			if (root.getPhoneLines()[0].areAllConferenceCallsMarked (PhoneCall.CallStates.conference_hold)) {
    		   	pcl[0].clearConferenceActive();
    		   	/*
    		   	 * After the conference transition to conference_hold we must update ActiveLine
    		   	 * to NONE if it is set to line A
    		   	 */
    		   	if(root.getActiveLine() == 0){
    		   		root.setActiveLine(TelephonyServer.ACTIVE_LINE_NONE);
    		   	}
    		   	// json is null at this point, so the macro event is built only from the line
    		   	// lists.
    		   	json = CommonJSON.macroEventCalls (json, root.getPhoneLines()[0], root.getPhoneLines()[1], root.getActiveLine(), hc);
			}
		} else {
		    json = CommonJSON.macroEventCalls (json, root.getPhoneLines()[0], root.getPhoneLines()[1], root.getActiveLine(), hc);

		}
	    // This is sent even when the conference is not fully held; json is then null.
	    root.getLbusNotifier().sendNotificationToSubscribers("macrocalls", json);
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
    }

}
