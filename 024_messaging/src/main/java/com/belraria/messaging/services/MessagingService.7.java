package com.belraria.messaging.services;
import com.belraria.luna.LSException;
import com.belraria.luna.message.ErrorResponse;
import com.belraria.luna.message.SimpleMessage;
import com.belraria.luna.service.MessageReceipt;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.messaging.data.RichMessage;
import com.belraria.messaging.mms.MmsPrefs;
import com.belraria.messaging.mms.MmsWapMessageListener;
import com.belraria.messaging.transports.MessagingUtility;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.LunaARService;
import com.belraria.oasis.activerecord.PrefsRecord;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.async.AsyncCallable;
import com.belraria.oasis.async.AsyncExecutor;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * The MMS category handler tracks MMS, internet and tethered connection state, handles WAN daemon
 * callbacks, stores user agent and MMS settings, and processes the queue of MMS messages.
 */
public class MessagingService extends LunaARService
{

	private MmsWapMessageListener mmsListener = null;

	/**
	 * Queue processing only starts from idle. Every other state makes processMessagesInQueue
	 * return at once, and a later callback has to set idle and call it again.
	 */
	enum MmsHandlerActionState
	{
		idle,
		waitingForConnect,
		waitingForDisconnect,
		processingQueue,
		initializing
	}

	protected class MmsCategoryHandler
	{

		private LunaARService serviceInstance = null;

		MessageReceipt statusReceipt = null;
		/**
		 * Set by each new request and cleared only when a batch starts. It is how requests that
		 * arrive while not idle get picked up later.
		 */
		boolean messagesWaitingtoForProcess = false;
		/**
		 * Time in ms of the last connectservice request. Zero lets the next request past the 1000
		 * ms throttle.
		 */
		long lastRequestOfWanD = 0;
		boolean mmsConnectionUp = false;
		boolean internetConnectionUp = false;
		boolean tetheredConnectionUp = false;
		boolean noPollingWhileTetheredActive = false;
		MmsHandlerActionState actionState = MmsHandlerActionState.idle;
		/**
		 * Learned from status messages. When true, no disconnectservice is sent after a batch.
		 */
		boolean mmsApnIsSameAsInternet = false;
		String wanDaemonServiceString = "luna://com.belraria.wan/";

		boolean uaProfBack = false;
		boolean uaStringBack = false;
		boolean meidBack = false;
		boolean aaaPassBack = false;

		String testMmsc = null;
		ServiceMessage testingMmscSettingsSerivceMsg = null;
		String testServiceName;




		//==============================================================================================
		// System Prefs Callback handlers
		//==============================================================================================

		public void telephoneyPdpQueryCallback(ServiceMessage msg) throws JSONException
		{
			logger.finer("+++++telephoneyPdpQueryCallback");

			JSONObject requestParams = msg.getJSONPayload();
			JSONObject extended = requestParams.optJSONObject("extended");
			if (null != extended)
			{
				String aaapassword = extended.optString("aaapassword", "");
				logger.finer("aaapassword " + aaapassword);

				mmsListener.getMmsTransport().setChallengePassword(aaapassword);
			}

			// The reply counts as received even when extended is absent and no password is set.
			this.aaaPassBack = true;
			checkInitialized();
		}

		public void telephoneydataFieldsQueryCallback(ServiceMessage msg) throws JSONException
		{
			logger.finer("+++++telephoneydataFieldsQueryCallback");

			JSONObject requestParams = msg.getJSONPayload();
			JSONObject extended = requestParams.optJSONObject("extended");
			if (null != extended)
			{
				String meid = extended.optString("meid", "");
				logger.finer("meid " + meid);

				mmsListener.getMmsTransport().setChallengeUsername(meid);
			}

			// The reply counts as received even when extended is absent and no username is set.
			this.meidBack = true;
			checkInitialized();
		}

