package com.belraria.messaging.services;
import com.belraria.luna.LSException;
import com.belraria.luna.message.SimpleMessage;
import com.belraria.luna.service.MessageReceipt;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.messaging.data.MessagingPrefs;
import com.belraria.messaging.data.RichMessage;
import com.belraria.messaging.mms.MmsWapMessageListener;
import com.belraria.messaging.transports.MessagingUtility;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.LunaARService;
import com.belraria.pim.Part;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

public class MessagingService extends LunaARService {

    private MmsWapMessageListener mmsListener = null;

    List<String> pendingIncomingMessageNotifications = null;
    List<String> pendingReminderNotifications = null;

    public void acceptBuddy(com.belraria.luna.service.ServiceMessage msg)
    throws JSONException, ActiveRecordException, InstantiationException, IllegalAccessException, LSException {

        JSONObject requestParams = msg.getJSONPayload();
        String address = requestParams.getString("address");
        String messageId = requestParams.getString("messageId");
        String groupId = requestParams.getString("groupId");
        String chatThreadId = requestParams.getString("chatThreadId");

        // All four parameters are required. A missing one throws JSONException before anything is
        // accepted.
        String personId = MessagingUtility.acceptBuddy(groupId, chatThreadId, address, messageId);
        msg.respond("{\"personId\":\"" + personId + "\"}");
    }

    public void rejectBuddy(com.belraria.luna.service.ServiceMessage msg)
    throws JSONException, ActiveRecordException, InstantiationException, IllegalAccessException, LSException {

        JSONObject requestParams = msg.getJSONPayload();
        String address = requestParams.getString("address");
        String messageId = requestParams.getString("messageId");
        String chatThreadId = requestParams.getString("chatThreadId");

        // The response reports whether rejecting this buddy left the chat thread empty.
        boolean chatIsEmpty = MessagingUtility.rejectBuddy(chatThreadId, address, messageId);
        msg.respond("{\"chatIsEmpty\":" + chatIsEmpty + "}");
    }

    public void blockBuddy(com.belraria.luna.service.ServiceMessage msg)
    throws JSONException, ActiveRecordException, LSException {

        JSONObject requestParams = msg.getJSONPayload();

        // "block" is required. Its value decides whether the chat thread is blocked or unblocked.
        Boolean block = requestParams.getBoolean("block");
        String chatThreadId = requestParams.getString("chatThreadId");

        MessagingUtility.blockBuddy(chatThreadId, block);

        msg.respondTrue();
    }

    public void registerForIncomingMessages(com.belraria.luna.service.ServiceMessage msg)
    throws LSException {

        // Each register method hands this service to MessagingUtility before answering.
        MessagingUtility.setLunaServiceThread(this);

        // The acknowledgment goes out before any queued notifications, so the subscriber sees true
        // first and then the replayed messages in arrival order.
        msg.respondTrue();

        if (isSubscription(msg)) {
            // if there are pending notifications, this is either the back launch case or the very
            // first incoming message case - either way an entry in the message DB will cause the
            // UI to eventually get the "new message"
            if (pendingIncomingMessageNotifications != null) {
                logger.finer(" &&&&&&&&&&& we have a list of pending incoming messages!  Notifying UI");
                for (String msgString : pendingIncomingMessageNotifications) {
                    msg.respond(msgString);
                }
            }
            // The queue is cleared only for subscriptions. A one-shot call leaves queued
            // notifications for a later subscriber.
            pendingIncomingMessageNotifications = null;
        }
    }

    public void registerForReminders(com.belraria.luna.service.ServiceMessage msg)
    throws LSException {
        MessagingUtility.setLunaServiceThread(this);

        msg.respondTrue();

        if (isSubscription(msg)) {
            if (pendingReminderNotifications != null) {
                for (String msgString : pendingReminderNotifications) {
                    msg.respond(msgString);
                }
            }
            // Same drain-and-reset rule as the incoming message queue. Reminders posted while
            // nobody is subscribed are replayed here in order.
            pendingReminderNotifications = null;
        }
    }
    public void registerForConnectionFailures(com.belraria.luna.service.ServiceMessage msg)
    throws LSException {
        MessagingUtility.setLunaServiceThread(this);

        msg.respondTrue();
    }

