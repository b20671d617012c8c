package com.belraria.mail.pop;

import com.belraria.oasis.util.ServiceLogger;

import java.io.IOException;

public class RetrCommandHandler extends PopCommandHandler {
    private static final ServiceLogger logger = PopConfig.logger;
    private PopSyncSession.MessageInfo msgInfo;

    RetrCommandHandler(PopProtocolClient clnt, PopSyncSession.MessageInfo info) {
        super(clnt);
        msgInfo = info;
        command = "RETR " + msgInfo.msgNum;
    }

    /**
     * Determine the total message size including all headers.
     * @return The total message size, in bytes
     */
    int getMessageSize() throws IOException {
        //
        // Use the size given in the RETR response if there is one; otherwise
        // fall back to the size of the message from the LIST command.
        //
        int size = msgInfo.msgSize;
        // The RETR response is expected in the form "+OK <size> ...". Token 1 replaces the LIST
        // size only when it parses as an int.
        String[] components = result.split(" ");
        try {
            if (components.length > 1) {
                size = Integer.parseInt(components[1]);
            }
        } catch (Exception e) {
            if (logger.isFineLoggable) {
                logger.fine("Unable to find message size from response: " + result);
            }
        }
        return size;
    }
}
