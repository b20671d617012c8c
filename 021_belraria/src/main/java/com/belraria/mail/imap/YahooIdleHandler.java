/*
 * Watches a Yahoo account for new mail over a UDP push channel while the IMAP connection is
 * closed. When push reports mail or wakeup() is called, it reconnects and re-selects the mail
 * folder. idle() runs a loop driven by the shared state field: each pass builds a binary request
 * with getUdpRequestBytes and sends it through sendRequest. sendRequest or fetchCookies then
 * chooses the next state from the outcome. Handshake replies are answered by sleeping on
 * IDLE_LOCK, which wakeup() can cut short from another thread. BytesUtil converts between hex
 * strings, integers and little-endian bytes, and UDPReponseParser reads a reply and checks it
 * against the provisioned device id and the account's nounce.
 */
package com.belraria.mail.imap;

import com.belraria.mail.ConnectionState;
import com.belraria.mail.exceptions.ShutdownPreventerException;
import com.belraria.mail.exceptions.SyncFailedException;
import com.belraria.mail.exceptions.SyncLoginException;
import com.belraria.mail.exceptions.SyncRetryLimitExceededException;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.pimsync.auth.YahooAuthenticationProfile;
import com.belraria.pimsync.auth.YahooAuthenticationService;
import com.belraria.pimsync.auth.YahooCookies;
import com.belraria.pimsync.auth.YahooLoginException;
import com.belraria.pimsync.net.UDPClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.text.ParseException;

import org.json.JSONException;

/**
 * Yahoo's IDLE protocol:
 *  1. close the imap connection and start with the "device state" packet
 *  2. generate the request packet with the type, deviceId, nounce, sequence and cookies (for authenticate packet)
 *  3. send the request; for a handshake, receive the response, parse it, and verify the deviceId and nounce
 *  4. handle the response and change the next step which could be authentication, fetching cookies or handshake
 *  5. while the response is a handshake response, sleep and send the handshake again
 *  6. on a new mail notification, update the mail account's notification sequence, reconnect and select the folder
 *
 */
public class YahooIdleHandler {
    private final static ServiceLogger logger = ImapConfig.logger;

    /**
     * Packet type byte values: the first four are read from replies by sendRequest, and the last
     * three are written as the first byte of requests built by getUdpRequestBytes.
     */
    private final static int PACKET_TYPE_NOTIFICATION        = 0x20;
    private final static int PACKET_TYPE_NEG_ACK             = 0x21;
    private final static int PACKET_TYPE_HANDSHAKE_RESPONSE  = 0x23;
    private final static int PACKET_TYPE_NOT_AUTH            = 0x24;
    private final static int PACKET_TYPE_HANDSHAKE_REQUEST   = 0x30;
    private final static int PACKET_TYPE_DEVICE_STATE        = 0x31;
    private final static int PACKET_TYPE_AUTH                = 0x32;

    /**
     * The step the idle loop takes next; NOTIFICATION ends the loop, and each other value maps to
     * one action in idle().
     */
    private enum IdleState {
        AUTHENTICATE,
        DEVICE_STATE,
        NOTIFICATION,
        FETCH_COOKIES,
        HANDSHAKE
    }

    private static int      DEFAULT_SEND_TIMEOUT        = 10000;
    private static int      DEFAULT_WAIT_TIMEOUT        = 5000;
    /**
     * Added to the current time in sleep(): 3 * 60 * 1000 * 10 = 1,800,000 ms, so the scheduled
     * wakeup lands 30 minutes ahead.
     */
    private static int      SCHEDULE_WAKEUP_TIME        = (3 * 60 * 1000 * 10);

    /**
     * Longest single wait on IDLE_LOCK in sleep(), 180,000 ms, so a handshake is resent about
     * every 3 minutes unless wakeup() comes first.
     */
    private final static long  PING_INTERVAL           = 3 * 60 * 1000;
    /**
     * idle() throws once retry exceeds this, so the sixth counted failure or authentication
     * attempt ends idling.
     */
    private final static int   RETRY_LIMIT             = 5;