    public void registerForSendFailures(com.belraria.luna.service.ServiceMessage msg)
    throws LSException {
        MessagingUtility.setLunaServiceThread(this);

        msg.respondTrue();

    }

    public void registerForAirplaneModeNotifications(com.belraria.luna.service.ServiceMessage msg)
    throws LSException {
        MessagingUtility.setLunaServiceThread(this);

        msg.respondTrue();

    }

    public void registerForDebugMessages(com.belraria.luna.service.ServiceMessage msg)
    throws LSException {
        MessagingUtility.setLunaServiceThread(this);
        msg.respondTrue();
    }

    //called from MessagingUtility when a new message is detected.
    public void newMessageReceived(
    SimpleMessage<MessagingUtility.IncomingMessageNotification> msg)
    throws LSException, JSONException, ActiveRecordException {

        // A null payload still counts for subscriber detection. It is never sent or queued, but it
        // can leave an empty pending list behind.
        MessagingUtility.IncomingMessageNotification notif = msg.getPayload();

        boolean foundSubscriberForIncomingMessages = false;
        List<com.belraria.luna.service.ServiceMessage> messages = getSubscribedMessages();
        for (com.belraria.luna.service.ServiceMessage serviceMessage : messages) {
            // Every open registerForIncomingMessages subscription gets the same notification, not
            // just the first one found.
            if (serviceMessage.getMethod().equals("registerForIncomingMessages")) {
                foundSubscriberForIncomingMessages = true;
                if (notif != null) {
                    serviceMessage.respond(notif.toJSONString());

                    //check to see if dbCorruption message received
                    if (notif.isDBCorruptNotif()) {
                        //mark this database as corrupt
                        Database dB = Database.getDatabase(notif.getDBPath());
                        // The database is marked corrupt only here, once for each subscriber the
                        // notification reaches. When nobody is subscribed, the notification is
                        // only queued.
                        dB.setDatabaseCorrupt(true);
                    }
                }
            }
        }
        // if foundSubscriberForIncomingMessages is found false, create the pending notifications list and
        // add the notification to it - this list will get consumed next time
        // registerForIncomingMessages is called.
        if (!foundSubscriberForIncomingMessages) {
            // A null list means nothing is waiting. It is created on first use and reset to null
            // once a subscriber drains it.
            if (pendingIncomingMessageNotifications == null) {
                pendingIncomingMessageNotifications = new ArrayList<String>();
            }
            if (notif != null  ) {
                pendingIncomingMessageNotifications.add(notif.toJSONString());
            }
        }
    }

    public void postReminder(
    SimpleMessage<MessagingUtility.ReminderJson> msg)
    throws LSException, JSONException, ActiveRecordException {

        MessagingUtility.ReminderJson reminderJson = msg.getPayload();

        boolean foundSubscriberForReminders = false;
        List<com.belraria.luna.service.ServiceMessage> messages = getSubscribedMessages();
        for (com.belraria.luna.service.ServiceMessage serviceMessage : messages) {
            if (serviceMessage.getMethod().equals("registerForReminders")) {
                foundSubscriberForReminders = true;
                if (reminderJson != null) {
                    serviceMessage.respond(reminderJson.toJSONString());
                    logger.info("MS.postReminder: notifying the UI of the new reminder");
                }
            }
        }

        // if foundSubscriberForReminders is found false, create the pending notifications list and
        // add the notification to it - this list will get consumed next time
        // registerForReminders is called.
        if (!foundSubscriberForReminders) {
            // Reminders are queued lazily, the same way as incoming messages. A null list means
            // nothing is pending.
            if (pendingReminderNotifications == null) {
                pendingReminderNotifications = new ArrayList<String>();
            }
            if (reminderJson != null) {
                pendingReminderNotifications.add(reminderJson.toJSONString());
            }
        }
    }

