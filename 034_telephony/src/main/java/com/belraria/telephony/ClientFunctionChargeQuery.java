/*
 * Answers a charger-source query. It reads the charger status through the low-level charging call
 * only once the telephony layer is initialized, and replies with a plain success or failure. On
 * success it then passes the inductive and USB states on through the server's two charger-status
 * senders. The reply carries no charger fields itself: those states reach listeners only through
 * the later notifications.
 */
package com.belraria.telephony;

import org.json.JSONObject;

/**
 * Class to handle chargeSourceQuery service calls.
 */
public class ClientFunctionChargeQuery extends AbstractClientFunction {
	public static final String cmdName="chargeSourceQuery";
	
	public ClientFunctionChargeQuery(){}
	public ClientFunctionChargeQuery(final TelephonyServer root){
		super(root);
	}

	@Override
	public int execute(final LunaBusMessage lbusMsg, String... optArgs) {
		boolean inductiveConnected = false;
		boolean usbConnected = false;
		boolean tilReturnedStatus = false;
		JSONObject responseObject;

		// Before initialization the caller gets error -1, and the charger status is never read.
		if(!root.isTelephonyInitialized()){
	    	responseObject = LbusResponder.getNewStandardResponse(false, -1, "Telephony layer not ready");
	    	root.getLbusResponder().sendResponse(lbusMsg, responseObject.toString());
	        return TelephonyServer.HANDLE_METHOD_RETURN_ERROR; 	
		}

		LowLevelTILCharging.LLTChargerStatusReturn ret = LowLevelTILCharging.getChargerStatus();

		if (ret.rc==LowLevelReturnCode.SUCCESS) {
			inductiveConnected=ret.inductiveConnected;
			usbConnected=ret.usbConnected;
			tilReturnedStatus = true;

			// report success
			responseObject = LbusResponder.getNewStandardResponse(true, 0, "");
			root.getLbusResponder().sendResponse(lbusMsg, responseObject.toString());
			
			/* report the charger status */
			if(tilReturnedStatus){
				root.sendChargerStatus(TelephonyServer.ChargerType.inductive,inductiveConnected);
				// USB status goes through sendInternalChargerStatus, while inductive status went
				// through sendChargerStatus.
				root.sendInternalChargerStatus(TelephonyServer.ChargerType.usb, usbConnected);
			}
			
			return TelephonyServer.HANDLE_METHOD_RETURN_OK;
		}
		// report failure
		responseObject = LbusResponder.getNewStandardResponse(false, 101, "General error");
		root.getLbusResponder().sendResponse(lbusMsg, responseObject.toString());
		return TelephonyServer.HANDLE_METHOD_RETURN_ERROR; 	
	}
}
