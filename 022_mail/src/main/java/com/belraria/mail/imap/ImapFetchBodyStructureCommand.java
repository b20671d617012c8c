/*
 * Runs a fetch over several messages and turns each untagged FETCH response into a new Email. It
 * pulls in the rest of each multi-line response, parses it against the folder, and adds the parsed
 * message to the folder's entries. It also fixes the UID map entry for that message number and
 * notifies the sync listener. getMessages sends the command if needed, waits for completion, and
 * returns every message collected, logging when the count differs from what the caller expected.
 */
package com.belraria.mail.imap;

import com.belraria.mail.Email;
import com.belraria.mail.MessageParseException;
import com.belraria.mail.exceptions.ShutdownPreventerException;
import com.belraria.mail.exceptions.SyncFailedException;
import com.belraria.mail.transports.SyncListener;
import com.belraria.oasis.activerecord.ActiveRecordException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

public class ImapFetchBodyStructureCommand extends ImapCommandHandler {
    /**
     * Filled by newMessage for each message that parsed successfully, in the order the responses
     * arrived.
     */
    private ArrayList<Email> messages = new ArrayList<Email>();
    /**
     * Compared with the number of parsed messages in getMessages. A difference is only logged.
     */
    private int resultsExpected;
    private ImapFolder mailFolder;
    private SyncListener listener;
    /**
     * Maps message sequence numbers to UIDs. It is updated from each parsed message, and get
     * returns -1 when a number has no entry.
     */
    private UIDMap uidMap;

    // for now, we will just provide a string to do the command
    public ImapFetchBodyStructureCommand(UIDMap uidMap, ImapProtocolClient a_client,
                                         String cmd, ImapFolder mailFolder, int messagesExpected, SyncListener a_listener)
            throws InterruptedIOException, IOException {
        super(a_client, cmd);
        this.uidMap = uidMap;
        this.mailFolder = mailFolder;
        resultsExpected = messagesExpected;
        listener = a_listener;
    }

    /**
     * A message number that is not a number is logged and left as 0, and the response is still
     * processed.
     */
    boolean handleUntaggedResponse(String line) throws SyncFailedException {
        // * 1 FETCH INTERNALDATE "28-Jan-1999 11:22:00 -0800"
        int idx = line.indexOf(' ', 2);
        if (idx < 0) {
            return false;
        }

        String numstr = line.substring(2, idx);
        int msgno = 0;

        try {
            msgno = Integer.parseInt(numstr);
        } catch (NumberFormatException e) {
            logger.warning("expected message number" + numstr);
        }

        int idx2 = line.indexOf(' ', idx + 1);
        if (idx2 < 0) {
            return false;
        }

        // Checks the five characters after the number for "fetch", case-insensitively. The earlier
        // indexOf check guarantees at least one more space after the number.
        boolean isFetch = line.substring(idx + 1, idx + 6).toLowerCase().startsWith("fetch");
        if (!isFetch) {
            return false;
        }

        // Reads further lines and literals until the response ends with ")". A null result means
        // the response could not be parsed, and the line is not claimed.
        line = fetchMore(line);
        if (line == null) {
            return false;
        }

        oneNewMessage(msgno, line);
        return true;
    }

    private void oneNewMessage(int msgno, String mdata) {
        try {
            if (mdata != null) {
                newMessage(msgno, mdata);

                // Each stored message sets the folder's syncKey to "0" and writes the folder back,
                // naming syncKey as the field to update.
                mailFolder.setSyncKey("0");
                mailFolder.update(new String[]{"syncKey"});
            } else {
                logger.warning(client.getProcessName() + ", no message received???");
            }

        } catch (MessageParseException e) {
            logger.warning(client.getProcessName() + ", message parse failed...");
            e.printStackTrace();
        } catch (ActiveRecordException e) {
            logger.warning(client.getProcessName() + ", message parse failed...");
            e.printStackTrace();
        }
    }

    private void newMessage(int msgno, String mdata)
            throws MessageParseException {
        ImapParser parser = new ImapParser(mdata, mailFolder);
        Email msg = new Email();

        // A message that fails to parse is deleted instead of being added to the folder or
        // reported.
        if (parser.parseMessage(msg, mailFolder)) {
            try {
                messages.add(msg);

                msg.setLastSyncedFlags(msg.getFlags());
                msg.setMessageTextLoaded(false);

                // this adds entry in mailFolder
                mailFolder.folderEntries.push(msg);

                // this adds entry in our uidMap
                if (msgno >= 0) {
                    // A stored UID of -1 is simply filled in. A different non-negative UID is
                    // logged as a mismatch and then replaced with the parsed one.
                    int curUid = uidMap.get(msgno);

                    if (curUid != msg.getUid()) {
                        if (curUid != -1) {
                            logger.warning(client.getProcessName()
                                    + ", UIDMap error: msg " + msgno + " had UID=" + curUid
                                    + " but got " + msg.getUid());
                        }
                        uidMap.set(msgno, msg.getUid());
                    }
                }

                // The listener hears of the message only after it is recorded in the list, the
                // folder and the UID map.
                listener.onNewMail(mailFolder, msg);
            } catch (ActiveRecordException e2) {
                e2.printStackTrace();
            }
        } else {
            try {
                msg.delete();
            } catch (ActiveRecordException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A non-OK completion and a count mismatch are both only logged. The list collected so far is
     * returned either way.
     */
    List<Email> getMessages() throws IOException, ActiveRecordException,
            SyncFailedException, ShutdownPreventerException {
        // 1 means the command completed OK
        if (waitForResponse() != ImapResponseCode.OK) {
            logger.warning(client.getProcessName() + ", fetch bodystructure got "
                    + resultString);
        }

        if (messages.size() != resultsExpected) {
            logger.warning(client.getProcessName() + ", expected " + resultsExpected
                    + " bodystructures, but got " + messages.size());
        }

        return messages;
    }
}