    public void postDBCorruptionNotification(com.belraria.luna.service.ServiceMessage msg) throws JSONException {
        JSONObject payload = msg.getJSONPayload();

        String messageText = payload.optString("message", null);
        String dBPath = payload.optString("dBPath", null);
        //NOTE: Hack to get SimpleMessage serialized over luna into
        //newMessageReceived method of Messaging Service
        MessagingUtility.IncomingMessageNotification notif = new MessagingUtility.IncomingMessageNotification("DB",
                "Corrupt", "5551234", null, messageText, "1234", "5551234", "5678", "SMS", null);
        notif.setClass0(true, 0L, System.currentTimeMillis());
        // The corruption flag makes newMessageReceived mark the database at dBPath. That path is
        // null when the request omits it.
        notif.setDBCorruptNotif(true);
        notif.setDBPath(dBPath);

        SimpleMessage<MessagingUtility.IncomingMessageNotification> m =
                new SimpleMessage<MessagingUtility.IncomingMessageNotification>();
        m.setMethod("newMessageReceived");
        m.setCategory("/");
        m.setPayload(notif);
        // Posting to this service sends the notification through newMessageReceived, so
        // subscribers get it the same way as a real incoming message, and it is queued if none
        // exist.
        this.postMessage(m);
    }


    /**
     * Unlike incoming messages and reminders, connection failures are not queued. With no
     * subscriber they are dropped.
     */
    public void connectionFailureOccured(
    SimpleMessage<MessagingUtility.ConnectionFailureNotification> msg)
    throws LSException, JSONException, ActiveRecordException {
        List<com.belraria.luna.service.ServiceMessage> messages = getSubscribedMessages();
        for (com.belraria.luna.service.ServiceMessage serviceMessage : messages) {
            if (serviceMessage.getMethod().equals("registerForConnectionFailures")) {
                MessagingUtility.ConnectionFailureNotification notif = msg.getPayload();
                if(notif != null) {
                    serviceMessage.respond(notif.toJSONString());
                }

            }
        }
    }

    /**
     * Send failures are delivered only to current subscribers and never queued.
     */
    public void sendFailureOccured(
    SimpleMessage<MessagingUtility.SendFailureNotification> msg)
    throws LSException, JSONException, ActiveRecordException {
        List<com.belraria.luna.service.ServiceMessage> messages = getSubscribedMessages();
        for (com.belraria.luna.service.ServiceMessage serviceMessage : messages) {
            if (serviceMessage.getMethod().equals("registerForSendFailures")) {
                MessagingUtility.SendFailureNotification notif = msg.getPayload();
                if(notif != null) {
                    serviceMessage.respond(notif.toJSONString());

                }

            }
        }
    }

    public void sendDebugMessage(
    SimpleMessage<MessagingUtility.DebugMessageJson> msg)
    throws LSException, JSONException, ActiveRecordException {
        List<com.belraria.luna.service.ServiceMessage> messages = getSubscribedMessages();
        for (com.belraria.luna.service.ServiceMessage serviceMessage : messages) {
            if (serviceMessage.getMethod().equals("registerForDebugMessages")) {
                MessagingUtility.DebugMessageJson debugMessage = msg.getPayload();
                if(debugMessage != null) {
                    serviceMessage.respond(debugMessage.toJSONString());
                }

            }
        }
    }
    /**
     * The payload is ignored. Subscribers only receive a bare true.
     */
    public void sendAirplaneModeNotification(SimpleMessage<JSONString> msg)
    throws LSException, JSONException, ActiveRecordException {
        List<com.belraria.luna.service.ServiceMessage> messages = getSubscribedMessages();
        for (com.belraria.luna.service.ServiceMessage serviceMessage : messages) {
            if (serviceMessage.getMethod().equals("registerForAirplaneModeNotifications")) {
                serviceMessage.respondTrue();
            }
        }
    }

