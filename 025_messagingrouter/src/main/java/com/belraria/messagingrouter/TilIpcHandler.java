/*
 * Connects the messaging router service to a phone text-IPC service. It sends synchronous commands
 * over one client and receives SMS and WAP notifications over a second client. Construction starts
 * an asynchronous pass over stored message containers, connects both clients, and then queries the
 * radio type and carrier id; these later choose GSM or CDMA handling and a carrier-specific
 * filter. Each incoming notification is converted to typed arguments and saved as a segment. It is
 * then processed on an executor thread, and a complete message goes to the router's sorter. The
 * service request handlers send commands and answer each ServiceMessage with hand-built JSON or an
 * error.
 */
package com.belraria.messagingrouter;

import com.belraria.luna.LSException;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.luna.textipc.TextIpc;
import com.belraria.luna.textipc.TextIpcClient;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.async.AsyncCallable;
import com.belraria.oasis.async.AsyncExecutor;
import com.belraria.oasis.util.Base64;
import com.belraria.oasis.util.ZoneLogger;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

import org.freedesktop.minidbus.types.UInt32;
import org.json.JSONException;
import org.json.JSONObject;

public class TilIpcHandler implements MessagingRouterJsonConstants,
		MessagingRouterTilConstants {
	/**
	 * Carries every synchronous command; null when constructed without a service, in which case
	 * SendSyncCommand returns null and handlers reply "No reply from TIL".
	 */
	private final TextIpc cmdService;
	private final TextIpc notifService;
	/**
	 * May be null, as in JUnit runs; the processing paths check it before sorting.
	 */
	private final MessagingRouterService msgRouterSrvc;

	/**
	 * networkerr is the fallback when the radio-type query fails; only CDMA counts as non-GSM, so
	 * networkerr is handled as GSM.
	 */
	protected enum CellNetworkType { networkerr, CDMA, GSM; }
	protected CellNetworkType cellNetworkType;
	/**
	 * Stays null when the carrier query fails, which turns off the Sprint //BREW filter.
	 */
	protected String carrierId = null;
	
	protected static ZoneLogger logger = MessagingRouterService.getLogger(TilIpcHandler.class.getSimpleName());

	public  TilIpcHandler(MessagingRouterService service) throws Exception {
		this.msgRouterSrvc = service;
		if (null != service) {
			logger.finer("Spawning checkAndHandleStaleMessages");
			// The stale-container pass runs on an executor thread and can start before the clients
			// below are connected; it is synchronized on this instance with
			// processIncomingTilMessage, so it does not interleave with new segments.
			AsyncExecutor.execute(new AsyncCallable<String>() {
				@Override
				public String call() {
					try {
						checkAndHandleStaleMessages();
					} catch (ActiveRecordException e) {
						logger.severe("Caught Exception while handling Stale Jobs", e);
					}
					return null;
				}
			});
				cmdService = new TextIpcClient(service, "/", "palmIpcServiceResponse");
				notifService = new TextIpcClient(service, "/", "palmIpcNotifcation");
				// connect to the phone service
				cmdService.connectService("phone");
				
				// Connect the notifications
				notifService.connectService("phoneN"); 
				
				// These queries send commands through cmdService, so they must come after
				// connectService; a radio type other than exactly CDMA, GSM or networkerr makes
				// valueOf throw IllegalArgumentException and construction fails.
				cellNetworkType = getNetworkType();
				carrierId = getCarrierId();
		} else {
			cmdService = null;
			notifService = null;
			cellNetworkType = CellNetworkType.networkerr;
			carrierId = null;
		}
	}

	/**
	 * At fine level, builds a space-separated argument list in which null is "_", an empty string
	 * is "\"\"", and each space or newline gets a preceding backslash; for example {"a b", null,
	 * ""} logs " a\ b _ \"\"". At other levels, only the command name is logged, at warning level.
	 */
	private static void logSendCommand(int ipcTimeout, String cmd, String... strings) {
		
		if (logger.getLogger().isFineLoggable) { 
			StringBuilder sb = new StringBuilder();
			for (int i=0; i <strings.length; i++) {
				sb.append(" ");
				if (strings[i] == null)
					sb.append("_");
				else {
					if (strings[i].equals(""))
						sb.append("\"\"");
					else {
						for (int j=0; j<strings[i].length(); j++) {
							if (strings[i].charAt(j) == " ".charAt(0)) // escape embedded spaces
								sb.append('\\');
							else if (strings[i].charAt(j) == '\n') // escape newlines
								sb.append('\\');
							
							sb.append(strings[i].charAt(j));
						}
					}
				}
			}
			logger.fine("Send Command (w/Timeout:"+ipcTimeout+") " + cmd + sb);
		}
		else
			logger.warning("TilIpcHandler:: logSendCommand " + cmd);

	}

	/**
	 * Uses the same escaping as logSendCommand. A null array gives just the prefix, and a null cmd
	 * prints as empty, which is the case for every call from SendSyncCommand.
	 */
	protected static void logResponse(String cmd, String... strings) {
		if (logger.getLogger().isFineLoggable) { 
			StringBuilder sb = new StringBuilder();
			if (null != strings)
				for (int i=0; i<strings.length; i++) {
					sb.append(" ");
					if (strings[i] == null)
						sb.append("_");
					else {
						if (strings[i].equals(""))
							sb.append("\"\"");
						else {
							for (int j=0; j<strings[i].length(); j++) {
								if (strings[i].charAt(j) == " ".charAt(0)) // escape embedded spaces
									sb.append('\\');
								else if (strings[i].charAt(j) == '\n') // escape newlines
									sb.append('\\');
	
								sb.append(strings[i].charAt(j));
							}
						}
					}
				}
			if (null == cmd)
				cmd = "";
			logger.fine("Rsp: " + cmd + sb);
		}
		else
			logger.warning("TilIpcHandler:: logResponse");
	}
	
	/**
	 * Tags each argument with its type, such as (S), (U32), (B), (I), ([B) followed by Base64 of
	 * the bytes, or (V) followed by the elements and a space after each; any other type is
	 * prefixed with its class name. Nothing is logged below fine level.
	 */
	private static void logNotification(Object[] args) {
		if (logger.getLogger().isFineLoggable) { 
			StringBuilder sb = new StringBuilder();
			if (null != args)
				for (int i=0; i<args.length; i++) {
					sb.append(" ");
					if (args[i] == null)
						sb.append("_");
					else {
						if (args[i].equals(""))
							sb.append("\"\"");
						else {
							// Classes are compared exactly, so a subclass falls through to the
							// class-name branch.
							if (String.class == args[i].getClass()) {
								sb.append("(S)");
								sb.append(args[i]);
							} else if (UInt32.class == args[i].getClass()) {
								sb.append("(U32)");
								sb.append(((UInt32) args[i]).toString());
							} else if (Byte.class == args[i].getClass()) {
								sb.append("(B)");
								sb.append(""+args[i]);
							} else if (args[i].getClass().getName().startsWith("[B") ) {
								if (null != args[i]) {
									sb.append("([B)");
									sb.append(""+Base64.encodeBytes((byte[])args[i]));
								} else 
									sb.append("NULL");
							} else if (Integer.class == args[i].getClass()) {
								sb.append("(I)");
								sb.append(""+args[i]);
							} else if (Vector.class == args[i].getClass()) {
								sb.append("(V)");
								@SuppressWarnings("unchecked")
								Vector<String> vec = (Vector<String>) args[i];
								for (String element : vec) {
									sb.append(element);
									sb.append(" ");
								}
							} else {
								// FixMe: Should change this logging scheme to 
								// "(CLASS:" args[i].toString() ")"
								sb.append("("+args[i].getClass().getName()+")");
								sb.append(args[i]);
							}
						}
					}
				}
			logger.fine("Notify: " +sb);
		}
	}

	/**
	 * Send a command to the text ipc server. Default to a 2 minute time out.
	 * 
	 * @param cmd
	 * @param strings
	 * @return
	 */
	private String[] SendSyncCommand(String cmd, String... strings) {
		return SendSyncCommand(120000,cmd,strings);
	}

	/**
	 * Send a command to the text ipc server with the specified time out.
	 * 
	 * @param ipcTimeout
	 * @param cmd
	 * @param strings
	 * @return
	 */
	private String[] SendSyncCommand(int ipcTimeout, String cmd, String... strings) {
		// Returns null when there is no cmdService or the send throws IOException or
		// NullPointerException. Callers read index 1 as the status, compared with "success", and
		// later indices as values.
		String rsp[] = null;

		logSendCommand(ipcTimeout, cmd, strings);
		
		if (null != cmdService) {
			try {
				rsp = cmdService.sendSync(ipcTimeout, cmd, strings);
			} catch (NullPointerException e) {
				logger.warning("cmd ", e);
			} catch (IOException e) {
				logger.warning("cmd ", e);
			}
		}
		
		logResponse(null, rsp);
		
		return rsp;

	}
	
	private boolean isUsingGsmBasedNetwork() {
		// True for GSM and networkerr alike.
		return !CellNetworkType.CDMA.equals(cellNetworkType);
	}
	
	/**
	 * On the text IPC socket path every argument arrives as a String; the SMS and WAP
	 * notifications are turned into the typed values the D-Bus path gives (UInt32 ids, the
	 * "[a, b]" info list as a Vector, Byte segment numbers, Base64 UDH and payload as byte[]).
	 */
	static Object[] typedArgs(Object[] args) {
		// Arguments that are too short, or whose second entry is already non-String (already
		// typed), are returned as given.
		if (null == args || args.length < 4 || !(args[1] instanceof String)) {
			return args;
		}
		// Works on a copy so the caller's array is not changed; commands other than the two below
		// come back as an untouched copy.
		Object[] typed = new Object[args.length];
		System.arraycopy(args, 0, typed, 0, args.length);
		// Index 9 is read, so an SMS notification with 9 or fewer entries stays as strings.
		if ("tel.newsmsnotification".equals(args[0]) && args.length > 9) {
			// Long.parseLong and Byte.valueOf throw NumberFormatException on bad text, and
			// Byte.valueOf also throws outside -128..127; nothing here catches these.
			typed[1] = new UInt32(Long.parseLong((String) args[1]));
			Vector<String> info = new Vector<String>();
			String list = (String) args[6];
			// Strips the brackets and splits on ", ": "[a, b]" gives [a, b] and "[x]" gives [x];
			// "[]" or anything shorter gives an empty Vector.
			if (null != list && list.length() > 2) {
				for (String item : list.substring(1, list.length() - 1).split(", ")) {
					info.add(item);
				}
			}
			typed[6] = info;
			typed[8] = Byte.valueOf((String) args[8]);
			typed[9] = Byte.valueOf((String) args[9]);
		} else if ("tel.wapnotification".equals(args[0])) {
			typed[1] = new UInt32(Long.parseLong((String) args[1]));
			typed[2] = Base64.decode((String) args[2]);
			typed[3] = Base64.decode((String) args[3]);
		}
		return typed;
	}

	protected void newMessageNotification(Object[] args) {
		logger.finest("***newMessageNotification");
		// args[0] is then cast to String; an unrecognised command is ignored.
		args = typedArgs(args);
		if (null != args) {
			String cmd = (String)args[0];
			if (cmd.equals("error")) {
				logger.severe("***IPC ERROR newMessageNotification thread quit. ");
			} else if (("tel.newsmsnotification".equals(cmd))) {
				if (null != msgRouterSrvc) {
					// Power-down is delayed before the save and the hand-off to the executor.
					msgRouterSrvc.delayPowerDown("SMS");
				}
				logNotification(args);
				final SmsMessageFromTil msg = new SmsMessageFromTil(args, isUsingGsmBasedNetwork());
				try {
					// A failed save is only logged; processing is still scheduled for the message.
					msg.save();
				} catch (ActiveRecordException e1) {
					logger.severe("Caught Exception", e1);
				}
				// process asynchronously so the ipc processing loop is not stalled.
				AsyncExecutor.execute(new AsyncCallable<String>() {
					@Override
					public String call() {
						try {
							processIncomingTilMessage(msg);
						} catch (ActiveRecordException e) {
							logger.severe("Caught Exception", e);
						}
						return null;
					}
				});
			} else if (("tel.wapnotification".equals(cmd))) {
				if (null != msgRouterSrvc) {
					msgRouterSrvc.delayPowerDown("WAP");
				}
				logNotification(args);
				final WapMessageFromTil msg = new WapMessageFromTil(args, isUsingGsmBasedNetwork());
				try {
					msg.save();
				} catch (ActiveRecordException e) {
					logger.severe("Caught Exception", e);
				}
				// process asynchronously so the ipc processing loop is not stalled.
				AsyncExecutor.execute(new AsyncCallable<String>() {
					@Override
					public String call() {
						try {
							processIncomingTilMessage(msg);
						} catch (ActiveRecordException e) {
							logger.severe("Caught Exception", e);
						}
						return null;
					}
				});
			} else if (cmd.equals("tel.smsonsimnotification")) {
				handleNotificationSmsOnSim();
			}
		}
	}
	
	/**
	 * Goes over every stored container and dispatches each complete one to the sorter by its exact
	 * class. Incomplete containers are left for more segments, and a container the sorter declines
	 * is kept for a later pass. Without a service, complete containers are deleted unsorted.
	 */
	protected synchronized void checkAndHandleStaleMessages() throws ActiveRecordException {
		logger.finest("++++++++ checkAndHandleStaleMessages");
		List<MessageSegmentContainer> containerList = MessageContainerFactory.getAllMessageContainers();
        for (MessageSegmentContainer container: containerList) {
        	if (container.isMessageComplete()) {
				if (logger.getLogger().isFinerLoggable) {
					logger.finer("Stale " + container.getClass().getName() + " Message Complete here is the JSON to send out:");
					logger.finer(container.toDebugJSONString());
				}
				if (null != msgRouterSrvc) {
					if (SmsMessageSegmentContainer.class == container.getClass()) {
						if (msgRouterSrvc.sorter.handleIncomingMessage((SmsMessageSegmentContainer)container)) {
							container.delete();
						}
					} else if (WapMessageSegmentContainer.class == container.getClass()) {
						if (msgRouterSrvc.sorter.handleIncomingMessage((WapMessageSegmentContainer)container)) {
							container.delete();
						}
					}
				} else {
					logger.severe("If not in JUnit test then this is very very very bad");
					container.delete();
				}
			}
		}
	}                                                            
	/**
	 * Adds an SMS segment from the modem to its container and, once the
	 * message is complete, hands it to the sorter.
	 * 
	 * @param msg
	 * @throws ActiveRecordException 
	 */
	protected synchronized void processIncomingTilMessage(SmsMessageFromTil msg) throws ActiveRecordException {
		logger.finest("++++++++ Start processIncomingTilSmsMessage");
		logger.info("Received SMS Message from Modem");
		// Finds or builds the container for this segment through the factory; the message is
		// sorted only once all of its segments are present.
		if (null != msg ) {
			SmsMessageSegmentContainer msgContainer = (SmsMessageSegmentContainer)MessageContainerFactory.getMessageContainer(msg);
        	if (null != msgContainer) {
		        if (msgContainer.isMessageComplete()) {
		        	// A complete message is dropped (deleted, never sorted) only when the carrier
		        	// is sprint in any case, the encoding is not "bbin", and the body starts with
		        	// //BREW in any case; "//brew 12" on Sprint is dropped, but the same body with
		        	// "bbin" encoding is sorted.
		        	boolean isFromSprint = (null != carrierId) && ("sprint".equalsIgnoreCase(carrierId));
		        	if (!isFromSprint || ("bbin".equals(msgContainer.getBodyEncoding())) ||  (!msgContainer.getCompletedBody().toUpperCase().startsWith("//BREW"))) {
						if (logger.getLogger().isFinerLoggable) {
							logger.finer("SMS Message Complete here is the JSON to send out:");
							logger.finer(msgContainer.toDebugJSONString());
						}
						if (null != msgRouterSrvc) {
							// The container is deleted only when the sorter returns true;
							// otherwise it stays stored.
							if (msgRouterSrvc.sorter.handleIncomingMessage(msgContainer)) {
								msgContainer.delete();
							}
						}
				    } else {
				    	msgContainer.delete();
				    	logger.fine("Removing //BREW message on Sprint Network due to Sprint Request");
				    }
				} else {
					// The segment is already saved, so the container completes when a later
					// segment arrives.
					logger.finer("SMS Message Not Complete so we are just going to save it.");
				}
			}
		}
		logger.finest("++++++++ End processIncomingTilSmsMessage");
	}

	/**
	 * Adds a WAP push segment from the modem to its container and, once the
	 * message is complete, hands it to the sorter.
	 * 
	 * @param msg
	 * @throws ActiveRecordException 
	 */
	protected synchronized void processIncomingTilMessage(WapMessageFromTil msg) throws ActiveRecordException {
		logger.finest("++++++++ Start processIncomingTilWapMessage");
		logger.info("Received WAP Push Message from Modem");
		if (null != msg ) {
			// Follows the SMS flow but applies no carrier filter.
			WapMessageSegmentContainer msgContainer = (WapMessageSegmentContainer)MessageContainerFactory.getMessageContainer(msg);
	 		if (null != msgContainer) {
		        if (msgContainer.isMessageComplete()) {
					if (logger.getLogger().isFinerLoggable) {
						logger.finer("WAP Message Complete");
					}
					if (null != msgRouterSrvc) {
						if (msgRouterSrvc.sorter.handleIncomingMessage(msgContainer)) {
							msgContainer.delete();
						}
					}
				} else {
					logger.finer("WAP Message Not Complete so we are just going to save it.");
				}
			}
		}
		logger.finest("++++++++ End processIncomingTilWapMessage");
	}

	protected void sendSms(ServiceMessage srvcMsg) {
		logger.finest("+++TilIpcHandler sendSms");
		try {
			if (null != srvcMsg && logger.getLogger().isFinestLoggable) {
				logger.finest(srvcMsg.getJSONPayload().toString(2));
			}

		    // Each getString/getInt below throws JSONException when the key is missing, which
		    // produces the "Error parsing JSON" reply.
		    JSONObject msg = srvcMsg.getJSONPayload();
			String[] rsp = null;

			String message = msg.getString("body");
			String nonSimpleCharEncoding = msgRouterSrvc.getNonSimpleCharEncoding();
			String simpleCharEncoding = msgRouterSrvc.getSimpleCharEncoding();
			String callbackNumber = msg.getString("callbackNumber");
			String deliveryReport = msg.getString("deliveryReportOptions");
			String priority = msg.getString("priority");
			String address = msg.getString("address");
			
			int ipcTimeout = msg.getInt("timeout");
			// The payload timeout is in seconds; 30 becomes 30000 ms for the IPC call.
			ipcTimeout = ipcTimeout * 1000; // multiply by 1000 to convert to milliseconds.
			
			// encodeString yields two strings that become the second and third command arguments,
			// after the address.
			String[] encodedPayload = TilUtils.encodeString(simpleCharEncoding, nonSimpleCharEncoding, message);
			if (null != msgRouterSrvc) {
				rsp = SendSyncCommand(ipcTimeout, "tel.sendsms", new String[] {address, encodedPayload[0], encodedPayload[1], priority, callbackNumber, deliveryReport, TEXT_MESSAGE_DEFAULT_VALIDITY });
			}

			if (null == rsp) {
				srvcMsg.respondError("-1", "Error: No reply from TIL");
			} else {
				// On success the reply is {"responseText":"success","networkMsgId":rsp[2]}, with
				// rsp[2] inserted without quotes, so it must already be a JSON value such as a
				// number.
				StringBuilder rspJson = new StringBuilder("{" + JSONObject.quote("responseText") + ":" + JSONObject.quote(rsp[1]) );

				if (null != rspJson) {
					if ("success".equalsIgnoreCase(rsp[1])) {
						rspJson.append("," + JSONObject.quote("networkMsgId") + ":" + rsp[2]);
					} else {
						// Error code and class are added only when the reply has at least five
						// entries, also unquoted.
						if (5 <= rsp.length) {
							rspJson.append("," + JSONObject.quote("networkErrorCode") + ":" + rsp[3]);
							rspJson.append("," + JSONObject.quote("networkErrorClass") + ":" + rsp[4]);
						}
					}
				    rspJson.append("}");

				    srvcMsg.respond(rspJson.toString());
				}
			}
		} catch (JSONException e1) {
			// A failure while sending the error reply is itself only logged.
			try {
				srvcMsg.respondError("-1", "Error parsing JSON or generating response");
			} catch (LSException e) {
				logger.severe("Caught Exception", e);
			}
			logger.severe("Caught Exception", e1);
		} catch (LSException e) {
			try {
				srvcMsg.respondError("-1", "Error LSException");
			} catch (LSException e1) {
				logger.severe("Caught Exception", e);
			}
			logger.severe("Caught Exception", e);
		}
		logger.finest("---TilIpcHandler sendSms");
	}
	
	
	
	/**
	 * when a new sms on the sim is notified by text ipc, this function will be called.
	 */
	public void handleNotificationSmsOnSim() {
		msgRouterSrvc.handleSmsOnSimNotification();
	}



	public void setSmsDeliveryState(ServiceMessage srvcMsg) {
		logger.finest("setSmsDeliveryState called");
		try {
		    JSONObject msg = srvcMsg.getJSONPayload();
			String[] rsp = null;
			// The boolean maps to the argument "enable" or "disable"; a reply needs at least two
			// entries, and the status is compared ignoring case.
			boolean isEnabled = msg.getBoolean("isSmsDeliveryEnabled");
			logger.finer("Set Sms Delivery State: isEnabled="+isEnabled);
			if (isEnabled) {
				rsp = SendSyncCommand("tel.setsmsdelivery", new String[] { "enable" });
			} else {
				rsp = SendSyncCommand("tel.setsmsdelivery", new String[] { "disable" });
			}

			if ((null == rsp) || (2 > rsp.length)) { 
				srvcMsg.respondError("-1", "Error: No reply from TIL");
			} else {
				if ("success".equalsIgnoreCase(rsp[1])) {
					srvcMsg.respondTrue();
				} else {
					srvcMsg.respondError("-1", "Error:" + rsp[1]);
				}
			}
		} catch (JSONException e) {
			logger.severe("Caught Exception", e);
			try {
				srvcMsg.respondError("-1", "Error parsing JSON or generating response");
			} catch (LSException e1) {
				logger.severe("Caught Exception", e1);
			}			
		} catch (LSException e) {
			logger.severe("Caught Exception", e);
		}
	}
	
	/**
	 * On GSM or networkerr, returns 0 without querying. On CDMA, it asks for the limit and returns
	 * -1 on no reply, a short reply, a status other than exactly "success" (case-sensitive here),
	 * an empty value, or non-numeric text; for example {_, "success", "160"} gives 160.
	 */
	private int getMaxSegmentSize() {
		logger.finest("getMaxSegmentSize called");
		int size = -1;
		if (!isUsingGsmBasedNetwork()){
			String[] rsp = null;

			rsp = SendSyncCommand("tel.getmsinfostring", new String[] { "smsmaxsegmentsize" });
			if ((rsp != null) && (rsp.length >= 3) && (rsp[1] != null) && (rsp[2] != null) && (rsp[1].equals("success"))) {
				if (rsp[2].length() > 0) {
					try {
						Integer i = new Integer(rsp[2]);
						size = i.intValue();
					} catch (NumberFormatException e) {
						if (logger.getLogger().isWarningLoggable) {
							logger.warning("NumberFormatException "+e.getMessage());
							logger.warning(rsp[0] + " result="+rsp[1] + ", num="+rsp[2]);
						}
					}
				}
			}
		} else {
			size = 0;
		}
		return size;
	}
	
	/**
	 * Uses the same rules as getMaxSegmentSize but queries the maximum segment count;
	 * getNetworkSettings treats -1 from either as an error.
	 */
	private int getMaxNumberOfSegments() {
		logger.finest("getMaxSegments called");
		int numOfSegments = -1;
		if (!isUsingGsmBasedNetwork()){
			String[] rsp = null;

			rsp = SendSyncCommand("tel.getmsinfostring", new String[] { "smsmaxsegments" });
			if ((rsp != null) && (rsp.length >= 3) && (rsp[1] != null) && (rsp[2] != null) && (rsp[1].equals("success"))) {
				if (rsp[2].length() > 0) {
					try {
						Integer i = new Integer(rsp[2]);
						numOfSegments = i.intValue();

					} catch (NumberFormatException e) {
						if (logger.getLogger().isWarningLoggable) {
							logger.warning("NumberFormatException "+e.getMessage());
							logger.warning(rsp[0] + " result="+rsp[1] + ", num="+rsp[2]);
						}
					}
				}
			}
			
		} else {
			numOfSegments = 0;
		}

		return numOfSegments;
	}
	
	private CellNetworkType getNetworkType() {
		CellNetworkType returnType = CellNetworkType.networkerr;
		logger.finest("getNetworkType");
		String[] rsp = SendSyncCommand("tel.getradiotype");
		// Keeps networkerr unless the reply has a status of success and a third entry.
		if ((null != rsp) && (3 <= rsp.length) && "success".equalsIgnoreCase(rsp[1])) {
			returnType = CellNetworkType.valueOf(rsp[2]);
		}
		logger.finest("Discovered the cell network type is:" + returnType);
		return returnType;
	}
	
	private String getCarrierId() {
		String returnType = null;
		logger.finest("getCarrierId");
		String[] rsp = SendSyncCommand("tel.getcarrierid");
		// Returns null on any failed or short reply.
		if ((null != rsp) && (3 <= rsp.length) && "success".equalsIgnoreCase(rsp[1])) {
			returnType = rsp[2];
		}
		logger.finest("Discovered the Carrier Id is:" + returnType);

		return returnType;
	}


	/**
	 * Responds with the sms service center address, email gateway and segment limits.
	 * 
	 * @param srvcMsg
	 */
	public void getNetworkSettings(ServiceMessage srvcMsg) {
		logger.finest("getNetworkSettings Called");
		String[] rsp = null;
		try {
            // The options reply carries the service center address at index 2 and the email
            // gateway at index 3, so at least four entries are needed.
            rsp = SendSyncCommand("tel.getsmsserviceoptions");

            if (null == rsp) {
                srvcMsg.respondError("-1", "Error: No reply from TIL");
            } else {
                // The segment queries run only after the options reply arrives, and on GSM they
                // return 0 without sending anything.
                int maxSegmentSize = getMaxSegmentSize();
                int maxNumberOfSegments = getMaxNumberOfSegments();

                if ((-1 == maxSegmentSize) || (-1 == maxNumberOfSegments) || (4 > rsp.length)) {
                	srvcMsg.respondError("-1", "Error: TIL Did not return proper values");
                } else {
					String serviceCenterAddress = rsp[2];
					String emailGateway = rsp[3];

					// The JSON is assembled by hand; JSONObject.quote escapes the two string
					// fields, and the integers are appended directly.
					StringBuilder rspJson = new StringBuilder("{" + JSONObject.quote("returnValue") + ": true");

					if (null != rspJson) {
						rspJson.append("," + JSONObject.quote("smscAddress") + ":" + JSONObject.quote(serviceCenterAddress));
						rspJson.append("," + JSONObject.quote("smsEmailGateway") + ":" + JSONObject.quote(emailGateway));
						rspJson.append("," + JSONObject.quote("maxSegmentSize") + ":" + maxSegmentSize);
						rspJson.append("," + JSONObject.quote("maxNumberOfSegments") + ":" + maxNumberOfSegments);
						rspJson.append("}");

						srvcMsg.respond(rspJson.toString());
					} else {
						srvcMsg.respondError("-1", "Error: Couldn't Allocate Response String");
					}

                }
            }
        } catch (LSException e) {
            logger.severe("Caught Exception", e);
        }
	}

	public void setNetworkSettings(ServiceMessage srvcMsg) {
		logger.finest("+++TilIpcHandler sendSms");
		try {
		    JSONObject msg = srvcMsg.getJSONPayload();
			String[] rsp = null;
			String existingSettings[] = null;
			String serviceCenterAddress = null;
			String emailGateway = null;
			
			// Current settings are read first so that a call may change only one of the two
			// values.
			existingSettings = SendSyncCommand("tel.getsmsserviceoptions");
			if ((null == existingSettings) || (4 > existingSettings.length)) {
				srvcMsg.respondError("-1", "Error: Could not retrieve existing settings from TIL");
			} else {
				serviceCenterAddress = existingSettings[2];
				emailGateway = existingSettings[3];

				// A missing key makes getString throw, leaving the value from the current settings
				// in place.
				try {
					serviceCenterAddress = msg.getString("smscAddress");
				} catch (JSONException e1) {
					// Not given in the call; keep the existing Smsc Address.
				}
				
				try {
					emailGateway = msg.getString("smsEmailGateway");
				} catch (JSONException e1) {
					// Not given in the call; keep the existing Email Gateway.
				}
				
				// Both can be null only when the current settings held nulls and neither key was
				// given; the thrown JSONException leads to the error reply below.
				if ((null == serviceCenterAddress) && (null == emailGateway)) {
				    throw new JSONException("smscAddress and/or smsEmailGateway not found");
				}

				// Both values are always sent together, each one either replaced from the payload
				// or kept from the current settings.
				rsp = SendSyncCommand("tel.setsmsserviceoptions", new String[] { serviceCenterAddress, emailGateway });

				if (null == rsp) {
					srvcMsg.respondError("-1", "Error: No reply from TIL");
				} else if ("success".equalsIgnoreCase(rsp[1])) {
					srvcMsg.respondTrue();
				} else {
					srvcMsg.respondError("-1", "Error:" + rsp[1]);
				}
			}
		} catch (JSONException e) {
			try {
				srvcMsg.respondError("-1", "Error parsing JSON or generating response");
			} catch (LSException e1) {
				logger.severe("Caught Exception", e1);
			}
			logger.severe("Caught Exception", e);
		} catch (LSException e) {
			logger.severe("Caught Exception", e);
		}
	}

	public void transferSmsMessagesFromSim(ServiceMessage srvcMsg) {
		logger.finest("transferSmsMessagesFromSim");
		try {
			String[] rsp;
			// A reply needs at least two entries, with a status of success in any case, for a true
			// response; any other status text is passed back in the error message.
			rsp = SendSyncCommand("tel.transfersimsms");

			if ((null == rsp) || (2 > rsp.length)) {
				srvcMsg.respondError("-1", "Error: No reply from TIL");
			} else if ("success"
					.equalsIgnoreCase(rsp[1])) {
				srvcMsg.respondTrue();
			} else {
				srvcMsg.respondError("-1", "Error:" + rsp[1]);
			}
		} catch (LSException e) {
			logger.severe("Caught Exception", e);
		}
	}

}
