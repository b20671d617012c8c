/*
 * Handles the networkListQuery command. After a radio-on gate, it asks the low-level network layer
 * for the list of visible networks and returns each one's name, id and radio access technology in
 * a JSON array. The array is wrapped in an object and serialized into the text of a standard
 * response, so the client receives it as a string rather than as a nested object. A radio refusal
 * or failed fetch is answered with an error reply, while a JSON build failure is only logged.
 */
package com.belraria.telephony;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionNetworkListQuery extends AbstractClientFunction {

   public static final String cmdName = "networkListQuery";

   public static final String RSP_NETWORKS = "networks";
   public static final String RSP_NAME = "name";
   public static final String RSP_ID = "id";
   public static final String RSP_RAT = "rat";

   public ClientFunctionNetworkListQuery() {
       super();
   }

   public ClientFunctionNetworkListQuery(TelephonyServer root) {
       super(root);
   }

   @Override
   public int execute(LunaBusMessage lbusMsg, String... optArgs) {
      QNDLogger log = TelephonyServer.getLog();
      boolean success = false;
      int ecode = 0;
      String etext = "";

      // A non-null result is a ready-made refusal and null means proceed. The refusal is sent
      // unchanged and the method reports an error to its caller.
      JSONObject response = root.getJSONResponseForRadioOn();
      if (response != null) {
         root.getLbusResponder().sendResponse(lbusMsg, response.toString());
         return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
      }

      LowLevelTILNetwork.NetworkList rc = LowLevelTILNetwork.getNetworkList();
      // Only SUCCESS counts. Every other status falls through to the generic carrier failure, code
      // 102.
      switch (rc.status) {
         case SUCCESS:
            success = true;
            break;
         default:
            break;
      }

      if (!success) {
         ecode = 102;
         etext = "Carrier network returned failure";
      } else {
         try {
            JSONObject jsonParams = new JSONObject();
            JSONArray nets = new JSONArray();
            // Each network becomes an object with name, id and rat keys, and an empty list yields
            // {"networks":[]}.
            for (LowLevelTILNetwork.NetworkInfo n: rc.networks) {
               JSONObject jsonNet = new JSONObject();
               jsonNet.put(RSP_NAME, n.name);
               jsonNet.put(RSP_ID, n.id);
               jsonNet.put(RSP_RAT, n.rat);
               nets.put(jsonNet);
            }
            jsonParams.put(RSP_NETWORKS, nets);
            // The serialized object reuses etext, so a success reply carries code 0 with text such
            // as {"networks":[{"name":...,"id":...,"rat":...}]}.
            etext = jsonParams.toString();
         } catch(JSONException jex) {
            log.logMessage("ClientFunctionNetworkListQuery::execute(): exception " + jex.toString());
            // Returns without sending any reply to the client.
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
         }
      }

      response = LbusResponder.getNewStandardResponse(success, ecode, etext);
      root.getLbusResponder().sendResponse(lbusMsg, response.toString());
      return TelephonyServer.HANDLE_METHOD_RETURN_OK;
   }
}