    public void setNotificationPreferences(com.belraria.luna.service.ServiceMessage msg)
    throws LSException, ActiveRecordException, JSONException {

        JSONObject requestParams = msg.getJSONPayload();

        MessagingPrefs messagingPrefs = MessagingUtility.getMessagingPrefs();

        // Each key is optional and is written with its own update listing only its columns. If a
        // later key is malformed, the exception propagates after the earlier changes are already
        // saved.
        if (requestParams.has("isEnabledNotification")) {
            Boolean isEnabledNotification = requestParams.getBoolean("isEnabledNotification");
            messagingPrefs.setEnableNotification(isEnabledNotification);
            messagingPrefs.update(new String[] {"enableNotification"});
        }

        if (requestParams.has("isEnabledNotificationSound")) {
            int isEnabledNotificationSound = requestParams.getInt("isEnabledNotificationSound");
            messagingPrefs.setEnableNotificationSound(isEnabledNotificationSound);
            messagingPrefs.update(new String[] {"enableNotificationSound"});
        }

        if (requestParams.has("ringtonePath")) {
            String ringtonePath = requestParams.getString("ringtonePath");
            messagingPrefs.setRingtonePath(ringtonePath);
            // ringtoneName is required whenever ringtonePath is present. Without it, getString
            // throws before either value is saved.
            String ringtoneName = requestParams.getString("ringtoneName");
            messagingPrefs.setRingtoneName(ringtoneName);
            messagingPrefs.update(new String[] {"notificationRingtonePath", "notificationRingtoneName"});
        }

        if (requestParams.has("isImmediateMmsRetrieval")) {
            boolean useImmediateMmsRetrieval = requestParams.getBoolean("isImmediateMmsRetrieval");
            logger.finest("immediate retrieval set to " + useImmediateMmsRetrieval);

            messagingPrefs.setUseImmediateMmsRetrieval(useImmediateMmsRetrieval);
            messagingPrefs.update(new String[] { "useImmediateMmsRetrieval" });
        }

        msg.respondTrue();
    }

    public void getNotificationPreferences(com.belraria.luna.service.ServiceMessage msg)
    throws ActiveRecordException, LSException {

        MessagingPrefs messagingPrefs  = MessagingUtility.getMessagingPrefs();
        if (null != messagingPrefs) {
            msg.respond("{\"isEnabledNotifications\":" + messagingPrefs.isEnableNotification() +
                    ",\"isEnabledNotificationSound\":" + messagingPrefs.isEnableNotificationSound() + "}");
        } else {
            msg.respondError("ErrorMessagingGenericDatabaseError","Unable to retrieve messaging prefs.");
        }
    }

    public void setIsHistoryViewSelected(com.belraria.luna.service.ServiceMessage msg)
    throws JSONException, ActiveRecordException, LSException {
        JSONObject requestParams = msg.getJSONPayload();

        Boolean isHistoryViewSelected = requestParams.getBoolean("isHistoryViewSelected");

        MessagingPrefs messagingPrefs = MessagingUtility.getMessagingPrefs();

        // The preference is written only when the value actually changes, which avoids a database
        // update on repeated selections.
        if (messagingPrefs.isHistoryViewSelected() != isHistoryViewSelected) {
            messagingPrefs.setHistoryViewSelected(isHistoryViewSelected);
            messagingPrefs.update(new String[] {"isHistoryViewSelected"});
        }

        msg.respondTrue();
    }

    public void setLastAvailabilitySelection(com.belraria.luna.service.ServiceMessage msg)
    throws JSONException, ActiveRecordException, LSException {
        JSONObject requestParams = msg.getJSONPayload();

        Integer availabilitySelection = requestParams.getInt("availabilitySelection");

        MessagingPrefs messagingPrefs = MessagingUtility.getMessagingPrefs();

        // This is written only when the selection differs from the stored one.
        if (messagingPrefs.getLastAvailabilitySelection() != availabilitySelection) {
            messagingPrefs.setLastAvailabilitySelection(availabilitySelection);
            messagingPrefs.update(new String[] {"lastAvailabilitySelection"});
        }

        msg.respondTrue();
    }

    /**
     * Holds what a resize callback needs to finish an outgoing MMS. An entry is matched to its
     * callback when the receipt token equals the callback's response token.
     */
    public class PendingMessageWithAttachment {
        public MessageReceipt receipt;
        public RichMessage msg;
        public String attachmentFilePath;
        public Part part;
        public long maxImageSizeKB;
    }

    private List<PendingMessageWithAttachment> pendingMessagesWithAttachments = null;

