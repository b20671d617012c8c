package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * name:		com.belraria.telephony.unlockTelephony
 * class:		ClientFunctionUnlockPin1
 *
 * params:
 *     pin ( pin string )
 *
 * description:
 * Used to verify PIN1, thereby unlocking the SIM card (so long as the PIN is correct). 
 * If the pin is not correct, the remaining attempts are returned.
 *
 * returns:
 * Standard return structure
 * {
 *     errorCode: int,
 *     errorText: string,
 *     returnValue: boolean,
 *     extended: ( only on wrong PIN )
 *     {
 *         "attemptsRemaining": int
 *     }
 * }
 * Errors could be:
 *     -1: Telephony layer not ready
 *     1: Phone modem is off
 *     2: Wrong PIN or bad PIN format
 *     3: Puklock in effect
 *     4: SIMlock in effect
 *     101: General error
 *     103: Not supported by this network type
 *     107: Command timeout
 *     
 * producer notes:
 * sends a "security" notification when a puklock or SIMlock is in effect
 */

public class ClientFunctionUnlockPin1 extends AbstractClientFunction
{
	public static final String cmdName = "unlockTelephony";
	public static final String ARG_IN_PIN = "pin";
	
	public ClientFunctionUnlockPin1 ( ) {
		super();
	}

	public ClientFunctionUnlockPin1 (TelephonyServer root ) {
		super(root);
	}
	
	/**
	 * Returns 10 only when PIN1 verified; every early exit and failure returns 11. A malformed
	 * payload returns 11 without any reply to the caller.
	 */
	@Override
	public int execute(LunaBusMessage lbusMsg, String ... optArgs)
	{
		QNDLogger log = TelephonyServer.getLog();
		String response = "{}";
		JSONObject jsonin = null;
		String pincode = null;
		int pinAttemptsRemaining = 0;
		
		try
		{
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			if ( jsonin == null )
			{
				log.logMessage("ClientFunctionUnlockPin1::execute(): NULL payload!" );
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			// A missing "pin" yields an empty string here, not null, so the format check below
			// rejects it with error 2.
			pincode = jsonin.optString(ARG_IN_PIN);
		}
		catch (JSONException jex)
		{
			if ( jsonin == null )
				log.logMessage("ClientFunctionUnlockPin1::execute(): NULL payload!" );
			else
				log.logMessage("ClientFunctionUnlockPin1::execute(): exception " + jex.toString() + ", json string = " + jsonin.toString() );
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
	
		// Order matters: not-initialized (-1) is reported before modem-off (1), and both before
		// the CDMA check (103).
		if ( ! root.isTelephonyInitialized() )
		{
			response = LbusResponder.getNewStandardResponseAsString(false, -1, "Telephony layer not ready" );
			root.getLbusResponder().sendResponse(lbusMsg, response );
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		if ( ! root.isTelephonyReady() )
		{
			response = LbusResponder.getNewStandardResponseAsString(false, 1, "Phone modem is off" );
			root.getLbusResponder().sendResponse(lbusMsg, response );
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;		
		}
		
		if ( root.isPlatformCDMA() )
		{
			response = LbusResponder.getNewStandardResponse(false, 103, "Not supported by this network type" ).toString();
			root.getLbusResponder().sendResponse(lbusMsg, response );
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;			
		}
		
		// begin implementation
		JSONObject responseObject = null;
		JSONObject extendedObject = null;
		int methodReturnCode = TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		
		// Format is checked before touching the SIM, so a malformed PIN never consumes a
		// verification attempt, yet reports the same code 2 as a wrong PIN.
		if ( ! LowLevelTILGSMSIMSecurity.isPinFormatValid(pincode) )
		{
			// bad pin PARAMETER, NOT a failure to unlock, its a failure to run
			response = LbusResponder.getNewStandardResponseAsString(false, 2, "Bad PIN code parameter (format) or incorrect PIN" );
			root.getLbusResponder().sendResponse(lbusMsg, response );
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;			
		}
		
		LowLevelTILGSMSIMSecurity.LLTSimSecVerifyPinReturn rCode =
			LowLevelTILGSMSIMSecurity.verifyPin1(pincode);
		
		if ( rCode == LowLevelTILGSMSIMSecurity.LLTSimSecVerifyPinReturn.badpin )
		{
			responseObject = LbusResponder.getNewStandardResponse(false, 2, "Bad PIN code parameter (format) or incorrect PIN" );
			// Counter is read after the failed verify, so it already reflects the attempt just
			// spent.
			pinAttemptsRemaining = this.attemptsRemaining();
			try
			{
				extendedObject = new JSONObject();
				extendedObject.put( "attemptsRemaining", pinAttemptsRemaining );
				responseObject.put("extended", extendedObject);
			}
			catch (JSONException jex)
			{ }
			response = responseObject.toString();
		}
		else if ( rCode == LowLevelTILGSMSIMSecurity.LLTSimSecVerifyPinReturn.ipc_error )
		{
			log.logMessage("ClientFunctionUnlockPin1::execute(): ipc error" );
			response = LbusResponder.getNewStandardResponseAsString(false, 101, "General error" );
		}
		else if ( rCode == LowLevelTILGSMSIMSecurity.LLTSimSecVerifyPinReturn.puklocked )
		{
			responseObject = LbusResponder.getNewStandardResponse(false, 3, "Puklock in effect" );
			// The 1 sits in a different argument slot than the SIMlock notification below; keep
			// the positions distinct.
			root.getLbusNotifier().sendNotificationToSubscribers("security", CommonJSON.eventSecurity(-1, -1, -1, -1, 1, -1, -1) );
			response = responseObject.toString();
		}
		else if ( rCode == LowLevelTILGSMSIMSecurity.LLTSimSecVerifyPinReturn.simlocked )
		{
			response = LbusResponder.getNewStandardResponseAsString(false, 4, "SIMlock in effect" );
			root.getLbusNotifier().sendNotificationToSubscribers("security", CommonJSON.eventSecurity(-1, -1, -1, -1, -1, -1, 1) );
		}
		else if ( rCode == LowLevelTILGSMSIMSecurity.LLTSimSecVerifyPinReturn.success )
		{
			response = LbusResponder.getStandardTrueResponseAsString();
			methodReturnCode = TelephonyServer.HANDLE_METHOD_RETURN_OK;
		}
		else if ( rCode == LowLevelTILGSMSIMSecurity.LLTSimSecVerifyPinReturn.timeout ) {
			response = LbusResponder.getNewStandardResponseAsString(false, 107, "Command timeout" );
		}
		else
		{
			log.logMessage("ClientFunctionUnlockPin1::execute(): unknown response: " + rCode.toString() );
			response = LbusResponder.getNewStandardResponseAsString(false, 101, "General error" );
		}		
		
		// general response 
		root.getLbusResponder().sendResponse(lbusMsg, response );
		return methodReturnCode;
	}

	private int attemptsRemaining()
	{	
		LowLevelTILGSMSIMSecurity.LLTSimSecPinStatusReturn status;
		status = LowLevelTILGSMSIMSecurity.pin1StatusQuery();
		return status.pinAttemptsRemaining;
	}
}
