package com.belraria.messagingrouter;

import com.belraria.luna.LSException;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.oasis.util.Base64;
import com.belraria.oasis.util.ZoneLogger;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONException;

/**
 * Handles sorting messages into appropriate messages.
 * 
 *
 */
public class MessageSorter implements MessagingRouterTilConstants {
    protected static ZoneLogger logger = MessagingRouterService.getLogger(MessageSorter.class.getSimpleName());
    protected static final String SORTER_RESPONSE_CATEGORY = "/sorterResponse";
    protected static final String MESSAGE_HANDLER_RESPONSE_FUNCTION = "messageHandlerResponse";
    final MessagingRouterService lunaSvc;
    
    MessageSorter(MessagingRouterService service) {
        this.lunaSvc = service;
    }

    /*****************************************************************************
     * Sorting Helper Functions
     *****************************************************************************/
    /**
     * This method will determine if the binary SMS is a WAP message.
     * @param msg
     * @return
     */
    private boolean isBinarySmsAWapMessage(byte[] msg) {
        boolean isSmsAWapMsg = false;
        if(msg.length > 1 && 6 == msg[1]) { // byte 1 is 6 for a WAP message
            isSmsAWapMsg = true;
        }
        return isSmsAWapMsg;
    }
    
    /*****************************************************************************
     * public messaging methods
     *****************************************************************************/
    /**
     * Hand the SMS message to an application that can handle it.
     * Current scheme:
     * 0.  Binary message that is a WAP message
     * 1.  Registered SMS handler whose regex matches the body
     * 2.  Default handler
     * 
     * @param msgContainer
     */
    protected boolean handleIncomingMessage(SmsMessageSegmentContainer msgContainer) {
        logger.finest("handleIncomingMessage");
        boolean wasSmsHandled = false;
        // A "bbin" body is Base64 text and is decoded before the WAP check.
        if("bbin".equals(msgContainer.getBodyEncoding())) {
            logger.finest("handleIncomingMessage:: bbin message, try as wap");
            byte[] completedBinaryMessage = Base64.decode(msgContainer.getCompletedBody());
            if((null != completedBinaryMessage) && isBinarySmsAWapMessage(completedBinaryMessage)) {
                WapMessage wapMessage = WapMsgTranslator.decodeWapMessage(completedBinaryMessage);
                // A WAP message skips the SMS handlers entirely and counts as handled.
                handleIncomingMessage(wapMessage);
                wasSmsHandled = true;
            }
        }
        if(!wasSmsHandled) {
            logger.finest("handleIncomingMessage:: look at sms handlers");
            Hashtable<String,String> smsHandlers =  MessagingRouterPrefs.getSmsHandlers();
            if(null != smsHandlers) {
                // First handle when we have a regular expression that we can match
                for(String keyRegex : smsHandlers.keySet()) {
                    logger.finest("looking for key regex " + keyRegex);
                    // String.matches needs the whole body to match. An invalid regex throws
                    // PatternSyntaxException out of this method.
                    if(msgContainer.getCompletedBody().matches(keyRegex)) {
                        // When we find a match, send message to handler
                        String smsHandler = smsHandlers.get(keyRegex);
                        logger.finest("sending to handler " + smsHandler);
                        if(null != smsHandler) {
                            if(logger.getLogger().isFinerLoggable) {
                                logger.finer("Sending to: " + smsHandler + " with JSON:" + msgContainer.toDebugJSONString());
                            }
                            lunaSvc.sendMessage(smsHandler, 
                                    msgContainer.toJSONString(), 
                                    SORTER_RESPONSE_CATEGORY, 
                                    MESSAGE_HANDLER_RESPONSE_FUNCTION);
                            wasSmsHandled = true;
                        }
                    }
                }
            } else {
                logger.finest("no sms handlers registered");
            }
        } 
        if(!wasSmsHandled) {
            // Not a special message
            String smsDefaultHandler = MessagingRouterPrefs.getDefaultSmsHandler();
            if(null != smsDefaultHandler) {
                if(logger.getLogger().isFinerLoggable) {
                    logger.finer("Sending to: " + smsDefaultHandler + " with JSON:" + msgContainer.toDebugJSONString());
                }
                lunaSvc.sendMessage(smsDefaultHandler, 
                        msgContainer.toJSONString(), 
                        SORTER_RESPONSE_CATEGORY, 
                        MESSAGE_HANDLER_RESPONSE_FUNCTION);
                wasSmsHandled = true;
                // Also forward the SMS to the Bluetooth service handler, if one is set
                String btServiceSmsHandler = MessagingRouterPrefs.getBluetoothServiceSmsHandler();
                if(null != btServiceSmsHandler) {
                    logger.finer("Sending SMS to Bluetooth Service");
                    lunaSvc.sendMessage(btServiceSmsHandler, 
                            msgContainer.toJSONString(), 
                            SORTER_RESPONSE_CATEGORY, 
                            MESSAGE_HANDLER_RESPONSE_FUNCTION);
                }
                
            } else {
                // The message is dropped and false is returned.
                logger.severe("Default SMS Handler wasn't set so we lost the message"); 
            }
        }
        return wasSmsHandled;
    }
    
    /**
     * This method handles WAP message containers
     * @param msgContainer
     * @return
     */
    protected boolean handleIncomingMessage(WapMessageSegmentContainer msgContainer) {
        return handleIncomingMessage(msgContainer.getCompletedWapMessagePayload());
    }

    /**
     * Hand the WAP message to the handlers registered for its
     * X-WAP application id.
     * 
     * @param msg
     */
    protected boolean handleIncomingMessage(WapMessage msg) {
        boolean wasHandled = false;
        String xWapAppId = Integer.toString(msg.getXWapApplicationId());
        Hashtable<String,ArrayList<String>> wapHandlers =  MessagingRouterPrefs.getWapHandlers();
        if(null != wapHandlers) {
            ArrayList<String> specificWapHandlers = wapHandlers.get(xWapAppId);
            if(null != specificWapHandlers) {
                for(String wapHandler : specificWapHandlers) {
                    if(logger.getLogger().isFinerLoggable) {
                        logger.finer("WAP Handler: " + wapHandler);
                    }
                    lunaSvc.sendMessage(wapHandler, 
                            msg.toJSONString(), 
                            SORTER_RESPONSE_CATEGORY, 
                            MESSAGE_HANDLER_RESPONSE_FUNCTION);
                }
                wasHandled = true;
            }
        }
        
        if(!wasHandled) {
            logger.warning("We recieved a WAP message but there were no message handlers");
        }
        
        return wasHandled;
    }
    
    /**
     * Reply callback named by MESSAGE_HANDLER_RESPONSE_FUNCTION; it only logs.
     */
    public void messageHandlerResponse(ServiceMessage msg) throws JSONException, LSException {
        // Placeholder in case we need to verify anything here
        logger.finest("Called messageHandlerResponse");
    }
}
