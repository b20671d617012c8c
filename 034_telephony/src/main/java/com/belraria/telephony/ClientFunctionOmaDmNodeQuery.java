/*
 * Handles omaDmNodeQuery. It reads a node name from the request, checks that the radio is on, and
 * asks the low-level modem-info layer for that node's value. A found value is returned as
 * {"value":...}, serialized into the text of a standard success response. A bad SIM file gives
 * code 106, a rejected node argument gives code 100, and any other failure gives code 102.
 */
package com.belraria.telephony;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionOmaDmNodeQuery extends AbstractClientFunction {

   public static final String cmdName = "omaDmNodeQuery";

   public static final String ARG_NAME_NODE = "node";
   public static final String RSP_VALUE = "value";

   public ClientFunctionOmaDmNodeQuery() {
       super();
   }

   public ClientFunctionOmaDmNodeQuery(TelephonyServer root) {
       super(root);
   }

   @Override
   public int execute(LunaBusMessage lbusMsg, String... optArgs) {
      QNDLogger log = TelephonyServer.getLog();
      JSONObject jsonin = null;
      String node = null;
      boolean success = false;
      String value = "";
      int ecode = 0;
      String etext = "";

      // Get params
      try {
         jsonin = lbusMsg.getSvcMsg().getJSONPayload();

         if (jsonin == null) {
            log.logMessage("ClientFunctionOmaDmNodeQuery::execute(): NULL payload!");
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
         }

         // optString returns an empty string, not null, for a missing key, so an absent node
         // reaches the low-level call as an empty name.
         node = jsonin.optString(ARG_NAME_NODE);

      } catch(JSONException jex) {
         if (jsonin == null) {
            log.logMessage("ClientFunctionOmaDmNodeQuery::execute(): NULL payload!");
         } else {
            log.logMessage("ClientFunctionOmaDmNodeQuery::execute(): exception " + jex.toString() + ", json string = " + jsonin.toString());
         }
         return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
      }

      // Sanity check
      if (node == null) {
         // Returns without sending a reply.
         return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
      }

      JSONObject response = root.getJSONResponseForRadioOn();
      if (response != null) {
         root.getLbusResponder().sendResponse(lbusMsg, response.toString());
         return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
      }

      LowLevelTILModemInfo.ModemInfoPayload rc;
      try{
         // An IllegalArgumentException from the low-level lookup is caught and answered with code
         // 100 instead of propagating.
         rc = LowLevelTILModemInfo.getOmaDmNode(node);
      } catch( IllegalArgumentException e ){
           TelephonyServer.getLog().logMessage( Level.SEVERE, "ClientFunctionOmaDmNodeQuery: bad parameter: " + e );
           response = LbusResponder.getNewStandardResponse(false, 100, "One of more parameters are invalid");
           root.getLbusResponder().sendResponse(lbusMsg, response.toString());
           return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
      }
      // rc.rc holds the status and rc.payload holds the node value. Only SUCCESS takes the
      // payload.
      switch (rc.rc) {
         case SUCCESS:
            success = true;
            value = rc.payload;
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

      // Failures keep their error message in etext. Only success replaces it with the JSON value
      // object, for example {"value":"1"}.
      if (success) {
         try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put(RSP_VALUE, value);
            etext = jsonParams.toString();
         } catch(JSONException jex) {
            log.logMessage("ClientFunctionOmaDmNodeQuery::execute(): exception " + jex.toString());
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
         }
      }

      response = LbusResponder.getNewStandardResponse(success, ecode, etext);
      root.getLbusResponder().sendResponse(lbusMsg, response.toString());

      return TelephonyServer.HANDLE_METHOD_RETURN_OK;
   }
}
