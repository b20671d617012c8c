/*
 * Handles hacSet. It reads the enable flag, stores it on the server once the network is ready and
 * pushes the change outward. When the current audio scenario is phone_front_speaker, it enqueues
 * an internal audioProfileSet request so the audio profile follows the new state. It then notifies
 * hac subscribers using the same builder as the query.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionHacSet extends AbstractClientFunction {

    public static final String cmdName = "hacSet";
    
    public static final String ARG_IN_ENABLE = "enable";
    
    public ClientFunctionHacSet() {
     
    } 

    public ClientFunctionHacSet(TelephonyServer root) {
        super(root);
    } 

    @Override
    public int execute(LunaBusMessage lbusMsg, String... optArgs) {
        QNDLogger log = TelephonyServer.getLog();

        JSONObject jsonin = null;
        
        boolean hacEnabled = false;
        try {
            jsonin = lbusMsg.getSvcMsg().getJSONPayload();
            if (jsonin == null) {
                log.logMessage("ClientFunctionHacSet::execute(): NULL payload!");
                return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
            }
            // A missing enable key reads as false, so a request without it turns HAC off.
            hacEnabled = jsonin.optBoolean(ARG_IN_ENABLE);
        } catch (JSONException jex) {
            if (jsonin == null) {
                log.logMessage("ClientFunctionHacSet::execute(): NULL payload!");
            } else {
                log.logMessage("ClientFunctionHacSet::execute(): exception " + jex.toString() +
                        ", json string = " + jsonin.toString());
            }
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }
        
        // Payload errors return before this check without replying; from here on every path sends
        // a response.
        JSONObject response = root.getJSONResponseForNetworkReady();
        if (response != null) {
            root.getLbusResponder().sendResponse(lbusMsg, response.toString());
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }

        root.setHacEnabled(hacEnabled);
        response = LbusResponder.getStandardResponse(true,0,"");

        // With the front speaker active, re-post an audio profile request matching the new HAC state.
        if (root.getCurrentScenario().equals("phone_front_speaker")) {
            // Profile 12 is requested when HAC is enabled and 0 otherwise; the request goes onto
            // the server's message queue instead of being executed here.
            int audioProfile = hacEnabled ? 12 : 0;
            log.logMessage("ClientFunctionHacSet::execute(): Phone front speaker active, and hac is now" + hacEnabled
                    + "so self-posting ClientFunctionAudioProfileSet " + audioProfile + " 0");
            String profileJson = CommonJSON.audioProfileString(audioProfile, 0);
            LunaBusMessage internalMsg = LunaBusMessage.createInternalLunaBusMessage("audioProfileSet",
                    profileJson);
            root.enqueueLbusMessage(internalMsg);
        }

        // Send notification that HAC has been changed.
        JSONObject notification = ClientFunctionHacQuery.buildResponse(hacEnabled, true);
        // The notification always carries subscribed true and is sent before the reply to the
        // caller.
        if (notification != null) {
            root.getLbusNotifier().sendNotificationToSubscribers("hac", notification.toString());
        }
        
        root.getLbusResponder().sendResponse(lbusMsg, response.toString());
        return TelephonyServer.HANDLE_METHOD_RETURN_OK;
    }
}
