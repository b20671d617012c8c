/*
 * Base handler for one IMAP command. It holds the command text and the tag it was sent under,
 * registers itself in the client's pending list, and after the client has processed responses it
 * reports the stored result code. A handler is either built with its command and later started by
 * execute or waitForResponse, or built without one and given it through setCommand, which sends at
 * once. Subclasses override handleUntaggedResponse to claim data lines. They use fetchLiterals and
 * fetchMore to pull the rest of a multi-line response, including {n} literals, straight from the
 * client's input stream.
 */
package com.belraria.mail.imap;

import com.belraria.mail.exceptions.ShutdownPreventerException;
import com.belraria.mail.exceptions.SyncFailedException;
import com.belraria.oasis.util.ServiceLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * is a state machine for verifying and collecting information for ImapProtocolClient
 */
public class ImapCommandHandler {
    protected static ServiceLogger logger = ImapConfig.logger;
    protected ImapProtocolClient client;
    protected String command;
    protected String tagValue;
    /**
     * True once the command has been sent and registered. waitForResponse checks it so a command
     * is not sent twice.
     */
    boolean pending = false;
    /**
     * Result code that waitForResponse returns and compares with ImapResponseCode.OK. Nothing in
     * this class assigns it.
     */
    int result;
    String resultString = null;

    /**
     * Only stores the command. Nothing is sent until execute, sendCommand or waitForResponse runs.
     */
    ImapCommandHandler(ImapProtocolClient a_client, String cmd)
            throws InterruptedIOException, IOException {
        client = a_client;
        command = cmd;
    }

    ImapCommandHandler(ImapProtocolClient a_client) {
        client = a_client;
        command = null;
    }

    // set the command and send it to the server

    void setCommand(String cmd)
            throws SyncFailedException, InterruptedIOException, IOException {
        // A handler carries exactly one command, so a second setCommand is rejected before
        // anything is sent.
        if (this.command != null) {
            throw new SyncFailedException("Internal error, command has already been set");
        }

        this.command = cmd;
        sendCommand(cmd);
    }

    /**
     * The client returns the sequence number it used. The handler is added to
     * client.pendingCommands only after the send, together with its tag, so the handler and tag
     * match the command on the wire.
     */
    void sendCommand(String cmd) throws InterruptedIOException, IOException {

        this.command = cmd;

        int seq = client.sendCommand(command);

        // the tag is stored with its trailing space: "~~A" + seq + " "
        tagValue = "~~A" + seq + " ";
        client.pendingCommands.add(this);
        pending = true;
    }

    protected void execute() throws InterruptedIOException, IOException, SyncFailedException, ShutdownPreventerException {
        if (this.command == null) {
            throw new SyncFailedException("Internal error, command was never set");
        }

        sendCommand(command);
    }

    /**
     * The default handler claims no untagged lines. Subclasses return true for lines they consume.
     */
    boolean handleUntaggedResponse(String line) throws SyncFailedException, IOException, ShutdownPreventerException {
        return false;
    }

    int waitForResponse() throws IOException, SyncFailedException, ShutdownPreventerException {
        return waitForResponse(ImapProtocolClient.RESPONSE_TIMEOUT);
    }

    /**
     * Sends the command first if it is not yet pending, then blocks in the client for up to
     * timeout. A non-OK result is only logged; callers get the code and decide what to do.
     */
    protected int waitForResponse(int timeout) throws IOException, SyncFailedException, ShutdownPreventerException {
        if (!pending) {
            execute();
        }

        client.waitForResponses(timeout);

        // 1 means the command completed OK
        if (result != ImapResponseCode.OK) {
            // For commands starting with "login", the command text is left out of the warning, so
            // its arguments do not reach the log.
            if (command.startsWith("login")) {
                logger.warning(client.getProcessName() + ", error in response to login ");
            } else {
                logger.warning(client.getProcessName() + ", error in response to: " + command);
            }
        }

        return result;
    }

    String getResultString() {
        return resultString;
    }

