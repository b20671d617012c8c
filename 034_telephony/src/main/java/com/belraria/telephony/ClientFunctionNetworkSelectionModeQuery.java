/*
 * Handles networkSelectionModeQuery by reading the modem's network selection mode. It answers with
 * a success response carrying a boolean automatic field, which is true only when the mode is
 * automatic.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionNetworkSelectionModeQuery extends AbstractClientFunction {

   public static String cmdName = "networkSelectionModeQuery";

   public static String RSP_AUTOMATIC = "automatic";

   public ClientFunctionNetworkSelectionModeQuery() {
       super();
   }

   public ClientFunctionNetworkSelectionModeQuery(TelephonyServer root) {
       super(root);
   }

   @Override
   public int execute(LunaBusMessage lbusMsg, String... optArgs) {
      QNDLogger log = TelephonyServer.getLog();
      // The success response is built up front but sent only after the low-level query succeeds.
      JSONObject Response = LbusResponder.getNewStandardResponse(true, 0);

      LowLevelTILNetwork.SelectionModePayload rsp = LowLevelTILNetwork.getSelectionMode();
      // A failed low-level query is logged and the method returns without replying to the client.
      if (rsp.status != LowLevelReturnCode.SUCCESS) {
         log.logMessage("ClientFunctionNetworkSelectionModeQuery::execute(): TIL query returned error: " + rsp.status.toString());
         return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
      }

      try {
         // A manual mode, or any other mode that is not automatic, yields automatic:false.
         Response.put(RSP_AUTOMATIC, rsp.mode == LowLevelTILNetwork.SelectionMode.automatic);
      } catch(JSONException jex) {
         log.logMessage("ClientFunctionNetworkSelectionModeQuery::execute(): exception " + jex.toString());
         return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
      }
      root.getLbusResponder().sendResponse(lbusMsg, Response.toString());
      return TelephonyServer.HANDLE_METHOD_RETURN_OK;
   }
}