    /**
     * Monitor shared by sleep() and wakeup(); checking and setting idle_interrupted while holding
     * it keeps a wakeup from slipping between the check and the wait.
     */
    private final Object     IDLE_LOCK = new Object();

    private ImapSessionEnvironment sessionEnv;
    private YahooAuthenticationService authService;
    private YahooCookies            cookies;
    /**
     * Shared by idle(), sendRequest() and fetchCookies(); it survives between idle() calls, so
     * after a notification the next idle() starts straight at the handshake.
     */
    private IdleState           	state;
    private YahooAccount            emailAccnt;
    /**
     * Set by wakeup() from another thread and cleared at the start of each idle() call, so a
     * wakeup made before idle() starts is discarded.
     */
    private boolean                 idle_interrupted = false;
    /**
     * Counts authentication packets sent plus I/O and parse failures within one idle() call.
     */
    private int                     retry;

    /**
     * Requires the session to be an ImapSyncStateMachine whose account is a YahooAccount, or the
     * casts throw ClassCastException; the first idle() begins by announcing device state.
     */
    public YahooIdleHandler(ImapSessionEnvironment env) {
        sessionEnv  = env;
        authService = YahooAuthenticationService.getService();

        ImapSyncStateMachine stateMachine = (ImapSyncStateMachine) sessionEnv.getSession();
        emailAccnt  =  (YahooAccount) stateMachine.acct;
        state       =  IdleState.DEVICE_STATE;
    }

    /**
     * Blocks until a notification arrives, wakeup() is called or the retry limit throws. It
     * returns without reconnecting only when interrupted while the session is stopping; otherwise
     * it reconnects, re-selects the mail folder and reports the folder count, even after an
     * interruption with no notification.
     */
    public void idle() throws SyncFailedException, IOException, ShutdownPreventerException {

        idle_interrupted = false;
        retry            = 0;

        ImapSyncStateMachine session = (ImapSyncStateMachine) sessionEnv.getSession();
        session.setFolderStatus(5, "Watching...", true);
        // The IMAP connection stays dropped for the whole wait; power activity ends here and
        // starts again after the reconnect below.
        session.disconnect();
        logger.warning("disconnected so that we can idle");
        session.powerActivityEnd();

        while (true) {
            // Checked before the retry limit, so a notification or wakeup ends the loop even when
            // retry is already over the limit.
            if (idle_interrupted || state == IdleState.NOTIFICATION)
                break;

            if (retry > RETRY_LIMIT) {
                throw new SyncRetryLimitExceededException("Failed to get Yahoo PUSH after " + retry + " retries");
            }
            try {
                byte[] request = null;
                switch(state) {
                    case AUTHENTICATE:
                        request = getUdpRequestBytes(PACKET_TYPE_AUTH);
                        logger.fine("Sending authentication packet...");
                        sendRequest(request, false); // no reponse
                        // Counts each authentication attempt, so a server that keeps answering
                        // with negative acknowledgements drives idle() into the retry limit.
                        retry++;
                        break;

                    case FETCH_COOKIES:
                        logger.fine("Fetching the latest cookies...");
                        // fetchCookies moves the state to AUTHENTICATE once new cookies arrive.
                        fetchCookies();
                        break;

                    case DEVICE_STATE:
                        request = getUdpRequestBytes(PACKET_TYPE_DEVICE_STATE);
                        logger.fine("Sending device state packet...");
                        // Device state gets no reply either; sendRequest then switches to
                        // HANDSHAKE.
                        sendRequest(request, false);
                        break;

                    case HANDSHAKE:
                        request = getUdpRequestBytes(PACKET_TYPE_HANDSHAKE_REQUEST);
                        logger.finest("Sending handshake packet...");
                        sendRequest(request, true);
                        // Sleeps only when the reply left the state at HANDSHAKE, that is a
                        // handshake response or an unrecognised packet type. A notification exits
                        // the loop, and a negative acknowledgement or not-authenticated reply goes
                        // straight to recovery on the next pass.
                        if (state == IdleState.HANDSHAKE)
                            sleep();
                        break;

                    case NOTIFICATION:
                    default:
                        break;
                }

            } catch(IOException e) {
                // An I/O failure retries at once, without sleeping, in the same state.
                logger.finest("IOException during idling:" + e);
                retry++;
            } catch(ParseException e) {
                 // A bad reply, including a device id or nounce mismatch, waits a full ping
                 // interval and then retries in the same state.
                 logger.finest("Parse error in UDP response: " + e);
                 sleep();  // sleep 3 minutes and retry
                 retry++;
            }
        }

        // An interrupted idle still reconnects and checks the folder unless the session is
        // stopping.
        if (idle_interrupted) {
            logger.finest("Idling being interrupted.");
            if (session.stop) {
                return;
            }
        }

        try {
            session.reconnect(); // synchronously restart our session
            session.setFolderStatus(4, "Syncing...", false);
        } catch (ActiveRecordException e) {
            throw new SyncFailedException("could not reconnect to server", e);
        } catch (JSONException e) {
            throw new SyncFailedException("could not reconnect to server", e);
        }

        if (state == IdleState.NOTIFICATION) {
            logger.info("Received new email notification");
            // Resetting here makes the next idle() call on this handler skip device state and go
            // straight to a handshake.
            state = IdleState.HANDSHAKE;
        }

        session.powerActivityStart();

        // search the mail folder for new messages
        ImapFolder mailFolder = session.mailFolder;
        // SELECTs the mail folder through the reconnected IMAP client; the handler waits for the
        // reply, and its folder count is passed to onNewMessages.
        String cmdString = "select "+ImapProtocolClient.encodeFolderName(mailFolder.getFolderName());
        ImapExamineCommandHandler newStatus = new ImapExamineCommandHandler(session,
                                                                            sessionEnv.getImapProtocolClient(),
                                                                            cmdString, mailFolder);
        newStatus.waitForResponse(); // synchronously check for msgs
        session.onNewMessages(newStatus.getFolderCount());

    }