    public void imageResizeCallback(ServiceMessage msg)
    throws JSONException, LSException, ActiveRecordException {
        long responseToken = msg.getResponseToken();
        logger.warning("in imageResizeCallback");

        PendingMessageWithAttachment dataForThisCallback  = null;

        // There is no break, so if two pending entries share a token, the last one in the list is
        // the one handled.
        for(PendingMessageWithAttachment data : pendingMessagesWithAttachments) {
            if(data.receipt.getToken() == responseToken) {
                dataForThisCallback = data;
            }
        }

        // The listener is created lazily on first use and then reused by every resize, refetch and
        // delayed-download call.
        if(mmsListener == null) {
            mmsListener = getMmsWapMessageListener(this);
        }

        boolean send = false;

        if(dataForThisCallback != null) {
            JSONObject payload = msg.getJSONPayload();
            boolean returnValue = payload.getBoolean("returnValue");

            RichMessage m = dataForThisCallback.msg;

            if(returnValue) {
                File f = new File(dataForThisCallback.attachmentFilePath);
                // Sizes are compared in whole kilobytes with truncating division. For example,
                // with a 300 KB limit, a 308,223-byte file counts as 300 and is sent, while
                // 308,224 bytes counts as 301 and the message fails.
                if((f.length() / 1024L)  > dataForThisCallback.maxImageSizeKB) {
                    logger.warning("resize didn't work, just mark the message failed");
                    Part p = dataForThisCallback.part;
                    p.setUri("");
                    p.setStatus(1);
                    p.save();

                    m.setStatus(3);
                    // An oversized result uses error code 2, while a failed resize uses 14, so the
                    // two causes stay distinguishable on the message.
                    m.setStatusErrorCode(2);
                    mmsListener.messageHandled(m, "Messaging Sent", false);

                } else {
                    Part p = dataForThisCallback.part;
                    p.setUri(dataForThisCallback.attachmentFilePath);
                    p.setStatus(0);
                    p.save();
                    send = true;
                }

            } else {
                logger.warning("resize didn't work, just mark the message failed");
                Part p = dataForThisCallback.part;
                p.setUri("");
                p.setStatus(1);
                p.save();

                m.setStatus(3);
                m.setStatusErrorCode(14);
                mmsListener.messageHandled(m, "Messaging Sent", false);

            }

            // The entry is removed in every matched outcome, success or failure. A later callback
            // with the same token then matches nothing and is only logged.
            pendingMessagesWithAttachments.remove(dataForThisCallback);

            // Sending happens only after the part is saved with the resized file's URI and the
            // entry is removed, so the listener sees the updated part.
            if(send) {
                mmsListener.handleMmsMessageMovedToWatchFolder(m);
            }

        } else {
            logger.warning("We tried to resize the image but now we can't find the original message to send"
            + " - OH NO!");

        }
    }

    public void movieResizeCallback(ServiceMessage msg)
    throws LSException, ActiveRecordException {
        long responseToken = msg.getResponseToken();
        logger.warning("in movieResizeCallback");

        PendingMessageWithAttachment dataForThisCallback  = null;

        for(PendingMessageWithAttachment data : pendingMessagesWithAttachments) {
            if(data.receipt.getToken() == responseToken) {
                dataForThisCallback = data;
            }
        }

        if(mmsListener == null) {
            mmsListener = getMmsWapMessageListener(this);
        }

        boolean send = false;

        if(dataForThisCallback != null) {
            boolean returnValue = false;
            try {
                JSONObject payload = msg.getJSONPayload();
                returnValue = payload.getBoolean("returnValue");
            } catch(JSONException e) {
                logger.severe("video resize failed due to bad json from transcoder", e);
            }

            RichMessage m = dataForThisCallback.msg;

            if(returnValue) {
                File f = new File(dataForThisCallback.attachmentFilePath);
                // The video limit reuses maxImageSizeKB and the same truncated-kilobyte comparison
                // as images.
                if((f.length() / 1024L)  > dataForThisCallback.maxImageSizeKB) {
                    logger.warning("video resize didn't work, just mark the message failed");
                    Part p = dataForThisCallback.part;
                    p.setUri("");
                    p.setStatus(1);
                    p.save();

                    m.setStatus(3);
                    m.setStatusErrorCode(2);
                    mmsListener.messageHandled(m, "Messaging Sent", false);

                } else {
                    Part p = dataForThisCallback.part;
                    p.setUri(dataForThisCallback.attachmentFilePath);
                    // get the mime type of the file from the filename
                    File file = new File(dataForThisCallback.attachmentFilePath);
                    // The mime type and the location both come from the name of the file at
                    // attachmentFilePath, which also becomes the part's URI.
                    p.setMimeType(RichMessage.getMimeTypeFromFile(file.getName()));
                    // the location is set to the file name as well
                    p.setLocation(file.getName());
                    if (logger.isFinestLoggable) {
                        logger.finest("fixed up mime type for video attachment to " + p.getMimeType());
                    }
                    p.setStatus(0);
                    p.save();
                    send = true;
                }

            } else {
                logger.warning("video resize didn't work, just mark the message failed");
                Part p = dataForThisCallback.part;
                p.setUri("");
                p.setStatus(1);
                p.save();

                m.setStatus(3);
                m.setStatusErrorCode(14);
                mmsListener.messageHandled(m, "Messaging Sent", false);

            }

            pendingMessagesWithAttachments.remove(dataForThisCallback);

            if(send) {
                mmsListener.handleMmsMessageMovedToWatchFolder(m);
            }

        } else {
            logger.warning("We tried to resize the video but now we can't find the original message to send"
            + " - OH NO!");
        }
    }

