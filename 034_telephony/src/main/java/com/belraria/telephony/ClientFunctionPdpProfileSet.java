/*
 * Handles pdpProfileSet. It reads a slot and up to nine profile fields from the request and writes
 * them to that CDMA PDP profile through the low-level programming layer. Any field the request
 * omits is passed as the literal string "useexisting" instead of a value. Success gives a plain
 * success reply, an authorization failure gives code 104, and any other result gives code 101.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionPdpProfileSet extends AbstractClientFunction
{

   public static final String cmdName = "pdpProfileSet";
    public static final String ARG_SLOT = "slot";
    public static final String ARG_NAI = "nai";
    public static final String ARG_HASPI = "haspi";
    public static final String ARG_AAASPI = "aaaspi";
    public static final String ARG_HOMEADDR = "homeaddr";
    public static final String ARG_PRIMHA = "primha";
    public static final String ARG_SECHA = "secha";
    public static final String ARG_REVTUNNEL = "revtunnel";
    public static final String ARG_AAAPASSWORD = "aaapassword";
    public static final String ARG_HAPASSWORD = "hapassword";
    /**
     * Fallback value passed for every field the request leaves out. It is a value string, not a
     * request key.
     */
    public static final String ARG_USEEXISTING = "useexisting";

   public ClientFunctionPdpProfileSet() {
       super();
   }

   public ClientFunctionPdpProfileSet(TelephonyServer root) {
       super(root);
   }

   @Override
   public int execute(LunaBusMessage lbusMsg, String... optArgs) {
      QNDLogger log = TelephonyServer.getLog();
      JSONObject jsonin = null;
      // slot is assigned only inside the try block. Every path out of the catch returns, so slot
      // is always set before setPdpProfile reads it.
      int slot;
      String nai = ARG_USEEXISTING;
      String haspi = ARG_USEEXISTING;
      String aaaspi = ARG_USEEXISTING;
      String homeaddr = ARG_USEEXISTING;
      String primha = ARG_USEEXISTING;
      String secha = ARG_USEEXISTING;
      String revtunnel = ARG_USEEXISTING;
      String aaapassword = ARG_USEEXISTING;
      String hapassword = ARG_USEEXISTING;
      JSONObject response;
      LowLevelReturnCode rc;

      // Get params
      try {
         jsonin = lbusMsg.getSvcMsg().getJSONPayload();

         if (jsonin == null) {
            log.logMessage("ClientFunctionPdpProfileSet::execute(): NULL payload!");
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
         }

         // optInt returns 0 for an absent or non-numeric slot, so such a request writes slot 0.
         slot = jsonin.optInt(ARG_SLOT);
         // Each optString falls back to "useexisting". For example, {"slot":1,"nai":"x"} sends nai
         // as "x" and the other eight fields as "useexisting".
         nai = jsonin.optString(ARG_NAI, ARG_USEEXISTING);
         haspi = jsonin.optString(ARG_HASPI, ARG_USEEXISTING);
         aaaspi = jsonin.optString(ARG_AAASPI, ARG_USEEXISTING);
         homeaddr = jsonin.optString(ARG_HOMEADDR, ARG_USEEXISTING);
         primha = jsonin.optString(ARG_PRIMHA, ARG_USEEXISTING);
         secha = jsonin.optString(ARG_SECHA, ARG_USEEXISTING);
         revtunnel = jsonin.optString(ARG_REVTUNNEL, ARG_USEEXISTING);
         aaapassword = jsonin.optString(ARG_AAAPASSWORD, ARG_USEEXISTING);
         hapassword = jsonin.optString(ARG_HAPASSWORD, ARG_USEEXISTING);

      } catch(JSONException jex) {
         if (jsonin == null) {
            log.logMessage("ClientFunctionPdpProfileSet::execute(): NULL payload!");
         } else {
            log.logMessage("ClientFunctionPdpProfileSet::execute(): exception " + jex.toString() + ", json string = " + jsonin.toString());
         }
         return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
      }

      rc = LowLevelTILCDMAProgramming.setPdpProfile(slot, nai, haspi, aaaspi, homeaddr, primha, secha, revtunnel, aaapassword, hapassword);
      // AUTH_FAILURE is singled out as code 104. Every other non-success code becomes general
      // error 101, not the carrier failure 102 that the query commands use.
      switch (rc) {
         case SUCCESS:
            response = LbusResponder.getStandardResponse(true, 0, "");
            break;
         case AUTH_FAILURE:
            response = LbusResponder.getNewStandardResponse(false, 104, "Authorization invalid");
            break;
        default:
                response = LbusResponder.getNewStandardResponse(false, 101, "General error");
                break;
      }

      // Once a reply has been sent, the method returns OK whatever the low-level outcome was. Only
      // payload errors return an error code.
      root.getLbusResponder().sendResponse(lbusMsg, response.toString());
      return TelephonyServer.HANDLE_METHOD_RETURN_OK;
   }
}