    /**
     * Ends the idle loop early from another thread: a thread blocked in sleep() wakes at once, and
     * a thread mid-send sees the flag at the top of its next pass.
     */
    public void wakeup() {
        synchronized(IDLE_LOCK) {
            idle_interrupted = true;
            IDLE_LOCK.notifyAll();
        }
    }

    /**
     * Asks the state machine for a wakeup 30 minutes ahead, then waits up to PING_INTERVAL on
     * IDLE_LOCK. The early return on an existing interruption happens under the lock, so a
     * notifyAll sent before the wait is not missed; a thread interrupt simply ends the wait.
     */
    private void sleep() {
    	ImapSyncStateMachine stateMachine = (ImapSyncStateMachine) sessionEnv.getSession();
        stateMachine.scheduleIdleWakeup(SCHEDULE_WAKEUP_TIME + System.currentTimeMillis());

        synchronized (IDLE_LOCK) {
            try {
                if (idle_interrupted)
                    return;
                IDLE_LOCK.wait(PING_INTERVAL);
            } catch (InterruptedException ignore) { }
            return;
        }
    }

    /**
     * Request layout: one type byte, the device id decoded from hex, the nounce as 4 little-endian
     * bytes, the notification sequence as 2 little-endian bytes, and for authentication only the
     * cookie string and a zero byte. For example, a 32-digit hex id gives 1 + 16 + 4 + 2 = 23
     * bytes for a handshake; out.write(type) keeps only the low 8 bits of type.
     */
    private byte[] getUdpRequestBytes(int type) throws SyncFailedException{
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String  deviceId = getDeviceId();
        int nounce       = getNounce();
        short  sequence  = getSequence();

        try {
            out.write(type);
            out.write(BytesUtil.getBinaryStringInBytes(deviceId));
            out.write(BytesUtil.getLittleEndianBytes(nounce));
            out.write(BytesUtil.getLittleEndianBytes(sequence));

            if (type == PACKET_TYPE_AUTH) {
                out.write(getCookiesInBytes());
                out.write(0); // separate byte to indicate end of cookies string
            }
        } catch (IOException e) {
            // Only the byte-array writes declare IOException; it is rewrapped as
            // SyncFailedException.
            throw new SyncFailedException(e);
        }

        return out.toByteArray();
    }

