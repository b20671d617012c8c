/*
 * Handles networkSet. It reads an automatic flag and a network id from the request, validates them
 * and checks that the radio is on. It then asks the low-level network layer to switch to automatic
 * or manual selection. On success it records the chosen id on the server root, clearing it in
 * automatic mode, so the root tracks the manual network in use. Invalid parameters give code 100
 * and a low-level failure gives code 102.
 */
package com.belraria.telephony;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionNetworkSet extends AbstractClientFunction {
    public static final String cmdName = "networkSet";

    public static final String ARG_IN_AUTOMATIC = "automatic";
    public static final String ARG_IN_ID = "id";

    public ClientFunctionNetworkSet() {
        super();
    }

    public ClientFunctionNetworkSet(TelephonyServer root) {
        super(root);
    }

    @Override
    public int execute(LunaBusMessage lbusMsg, String... optArgs) {
        QNDLogger log = TelephonyServer.getLog();
        JSONObject jsonin = null;
        boolean automatic = false;
        String id = "";
        try {
            jsonin = lbusMsg.getSvcMsg().getJSONPayload();

            if (jsonin == null) {
                log.logMessage("ClientFunctionNetworkSet::execute(): NULL payload!");
                return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
            }

            // get params
            automatic = jsonin.optBoolean(ARG_IN_AUTOMATIC);
            // optString returns an empty string for an absent key, and the check below treats that
            // as no id.
            id = jsonin.optString(ARG_IN_ID);
        } catch (JSONException jex) {
            if (jsonin == null) {
                log.logMessage("ClientFunctionNetworkSet::execute(): NULL payload!");
            } else {
                log.logMessage("ClientFunctionNetworkSet::execute(): exception " + jex.toString() + ", json string = " + jsonin.toString());
            }
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;

        } catch( IllegalArgumentException e ){
            TelephonyServer.getLog().logMessage( Level.SEVERE, "ClientFunctionNetworkSet: bad parameter: " + e );
            JSONObject response = LbusResponder.getNewStandardResponse(false, 100, "One of more parameters are invalid");
            root.getLbusResponder().sendResponse(lbusMsg, response.toString());
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }
        // Manual selection needs a non-empty id. For example, {} or {"automatic":false} is
        // rejected with code 100, while {"automatic":true} passes without any id.
        if (!automatic && id.equals("")) {
            JSONObject response = LbusResponder.getNewStandardResponse(false, 100, "One of more parameters are invalid");
            root.getLbusResponder().sendResponse(lbusMsg, response.toString());
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }

        // The radio gate runs after parameter validation, so a malformed request gets code 100
        // even when the radio is off.
        JSONObject response = root.getJSONResponseForRadioOn();
        if (response != null) {
            root.getLbusResponder().sendResponse(lbusMsg, response.toString());
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }

        // The id is passed in both modes. In automatic mode it is whatever the request held,
        // possibly empty.
        LowLevelReturnCode rc = LowLevelTILNetwork.setNetwork(automatic ? LowLevelTILNetwork.SelectionMode.automatic : LowLevelTILNetwork.SelectionMode.manual, id);

         switch (rc) {
            case SUCCESS:
               response = LbusResponder.getStandardResponse(true, 0, "");
               // Automatic mode stores an empty id and manual mode stores the requested one. A
               // failed switch leaves the stored id untouched.
               if (automatic) {
                  root.setNetworkId("");
               } else {
                  root.setNetworkId(id);
               }
               break;
            default:
               response = LbusResponder.getNewStandardResponse(false, 102, "Carrier network returned failure");
               break;
         }
        root.getLbusResponder().sendResponse(lbusMsg, response.toString());
        return TelephonyServer.HANDLE_METHOD_RETURN_OK;
    }
}
