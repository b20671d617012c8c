package com.belraria.telephony;

public class FunctionActiveCall extends AbstractFunction {

	
	public FunctionActiveCall(TelephonyServer ts) {
		super(ts);
	}
	
	/**
	 * Handles a call going active. A call found on the pending list is placed onto a phone line;
	 * a call already on a line is updated (merge into a conference, conference hold -> active,
	 * extraction from a conference, hold -> active or an info update). Subscribers get an
	 * eventCalls and a macroEventCalls notification.
	 */
    public int execute(String function, String[] args)    {
    	QNDLogger log = TelephonyServer.getLog();
    	log.logMessage("I am a FunctionActiveCall" );

    	String jsonString = null;
    	
    	// Our pending calls and phone lines
    	PhoneCallList pendingCalls = root.getPendingCallList();
    	int callId = Integer.parseInt(args[0]);
    	int confId = TSUtilities.intFromString(args[7]);
    	
    	PhoneCallList[] Lines = root.getPhoneLines();
    	
    	// Any call going active clears the suppression flag for the last-call-ended notification.
    	root.setNextLastCallEndedSuppressed(false);
    	
    	// If this is in calls pending, the dialing phantoms are keeping jittery states
    	PhoneCall	tc = pendingCalls.get(callId);
    	if(tc != null)
    	{
    	    log.logMessage("\t\tActiveCall: General: Found call with callId " + tc.getTilCallId() + " on pending line");
    	    	    
    	    // Remove from pending line
    	    pendingCalls.removeCall(callId);
    	    	    
    	    // Put it onto appropriate phone line (0 = Line A, 1 = Line B)
    	    if (Lines[0].isEmpty()) {
    	    	Lines[0].addCall(tc);
    	    	root.setActiveLine(0);
    	    	log.logMessage("\t\tActiveCall: " + tc.getCallState().toString() + " -> active: placing call on Line A, ACTIVE_LINE = A");
    	    } else if (Lines[1].isEmpty()) {
    	    	Lines[1].addCall(tc);
    	    	
    	    	// If there's a single call on the other line, swap, otherwise set conference as active
    	    	if (Lines[0].isSingleCall()) {
    	    		root.swapLines();
        	    	root.setActiveLine(0);
        	    	log.logMessage("\t\tActiveCall: " + tc.getCallState().toString() + " -> active: placing call on Line B, and swapping!. ACTIVE_LINE = A");
    	    	} else {
        	    	root.setActiveLine(1);
        	    	log.logMessage("\t\tActiveCall: " + tc.getCallState().toString() + " -> active: placing call on Line B, because there is a conference on Line A. ACTIVE_LINE = B");
    	    	}
    	    } else {
    	    	// Should not be here, but just in case.
    	    	return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
    	    }
    	    
    	    PhoneCall.CallStates prevStatus = tc.setCallState(PhoneCall.CallStates.active);

    	    // Only update caller info when presentation isn't restricted
    	    if (root.getCallerIdPresentationRestricted() != true) {
    	    	TSUtilities.updateCallInfo(tc, args);
    	    }
			
    	    jsonString = CommonJSON.eventCalls(tc, prevStatus.toString(), "active");
            root.getLbusNotifier().sendNotificationToSubscribers("calls", jsonString);
            
            // Update macroeventcalls
    	    jsonString = CommonJSON.macroEventCalls(jsonString, Lines[0], Lines[1], root.getActiveLine(), "active");
            root.getLbusNotifier().sendNotificationToSubscribers("macrocalls", jsonString);
    	    	
            return TelephonyServer.HANDLE_METHOD_RETURN_OK;
    	}

	    log.logMessage("\t\tActiveCall: Didn't find call with callId " + args[0] + " in pending call list...checking other lines");
	    int index = 0;
	    int outdex = 1;

	    // Check line A
	    tc = Lines[index].get(callId);
	    if (tc == null) {
	    	// Check Line B
    	    tc = Lines[outdex].get(callId);
    	    if (tc == null) {
    	    	// Not on any line: queue phantom dialing and active messages in front so the call gets set up first
    	    	TILMessage phantomMessageIncoming = TILMessage.makeTILMessage_DialingCall(args);
    	    	TILMessage phantomMessageActive = TILMessage.makeTILMessage_ActiveCall(args);
    	    	root.enqueueTilMessageToFront(phantomMessageActive, false);
    	    	root.enqueueTilMessageToFront(phantomMessageIncoming, false);

    	    	return TelephonyServer.HANDLE_METHOD_RETURN_OK;
    	    } else {
    	    	index = 1;
    	    	outdex = 0;
    	    }
	    }
	    String line[] = {"A","B"};
    	log.logMessage("\t\tActiveCall: General: Found call with callId " + tc.getTilCallId() + " on Line " + line[index]);
    	    
	    PhoneCall.CallStates prevStatus = null;
		String statChange = null;

		// Conference id before updating the call info, used to detect a merge
		int prevConfId = tc.getConferenceId();
		boolean modifiedActive = false;
		TSUtilities.updateCallInfo(tc, args, root.getCallerIdPresentationRestricted());
		
		// Check the call's current state
		PhoneCall.CallStates prevState = tc.getCallState();
		
		if(prevConfId == 0 && tc.getConferenceId() != 0)	{
			// If a call just joined a conference
			prevStatus = tc.setCallState(PhoneCall.CallStates.conference_active);
			TSUtilities.updateCallInfo(tc, args, root.getCallerIdPresentationRestricted());
			statChange = "merged";
			
			// Conferences are kept on Line A, so a merged call found on Line B is moved there.
			if (index == 1) {
				Lines[1].removeCall(tc.getTilCallId());
				Lines[0].addCall(tc);
				index = 0;
				outdex = 1;
				log.logMessage("\t\tActiveCall: single call -> hold conference: removed call from Line B, added to Line A");
			}
			root.setActiveLine(0);
			modifiedActive = true;

		} 
		else if (prevState == PhoneCall.CallStates.conference_hold) {
			// A conference call went active
			prevStatus = tc.setCallState(PhoneCall.CallStates.conference_active);
			modifiedActive = true;
			log.logMessage("\t\tActiveCall: conference_hold -> conference_active");
			
			// Part of our workaround for merged calls is extracting active calls from the other line onto this 
			if (index == 1 && !Lines[0].isEmpty()) {
				Lines[1].removeCall(tc.getTilCallId());
				Lines[0].addCall(tc);
				index = 0;
				outdex = 1;
				log.logMessage("\t\tActiveCall: conference_hold -> conference_active: conf_hold call went active first, removed call from Line B, added to Line A, active line = Line A");
			}
		}
		else if (prevState == PhoneCall.CallStates.active)
		{
			// This call has either merged with another and the conference has ACTIVATED, which is
			// a response to the previous a.cmd.tel.active's merge, or a CNAP info has come in.
			prevStatus = prevState;
			log.logMessage("\t\tActiveCall: CNAP update (active -> active)");
			statChange = "info";
		}
		else if (prevState == PhoneCall.CallStates.conference_active && tc.getConferenceId() != 0)	
		{
			// Info change, presumably update by CNAP, no TWO-CALL WORKAROUND
			prevStatus = prevState;
			TSUtilities.updateCallInfo(tc, args, root.getCallerIdPresentationRestricted());
			statChange = "info";
		} 
		else if (prevState == PhoneCall.CallStates.conference_active)
		{
			// If a call has just extracted from a conference
			log.logMessage("\t\tActiveCall: conference_active -> active: call extracting...");
			
			PhoneCall check = Lines[index].removeCall(tc.getTilCallId());
			
			if (check == null) {
				log.logMessage("\t\tActiveCall: conference_active -> active: WARNING: removing call from Line " + line[index] + " failed!");
			} else {
    			log.logMessage("\t\tActiveCall: conference_active -> active: removed call from Line " + line[index] + " , which is now size " + Lines[index].size());
			}

			Lines[outdex].addCall(tc);
    		log.logMessage("\t\tActiveCall: conference_active -> active: added call to Line " + line[outdex] + ", which is now size " + Lines[outdex].size());
			
			// If we added the call to Line A, swap so it ends up on Line B
			if (outdex == 0) {
				root.swapLines();
				log.logMessage("\t\tActiveCall: conference_active -> active: swapping lines");
			}
			
			// We know this is dialable so we can do this
			root.setActiveLine(1);
    		log.logMessage("\t\tActiveCall: conference_active -> active: active line is now Line B");
    		
			prevStatus = tc.setCallState(PhoneCall.CallStates.active);
			TSUtilities.updateCallInfo(tc, args, root.getCallerIdPresentationRestricted());
			statChange = "extracted";
		}
		else if (prevState == PhoneCall.CallStates.hold)
		{
			// Sometimes TIL tries to add a call from one line to another. If the call is 
			// not valid but so, a hold/active cmd is issued
			if (!Lines[outdex].isConference()) {
				if (index == 1) {
					root.swapLines();
					index = 0;
					outdex = 1;
				}
			}
			
			root.setActiveLine(index);
			
			log.logMessage("\t\tActiveCall: hold -> active: active line is now Line " + line[index]);

			// Hold call went active
			prevStatus = tc.setCallState(PhoneCall.CallStates.active);
			statChange = "active";
		}
		else
		{
			// Unmatched states fall through with statChange left null, so the events carry the
			// quoted text "null".
			prevStatus = tc.setCallState(PhoneCall.CallStates.active);
			TSUtilities.updateCallInfo(tc, args, root.getCallerIdPresentationRestricted());
		}
    	
		// Send out an eventcalls 
		jsonString = CommonJSON.eventCalls(tc, prevStatus.toString(), statChange);
        root.getLbusNotifier().sendNotificationToSubscribers("calls", jsonString);

        // If we just modified user active, we might be a single call on line A callHolding->active, or extraction of a call from a conference on line A
        if (modifiedActive) {
        	if (root.getPhoneLines()[0].areAllConferenceCallsMarked(PhoneCall.CallStates.conference_active)) {
        		Lines[0].setConferenceActive();
        		root.setActiveLine(0);
        		jsonString = CommonJSON.macroEventCalls(jsonString, root.getPhoneLines()[0], root.getPhoneLines()[1], root.getActiveLine(), statChange);
        	} else {
        		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
        	}
        } else {
        	jsonString = CommonJSON.macroEventCalls(jsonString, root.getPhoneLines()[0], root.getPhoneLines()[1], root.getActiveLine(), statChange);
        }
    	
        root.getLbusNotifier().sendNotificationToSubscribers("macrocalls", jsonString);        
        return TelephonyServer.HANDLE_METHOD_RETURN_OK;
    }
    
}
