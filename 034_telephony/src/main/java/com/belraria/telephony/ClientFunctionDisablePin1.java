package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

import com.belraria.telephony.LowLevelTILGSMSIMSecurity.LLTSimSecPinReturn;
import com.belraria.telephony.LowLevelTILGSMSIMSecurity.LLTSimSecPinStatusReturn;

/**
 * Handles "pin1Disable" on GSM only. Every error response carries an "extended" object with
 * paramValid and, after a low-level attempt, attemptsRemaining.
 */
public class ClientFunctionDisablePin1      extends AbstractClientFunction
{
	/**
	 * name of this command, disable pin1 security. 
	 */
	public static final String cmdName         = "pin1Disable";

	/**
	 * name of input parameter, pin code.
	 */
	public static final String ARG_IN_PIN      = "pin";


	/**
	 * Parameter-less constructor.
	 */
	public ClientFunctionDisablePin1()
	{
		super();
	}

	public ClientFunctionDisablePin1(TelephonyServer root)
	{
		super(root);
	}	
	
	
	@Override
	public int execute(LunaBusMessage lbusMsg, String...optArgs)
	{
		QNDLogger log = TelephonyServer.getLog();
		JSONObject responseObject = null;

		JSONObject jsonin = null; 
		String pincode = null;

		try
		{
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			// NULL input params should be the result of a bad request
			if (jsonin == null)
			{
				log.logMessage("ClientFunctionDisablePin1::execute(): NULL payload!");
				// A bad request sends no bus response; it returns 11 only.
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			// optString yields an empty string when "pin" is absent, which is then rejected by the
			// format check.
			pincode = jsonin.optString(ARG_IN_PIN);
		}
		catch(JSONException jex)
		{
			if (jsonin == null) log.logMessage("ClientFunctionDisablePin1::execute(): NULL payload!");
			else                log.logMessage("ClientFunctionDisablePin1::execute(): exception " + jex.toString() + ", json string = " + jsonin.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		// structure for an extended response which contains parameters valid and attempts remaining
		int methodReturnCode = TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		// paramValid starts false and is set true only when the SIM rejected a PIN whose format
		// was valid.
		JSONObject extendedObject = new JSONObject();
		boolean paramValid = false;
		try {
			extendedObject.put("paramValid", false);
		}
		catch (org.json.JSONException ex) {}

		/*
		 * This is the response JSON for an error response specified in the new API
		 * { "returnValue": false,  "errorCode": xx, "errorText": "yy", "extended": {"paramValid": bool, "attemptsRemaining": int}}
		 */

		// if the telephony layer is not initialized, return a not ready error
		if (root.isTelephonyInitialized() == false)
		{
			responseObject = LbusResponder.getNewStandardResponse(false, -1, "Telephony layer not ready");
			try {
				responseObject.put("extended", extendedObject);
			}
			catch (org.json.JSONException ex) {}
			root.getLbusResponder().sendResponse(lbusMsg, responseObject.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		// if radio state is off, return a radio off error
		if (root.isTelephonyReady() == false)
		{
			responseObject = LbusResponder.getNewStandardResponse(false, 1, "Phone modem is off");
			try {
				responseObject.put("extended", extendedObject);
			}
			catch (org.json.JSONException ex) {}
			root.getLbusResponder().sendResponse(lbusMsg, responseObject.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		// if platform CDMA return a not supported error
		if (root.isPlatformCDMA())
		{
			responseObject = LbusResponder.getNewStandardResponse(false, 103, "Not supported by this network type");
			try {
				responseObject.put("extended", extendedObject);
			}
			catch (org.json.JSONException ex) {}
			root.getLbusResponder().sendResponse(lbusMsg, responseObject.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		if (LowLevelTILGSMSIMSecurity.isPinFormatValid(pincode) == false)
		{
			responseObject = LbusResponder.getNewStandardResponse(false, 2, "Bad PIN code parameter (format) or incorrect PIN");
			try {
				responseObject.put("extended", extendedObject);
			}
			catch (org.json.JSONException ex) {}
			root.getLbusResponder().sendResponse(lbusMsg, responseObject.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;					
		}
		else if (root.getBootSecurityStatus() == TelephonyServer.BootSecurityStateGSM.NONE)
		{
			/* if the security state for the platform is NONE */
			responseObject = LbusResponder.getStandardTrueResponse();
			root.getLbusResponder().sendResponse(lbusMsg, responseObject.toString());
			// send a notification to subscribers that security has been changed to NONE
			root.getLbusNotifier().sendNotificationToSubscribers("security", CommonJSON.eventSecurity(-1, -1, 0, -1, -1, -1, -1));
			return TelephonyServer.HANDLE_METHOD_RETURN_OK;					
		}

		/* disable the pin lock 
		 * - if disable pin lock is successful, then send true
		 * - if disable is not successful then return error depending on error return type.
		 */
		LLTSimSecPinReturn rCode = LowLevelTILGSMSIMSecurity.disablePin1(pincode);
		// The puklocked and simlocked results also push a security notification so subscribers
		// learn of the new lock state.
		if (rCode == LLTSimSecPinReturn.badpin)
		{
			responseObject = LbusResponder.getNewStandardResponse(false, 2, "Bad PIN code parameter (format) or incorrect PIN");
			paramValid = true;
		}
		else if (rCode == LLTSimSecPinReturn.ipc_error)
		{
			responseObject = LbusResponder.getNewStandardResponse(false, 101, "General error");
		}
		else if (rCode == LLTSimSecPinReturn.puklocked)
		{
			responseObject = LbusResponder.getNewStandardResponse(false, 3, "Puklock in effect");
			// send a notification to subscribers that puk security has been set
			root.getLbusNotifier().sendNotificationToSubscribers("security", CommonJSON.eventSecurity(-1, -1, -1, -1, 1, -1, -1));
		}
		else if (rCode == LLTSimSecPinReturn.simlocked)
		{
			responseObject = LbusResponder.getNewStandardResponse(false, 4, "SIMlock in effect");
			// send a notification to subscribers that sim security has been set
			root.getLbusNotifier().sendNotificationToSubscribers("security", CommonJSON.eventSecurity(-1, -1, -1, -1, -1, -1, 1));
		}
		else if (rCode == LLTSimSecPinReturn.success)
		{
			responseObject = LbusResponder.getStandardTrueResponse();
			// The stored boot security state is cleared only on a confirmed success.
			root.setBootSecurityStatus(TelephonyServer.BootSecurityStateGSM.NONE);
			methodReturnCode = TelephonyServer.HANDLE_METHOD_RETURN_OK;
		}
		else if (rCode == LLTSimSecPinReturn.timeout)
		{
			responseObject = LbusResponder.getNewStandardResponse(false, 107, "Command timeout");
		}
		else
		{
			responseObject = LbusResponder.getNewStandardResponse(false, 101, "General error");
		}
		
		// if the return is not true, add the extended field to the response with attempts remaining
		if (methodReturnCode == TelephonyServer.HANDLE_METHOD_RETURN_ERROR)
		{
			int pinAttemptsRemaining = attemptsRemaining();
			try {
				extendedObject.put("attemptsRemaining", pinAttemptsRemaining);
				extendedObject.put("paramValid", paramValid);
				responseObject.put("extended", extendedObject);
			}
			catch (org.json.JSONException ex) {}
		}

		// send the response
		root.getLbusResponder().sendResponse(lbusMsg, responseObject.toString());

		// send a notification to subscribers that security has been changed to NONE
		if(methodReturnCode == TelephonyServer.HANDLE_METHOD_RETURN_OK)
		{
			root.getLbusNotifier().sendNotificationToSubscribers("security", CommonJSON.eventSecurity(-1, -1, 0, -1, -1, -1, -1));
		}
		return methodReturnCode;					
	}

	
	/**
	 * Return the number of attempts remaining to unlock the pin.
	 * @return the remaining pin1 attempts
	 */
	private int attemptsRemaining()
	{
		LLTSimSecPinStatusReturn status = LowLevelTILGSMSIMSecurity.pin1StatusQuery();
		return status.pinAttemptsRemaining;
	}

}
