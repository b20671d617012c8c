/*
 * Answers the isTelephonyReady request by mapping the server's init state onto a set of readiness
 * flags and replying with them as one JSON object. An optional subscribe flag in the payload also
 * registers the caller for macrotelready notifications before the reply is sent. The SIM PIN check
 * runs only after the switch has set power, so it depends on that order.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionIsTelephonyReady extends AbstractClientFunction
{
	public static final String cmdName = "isTelephonyReady";

	public ClientFunctionIsTelephonyReady()
	{
		/* default constructor */
	}

	public ClientFunctionIsTelephonyReady(TelephonyServer root)
	{
		super(root);
	}
	
	@Override
	public int execute(LunaBusMessage lbusMsg, String... optArgs)
	{
		QNDLogger log = TelephonyServer.getLog();
		// Every flag starts false, so an init state not matched by the switch below leaves all of
		// them false and ecode at 0.
		boolean isTelephonyReady = false;
		boolean security = false;
		boolean emergency = false;
		boolean networkRegistered = false;
		boolean dataRegistered = false;
		boolean power = false;
		boolean tilReady = false;
		boolean subscribe = false;
		
		/****************** payload / options ********************/
		
		String JSONpayload = lbusMsg.getSvcMsg().getPayload();
		// A null or empty payload skips parsing, and a payload that is not valid JSON is only
		// logged, so in both cases subscribe stays false and the query still answers.
		if ((JSONpayload != null) && !JSONpayload.equals(""))
		{
			/* process options */
			JSONObject opts;
			try
			{
				opts = new JSONObject(JSONpayload);
				subscribe = opts.optBoolean("subscribe", false);
			}
			catch (JSONException jex)
			{
				log.logErrorMessage("ClientFunctionIsTelephony::execute(): (get opt) exception " + jex.toString());
			}
		}
		
		/****************** telephony logic *******************/
		int ecode = 0;
		switch(root.getInitState())
		{
			case TIL_ON__RADIO_OFF:
				tilReady = true;		// TIL is valid but radio is not yet on
				isTelephonyReady = false;
				emergency = false;
				networkRegistered = false;
				// ecode 1 is the only non-zero code here and marks the radio-off state; the three
				// radio-on states reply with 0.
				ecode=1;
				break;
			case TIL_ON__RADIO_ON__EMERGENCYLIMITED:
				tilReady = true;		// TIL is valid
				isTelephonyReady = true;
				emergency = true;
				networkRegistered = false;
				ecode=0;
				power = true;
				break;
			case TIL_ON__RADIO_ON__NOTREGISTERED:
				tilReady = true;		// TIL is valid
				isTelephonyReady = false;
				emergency = false;
				networkRegistered = false;
				ecode=0;
				power = true;
				break;
			case TIL_ON__RADIO_ON__REGISTERED:
				tilReady = true;		// TIL is valid
				isTelephonyReady = true;
				emergency = false;
				networkRegistered = true;
				power = true;
				ecode=0;
				// Data registration is queried only in the registered state; in every other state
				// dataRegistered stays false.
				dataRegistered = root.getDataRegistrationStatus();
				break;
		}
		
		/* SIM lock state is only reported on GSM with the radio on */
		
		if (power)
		{
			security = (root.isPlatformGSM()) && LowLevelTILGSMSIMSecurity.isPin1Locked();
		}
			
		
		if (subscribe)
			root.getLbusNotifier().subscribe("macrotelready", lbusMsg.getSvcMsg());
		
		try
		{
			JSONObject etext = new JSONObject();
			etext.put("ready", isTelephonyReady);
			etext.put("radioConnected", tilReady);
			// The same security value is written under two keys.
			etext.put("security", security);
			etext.put("securityLocked", security);
			etext.put("emergency", emergency);
			etext.put("networkRegistered", networkRegistered);
			etext.put("dataRegistered", dataRegistered);
			etext.put("power", power);
			JSONObject Response = LbusResponder.getNewStandardResponse(true, ecode, etext.toString());
			root.getLbusResponder().sendResponse(lbusMsg, Response.toString());
			
		}
		catch (JSONException jex)
		{
			log.logMessage("ClientFunctionIsTelephony::execute(): exception " + jex.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
