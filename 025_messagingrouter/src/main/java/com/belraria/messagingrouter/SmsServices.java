/*
 * Answers the SMS requests of the luna service by passing each request message straight to the
 * handler held by the shared MessagingRouterService. Every method checks for the handler first,
 * and without it replies with an error code of "-1" and a not-connected text instead of
 * forwarding.
 */
package com.belraria.messagingrouter;

import com.belraria.luna.LSException;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.oasis.util.ZoneLogger;

import org.json.JSONException;

public class SmsServices {
    public static final String SMS_RESPONSE_CATEGORY = "/sms";
    protected static ZoneLogger logger = MessagingRouterService.getLogger(SmsServices.class.getSimpleName());
    /**
     * The service's tilHandler is read again on each request, so a handler set or cleared after
     * construction takes effect on the next call.
     */
    MessagingRouterService service;
    
    public SmsServices(MessagingRouterService service){
        this.service = service;
    }
    
    // Public methods that respond to luna service requests
    
    public void sendsms(ServiceMessage msg) throws JSONException, LSException {
        logger.warning("SmsService:: Called sendsms");
        if(null != this.service.tilHandler) {
            // The handler receives the original message and is left to send the response itself;
            // this class sends only the not-connected error.
            this.service.tilHandler.sendSms(msg);
        }
        else {
            logger.severe("Not Connected to the TIL so we cant send messages");
            msg.respondError("-1", "Error: Not Connected to the TIL");
        }
    }
    
    public void setdeliverystate(ServiceMessage msg) throws JSONException, LSException {
        logger.finest("Called setreceivestate");
        if (null != service.tilHandler) {
            // Routes a delivery-state request to setSmsDeliveryState, which keeps the request name
            // and the handler method name different.
            this.service.tilHandler.setSmsDeliveryState(msg);
        } else {
            logger.severe("Not Connected to the TIL so we cant set deliverystate");
            msg.respondError("-1", "Error: Not Connected to the TIL");
        }
    }

    public void getnetworksettings(ServiceMessage msg) throws JSONException, LSException {
        logger.finest("Called getnetworksettings");
        if(null != this.service.tilHandler) {
            this.service.tilHandler.getNetworkSettings(msg);
        }
        else {
            logger.severe("Not Connected to the TIL so we cant get network settings");
            msg.respondError("-1", "Error: Not Connected to the TIL");
        }
    }
    
    public void setnetworksettings(ServiceMessage msg) throws JSONException, LSException {
        logger.finest("Called setnetworksettings");

        if(null != this.service.tilHandler) {
            this.service.tilHandler.setNetworkSettings(msg);
        }
        else {
            logger.severe("Not Connected to the TIL so we cant set network settings");
            msg.respondError("-1", "Error: Not Connected to the TIL");
        }  
    }
    
    public void transfersmsonsim(ServiceMessage msg) throws JSONException, LSException {
        logger.finest("Called tranfersmsonsim");
        if(null != this.service.tilHandler) {
            // Forwards to transferSmsMessagesFromSim, so the request only asks the handler to
            // begin moving the messages off the SIM.
            this.service.tilHandler.transferSmsMessagesFromSim(msg);
        }
        else {
            logger.severe("Not Connected to the TIL so we cant tell the TIL to start transferring messages.");
            msg.respondError("-1", "Error: Not Connected to the TIL");
        }
    }
}