		public void SystemPrefsCallbackUserAgentChange(ServiceMessage msg) throws JSONException
		{
			logger.finer("+++++SystemPrefsCallbackUserAgentChange");

			JSONObject requestParams = msg.getJSONPayload();
			String uaString = requestParams.optString("uaString", "");
			logger.finer("uaString " + uaString);
			try
			{
				MmsPrefs prefs = MessagingUtility.getMMSPrefs();
				// Save only on change. A missing uaString is read as "" and stored if it differs.
				if (false == uaString.equals(prefs.getUaSring()))
				{
					logger.finer("uaString changing");
					prefs.setUaString(uaString);
					prefs.save();
				}
			}
			catch (ActiveRecordException e)
			{
				logger.finer("unable to retrieve mms prefs to store uaprof and string");
			}

			// Set even when the prefs could not be loaded or saved, so a failed store still counts
			// as a reply.
			this.uaStringBack = true;
			checkInitialized();
			logger.finer("-----SystemPrefsCallbackUserAgentChange");
		}

		public void SystemPrefsCallbackUserAgentProfChange(ServiceMessage msg) throws JSONException
		{
			logger.finer("+++++SystemPrefsCallbackUserAgentProfChange");

			JSONObject requestParams = msg.getJSONPayload();
			String uaProf = requestParams.optString("uaProf", "");
			logger.finer("uaProf " + uaProf);

			try
			{
				MmsPrefs prefs = MessagingUtility.getMMSPrefs();
				// Save only on change. A missing uaProf is read as "" and stored if it differs.
				if (false == uaProf.equals(prefs.getUaProf()))
				{
					logger.finer("uaProf changing");
					prefs.setUaProf(uaProf);
					prefs.save();
				}
			}
			catch (ActiveRecordException e)
			{
				logger.finer("unable to retrieve mms prefs to store uaprof and string");
			}

			this.uaProfBack = true;
			checkInitialized();
			logger.finer("-----SystemPrefsCallbackUserAgentProfChange");
		}


		//==============================================================================================
		// Message Handling Methods
		//==============================================================================================

		public void asyncMmsTaskListExecuteDone(SimpleMessage<ErrorResponse> msg)
		{
			logger.finer("+++++asyncMmsTaksListExecuteDone");

			ErrorResponse response = (ErrorResponse) msg.getPayload();
			String errorCode = response.getErrorCode();
			logger.finer("errorCode : " + errorCode);

			// New requests came in during the batch. Go idle first, because processMessagesInQueue
			// does nothing unless idle.
			if (messagesWaitingtoForProcess)
			{

				logger.finer("asyncMmsTaksListExecuteDone:: more messages in Q");
				actionState = MmsHandlerActionState.idle;
				processMessagesInQueue();
			}
			else
			{
				// If the count query fails, it is taken as 0 and the mms service is disconnected.
				// Messages left in progress after a failed batch keep the count above 0, so the
				// queue runs again.
				int numMessages = 0;
				try
				{
					numMessages = ActiveRecord.count(Sql.all(RichMessage.class).where("messageType = ? AND isInProgress = ?",
							new Object[]{"MMS", true}));
				}
				catch (ActiveRecordException e)
				{
					logger.finer("unable to query numMessage inProgress, assuming 0");
				}
				if (numMessages > 0)
				{
					logger.finer("asyncMmsTaksListExecuteDone:: numMessages > 0, more messages in Q");
					actionState = MmsHandlerActionState.idle;
					processMessagesInQueue();
				}
				else
				{
					logger.finer("asyncMmsTaksListExecuteDone:: no pending messages, disconnecting wan data");
					wanDisconnectMmsDataService();                    //disconnect from the mmsapn
				}
			}
			logger.finer("-----asyncMmsTaksListExecuteDone");
		}

		public void taskSchedulerCallbackHandleMms(ServiceMessage msg) throws JSONException
		{
			JSONObject requestParams = msg.getJSONPayload();
			logger.fine("messageScheduled " + requestParams.toString());
		}

		public void callbackPowerd(ServiceMessage msg) throws JSONException
		{
			JSONObject requestParams = msg.getJSONPayload();
			logger.fine("callbackPowerd:: " + requestParams.toString());
		}

