/*
 * Sends and receives SMS through a messaging router service reached over one shared
 * LunaServiceThread, and stores messages in the standard messaging account's folders. Outgoing
 * messages go from sendMessage or processOutbox, under sendLock, into doSend, which builds one
 * JSON request per pending recipient and blocks in sendSMSBlocking until sentSMS copies the
 * router's reply into the shared sentSmsInfo and wakes it. Network settings use the same
 * wait/notify handshake on smsSettings: getNetworkSettingsBlocking asks the router and waits, and
 * setNetworkSettings fills the object in, falling back to the carrier database when the SMSC or
 * email gateway is blank. Incoming and synced messages go through handleNewSMSMessage, which
 * unwraps email-gateway messages, drops duplicates, routes status reports and class 1 messages
 * elsewhere, and files the rest in Inbox or Sent. msgsLeft counts down after a memory-full notice
 * to switch delivery off, and msgDeleted switches it back on.
 */
package com.belraria.messaging.transports;

import com.belraria.data.carriernetworksettings.ActiveCarrierNetworkPrefs;
import com.belraria.data.carriernetworksettings.CarrierNetworkSettings;
import com.belraria.data.carriernetworksettings.IllegalMccMncException;
import com.belraria.data.carriernetworksettings.UnknownMccMncException;
import com.belraria.luna.service.LunaServiceThread;
import com.belraria.messaging.accounts.StandardMsgAccount;
import com.belraria.messaging.data.ContactChatThread;
import com.belraria.messaging.data.MessagingPrefs;
import com.belraria.messaging.data.RichMessage;
import com.belraria.messaging.data.RichMessagingFolder;
import com.belraria.messaging.data.SMSMessage;
import com.belraria.messaging.data.SMSMessageError;
import com.belraria.messaging.data.SMSRecipient;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.activerecord.ThreadBatch;
import com.belraria.oasis.async.AsyncCallable;
import com.belraria.oasis.async.AsyncExecutor;
import com.belraria.oasis.boot.ConfigRoot;
import com.belraria.oasis.util.Debug;
import com.belraria.oasis.util.DebugLogger;
import com.belraria.pim.EmailAddress;
import com.belraria.pim.Message;
import com.belraria.pim.PhoneNumber;
import com.belraria.pim.Recipient;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSTransport
{
	protected static final DebugLogger logger = DebugLogger.getLogger(SMSTransport.class.getName());

	
	
	
	
	
  /**
   * When set, doSend hands only the message text to the stub instead of calling the router, and
   * createSMSMessageForGivenRecipient skips the email-gateway rewrite.
   */
  private SMSStub smsStub = null;
  /**
   * Loaded lazily the first time a message is created, in handleNewSMSMessage,
   * handleNewSMSMessageForODD or saveClass0Message.
   */
  protected MessagingPrefs messagingPreferences = null;
	
  
  private boolean folderSetupCompleted = false;

  /**
   * Singleton slot; the service thread is stored only when the instance is first created, and
   * every router call below is skipped while it is null.
   */
  private static SMSTransport transportInstance = null;
  private static LunaServiceThread serviceThread = null;
  
  /**
   * Holds the router-reported settings and also serves as the monitor for the getnetworksettings
   * request/reply handshake.
   */
  private SMSNetworkSettings smsSettings = new SMSNetworkSettings();
  /**
   * Reused reply slot and monitor for sendsms; because it is shared, one send is expected to be
   * outstanding at a time.
   */
  private SMSMessageError sentSmsInfo = new SMSMessageError();

  public static final String UNKNOWN_ADDRESS = "unknown";
  /**
   * Used both to estimate segment counts for timeouts and to truncate email-gateway messages.
   */
  public static final int MAX_SMS_SEGMENT_LENGTH = 160;
  /**
   * Seconds allowed per segment; multiplied by 1000 wherever it becomes a wait in milliseconds.
   */
  public static final int TIMEOUT_PER_SEGMENT = 120;
  
  /**
   * Its retrievedSettings flag records that the carrier database was read, so setNetworkSettings
   * reads it once until initializeSMSSettings replaces this object.
   */
  private SMSNetworkSettings carrierDBsmsSettings = new SMSNetworkSettings(); //info retrieved from carrier database for email gateway and smsc if needed

  /**
   * Serialises UI sends, outbox passes, direct sends and settings re-initialisation, all of which
   * share sentSmsInfo or smsSettings.
   */
  private Object sendLock = new Object();
  
  
  /**
   * -1 means no countdown is running; memoryFullNotification sets it to 2, each stored incoming
   * non-SIM message decrements it, and reaching 0 disables SMS delivery.
   */
  private int msgsLeft = -1; 
  
  /**
   * Only the first caller's service thread is kept; arguments on later calls are ignored.
   */
  public static synchronized SMSTransport getInstance(LunaServiceThread serviceThread)
  {
    if(transportInstance == null) {
      transportInstance = new SMSTransport();
      SMSTransport.serviceThread = serviceThread;
      
      
    }
    return transportInstance;
  }

  protected SMSTransport() 
  {
  }

  

  public void setSMSStub(SMSStub stub) 
  {
    smsStub = stub;
  }
  
  
  /**
   * Runs asynchronously under sendLock so no send sees half-reset settings; the fresh objects
   * clear both retrievedSettings flags, which lets the carrier database be consulted again before
   * a forced router query. Exceptions are only logged.
   */
  public void initializeSMSSettings(){
	  logger.info("SMSTRANSPORT: need to initialize settings");
	  AsyncExecutor.execute(new AsyncCallable<Boolean>() {
		    public Boolean call() 
		    {
		 	   try
		 	   {
		 		   synchronized(sendLock){
				    	   smsSettings = new SMSNetworkSettings();
						   carrierDBsmsSettings = new SMSNetworkSettings();
						   SMSNetworkSettings s = getNetworkSettingsBlocking(true);
						   logger.info("ASYNC initialize - GOT SETTINGS: " +s.smscAddress +" "+s.smsEmailGateway);
				   }
		 	   }
		 	   catch(Exception e){
		 		   logger.warning("SMSTransport_initializeSMSSettings", e);
		 	   }
		    return true;
	  	    }
	  });
  }
  
  /**
   * With true the router is always re-queried; with false only when no reply has been recorded
   * yet, and in both cases only when a service thread exists. wait releases the smsSettings
   * monitor so setNetworkSettings can enter, update and notify; after 120000 ms without a reply
   * the current values are returned with retrievedSettings still false.
   */
  private SMSNetworkSettings getNetworkSettingsBlocking(boolean retrieveSettingsFromTIL) throws InterruptedException{	  
	  synchronized(smsSettings){
		  if((retrieveSettingsFromTIL || !smsSettings.retrievedSettings) && serviceThread != null){
			  smsSettings.retrievedSettings = false;
			  // The reply is directed to the "gotNetworkSettings" callback on the /sms path.
			  serviceThread.sendMessage("luna://com.belraria.messagingrouter/sms/getnetworksettings", "{\"timeout\":"+TIMEOUT_PER_SEGMENT+"}", "/sms", "gotNetworkSettings");
			  smsSettings.wait(TIMEOUT_PER_SEGMENT*1000);	
			  if(!smsSettings.retrievedSettings){
				   logger.severe("Oh no!  We timed out waiting for the MessagingRouter to respond to getnetworksettings"); // TODO Handle this
			  }
		  }
		  return smsSettings;
	  }
  }
  
  /**
   * Null strings and negative sizes keep the current values, so a partial reply updates only what
   * it carries; every call marks the settings retrieved and wakes a waiter at the end.
   */
  public void setNetworkSettings(String smscAddress, String smsEmailGateway, int segmentSize, int maxSegments){
	  synchronized(smsSettings)
	  {
		  if(smscAddress != null)
			  smsSettings.smscAddress = smscAddress;
		  if(smsEmailGateway != null)
			  smsSettings.smsEmailGateway = smsEmailGateway;
		  if(segmentSize > -1)
			  smsSettings.maxSegmentSize = segmentSize;
		  if(maxSegments > -1)
			  smsSettings.maxNumSegments = maxSegments;
		  smsSettings.retrievedSettings = true;
		  

		  // Blank means null or whitespace only.
		  boolean smscIsBlank = false;
		  boolean emailGatewayIsBlank = false;
		  
		  logger.fine("GOT NETWORK SETTINGS: email gateway: "+smsEmailGateway+" smsc: "+smscAddress);
		  
		  if(smsSettings.smscAddress == null || smsSettings.smscAddress.trim().length() == 0)
			  smscIsBlank = true;
		  if(smsSettings.smsEmailGateway == null || smsSettings.smsEmailGateway.trim().length() ==0)
			  emailGatewayIsBlank = true;
		  
		  // The carrier database is read only on a device rather than a hosted build, and only
		  // when nothing has been read from it since the last initializeSMSSettings.
		  if( (smscIsBlank || emailGatewayIsBlank) && !ConfigRoot.isHosted() && !carrierDBsmsSettings.retrievedSettings){
			  
			  logger.fine("going to get carrier db sms settings!");
			try
			{
			   ActiveCarrierNetworkPrefs carrierPrefs = MessagingUtility.getCarrierPrefs();
			       
			   if(carrierPrefs != null){
				   CarrierNetworkSettings c = carrierPrefs.getCarrierNetworkSettings();

			       if(c != null){
			    	   carrierDBsmsSettings.smscAddress = c.getSmscNumber();
			    	   carrierDBsmsSettings.smsEmailGateway = c.getSmsEmailGateway();
			    	   carrierDBsmsSettings.maxSegmentSize = c.getSmsMessageSizeLimit();
			    	   carrierDBsmsSettings.retrievedSettings = true;
					  
			    	   logger.fine("got carrier dB email gateway: " + carrierDBsmsSettings.smsEmailGateway +" and smsc: " + carrierDBsmsSettings.smscAddress);
			    	   
			    	   // Start from the router's values and replace only the blank ones; for
			    	   // example a blank SMSC with gateway "G" takes the database SMSC and keeps
			    	   // "G".
			    	   String smsc = smsSettings.smscAddress;
			    	   String emailGateway = smsSettings.smsEmailGateway;
			    	   if(smscIsBlank){
			    		   logger.finest("setting smsc to carrier db value");
			    		   smsc = carrierDBsmsSettings.smscAddress;
			    	   }
			    	   if(emailGatewayIsBlank){
			    		   logger.finest("setting email gateway to carrier db value");
			    		   emailGateway = carrierDBsmsSettings.smsEmailGateway;
			    	   }
					 	   
			    	   // Both values must be non-empty before they are pushed to the router and
			    	   // copied into smsSettings; otherwise smsSettings keeps the blanks and
			    	   // getEmailGateway falls back to carrierDBsmsSettings.
			    	   if(smsc != null && smsc.length() > 0 && 
					       (emailGateway != null && emailGateway.length() > 0) ){
			    		   logger.warning("setting smsc and email gateway on sim to: " + smsc +" , "+ emailGateway);
					       // Fire-and-forget request; no reply is awaited here.
					       setSMSCAndEmailGateway(smsc, emailGateway);
					       smsSettings.smscAddress = smsc;
				    	   smsSettings.smsEmailGateway = emailGateway;
			    	   }
				    }
			   }
			}
			catch(ActiveRecordException e){
				logger.warning("", e);
			}
			catch(IllegalMccMncException e){
				logger.warning("", e);
			}
			catch(UnknownMccMncException e){
				logger.warning("", e);
			}
			catch(IOException e){
				logger.warning("", e);
			}
		 }	  
		  
		 // Runs whether or not the database lookup succeeded, so a caller blocked in
		 // getNetworkSettingsBlocking is woken.
		 smsSettings.notify();
	  }
  }
  
  
  
  
  
  /**
   * Returns the shared sentSmsInfo itself, so its fields must be read before the next send
   * overwrites them; with no service thread nothing is sent and the object keeps its last values.
   */
  private SMSMessageError sendSMSBlocking(JSONObject message) throws InterruptedException, JSONException{
	  
	  synchronized(sentSmsInfo)
	  {
		  if(serviceThread != null){
			  sentSmsInfo.setReceivedResponse(false);
			  String body = message.getString("body");
			  // Integer division plus one: 159 characters gives 1 segment, 160 gives 2 and 350
			  // gives 3. For 350 the router timeout is 360 s and the local wait is (360+10)*1000 =
			  // 370000 ms, leaving 10 s for the router's own timeout reply to arrive.
			  int numSegments = (body.length()/MAX_SMS_SEGMENT_LENGTH)+1;
			  message.put("timeout", TIMEOUT_PER_SEGMENT*numSegments);
			  serviceThread.sendMessage("luna://com.belraria.messagingrouter/sms/sendsms", message.toString(), "/sms", "sentSMS");
			  sentSmsInfo.wait((TIMEOUT_PER_SEGMENT*numSegments+10)*1000);	
			  // On a local timeout the reply slot is filled with the "routertimeout" code and -1
			  // values, so the caller gets an error result instead of a stale one.
			  if(!sentSmsInfo.receivedResponse()){
			      logger.severe("Oh no!  We timed out waiting for the MessagingRouter to respond to sendsms"); // TODO Handle this
			      sentSmsInfo.setErrorCode("routertimeout");
			      sentSmsInfo.setCauseCode(-1);
				  sentSmsInfo.setNetworkErrorClass(-1);
				  sentSmsInfo.setNetworkMsgID(-1);
			  }
		  }
		  return sentSmsInfo;
	  }
  }
  
  /**
   * Copies fields into the existing object instead of replacing it, because the sender is waiting
   * on that very object's monitor and holds a reference to it.
   */
  public void sentSMS(SMSMessageError e){
		 
		  synchronized(sentSmsInfo)
		  {
			  sentSmsInfo.setErrorCode(e.getErrorCode());
			  sentSmsInfo.setCauseCode(e.getCauseCode());
			  sentSmsInfo.setNetworkErrorClass(e.getNetworkErrorClass());
			  sentSmsInfo.setNetworkMsgID(e.getNetworkMsgID());
			  sentSmsInfo.setReceivedResponse(true);
			  sentSmsInfo.notify();
		  }
	  
  }
  
  
  /**
   * Returns null for an empty address; otherwise builds address, body, callbackNumber,
   * deliveryReportOptions and priority. Without a stub, an email recipient is routed through the
   * carrier email gateway with the body "<email> <text>", truncated to fit one segment.
   */
  public JSONObject createSMSMessageForGivenRecipient(SMSRecipient recipient, RichMessage smsMsg) throws JSONException{

	  JSONObject oneRecepientSmsMessage = new JSONObject();
		 
	 	oneRecepientSmsMessage.put("callbackNumber", smsMsg.getCallbackNumber());
        String address = recipient.getAddressString(false);
        if(address == null || address.length()<=0) {
            //TODO proper handling
            return null;
        }
        if(EmailAddress.isValid(address)){
        	if(smsStub == null) {
        		String messageText = smsMsg.getMessageText();
        		int addrLen = address.length();  
                  // Example: a 20-character address and 200-character text give 221 > 160, so the
                  // text is cut to 160 - 21 = 139 characters and address, space and text total
                  // 160. The cut happens before the gateway is known.
                  if((messageText.length() + addrLen + 1) > MAX_SMS_SEGMENT_LENGTH){
                	  messageText = messageText.substring(0, MAX_SMS_SEGMENT_LENGTH - (addrLen+1));
                  }
                    String gateway = null;
					try {
						gateway = getEmailGateway();
					} catch (InterruptedException e) {
						logger.warning("interupted exception getting email gateway", e);
					}
                    if( gateway != null && gateway.length() >0 ) {
                    	oneRecepientSmsMessage.put("address",gateway);
                        oneRecepientSmsMessage.put("body", address + " " + messageText);
                    }
                    else{ //not going to valid email address anyway
                    	oneRecepientSmsMessage.put("address", address);
                        oneRecepientSmsMessage.put("body",  messageText);
                    }

        	}else{
        		oneRecepientSmsMessage.put("address",address);  
        		oneRecepientSmsMessage.put("body",  smsMsg.getMessageText());
        	}
        }
        else{
        	oneRecepientSmsMessage.put("address",address);  
        	oneRecepientSmsMessage.put("body", smsMsg.getMessageText());
        }
        // 0 maps to "deliver", -1 to "none" and any other value to "read".
        long delreport = recipient.getDeliveryTimeStamp();
        if(delreport == 0){
       	   oneRecepientSmsMessage.put("deliveryReportOptions", "deliver");
        }else if(delreport == -1){
       	   oneRecepientSmsMessage.put("deliveryReportOptions", "none");
        }else{
       	   oneRecepientSmsMessage.put("deliveryReportOptions", "read");
        }
        int priority = smsMsg.getPriority();
 	    // Only priority 2 becomes "high"; every other value is sent as "normal".
 	    if(priority == 2){
       	    oneRecepientSmsMessage.put("priority", "high");
       	 }else{
        	oneRecepientSmsMessage.put("priority", "normal");
        }

 	  return oneRecepientSmsMessage;												
  }

  
  
  /**
   * Each recipient gets its own retry loop, and every attempt's result is recorded and saved. When
   * the phone is off or not ready the method returns without marking failure, leaving the message
   * for a later outbox pass. The listed exceptions fall through to markMessageFailed, and a full
   * pass ends with doStuffAfterSend.
   */
  public synchronized void doSend(RichMessage smsMessage, boolean fromUI){
	  SMSRecipient recipient = null;
		try
		{					
 			   logger.fine("Starting SendMessageThread");


 			   boolean retry = true;
 			   long waitTime = 0;

 			   // Only "Pending" TO recipients are selected, so a repeat pass from processOutbox
 			   // skips recipients that already finished.
 			   SqlFind<Recipient> recipientQuery = smsMessage.recipients.sqlAll().where("role = ? AND errorCode = ?", new Object[]{Message.ROLE_TO, "Pending"});
       		   List<Recipient> messageRecipients = ActiveRecord.find(recipientQuery);
       		 
           	   if(logger.isFinestLoggable)
            	logger.finest("+++++sending to recipients, num : " +messageRecipients.size());
        	  	Iterator<Recipient> i = messageRecipients.iterator();
       		    while(i.hasNext()) {
	            	// The cast requires every recipient of these messages to be an SMSRecipient.
	            	recipient = (SMSRecipient) i.next();
	            	JSONObject smsMessageforOneRecipient = null;

	            	retry = true;
	            	SMSMessageError error = null;
	            	int retryNum = 0;
	            	while(retry){ //each recipient has its own retry loop
	            		 retryNum++;
	            		 if(logger.isFinestLoggable)
	            			 logger.finest("retryNum : "+ retryNum);
	            		 
	             		 // The stub receives only the text, not the recipient address.
	             		 if(smsStub != null){
	            			 logger.info("---------------SMS stub is in effect smsMessage:"+smsMessage.getMessageText() );	      
	              			 error = smsStub.sendSMS(serviceThread, smsMessage.getMessageText());
	              			 
	            		 }else{
	            			 
	            			 if(MessagingUtility.isPhoneOff() ){
	            				 logger.finest("phone was off, returning");
	            				 return;	
	            			 }
	            			 // A UI send is held back only by a SIM security lock; a background
	            			 // send needs the phone fully on and ready. The UI case also opens the
	            			 // SIM unlock dialog.
	            			 if ((fromUI && MessagingUtility.isSecurityLocked())
	            				 || (!fromUI && !MessagingUtility.isPhoneOnAndReady()) ) {
	            				 logger.finest("radio is on but it's not ready yet, leaving msg in outbox until it's ready");
	            				 if (fromUI && MessagingUtility.isSecurityLocked()) {
	            					 logger.warning("message was sent from the UI and the SIM is locked");
	            					 MessagingUtility.launchSIMUnlockDialog();
	            				 }
	            				 return;
	            			 }
	            			 logger.finest("PHONE IS ON AND READY in transport");   
	            			 // Built lazily once per recipient and reused on every retry of that
	            			 // recipient.
	            			 if(smsMessageforOneRecipient == null){
	            				 logger.finest("message was sent to multiple recipient, creating one for this recipient");
	            				 smsMessageforOneRecipient = createSMSMessageForGivenRecipient(recipient,smsMessage);
	            			 }
	            			 if(smsMessageforOneRecipient != null){
	            				 logger.finest("sending to recipient");	              			 
	            				 error = sendSMSBlocking(smsMessageforOneRecipient);		            			 
	            				 
	    	            		 if(logger.isFinestLoggable){
			    	            	 logger.finest("message hasError : " + error.hasError());
				    	             logger.finest("cause code : " + error.getCauseCode());		   
					    	         logger.finest("error code : " + error.getErrorCode());
					    	         logger.finest("error network cause code " + error.getNetworkErrorClass());		    	        	 
	    	            		 }
	            			 }	            		 
	            		 }
	            		 recipient.setSMSError(error);
	            		 
	            		 // A non-zero next retry time means another attempt; for example, a time
	            		 // 5000 ms ahead sleeps 5 s, while a time already past gives a
	            		 // non-positive wait and retries at once.
	            		 long nextRetryTime = recipient.getNextRetryTime();
	            		 if(nextRetryTime!= 0){
	            			 Date now = new Date();
	            			 waitTime = nextRetryTime-now.getTime();
	            			 retry = true;
	            		 }else{
	            			 retry = false;
	            			 waitTime = 0;
	            		 }
	            		 // Saved before any sleep, so the recorded error and retry state persist
	            		 // during the wait.
	            		 recipient.save();
	            		 if(waitTime>0){
	            			 Thread.sleep(waitTime);
	            		 }
	                  }	               
       			   
       		   }
	          logger.finest("-----Done with this message");
	          // Reached only after every selected recipient's loop has ended.
	          MessagingUtility.doStuffAfterSend(smsMessage, StandardMsgAccount.getInstance());
	          return;
 	      
		}
		catch(ActiveRecordException e){
			 logger.warning("",e);
		}
 	 	catch(InterruptedException e){
	          logger.warning("", e);
 	 	}
		catch(JSONException e){
			logger.warning("",e);
		}
		
		// Reached only after one of the caught exceptions; normal completion and the early returns
		// skip it.
		try{
			MessagingUtility.markMessageFailed(smsMessage, StandardMsgAccount.getInstance(), fromUI, null);
		}
		catch(ActiveRecordException e){
 	 		 logger.warning("", e);	
		}
	  
  }
 
	
  /**
   * Returns at once; the send runs on AsyncExecutor under sendLock with fromUI true, so a locked
   * SIM triggers the unlock dialog, and failures are only logged.
   */
  public void sendMessage(RichMessage smsMessage)
  {
      Debug.println("SMSTransport_sendMessage: " +
          "address=" + smsMessage.getDisplayName(1) + 
          " text=" + smsMessage.getMessageText());

      AsyncExecutor.execute(new AsyncCallable<Boolean>() {
    	  public Boolean call() 
    	  {
    		  try{
    			  synchronized(sendLock){
    				  doSend(smsMessage, true);
    			  }
    		 }
    		 catch(Exception e){
    		 	logger.warning("SMSTransport_sendMessage",e);
    		 }
    		 return true;
    	}
    });
    
  }


  /**
   * Sends one message straight to the router with no database records and no email-gateway
   * rewrite. It rejects a null or empty address, null text, or an address that is neither a valid
   * phone number nor a valid email, and reports false on interruption or when the router result
   * has an error.
   */
  public boolean sendSMSNoDBSave(String address, String messageText) throws JSONException {
      boolean wasSuccessful = true;
		//setup all sms defaults stuff
		if(address == null
				|| address.length() == 0
				|| messageText == null) return false;

      if(!(PhoneNumber.isValid(address) || EmailAddress.isValid(address)))
          return false;

		JSONObject message = new JSONObject();
	  	message.put("address", address);
       	message.put("body", messageText);
       	message.put("callbackNumber", "");

       	message.put("deliveryReportOptions", "none");

       	message.put("priority", "normal");

       	//call the router
      	   
       	SMSMessageError err = null;
      	try{
      	   synchronized(sendLock){
      	       // sendLock keeps this from interleaving with outbox and UI sends, which share the
      	       // sentSmsInfo reply slot.
      	       err = sendSMSBlocking(message);
      	   }
       	} catch(InterruptedException e){
       	    logger.warning("",e);
       	    wasSuccessful = false;
       	}
       	if(err != null && err.hasError())
       	    wasSuccessful = false;

       	//check errors
        //don't save in db

       	return wasSuccessful;
 }

  /**
   * Handles both received messages and outgoing ones reported back to the device. Returns the
   * stored message, or null for duplicates, status reports, class 1 messages and caught errors.
   */
  public RichMessage handleNewSMSMessage(String address, String messageText, long messageTimeStamp, int smsClass,  int smsType, String callback, int priority, long ntwkMsgID, boolean outgoing, boolean isSimMsg)
  {
	logger.warning("SMSTransport_handleNewSMSMessage");
    RichMessage sms = null;
    
    boolean statusReport = false;
    
	RichMessagingFolder folder = null;
	List<RichMessage> duplicates = null;
	StandardMsgAccount msgAcct = null;
	
	// Any smsType from delRepRead through delRepUser is treated as a delivery status report.
	if( (smsType >= RichMessage.delRepRead) && (smsType <= RichMessage.delRepUser) ){
  	 	statusReport = true;
 	}
	
	
   	// Class 0 messages are stored as class 2.
   	if(smsClass == 0)
   		 smsClass = 2;

    
   	String emailGateway =  null;
   	if((address != null) && (address.length()>0)){
			try {
				 emailGateway = getEmailGateway();
				 logger.finest("emailGateway "+emailGateway);
			} catch (InterruptedException e) {
				logger.warning("", e);
			}
		 	 
		 	 if(emailGateway != null && address.equals(emailGateway)){
		 		logger.finest("message from email gateway");
		 		 int spaceIndex = messageText.indexOf(' ');
		 		 if(spaceIndex > -1){
		 			 String addr = messageText.substring(0, spaceIndex);
		 			 if(EmailAddress.isValid(addr)){
		 			 	address = addr;
		 			 	address = MessagingUtility.checkForBounceAddressTagValidatedAddress(address);
		 			 	messageText = messageText.substring(spaceIndex+1);
		 			 }
		 		 }
		 	 }
	}
	// The placeholder address later makes the message non-replyable.
	if(address ==  null || address.length() == 0){
      address = UNKNOWN_ADDRESS;
	}

	try
	{
		 msgAcct = StandardMsgAccount.getInstance();
		 long replacedID = 0;
		 if (!outgoing) 
		 {
			 folder = msgAcct.loadFolder("Messaging Inbox");
			 
			 // Duplicate rejection applies only to incoming messages, matched on text, timestamp,
			 // address and network message ID.
			 duplicates = SMSMessage.findDuplicateSMSMessages( folder, messageText, 0, messageTimeStamp, address, ntwkMsgID);
			 if(duplicates != null && !duplicates.isEmpty()){
				 logger.finest("+++++Duplicate Message Received, ignoring it");
				 return null;
			 }
			 
			 // Status reports update delivery receipts on existing messages rather than being
			 // stored themselves; they are checked after the duplicate test.
			 if(statusReport){		
		    	 SMSMessage.setDeliveryReciptForSMSMessages(messageTimeStamp, ntwkMsgID );
		    	 return null;
		     }
		     if(smsClass == 1){ //class 1 messages only raise a class 0 notification
		    	 MessagingUtility.newClass0MessageReceived(address, messageText, ntwkMsgID, messageTimeStamp);
		    	 return null;
		     }			 
			 //handle replacement messages
		     replacedID = SMSMessage.handleReplacementSMSMessages(folder, address, smsType);
		 } 
		 else 
		 {
	    	 folder = msgAcct.loadFolder("Messaging Sent");
		 }
		 if(messagingPreferences == null)
			 messagingPreferences = MessagingPrefs.get(MessagingPrefs.class);
		 if(address.equals(UNKNOWN_ADDRESS)){
			 sms = SMSMessage.createNewMessage(address, ntwkMsgID, null, false, messageText, messageTimeStamp, smsClass, smsType, callback, priority, outgoing, messagingPreferences);
			 sms.setCanReply(false);  
		 }else{
			 sms = SMSMessage.createNewMessage(address, ntwkMsgID, null, true, messageText, messageTimeStamp, smsClass, smsType, callback, priority, outgoing, messagingPreferences);
		 }
			    
		 ContactChatThread chat = null;
		 	    	
		 // end runs in finally so the batch is closed even if moveToFolder throws, while commit
		 // runs only on success.
		 ThreadBatch.begin();
		 try{
		    chat = sms.moveToFolder(folder, true, null, null);
		    ThreadBatch.commit();
		 	 }
		 	finally
		  	{
		  		ThreadBatch.end();
		  	}
		 // Only incoming messages that did not come from the SIM count toward msgsLeft and raise a
		 // notification.
		 if ( (!outgoing) && (!isSimMsg) ) {
			 if(msgsLeft >0){
				 msgsLeft--;
				 if(msgsLeft == 0){
					 disableSMSReceive();
				 }
			 }
		    if(chat != null) {
		    		
		    	if(replacedID == 0){
		    		MessagingUtility.newMessageReceived(chat.getFirstName(),chat.getLastName(), chat.getChatAddress(), null, messageText,
		    			chat.getIdAsString() , chat.getName(), sms.getIdAsString(), sms.getMessageType(), sms.getMessageServiceName());
		    	}else{
		    		MessagingUtility.newReplacementMessageReceived(chat.getFirstName(),chat.getLastName(), chat.getChatAddress(), null, messageText,
		    			chat.getIdAsString() , chat.getName(), sms.getIdAsString(), sms.getMessageType(), sms.getMessageServiceName(), 
		    			new Long(replacedID).toString());
		    	}
		    }
		 }
	  	 }catch (IllegalArgumentException e){
			 logger.warning("SMSTransport.handleNewSMSMessage ", e);
	  		 sms = null;
		 
		 }catch(ActiveRecordException ae){
	  		logger.warning("SMSTransport.handleNewSMSMessage ", ae);
	  		 sms = null;
		}catch(JSONException e){
	  		logger.warning("SMSTransport.handleNewSMSMessage ", e);
	  		 sms = null;
	  	}

		 
	  return sms;
		
	}
  
  
  
	 /**
	  * Stores a class 1 message under the carrier name as a non-replyable Inbox entry, names the
	  * chat after the carrier, and notifies the UI. A zero timestamp is replaced with the current
	  * time.
	  */
	 public void saveClass0Message(String carrierName, int ntwkMsgID, String messageText, long messageTimeStamp) throws ActiveRecordException{
		 RichMessagingFolder folder = null;
		 StandardMsgAccount msgAcct = null;
		 if(messageTimeStamp == 0){
			 messageTimeStamp = System.currentTimeMillis();
		 }
			if(messagingPreferences == null)
			messagingPreferences = MessagingPrefs.get(MessagingPrefs.class);
		 RichMessage sms = SMSMessage.createNewMessage(carrierName, ntwkMsgID, null, false, messageText, messageTimeStamp, 
				 1, 0, null, 0, false, messagingPreferences);
		sms.setCanReply(false);
		    
		ContactChatThread chat = null;
		    
		ThreadBatch.begin();
		try{
		  	msgAcct = StandardMsgAccount.getInstance();
		  	folder = msgAcct.loadFolder("Messaging Inbox");
		    chat = sms.moveToFolder(folder, true, null, null); 
		    chat.setFirstName(carrierName);

		    ThreadBatch.commit();
		 }catch(ActiveRecordException e){
			 e.printStackTrace();
		 }
		finally
		{
			ThreadBatch.end();
		}
		try{
	        MessagingUtility.newMessageReceived(chat.getFirstName(),
	        		chat.getLastName(), chat.getChatAddress(), null, messageText,
				    chat.getIdAsString() , chat.getName(), sms.getIdAsString(), sms.getMessageType(), sms.getMessageServiceName(), true);
		}catch(JSONException e){
			logger.warning("json exception on notifying ui of save calss 0 message");
		}
	   
	 }
  
 
  /*
   * Very simple version of handleNewSMSMessage for our on device ODD 
   */
  public RichMessage handleNewSMSMessageForODD(String address, String messageText, long messageTimeStamp, int smsClass,  
		  										  int smsType, String callback, int priority, long ntwkMsgID, 
		  										  boolean outgoing, boolean isSimMsg, String messageServiceName)
  {
	// Unlike handleNewSMSMessage, this does no email-gateway unwrapping, no status-report or class
	// 1 handling, and raises no new-message notification. Only duplicate rejection, replacement
	// lookup, the folder move and the msgsLeft countdown remain, and messageServiceName is passed
	// through to the created message.
	logger.info("SMSTransport_handleNewSMSMessageForODD");
    RichMessage sms = null;
    
    boolean statusReport = false;
    
	RichMessagingFolder folder = null;
	List<RichMessage> duplicates = null;
	StandardMsgAccount msgAcct = null;
	
	if( (smsType >= RichMessage.delRepRead) && (smsType <= RichMessage.delRepUser) ){
  	 	statusReport = true;
 	}
    
   	if(smsClass == 0)
   		 smsClass = 2;
   	
	if(address ==  null || address.length() == 0){
    address = UNKNOWN_ADDRESS;
	}

	try
	{
		 msgAcct = StandardMsgAccount.getInstance();
		 long replacedID = 0;
		 if (!outgoing) 
		 {
			 folder = msgAcct.loadFolder("Messaging Inbox");
			 
			 duplicates = SMSMessage.findDuplicateSMSMessages( folder, messageText, 0, messageTimeStamp, address, ntwkMsgID);
			 if(duplicates != null && !duplicates.isEmpty()){
				 return null;
			 }
			 //handle replacement messages
		     replacedID = SMSMessage.handleReplacementSMSMessages(folder, address, smsType);
		 } 
		 else 
		 {
	    	 folder = msgAcct.loadFolder("Messaging Sent");
		 }
		 if(messagingPreferences == null)
			 messagingPreferences = MessagingPrefs.get(MessagingPrefs.class);
		
		 sms = SMSMessage.createNewMessageForODD(address, ntwkMsgID, null, true, messageText, messageTimeStamp, smsClass, smsType, 
				 								callback, priority, outgoing, messagingPreferences, messageServiceName);

			    
		 ContactChatThread chat = null;
		 	    	
		 ThreadBatch.begin();
		 try{
		    chat = sms.moveToFolder(folder, true, null, null);
		    ThreadBatch.commit();
		 }
		 finally
		 {
		 		ThreadBatch.end();
		 }
		 if ( (!outgoing) && (!isSimMsg) && msgsLeft > 0) {		 
	    	msgsLeft--;
	    	if(msgsLeft == 0){
			 	disableSMSReceive();
	    	}
		 }

	 }catch (IllegalArgumentException e){
		 logger.warning("SMSTransport.handleNewSMSMessageForODD ", e);
	  	 sms = null;
		 
	}catch(ActiveRecordException ae){
	  	logger.warning("SMSTransport.handleNewSMSMessageForODD ", ae);
	  	 sms = null;
	}

	 
	 return sms;
		
  }
  /**
   * Outgoing messages use the to-address and to network ID and are filed in Sent; incoming ones
   * use the from side. The stored result is discarded.
   */
  public void incomingTextMessage(RichMessage msg){
	  if(msg.isOutgoing()){
		  handleNewSMSMessage(msg.getToAddress(), msg.getMessageText(), msg.getTimeStamp(), msg.getSmsClass(), msg.getSmsType(),
				  msg.getCallbackNumber(), msg.getPriority(), msg.getToNetworkMsgID(), true, msg.isSimMessage());
	  }else{
		  handleNewSMSMessage(msg.getFromAddress(), msg.getMessageText(), msg.getTimeStamp(), msg.getSmsClass(), msg.getSmsType(),
				  msg.getCallbackNumber(), msg.getPriority(), msg.getFromNetworkMsgID(), false, msg.isSimMessage());
	  }
  }
  
  /**
   * The request is only sent here; no reply is awaited.
   */
  public void messagesOnSim(){
	  if(serviceThread != null){
		  logger.fine("there are messages on the SIM! Transferring to device now");
		  serviceThread.sendMessage("luna://com.belraria.messagingrouter/sms/transfersmsonsim", "", "messagingRouterCallback");
	  }
  }
  
  /**
   * Forces a fresh router query on every call and can block for up to 120 s.
   */
  public String getSMSCAddr() throws InterruptedException{  
	  SMSNetworkSettings settings = getNetworkSettingsBlocking(true);
	  return settings.smscAddress;
  }
  public SMSNetworkSettings getSMSCAddrAndEmailGateway() throws InterruptedException{
	  return getNetworkSettingsBlocking(true);
  }

  
  public void setSMSCAddr(String smscAddr){
	  if(serviceThread != null){
		  logger.info ("setting smsc address to " + smscAddr);
		  JSONObject smscJSON = new JSONObject();
		  try
		  {
		     smscJSON.put("smscAddress", smscAddr);
		     serviceThread.sendMessage("luna://com.belraria.messagingrouter/sms/setnetworksettings", smscJSON.toString(), "messagingRouterCallback");
		  }
		  catch(JSONException e){
			  logger.warning("", e);
		  }
	  }
  }
  
  public void setSMSCAndEmailGateway(String smsc, String email){
	  if(serviceThread != null){  
		  logger.info ("setting smsc to " + smsc + " and email gateway to " + email);
		  JSONObject smscJSON = new JSONObject();
		  try
		  {
		     smscJSON.put("smsEmailGateway", email);
		     smscJSON.put("smscAddress", smsc);
		     smscJSON.put("timeout", 120);
		     serviceThread.sendMessage("luna://com.belraria.messagingrouter/sms/setnetworksettings", smscJSON.toString(), "messagingRouterCallback");
		  }
		  catch(JSONException e){
			  logger.warning("", e);
		  }
	  }
  }

  /**
   * Uses cached settings unless none were ever retrieved, and falls back to the carrier database
   * value, which may itself be null.
   */
  public String getEmailGateway() throws InterruptedException{  

	  SMSNetworkSettings settings = getNetworkSettingsBlocking(false);
	  String emailGateway = settings.smsEmailGateway; //fall back to the carrier database value if the router gave none
	  if(emailGateway == null || emailGateway.length() == 0){
		  return carrierDBsmsSettings.smsEmailGateway;
	  }
	  return emailGateway;
  }
  
  
  public boolean isFolderSetupCompleted() {
		return folderSetupCompleted;
  }
  
  /**
   * Example: msgsLeft becomes 2, the next stored incoming message makes it 1, and the one after
   * makes it 0 and disables delivery.
   */
  public void memoryFullNotification(){
	  //receiving is disabled once this many more messages have arrived
	 msgsLeft = 2;
  }
  /**
   * Re-enables delivery unconditionally and stops any running countdown.
   */
  public void msgDeleted(){
	 enableSMSReceive();
	 msgsLeft = -1;
  }
  
  private void disableSMSReceive(){
	  if(serviceThread != null){
		  JSONObject json = new JSONObject();
		  try {
			  json.put("isSmsDeliveryEnabled", false);
			  serviceThread.sendMessage("luna://com.belraria.messagingrouter/sms/setdeliverystate", json.toString(), "messagingRouterCallback");
		  }catch(JSONException e){
			  logger.warning("", e);
		  }
	  }
  }
  
  private void enableSMSReceive(){
	  if(serviceThread != null){
		  JSONObject json = new JSONObject();
		  try {
			  json.put("isSmsDeliveryEnabled", true);
			  serviceThread.sendMessage("luna://com.belraria.messagingrouter/sms/setdeliverystate", json.toString(), "messagingRouterCallback");
		  }catch(JSONException e){
			  logger.warning("", e);
		  }
	  }
  }
  
  
  /**
   * Sizes of -1 mean unknown; retrievedSettings marks whether a router reply or database read has
   * filled the object.
   */
  public static class SMSNetworkSettings{
	  public boolean retrievedSettings = false;
	  public String smscAddress = null;
	  public String smsEmailGateway = null;
	  public long maxSegmentSize = -1;
	  public int maxNumSegments = -1;
  }
  

  
  /**
   * "read", "deliver" or "delivery", and "none" or empty map to the named types. Digits 1 to 7 map
   * to replaceType1 through replaceType7, and any other number gives defaultType. Any other text
   * throws NumberFormatException when it is parsed.
   */
  public static int getSmsReplacementType(String replaceType){
	  if(replaceType.equals("read")) return RichMessage.delRepRead;
	  else if(replaceType.equals("deliver") || replaceType.equals("delivery")) return RichMessage.delRepDeliver;
	  else if(replaceType.equals("none") || replaceType.equals("")) return RichMessage.defaultType;
	  else {
		  int type = new Integer(replaceType);
		  switch(type){
		  case 1: return RichMessage.replaceType1;
		  case 2: return RichMessage.replaceType2;
		  case 3: return RichMessage.replaceType3;
		  case 4: return RichMessage.replaceType4;
		  case 5: return RichMessage.replaceType5;
		  case 6: return RichMessage.replaceType6;
		  case 7: return RichMessage.replaceType7;
		  }
	  }
	  return RichMessage.defaultType;
  }

	/**
	 * Holds sendLock for the whole pass and sends each SMS entry with fromUI false, skipping
	 * non-SMS entries. Because doSend returns early when the phone is not ready, every later
	 * message in the pass makes the same check and stays in the outbox.
	 */
	public void processOutbox(RichMessagingFolder outboxFolder)
	{
		synchronized(sendLock) {

			try {
				logger.finer("---------------------inside processOutbox");
				List<RichMessage> messagesInOutbox = ActiveRecord.find( outboxFolder.folderEntries.sqlAll (RichMessage.class) );
				for(RichMessage folderEntry : messagesInOutbox)
				{

					if (folderEntry.isSMSMessage()){
						logger.finer("---------------------sending message: "+folderEntry.getIdAsString());				
						doSend(folderEntry, false);
					}
				}
			}catch (ActiveRecordException e) {
				logger.warning("", e);


			}
		}
	}


}
