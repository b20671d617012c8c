/*
 * Handles deviceLockUnlock. It reads a lock type, a key and an unblock flag, and needs type and
 * key to be non-empty. Next it checks with root whether telephony is initialized. It then converts
 * the type to a DeviceLockStateGSM constant and calls LowLevelTILGSMSIMSecurity.deviceUnlock. The
 * low-level result becomes a standard response: success 0, authfailed 104, badparam 100, and any
 * other result 102.
 */
package com.belraria.telephony;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionDeviceLockUnlock extends AbstractClientFunction
{
	public static final String cmdName = "deviceLockUnlock";
	public static final String ARG_IN_TYPE = "type";
	public static final String ARG_IN_KEY = "key";
	public static final String ARG_IN_UNBLOCK = "unblock";
	public ClientFunctionDeviceLockUnlock()
	{
		super();
	}

	public ClientFunctionDeviceLockUnlock(TelephonyServer root)
	{
		super(root);
	}

	@Override
	public int execute(LunaBusMessage lbusMsg, String... optArgs) 
	{
		int rc = TelephonyServer.HANDLE_METHOD_RETURN_OK;
		QNDLogger log = TelephonyServer.getLog();
		JSONObject jsonin = null;
		String key = null;
		String type = null;
		boolean unblock = false;
		try
		{
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			if(jsonin == null) 
			{
				log.logMessage("ClientFunctionForwardingActivate::execute(): NULL payload!");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			
			//get parameters			
			type = jsonin.optString(ARG_IN_TYPE);
			key = jsonin.optString(ARG_IN_KEY);
			// unblock defaults to false when absent.
			unblock = jsonin.optBoolean(ARG_IN_UNBLOCK, false);			
		}
		catch (JSONException jex)
		{
			if(jsonin == null)
			{
				log.logMessage("ClientFunctionDeviceLockUnlock::execute(): NULL payload!");
			}
			else
			{
				// the payload carries the unlock key, so it is not logged
				log.logMessage("ClientFunctionDeviceLockUnlock::execute(): exception " + jex.toString());
			}			
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		// A missing or empty type or key skips everything and returns an error without sending a
		// response.
		if(key != null && type != null && !key.equals("") && !type.equals(""))
		{		
			// A non-null object here is itself the reply. It is sent, and the request ends with an
			// error before any unlock attempt.
			JSONObject response = root.getJSONResponseForTelephonyInitialized();
			if( response != null ) 
			{
				root.getLbusResponder().sendResponse(lbusMsg, response.toString());					
				rc = TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
				return rc;
			}
			
			LowLevelTILGSMSIMSecurity.LLTSimSecDeviceLockReturn rc1;
			try 
			{
				// type is uppercased before valueOf, so "abc" looks up the constant ABC. A name
				// with no matching constant throws IllegalArgumentException, which is answered
				// with error 100.
				rc1 = LowLevelTILGSMSIMSecurity.deviceUnlock(TelephonyServer.DeviceLockStateGSM.valueOf(type.toUpperCase()), unblock, key);
			} catch(IllegalArgumentException e) 
			{
					TelephonyServer.getLog().logMessage(Level.SEVERE, "ClientFunctionForwardActivate: bad parameter: " + e);
					// This reuses the response variable, which is null at this point, for the
					// bad-parameter reply.
					response = LbusResponder.getNewStandardResponse(false, 100, "One of more parameters are invalid");
					root.getLbusResponder().sendResponse(lbusMsg, response.toString());
					return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			switch(rc1)
			{
				case success:
					// Only the success reply uses getStandardResponse; the failure replies use
					// getNewStandardResponse.
					response = LbusResponder.getStandardResponse(true, 0, "");
					break;
					
				case authfailed:
					response = LbusResponder.getNewStandardResponse(false, 104, "Authorization invalid");
					break;
					
				case badparam:
					response = LbusResponder.getNewStandardResponse(false, 100, "One of more parameters are invalid");
					break;

				default:	
					// Any result other than success, authfailed or badparam is reported as a
					// carrier failure with code 102.
					response = LbusResponder.getNewStandardResponse(false, 102, "Carrier network returned failure");	
					break;
			}
			
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		}	
		else
		{
			rc = TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		return rc;
	}

}
