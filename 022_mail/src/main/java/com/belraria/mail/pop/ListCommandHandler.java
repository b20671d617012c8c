/*
 * Sends the POP3 LIST command and, on a positive reply, reads the multi-line listing into
 * MessageInfo records holding each message number and size. Lines that fail to parse are logged
 * and skipped, and a stream that closes before the end raises IOException. Only the last 3000
 * parsed entries are kept, and getMessagesInfo indexes them by message number.
 */
package com.belraria.mail.pop;

import com.belraria.mail.pop.PopSyncSession.MessageInfo;
import com.belraria.oasis.util.ServiceLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ListCommandHandler extends PopCommandHandler {
    private static final ServiceLogger logger = PopConfig.logger;
    private static final int MAX_MESSAGE_COUNT = 3000;
    private ArrayList<MessageInfo> messages;

    ListCommandHandler(PopProtocolClient client) {
        super(client);
        this.command = "LIST";
        this.messages = new ArrayList<MessageInfo>();
    }

    @Override
    void execute() throws IOException {
        super.execute();
        // The listing lines are read only after a positive status reply.
        if (isOk()) {
            retrieveMessageList();
        }
    }
    
    void retrieveMessageList() throws IOException {
        String resp;
        String[] components;
        while (true) {
            resp = protocolClient.in.readLine();
            if (resp == null)
                throw new IOException("Connection closed before end of LIST response");
            if (logger.isFinestLoggable)
                logger.finest("Found LIST response: "  + resp);

            // Any line beginning with "." is treated as the end of the listing.
            if (resp.startsWith(".")) {
                if (logger.isFinerLoggable)
                    logger.finer("Find " + getMessageCount() + " in INBOX with total size " + getFolderSize() + " octets");
                return;
            }

            // A line such as "2 120" gives msgNum 2 and msgSize 120; extra fields are ignored, and
            // a missing field or non-numeric value ends in one of the warning catches below.
            components = resp.split(" ");
            try {
                PopSyncSession session =    (PopSyncSession) protocolClient.getPopSession();
                MessageInfo info =          session.new MessageInfo();
                info.msgNum = Integer.parseInt(components[0]);
                info.msgSize = Integer.parseInt(components[1]);
                
                messages.add(info);
                // keep only the most recent entries
                if (messages.size() > MAX_MESSAGE_COUNT) {
                    messages.remove(0);
                }
            } catch (IndexOutOfBoundsException e) {
        	logger.warning("Invalid LIST response: '" + resp + "'");
            } catch (NumberFormatException e) {
        	logger.warning("Invalid LIST response: '" + resp + "'");
            }
        }
    }
    
    private int getMessageCount() {
        return messages.size();
    }

    private int getFolderSize() {
        // Sums only the retained entries, so after trimming it can be less than the mailbox total.
        int sum = 0;
        for (MessageInfo info : messages) {
            sum += info.msgSize;
        }
        return sum;
    }

    Map<Integer,MessageInfo> getMessagesInfo() {
        // If two entries share a msgNum, the later one wins.
        Map<Integer, MessageInfo> map = new HashMap<Integer, MessageInfo>(messages.size());
        for (MessageInfo info : messages) {
            map.put(info.msgNum, info);
        }
        return map;
    }
}
