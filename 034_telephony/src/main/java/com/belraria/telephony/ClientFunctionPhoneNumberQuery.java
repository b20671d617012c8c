/*
 * Serves the phoneNumberQuery bus request. It optionally subscribes the caller to "phonenumber"
 * notifications and replies with the phone number read from the modem-info layer. The request
 * flows through three stages: option parsing, a telephony-initialized gate, and the low-level
 * lookup. Every reply it builds carries a "subscribed" flag that echoes the request's option.
 */
package com.belraria.telephony;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

import com.belraria.telephony.LowLevelTILModemInfo.ModemInfoPayload;

public class ClientFunctionPhoneNumberQuery extends AbstractClientFunction {
	public static final String cmdName = "phoneNumberQuery";
	
	// OUT ARGS
	public static final String RSP_NUMBER = "number";
	//(standardPayload+>number,subscribed)
	public static final String RSP_SUBSCRIBED = "subscribed";
	// INPUT ARGS
	//(+subscribe)
	public static final String ARG_SUBSCRIBE = "subscribe";
	
	public static int END_OFFSET = 5;
	//Input: (+subscribe)
	//Output: (standardPayload+>number,subscribed)
	
	public ClientFunctionPhoneNumberQuery() {
		super();
	}
	
	public ClientFunctionPhoneNumberQuery(TelephonyServer root) {
		super(root);
	}

	@Override
	public int execute(LunaBusMessage lbusMsg, String... optArgs) {
		QNDLogger log = TelephonyServer.getLog();
		boolean success = false;
		boolean subscribe = false;
		String number = "";
		int ecode = 0;
		String etext = "";	
		
		//get opts
		{
			// An empty, missing or unparsable payload leaves subscribe false; a parse failure is
			// logged but does not stop the request.
			String JSONpayload = lbusMsg.getSvcMsg().getPayload();
		    if (JSONpayload != null && !JSONpayload.equals("")) {
						try {
							JSONObject opts = new JSONObject(JSONpayload);
							subscribe = opts.optBoolean("subscribe", false);
						} 
						catch (JSONException jex) {
							// could not parse the JSON... 
							log.logErrorMessage("ClientFunctionNetworkStatusQuery::execute(): (get opt) exception " + jex.toString());
						}
		    }
		}
		
		// The subscription is registered before the readiness gate, so a caller can subscribe even
		// when this call itself answers with an error.
		if (subscribe) {
			// accept in any state
			root.getLbusNotifier().subscribe("phonenumber",lbusMsg.getSvcMsg());
		}
		
		JSONObject response = root.getJSONResponseForTelephonyInitialized();
		if ( response != null ) {
			// The not-ready reply still reports whether the subscription was taken, so the caller
			// knows it will get later notifications.
			try { response.put(RSP_SUBSCRIBED,subscribe); } catch(Exception exc) {}
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		//////////////////////////////////////////////////////////////////////////////////////////

		try {
			ModemInfoPayload rc = LowLevelTILModemInfo.getPhoneNumber();

			// Only SUCCESS sets success and the number. BADSIMFILE gives code 106, and every other
			// code gives 102 with a carrier-failure text.
			switch ( rc.rc ) {
			case SUCCESS:
				success = true;
				number = rc.payload;
				break;
			case BADSIMFILE:
				ecode = 106;
				etext = "Sim has bad file";
				break;
			default:
				ecode = 102;
				etext = "Carrier network returned failure";
				break;
			}
		} catch (IllegalArgumentException e) {
			TelephonyServer.getLog().logMessage(Level.SEVERE, "ClientFunctionPhoneNumberQuery: bad parameter: " + e);
			response = LbusResponder.getNewStandardResponse(false, 100, "One of more parameters are invalid");
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		// On success the error-text slot carries the number as a JSON string. For example, number
		// "5551234" makes etext {"number":"5551234"}, which the standard response then holds.
		if ( success ) {
			// payload is phone #
			try {
				JSONObject jsonParams = new JSONObject();
                jsonParams.put(RSP_NUMBER, number);
				etext = jsonParams.toString();
			} catch(JSONException jex) {
				log.logMessage("ClientFunctionPhoneNumberQuery::execute(): exception " + jex.toString());
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}

		}

		// Send back the response...
		response = LbusResponder.getNewStandardResponse(success, ecode, etext);
		// The subscribed flag is added to the final reply on both success and failure.
		try{ response.put(RSP_SUBSCRIBED,subscribe); } catch(JSONException jex) {
			log.logMessage("ClientFunctionPhoneNumberQuery::execute(): exception " + jex.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;		
	}
}
