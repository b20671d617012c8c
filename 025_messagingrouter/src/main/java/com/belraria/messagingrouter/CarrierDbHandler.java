package com.belraria.messagingrouter;

import com.belraria.luna.LSException;
import com.belraria.luna.service.LunaServiceThread;
import com.belraria.luna.service.MessageReceipt;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.oasis.boot.ConfigRoot;
import com.belraria.oasis.util.ZoneLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class subscribes to the Carrier DB service and passes its SMS
 * encoding settings on to the message router service.
 */
public class CarrierDbHandler {
    // Handles messages from the Carrier DB service that were asynchronously obtained
    public static final String CARRIERDB_RESPONSE_CATEGORY = "/cdbResponse";
    // This is the LUNA message router service
    private final MessagingRouterService msgRouterSrvc;
    // Every CarrierDbHandler made will create a registration with the Carrier DB service
    protected MessageReceipt cdbSrvcStatMsgRcpt;
    // This message receipt represents what we want persistent with the Carrier DB service
    // on updates to SMS encoding settings.
    protected MessageReceipt cdbSmsEncodingRcpt = null;
    protected static ZoneLogger logger = MessagingRouterService.getLogger(CarrierDbHandler.class.getSimpleName());

    /*****************************************************************************
     * Constructors
     *****************************************************************************/
    public CarrierDbHandler(MessagingRouterService messagingRouterService) {
        msgRouterSrvc = messagingRouterService;
        // Subscribe to cdb status updates to ensure a connection is there before we send
        if(null != msgRouterSrvc) {
            // The cast requires the service to be a LunaServiceThread. Replies are routed by
            // category and method name to notificationOfCarrierDbStatus. With a null service
            // nothing is subscribed, and the later callbacks would then fail on msgRouterSrvc.
            cdbSrvcStatMsgRcpt = ((LunaServiceThread)msgRouterSrvc).sendMessage(
                    "palm://com.belraria.lunabus/signal/registerServerStatus",
                    "{\"subscribe\":true,\"serviceName\":\"com.belraria.data.carriernetworksettings\"}",
                    CARRIERDB_RESPONSE_CATEGORY, "notificationOfCarrierDbStatus");
        }
    }

    /*****************************************************************************
     * Implementations of callback functions
     *****************************************************************************/
    /**
     * This function handles response messages from the Carrier DB Service 
     * @param msg represents a luna service message
     * @throws JSONException
     * @throws LSException
     */
    public void notificationOfCarrierDbStatus(ServiceMessage msg) throws JSONException, LSException {
        logger.finer("+++++notificationOfCarrierDbStatus");
        if(null != msg) {
            String msgPayLoad = msg.getPayload();
            if(null != msgPayLoad) {
                logger.finer("CarrierDb Notification Status Message" + msgPayLoad);
                JSONObject jsonObj = new JSONObject(msgPayLoad);
                if (null != jsonObj) {
                    boolean isConnected = jsonObj.getBoolean("connected");
                    // If they are connected, 
                    // We also want to subscribe to updates from the carrier db
                    if(isConnected) {
                        try {
                            // Subscribe to SMS encoding settings when not hosted
                            if(!ConfigRoot.isHosted()) {
                                logger.finer("Subscribing to SMS Encoding Settings");
                                // Cancelling first keeps at most one encoding subscription open
                                // across reconnects, so cdbSmsNotification is not called twice per
                                // update.
                                if(null != cdbSmsEncodingRcpt) {
                                    cdbSmsEncodingRcpt.cancel();
                                }
                                cdbSmsEncodingRcpt = ((LunaServiceThread)msgRouterSrvc).sendMessage(
                                    "palm://com.belraria.data.carriernetworksettings/getCurrentSettings",
                                    "{\"subscribe\":true,\"settings\":[\"smsEncoding\"]}",
                                    CARRIERDB_RESPONSE_CATEGORY, "cdbSmsNotification");
                            }
                        } catch (NullPointerException e) {
                            logger.severe("MessageRouter won't work right Caught Exception", e);
                        } catch(Exception e) {
                            logger.severe("MessageRouter won't work right Caught Exception", e);
                        }
                    }
                } else {
                    logger.severe("notificationOfCarrierDbStatus Msg payload is not a JSON object");
                }
            } else {
                logger.severe("notificationOfCarrierDbStatus Msg payload is not there");
            }
        } else {
            logger.severe("notificationOfCarrierDbStatus null service msg");
        }
        logger.finer("-----notificationOfCarrierDbStatus");
    }

    /**
     * This function handles a callback with SMS encoding related information.
     * @param srvcMsg represents the luna service message response
     * @throws JSONException
     * @throws LSException
     */
    public void cdbSmsNotification(ServiceMessage srvcMsg) throws JSONException, LSException {
        // In Normal GSM Handsets :
        // - Simple Character Set is bg7 (The default GSM Alphabet)
        // - Non-Simple Character Set is bucs2
        logger.finer("+++++cdbSmsNotification");
        String simpleCharEncoding = "bg7";
        String nonSimpleCharEncoding = "bucs2";
        if(null != srvcMsg) {
            JSONObject msg = srvcMsg.getJSONPayload();
            if(0 != msg.length()) {
                if(logger.getLogger().isFinestLoggable) {
                    logger.finest(msg.toString(2));
                }
                String smsEncodings = msg.optString("smsEncoding");
                // The two chains test substrings in different orders. For "ASCII 7-Bit, GSM
                // 7-Bit", non-simple finds GSM first and becomes bg7, while simple finds ASCII
                // 7-Bit first and becomes a7.
                if(null==smsEncodings || 0 ==smsEncodings.length() || smsEncodings.contains("Unicode")) {
                    nonSimpleCharEncoding = "bucs2";
                } else if(smsEncodings.contains("GSM 7-Bit")) {
                    nonSimpleCharEncoding = "bg7";
                } else if(smsEncodings.contains("ASCII 8-Bit")) {
                    nonSimpleCharEncoding = "a";
                } else if(smsEncodings.contains("ASCII 7-Bit")) {
                    nonSimpleCharEncoding = "a7";
                } else {
                    logger.warning("poorly formatted carrier db entry, only assume a7");
                    nonSimpleCharEncoding = "a7";
                }
                
                // An entry holding only "Unicode" matches none of these and falls through to a7
                // with a warning.
                if(null==smsEncodings || 0 ==smsEncodings.length() || smsEncodings.contains("ASCII 7-Bit")) {
                    simpleCharEncoding = "a7";
                } else if(smsEncodings.contains("GSM 7-Bit")) {
                    simpleCharEncoding = "bg7";
                } else if(smsEncodings.contains("ASCII 8-Bit")) {
                    simpleCharEncoding = "a";
                } else {
                    logger.warning("poorly formatted carrier db entry, only assume a7");
                    simpleCharEncoding = "a7";
                }
            } else {
                logger.finest("smsEncodings not specified in CarrierDB. Defaulting to GSM defaults");
            }
            msgRouterSrvc.setCharEncodingPreferences(simpleCharEncoding, nonSimpleCharEncoding);
        }
        logger.finer("-----cdbSmsNotification");
    }
}
