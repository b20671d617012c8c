/*
 * Handles networkStatusQuery. It optionally registers the caller for network notifications, then
 * reports network state held on the server root: service state, registration, carrier name, data
 * registration, data type and cause code. These values are placed under an extended object. The
 * replies it sends carry a subscribed flag that echoes the request.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionNetworkStatusQuery extends AbstractClientFunction {
    public static final String cmdName = "networkStatusQuery";

    public static final String RSP_STATE = "state";
    public static final String RSP_REGISTRATION = "registration";
    public static final String RSP_NETWORKNAME = "networkName";
	public static final String RSP_DATA = "dataType";
    public static final String RSP_DATAREGISTRATION = "dataRegistered";
    public static final String RSP_CAUSECODE = "causeCode";

    @Override
    public int execute(LunaBusMessage lbusMsg, String... optArgs) {
        QNDLogger log = TelephonyServer.getLog();
        int ecode = 0;
        boolean subscribe = false;
        String JSONpayload = lbusMsg.getSvcMsg().getPayload();

        // A missing, empty or unparsable payload leaves subscribe false. A parse error is logged
        // but does not stop the query.
        if (JSONpayload != null && !JSONpayload.equals("")) {
            JSONObject opts;
            try {
                opts = new JSONObject(JSONpayload);
                subscribe = opts.optBoolean("subscribe", false);
            } catch (JSONException jex) {
                log.logErrorMessage("ClientFunctionNetworkStatusQuery::execute(): (get opt) exception " + jex.toString());
            }
        }

        // Subscription happens before the radio check, so the caller is registered even when this
        // call answers with the radio-off refusal.
        if (subscribe) {
            root.getLbusNotifier().subscribe("network", lbusMsg.getSvcMsg());
        }

        JSONObject response = root.getJSONResponseForRadioOn();
        if (response != null) {
			// Any failure while adding the flag is ignored, so the refusal is still sent.
			try {
				response.put("subscribed", subscribe);
			} catch (Exception e) {}
            root.getLbusResponder().sendResponse(lbusMsg, response.toString());
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }

        JSONObject jsonParams = new JSONObject();

        response = LbusResponder.getNewStandardResponse(true, ecode, "");

        try {
            response.put("subscribed", subscribe);
            // The values are read from state kept on the root rather than from a fresh modem
            // query. The two status values are sent as their toString text.
            jsonParams.put(RSP_STATE, root.getNetworkServiceStatus().toString());
			jsonParams.put(RSP_REGISTRATION, root.getNetworkRegistrationStatus().toString());
			jsonParams.put(RSP_NETWORKNAME, root.getNetworkCarrierName());
			jsonParams.put(RSP_DATAREGISTRATION, root.getDataRegistrationStatus());
			jsonParams.put(RSP_DATA, root.getNetworkDataType());
			jsonParams.put(RSP_CAUSECODE, root.getNetworkCauseCode());
            // Here the details are nested as a real JSON object under extended, not serialized
            // into the response text.
            response.put("extended", jsonParams);
        } catch(JSONException jex) {
            log.logMessage("ClientFunctionNetworkStatusQuery::execute(): exception " + jex.toString());
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }
        root.getLbusResponder().sendResponse(lbusMsg, response.toString());
        return TelephonyServer.HANDLE_METHOD_RETURN_OK;
    }
}
