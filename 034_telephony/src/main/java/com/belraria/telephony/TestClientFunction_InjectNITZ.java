/*
 * Injects a network-time (NITZ) update for testing, built from the JSON payload. execute reads a
 * required integer "timearray" and optional validity flags, a DST value and an offset in minutes.
 * It turns these into a TILMessage and places it at the front of root's queue, then sends the
 * standard true response. A missing or non-integer time array returns the error code before
 * anything is queued.
 */
package com.belraria.telephony;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestClientFunction_InjectNITZ extends AbstractClientFunction {
	public static final String cmdName = "testclient_injectnitz";

	public TestClientFunction_InjectNITZ()
	{
        super();
	}


	@Override
	public int execute(LunaBusMessage lbusMsg, String... optArgs)
	{
		QNDLogger log = TelephonyServer.getLog();
		log.logMessage("TestClientFunction_InjectNITZ: executing");

		JSONArray jsTimeArray = null;
		boolean jsDstValid = false;
		boolean jsTzValid = true;
		boolean jsTimeValid = true;
		int jsOffset = 0;
		int jsDstBit = 0;
		try {
			JSONObject jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			if (jsonin != null) {
			    // getJSONArray throws when "timearray" is absent, and the catch turns that into an
			    // error return.
			    jsTimeArray = jsonin.getJSONArray("timearray"); 
				// Each flag defaults to valid when its key is missing from a present payload.
				jsDstValid = jsonin.optBoolean("dstvalid", true);
				jsTzValid = jsonin.optBoolean("timezonevalid", true);
				jsTimeValid = jsonin.optBoolean("timevalid", true);
				jsOffset = jsonin.optInt("offset", 0);
				jsDstBit = jsonin.optInt("dst", 0);
			}
		} catch (Exception e) {
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		// Rebuilds the array as text with ", " separators, so [1, 2, 3] becomes "[1, 2, 3]".
		String timeArrayText = "[";
		try {
			for (int i = 0; i < jsTimeArray.length(); i++) {
				if (i != 0) { timeArrayText += ", "; }
				// getInt throws JSONException for a value that is not a number, which aborts with
				// the error code.
				String oneVal = "" + jsTimeArray.getInt(i);
				timeArrayText += oneVal;
			}
		} catch(JSONException jex) {
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		timeArrayText += "]";
		
		
		
		// Do the real work
		//Arguments: "timeConfidence" "time" "dstConfidence" "dst" "timezoneConfidence" "offsetInMinutes"
		String dstValidity = (jsDstValid) ? "dstvalid" : "dstinvalid";
		String timezoneValidity = (jsTzValid) ? "timezonevalid" : "timezoneinvalid";
		String timeValidity = (jsTimeValid) ? "timevalid" : "timeinvalid";
		
		TILMessage tilMsg = TILMessage.makeTILMessage_Networktime(
			timeValidity,
			timeArrayText,
			dstValidity,
			""+jsDstBit,
			timezoneValidity,
			""+jsOffset
			);

		// Put at the front so it is handled ahead of messages already waiting.
		root.enqueueTilMessageToFront(tilMsg, false);		
	
		log.logMessage("TestClientFunction_InjectNITZ: finished");
		
		JSONObject Response = LbusResponder.getStandardTrueResponse();
	    root.getLbusResponder().sendResponse(lbusMsg,  Response.toString());

        return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
	
	
}
