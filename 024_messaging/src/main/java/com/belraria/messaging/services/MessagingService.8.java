package com.belraria.messaging.services;
import com.belraria.accounts.AccountManager;
import com.belraria.formatter.IMAddressFormatter;
import com.belraria.luna.LSException;
import com.belraria.luna.message.SimpleMessage;
import com.belraria.luna.service.MessageReceipt;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.messaging.accounts.IMAccount;
import com.belraria.messaging.data.ContactChatThread;
import com.belraria.messaging.data.IMMessage;
import com.belraria.messaging.data.MessagingPrefs;
import com.belraria.messaging.data.RichMessage;
import com.belraria.messaging.data.RichMessagingFolder;
import com.belraria.messaging.mms.MmsTransportImpl;
import com.belraria.messaging.mms.MmsTransportInterface;
import com.belraria.messaging.mms.MmsWapMessageListener;
import com.belraria.messaging.transports.MessagingUtility;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.LunaARService;
import com.belraria.oasis.activerecord.ThreadBatch;
import com.belraria.oasis.util.Base64;
import com.belraria.pim.Part;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.util.Date;

import net.sourceforge.jwap.wsp.header.HeaderParseException;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagingService extends LunaARService {
	private MmsWapMessageListener mmsListener = null;

	
	// Worker threads
	public TransportCallbackThread transportThread;
	
	enum MmsHandlerActionState {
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
		boolean messagesWaitingtoForProcess = false;
		boolean mmsConnectionUp = false;
		MmsHandlerActionState actionState = MmsHandlerActionState.idle;
		
		boolean mmsApnIsSameAsInternet = false;
		String wanDaemonServiceString =  "luna://com.belraria.wan/";
		
		static final String M_NOTIFICATION_IND_MSG = "jIKYV00wMzExMjE0MjMyMTAwMDAzMDAwMDAwMDAwAI2QiRiAKzE0MDg1MDc0Mjk2L1RZUEU9UExNTgCKgI4CgACIBYEDAxOAg2h0dHA6Ly9tbXNjLmNpbmd1bGFyLmNvbS8wMzExMjE0MjMyMTAwMDAzMDAwMDAwMDAwAA==";
		
		public void handlemmsmessage(ServiceMessage msg) throws JSONException, LSException {
            if (mmsListener == null) {
                mmsListener = getMmsWapMessageListener(serviceInstance);
            }
			logger.info("new mms message in from the router");

			boolean useImmediateMmsRetrieval = false;
			try {
				MessagingPrefs prefs = MessagingUtility.getMessagingPrefs();
				useImmediateMmsRetrieval = prefs.getUseImmediateMmsRetrieval();
				boolean supportDelayedRetrievalOption = prefs.getSupportDelayedRetrievalOption();
				if (!supportDelayedRetrievalOption)
					useImmediateMmsRetrieval = true;
			}
			catch (ActiveRecordException are) {
				logger.warning("failed to read prefs, assume not delayed retrieval");
				useImmediateMmsRetrieval = true;
			}
			
			JSONObject requestParams = msg.getJSONPayload();
			
			final String payload = requestParams.getString("payload");

    		try {
    			mmsListener.handleWapMessage(Base64.decode(payload), useImmediateMmsRetrieval);
    		}
    		catch (HeaderParseException hpe) {
    			logger.fine("unable to handle incoming corrupt message");
    		}
    		catch (ActiveRecordException are) {
    			logger.fine("unable to save incoming message");
    		}
    		
			msg.respondTrue();
		}
		
	    private Proxy getBindProxy(String myAddress, Proxy proxy) {
	        try {
	            Class<?> c = Class.forName("com.belraria.net.PalmProxy");
	            if( proxy != null && proxy != Proxy.NO_PROXY ){
	                Constructor<?> con = c.getConstructor(SocketAddress.class, Proxy.class);
	                SocketAddress addr = new InetSocketAddress(myAddress, 0);
	                return (Proxy)con.newInstance(addr, proxy);
	            }else{
	                Constructor<?> con = c.getConstructor(SocketAddress.class);
	                SocketAddress addr = new InetSocketAddress(myAddress, 0);
	                return (Proxy)con.newInstance(addr);
	            }
	        } catch (Exception e) {
		        e.printStackTrace();
	        }

	        return proxy;
	    }		

		
	    // vars for testing if mmsc connection works with proposed mms settings
		String testMmsc = null;
		String testProxyAddress = null;
		int testProxyPort;
		ServiceMessage testingMmscSettingsSerivceMsg = null;
		String testServiceName;
		
		public void validateMmscSettings(ServiceMessage msg) throws JSONException, LSException {
			
			logger.finest("+++++validateMmscSettings");
			if (null == msg) {
				return;
			}
			
			if (null != testingMmscSettingsSerivceMsg) {
				logger.finest("testingMmscSettingsSerivceMsg not null, ignore");
				return;
			}		
			
			JSONObject requestParams = msg.getJSONPayload();
			logger.fine("validateMmscSettings:: " + requestParams.toString());
			String mmsc = requestParams.optString("mmsc");
			String proxyAddress = requestParams.optString("mmsProxy");
			testServiceName = requestParams.optString("apn", "test");

    		logger.finest("validate mmsc " + mmsc);
    		logger.finest("validate proxy " + proxyAddress);
			logger.finest("apn " + testServiceName);
			
			JSONObject returnJsonObject = new JSONObject();
			returnJsonObject.put("returnValue", true);
			
			if (null == mmsc || mmsc.length() <= 0) {
			    returnJsonObject.put("mmscSettingsValid", false);
				msg.respond(returnJsonObject.toString());
				return;
			}
			
			testMmsc = mmsc;
			
			if (null == proxyAddress || proxyAddress.length() == 0) {
				testProxyAddress = null;
	    		logger.finest("no proxy specified");
			} else {
				if (proxyAddress.contains(":")) {
					String[] splitUp = proxyAddress.split(":");
					testProxyAddress = splitUp[0];
					// split drops a trailing empty port, so "host:" yields one element
					if (splitUp.length < 2 || null == splitUp[1] || 0 == splitUp[1].length()) {
						logger.warning("invalid port number, try default 80");
						testProxyPort = 80;
					} else {
						try {
							testProxyPort = new Integer(splitUp[1]);
				    		logger.finer("port set to : " + testProxyPort);
						} catch (Exception e) {
							logger.warning("invalid port number, try default 80");
							testProxyPort = 80;
						}
					}
				} else {
					logger.finer("no port specified, defaulting to port 80");
					testProxyAddress = proxyAddress;
					testProxyPort = 80;
				}
			}

			testingMmscSettingsSerivceMsg = msg;
    		statusReceipt = serviceInstance.sendMessage(wanDaemonServiceString + "getstatus", "{\"subscribe\":true}", "/mms", "wanCallbackServiceStatus");

		}
		
		public void testGetStatus(ServiceMessage msg) throws JSONException, LSException {
			
			JSONObject payload = msg.getJSONPayload();
			
			if (payload.optBoolean("addSubscribe")) {
				statusReceipt = serviceInstance.sendMessage(wanDaemonServiceString + "getstatus", "{\"subscribe\":true}", "/mms", "wanCallbackServiceStatus");
			} else {
				statusReceipt = serviceInstance.sendMessage(wanDaemonServiceString + "getstatus", "{}", "/mms", "wanCallbackServiceStatus");
			}
			
			msg.respondTrue();
			
		}
		
		
		private void finishMmscTest(String mmsInterfaceIp) {
			logger.finest("+++++finishMmscTest");
			boolean valid = false;
			
			if (null == testingMmscSettingsSerivceMsg) {
				return;
			}
			
			if (null != mmsInterfaceIp) {
			
				try {
					
					URL url = new URL(testMmsc);
					Proxy mmsProxy;
					
					if (null == testProxyAddress) {
						logger.finest("using direct proxy");
						mmsProxy = Proxy.NO_PROXY;
					} else {
						logger.finest("building proxy object " + testProxyAddress);
						mmsProxy = new Proxy(Proxy.Type.HTTP,
								new InetSocketAddress(testProxyAddress, testProxyPort));
					}
					Proxy proxy = getBindProxy(mmsInterfaceIp, mmsProxy);
					HttpURLConnection urlConn = (HttpURLConnection)url.openConnection(proxy);
					urlConn.setConnectTimeout(1000 * 60);
		    		logger.finest("url connection ready");
					urlConn.connect();
		    		logger.finest("test mmsc connection made");
					urlConn.disconnect();
		    		logger.finest("test mmsc connection disconencted");
					valid = true;
				} catch (MalformedURLException mue) {
		    		logger.finest("malformed url exception, not valid");
				} catch (IOException ioe) {
		    		logger.finest("io exception, not valid");
				}
			}
			
			testProxyAddress = null;
			testProxyPort = 0;
			testMmsc = null;
			testServiceName = null;
			
			if (!messagesWaitingtoForProcess) {
		    	statusReceipt.cancel();
		    	statusReceipt = null;
			}
			
			JSONObject returnJsonObject = new JSONObject();
			
			try {
				returnJsonObject.put("returnValue", true);
				returnJsonObject.put("mmscSettingsValid", valid);
			} catch (JSONException je) {
				logger.severe("JSONException: unable to respond to validatemmscSettings request");
			}
			
			try {
				testingMmscSettingsSerivceMsg.respond(returnJsonObject.toString());
			} catch (LSException lse) {
				logger.severe("LSException: unable to respond to validatemmscSettings request");
			}
			testingMmscSettingsSerivceMsg = null;
    		logger.finest("-----finishMmscTest");
		}

		public void setDebuggingStreamToFile(ServiceMessage msg) throws JSONException, LSException {
			JSONObject requestParams = msg.getJSONPayload();
			
			boolean on = requestParams.getBoolean("on");
			
			MmsTransportInterface transport = MessagingService.this.mmsListener.getMmsTransport();
			MessagingService.this.mmsListener.setLeaveMmsBufferFilesForDebugging(on);
			transport.setDebuggingMode(on);
			
			msg.respondTrue();
		}

    	public void mmsCatHandleSmallTest(ServiceMessage msg) throws LSException {
    		
    		logger.fine("mmsCatHandleSmallTest");
    		logger.info("mmsCatHandleSmallTest - info");
    		
    		//respond immediately
    		msg.respond("mms hgfhd");
    		
    	}
    	
    	public void addFakeMmsMessage(ServiceMessage msg) throws LSException, HeaderParseException, ActiveRecordException {
    		
    		logger.fine("+++++addFakeMmsMessage");
    	
    		// set these to appear as though connection is up
    		mmsConnectionUp = true;
    		
    		boolean useImmediateMmsRetrieval = false;
    		try {
    			MessagingPrefs prefs = MessagingUtility.getMessagingPrefs();
    			useImmediateMmsRetrieval = prefs.getUseImmediateMmsRetrieval();
    		} catch (ActiveRecordException are) {
    			logger.warning("failed to read prefs, assume not delayed retrieval");
    			useImmediateMmsRetrieval = false;
    		}
    		
			MessagingService.this.mmsListener.handleWapMessage(Base64.decode(M_NOTIFICATION_IND_MSG), useImmediateMmsRetrieval);
			
			logger.fine("-----addFakeMmsMessage");
			
			msg.respondTrue();
    	}
    	
    	
    	private Object callReflectiveMockTransportMethod(MmsTransportInterface mockTransport, String methodName, Object... args)
    		throws NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
    		
    		Class[] argTypes;
    		
    		if (null == args) {
    			argTypes = null;
    		} else {
    			argTypes = new Class[args.length];
    			for (int i = 0; i < args.length; i++) {
    				argTypes[i] = args[i].getClass();
    			}
    		}
    		
    		Method mockTransportMethod = mockTransport.getClass().getMethod(methodName, argTypes);
    		return mockTransportMethod.invoke(mockTransport, args);
    		
    	}
 
    	
    	private static final String mockTransClassName = "com.belraria.messaging.mms.MmsTransportTestImpl";
    	
    	
    	public void mockTransportSetState(ServiceMessage msg) throws JSONException, LSException, IllegalArgumentException, NoSuchMethodException,
    		IllegalAccessException, InvocationTargetException, InstantiationException, ClassNotFoundException {
    		
    		JSONObject requestParams = msg.getJSONPayload();
    		Class<?> c = Class.forName(mockTransClassName);
    		if (null == c) {
    			msg.respondError("1", "mock transport not present");
    		}

    		MmsTransportInterface mockTransportInstance = (MmsTransportInterface)c.newInstance();
    		if (null == mockTransportInstance) {
    			msg.respondError("2", "unable to instantiate mock transport");
    		}
    		
  
   			boolean useMockTransport = requestParams.optBoolean("useMockTransport");
    		if (useMockTransport && !MessagingService.this.mmsListener.getMmsTransport().getClass().getName().equals(mockTransClassName) ) {
    			MessagingService.this.mmsListener.setMmsTransport(mockTransportInstance);
    			logger.finer("switching to mock transport");
    		} else if (!useMockTransport && MessagingService.this.mmsListener.getMmsTransport().getClass().getName().equals(mockTransClassName) ) {
    			MmsTransportImpl mmsTransport = new MmsTransportImpl();
    			mmsTransport.init();
    			MessagingService.this.mmsListener.setMmsTransport(mmsTransport);
    			mmsConnectionUp = false;
    			logger.finer("switching back to real transport");
    		}
	
    		if (MessagingService.this.mmsListener.getMmsTransport().getClass().getName().equals(mockTransClassName) ) {
        		if (requestParams.optBoolean("mmsConnectionAlwaysUp", true)) {
        			logger.finer("faking wan data connection up and internet = mms");
            		mmsConnectionUp = true;
            		mmsApnIsSameAsInternet = true;
            		actionState = MmsHandlerActionState.idle;
        		}
    		
	    		String mockWanDaemonString = requestParams.optString("mockWanDaemon");
	    		
	    		if (null != mockWanDaemonString && mockWanDaemonString.length() > 0) {
	    			logger.finer("setting mock wan daemon " + mockWanDaemonString);
	    			wanDaemonServiceString = mockWanDaemonString;
	    		}
			
	    		MmsTransportInterface mockTransport = MessagingService.this.mmsListener.getMmsTransport();
	    	
	    		boolean resetTransport = requestParams.optBoolean("reset");
    			if (resetTransport) {
    				callReflectiveMockTransportMethod(mockTransport, "resetState", (Object[])null);
    			}
    			
	    		callReflectiveMockTransportMethod(mockTransport, "setMmsFetchFile", requestParams.optString("fetchFile"));
	    		callReflectiveMockTransportMethod(mockTransport, "setFetchWorks", requestParams.optBoolean("fetchWorks", true));
	    		callReflectiveMockTransportMethod(mockTransport, "setSendMessageWorks", requestParams.optBoolean("sendMessageWorks", true));
	    		callReflectiveMockTransportMethod(mockTransport, "setSendNotifyRespWorks", requestParams.optBoolean("sendNotifyRespWorks", true));
	    		callReflectiveMockTransportMethod(mockTransport, "setSendReplyStatus", requestParams.optInt("sendReplyStatus", 128));
	    		callReflectiveMockTransportMethod(mockTransport, "setTransportIsSetup", requestParams.optBoolean("transportIsSetup", true));
    			
    		}
			
			msg.respondTrue();
    	}
    	
    	
    	public void mockTransportGetState(ServiceMessage msg) throws JSONException, LSException, IllegalArgumentException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {
    		
    		JSONObject obj = new JSONObject();
    		
    		if (MessagingService.this.mmsListener.getMmsTransport().getClass().getName().equals(mockTransClassName)) {
    			
        		MmsTransportInterface mockTransport = MessagingService.this.mmsListener.getMmsTransport();
        		Object[] nullArgs = (Object[])null;
        		
    			obj.put("useMockTransport", true);
    			obj.put("fetched", (Boolean)callReflectiveMockTransportMethod(mockTransport, "getFetched", nullArgs));
    			obj.put("sentMessage", (Boolean)callReflectiveMockTransportMethod(mockTransport, "getSentMessage", nullArgs));
    			obj.put("sentNotifyResp", (Boolean)callReflectiveMockTransportMethod(mockTransport, "getSentNotifyResp", nullArgs));
    			obj.put("transportIsSetup", (Boolean)callReflectiveMockTransportMethod(mockTransport, "getTransportIsSetup", nullArgs));
    			obj.put("timesFetchCalled", (Integer)callReflectiveMockTransportMethod(mockTransport, "getTimesFetchCalled", nullArgs));
    			
    		} else {
    			obj.put("useMockTransport", false);
    		}
    		
    		msg.respond(obj.toString());
    	}
	}
	
	protected class NativeTransportsCategoryHandler
	{

		public void loginResultCallback (ServiceMessage serviceMessage)
		{
			SimpleMessage<ServiceMessage> payloadMessage = new SimpleMessage<ServiceMessage>();
			payloadMessage.setCategory("/");
			payloadMessage.setMethod("loginResultCallback");
			payloadMessage.setPayload(serviceMessage);
			transportThread.postMessage(payloadMessage);
		}
		
		
		public void authenticateCallback (ServiceMessage serviceMessage)
		{
			SimpleMessage<ServiceMessage> payloadMessage = new SimpleMessage<ServiceMessage>();
			payloadMessage.setCategory("/");
			payloadMessage.setMethod("authenticateCallback");
			payloadMessage.setPayload(serviceMessage);
			transportThread.postMessage(payloadMessage);
		}


		public void setMyAvailabilityCallback(ServiceMessage serviceMessage)
		{
			SimpleMessage<ServiceMessage> payloadMessage = new SimpleMessage<ServiceMessage>();
			payloadMessage.setCategory("/");
			payloadMessage.setMethod("setMyAvailabilityCallback");
			payloadMessage.setPayload(serviceMessage);
			transportThread.postMessage(payloadMessage);
		}

		
		public void setMyCustomMessageCallback(ServiceMessage serviceMessage)
		{
			SimpleMessage<ServiceMessage> payloadMessage = new SimpleMessage<ServiceMessage>();
			payloadMessage.setCategory("/");
			payloadMessage.setMethod("setMyCustomMessageCallback");
			payloadMessage.setPayload(serviceMessage);
			transportThread.postMessage(payloadMessage);
		}

		public void logoutCallback(ServiceMessage serviceMessage)
		{
			SimpleMessage<ServiceMessage> payloadMessage = new SimpleMessage<ServiceMessage>();
			payloadMessage.setCategory("/");
			payloadMessage.setMethod("logoutCallback");
			payloadMessage.setPayload(serviceMessage);
			transportThread.postMessage(payloadMessage);
		}


		public void buddyListCallback(ServiceMessage serviceMessage)
		{
			SimpleMessage<ServiceMessage> payloadMessage = new SimpleMessage<ServiceMessage>();
			payloadMessage.setCategory("/");
			payloadMessage.setMethod("buddyListCallback");
			payloadMessage.setPayload(serviceMessage);
			transportThread.postMessage(payloadMessage);
		}
		
		public void incomingMessageCallback(ServiceMessage serviceMessage) throws JSONException, ActiveRecordException
		{
			JSONObject callbackParams = serviceMessage.getJSONPayload();
			boolean returnValue = callbackParams.optBoolean("returnValue", true);
			
			//If returnValue is false, then we should get an error code and a service name in our callback
			if(!returnValue)
			{
				String errorCode = callbackParams.optString("errorCode", "");
				String serviceName = callbackParams.optString("serviceName", "");
				
				if(errorCode.equals("-1") && serviceName.equals(""))
				{
					logger.warning("incomingMessageCallback: The service that we were subscribed to has gone down, but the serviceName was empty. This should never happen");
					return;
					
				}
				
				logger.warning("incomingMessageCallback: The service " + serviceName + ", that we were subscribed to has gone down. Marking the accounts that were logged in using that service as offline...");
				
				return;
					
			}
			
			//GET a bunch of stuff from this callback
			String serviceName  = callbackParams.getString("serviceName"); 
			String username = callbackParams.getString("username");
			String address = callbackParams.getString("usernameFrom");
			String messageText = callbackParams.getString("messageText");
			
			//Now from all of that, get the account that this message was directed to.
			IMAccount account = (IMAccount)AccountManager.findAccountByDomainUsernameAndService(serviceName, username, "IM");
			
			//Now create an IMMessage object with all of this information in it.
			try {
				ThreadBatch.begin();
				long timeStamp = new Date().getTime();
				RichMessage im = IMMessage.createNewMessage(account.getAccountDomain(), IMAddressFormatter.unformat(address), null, true, account, messageText, timeStamp, false);
				
				RichMessagingFolder inbox = account.loadFolder("Messaging Inbox");
				if(inbox == null)
					return;
				
				ContactChatThread chat = im.moveToFolder(inbox, true, null, null);
				ThreadBatch.commit();
				
	    		if (chat != null)
	    		{
	    			MessagingUtility.newMessageReceived(chat.getFirstName(), chat.getLastName(),
	    												chat.getChatAddress(), null, 
	    												im.getMessageText(), chat.getIdAsString(), 
	    												chat.getName(), im.getIdAsString(), 
	    												im.getMessageType(), im.getMessageServiceName());
	    		}
			}
			finally {
				ThreadBatch.end();
			}
			
		}

		public void sendMessageCallback(ServiceMessage serviceMessage)
		{
			SimpleMessage<ServiceMessage> payloadMessage = new SimpleMessage<ServiceMessage>();
			payloadMessage.setCategory("/");
			payloadMessage.setMethod("sendMessageCallback");
			payloadMessage.setPayload(serviceMessage);
			transportThread.postMessage(payloadMessage);
		}

	}
	
	public class PendingMessageWithAttachment
	{
		public RichMessage msg;
		public Part part;
		public long maxImageSizeKB;
		public String attachmentFilePath;
		public MessageReceipt receipt;
	}
	
	
	@Override
	public void cleanup() {
		super.cleanup();
	}
	
	
	public static void setupDefaultData() throws ActiveRecordException {

		com.belraria.messaging.transports.MessagingUtility.createMessagingTables();
		MessagingUtility.getMessagingPrefs();
		MessagingUtility.getMMSPrefs();
	}
}
