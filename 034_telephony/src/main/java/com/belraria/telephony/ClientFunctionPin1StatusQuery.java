/*
 * Serves the pin1Status bus request. It can subscribe the caller to "pin1" notifications, and it
 * replies with the SIM's PIN1 lock state and remaining PIN and PUK attempts. The option is parsed
 * first, then the subscription is made, then the radio-on and non-CDMA gates are checked. If both
 * gates pass, one SIM-security status query fills the "extended" block of a success reply. Each
 * reply built here carries a "subscribed" flag.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

import com.belraria.telephony.LowLevelTILGSMSIMSecurity.LLTSimSecPinStatus;
import com.belraria.telephony.LowLevelTILGSMSIMSecurity.LLTSimSecPinStatusReturn;
import com.belraria.telephony.TelephonyServer.BootSecurityStateGSM;

public class ClientFunctionPin1StatusQuery extends AbstractClientFunction {
	public static final String cmdName = "pin1Status";
	
	// OUT ARGS
	public final static String RSP_ENABLED = "enabled";
	public final static String RSP_REQUIRED = "pinrequired";
	public final static String RSP_PINATTEMPTSREMAINING = "pinAttemptsRemaining";
	public final static String RSP_PUKATTEMPTSREMAINING = "pukAttemptsRemaining";
	public final static String RSP_PUKLOCKED = "pukrequired";
	public final static String RSP_SIMLOCKED = "simlocked";
	public final static String RSP_DEVICELOCKED = "devicelocked";
	
	// INPUT ARGS
	// subscribe
	
	public ClientFunctionPin1StatusQuery() {
		super();
	}
	
	public ClientFunctionPin1StatusQuery(TelephonyServer root) {
		super(root);
	}
			
	@Override
	public int execute(LunaBusMessage lbusMsg, String... optArgs) {
		QNDLogger log = TelephonyServer.getLog();
		int ecode = 0;		
		boolean subscribe = false;
		//get opts
		{
			// Bad or empty JSON only logs an error; the query goes on with subscribe false.
			String JSONpayload = lbusMsg.getSvcMsg().getPayload();
		    if (JSONpayload != null && !JSONpayload.equals("")) {
						try {
							JSONObject opts = new JSONObject(JSONpayload);
							subscribe = opts.optBoolean("subscribe", false);
						} 
						catch (JSONException jex) {
							// could not parse the JSON... 
							log.logErrorMessage("ClientFunctionPin1StatusQuery::execute(): (get opt) exception " + jex.toString());
						}
		    }
		}
		
		// Subscribing happens before the radio and platform checks, so the subscription stands
		// even if this call returns an error.
		if (subscribe) {
			// accept in any state
			root.getLbusNotifier().subscribe("pin1",lbusMsg.getSvcMsg());
		}

		// The radio check takes priority. The CDMA refusal, code 103, is built only when the radio
		// check produced no reply of its own.
		JSONObject response = root.getJSONResponseForRadioOn();
		if ( response == null && root.isPlatformCDMA()) {
			response = LbusResponder.getNewStandardResponse(false, 103, "Not supported by this network type");
		}

		if ( response != null ) {
			try { response.put("subscribed",subscribe); } catch(Exception exc) {}
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		//////////////////////////////////////////////////////////////////////////////////////////
				
		// make til call
		LLTSimSecPinStatusReturn status = LowLevelTILGSMSIMSecurity.pin1StatusQuery();

		
		// parse response...
		JSONObject jsonParams = new JSONObject();
		// Once the gates pass, the reply is always marked success, whatever state the SIM reports;
		// the lock details live in "extended".
		response = LbusResponder.getNewStandardResponse(true, ecode, "");
		try{ 
			response.put("subscribed",subscribe);

			// "enabled" comes from the server's boot security state, while "pinrequired" and the
			// other lock flags come from the fresh status query.
			jsonParams.put(RSP_ENABLED,(root.getBootSecurityStatus()==BootSecurityStateGSM.PINREQ));
			jsonParams.put(RSP_REQUIRED,(status.status==LLTSimSecPinStatus.pinrequired));
			jsonParams.put(RSP_PUKLOCKED,(status.status==LLTSimSecPinStatus.pukrequired));
			// simlocked is true for either simlocked or pinpermblocked, so a permanently blocked
			// PIN shows up as a SIM lock.
			jsonParams.put(RSP_SIMLOCKED,(status.status==LLTSimSecPinStatus.simlocked || status.status==LLTSimSecPinStatus.pinpermblocked));
			jsonParams.put(RSP_DEVICELOCKED,(status.status==LLTSimSecPinStatus.devicelocked));
			// The attempt counts are copied from the low-level status as returned, for both PIN
			// and PUK.
			jsonParams.put(RSP_PINATTEMPTSREMAINING, status.pinAttemptsRemaining);
			jsonParams.put(RSP_PUKATTEMPTSREMAINING, status.pukAttemptsRemaining);
			response.put("extended", jsonParams);
		}
		catch(JSONException jex) {
			log.logMessage("ClientFunctionPin1StatusQuery::execute(): exception " + jex.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		// Send back the response...
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;	
	}
}
