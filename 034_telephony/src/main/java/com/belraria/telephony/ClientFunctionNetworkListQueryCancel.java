/*
 * Handles networkListQueryCancel by asking the low-level network layer to abort a network list
 * fetch. It first requires telephony to be initialized and refuses CDMA platforms with code 103. A
 * SUCCESS result gives a success reply, and any other result gives carrier failure 102.
 */
package com.belraria.telephony;

import org.json.JSONObject;

public class ClientFunctionNetworkListQueryCancel extends AbstractClientFunction
{
   public static final String cmdName = "networkListQueryCancel";

   public ClientFunctionNetworkListQueryCancel() {
       super();
   }

   public ClientFunctionNetworkListQueryCancel(TelephonyServer root) {
       super(root);
   }

   @Override
   public int execute(LunaBusMessage lbusMsg, String... optArgs) {
      LowLevelReturnCode rc;
      JSONObject response;

      // check state of telephony initialization
      response = root.getJSONResponseForTelephonyInitialized();
      if (response != null) {
         root.getLbusResponder().sendResponse(lbusMsg, response.toString());
         return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
      }

      // This point is reached only with a null response, so the CDMA check alone decides whether
      // the request is refused.
      if  ((response == null) && (root.isPlatformCDMA() == true))  {
         response = LbusResponder.getNewStandardResponse(false, 103, "Not supported by this network type");
         root.getLbusResponder().sendResponse(lbusMsg, response.toString());
         return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
      }

      rc = LowLevelTILNetwork.cancelGetNetworkList();
      // Every return code other than SUCCESS maps to the same generic failure reply.
      switch (rc) {
         case SUCCESS:
            response = LbusResponder.getStandardResponse(true, 0, "");
            break;
         default:
            response = LbusResponder.getNewStandardResponse(false, 102, "Carrier network returned failure");
            break;
      }

      root.getLbusResponder().sendResponse(lbusMsg, response.toString());
      return TelephonyServer.HANDLE_METHOD_RETURN_OK;
   }
}
