/*
 * Handles a notice that manual network selection is required: it marks this on the server and
 * sends "manualselectionreq" subscribers the same JSON a query reply would return, with the flag
 * set to true. The arguments are not read.
 */
package com.belraria.telephony;

import java.util.logging.Level;

public class FunctionManualSelectionRequired extends AbstractFunction {

	public final static String cmdName = "tel.manualnetworkmodenotification";
	public static final int ARG_STATUS=0;

	public FunctionManualSelectionRequired() {}
    public FunctionManualSelectionRequired(TelephonyServer root) {
        super(root);
    }
    
	public int execute(String command, String[] args) {
	    TelephonyServer.getLog().logMessage(Level.FINEST, "FunctionManualSelectionRequired: execute: begin");
        root.setFirstManualSelectionRequiredNotification();
        // The response is sent only if a non-null string is built.
        String json = ClientFunctionManualNetworkSelectionRequiredQuery.buildResponse(true, true);
        if(json != null) {
            root.getLbusNotifier().sendNotificationToSubscribers("manualselectionreq", json);
        }
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
