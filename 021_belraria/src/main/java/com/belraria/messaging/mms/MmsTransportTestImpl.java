/*
 * A scripted MMS transport that never touches a network. Each fetch, send and indication call
 * either fails or records that it ran, based on public flags that the caller sets first and reads
 * afterward. A fetch decodes a stored MMS file through MmsMessageTranslator and copies the
 * notification's transaction ID into the result. Configuration calls do nothing, and resetState
 * puts every flag, counter and the fetch file back to its start value.
 */
package com.belraria.messaging.mms;

import com.belraria.data.carriernetworksettings.ActiveCarrierNetworkPrefs;
import com.belraria.messaging.data.RichMessage;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.util.DebugLogger;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.URL;

import net.sourceforge.jwap.wsp.header.HeaderParseException;

public class MmsTransportTestImpl
implements MmsTransportInterface, MmsPduConstants{
    static final DebugLogger logger = new DebugLogger(MmsTransportTestImpl.class);

	/**
	 * Stays null if the constructor could not build it; transportSetup and decodeMessage check for
	 * that, but fetchMmsMesage does not.
	 */
	MmsMessageTranslator translator = null;

    public void init() {
        //do nothing
    }
	
	/**
	 * Each of the five caught exception types logs the same warning and leaves translator null, so
	 * a failed build shows up only as transportSetup returning false.
	 */
	public MmsTransportTestImpl() {
		super();
        try {
            translator = new MmsMessageTranslator();
        }
        catch (IllegalArgumentException e) {
            logger.warning("unable to init mms translator, mms can not continue");
            translator = null;
        }
        catch (IOException e) {
            logger.warning("unable to init mms translator, mms can not continue");
            translator = null;
        }
        catch (NoSuchFieldException e) {
            logger.warning("unable to init mms translator, mms can not continue");
            translator = null;
        }
        catch (IllegalAccessException e) {
            logger.warning("unable to init mms translator, mms can not continue");
            translator = null;
        }
        catch (RuntimeException e) {
            logger.warning("unable to init mms translator, mms can not continue");
            translator = null;
        }
	}
	
	// possibly temporary connection settings to hold on to
	Proxy proxy = null;
    String mmsUrl = null;

    String phoneNumber;
    

    /**
     * Flags ending in Works choose whether the matching call fails; the past-tense flags become
     * true when that call succeeds.
     */
    public boolean transportIsSetup = true;
    public boolean fetchWorks = true;
    public boolean fetched = false;
    public boolean sendNotifyRespWorks = true;
    public boolean sentNotifyResp = false;
    public boolean sendMessageWorks = true;
    public boolean sentMessage = false;
    public int sendReplyStatus = MmsPduConstants.RESPONSE_STATUS_OK;
    public boolean sendAckWorks = true;
    public boolean sentAck = false;

    public int timesFetchCalled = 0;
    public String fetchFile = "cingularHighAsciiSubject1.mms";

    /**
     * With no translator this returns false whatever transportIsSetup holds.
     */
    public boolean transportSetup() {
        if (translator == null) {
            return false;
        }
        return transportIsSetup;
    }

    public void setMmsInterfaceIp(String ipString) {
        // do nothing
    }

	public void initConnectionSettings(ActiveCarrierNetworkPrefs carrierNetworkRecord,
		MmsPrefs mmsPrefs)
	{
        // do nothing
	}
	
	public RichMessage decodeMessage(byte[] decodeMe)
	throws HeaderParseException, ActiveRecordException{
        if (null == translator) {
            return null;
        }
        // The second argument to the translator is always null here.
        return translator.decodeMessage(decodeMe, null);
	}
	
	public RichMessage fetchMmsMesage(RichMessage notifityIndMessage, 
	    Batch batch)
	throws IOException, MmsTransportException{
	    // The count goes up before the fetchWorks check, so failed attempts are counted too.
	    timesFetchCalled++;
	    if (!fetchWorks) {
	        throw new IOException();
	    }
	    File file;
	    if (fetchFile.startsWith("file://")) {
	        file = new File(fetchFile.substring(7));
	    }
	    else {
	        // bummer, won't work from a jar file, have to mangle the URL and snag out half of it.
	        URL url = getClass().getResource(fetchFile);
	        file = new File(url.getFile());
	    }
	    // Set before decoding, so it is true even if the decode that follows fails.
	    fetched = true;
        RichMessage mmsMessage = null;
        try {
            mmsMessage = translator.decodeMessage_File(file, null);
        }
        catch (HeaderParseException e) {
            e.printStackTrace();
        }
        catch (ActiveRecordException e) {
            e.printStackTrace();
        }
        // The result carries the notification's transaction ID rather than whatever ID the stored
        // file holds.
        mmsMessage.setMmsTransactionId(notifityIndMessage.getMmsTransactionId());
        
        return mmsMessage;
	}
	
    public void sendNotifyResponseInd(RichMessage responseMessage)
        throws IOException {
        logger.finer("sending response");

        if (!sendNotifyRespWorks) {
            throw new IOException();
        }
        sentNotifyResp = true;
    }
    
	public RichMessage sendMmsMessage(RichMessage richMessage, Batch batch)
	throws MmsTransportException {
        logger.finer("sending response");
        
        if (!sendMessageWorks) {
            MmsTransportException e =
                new MmsTransportException();
            // A failed send raises MmsTransportException with the fixed status 3 and code 1, not
            // IOException like the other calls.
            e.setStatus(3);
            e.setCode(1);
            throw e;
        }
        
        RichMessage sendConf = new RichMessage("MMS", "MMSSendConf");
        // The confirmation carries whatever status was set, and sentMessage is true only for 0x80.
        // If sendReplyStatus is 0x81, the returned conf holds 0x81 and sentMessage becomes false.
        sendConf.setMmsResponseStatus(sendReplyStatus);
        if (MmsPduConstants.RESPONSE_STATUS_OK == sendReplyStatus) {
            sentMessage = true;
        }
        else {
            sentMessage = false;
        }
        return sendConf;
	}
    
    public void sendAcknowledgeInd(RichMessage ackIndMessage)
        throws IOException {
        logger.finer("sending response");
        if (!sendAckWorks) {
            throw new IOException();
        }
        sentAck = true;
    }


    public boolean getTransportIsSetup() {
        return transportIsSetup;
    }

    public boolean getFetchWorks() {
        return fetchWorks;
    }

    public boolean getFetched() {
        return fetched;
    }

    public boolean getSendNotifyRespWorks() {
        return sendNotifyRespWorks;
    }

    public boolean getSentNotifyResp() {
        return sentNotifyResp;
    }

    public boolean getSendMessageWorks() {
        return sendMessageWorks;
    }

    public boolean getSentMessage() {
        return sentMessage;
    }

    public int getSendReplyStatus() {
        return sendReplyStatus;
    }

    public int getTimesFetchCalled() {
        return timesFetchCalled;
    }

    /**
     * These setters take boxed types, so passing null throws NullPointerException when the value
     * is unboxed into the primitive field.
     */
    public void setTransportIsSetup(Boolean transportIsSetup) {
        this.transportIsSetup = transportIsSetup;
    }

    public void setFetchWorks(Boolean fetchWorks) {
        this.fetchWorks = fetchWorks;
    }

    public void setFetched(Boolean fetched) {
        this.fetched = fetched;
    }

    public void setSendNotifyRespWorks(Boolean sendNotifyRespWorks) {
        this.sendNotifyRespWorks = sendNotifyRespWorks;
    }

    public void setSentNotifyResp(Boolean sentNotifyResp) {
        this.sentNotifyResp = sentNotifyResp;
    }

    public void setSendMessageWorks(Boolean sendMessageWorks) {
        this.sendMessageWorks = sendMessageWorks;
    }

    public void setSentMessage(Boolean sentMessage) {
        this.sentMessage = sentMessage;
    }

    public void setSendReplyStatus(Integer sendReplyStatus) {
        this.sendReplyStatus = sendReplyStatus;
    }

    public void setTimesFetchCalled(Integer timesFetchCalled) {
        this.timesFetchCalled = timesFetchCalled;
    }

    public void setMmsFetchFile(String fetchFile) {
        // A null value, the text "null" or an empty string turns fetching off and keeps the
        // earlier file name; any other value replaces the file and leaves fetchWorks as it was.
        if (null == fetchFile 
                || "null".equals(fetchFile)
                || 0 == fetchFile.length()) {
            fetchWorks = false;
        }
        else {
            this.fetchFile = fetchFile;
        }
    }

    public void setDebuggingMode(boolean on) {
        // do nothing on the test interface.
    }

    /**
     * Restores the same values as the field initializers; translator, proxy, mmsUrl and
     * phoneNumber are left untouched.
     */
    public void resetState() {
        transportIsSetup = true;
        fetchWorks = true;
        fetched = false;
        sendNotifyRespWorks = true;
        sentNotifyResp = false;
        sendMessageWorks = true;
        sentMessage = false;
        sendReplyStatus = MmsPduConstants.RESPONSE_STATUS_OK;
        sendAckWorks = true;
        sentAck = false;
        timesFetchCalled = 0;
        fetchFile = "cingularHighAsciiSubject1.mms";
    }

    public void setChallengePassword(String aaaPasskey) {
        // do nothing on the test interface.
    }

    public void setChallengeUsername(String meid) {
        // do nothing on the test interface.
    }

    public void setXMdnHeaderName(String headerName) {
        // do nothing on the test interface.
    }
}
