/*
 * Enables or disables one charging path, or all of them, from a JSON request with "enabled",
 * "type" and an optional current. The payload is parsed first, then the type string is mapped to a
 * TelephonyServer.ChargerType, and only then must the telephony layer be initialized before any
 * LowLevelTILCharging call is made. When the low-level call succeeds, the server stores the
 * requested current and the caller gets a standard true reply.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle chargeSourceSet service calls.
 */

public class ClientFunctionChargeSet extends AbstractClientFunction {
	public static final String cmdName="chargeSourceSet";
	public static final String ARG_IN_ENABLED="enabled";
	public static final String ARG_IN_TYPE="type";
	public static final String ARG_IN_CURRENT="current_mA";
	/**
	 * Milliamp value used when current_mA is missing or lies outside 0 to 5000.
	 */
	public static final int DEFAULT_CURRENT=90;
	
	public ClientFunctionChargeSet(){}
	public ClientFunctionChargeSet(final TelephonyServer root){
		super(root);
	}

	//example service call passed to parameters.
	//luna://com.belraria.telephony/chargeSourceSet {"enabled":false,"type":"inductive"}
	//luna://com.belraria.telephony/chargeSourceSet {"enabled":true,"type":"inductive","current_mA":600}
	@Override
	public int execute(final LunaBusMessage lbusMsg, String... optArgs) {
		final QNDLogger log = TelephonyServer.getLog();
		boolean enabled = false;
		String chargeTypeIn = "";
		JSONObject jsonin = null;
		TelephonyServer.ChargerType chargeType;
		int currentInMilliamps = DEFAULT_CURRENT;

		try {
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			if (null==jsonin) {
				// A null payload returns an error without sending any reply to the caller.
				log.logMessage("CHG_LOGIC ClientFunctionChargeSet::execute(): NULL payload!");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			// getBoolean throws JSONException when "enabled" is absent or isn't boolean, so that
			// field is required; the catch below logs the problem and returns an error without
			// replying.
			enabled = jsonin.getBoolean(ARG_IN_ENABLED);
			chargeTypeIn = jsonin.optString(ARG_IN_TYPE);
			// An omitted current becomes DEFAULT_CURRENT.
			currentInMilliamps = jsonin.optInt(ARG_IN_CURRENT, DEFAULT_CURRENT);
			// The bounds are inclusive: 0 and 5000 are kept as given, while -1 or 5001 is replaced
			// by 90.
			if(currentInMilliamps < 0 || currentInMilliamps > 5000){
				log.logMessage("CHG_LOGIC ClientFunctionChargeSet::execute(): ERROR: current out of bounds: " + currentInMilliamps);
				currentInMilliamps = DEFAULT_CURRENT; //arbitrary...but a valid current value
			}
		} catch (JSONException jex) {
			if (null==jsonin) {
				log.logMessage("CHG_LOGIC ClientFunctionChargeSet::execute(): NULL payload!");
			} else {
				log.logMessage("CHG_LOGIC ClientFunctionChargeSet::execute(): exception " + jex.toString() + ", json string = " + jsonin.toString());
			}
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		// translate charger type...
		try{
			// valueOf needs the exact, case-sensitive constant name. A missing "type" comes back
			// from optString as an empty string, which matches no constant, so the caller gets
			// error 100.
			chargeType=TelephonyServer.ChargerType.valueOf(chargeTypeIn);
		} catch (IllegalArgumentException e) {
			log.logMessage("CHG_LOGIC ClientFunctionChargeSet::execute(): bad charger type");
			final String response = LbusResponder.getNewStandardResponseAsString(false, 100, "One of more parameters are invalid");
			root.getLbusResponder().sendResponse(lbusMsg, response);
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		if(!root.isTelephonyInitialized()){
			final String response = LbusResponder.getNewStandardResponseAsString(false, -1, "Telephony layer not ready");
			root.getLbusResponder().sendResponse(lbusMsg, response);
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		LowLevelTILCharging.LLTChargingEnableDisableReturn rCode;

		if(enabled) {
			// ... make sure trying to enable a possible charge type
			if ((chargeType==TelephonyServer.ChargerType.none) || (chargeType==TelephonyServer.ChargerType.unknown)) {
				log.logMessage("CHG_LOGIC ClientFunctionChargeSet::execute(): bad charger type");
				final String response = LbusResponder.getNewStandardResponseAsString(false, 100, "One of more parameters are invalid");
				root.getLbusResponder().sendResponse(lbusMsg, response);
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR; //chargeType none and unknown are not allowed to be enabled
			}
			// ... use TIL method to charge
			rCode = LowLevelTILCharging.enableCharging(chargeType, currentInMilliamps);
		} else {
			// ... if chargeType none is passed to disable, this asks to disable all charging paths
			if (chargeType==TelephonyServer.ChargerType.none) {
				// Disabling with type none turns off USB first and tries inductive only if USB
				// succeeded, so a USB failure leaves inductive as it was and decides the result.
				rCode = LowLevelTILCharging.disableCharging(TelephonyServer.ChargerType.usb);
				if (rCode==LowLevelTILCharging.LLTChargingEnableDisableReturn.success)
					rCode = LowLevelTILCharging.disableCharging(TelephonyServer.ChargerType.inductive);
			}
			else
				rCode = LowLevelTILCharging.disableCharging(chargeType);
		}
		
		if(rCode == LowLevelTILCharging.LLTChargingEnableDisableReturn.success){
			final String response = LbusResponder.getStandardTrueResponseAsString();
			// The stored value is the request's current or the default even on a disable: for
			// example, a disable with no current_mA stores 90.
			root.setChargingCurrent(currentInMilliamps);
			root.getLbusResponder().sendResponse(lbusMsg, response);
			return TelephonyServer.HANDLE_METHOD_RETURN_OK;
		}else{
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
	}
}
