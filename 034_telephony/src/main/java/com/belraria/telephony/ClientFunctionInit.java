package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * The 'init' function can also be used to reset the telephony driver. 
 * 
 */
public class ClientFunctionInit extends AbstractClientFunction
{
	public static final String cmdName = "initTelephony";
	public static final String ARG_IN_FORCE = "force";

	
	public ClientFunctionInit()
	{
		/* default constructor */
	}
	public ClientFunctionInit(TelephonyServer root)
	{
		super(root);
	}

	/**
	 * Replies success before returning, so the caller always gets an answer; a force request
	 * returns 2 instead of 10, presumably to make the caller run init again.
	 */
	@Override
	public int execute(LunaBusMessage lbusMsg, String...optArgs)
	{
		JSONObject jsonin = null;
		boolean forceFlag = false;
		
		try
		{
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			if (jsonin != null)
				forceFlag = jsonin.optBoolean(ARG_IN_FORCE);
		}
		catch (JSONException jex)
		{
			/* an unreadable payload is treated as no force */
		}
		
		// A missing or false "force" leaves initCount untouched, so a repeated init without force
		// does not reset state.
		if (forceFlag)
		{
			/* reset the initCount so the subsequent init runs again */
			root.initCount = 0;
			
		}
		
		JSONObject Response = LbusResponder.getNewStandardResponse(true, 0);
		root.getLbusResponder().sendResponse(lbusMsg, Response.toString());
	
		if (forceFlag)
			return TelephonyServer.SIG_REINIT;
		else
			return TelephonyServer.HANDLE_METHOD_RETURN_OK;
		
	}
}