    /**
     * Reads the result stored in the environment under "ProvisionedResult", so provisioning must
     * have run before any request is built.
     */
    private String getDeviceId() {
        YahooProvisioningHandler.ProvisionResult result = (YahooProvisioningHandler.ProvisionResult) sessionEnv.getObject("ProvisionedResult");
        return result.udpdevid;
    }

    /**
     * Reuses the nounce stored on the account, where -1 means none yet; the reply parser calls
     * this too, so replies are checked against the stored value.
     */
    private int getNounce() {
        int nounce = emailAccnt.getNounce();
        if (nounce == -1)
            nounce = generateNounce();
        return nounce;
    }

    /**
     * Draws a random int, negates a negative draw, and saves the result on the account so later
     * requests and reply checks reuse it. A failed save is only logged, and the value is still
     * returned for this request.
     */
    private int generateNounce() {
        SecureRandom rand = new SecureRandom();
        int randInt = rand.nextInt();
        randInt = (randInt > 0) ? randInt : randInt * -1;

        try {
            emailAccnt.setNounce(randInt); //persist the new nounce
            emailAccnt.save();
        } catch (ActiveRecordException ae) {
            if (logger.isWarningLoggable)
                logger.warning("Unable to persist 'nounce' value in YahooAccount: " + ae);
        }
        return randInt;
    }

    /**
     * The sequence last saved from a notification, echoed back in every request.
     */
    private short getSequence() {
        return emailAccnt.getNotificationSequence();
    }

    /**
     * Loads the cookies from the login's authentication profile on each call rather than from the
     * cookies field, and joins the T and Y cookies as "T;Y;\n" in UTF-8.
     */
    private byte[] getCookiesInBytes() {
        String login = sessionEnv.getConnectionAdapter().getUsername();
        YahooAuthenticationProfile profile = authService.getYahooSecurityProfile(login);

        cookies = profile.getYahooCookies();
        String cookiesStr = cookies.getYahooTCookie() + ";" + cookies.getYahooYCookie() + ";\n";

        byte[] cookiesBytes = null;
        try {
            cookiesBytes = cookiesStr.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            cookiesBytes = cookiesStr.getBytes(); // use default encoding
        }

        return cookiesBytes;
    }

    /**
     * Sends one UDP packet, bound to the session's WAN address when a connection state exists.
     * Without needResponse it only sends and moves to HANDSHAKE. Otherwise it waits for a reply,
     * parses and verifies it, and maps the packet type to the next state, leaving the state as it
     * is for an unknown type. The client is closed on every path.
     */
    private void sendRequest(byte[] request, boolean needResponse) throws IOException, ParseException, SyncFailedException {
        YahooProvisioningHandler.ProvisionResult result = (YahooProvisioningHandler.ProvisionResult) sessionEnv.getObject("ProvisionedResult");
        ImapSession session = sessionEnv.getSession();
        ConnectionState connectionState = session.getConnectionState();
        String bindAddr = (connectionState == null) ? null : connectionState.getWanIpAddress();

        UDPClient client = new UDPClient(result.host, result.port, request, bindAddr);
        try {
            client.sendRequest(DEFAULT_SEND_TIMEOUT);
            if (!needResponse) {
                state = IdleState.HANDSHAKE;
                return;
            }
            client.waitForResponse(DEFAULT_WAIT_TIMEOUT);
            byte[] response = client.getResponse();

            UDPReponseParser parser = new UDPReponseParser(response);
            parser.parse(); // throws ParseException when the deviceId or nounce is not matched

            byte packetType = parser.getPackectType();
            if (packetType == PACKET_TYPE_NOTIFICATION) {
                state     = IdleState.NOTIFICATION;
                short seq = parser.getSequence();
                // Saving the notification's sequence makes later requests carry it.
                persistNotificationSequence(seq);
            }
            else if (packetType == PACKET_TYPE_NEG_ACK) {
                state = IdleState.AUTHENTICATE;
            }
            else if (packetType == PACKET_TYPE_NOT_AUTH) {
                state = IdleState.FETCH_COOKIES;
            }
            else if (packetType == PACKET_TYPE_HANDSHAKE_RESPONSE) {
                state = IdleState.HANDSHAKE;
            }

        } finally {
            if (client != null)
                client.close();
        }
    }