		private void powerdKeepAwakeOn(int id, long duration)
		{
			logger.finer("setting powerd to keep me awake");
			JSONObject jsonObject = new JSONObject();
			try
			{
				// The activity id combines a fixed prefix with id. powerdKeepAwakeOff must build
				// the same string to end this activity.
				jsonObject.put("id", "com.belraria.messaging.mms-" + id);
				jsonObject.put("duration_ms", duration);
				String jsonString = jsonObject.toString();

				serviceInstance.sendMessage("palm://com.belraria.power/com/belraria/power/activityStart", jsonString, "/mms", "callbackPowerd");
			}
			catch (JSONException e)
			{
				logger.warning("unable to send a message to powerd to keep device awake while receiving mms");
			}
		}

		private void powerdKeepAwakeOff(int id)
		{
			logger.finer("setting powerd to no longer keep me awake");
			JSONObject jsonObject = new JSONObject();
			try
			{
				jsonObject.put("id", "com.belraria.messaging.mms-" + id);
				String jsonString = jsonObject.toString();

				serviceInstance.sendMessage("palm://com.belraria.power/com/belraria/power/activityEnd", jsonString, "/mms", "callbackPowerd");
			}
			catch (JSONException e)
			{
				logger.warning("unable to send a message to powerd to end keep device awake while receiving mms");
			}

		}

