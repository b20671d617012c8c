/*
 * Handles a report saying whether manual network selection is allowed. The status argument is
 * parsed as a TILReturnCode: "allowed" enables selection and "blocked" disables it. The result is
 * stored on the server and sent to "manualselection" subscribers.
 */
package com.belraria.telephony;

import java.util.logging.Level;

/**
 * This class implements processing for the command "tel.manualselectionnotification"
 * 
 */
public class FunctionManualSelection extends AbstractFunction {

	public final static String cmdName = "tel.manualselectionnotification";
	public static final int ARG_STATUS=0;

	public FunctionManualSelection() {}
    public FunctionManualSelection(TelephonyServer root) {
        super(root);
    }
    
	public int execute(String command, String[] args) {
	    TelephonyServer.getLog().logMessage(Level.FINEST, "FunctionManualSelection: execute: begin");
	    TILReturnCode rc = null;
	    boolean enabled = true;
	    try {
	    	// A name that is not a TILReturnCode fails the command before any state changes.
	    	rc = TILReturnCode.valueOf(args[ARG_STATUS]);
	    } catch ( IllegalArgumentException e ) {
	    	TelephonyServer.getLog().logMessage(Level.SEVERE, "FunctionManualSelection: execute: invalid status: " + args[ARG_STATUS]);
	    	return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
	    }
	    switch (rc) {
	    case allowed: enabled = true; break;
	    case blocked: enabled = false; break;
	    // Any other code is logged, and the flag keeps its initial value of true.
	    default: TelephonyServer.getLog().logMessage(Level.SEVERE, "FunctionManualSelection: execute: invalid status: " + args[ARG_STATUS]); break;
	    }
    	root.setManualNetworkSelectionAllowed(enabled);
        // Uses the same response builder as the client query, so subscribers get the same JSON
        // shape as a query reply.
        String json = ClientFunctionManualNetworkSelectionPermittedQuery.buildResponse(enabled, true);
        if(json != null) {
            root.getLbusNotifier().sendNotificationToSubscribers("manualselection", json);
        }

		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
