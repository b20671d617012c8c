/*
 * Reports HAC state and can subscribe the caller to hac notifications. execute reads an optional
 * subscribe flag from the payload, registers the subscription and replies with buildResponse.
 * HacSet also uses buildResponse to build its change notification. The enabled flag comes from the
 * server, while availability is asked of the low-level audio layer on each build.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionHacQuery extends AbstractClientFunction {

    public static final String cmdName = "hacQuery";

    public static final String ARG_SUBSCRIBE = "subscribe";

    public static final String RSP_ENABLED = "enabled";
    public static final String RSP_AVAILABLE = "available";
    public static final String RSP_SUBSCRIBED = "subscribed";

    public ClientFunctionHacQuery() {
        
    }

    public ClientFunctionHacQuery(TelephonyServer root) {
        super(root);
    }

    @Override
    public int execute(LunaBusMessage lbusMsg, String... optArgs) {
        QNDLogger log = TelephonyServer.getLog();
        JSONObject json = null;

        boolean enabled = root.getHacEnabled();
        boolean subscribe = false;
        // A parse failure while the payload is still null is logged and tolerated, leaving
        // subscribe false; a parse error on an existing payload is answered with error 100.
        try {
            json = lbusMsg.getSvcMsg().getJSONPayload();
            if (json != null && !json.equals("")) {
                // optBoolean yields false when the subscribe key is missing.
                subscribe = json.optBoolean(ARG_SUBSCRIBE);
            }
        } catch (JSONException jex) {
            if (json == null || json.equals("")) {
                log.logErrorMessage("ClientFunctionHacQuery::execute(): NULL payload! -- but this is okay");
            } else {
                log.logErrorMessage("ClientFunctionHacQuery::execute(): exception " + jex.toString() + ", json string = "
                        + json.toString());
                JSONObject response = LbusResponder.getNewStandardResponse(false, 100, "One of more parameters are invalid");
                root.getLbusResponder().sendResponse(lbusMsg, response.toString());
                return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
            }
        }

        // The subscription is registered under "hac", the same key HacSet notifies on, before the
        // reply is sent.
        if (subscribe) {
            root.getLbusNotifier().subscribe("hac", lbusMsg.getSvcMsg());
        }

        JSONObject response = buildResponse(enabled, subscribe);
        if (response == null) {
            log.logErrorMessage("ClientFunctionHacQuery::execute(): JSON exception in building response");
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }

        root.getLbusResponder().sendResponse(lbusMsg, response.toString());
        return TelephonyServer.HANDLE_METHOD_RETURN_OK;
    }

    
    /**
     * Returns null on JSONException. Otherwise it returns a standard success response whose text
     * is the enabled/available object serialized as a string, plus a top-level subscribed field,
     * e.g. text {"enabled":true,"available":false} with subscribed true.
     */
    public static JSONObject buildResponse(boolean enabled, boolean subscribe) {
        String etext = "";
        boolean available = LowLevelTILAudio.isHacAvailable();

        try {
            JSONObject jsonParams = new JSONObject();    
            jsonParams.put(RSP_ENABLED, enabled);
            jsonParams.put(RSP_AVAILABLE, available);
            etext = jsonParams.toString();
            JSONObject response = LbusResponder.getNewStandardResponse(true, 0, etext);
            response.put(RSP_SUBSCRIBED, subscribe);
            return response;
        } catch (JSONException jex) {
            return null;
        }
    }
}
