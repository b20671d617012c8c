/*
 * Runs the IMAP IDLE command. It sends IDLE, waits for the server's continuation, then blocks on
 * the socket until it is stopped, requests are queued, a deadline passes, the socket is
 * interrupted, or a read times out. Untagged lines that arrive meanwhile go to the client. On
 * leaving the loop it sends DONE and waits for the tagged completion of IDLE. The state machine
 * supplies the stop flag and the request check, and it receives the wakeup time, the read start
 * time, and the powerActivityEnd and powerActivityStart calls around the wait.
 */
package com.belraria.mail.imap;

import com.belraria.mail.exceptions.ShutdownPreventerException;
import com.belraria.mail.exceptions.SyncFailedException;
import com.belraria.pimsync.net.HTTPSocket;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.SocketTimeoutException;

/**
 * is a state machine for verifying and collecting information for ImapProtocolClient
 */
public class ImapIdleCommandHandler extends ImapCommandHandler {
    ImapSyncStateMachine stateMachine;

    public ImapIdleCommandHandler(ImapSyncStateMachine stateMachine,
                                  ImapProtocolClient a_client)
            throws InterruptedIOException, IOException {
        super(a_client);

        this.stateMachine = stateMachine;
    }

    /**
     * If the server answers IDLE with a response instead of a continuation, this returns at once
     * without sending DONE.
     */
    protected void execute() throws IOException, SyncFailedException, ShutdownPreventerException {
        ImapInputStream in = client.in;
        OutputStreamWriter out = client.out;
        HTTPSocket sock = client.sock;

        sendCommand("IDLE");
        if (client.waitForContinuation() == null) {
            logger.warning(client.getProcessName() + ", IDLE: got response instead of continuation");
            return;
        }

        // The loop's own deadline is 28 minutes after start. The state machine's wakeup is
        // scheduled one minute later, at 29 minutes.
        short MAX_IDLE_MINUTES = 28;
        short WAKEUP_IDLE_MINUTES = 29;
        final int MAX_IDLE_MILLIS = MAX_IDLE_MINUTES * 60 * 1000;
        final int WAKEUP_IDLE_MILLIS = WAKEUP_IDLE_MINUTES * 60 * 1000;

        long target_idle = System.currentTimeMillis() + MAX_IDLE_MILLIS;
        long target_wakeup = System.currentTimeMillis() + WAKEUP_IDLE_MILLIS;

        stateMachine.scheduleIdleWakeup(target_wakeup);

        stateMachine.powerActivityEnd();
        try {
            while (true) {
                long wait_time = target_idle - System.currentTimeMillis();
                if (stateMachine.stop) {
                    logger.info(client.getProcessName() + ", IDLE: stopped");
                    break;
                } else if (stateMachine.hasRequests()) {
                    logger.info(client.getProcessName() + ", IDLE: has requests");
                    break;
                } else if (wait_time > MAX_IDLE_MILLIS) {
                    logger.info(client.getProcessName() + ", IDLE: clock rollover?");
                    break;
                } else if (wait_time < 0) {
                    logger.info(client.getProcessName() + ", IDLE: wait time elapsed");
                    break;
                }

                stateMachine.idleReadStart = System.currentTimeMillis();

                boolean ready = sock.waitForReadOrInterrupt(wait_time);

                if (sock.isInterrupted()) {
                    logger.info(client.getProcessName() + ", IDLE: sock.isInterrupted=true");
                    break;
                } else if (!ready) {
                    logger.info(client.getProcessName() + ", IDLE: timed out");
                    break;
                }

                String line = in.readLine();

                if (logger.isInfoLoggable) {
                    logger.info(client.getProcessName() + ", IDLE: Got line: " + line);
                }

                // Continuation lines are skipped. Untagged lines go to the client, and the loop
                // keeps going whether or not the client claimed them.
                if (line.startsWith("+ ")) {
                    continue;
                } else if (client.handleUntagged(line)) {
                    if (logger.isFineLoggable) {
                        logger.fine(client.getProcessName() + ", IDLE: server has something for us to do");
                    }
                    continue;
                }
            }
        } catch (SocketTimeoutException e) {
            if (logger.isFinerLoggable) {
                logger.finer(client.getProcessName() + ", IDLE: break socket timeout");
            }

            while (in.available() != 0) {
                String line = in.readLine();

                if (logger.isFinerLoggable) {
                    logger.finer(client.getProcessName() + ", IDLE: Got line 2: " + line);
                }

                client.handleUntagged(line);
            }
        }
        // Reached after both a normal exit and a caught timeout, so the power-activity calls stay
        // paired around the wait.
        stateMachine.powerActivityStart();

        if (logger.isFineLoggable) {
            logger.fine(client.getProcessName() + ", IDLE: Sending DONE");
        }
        // The socket timeout is reset to the normal response timeout before DONE is written.
        sock.setSoTimeout(ImapProtocolClient.RESPONSE_TIMEOUT);
        out.write("DONE\r\n");
        out.flush();

        // pending is already true from sendCommand, so this waits for the tagged completion of
        // IDLE without sending it again.
        waitForResponse();

        if (logger.isFineLoggable) {
            logger.fine(client.getProcessName() + ", IDLE: completed");
        }
    }

}