		public void taskHandleMms(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException
		{
			// if mms listener is null, create it here
			if (mmsListener == null)
			{
				mmsListener = getMmsWapMessageListener(serviceInstance);
			}

			logger.info("+++++taskHandleMms");
			// Clearing the timestamp lets the connect request this call may trigger bypass the
			// 1000 ms throttle.
			lastRequestOfWanD = 0;
			if (msg == null)
			{
				logger.info("taskHandleMms called with null msg param");
				return;
			}
			JSONObject requestParams = msg.getJSONPayload();
			long messageId = requestParams.getLong("messageId");
			RichMessage mmsBaseMessage = (RichMessage) ActiveRecord.findById(RichMessage.class, messageId);
			if (mmsBaseMessage == null)
			{
				logger.info("no message found with id " + messageId);
				return;
			}
			// The queue query selects MMS rows with isInProgress true, so this flag is what puts
			// the message in the next batch. If the update fails, it is only logged.
			mmsBaseMessage.setIsInProgress(true);
			if (MmsHandlerActionState.waitingForConnect == actionState)
			{
				mmsBaseMessage.setStatus(4);
			}
			try
			{
				mmsBaseMessage.update(new String[]{"status", "isInProgress"});
			}
			catch (ActiveRecordException e)
			{
				logger.finer("failed to save in AR isInProgress state for MMSMessage");
			}
			logger.fine("add message to queuedMmsMessageIds : " + messageId);
			// The flag must be set before the call. If the handler is not idle, the call returns
			// early, and the flag makes a later status or done callback process this message.
			messagesWaitingtoForProcess = true;
			processMessagesInQueue();
			msg.respondTrue();
			logger.fine("----mmsTaskExecute");
		}




		//==============================================================================================
		// Wan Category Callback Methods
		//==============================================================================================

		public void wanCallbackDisconnectService(ServiceMessage msg) throws JSONException
		{
			// A reply without a payload changes no state.
			if (null == msg.getPayload())
			{
				return;
			}
			JSONObject requestParams = msg.getJSONPayload();
			if (logger.isFinestLoggable)
			{
				logger.finest("wanCallbackDisconnectService::" + requestParams.toString());
			}
			// With a shared APN, the disconnect reply ends the wait and resumes any queued work.
			// Otherwise only a nonzero errorCode acts here, by scheduling the mms APN poll.
			if (mmsApnIsSameAsInternet)
			{
				actionState = MmsHandlerActionState.idle;
				if (messagesWaitingtoForProcess)
				{
					processMessagesInQueue();
				}
			}
			else
			{
				int errorCode = requestParams.optInt("errorCode", 0);
				if (0 != errorCode)
				{
					schedulePoleForMmsApnTask();
				}
			}
		}

		private void wanFailedToGetMmsConenction() throws JSONException
		{
			logger.finer("error connecting mms apn");
		}

		public void wanCallbackConnectService(ServiceMessage msg) throws JSONException
		{
			logger.finer("+++++wanCallbackConnectService");
			if (null == msg.getPayload())
			{
				return;
			}

			JSONObject requestParams = msg.getJSONPayload();
			logger.finer("wanCallbackConnectService:: " + requestParams);
			int errorCode = requestParams.optInt("errorCode", 0);

			// Cleared on every connect reply. The tethered block holds only until a reply without
			// 8221 arrives.
			noPollingWhileTetheredActive = false;
			if (8221 == errorCode)
			{
				//errorCode 8221: a tethered connection is active, so the mms connection cannot be made
				logger.finer("WanD reporting that tethered connection is active and MMS cannot be made");
				noPollingWhileTetheredActive = true;
			}
			else if ((0 != errorCode) && (8225 != errorCode))
			{
				//errorCode 8225 is not treated as an error
				wanFailedToGetMmsConenction();
			}
			logger.finer("-----wanCallbackConnectService");
		}


		private void wanConnectMmsDataService()
		{
			// Subscribe to getstatus only once. The receipt is kept so the subscription can be
			// cancelled when mms goes down or shares the internet APN.
			if (null == statusReceipt)
			{                  //since we arent yet subscribed to wanD getstatus
				logger.finest("subscribing to getstatus");
				statusReceipt = serviceInstance.sendMessage(wanDaemonServiceString + "getstatus", "{\"subscribe\":true}", "/mms",
						"wanCallbackServiceStatus");      //subscribe to the status of the wan service connections
			}
			logger.finer("+++++wanConnectMmsDataService");
			if (wanDaemonServiceString.length() > 0)
			{                //send message to wan to have it connect to mms
				logger.finer("setting state to waiting for connect and requesting connection " + wanDaemonServiceString);
				// The state becomes waitingForConnect even when the request itself is throttled.
				actionState = MmsHandlerActionState.waitingForConnect;
				long current = System.currentTimeMillis();
				// At most one connectservice per 1000 ms. For example, with the last request at
				// 5000 ms, a call at 5800 ms sends nothing and a call at 6001 ms sends again.
				if (current > (lastRequestOfWanD + 1000))
				{
					serviceInstance.sendMessage(wanDaemonServiceString + "connectservice", "{\"service\":\"mms\"}", "/mms",
							"wanCallbackConnectService");
					lastRequestOfWanD = current;
				}
				else
				{
					logger.finest("not requesting mms connection because we already requested it within our wait period");
				}
			}

			logger.finer("-----wanConnectMmsDataService");
		}


		private void wanDisconnectMmsDataService()
		{
			mmsConnectionUp = false;
			// With a shared APN nothing is disconnected. The status subscription is dropped and
			// the state goes straight to idle. Otherwise the state stays waitingForDisconnect
			// until a status or disconnect callback clears it.
			if (mmsApnIsSameAsInternet)
			{                //if mms and internet connection are the same, we dont need to disconnect
				if (null != statusReceipt)
				{
					logger.finest("unsubscribing from getstatus");
					statusReceipt.cancel();
					statusReceipt = null;
				}
				logger.finer("no need to disconnect mms apn as it is the same as the internet apn");
				actionState = MmsHandlerActionState.idle;
			}
			else
			{
				logger.finer("set state to waitingForDisconnect and request disconnect");
				actionState = MmsHandlerActionState.waitingForDisconnect;
				if (wanDaemonServiceString.length() > 0)
				{
					serviceInstance
							.sendMessage(wanDaemonServiceString + "disconnectservice", "{\"service\":\"mms\"}", "/mms", "wanCallbackDisconnectService");
				}
			}
		}

		private void processMessagesInQueue()
		{
			if (actionState != MmsHandlerActionState.idle)
			{
				logger.finer("only proceed to process messages when we are idle");
				return;
			}

			if (false == mmsConnectionUp)
			{
				wanConnectMmsDataService();
				return;
			}
			final List<RichMessage> inProgressMessages;
			try
			{
				inProgressMessages = ActiveRecord.find(Sql.all(RichMessage.class).where("messageType = ? AND isInProgress = ?",
						new Object[]{"MMS", true}));
				if (logger.isFineLoggable)
				{
					logger.fine("checkForMessagesInQueue: messages qued up to handle " + inProgressMessages.size());
				}
			}
			catch (ActiveRecordException e)
			{
				logger.fine("unable to recover list of message to send");
				return;
			}

			// Set state and clear the flag before the batch runs on another thread. Requests that
			// arrive meanwhile only set the flag again, and asyncMmsTaskListExecuteDone reruns the
			// queue for them.
			actionState = MmsHandlerActionState.processingQueue;
			messagesWaitingtoForProcess = false;
			AsyncExecutor.execute(new AsyncCallable<Boolean>()
			{
				@Override
				public Boolean call() throws Exception
				{
					// The keep-awake time grows with the batch: 100000 ms per in-progress message,
					// so 3 messages ask for 300000 ms. Start and end both use id 1, so the end
					// call matches this start.
					powerdKeepAwakeOn(1, 100000 * inProgressMessages.size());
					// The payload starts as failure ("1") and becomes "0" only if
					// mmsTaksListExecute returns normally. The finally block always posts the done
					// message, so the handler leaves processingQueue even after a throw.
					ErrorResponse payload = new ErrorResponse("1", "failure");
					SimpleMessage<ErrorResponse> asyncDoneMessage = new SimpleMessage<ErrorResponse>(serviceInstance);
					asyncDoneMessage.setCategory("/mms");
					asyncDoneMessage.setMethod("asyncMmsTaskListExecuteDone");
					asyncDoneMessage.setPayload(payload);
					try
					{
						mmsListener.mmsTaksListExecute(inProgressMessages);
						logger.finest("setting error response to no error");
						payload = new ErrorResponse("0", "none");
						logger.finest("setting payload");
						asyncDoneMessage.setPayload(payload);
					}
					catch (final Throwable t)
					{
						logger.warning("uncaught exception thrown while processing mms message Q, message left as in progress");
						logger.warning("exception type " + (t.getCause() != null ? t.getCause().toString() : t.toString()));
					}
					finally
					{
						logger.finest("mmsTasks handled, disconnecting mms service");
						serviceInstance.postMessage(asyncDoneMessage);
						powerdKeepAwakeOff(1);
					}
					return true;
				}
			}, "MMS async mmsTaksListExecute");
		}

		public void wanCallbackServiceStatus(ServiceMessage msg) throws JSONException
		{

			//got a wan status message from the wan daemon. check if it has what we are looking for
			logger.fine("+++++wanCallbackServiceStatus");
			logger.fine(msg.getPayload().toString());

			JSONObject payload = msg.getJSONPayload();
			JSONArray servicesArray = payload.optJSONArray("connectedservices");
			if (null == servicesArray)
			{
				String subscribed = payload.optString("subscribed");
				String returnValue = payload.optString("returnValue");

				// optString returns "" for a missing key. Any reply that is not the subscribe
				// acknowledgement and has no connectedservices marks all three connections down.
				if ((null != returnValue) && (null != subscribed) && returnValue.equals("true") && subscribed.equals("true"))
				{
					logger.finer("called back to indicate subscribe");
				}
				else
				{
					logger.fine("wanCallbackServiceStatus: no connectedservices");

					mmsConnectionUp = internetConnectionUp = tetheredConnectionUp = false;
				}
			}
			else
			{
				//check for the three connections that we care about the mms, internet and tethered services
				mmsConnectionUp = internetConnectionUp = tetheredConnectionUp = false;

				//check if data connection is available
				if (payload.optString("dataaccess", "usable").equals("usable") && payload.optString("networkstatus", "attached").equals("attached"))
				{
					//parse message payload and get list of connected services
					for (int k = 0; k < servicesArray.length(); k++)
					{
						JSONObject connectedServiceObject = servicesArray.getJSONObject(k);
						logger.fine("wanCallbackServiceStatus: " + connectedServiceObject.toString());

						//find the services sub array which indicates the types of connections that the service supports - ie mms, tethered, internet etc
						JSONArray connectedServiceJSONArray = connectedServiceObject.optJSONArray("service");
						if (null != connectedServiceJSONArray)
						{
							int arraylength = connectedServiceJSONArray.length();

							boolean internetApn = false;
							boolean mmsApn = false;
							boolean tetheredApn = false;

							//got a service connection object, walk through the array
							for (int i = 0; i < arraylength; i++)
							{
								String connection = connectedServiceJSONArray.get(i).toString();

								// connectstatus and ipaddress belong to the enclosing service
								// object, not to each array entry. getString throws a
								// JSONException, which leaves this method, if either is missing.
								// Active and dormant both count as connected.
								if (connectedServiceObject.getString("connectstatus").equals("active") || connectedServiceObject.getString("connectstatus")
										.equals("dormant"))
								{
									String ipString = connectedServiceObject.getString("ipaddress");
									if ("mms".equals(connection))
									{        //found something that tells us that we can talk to mms
										// mms counts as up only with a non-empty IP address. The
										// address is handed to the listener before any queue work
										// starts.
										if (ipString != null && ipString.length() != 0)
										{
											logger.fine("wanServiceStatusCallback: setting connection up, " + ipString);

											mmsApn = true;
											mmsConnectionUp = true;
											mmsListener.setMmsInterfaceIp(ipString);
											// Only a pending connect moves to idle here. A status
											// arriving during processingQueue leaves the state
											// alone.
											if (MmsHandlerActionState.waitingForConnect == actionState)
											{                //we can perform MMS actions
												logger.finer("connection established, changing actionState to idle");
												actionState = MmsHandlerActionState.idle;
											}
											if (messagesWaitingtoForProcess)
											{                //we have messages waiting to be sent
												logger.info("messages waiting to go and ip established");
												processMessagesInQueue();
											}
										}
									}
									else if ("internet".equals(connection))
									{        //determine if internet connection is up in a separate boolean
										internetApn = true;
										if (ipString != null && ipString.length() != 0)
										{
											logger.finest("internet conenction is up");
											internetConnectionUp = true;
										}
									}
									else if ("tethered".equals(connection))
									{        //determine if tethered connection is up in a separate boolean
										tetheredApn = true;
										if (ipString != null && ipString.length() != 0)
										{
											logger.finest("tethered conenction is up");
											tetheredConnectionUp = true;
										}
									}
									logger.finest("testServiceName " + testServiceName);

									//if we are testing the mmsc and the tested service is up, finish the test
									if (null != testServiceName && testServiceName.equals(connection) && ipString != null && ipString.length() != 0 &&
											null != testingMmscSettingsSerivceMsg && null != testMmsc)
									{
										finishMmscTest(ipString);
									}
								}
								else if (connectedServiceObject.getString("connectstatus").equals("disconnected"))
								{
									//only act on a disconnect when we are actually waiting for something

									if (MmsHandlerActionState.waitingForConnect == actionState &&
											connectedServiceObject.getString("requeststatus").equals("connect failed") && "mms".equals(connection))
									{        //didnt connect, no mms support possible
										logger.finer("mms connection failed to connect");
										wanFailedToGetMmsConenction();
									}
									else if (MmsHandlerActionState.waitingForDisconnect == actionState && "mms".equals(connection))
									{                                    //we were waiting for disconnect for mms
										logger.finer("mms disconnected");
										// Drop the subscription before going idle. The next
										// wanConnectMmsDataService subscribes again.
										if (null != statusReceipt) {
											logger.finest("unsubscribing from getstatus");
											statusReceipt.cancel();
											statusReceipt = null;
										}
										actionState = MmsHandlerActionState.idle;
										if (messagesWaitingtoForProcess)
										{                                //we have mms messages waiting to be processed
											processMessagesInQueue();
										}
									}
								}
								else
								{
									logger.finest("dont care about this status of type " + connectedServiceObject.getString("connectstatus"));
								}
							}
							// An entry that lists both internet and mms means they share an APN,
							// so later disconnects are skipped.
							if (internetApn)
							{        //this service entry lists the internet apn
								if (mmsApn)
								{                //do we have a coresponding mmsapn too?
									logger.finer("mms and internet share an APN");
									mmsApnIsSameAsInternet = true;                                //yes - record that fact
								}
								else if (actionState == MmsHandlerActionState.waitingForConnect && null != statusReceipt)
								{            //no mmsapn - make sure we keep checking for one
									mmsApnIsSameAsInternet = false;
									// The retry is suppressed only when the last connect reply was
									// 8221 and this same entry lists a tethered service.
									if (noPollingWhileTetheredActive && tetheredApn)
									{
										logger.info("not polling for mms conenction because active tetheredConenction prevents it");
									}
									else
									{
										logger.info("waiting for mms connection, re-request mms connection");
										schedulePoleForMmsApnTask();
										// The 1000 ms throttle in wanConnectMmsDataService still
										// applies to this retry.
										wanConnectMmsDataService();    //if we were in a state to wait for connect then lets request a connect again
									}
								}
							}
						}
					}
				}
			}

			// Runs whenever all three test fields are non-null at this point, including for
			// messages without connectedservices.
			if (null != testServiceName && null != testingMmscSettingsSerivceMsg && null != testMmsc)
			{
				logger.finest("expected apn not connected, call for fail case");
				finishMmscTest(null);
			}
			if (false == mmsConnectionUp)
			{
				logger.finer("mms connection is down");
			}

			logger.fine("-----wanCallbackServiceStatus");
		}

		public void setMMSSettings(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException
		{
			JSONObject requestParams = msg.getJSONPayload();
			// getBoolean throws when useMmscProxyPrefs is absent, so that field is required. mmsc
			// and proxy are optional.
			boolean useMmscProxyPrefs = requestParams.getBoolean("useMmscProxyPrefs");
			String mmsc = requestParams.optString("mmsc");
			String proxy = requestParams.optString("proxy");

			MmsPrefs mmscPrefs = (MmsPrefs) PrefsRecord.get(MmsPrefs.class);

			if (null != mmscPrefs)
			{
				if (null == mmsc && null == proxy)
				{
					mmscPrefs.setMmscUrl(null);
					mmscPrefs.setProxy(null);
				}
				else
				{
					mmscPrefs.setMmscUrl(mmsc);
					mmscPrefs.setProxy(proxy);
				}

				mmscPrefs.setUseMmscProxyPrefs(useMmscProxyPrefs);

				mmscPrefs.save();
				msg.respondTrue();
			}
			else
			{
				// Answer with an error when no MmsPrefs record exists, so nothing is saved.
				msg.respondError("ErrorMessagingSmsSettingsNotSet", "couldn't set mms settings");
			}
		}

		public void getMMSSettings(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException
		{
			MmsPrefs mmscPrefs = (MmsPrefs) PrefsRecord.get(MmsPrefs.class);
			JSONObject obj = new JSONObject();
			if (null != mmscPrefs)
			{
				obj.put("mmsc", mmscPrefs.getMmscUrl());
				obj.put("proxy", mmscPrefs.getProxy());
				obj.put("useMmscProxyPrefs", mmscPrefs.getUseMmscProxyPrefs());
			}
			// With no MmsPrefs record, the reply is an empty JSON object.
			msg.respond(obj.toString());
		}
	}

}
