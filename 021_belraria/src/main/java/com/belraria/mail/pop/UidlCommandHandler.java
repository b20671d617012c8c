/*
 * Sends the POP UIDL command and reads its multi-line reply, pairing each message number with a
 * unique id. The numbers must already be in the map built from the LIST reply; each matching
 * MessageInfo gets its msgUID set and is indexed by that UID in a second map. Lines with unknown
 * numbers are skipped, and malformed lines are logged and skipped, so the UID map can be smaller
 * than the LIST map. The reply is read only when the server answers OK.
 */
package com.belraria.mail.pop;

import com.belraria.oasis.util.ServiceLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class UidlCommandHandler extends PopCommandHandler {
    private static final ServiceLogger logger = PopConfig.logger;
    private Map<Integer, PopSyncSession.MessageInfo> msgNumMap;
    private Map<String, PopSyncSession.MessageInfo> msgUIDMap;

    UidlCommandHandler(PopProtocolClient client, Map<Integer, PopSyncSession.MessageInfo> msgsInfo) {
        super(client);
        command = "UIDL";
        this.msgNumMap = msgsInfo;
        // Sized to the number of LIST entries, which is the most it can receive.
        msgUIDMap = new HashMap<String, PopSyncSession.MessageInfo>(msgsInfo.size());
    }

    /**
     * Load the unique identifiers for each message. The LIST command
     * doesn't give us a very reliably unique ID for each message.
     */
    @Override
    void execute() throws IOException {
        super.execute();

        if (isOk()) {
            retrieveMessageUIDs();
        }
    }

    void retrieveMessageUIDs() throws IOException {
        while (true) {
            String resp = protocolClient.in.readLine();
            // A null line means the stream ended before the terminating dot, which is reported as
            // an IOException instead of looping on nulls.
            if (resp == null)
                throw new IOException("Connection closed before end of UIDL response");
           
            if (logger.isFinestLoggable) {
                logger.finest("Found UIDL response: " + resp);
            }

            // Check for the end of response
            if (resp.startsWith(".")) {
                // Any line starting with a dot ends the reply, not only a lone ".".
                return;
            }

            String[] components = resp.split(" ");
            try {
                int num = Integer.parseInt(components[0]);
                PopSyncSession.MessageInfo info = msgNumMap.get(num);
                if (info == null) {
                    if (logger.isFinestLoggable) {
                        logger.finest("Invalid UID response '" + resp + "': Message number is not found from LIST command.");
                    }
                    // A number not found in the LIST map leaves no MessageInfo to update, so the
                    // line is ignored.
                    continue;
                }
                info.msgUID = components[1];
                // If two lines give the same UID, the later message replaces the earlier one in
                // this map.
                msgUIDMap.put(info.msgUID, info);
            } catch (IndexOutOfBoundsException e) {
                // A line with no second field is skipped; a non-numeric first field is caught by
                // the next handler.
                logger.warning("Invalid LIST response: '" + resp + "'");
            } catch (NumberFormatException e) {
                logger.warning("Invalid LIST response: '" + resp + "'");
            }
        }
    }

    Map<String, PopSyncSession.MessageInfo> getMessageUIDMap() {
        return msgUIDMap;
    }
}
