/*
 * Handles an akey set request. It reads the akey string from the JSON payload, requires exactly 26
 * characters, passes it to the CDMA programming layer and replies with a standard response mapped
 * from the returned code. A missing payload or JSON error returns the error code without a reply;
 * a wrong length is answered with code 100 and also returns the error code.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionAkeySet extends AbstractClientFunction
{	
	public final static String cmdName = "akeySet";

	public final static String ARG_NAME_AKEY =   "akey";
	
	public ClientFunctionAkeySet()
	{
		super();
	}
	
	public ClientFunctionAkeySet(TelephonyServer root)
	{
		super(root);
	}

	@Override
	public int execute(LunaBusMessage lbusMsg, String... optArgs)
	{
	    QNDLogger log = TelephonyServer.getLog();
	    JSONObject jsonin = null;
	    String akey = null;
		
	    try
	    {
	          jsonin = lbusMsg.getSvcMsg().getJSONPayload();
	          if( jsonin == null )
	          {
	                  log.logMessage("ClientFunctionAkeySet::execute(): NULL payload!");
	                  return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
	          }
	          // A missing akey comes back as an empty string, which then fails the length check
	          // with code 100.
	          akey = jsonin.optString( ARG_NAME_AKEY );
	    }
	    catch (JSONException jex)
	    {
	          if( jsonin == null )
	          {
	                  log.logMessage("ClientFunctionAkeySet::execute(): NULL payload!");
	          }
	          else
	          {
	                  log.logMessage("ClientFunctionAkeySet::execute(): exception " + jex.toString() +
	                                                  ", json string = " + jsonin.toString() );
	          }
	          return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
	    }
	    if( (akey == null) )
	    {
	          // On any invalid parameter....
	          return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
	    }
		JSONObject Response = null;
		
		// The length rule is checked before any low-level call; for example, a 25-character key
		// never reaches setAkey.
		if(akey.length() != 26)
		{
			Response = LbusResponder.getNewStandardResponse(false, 100, "One of more parameters are invalid");
			root.getLbusResponder().sendResponse(lbusMsg, Response.toString() );
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
			
		//Ok
		LowLevelReturnCode rc = LowLevelTILCDMAProgramming.setAkey(akey);
		
		//Introspect on success
		switch(rc)
		{
			// Low-level codes map to reply codes as follows: BADPARAM 100, BADCHECKSUM 2,
			// AUTH_FAILURE 104 and anything else 101. Each of these still returns OK.
			case SUCCESS:
				Response = LbusResponder.getStandardResponse(true, 0, "");
			break;
			
			case BADPARAM:
				Response = LbusResponder.getNewStandardResponse(false, 100, "One of more parameters are invalid");
			break;
			
			case BADCHECKSUM:
				Response = LbusResponder.getNewStandardResponse(false, 2, "Akey and checksum are not correct");
			break;
			
			case AUTH_FAILURE:
				Response = LbusResponder.getNewStandardResponse(false, 104, "Authorization invalid");
			break;
			
			default:
				Response = LbusResponder.getNewStandardResponse(false, 101, "General error");
			break;		
		}
		
		//Send response
		root.getLbusResponder().sendResponse(lbusMsg, Response.toString() );
		
		//Don't change state
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