    /**
     * Forces a fresh cookie request for the account's login; a YahooLoginException is rethrown as
     * SyncLoginException, and the state then stays FETCH_COOKIES.
     */
    private void fetchCookies() throws SyncFailedException, IOException, ShutdownPreventerException{
        String login = sessionEnv.getConnectionAdapter().getUsername();
        try {
            cookies = authService.forceYahooCookiesRequest(login);
        } catch(YahooLoginException e) {
            throw new SyncLoginException(e);
        }
        state = IdleState.AUTHENTICATE;
    }

    /**
     * A failed save is only logged; the switch to NOTIFICATION already made in sendRequest still
     * stands.
     */
    private void persistNotificationSequence(short seq) {
        try {
            emailAccnt.setNotificationSequence(seq); //persist the new sequence
            emailAccnt.save();
        } catch (ActiveRecordException ae) {
            if (logger.isWarningLoggable)
                logger.warning("Unable to persist 'notificationSequence' value in YahooAccount: " + ae);
        }
    }

    static class BytesUtil {

        /**
         * Decodes pairs of hex digits, so "0a1B" becomes {0x0A, 0x1B}; an odd final digit is
         * dropped, and a non-hex pair throws NumberFormatException.
         */
        static byte[] getBinaryStringInBytes(String data) {
            int len = data.length() / 2;
            byte[] bytes = new byte[len];

            for (int ndx=0; ndx < len; ndx++) {
                String str = data.substring(ndx * 2, (ndx * 2) + 2);
                int i = Integer.parseInt(str, 16);
                bytes[ndx] = (byte) (i & 0xFF);
            }
            return bytes;
        }

        /**
         * Least significant byte first, so 0x01020304 becomes 04 03 02 01.
         */
        static byte[] getLittleEndianBytes(int data) {
            byte[] bytes = new byte[4];
            bytes[0] = intByte0(data);
            bytes[1] = intByte1(data);
            bytes[2] = intByte2(data);
            bytes[3] = intByte3(data);

            return bytes;
        }

        /**
         * Least significant byte first, so 0x0102 becomes 02 01.
         */
        static byte[] getLittleEndianBytes(short data) {
            byte[] bytes = new byte[2];
            bytes[0] = shortByte0(data);
            bytes[1] = shortByte1(data);

            return bytes;
        }

        /**
         * Each cast keeps only the low 8 bits of the shifted value.
         */
        static byte  intByte0(int x)      { return (byte)((x) >> 0); }
        static byte  intByte1(int x)      { return (byte)((x) >> 8);  }
        static byte  intByte2(int x)      { return (byte)((x) >> 16); }
        static byte  intByte3(int x)      { return (byte)((x) >> 24); }

        static byte  shortByte0(short x)  { return (byte)((x) >> 0); }
        static byte  shortByte1(short x)  { return (byte)((x) >> 8); }

        /**
         * Reads len bytes and renders each one as two lowercase hex digits; at end of stream
         * read() returns -1, which formats as ffffffff.
         */
        static String makeBinaryString(ByteArrayInputStream bis, int len) {
        	StringBuilder buf = new StringBuilder();

            for (int ndx=0; ndx < len; ndx++) {
                String hexStr = String.format("%02x", bis.read());
                buf.append(hexStr);
            }
            return buf.toString();
        }