    // read a literal of the given length from the server, chunk by chunk
    private String readLiteral(int len) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Buffers at most 16384 bytes per read. For len 40000 it reads 16384, 16384, then 7232.
        // For len 0 the loop is skipped and an empty string comes back. The bytes are decoded with
        // the platform default charset.
        byte[] chunk = new byte[Math.min(len, 16384)];
        int remaining = len;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            client.in.readFully(chunk, 0, n);
            data.write(chunk, 0, n);
            remaining -= n;
        }
        return new String(data.toByteArray());
    }

    //
    // This message is starting with something similar to: "12345 fetch (uid 12345 internaldate ..."
    // but it is being interrupted by literal data!
    //
    // ie: "12345 fetch (uid 12345 ... BODY[HEADER] {108}"
    //
    protected String fetchLiterals(String line) throws SyncFailedException {
        int brace_idx;

        while (true) {
            // The line must not be empty, because charAt(length-1) is taken before any other
            // check.
            int brace_end = line.length() - 1;

            if (line.charAt(brace_end) != '}') {
                break;
            }

            // The count is read from the last "{" before the closing brace. For example, "...
            // BODY[HEADER] {108}" gives 108.
            brace_idx = line.lastIndexOf("{", brace_end);
            if (brace_idx < 0) {
                break;
            }

            int len;
            try {
                len = Integer.parseInt(line.substring(brace_idx + 1, brace_end));
            } catch (NumberFormatException e) {
                logger.warning(client.getProcessName() + ", problem parsing message response");
                // A count that is not a number, or is negative, makes the whole method return
                // null, and the caller must treat that as a failed parse.
                return null;
            }
            if (len < 0) {
                logger.warning(client.getProcessName() + ", problem parsing message response");
                return null;
            }

            // read the data, and insert it into the line
            try {
                // The literal is joined after a CRLF, then the next server line is appended
                // directly. The loop repeats while the joined line again ends with "}", so several
                // literals in one response are all pulled in.
                line += "\r\n" + readLiteral(len);

                int idx = line.length();
                String more = client.in.readLine();
                if (more == null) {
                    throw new SyncFailedException("Got end of input from server");
                }
                line += more;
                brace_idx = line.indexOf('{', idx);
            } catch (IOException e) {
                throw new SyncFailedException("expected literal data");
            }
        }

        return line;
    }

    // handle more lines of data in a fetch
    // handles cases where lines end with '}', ')', or anything else
    protected String fetchMore(String line) throws SyncFailedException {
        int brace_idx;

        while (true) {
            int brace_end = line.length() - 1;

            char endChar = line.charAt(brace_end);
            if (endChar == '}') {
                brace_idx = line.lastIndexOf("{", brace_end);
                if (brace_idx < 0) {
                    break;
                }

                int len;
                try {
                    len = Integer.parseInt(line.substring(brace_idx + 1, brace_end));
                } catch (NumberFormatException e) {
                    logger.warning(client.getProcessName() + ", problem parsing message response");
                    return null;
                }
                if (len < 0) {
                    logger.warning(client.getProcessName() + ", problem parsing message response");
                    return null;
                }

                // read the data, and insert it into the line
                try {
                    line += "\r\n" + readLiteral(len);

                    int idx = line.length();
                    String more = client.in.readLine();
                    if (more == null) {
                        throw new SyncFailedException("Got end of input from server");
                    }
                    line += more;
                    brace_idx = line.indexOf('{', idx);
                } catch (IOException e) {
                    throw new SyncFailedException("expected literal data");
                }
            } else if (endChar != ')') {
                try {
                    String more = client.in.readLine();
                    if (more == null) {
                        throw new SyncFailedException("Got end of input from server");
                    }
                    // Continuation lines are joined with CRLF so the parser sees the response's
                    // original line breaks.
                    line += "\r\n" + more;
                } catch (IOException e) {
                    throw new SyncFailedException("expected literal data");
                }
            } else {
                break;
            }
        }

        return line;
    }
}
