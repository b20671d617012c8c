/*
 * Receives MMS WAP push payloads, decodes them through a pluggable transport, and drives each MMS
 * relay message through retries run by the Luna task scheduler. An incoming notification
 * indication is scheduled as a task. When the task runs, mmsTaskExecute dispatches on the relay
 * type to fetch the message, send a notify-response or an acknowledge, or send an outgoing
 * message. Failures become status and error codes and are either rescheduled or finished by
 * messageFailed, which files the message into a folder or deletes it. The shared instance and the
 * static service thread come from the first getInstance call, and the transport field stays null
 * until setMmsTransport sets it.
 */
package com.belraria.messaging.mms;

import com.belraria.luna.service.LunaServiceThread;
import com.belraria.messaging.accounts.StandardMsgAccount;
import com.belraria.messaging.data.ContactChatThread;
import com.belraria.messaging.data.RichMessage;
import com.belraria.messaging.data.RichMessagingFolder;
import com.belraria.messaging.transports.MessagingUtility;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Event;
import com.belraria.oasis.util.DebugLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sourceforge.jwap.wsp.header.HeaderParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class MmsWapMessageListener implements MmsPduConstants 
{
	/**
	 * Created once by the first getInstance call and returned by every later call.
	 */
	private static MmsWapMessageListener singletonInstance = null;
	/**
	 * Used by scheduleMessagingRelayJob to post timeout tasks. Only the first getInstance call
	 * sets it; arguments to later calls are ignored.
	 */
	protected static LunaServiceThread serviceThread = null;
	
	/**
	 * When true, deleteMmsBufferFile still clears the message flag but keeps the built send file
	 * on disk.
	 */
	protected boolean leaveMmsBufferFilesForDebugging = false;
	/**
	 * Decodes push payloads, fetches and sends MMS PDUs. Every method that touches it needs
	 * setMmsTransport to have run first.
	 */
	protected MmsTransportInterface transport = null;

	final static DebugLogger logger = new DebugLogger(MmsWapMessageListener.class);

	/**
	 * Stores the transport first, so it is kept even when loading the carrier and MMS prefs fails.
	 * In that case the failure is only logged and the connection settings are not initialized.
	 */
	public synchronized void setMmsTransport(MmsTransportInterface transport)
	{
		this.transport = transport;
    	try
    	{
    		transport.initConnectionSettings(MessagingUtility.getCarrierPrefs(), MessagingUtility.getMMSPrefs());
    	}
    	catch (ActiveRecordException e)
    	{
    		logger.fine("unable to retrieve carrier prefs/mms prefs");
    	}
	}
	
	public synchronized MmsTransportInterface getMmsTransport()
	{
		return transport;
	}

	/**
	 * The first call stores the service thread and creates the instance. Later calls return that
	 * same instance whatever thread they pass.
	 */
	public static MmsWapMessageListener getInstance(LunaServiceThread serviceThread)
	{
		if (singletonInstance == null)
		{
			MmsWapMessageListener.serviceThread = serviceThread;
			// This local shadows the static field, so the assignment on the next line is what
			// publishes the instance.
			MmsWapMessageListener singletonInstance = new MmsWapMessageListener();
			MmsWapMessageListener.singletonInstance = singletonInstance;
		}
		return singletonInstance;
	}
	
	protected MmsWapMessageListener() 
	{
	}
		
	public void setLeaveMmsBufferFilesForDebugging(boolean newValue)
	{
		leaveMmsBufferFilesForDebugging = newValue;
	}

	public void setMmsInterfaceIp(String ipString)
	{
		transport.setMmsInterfaceIp(ipString);
	}

    /**
     * Reloads the transport's connection settings from the current carrier and MMS prefs, the same
     * way setMmsTransport does.
     */
    public synchronized void activeCarrierNetworkPrefsTableChanged()
    {
    	try
    	{
    		transport.initConnectionSettings(MessagingUtility.getCarrierPrefs(), MessagingUtility.getMMSPrefs());
    	}
    	catch (ActiveRecordException e)
    	{
    		logger.fine("unable to retrieve carrier prefs/mms prefs");
    	}
    }
    
	/**
	 * Same reload as activeCarrierNetworkPrefsTableChanged, with an extra log line.
	 */
	public synchronized void mmsPrefsTableChanged()
	{
    	logger.fine("mms prefs changed");
    	
    	try
    	{
    		transport.initConnectionSettings(MessagingUtility.getCarrierPrefs(), MessagingUtility.getMMSPrefs());
    	}
    	catch (ActiveRecordException e)
    	{
    		logger.fine("unable to retrieve carrier prefs/mms prefs");
    	}
	}

    /**
     * Builds the setTimeoutTask request: a target uri, an arguments value and a timeout. For
     * example, id 42 and delay 30 give arguments {"messageId":42} and timeout 30.
     */
    protected String createJsonStringForScheduleTask(long messageId, int delayToNextExecute) throws JSONException
    {
		JSONObject jsonObject = new JSONObject();
    	
        jsonObject.put("uri", "luna://com.belraria.messaging/mms/taskHandleMms");

        JSONObject arguments = new JSONObject();
        arguments.put("messageId", messageId);
        
        // The arguments object is stored as its serialized string, not as a nested JSON object.
        jsonObject.put("arguments", arguments.toString());
        jsonObject.put("timeout", delayToNextExecute);

		return jsonObject.toString();
    }
    
	/**
	 * Returns 0 only when the JSON cannot be built. Otherwise it returns 1 as soon as the request
	 * is posted, which does not mean the scheduler accepted it. The delay comes from the message's
	 * getNextRetryOffset, and callers test for 0 to log a scheduling failure.
	 */
	public long scheduleMessagingRelayJob(RichMessage mmsMessage)
	{
		String jsonString = null;
	
		try
		{
			jsonString = createJsonStringForScheduleTask(mmsMessage.getId(), mmsMessage.getNextRetryOffset());
			logger.fine("------- sending message to scheduler: " + jsonString);
		}
		catch (JSONException e)
		{
			logger.fine("unable to build json string for task sceduler");
			return 0;
		}

		
		// The scheduler's reply is routed to the taskSchedulerCallbackHandleMms handler under the
		// /mms category.
		serviceThread.sendMessage("luna://com.belraria.taskScheduler/setTimeoutTask", jsonString, "/mms", "taskSchedulerCallbackHandleMms");
		logger.fine("scheduled execute message");
		
		return 1;
	}

	/**
	 * Resets the retry tally, marks the message pending and clears its error. It saves these
	 * before scheduling, so the task starts a fresh series of attempts.
	 */
	public void rescheduleMessageRelayJob(RichMessage mmsMessage) throws ActiveRecordException
	{
		mmsMessage.setRetryTally(0);
		mmsMessage.setStatus(RichMessage.STATUS_PENDING);
		mmsMessage.setStatusErrorCode(RichMessage.ERROR_MESSAGE_NONE);
		mmsMessage.save();
		
		scheduleMessagingRelayJob(mmsMessage);
	}

	/**
	 * Like rescheduleMessageRelayJob, but the DELAYED_DOWNLOAD_NOW status makes
	 * executeNotificationInd fetch the content, keep the notification record and answer with an
	 * acknowledge instead of a notify-response.
	 */
	public void downloadDelayedMessage(RichMessage mmsMessage) throws ActiveRecordException
	{
		logger.finest("setting delayed retrieval message to be downloaded");
		mmsMessage.setRetryTally(0);
		mmsMessage.setStatus(RichMessage.STATUS_DELAYED_DOWNLOAD_NOW);
		mmsMessage.setStatusErrorCode(RichMessage.ERROR_MESSAGE_NONE);
		mmsMessage.save();
		
		scheduleMessagingRelayJob(mmsMessage);
	}
	
	/**
	 * A null payload throws IllegalArgumentException. A payload that decodes to null is logged and
	 * dropped. Only MMSNotifInd messages are scheduled; other decoded relay types are logged and
	 * left alone.
	 */
	public void handleWapMessage(byte[] msgPayload, boolean useImmediateMmsRetrieval) throws HeaderParseException, ActiveRecordException
	{
		if(msgPayload == null)
		{
			logger.info("handleWapMessage: invalid WapMessage, can not handle");
			throw new IllegalArgumentException();
		}

		RichMessage recievedMmsWapMessage = null;
		
		logger.finer("handleWapMessage: MMS Listener to handle MMS Message");

		recievedMmsWapMessage = transport.decodeMessage(msgPayload);
		
		if(recievedMmsWapMessage != null)
		{
			if(!recievedMmsWapMessage.getMmsRelayType().equals("MMSNotifInd"))
			{
				logger.finer("handleWapMessage: unhandled message type");
			}
			else
			{
				// With delayed retrieval, the DELAY status is persisted before scheduling, so the
				// task later sends a deferred notify-response instead of fetching the content.
				if (useImmediateMmsRetrieval == false)
				{
					logger.finest("currently set to delayed retrieval");
					recievedMmsWapMessage.setStatus(RichMessage.STATUS_DELAY);
					recievedMmsWapMessage.update(new String[] {"status"});
				}
				
				scheduleMessagingRelayJob(recievedMmsWapMessage);
			}
		}

		logger.finer("handleWapMessage: wap push message handled");
	}
	
	/**
	 * Does nothing when the message has no transaction id. Otherwise it builds an MMSAckInd that
	 * copies the transaction id and version, allows reports and carries the trimmed content
	 * location. It tries to send the ack at once, and any exception from that attempt schedules it
	 * for a retry.
	 */
	private void sendAcknowledgeMessage(RichMessage mmsMessage, String contentLocationForResponse)
	{
		if(null != mmsMessage.getMmsTransactionId())
		{
			logger.finer("executeNotificationInd: scheduling an MAcknowledgeInd message to be sent");

			RichMessage ackMessage = new RichMessage("MMS", "MMSAckInd");
			if(ackMessage != null)
			{
				ackMessage.setMmsTransactionId(mmsMessage.getMmsTransactionId());
				ackMessage.setMmsVersion(mmsMessage.getMmsVersion());
				ackMessage.setMmsReportAllowed(REPORT_ALLOWED_YES);
				ackMessage.setMmsContentLocation(contentLocationForResponse);

				// A failed save is ignored. The send is still attempted, but a later retry needs
				// the saved record's id.
				try {ackMessage.save();} catch (ActiveRecordException e) {}

				try
				{
					executeAckInd(ackMessage);
				}
				catch(Exception e)
				{
					logger.fine("executeNotificationInd:: failed to send ackMessage, schedule to try again later");
					
					if(0 == scheduleMessagingRelayJob(ackMessage)) { logger.finer("executeNotificationInd:: failed to schedule ackMessage message to be sent to mmsc"); }
				}
			}
		}

	}
	
	/**
	 * Saves the response first. If the save fails, nothing is sent and a warning is logged. After
	 * a save, it tries an immediate send, and a failure schedules the record so mmsTaskExecute
	 * later routes it through executeRespInd.
	 */
	private void sendNotifyResponseMessage(String id, String version, String contentLocationForResponse, String status)
	{
		logger.finer("executeNotificationInd:: send handle the notifyRespInd Message");
		RichMessage notifyRespInd = new RichMessage("MMS", "MMSNotifRespInd");
		notifyRespInd.setMmsTransactionId(id);
		notifyRespInd.setMmsVersion(version);
		notifyRespInd.setMmsContentLocation(contentLocationForResponse);
		notifyRespInd.setMmsStatus(status);
		notifyRespInd.setIsInProgress(true);
		try
		{
			notifyRespInd.save();

			try
			{
				executeRespInd(notifyRespInd);
			}
			catch(Exception e)
			{
				logger.fine("executeNotificationInd:: failed to send notifyRespInd, schedule to try again later");
				
				if(0 == scheduleMessagingRelayJob(notifyRespInd)) { logger.finer("executeNotificationInd:: failed to schedule notifyRespInd message to be sent to mmsc"); }
			}
		}
		catch(ActiveRecordException e)
		{
			logger.warning("executeNotificationInd:: ", e);
		}
	}
	
	/**
	 * Rejects expired notifications, trims the content location, then takes one of three paths by
	 * status. DELAY sends a deferred response without fetching. DELAYED_DOWNLOAD_NOW fetches,
	 * keeps the notification and sends an ack. Any other status fetches, deletes the notification
	 * and sends a retrieved response.
	 */
	private void executeNotificationInd(RichMessage messageBase) throws HeaderParseException, ActiveRecordException, MmsTransportException, IOException
	{
		logger.finer("+++++executeNotificationInd");
		
		RichMessage notifyIndMessage = messageBase;
		
		// An expiry of 0 means there is no expiry. Otherwise it is compared with the current time
		// in milliseconds. The thrown UNDELIVERABLE status is copied onto the message by
		// mmsTaskExecute.
		if(notifyIndMessage.getMmsExpiry() != 0 && System.currentTimeMillis() > notifyIndMessage.getMmsExpiry())
		{
			logger.finer("executeNotificationInd:: expired message");
			MmsTransportException e = new MmsTransportException(); e.setCode(RichMessage.ERROR_MESSAGE_EXPIRED); e.setStatus(RichMessage.STATUS_UNDELIVERABLE);
			throw e;
		}

		String contentLocationForResponse = notifyIndMessage.getMmsContentLocation();
			
		// strip the query, or else the last path segment, from the content location
		if (contentLocationForResponse != null && contentLocationForResponse.indexOf('/') != -1)
		{
			if(contentLocationForResponse.contains("?") && contentLocationForResponse.lastIndexOf('?') > contentLocationForResponse.lastIndexOf('/'))
			{
				logger.finest("truncating to ?");
				contentLocationForResponse = contentLocationForResponse.substring(0, contentLocationForResponse.lastIndexOf('?'));
			}
			else
			{
				logger.finest("truncating to /");
				contentLocationForResponse = contentLocationForResponse.substring(0, contentLocationForResponse.lastIndexOf('/'));
			}
		}
		else
		{
			// A null location, or one with no '/', sends no content location in the response.
			contentLocationForResponse = null;
		}
			
		int status;
		status = notifyIndMessage.getStatus();
		// Deferred delivery answers the MMSC with STATUS_DEFERRED, clears in-progress and files
		// the notification itself into the inbox with a chat. It returns before any fetch.
		if (status == RichMessage.STATUS_DELAY)
		{
			logger.finest("delayed delivery message");
			sendNotifyResponseMessage(notifyIndMessage.getMmsTransactionId(), 
							notifyIndMessage.getMmsVersion(),
							contentLocationForResponse,
							STATUS_DEFERRED);
	
			notifyIndMessage.setIsInProgress(false);
			notifyIndMessage.update(new String[] {"isInProgress"});

			messageHandled(notifyIndMessage, "Messaging Inbox", true);

			return;
		}

		// The batch makes saving the fetched message and deleting the notification take effect
		// together in execute(), so neither is applied without the other.
		Batch batch = new Batch();
		
		RichMessage mmsMessage = null;
		// The transport receives the batch and may add its own records to it. A null result
		// becomes a FAILED fetch error, which mmsTaskExecute retries until endRetries.
		mmsMessage = transport.fetchMmsMesage(notifyIndMessage, batch);
		if(mmsMessage == null)
		{
			logger.finer("executeNotificationInd:: failed to fetch mms message");
			MmsTransportException e = new MmsTransportException(); e.setCode(RichMessage.ERROR_MESSAGE_FETCH_FAILED); e.setStatus(RichMessage.STATUS_FAILED);
			throw e;
		}

		logger.finer("executeNotificationInd: mms message fetched");
		mmsMessage.setIsInProgress(false);
		mmsMessage.setStatus(RichMessage.STATUS_SUCCESSFUL);

		mmsMessage.save(batch);
		// A delayed download keeps the notification record. Every other path deletes it in the
		// same batch.
		if (status != RichMessage.STATUS_DELAYED_DOWNLOAD_NOW)
		{
			notifyIndMessage.delete(batch); // get rid of the notification message unless this was a delayed retrieval
		}

		batch.execute();

		// The delayed-download path files the message without creating a chat and acknowledges it.
		// The normal path creates a chat and reports STATUS_RETRIEVED.
		if (status == RichMessage.STATUS_DELAYED_DOWNLOAD_NOW)
		{
			messageHandled(mmsMessage, "Messaging Inbox", false);
			logger.finest("downloaded delayed delivery message, sending ack ind");
			sendAcknowledgeMessage(mmsMessage,contentLocationForResponse);
		}
		else
		{
			messageHandled(mmsMessage, "Messaging Inbox", true);
			logger.finest("sending status retrieved notify resp");
			// send the notifyRespInd Message
			sendNotifyResponseMessage(mmsMessage.getMmsTransactionId(), 
								mmsMessage.getMmsVersion(),
								contentLocationForResponse,
								STATUS_RETRIEVED);
		}
		logger.finer("executeNotificationInd:: mms message moved to inbox folder");
		
		logger.finer("+++++executeNotificationInd");
	}
	
	/**
	 * Sends first and deletes the record only after a send that throws nothing. A send exception
	 * propagates with the record intact, so a retry can resend it; a failed delete is only logged.
	 */
	private void executeRespInd(RichMessage mmsBaseMessage) throws HeaderParseException, IOException
	{
		logger.finer("+++++executeRespInd");
		RichMessage notifyRespIndMessage = mmsBaseMessage;
		transport.sendNotifyResponseInd(notifyRespIndMessage);
		try
		{
			notifyRespIndMessage.delete();
		}
		catch(ActiveRecordException e)
		{
			logger.finer("executeRespInd:: failed to delete notifyRespIndMessage");
		}
		logger.finer("-----executeRespInd");
	}

	/**
	 * Same send-then-delete order as executeRespInd, for acknowledge records.
	 */
	private void executeAckInd(RichMessage mmsBaseMessage) throws HeaderParseException, IOException
	{
		RichMessage ackIndMessage = mmsBaseMessage;
		logger.finest("+++++executeAckInd");
		
		transport.sendAcknowledgeInd(ackIndMessage);
		try
		{
			ackIndMessage.delete();
		}
		catch(ActiveRecordException e)
		{
			logger.finer("executeAckInd: failed to delete ackIndMessage");
		}
		
		logger.finest("-----executeAckInd");
	}

	/**
	 * Clears the flag on the in-memory message only; callers persist it by updating "flags". The
	 * folder name is joined to "temp/tempBuiltSend.mms" with no separator added, and the delete
	 * result is not checked.
	 */
	private void deleteMmsBufferFile(RichMessage mmsBaseMessage)
	{
		mmsBaseMessage.setFlag(67108864, false);
		if (leaveMmsBufferFilesForDebugging) return;
		
		String uniqueFolder = mmsBaseMessage.getUniqueAttachmentFolderName();
		File mmsBufferFile = new File(uniqueFolder + "temp/tempBuiltSend.mms");
		if (mmsBufferFile.exists())
		{
			logger.finer("deleting mms buffer file");
			mmsBufferFile.delete();
		}
	}

	/**
	 * A null confirmation throws an outgoing IO error. RESPONSE_STATUS_OK marks the message
	 * successful, persists it, moves it to the sent folder, posts a refresh event and returns.
	 * Every other response status throws a mapped code and status.
	 */
	private void executeOutgoingMessage(RichMessage mmsBaseMessage) throws HeaderParseException, IOException, ActiveRecordException, MmsTransportException
	{
		logger.finer("+++++executeOutgoingMessage");

		RichMessage outgoingMessage = mmsBaseMessage;
		RichMessage sendConfMessage = transport.sendMmsMessage(outgoingMessage, null);
		
		if(sendConfMessage == null)
		{
			MmsTransportException e = new MmsTransportException(); e.setCode(RichMessage.ERROR_MESSAGE_IO_OUTGOING); e.setStatus(RichMessage.STATUS_FAILED);
			throw e;
		}

		// Built before the switch; each non-OK case only fills in its code and status, and the
		// single throw after the switch raises it.
		MmsTransportException e = new MmsTransportException();
		
		switch(sendConfMessage.getMmsResponseStatus())
		{
			case RESPONSE_STATUS_OK:
			{
				logger.finer("executeOutgoingMessage:: response status okay");

				outgoingMessage.setStatus(RichMessage.STATUS_SUCCESSFUL);
				
				logger.finer("moving mms message to sent");
				
				// The MMSC has already accepted the message here, so a persistence or move failure
				// is only logged and never leads to a resend.
				try
				{
					deleteMmsBufferFile(outgoingMessage);
					outgoingMessage.setIsInProgress(false);
					outgoingMessage.setStatusErrorCode(RichMessage.ERROR_MESSAGE_NONE);
					outgoingMessage.update(new String[] {"status", "statusErrorCode", "isInProgress", "flags"});
					
					StandardMsgAccount smsAccount = StandardMsgAccount.getInstance();
					RichMessagingFolder sentBox = smsAccount.loadFolder("Messaging Sent");
	
					outgoingMessage.moveToFolder(sentBox, false, null, null);
					List<Event> events = new ArrayList<Event>();	
					Event e1 = Event.createClassRefreshEvent(outgoingMessage.getDatabase(), RichMessage.class,"idUpdate");
					e1.setValue(outgoingMessage.getIdAsString());
					events.add(e1);
			        Database.notifyDatabaseEvents(events);	        
			        logger.info("notifyClassRefreshEvents called for " + outgoingMessage.getIdAsString());
				} catch(ActiveRecordException e1)
				{
					logger.warning("executeOutgoingMessage:: ", e1);
				}
				logger.finer("-----executeOutgoingMessage");
			}
			return;
			
			// Service denied, not found, network problems, rejected content and unknown statuses
			// use FAILED. Corrupt format and unresolved address use UNDELIVERABLE, which
			// mmsTaskExecute copies onto the message. Both still reach a retry unless endRetries
			// is true.
			case ERROR_SERVICE_DENIED: 
			{
				e.setCode(RichMessage.ERROR_MESSAGE_SERVICE_DENIED); e.setStatus(RichMessage.STATUS_FAILED);
			}
			break;
			
			case ERROR_MESSAGE_FORMAT_CORRUPT:
			{
				e.setCode(RichMessage.ERROR_MESSAGE_CORRUPT_OUTGOING); e.setStatus(RichMessage.STATUS_UNDELIVERABLE);
			}
			break;
			
			case ERROR_SENDING_ADDRESS_UNRESOLVED:
			{
				e.setCode(RichMessage.ERROR_MESSAGE_INVALID_ADDRESS); e.setStatus(RichMessage.STATUS_UNDELIVERABLE);
			}
			break;
			
			case ERROR_MESSAGE_NOT_FOUND:
			{
				e.setCode(RichMessage.ERROR_MESSAGE_NOT_FOUND); e.setStatus(RichMessage.STATUS_FAILED);
			}
			break;
			
			case ERROR_NETWORK_PROBLEMS:
			{
				e.setCode(RichMessage.ERROR_MESSAGE_IO_OUTGOING); e.setStatus(RichMessage.STATUS_FAILED);
			}
			break;
			
			case ERROR_CONTENT_NOT_ACCEPTED:	
			case ERROR_UNSUPPORTED_MESSAGE:
			{
	 			e.setCode(RichMessage.ERROR_MESSAGE_REJECTED); e.setStatus(RichMessage.STATUS_FAILED);
			}
			break;

			default:
			{
	 			e.setCode(RichMessage.ERROR_MESSAGE_GENERIC_SEND_FAILURE); e.setStatus(RichMessage.STATUS_FAILED);
			}
			break;
		}
		throw e;
	}

	/**
	 * Runs each non-null message through mmsTaskExecute in list order while holding this object's
	 * lock, so the tasks do not overlap with other synchronized calls here.
	 */
	public synchronized void mmsTaksListExecute(List<RichMessage> inProgressMessages)
	{
		logger.fine("++++++ mmsTaksListExecute " + inProgressMessages.size());
		
		for(RichMessage mmsMessage : inProgressMessages)
		{
			if(null != mmsMessage)
			{
				mmsTaskExecute(mmsMessage);
			}
		}
	}
	
	/**
	 * Saves the message, then moves it into the named folder. An incoming message that lands in a
	 * chat raises a new-message notification, and an outgoing one in a chat returns without
	 * notice. When no chat is returned, an idUpdate class refresh event is posted for the message
	 * id. Persistence errors are only logged.
	 */
	public void messageHandled(RichMessage mmsBaseMessage, String folderName, boolean createChat)
	{
		logger.finest("+++++messageHandled");

		try
		{
			mmsBaseMessage.save();

			StandardMsgAccount smsAccount = StandardMsgAccount.getInstance();
			RichMessagingFolder folder = smsAccount.loadFolder(folderName);
			ContactChatThread chat = mmsBaseMessage.moveToFolder(folder, createChat, null, null);
			
			if(chat != null)
			{
				if (mmsBaseMessage.isOutgoing()) return; // don't notify views of outgoing messages
				
				logger.finest("messageHandled:: notify ui of incoming chatted message handled");
				
				MessagingUtility.newMessageReceived(chat.getFirstName(),
								chat.getLastName(),
								chat.getChatAddress(),
								mmsBaseMessage.getSummary(),
								mmsBaseMessage.getMessageText(), 
								chat.getIdAsString(),
								chat.getName(), 
								mmsBaseMessage.getIdAsString(),
								mmsBaseMessage.getMessageType(),
								mmsBaseMessage.getMessageServiceName());
			}
			else
			{
				logger.finest("notify ui of state change of message");

				List<Event> events = new ArrayList<Event>();	
				Event e = Event.createClassRefreshEvent(mmsBaseMessage.getDatabase(), RichMessage.class,"idUpdate");
				e.setValue(mmsBaseMessage.getIdAsString());
				events.add(e);
		        Database.notifyDatabaseEvents(events);	        
		        logger.info("notifyClassRefreshEvents called for " + mmsBaseMessage.getIdAsString());
			}
		} catch(ActiveRecordException e)
		{
			logger.finer("messageHandled:: failed to save message");
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Clears in-progress and sets FAILED unless the message is already UNDELIVERABLE. An outgoing
	 * MMS, whose relay type is null, loses its buffer file, is filed to sent and reported as a
	 * send failure. A notification indication is filed to the inbox. Any other relay record is
	 * deleted.
	 */
	private void messageFailed(RichMessage mmsBaseMessage)
	{
		mmsBaseMessage.setIsInProgress(false);
		if(mmsBaseMessage.getStatus() != RichMessage.STATUS_UNDELIVERABLE)
		{
			mmsBaseMessage.setStatus(RichMessage.STATUS_FAILED);
		}
		
		if(mmsBaseMessage.getMmsRelayType() == null && mmsBaseMessage.getMessageType().equals("MMS"))
		{
			deleteMmsBufferFile(mmsBaseMessage);
			
			try
			{
				mmsBaseMessage.update(new String[] {"flags"});
			} catch (ActiveRecordException e)
			{
				logger.finer("failed to update flag status in mms outbound failed message");
			}
			logger.finer("moving failed mms message to sent");
			messageHandled(mmsBaseMessage, "Messaging Sent", false);
			MessagingUtility.reportSendMessageFailure(mmsBaseMessage);

		}
		else
		if(mmsBaseMessage.getMmsRelayType().equals("MMSNotifInd") && mmsBaseMessage.getMessageType().equals("MMS"))
		{
			mmsBaseMessage.getSummary();
			
			logger.finer("moving failed notifyInd to inbox");
			// -1 marks a failed count, so a chat is created only when the count succeeded and
			// found no chats.
			int numChats = -1;
			try
			{
				numChats = mmsBaseMessage.chats.countAll();
			} catch (ActiveRecordException e)
			{
				logger.warning("AR exception trying to count chats for failed notifyInd", e);
			}
			
			if (numChats == 0)
			{
				messageHandled(mmsBaseMessage, "Messaging Inbox", true);
			} 
			else
			{
				messageHandled(mmsBaseMessage, "Messaging Inbox", false);
			}
		}
		else
		{
			logger.finer("message tried retryTallyLimit, giving up and deleting");
			try
			{
				mmsBaseMessage.delete();
			} catch(ActiveRecordException e)
			{
				logger.warning("executeMmsMessageJob: ", e);
			}
		}

	}

	/**
	 * Gives up at once when endRetries is already true, marking the message UNDELIVERABLE with a
	 * corrupt code. Otherwise it counts the attempt, sets up the transport and dispatches on relay
	 * type. Exceptions are turned into status and error codes, and an unhandled attempt is either
	 * finished by messageFailed or rescheduled.
	 */
	protected synchronized void mmsTaskExecute(RichMessage mmsBaseMessage)
	{
		logger.info("+++++mmsTaskExecute");
		if(mmsBaseMessage.endRetries())
		{
			mmsBaseMessage.setStatus(RichMessage.STATUS_UNDELIVERABLE);
			if (mmsBaseMessage.isOutgoing()) 
				mmsBaseMessage.setStatusErrorCode(RichMessage.ERROR_MESSAGE_CORRUPT_OUTGOING);
			else
				mmsBaseMessage.setStatusErrorCode(RichMessage.ERROR_MESSAGE_CORRUPT_INCOMING);
			messageFailed(mmsBaseMessage);
			return;
		}

		// The tally is counted and persisted before the attempt, so an attempt counts toward
		// endRetries even if it fails.
		mmsBaseMessage.iterateRetryTally();
		try
		{
			mmsBaseMessage.update(new String[] {"retryTally"});
		} catch (ActiveRecordException e1)
		{
			logger.finer("mmsTaskExecute:: unable to save change to retryTally");
		}
		
		boolean handled = true;
		try
		{
			// A failed transport setup is treated like any transport error: code TRANSPORT with
			// FAILED status, then retried.
			if(false == transport.transportSetup()) { MmsTransportException e = new MmsTransportException(); e.setStatus(RichMessage.STATUS_FAILED);  e.setCode(RichMessage.ERROR_MESSAGE_TRANSPORT); throw e;  }
			  
			if(null != mmsBaseMessage)
			{
				String relayType = mmsBaseMessage.getMmsRelayType();
				
				logger.info("relayType " + relayType);
					
				// Dispatch: MMSNotifInd fetches, MMSNotifRespInd and MMSAckInd resend responses,
				// and a null relay type means an outgoing message. Anything else is deleted.
				if(relayType != null && relayType.equals("MMSNotifInd") && mmsBaseMessage.getMessageType().equals("MMS"))
				{
					executeNotificationInd(mmsBaseMessage);
				}
				else
				if(relayType != null && relayType.equals("MMSNotifRespInd") && mmsBaseMessage.getMessageType().equals("MMS"))
				{
					executeRespInd(mmsBaseMessage);
				}
				else
				if(relayType != null && relayType.equals("MMSAckInd") && mmsBaseMessage.getMessageType().equals("MMS"))
				{
					executeAckInd(mmsBaseMessage);
				}
				else
				if(relayType == null && mmsBaseMessage.getMessageType().equals("MMS"))
				{
					executeOutgoingMessage(mmsBaseMessage);
				}
				else // unkonwn mms message type
				{
					logger.info("mmsTaskExecute::  unknown mms message type in scheduler job, can't be handled");
					try
					{
						mmsBaseMessage.delete();
					} catch(ActiveRecordException e)
					{
						logger.warning("mmsTaskExecute:: executeMmsMessageJob: ", e);
					}
				}
			}
			else // error since there was no message passed to this scheduler task
			{
				logger.warning("mmsTaskExecute::  MMS message listener job executed with no valid message. Possible loss of message has occured");
			}
		}
		catch(ActiveRecordException e)
		{
			logger.finer("mmsTaskExecute:: AR exception fail during fetch/post");
			mmsBaseMessage.setStatusErrorCode(RichMessage.ERROR_MESSAGE_ACTIVERECORD);
			handled = false; // to schedule another retry
		}
		catch(MmsTransportException e)
		{
			logger.finer("mmsTaskExecute:: mms transport exception fail during fetch/post, " + e.getCode());
			// FAILED is not copied, so the message keeps its current status. Other statuses, such
			// as UNDELIVERABLE for an expired notification, replace it.
			if (e.getStatus() != RichMessage.STATUS_FAILED)
				mmsBaseMessage.setStatus(e.getStatus());
			mmsBaseMessage.setStatusErrorCode(e.getCode());
			handled = false; // to schedule another retry
		}
		catch(IOException e)
		{
			logger.finer("mmsTaskExecute:: io exception fail during fetch/post " + e.getMessage());
			if (mmsBaseMessage.isOutgoing()) 
				mmsBaseMessage.setStatusErrorCode(RichMessage.ERROR_MESSAGE_IO_OUTGOING);
			else
				mmsBaseMessage.setStatusErrorCode(5);
			handled = false; // to schedule another retry
		}
		catch(HeaderParseException e)
		{
			logger.finer("mmsTaskExecute:: Header parse exception fail during fetch/post");
			// The message is marked UNDELIVERABLE, but handled is still false, so it goes through
			// the same retry decision as other errors.
			mmsBaseMessage.setStatus(RichMessage.STATUS_UNDELIVERABLE); 
			if (mmsBaseMessage.isOutgoing()) 
				mmsBaseMessage.setStatusErrorCode(RichMessage.ERROR_MESSAGE_CORRUPT_OUTGOING);
			else
				mmsBaseMessage.setStatusErrorCode(RichMessage.ERROR_MESSAGE_CORRUPT_INCOMING);
			handled = false; // to schedule another retry
		}
		
		// When retries remain, it clears in-progress, schedules the next attempt at the next retry
		// offset and then persists status, error, tally and flags.
		if(!handled)
		{
			if(mmsBaseMessage.endRetries())
			{
				logger.info("mms message failed to send/receive");
				messageFailed(mmsBaseMessage);
			}
			else
			{
				mmsBaseMessage.setIsInProgress(false);
				scheduleMessagingRelayJob(mmsBaseMessage);

				try
				{			
					mmsBaseMessage.update(new String[]{"status", "isInProgress", "statusErrorCode", "retryTally", "flags"});
				} catch (ActiveRecordException e)
				{
					logger.warning("mmsTaskExecute::  ", e);
				}
			}
		}
		
	}

	/**
	 * Schedules the message as it stands, without resetting its retry tally or status the way
	 * rescheduleMessageRelayJob does.
	 */
	public void handleMmsMessageMovedToWatchFolder(RichMessage mmsMessage)
	{
		scheduleMessagingRelayJob(mmsMessage);
	}
}