        static char  makeChar(byte high, byte low) {
            return (char)(((high)<<8) | ((low)&0xff));
        }

        /**
         * With high 0x01 and low (byte)0xFF the result is 0x01FF = 511; masking low keeps its sign
         * extension out of the upper byte.
         */
        static short makeShort(byte high, byte low) {
            return (short)(((high)<<8) | ((low)&0xff));
        }

        /**
         * Each byte is masked before shifting so a negative byte cannot set higher bits; byte3
         * becomes the most significant byte.
         */
        static int   makeInt(byte byte3, byte byte2, byte byte1, byte byte0) {
            return ( ( (byte3) & 0xff) << 24) |
                   ( ( (byte2) & 0xff) << 16) |
                   ( ( (byte1) & 0xff) <<  8) |
                   ( ( (byte0) & 0xff) <<  0);
        }
    }

    /**
     * An inner class so it can call the handler's getDeviceId() and getNounce(). A reply holds a
     * type byte, a 16-byte device id, a 4-byte little-endian nounce and, for notifications only, a
     * 2-byte little-endian sequence.
     */
    class UDPReponseParser {

        static final int MIN_LENGTH = 21; // packet type, device id(16 bytes), nounce( four bytes)

        byte packetType;       // required
        short sequence;        // optional, only required when packetType is NOTIFICATION_PACKET
        ByteArrayInputStream bis;

        public UDPReponseParser(byte[] resp) throws SyncFailedException {
            // A null reply is rejected here, before parse() runs.
            if (resp == null)
                throw new SyncFailedException("UDP response is null");
            bis = new ByteArrayInputStream(resp);
        }

        void parse() throws ParseException {
            // Only the fixed 21-byte prefix is length-checked; the notification sequence is read
            // without a further check.
            if (bis.available() < MIN_LENGTH) {
                throw new ParseException("Invalid UDP response length '" + bis.available() + "'", bis.available());
            }

            //packet type
            packetType = (byte) bis.read();
            //device id
            String  deviceId = parseDeviceId();
            //nounce
            int nounce = parseNounce();

            logger.info("YahooIdleHandler: got packetType=" +packetType+", deviceId="+deviceId+", nounce="+nounce);

            //verify deviceId should be matched
            if (deviceId.equals(getDeviceId()) != true) {
                // The reply's id in hex is compared with the provisioned id as exact,
                // case-sensitive strings, and makeBinaryString yields lowercase.
                throw new ParseException("Device id '" + deviceId + "' is not matched, " + getDeviceId(), 2);
            }
            //verify nounce should be matched
            if (nounce != getNounce()) {
                throw new ParseException("Nounce '" + nounce + "' is not matched", 17);
            }
            //parse notification sequence
            if (packetType == PACKET_TYPE_NOTIFICATION) {
                sequence = parseSequence();
            }
        }

        /*** 16 bytes, device id */
        String parseDeviceId() {
            return BytesUtil.makeBinaryString(bis, 16);
        }

        /** 4 bytes, nounce(integer)*/
        int parseNounce() {
            // Bytes arrive least significant first, so they are passed to makeInt in reverse
            // order.
            byte byte0 = (byte) bis.read();
            byte byte1 = (byte) bis.read();
            byte byte2 = (byte) bis.read();
            byte byte3 = (byte) bis.read();

            return BytesUtil.makeInt(byte3, byte2, byte1, byte0);
        }

        /** 2 bytes, sequence(little endian short) */
        short parseSequence() {
            byte low  = (byte) bis.read();
            byte high = (byte) bis.read();

            return BytesUtil.makeShort(high, low);
        }

        /** getter */
        byte getPackectType() {
            return packetType;
        }

        short getSequence() {
            return sequence;
        }
    }
}
