package com.belraria.messaging.services;

import com.belraria.luna.LSException;
import com.belraria.luna.service.MessageReceipt;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.messaging.accounts.StandardMsgAccount;
import com.belraria.messaging.data.RichMessage;
import com.belraria.messaging.data.RichMessagingFolder;
import com.belraria.messaging.data.SMSMessageError;
import com.belraria.messaging.mms.MmsWapMessageListener;
import com.belraria.messaging.transports.SMSStub;
import com.belraria.messaging.transports.SMSTransport;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.activerecord.LunaARService;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.async.AsyncCallable;
import com.belraria.oasis.async.AsyncCallback;
import com.belraria.oasis.async.AsyncExecutor;
import com.belraria.oasis.async.AsyncFuture;
import com.belraria.pim.Recipient;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagingService extends LunaARService
{
	// SMS/MMS globals
	private StandardMsgAccount smsAccount = null;
	private SMSTransport smsTransport = null;
	private MmsWapMessageListener mmsListener = null;	
	
	/**
	 * Service endpoints for the SMS category. Most of them create the shared outer smsTransport on
	 * first use, then reply to the request.
	 */
	protected class SmsCategoryHandler
	{
		private LunaARService serviceInstance = null;
		public SmsCategoryHandler(LunaARService service)
		{
			serviceInstance = service;
		}

		public void setSmsStub(ServiceMessage msg) throws LSException
		{
			SMSStub stub = SMSStub.getInstance();
			
			if(smsTransport == null)
				smsTransport = SMSTransport.getInstance(serviceInstance);
			
			smsTransport.setSMSStub(stub);
			
			msg.respondTrue();
		}

		/**
		 * Uses the transport already held in the outer field; nothing here creates it.
		 */
		public void removeSmsStub(ServiceMessage msg) throws LSException
		{
			smsTransport.setSMSStub(null);
			
			msg.respondTrue();
		}
		
		public void saveClass0Message(ServiceMessage msg) throws LSException, JSONException, ActiveRecordException
		{
			if(smsTransport == null)
				smsTransport = SMSTransport.getInstance(serviceInstance);

			logger.finest("+++++saveClass0Message");
			JSONObject requestParams = msg.getJSONPayload();
			
			// carrierName is required and getString throws JSONException if it is absent; the
			// other fields default to 0 or "".
			String carrierName = requestParams.getString("carrierName");
			int ntwkMsgID = requestParams.optInt("ntwkMsgID", 0);
			String messageText = requestParams.optString("messageText", "");
			long messageTimeStamp = requestParams.optLong("messageTimeStamp", 0);
			
			smsTransport.saveClass0Message(carrierName, ntwkMsgID, messageText, messageTimeStamp);
			
			msg.respondTrue();
		}
		
		public void handlesmsmessage(ServiceMessage msg) throws JSONException, LSException
		{
			if(smsTransport == null)
				smsTransport = SMSTransport.getInstance(serviceInstance);
			
			JSONObject requestParams = msg.getJSONPayload();

			final String body = requestParams.optString("body", "");
			final String address = requestParams.optString("address", "");
			final String callback = requestParams.optString("callbackNumber", "");
			final long networkMsgId = requestParams.optLong("networkMsgId", 0);
			final String deliveryRep = requestParams.optString("deliveryReportOptions", "");
			// A missing timestamp falls back to the time of this request, not the network time.
			final long timestamp = requestParams.optLong("timeStamp", new Date().getTime());
			int smsPriority = 0;
			int smsClass = 0;
			boolean isFromSim = false;
			boolean isOutgoing = false;
			String priorityString = requestParams.optString("priority", "");
			// A priority string sets either the priority or the class, never both; an unknown
			// value leaves priority 0 and class 0.
			if(priorityString.equals("high"))
			{
				smsPriority = 2;
			}
			else if(priorityString.equals("normal"))
			{
				smsPriority = 0;
			}
			else if(priorityString.equals("classunknown"))
			{
				// Class numbers are shifted up by one so that 0 means unknown: class0 becomes 1,
				// class1 becomes 2, class3 becomes 4.
				smsClass = 0;
			}
			else if(priorityString.equals("class0"))
			{
				smsClass = 1;
			}
			else if(priorityString.equals("class1"))
			{
				smsClass = 2;
			}
			else if(priorityString.equals("class2"))
			{
				smsClass = 3;
			}
			else if(priorityString.equals("class3"))
			{
				smsClass = 4;
			}
			else if(priorityString.startsWith("isFromSim")) 
			{
				isFromSim = true; 
				// The priority string must read as "isFromSim|<class>|<incoming or outgoing>";
				// with fewer than three parts nextToken throws NoSuchElementException and no
				// response is sent.
				StringTokenizer tok = new StringTokenizer(priorityString, "|");
				tok.nextToken();
				
				String smsClassToken = tok.nextToken();
				String inOrOut = tok.nextToken();
				
				if(inOrOut.equals("outgoing"))
				{
					isOutgoing = true;
				}

				if(smsClassToken.equals("classunknown"))
				{
					smsClass = 0;
				}
				else if(smsClassToken.equals("class0"))
				{
					smsClass = 1;
				}
				else if(smsClassToken.equals("class1"))
				{
					smsClass = 2;
				}
				else if(smsClassToken.equals("class2"))
				{
					smsClass = 3;
				}
				else if(smsClassToken.equals("class3"))
				{
					smsClass = 4;
				}
			}
			
			String displayMode = requestParams.optString("displayMode","");
			logger.finest("displayMode of incoming message is "+ displayMode);
			
			// Immediate display overrides any class parsed above and is treated the same as class0
			// (value 1).
			if(displayMode.equals("immediate"))
			{
				smsClass = 1;
			}
			
			// The anonymous callable can only capture final locals, so the mutable values parsed
			// above are copied here.
			final int finalSmsType = SMSTransport.getSmsReplacementType(deliveryRep);
			final int finalSmsPriority = smsPriority;
			final int finalSmsClass = smsClass;
			final boolean finalIsFromSim = isFromSim;
			final boolean finalIsOutgoing = isOutgoing;
			AsyncExecutor.<Boolean> execute(new AsyncCallable<Boolean>() {

				@Override
				public Boolean call() throws Exception
				{
					smsTransport.handleNewSMSMessage(address, body, timestamp, finalSmsClass, finalSmsType, callback, finalSmsPriority, networkMsgId, finalIsOutgoing, finalIsFromSim);
					return true;
				}
				
			}, "SMS async receive");

			// The caller gets true as soon as the message is queued; a failure inside
			// handleNewSMSMessage never reaches this response.
			msg.respondTrue();
		}


		public void fakeoddsmsmessage(ServiceMessage msg) throws JSONException, LSException
		{
			if(smsTransport == null)
				smsTransport = SMSTransport.getInstance(serviceInstance);
			
			JSONObject requestParams = msg.getJSONPayload();

			final String body = requestParams.optString("body", "");
			final String address = requestParams.optString("address", "");
			final String messageServiceName = requestParams.optString("messageServiceName");
			final String callback = requestParams.optString("callbackNumber", "");
			final long networkMsgId = requestParams.optLong("networkMsgId", 0);
			final String deliveryRep = requestParams.optString("deliveryReportOptions", "");
			final long timestamp = requestParams.optLong("timeStamp", new Date().getTime());
			int smsPriority = 0;
			// Always class1 (value 2), normal priority and not from the SIM; only the outgoing
			// flag comes from the request.
			int smsClass = 2;
			boolean isFromSim = false;
			boolean isOutgoing = requestParams.optBoolean("isOutgoing", false);
				
			final int finalSmsType = SMSTransport.getSmsReplacementType(deliveryRep);
			final int finalSmsPriority = smsPriority;
			final int finalSmsClass = smsClass;
			final boolean finalIsFromSim = isFromSim;
			final boolean finalIsOutgoing = isOutgoing;
			AsyncExecutor.<Boolean> execute(new AsyncCallable<Boolean>() {

				@Override
				public Boolean call() throws Exception
				{
					smsTransport.handleNewSMSMessageForODD(address, body, timestamp, finalSmsClass, finalSmsType, callback, finalSmsPriority, networkMsgId, finalIsOutgoing, finalIsFromSim, messageServiceName);
					return true;
				}
				
			}, "SMS async receive");
			
			msg.respondTrue();
		}
		
		public void handlesmsonsimnotification(ServiceMessage msg) throws LSException
		{
			logger.finer("&&&&&&&&&&&&& got sms on sim notification");
			
			if(smsTransport == null)
				smsTransport = SMSTransport.getInstance(serviceInstance);
			
			smsTransport.messagesOnSim();
			
			msg.respondTrue();
		}

		
		public void gotNetworkSettings(ServiceMessage msg) throws JSONException, LSException
		{		
			if(smsTransport == null)
				smsTransport = SMSTransport.getInstance(serviceInstance);
						
			JSONObject requestParams = msg.getJSONPayload();
			
			String smscAddress = requestParams.optString("smscAddress",null);
			String smsEmailGateway = requestParams.optString("smsEmailGateway",null);
			// A missing size or count is passed on as -1, and a missing address or gateway as
			// null.
			int segmentSize = requestParams.optInt("maxSegmentSize",-1);
			int maxSegments = requestParams.optInt("maxSegmentLength", -1);
			
			smsTransport.setNetworkSettings(smscAddress, smsEmailGateway, segmentSize, maxSegments);
		}
		
		public void sentSMS(ServiceMessage msg) throws JSONException, LSException
		{
			if(smsTransport == null)
				smsTransport = SMSTransport.getInstance(serviceInstance);
			
			JSONObject requestParams = msg.getJSONPayload();

			// first thing, check for error params; if present, this is
			// an error notification
			
			String errorText = requestParams.optString("errorText",null);
			long networkMsgId = -1;
			String errorCode = null;
			int networkErrCode = -1;
			int netErrClass = -1;
			
			// When errorText is present it becomes the error code, and the network message id and
			// both network error values stay at -1.
			if(errorText == null)
			{
				networkMsgId = requestParams.optInt("networkMsgId", -1);
				errorCode = requestParams.optString("responseText", null);
				networkErrCode = requestParams.optInt("networkErrorCode", -1);
				netErrClass = requestParams.optInt("networkErrorClass", -1);
			}
			else
			{
				errorCode = errorText;
			}
			
			SMSMessageError msgResponse = new SMSMessageError(errorCode, networkErrCode, netErrClass);
			msgResponse.setNetworkMsgID(networkMsgId);
			
			smsTransport.sentSMS(msgResponse);
		}

		
		public void getMessageDetails(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException
		{
			JSONObject requestParams = msg.getJSONPayload();

			String messageId = requestParams.getString("messageId");
			
			doRecordQuery(msg, RichMessage.class, messageId);
		}

		public void getMessageRecipientDetails(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException
		{
			JSONObject requestParams = msg.getJSONPayload();

			String messageId = requestParams.getString("messageId");
	        
	        // Loads the recipients whose message relationship equals the given id.
	        doAssociationQueryNew(
	        	msg, 
	        	Sql.all(Recipient.class)
	        			.where(Sql.whereIs(Recipient.messageRelationship, ActiveRecord.getIdAsLong(messageId)))
	        			,
	            messageId,
	            0);
		}

		@Deprecated
		public void deleteSms(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException
		{
			JSONObject requestParams = msg.getJSONPayload();

			String messageId = requestParams.getString("messageId");
			
			RichMessage message = ActiveRecord.findById(RichMessage.class, ActiveRecord.getIdAsLong(messageId));
	        
	        // Rejects both an unknown id and a message that is not SMS, and deletes nothing in
	        // either case.
	        if (message == null || !message.getMessageType().equals("SMS")) 
	        {
	            msg.respondError("ErrorGenericInvalidParameter", "messageId is invalid");		
	            return;
	        }

	        message.delete();
	        
	        // The transport is told only after the record is gone.
	        smsTransport.msgDeleted();
	        
	        msg.respondTrue();
		}		
		
		
		public void getMessagesFromFolder(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException
		{
			JSONObject requestParams = msg.getJSONPayload();

			String folderName = requestParams.getString("folderName");
			
			RichMessagingFolder folder = smsAccount.loadFolder(folderName);
	        
	        // An unknown folder name gets an error reply and runs no query.
	        if (folder == null) 
	        {
	            msg.respondError("ErrorGenericInvalidParameter", "folderName is invalid");		
	            return;
	        }

	        // Oldest first by device time, loading only the listed columns.
	        SqlFind<ActiveRecordSlice> query = 
	        			folder.getMessages()
	        				.sqlAll()
	        				.orderBy("deviceTimeStamp ASC")
	        				.slices(
			        				"deviceTimeStamp", 
			        				"status",
			        				"timeStamp",
			        				"flags",
			        				"messageText");
	        
	        doAssociationQueryNew(msg,	query, folder.getIdAsString(),	0);
		}

		
		public void sendMemoryFullNotification(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException
		{
			smsTransport.memoryFullNotification();
			msg.respondTrue();
		}
		
		
		public void getSMSCAddress(ServiceMessage msg) throws LSException
		{
			String smscAddr = "pending";
			
			final ServiceMessage msgToRespondTo = msg;
			
			AsyncFuture<String> future = AsyncExecutor.<String> execute(new AsyncCallable<String>() {
				@Override
				public String call() throws Exception
				{
					String smscAddr = null;
					try {
						smscAddr = smsTransport.getSMSCAddr();
					}
					catch (InterruptedException e) {
						smscAddr = null;
					}

					return smscAddr;
				}
			}, "SMS getSMSC address");

			future.addCallback(new AsyncCallback<String>() {

				@Override
				public void onComplete(String result)
				{
					String smscAddr = null;

					if (result != null) {
						if (result.length() > 0)
							smscAddr = result;
						else smscAddr = "";
					}
					else {
						smscAddr = "";
					}

					try {
						msgToRespondTo.respond("{\"smscAddr\":\"" + smscAddr + "\"}");
					}
					catch (LSException e) {
					}
				}

				@Override
				public void onError(Exception e)
				{
					String smscAddr = "error";
					try {
						msgToRespondTo.respond("{\"smscAddr\":\"" + smscAddr + "\"}");
					}
					catch (LSException e1) {
					}
				}
				
			});
			
			// The caller always gets "pending" from this call; the real address follows as a
			// second response from the callback. An interrupted lookup and an empty address both
			// come back as "", and only a thrown exception gives "error".
			msg.respond("{\"smscAddr\":\""+smscAddr+"\"}");
		}

		
		public void getSMSCAddressAndEmailGateway(ServiceMessage msg) throws LSException
		{
			String smscAddr = "pending";
			String emailGateway = "pending";
			
			final ServiceMessage msgToRespondTo = msg;
			
			AsyncFuture<SMSTransport.SMSNetworkSettings> future = AsyncExecutor.<SMSTransport.SMSNetworkSettings> execute(new AsyncCallable<SMSTransport.SMSNetworkSettings>() {
				@Override
				public SMSTransport.SMSNetworkSettings call() throws Exception
				{
					SMSTransport.SMSNetworkSettings settings = null;
					try {
						settings = smsTransport.getSMSCAddrAndEmailGateway();
					}
					catch (InterruptedException e) {
						settings = null;
					}

					return settings;
				}
			}, "SMS getSMSC address");

			future.addCallback(new AsyncCallback<SMSTransport.SMSNetworkSettings>() {

				@Override
				public void onComplete(SMSTransport.SMSNetworkSettings result)
				{
					String smscAddr = null;
					String emailGateway = null;
					
					if (result != null) {
						
						// deal with undef smsc addr
						if(result.smscAddress != null)
						{
							if (result.smscAddress.length() > 0)
								smscAddr = result.smscAddress;
							else 
								smscAddr = "";
						}
						else
						{
							smscAddr = "";
						}
						
						// deal with undef email gateway
						if(result.smsEmailGateway != null)
						{
							if (result.smsEmailGateway.length() > 0)
								emailGateway = result.smsEmailGateway;
							else 
								emailGateway = "";
						}
						else
						{
							emailGateway = "";
						}
					}
					else 
					{
						smscAddr = "";
						emailGateway = "";
					}
					
					try {
						msgToRespondTo.respond("{\"smscAddr\":\"" + smscAddr + "\",\"emailGateway\":\"" + emailGateway +"\"}");
					}
					catch (LSException e) {
					}
				}

				@Override
				public void onError(Exception e)
				{
					String smscAddr = "error";
					String emailGateway = "error";
					
					try {
						msgToRespondTo.respond("{\"smscAddr\":\"" + smscAddr + "\",\"emailGateway\":\"" + emailGateway +"\"}");
					}
					catch (LSException e1) {
					}
				}
				
			});
			
			// Same two-step reply as getSMSCAddress: both fields are "pending" at first, then each
			// is the value, "" when missing or empty, or "error" on failure.
			msg.respond("{\"smscAddr\":\""+smscAddr+"\",\"emailGateway\":\"" + emailGateway + "\"}");			
		}

		
		public void setSMSCAddress(ServiceMessage msg) throws JSONException, LSException
		{
			JSONObject requestParams = msg.getJSONPayload();
			String smscAddr = requestParams.getString("smscAddr");
			
			smsTransport.setSMSCAddr(smscAddr);
			
			msg.respondTrue();
		}
		
		public void setSMSCAddressAndEmailGateway(ServiceMessage msg) throws JSONException, LSException
		{
			JSONObject requestParams = msg.getJSONPayload();
			String email = requestParams.getString("emailGateway");
			String smsc = requestParams.getString("smscAddr");
 			smsTransport.setSMSCAndEmailGateway(smsc, email);
			msg.respondTrue();
		}

		public void sendSMSNoDBSave(ServiceMessage msg) throws JSONException, LSException
		{
			JSONObject requestParams = msg.getJSONPayload();
			final String address = requestParams.getString("address");
			final String messageText = requestParams.getString("messageText");
			
			final ServiceMessage msgToRespondTo = msg;
			
			AsyncExecutor.<Boolean> execute(new AsyncCallable<Boolean>() {
				@Override
				public Boolean call() throws Exception
				{
					boolean success = smsTransport.sendSMSNoDBSave(address, messageText);
					
					if(success)
						msgToRespondTo.respond("{\"status\":\"successful\"}");
					else
						msgToRespondTo.respond("{\"status\":\"failed\"}");
					
					return true;
				}
			}, "Messaging sendSMSNoDBSave");
			
			// Replies "pending" first; the callable sends "successful" or "failed" later. If
			// sendSMSNoDBSave throws, no second response is sent.
			msg.respond("{\"status\":\"pending\"}");
		}		
		
		
	}

	enum MmsHandlerActionState
	{
		idle,
		waitingForConnect,
		waitingForDisconnect,
		processingQueue,
		initializing
	};
	/**
	 * Handles the MMS category. It starts in the initializing state, waits for carrier and
	 * preference replies, then recovers MMS left in progress and polls the WAN until a connection
	 * lets them go out.
	 */
	protected class MmsCategoryHandler
	{
		private LunaARService serviceInstance = null;
		MessageReceipt statusReceipt = null;
		boolean messagesWaitingtoForProcess = false;
		long lastRequestOfWanD = 0;
		static final long WAN_D_WAIT = 1000;
		static final long WAN_D_POLL = 30;
		boolean pollingForWanD = false;
		boolean mmsConnectionUp = false;
		boolean internetConnectionUp = false;
		boolean tetheredConnectionUp = false;
		boolean noPollingWhileTetheredActive = false;
		MmsHandlerActionState actionState = MmsHandlerActionState.idle;
		boolean mmsApnIsSameAsInternet = false;
		
		String wanDaemonServiceString = "luna://com.belraria.wan/";
		
		boolean uaProfBack = false;
		boolean uaStringBack = false;
		boolean meidBack = false;
		boolean aaaPassBack = false;
		
		public MmsCategoryHandler(LunaARService service)
		{
			serviceInstance = service;
			// Stays in the initializing state until checkInitialized sees all four flags set.
			actionState = MmsHandlerActionState.initializing;
			
			// subscribe for system prefs changes
			// this is to pick out uaProf and uaString changes.
			serviceInstance.sendMessage(
					"luna://com.belraria.systemservice/getPreferences",
					"{\"subscribe\":true,\"keys\":[\"uaString\"]}",
					"/mms", 
					"SystemPrefsCallbackUserAgentChange");
			
			// subscribe to see if user agent profile changed
			serviceInstance.sendMessage(
					"luna://com.belraria.systemservice/getPreferences",
					"{\"subscribe\":true,\"keys\":[\"uaProf\"]}",
					"/mms",
					"SystemPrefsCallbackUserAgentProfChange");
			
			//need to check if the carrier is Bell for it requires AAA auth to be sent
			serviceInstance.sendMessage(
					"luna://com.belraria.data.carriernetworksettings/getCurrentCarrierIdentification", 
					"{}", 
					"/mms", 
					"carrierNetSetsCallbackCheckCarrierName");
			
			logger.finer("subscribing for uaProf and string");
		}
		
		// this is a task scheduler kickoff point-
		private void schedulePoleForMmsApnTask() throws JSONException
		{
			// Only one timeout task may be pending at a time; the flag is cleared when the task
			// fires in taskPoleForMmsApn.
			if(pollingForWanD)
				return;
			
			logger.finer("+++++schedulePoleForMmsApnTask");
			
			// sends a taskscheduler /setTimeoutTask that calls back
			// /mms/taskPoleForMmsApn
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("uri", "luna://com.belraria.messaging/mms/taskPoleForMmsApn");
			JSONObject arguments = new JSONObject();
			// The scheduler receives the arguments as a JSON string, not as a nested object.
			jsonObject.put("arguments", arguments.toString());
			jsonObject.put("timeout", WAN_D_POLL);
			String jsonString = jsonObject.toString();
			
			// The flag is set before the request is sent so that a second call made in the
			// meantime returns early.
			pollingForWanD = true;
			serviceInstance.sendMessage("luna://com.belraria.taskScheduler/setTimeoutTask", jsonString, "/mms", "taskSchedulerCallbackPoleforMmsApn");
			logger.finer("-----schedulePoleForMmsApnTask");
		}
		
		// response of the task scheduler to the timeout task request
		public void taskSchedulerCallbackPoleforMmsApn(ServiceMessage msg) throws JSONException
		{
			JSONObject requestParams = msg.getJSONPayload();	
			logger.fine("taskSchedulerCallbackPoleforMmsApn:: " + requestParams.toString());
		}
		
		//Pole For Connection to be UP
		public void taskPoleForMmsApn(ServiceMessage msg) throws JSONException
		{
			JSONObject requestParams = msg.getJSONPayload();
			logger.fine("taskPoleForMmsApn:: " + requestParams.toString());
			
			// The flag is cleared first so that the reschedule below is allowed.
			pollingForWanD = false;
			
			// With no status receipt the poll stops here and is not scheduled again.
			if(statusReceipt == null)
			{
				//shouldnt be here
				logger.finest("no longer looking for MMS conenction, just return ");
				return;
			}
			
			if(!messagesWaitingtoForProcess)
			{
				int numMessages = 0;
				try {
					// A failed count is treated as zero, which also ends polling.
					numMessages = ActiveRecord.count(Sql.all(RichMessage.class).where("messageType = ? AND isInProgress = ?", "MMS", true));
				} catch (ActiveRecordException e) {
					logger.finer("unable to query numMessage inProgress, assuming 0");
				}
				
				// With nothing in progress the poll ends without rescheduling, and the state is
				// left as it was.
				if(numMessages == 0)
				{
					// dont start messaging sending...
					return;
				}
				actionState = MmsHandlerActionState.idle;
				
				// messages waiting to go
				logger.finest("taskPoleForMmsApn:: messages waiting to go");
			}
			else
			{
				logger.finest("taskPoleForMmsApn:: messages waiting to go");
			}
			
			// Polling ends without the internet connection, or while tethering is up and
			// noPollingWhileTetheredActive is set; it resumes only when something schedules it
			// again.
			if(!internetConnectionUp || (tetheredConnectionUp && noPollingWhileTetheredActive))
			{
				// no polling without internet connection or while tethering blocks it
			}
			else
			{
				logger.finest("scheduling and connecting wan poller");
				
				// The next poll is scheduled before connecting, so a stalled connect still gets
				// checked again after WAN_D_POLL.
				schedulePoleForMmsApnTask();
				
				wanConnectMmsDataService();
			}
		}
		

		private void checkInitialized()
		{
			// Initialization finishes only once all four replies have arrived; any earlier call
			// does nothing, so each callback may call this freely.
			if(uaProfBack && uaStringBack && meidBack && aaaPassBack)
			{
				actionState = MmsHandlerActionState.idle;
				
				//process messages from db
				try
				{
					List<RichMessage> inProgressMessages = ActiveRecord.find(Sql.all(RichMessage.class).where("messageType = ? AND isInProgress = ?", "MMS", true));
					logger.finer("queried for in progress messages");					
					
					if(inProgressMessages.size() > 0)
					{
						logger.finer("messages recovered upon init of mms");
						//send messages
						messagesWaitingtoForProcess = true;
						processMessagesInQueue();
					}
				}
				catch(ActiveRecordException e)
				{
					logger.warning("AR Exception", e);
				}				
			}
		}
		
		// on boot, need to check if bell mobility to handle the AAA username/password bit
		public void carrierNetSetsCallbackCheckCarrierName(ServiceMessage msg) throws JSONException
		{
			logger.finer("+++++carrierNetSetsCallbackCheckCarrierName");
			
			JSONObject requestParams = msg.getJSONPayload();
			
			String carrierName = requestParams.optString("shortName", "");
			
			// The carrier name must match one of these two spellings exactly; every other carrier
			// skips the AAA queries.
			if(!carrierName.equals("bellmo") && !carrierName.equals("Bell Mobility"))
			{
				logger.finer("not bellmo, no need to query for 407 username/pass");
				// These two replies are only needed for Bell, so they are marked as received here.
				meidBack = true;
				aaaPassBack = true;
				
				// check if we are verizon- and set its required header
				if(carrierName.compareToIgnoreCase("verizon") == 0)
				{
					mmsListener.getMmsTransport().setXMdnHeaderName("X-VZW-MDN");
				}
				
				checkInitialized();
			}
			else
			{
				// In this branch meidBack and aaaPassBack stay false, so checkInitialized cannot
				// complete from this method.
				logger.finer("bell mobility, look for 407 username/pass");
				
				serviceInstance.sendMessage(
						"palm://com.belraria.telephony/pdpProfileQuery",
						"{\"slot\":1}",
						"/mms", 
						"telephoneyPdpQueryCallback");
				
				serviceInstance.sendMessage(
						"palm://com.belraria.telephony/dataFieldsQuery",
						"{}",
						"/mms", 
						"telephoneydataFieldsQueryCallback");				
			}
			
			logger.finer("-----carrierNetSetsCallbackCheckCarrierName");
		}

	}
}
