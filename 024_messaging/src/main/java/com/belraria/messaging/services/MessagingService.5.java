package com.belraria.messaging.services;
import com.belraria.data.carriernetworksettings.ActiveCarrierNetworkPrefs;
import com.belraria.data.carriernetworksettings.CarrierNetworkSettings;
import com.belraria.data.carriernetworksettings.IllegalMccMncException;
import com.belraria.data.carriernetworksettings.UnknownMccMncException;
import com.belraria.luna.LSException;
import com.belraria.luna.message.SimpleMessage;
import com.belraria.luna.service.MessageReceipt;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.messaging.data.MessagingPrefs;
import com.belraria.messaging.data.RichMessage;
import com.belraria.messaging.mms.MmsPrefs;
import com.belraria.messaging.mms.MmsTransportException;
import com.belraria.messaging.mms.MmsWapMessageListener;
import com.belraria.messaging.transports.MessagingUtility;
import com.belraria.messaging.transports.SMSTransport;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.DatabaseNotification;
import com.belraria.oasis.activerecord.Event;
import com.belraria.oasis.activerecord.LunaARService;
import com.belraria.oasis.activerecord.PrefsRecord;
import com.belraria.oasis.async.AsyncCallable;
import com.belraria.oasis.async.AsyncExecutor;
import com.belraria.pim.Part;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagingService extends LunaARService {
    
    /** SMS transport object that will manage non-IP SMS for this service */
    private SMSTransport smsTransport = null;
    
    /** MMS WAP transport object that will manage MMS sending/receiving */
    private MmsWapMessageListener mmsListener = null;
    
    /**
     * One entry per attachment sent out for resize or transcode. A message with two oversized
     * images yields two entries with the same msg.
     */
    public class PendingMessageWithAttachment {
        public MessageReceipt receipt;
        public RichMessage msg;
        public Part part;
        public String attachmentFilePath;
        public long maxImageSizeKB;
    }
    /**
     * Stays null until the first attachment is queued.
     */
    private List<PendingMessageWithAttachment> pendingMessagesWithAttachments = null;

    
    /** Our callback object for keeping track of messages that have been 
     * asynchronously handled. */
    public TransportCallbackThread transportThread;

    /**
     * Loaded on first need and shared across instances.
     */
    private static JSONObject defaultCarrierSettings = null;
    
    /**
     * Handles change notifications of the observed database tables and folders.
     */
    protected class ArObserversCategoryHandler 
    {
            /**
             * The handlers need the service to reach its subscriber list and to create the
             * transports on demand.
             */
            private MessagingService serviceInstance = null;
            public ArObserversCategoryHandler( MessagingService svcInst )
             {
                serviceInstance = svcInst;
             }
            
            public void catHandleSmallTest(ServiceMessage msg) throws LSException {
                logger.fine("catHandleSmallTest");
                msg.respond("hgfhd");
            }
            
            /**
             * activeCarrierNetworkPrefsTableChanged
             * notify all subscribers who are listing for "getAllMessagingPreferences"
             * that we have change. 
             * 
             * we will also tell the smsTransport object to reinitialize its SMS settings
             * and the mms listener about the change.
             *
             * @param  SimpleMessage<DatabaseNotification> message
             * @throws LSException
             */ 
            public void activeCarrierNetworkPrefsTableChanged(SimpleMessage<DatabaseNotification> message) throws JSONException, LSException {
                ActiveCarrierNetworkPrefs carNetPrefs = null;
                try {
                    carNetPrefs = PrefsRecord.get(ActiveCarrierNetworkPrefs.class);
                    // The new prefs are stored in MessagingUtility before the SMS and MMS
                    // transports are told to reload. If the prefs cannot be read, the handler
                    // returns before touching the transports or subscribers.
                    MessagingUtility.setCarrierNetPrefs(carNetPrefs);
                } catch (ActiveRecordException e) {
                    logger.fine("unable to retrieve carrier network settings");
                    return;
                }
                
                // The SMS transport is created on first use by any handler.
                if (smsTransport==null) {
                    smsTransport = SMSTransport.getInstance(serviceInstance);
                }
                smsTransport.initializeSMSSettings();
                
                if (mmsListener==null) {
                    mmsListener = getMmsWapMessageListener(serviceInstance);
                }
                
                // The MMS listener is updated on the async executor, so subscribers below may be
                // answered before the listener has finished.
                AsyncExecutor.execute( new AsyncCallable<Boolean>() {
                    public Boolean call() throws Exception {
                
                        mmsListener.activeCarrierNetworkPrefsTableChanged();
                        return true;
                    }
                }, "MMS async activeCarrierNetworkPrefsTableChanged");
                
                
                if (carNetPrefs!=null) {
                    CarrierNetworkSettings s = null;
                    try {
                        s = carNetPrefs.getCarrierNetworkSettings();
                    } catch (IllegalMccMncException e) {
                        logger.finer("activeCarrierNetworkPrefsTable changed but we couldn't get carrier networ settings - illegalmccmnc");
                        s = null;
                    } catch (UnknownMccMncException e) {
                        logger.finer("activeCarrierNetworkPrefsTable changed but we couldn't get carrier networ settings - unknownmccmnc");
                        s = null;
                    } catch (IOException e) {
                        logger.finer("activeCarrierNetworkPrefsTable changed but we couldn't get carrier networ settings - unknownmccmnc");
                        s = null;
                    }
                    // Only subscribers to getAllMessagingPreferences are notified. Each gets only
                    // the changed section under its own key, not the full preference set.
                    if (s != null) {
                        List<ServiceMessage> messages = serviceInstance.getSubscribedMessages();
                        for (ServiceMessage serviceMessage : messages) {
                            if (serviceMessage.getMethod().equals("getAllMessagingPreferences")) {
                                JSONObject response = new JSONObject();
                                response.put("carrierSettings", s.getMessagingSettings());
                                serviceMessage.respond(response.toString());
                            }
                        }
                    }
                }
            }
            
        /**
         * mmsPrefsTableChanged
         * 
         * this gets triggered when the mms prefs table changes.  it then sends observers the change
         * 
         * @param SimpleMessage<DatabaseNotification> message
         * @throws JSONException
         * @throws LSException
         */
        public void mmsPrefsTableChanged(SimpleMessage<DatabaseNotification> message) throws JSONException, LSException {
            logger.finer("+++++mmsPrefsTableChanged");
            MmsPrefs mmsPrefs = null;
            try {
                mmsPrefs = PrefsRecord.get(MmsPrefs.class);
                MessagingUtility.setMMSPrefs(mmsPrefs);
            } catch (ActiveRecordException e) {
                logger.fine("unable to retrieve carrier network settings");
                return;
            }
            
            if (mmsListener==null) {
                mmsListener = getMmsWapMessageListener(serviceInstance);
            }
            
            AsyncExecutor.execute( new AsyncCallable<Boolean>() {
                public Boolean call() throws Exception {
            
                    mmsListener.mmsPrefsTableChanged();
                    return true;
                }
            }, "MMS async mmsPrefsTableChanged");
            
            if (mmsPrefs!=null) {
                List<ServiceMessage> messages = serviceInstance.getSubscribedMessages();
                for (ServiceMessage serviceMessage : messages) {
                    if (serviceMessage.getMethod().equals("getAllMessagingPreferences")) {
                        JSONObject response = new JSONObject();
                        response.put("mmsPrefs", mmsPrefs);
                        serviceMessage.respond(response.toString());
                    }
                }
            }
        }
        
        /**
         * messagingPrefsTableChanged
         * 
         * this gets triggered when the messaging prefs table changes.  it then sends observers the change
         * 
         * @param SimpleMessage<DatabaseNotification> message
         * @throws JSONException
         * @throws LSException
         */
        public void messagingPrefsTableChanged(SimpleMessage<DatabaseNotification> message) throws JSONException, LSException {
            MessagingPrefs msgingPrefs = null;
            try {
                msgingPrefs = PrefsRecord.get(MessagingPrefs.class);
                MessagingUtility.setMessagingPrefs(msgingPrefs);
            } catch (ActiveRecordException e) {
                logger.fine("unable to retrieve carrier network settings");
                return;
            }
            
            if (msgingPrefs!=null) {
                List<ServiceMessage> messages = serviceInstance.getSubscribedMessages();
                for (ServiceMessage serviceMessage : messages) {
                    if (serviceMessage.getMethod().equals("getAllMessagingPreferences")) {
                        JSONObject response = new JSONObject();
                        response.put("messagingPrefs", msgingPrefs);
                        serviceMessage.respond(response.toString());
                    }
                }
            }
        }
        
        /**
         * messagingFolderChanged
         * 
         * when messages are associated with the folder we get triggered
         * to send that message
         * 
         * @param SimpleMessage<DatabaseNotification> message
         */
        public void messagingFolderChanged(SimpleMessage<DatabaseNotification> message) {
            List<Event> eventsList = message.getPayload().getEvents();
            for (Event event : eventsList) {
                // Only association events, meaning a message placed in the watched folder, trigger
                // a send. Other event types are ignored.
                if (event.getType()==Event.Type.ASSOCIATED) {
                    long msgId = event.getAssociateId();
                    RichMessage msg = null;
                    try {
                        msg = ActiveRecord.findById(RichMessage.class, msgId);
                    } catch (ActiveRecordException e) {
                        logger.warning("AR exception trying to retrieve the message that was associated with the outbox");
                    }
                    if (msg==null) {
                        logger.warning("couldn't retrieve the message that was associated with the outbox");
                        // Returning here skips any remaining events in this notification, not just
                        // the current one.
                        return;
                    }
                    // Sends by message type. An IM goes to the callback thread as a sendImMessage
                    // request, an SMS goes straight to the SMS transport, and an MMS may first
                    // need attachment processing.
                    if (msg.getMessageType().equals("IM")) {
                        SimpleMessage<MessagingUtility.SendImRequestJson> sendImRequestMessage = new SimpleMessage<MessagingUtility.SendImRequestJson>();
                        sendImRequestMessage.setPayload(new MessagingUtility.SendImRequestJson(msg.getIdAsString()));
                        sendImRequestMessage.setCategory("/");
                        sendImRequestMessage.setMethod("sendImMessage");
                        transportThread.postMessage(sendImRequestMessage);
                    } else if (msg.getMessageType().equals("SMS")) {
                        if (smsTransport==null) {
                            smsTransport = SMSTransport.getInstance(serviceInstance);
                        }
                        smsTransport.sendMessage(msg);
                    } else if (msg.getMessageType().equals("MMS")) {
                        if (mmsListener==null) {
                            mmsListener = getMmsWapMessageListener(serviceInstance);
                        }
                        boolean dontSend = false;
                        try {
                           // An MmsTransportException arrives after resizeImages has already
                           // marked the message failed and told the listener. Both exceptions keep
                           // the message from being handed over here.
                           dontSend = resizeImages(msg);
                        } catch (IOException e) {
                            dontSend = true;
                        } catch (MmsTransportException e) {
                            dontSend = true;
                        }
                        if (dontSend || dontSend){
                            logger.warning("not sending yet b/c we're waiting for resize");
                        } else {
                            mmsListener.handleMmsMessageMovedToWatchFolder(msg);
                        }
                    }
                }
            }
        }
    }
    /**
     * Returns the per-attachment limit in KB, already reduced by the 20 KB headroom. A failed
     * carrier lookup leaves c null, which selects the default settings. Throws JSONException if
     * the default record has no mmscMessageSizeLimit.
     */
    private long getMaxMmsAttachmentSize() throws ActiveRecordException, JSONException {
        ActiveCarrierNetworkPrefs prefs = MessagingUtility.getCarrierPrefs();
        CarrierNetworkSettings c = null;
        try {
            c = prefs.getCarrierNetworkSettings();
        } catch (IllegalMccMncException e) {
            
        } catch (UnknownMccMncException e) {
            
        } catch (IOException e) {
            
        }
        //the settings field is in Kilobytes
        //we'll leave some buffer room of 20 KB
        long maxImageSizeKB = 0;
        if (c!=null) {
            long msgSizeLimit = c.getMmscMessageSizeLimit();
            if (msgSizeLimit==0) {
                logger.finest("carrier setting does not have max size set");
                // The defaults are loaded once and kept in a static field shared by all service
                // instances.
                if (defaultCarrierSettings == null) {
                    getDefaultCarrierNetworkSettings();
                }
                // Leaves 20 KB of headroom under the carrier limit. A limit of 300 KB gives 280 KB
                // for the attachment. A limit of 0 counts as unset, so the default record's value
                // is used instead.
                maxImageSizeKB = defaultCarrierSettings.getInt("mmscMessageSizeLimit") - 20;
            } else {
                maxImageSizeKB = msgSizeLimit - 20;
            }
            logger.finest("carrier setting for max size " + maxImageSizeKB);
        } else {
            logger.finest("no carier settings record");
            if (defaultCarrierSettings == null) {
                getDefaultCarrierNetworkSettings();
            }
            maxImageSizeKB = defaultCarrierSettings.getInt("mmscMessageSizeLimit") - 20;
        }
        return maxImageSizeKB;
    }
    /**
     * resizeImages
     * requests a resize of oversized jpeg images and a transcode of device recorded videos,
     * and copies all other attachments into the message's attachment folder
     * 
     * @param RichMessage msg - mms message
     * @return true - we have to wait for a resize, false - nothing else to do
     */
    private boolean resizeImages(RichMessage msg) throws IOException, MmsTransportException {
        // Becomes true as soon as any part is queued for resize or transcode. The caller then
        // holds the message back instead of handing it to the MMS listener.
        boolean waitForResize = false;
        CarrierNetworkSettings carrierSettings = null;
        // Any lookup failure leaves carrierSettings null. That only changes the video resolution
        // chosen below, not whether the message is processed.
        try {
            ActiveCarrierNetworkPrefs prefs = MessagingUtility.getCarrierPrefs();
            carrierSettings = prefs.getCarrierNetworkSettings();
        } catch (IllegalMccMncException e) {
            
        } catch (UnknownMccMncException e) {
            
        } catch (IOException e) {
            
        } catch (ActiveRecordException e) {
            
        }
        try {
            long maxImageSizeKB = getMaxMmsAttachmentSize();
            // Parts are handled in order, and a failure on one part throws out of the loop.
            // Earlier parts may already have been copied or queued for resize, and later parts are
            // not touched.
            List<Part> parts = ActiveRecord.find(msg.parts.sqlAll());
            for (Part part : parts) {
                String mimeType = part.getMimeType();
                if (mimeType != null) {
                    mimeType = mimeType.toLowerCase();
                }
                String uri = part.getUri();

                if (mimeType != null && (mimeType.equals("image/jpeg") || mimeType.equals("image/jpg"))) {
                    File f = new File(uri);
                    // Integer division rounds the size down to whole KB, so a file can pass up to
                    // 1023 bytes over the limit. With a limit of 280 KB, a 287743-byte file counts
                    // as 280 KB and is not resized.
                    long len = f.length() / 1024;
                    if (len > maxImageSizeKB) {
                        String fileName = f.getName();                    
                        String attachFolderName = msg.getUniqueAttachmentFolderName();
                        // The folder name and file name are joined with no separator, so the
                        // folder name must already end with one.
                        String fullPath = new File(attachFolderName + fileName).getAbsolutePath();
                        
                        JSONObject payload = new JSONObject();
                        payload.put("inFile", uri);
                        payload.put("outFile", fullPath);
                        // The limit is kept in KB but jpegtranscode takes bytes, so 280 KB becomes
                        // 286720.
                        payload.put("size", maxImageSizeKB*1024); //jpegtranscode specifies size as in bytes
                        logger.warning("sending resizeImage message to jpegTranscode: " + payload.toString());
                        logger.info("limit size (KB) set to " + maxImageSizeKB);
                        
                        MessageReceipt receipt = sendMessage("palm://com.belraria.jpegtranscode/resizeImage", payload.toString(), "imageResizeCallback");
                        
                        if (pendingMessagesWithAttachments == null) {
                            pendingMessagesWithAttachments = new ArrayList<PendingMessageWithAttachment>();
                        }
                        PendingMessageWithAttachment data = new PendingMessageWithAttachment();
                        data.receipt = receipt;
                        data.msg = msg;
                        data.part = part;
                        data.attachmentFilePath = fullPath;
                        data.maxImageSizeKB = maxImageSizeKB;
                        pendingMessagesWithAttachments.add(data);
                        
                        // Stores the folder name the output path was built from, so the saved
                        // message points at the same folder as the pending resize.
                        msg.update(new String[]{"uniqueAttachmentFolderName"});
                        
                        waitForResize = true;
                    } else {
                        logger.warning("nothing to resize, file is only: " + len + " KB so just copy the attachment and send the message");
                        try {
                            msg.copyAttachment(new File(part.getUri()), part);
                            part.save();
                            msg.update(new String[]{"uniqueAttachmentFolderName"});
                        } catch (IOException e) {
                            logger.warning("Error copying attachment");
                            // Copy failure: the part is cleared and marked with status 1, and the
                            // message gets status 3 with error code 14. The listener is told the
                            // send was handled unsuccessfully before the exception ends
                            // processing.
                            part.setUri("");
                            part.setStatus(1);
                            part.save();
                            msg.setStatus(3);
                            msg.setStatusErrorCode(14);
                            mmsListener.messageHandled(msg,"Messaging Sent",false);
                            throw new MmsTransportException();
                        }
                    }
                } else if (mimeType != null && mimeType.startsWith("video")) {
                    logger.warning("***************resizeImages mimeType " + mimeType);
                    /* Device recorded videos get transcoded,
                     * any other video is sent as it is if its size is under the limit
                     */
                    String transcodeParams = part.getPartText();
                    File f = new File(uri);
                    long len = f.length()/1024;
                    
                    // Only files under this path count as device recorded and get transcoded. Any
                    // other video is copied unchanged if it is within the limit.
                    if (uri.startsWith("/media/internal/DCIM/")) {
                        logger.finest("sending device recorded video");
                        JSONObject jsonObjectTranscodeParams = null;
                        // Caller-supplied params are used only when the part text parses as a JSON
                        // object. Such params must carry their own inFile, because only the built
                        // defaults set it.
                        if ((null != transcodeParams) && (transcodeParams.startsWith("{")) && (transcodeParams.endsWith("}"))) {
                            try {
                                jsonObjectTranscodeParams = new JSONObject(transcodeParams);
                                logger.finest("transcode params provided");
                            } catch (JSONException e) {
                                logger.finest("provided params not valid");
                            }
                        }
                            
                        if (jsonObjectTranscodeParams==null) {
                            logger.finest("valid transcode params not provided, building them");
                            jsonObjectTranscodeParams = new JSONObject();
                            jsonObjectTranscodeParams.put("inFile", uri);
                            // The built defaults take the whole clip from its start, capped at the
                            // attachment limit in bytes.
                            jsonObjectTranscodeParams.put("clipLength", -1);
                            jsonObjectTranscodeParams.put("startOffset", 0);
                            jsonObjectTranscodeParams.put("maxOutputSize", maxImageSizeKB*1024); //transcode specifies size as in bytes
                        } 
                            
                        String fileName = f.getName();
                        // Keeps the base name and forces a .3gp extension: "clip.mp4" becomes
                        // "clip.3gp". A name whose only dot is at index 0, such as ".clip", gets
                        // ".3gp" appended instead.
                        int dot = fileName.lastIndexOf(".");
                        if (dot > 0) {
                            fileName = fileName.substring(0, dot) + ".3gp";
                        } else {
                            fileName = fileName + ".3gp"; 
                        }
        
                        String attachFolderName = msg.getUniqueAttachmentFolderName();
                        String fullPath = new File(attachFolderName + fileName).getAbsolutePath();
                        jsonObjectTranscodeParams.put("outFile", fullPath);

                        // The 352x288 size is used only when carrier settings exist and say not to
                        // send low-res video. Missing settings, including a failed lookup above,
                        // fall back to 176x144 with AMR audio at 15 fps.
                        if (carrierSettings != null && carrierSettings.getMmsSendLowResVideo() == false) {
                            logger.finest("sending 352x288 video");
                            jsonObjectTranscodeParams.put("picSize", "352x288");
                        } else {
                            //option to send lowres video
                            logger.finest("sending low res 176x144 video, AMR, 15fps");
                            jsonObjectTranscodeParams.put("picSize", "176x144");
                            jsonObjectTranscodeParams.put("audioCodec", "amrnb");
                            jsonObjectTranscodeParams.put("videoFrameRate", 15);
                        }
                        
                        /* bit rate is fixed at 800 kbps no matter what resolution, overriding any provided value */
                        logger.finest("adding in max bitrate params, set to 800");
                        // These are written after any caller-supplied params, so they always
                        // override them. 800000 bits per second is the 800 kbps in the log line.
                        jsonObjectTranscodeParams.put("passes", 2);
                        jsonObjectTranscodeParams.put("maxBitrate", 800000);
                        
                        transcodeParams = jsonObjectTranscodeParams.toString();
                        
                        logger.warning("sending palm://com.belraria.transcode/resizeMovie " + transcodeParams);
                        logger.info("limit size (KB) set to " + maxImageSizeKB);
                        MessageReceipt receipt = sendMessage("palm://com.belraria.transcode/resizeMovie", transcodeParams, "movieResizeCallback");
                        
                        if (pendingMessagesWithAttachments == null) {
                            pendingMessagesWithAttachments = new ArrayList<PendingMessageWithAttachment>();
                        }
                        PendingMessageWithAttachment data = new PendingMessageWithAttachment();
                        data.receipt = receipt;
                        data.msg = msg;
                        data.part = part;
                        data.attachmentFilePath = fullPath;
                        data.maxImageSizeKB = maxImageSizeKB;
                        pendingMessagesWithAttachments.add(data);

                        msg.update(new String[]{"uniqueAttachmentFolderName"});
                        
                        waitForResize = true;
                    } else {
                        logger.finest("sending non device recorded video");
                        if (len > maxImageSizeKB) {
                            // Only videos under DCIM are transcoded, so another video over the
                            // limit cannot be shrunk. It fails with error code 17 instead of the
                            // copy error code 14.
                            logger.warning("atatchment is non transcodable and too large");
                            part.setUri("");
                            part.setStatus(1);
                            part.save();
                            msg.setStatus(3);
                            msg.setStatusErrorCode(17);
                            mmsListener.messageHandled(msg,"Messaging Sent",false);
                            throw new MmsTransportException();
                        }
                        logger.warning("nothing to resize, file is only: " + len + " KB so just copy the attachment and send the message");
                        try {
                            msg.copyAttachment(new File(part.getUri()), part);
                            part.save();
                            msg.update(new String[]{"uniqueAttachmentFolderName"});
                        } catch (IOException e) {
                            logger.warning("Error copying attachment");
                            part.setUri("");
                            part.setStatus(1);
                            part.save();
                            msg.setStatus(3);
                            msg.setStatusErrorCode(14);
                            mmsListener.messageHandled(msg,"Messaging Sent",false);
                            throw new MmsTransportException();
                        }
                    }
                } else if (uri != null) {
                    File f = new File(uri);
                    long len = f.length() / 1024;
                    if (len > maxImageSizeKB) {
                        logger.warning("Error copying attachment size limitation exceeded");
                        logger.warning("len " + len);
                        logger.warning("maxImageSizeKB " + maxImageSizeKB);
                        part.setUri("");
                        part.setStatus(1);
                        part.save();
                        msg.setStatus(3);
                        msg.setStatusErrorCode(17);
                        mmsListener.messageHandled(msg,"Messaging Sent",false);
                        throw new MmsTransportException();                       
                    }
                    try {
                        logger.finest("copying attachment file " + part.getUri());
                        msg.copyAttachment(new File(part.getUri()), part);
                        part.save();
                        msg.update(new String[]{"uniqueAttachmentFolderName"});
                    } catch (IOException e) {
                        logger.warning("Error copying attachment");
                        part.setUri("");
                        part.setStatus(1);
                        part.save();
                        msg.setStatus(3);
                        msg.setStatusErrorCode(14);
                        mmsListener.messageHandled(msg,"Messaging Sent",false);
                        throw new MmsTransportException();
                    }
                    // The source file is deleted only for generic attachments, and only after a
                    // successful copy, when the part text is exactly "deleteAttachmentWhenDone".
                    if ((part.getPartText() != null) && (part.getPartText().equals("deleteAttachmentWhenDone"))) {
                        logger.finest("+++++ set to delete this part after copy");
                        f.delete();
                    } else {
                        logger.finest("+++++ not set to delete this part after copy");
                    }
                }
            } // for part
        } catch (ActiveRecordException e) {
            logger.warning(e.toString(),e);
        } catch (JSONException e) {
            logger.warning(e.toString(),e);
        }
        return waitForResize;
    }
    
    boolean sendLowresVideo = false;
    /**
     * A missing or non-boolean lowRes value resets the flag to false.
     */
    public void sendLowResVideo(ServiceMessage msg) throws JSONException, LSException {
        JSONObject requestParams = msg.getJSONPayload();
        sendLowresVideo = requestParams.optBoolean("lowRes", false);
        msg.respondTrue();
    }

    
    public void getMaxSizeMmsAttachment(ServiceMessage msg) throws JSONException, LSException {
        long maxAttachmentSize = 0l;
        try {
            // The internal limit is in KB, but callers are answered in bytes.
            maxAttachmentSize = getMaxMmsAttachmentSize() * 1024;
        } catch (JSONException e) {
            logger.warning("unable to retrieve real max size mms attach, use safe guess");
            // Fallback when the limit cannot be read: 280 KB, answered as 286720 bytes.
            maxAttachmentSize = 280 * 1024;
        } catch (ActiveRecordException e) {
            logger.warning("unable to retrieve real max size mms attach, use safe guess");
            maxAttachmentSize = 280 * 1024;
        }
        JSONObject returnJson = new JSONObject();
        returnJson.put("returnValue",true);
        returnJson.put("maxSizeAttachment", maxAttachmentSize);
        msg.respond(returnJson.toString());
    }
    
    /**
     * Always answers with the same fixed path, whatever the request holds.
     */
    public void getComposeViewTempAttachmentPathName(ServiceMessage msg) throws JSONException, LSException {
        JSONObject returnJson = new JSONObject();
        returnJson.put("returnValue",true);
        returnJson.put("filePathName", "/media/internal/.attachments/mms/mmsVideo1");
        msg.respond(returnJson.toString());
    }


}