    public void reFetch(com.belraria.luna.service.ServiceMessage msg)
    throws JSONException, ActiveRecordException, LSException {

        JSONObject payload = msg.getJSONPayload();
        String messageId = payload.getString("messageId");
        logger.finest("rescheduling message with id of " + messageId);

        RichMessage message = (RichMessage) ActiveRecord.findById(RichMessage.class,  ActiveRecord.getIdAsLong(messageId));

        // An unknown id is answered with ErrorGenericInvalidParameter, and nothing is rescheduled.
        if (message == null) {
            msg.respondError("ErrorGenericInvalidParameter", "messageId is invalid");
            return;
        } else {
            if(mmsListener == null) {
                mmsListener = getMmsWapMessageListener(this);
            }

            mmsListener.rescheduleMessageRelayJob(message);
            msg.respondTrue();
        }
    }

    public void downloadDelayedMessage(com.belraria.luna.service.ServiceMessage msg)
    throws JSONException, ActiveRecordException, LSException
    {
        JSONObject payload = msg.getJSONPayload();
        String messageId = payload.getString("messageId");

        RichMessage message = (RichMessage) ActiveRecord.findById(RichMessage.class,  ActiveRecord.getIdAsLong(messageId));

        // An unknown id is answered with ErrorGenericInvalidParameter before any listener is
        // created.
        if (message == null) {
            msg.respondError("ErrorGenericInvalidParameter", "messageId is invalid");
            return;
        } else {
            if(mmsListener == null) {
                mmsListener = getMmsWapMessageListener(this);
            }

            mmsListener.downloadDelayedMessage(message);
            msg.respondTrue();
        }
    }

    /**
     * Logs the payload of a powerd callback.
     */
    public void callbackPowerd(final com.belraria.luna.service.ServiceMessage msg) throws JSONException {
        JSONObject requestParams = msg.getJSONPayload();

        logger.fine("callbackPowerd:: " + requestParams.toString());

    }

    /**
     * Saves whether delayed MMS retrieval is supported in the MessagingPrefs.
     */
    public void  setSupportMmsDelayedRetrievalOption(ServiceMessage msg) 
    throws JSONException, LSException {
        if (msg == null) {
            return;
        }
        logger.finest("+++++setSupportMmsDelayedRetrievalOption");
        JSONObject payload = msg.getJSONPayload();
        // A missing key counts as false, so omitting it turns the option off.
        boolean supported = payload.optBoolean("supportMmsDelayedRetrievalOption", false);

        try {
            MessagingPrefs prefs = MessagingUtility.getMessagingPrefs();
            prefs.setSupportDelayedRetrievalOption(supported);
            prefs.save();
        } catch (ActiveRecordException are) {
            logger.severe("unable to set MessagingPrefs supportMmsDelayedRetrieval");
        }

        msg.respondTrue();
    }
}
