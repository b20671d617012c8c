/*
 * Declares what an MMS transport must offer. It can be set up and configured with an interface IP,
 * carrier network and MMS preferences, challenge credentials, a header name and a debugging
 * switch. It decodes raw PDU bytes into a RichMessage, fetches and sends messages, and sends
 * notify-response and acknowledge indications. MmsTransportTestImpl is one implementation and
 * returns scripted results.
 */
package com.belraria.messaging.mms;

import com.belraria.data.carriernetworksettings.ActiveCarrierNetworkPrefs;
import com.belraria.messaging.data.RichMessage;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;

import java.io.IOException;

import net.sourceforge.jwap.wsp.header.HeaderParseException;

public interface MmsTransportInterface {

    public boolean transportSetup();

    public void setMmsInterfaceIp(String localIp);

    public void init();

    public void initConnectionSettings(ActiveCarrierNetworkPrefs carrierNetworkRecord,
		MmsPrefs mmsPrefs);

    /**
     * Turns raw bytes into a RichMessage; a header parse failure or a record failure is declared
     * as a checked exception rather than signalled by the return value.
     */
    public RichMessage decodeMessage(byte[] decodeMe)
    throws HeaderParseException, ActiveRecordException;

    /**
     * Fetch and send take a Batch beside the message and may also raise MmsTransportException,
     * which carries a status and a code.
     */
    public RichMessage fetchMmsMesage(RichMessage richMessage, Batch batch)
    throws HeaderParseException, IOException, ActiveRecordException, MmsTransportException;

    /**
     * The two indication calls return nothing, so only an exception tells the caller that one
     * failed.
     */
    public void sendNotifyResponseInd(RichMessage message)
    throws HeaderParseException, IOException;

    public void sendAcknowledgeInd(RichMessage message)
    throws HeaderParseException, IOException;

    public RichMessage sendMmsMessage(RichMessage richMessage, Batch batch)
    throws HeaderParseException, IOException, ActiveRecordException, MmsTransportException;

    public void setDebuggingMode(boolean state);

    public void setChallengeUsername(String usernameOctet);

    public void setChallengePassword(String passwordOctet);

    public void setXMdnHeaderName(String msisdn);

}
