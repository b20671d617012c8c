package com.belraria.mail.pop;

import com.belraria.oasis.util.ServiceLogger;

import java.io.IOException;

public class TopCommandHandler extends PopCommandHandler {
    private static final ServiceLogger logger = PopConfig.logger;
    /**
     * The wait before reading, used once when the stream is not yet ready.
     */
    private static int TIME_TO_WAIT_FOR_STREAM_READY = 500; // in millis
    private static int LINE_LIMIT = 0;
    private String headerText;

    TopCommandHandler(PopProtocolClient client, int msgNum) {
        super(client);
        // A line limit of 0 asks the server for headers only, with no body lines.
        command = "TOP " + msgNum + " " + LINE_LIMIT;
    }

    /**
     * Helper function to execute a POP TOP command. This function sends the TOP
     * command to the server, retrieves the result code, and verifies it
     * whether the POP command succeeded or failed.
     */
    @Override
    void execute() throws IOException {
        super.execute();

        if (logger.isFinerLoggable) {
            logger.finer(result);
        }

        if (logger.isFinestLoggable) {
            logger.finest("----------------------");
            logger.finest(result);
        }
    }

    void retrieveMessage() throws IOException {
        StringBuilder buf = new StringBuilder();

        // If there is still no data after one wait, readLine blocks until the reply
        // arrives.
        if (!protocolClient.in.ready()) {
            logger.fine("Input stream is not ready.  Wait for " + TIME_TO_WAIT_FOR_STREAM_READY + " millisecond.");
            // This is a hack, but it doesn't hurt us to continue from here.
            try {
                Thread.sleep(TIME_TO_WAIT_FOR_STREAM_READY);
            }
            catch (InterruptedException e) {
            }
        }
        if (!protocolClient.in.ready()) {
            logger.fine("Input stream is still not ready :o");
        }
        {
            // This reads until the lone "." terminator. If readLine returns null because the
            // stream ended, the equals call throws NullPointerException.
            while (true) {
               String resp = protocolClient.in.readLine();
               if (logger.isFinestLoggable) {
                    logger.finest(resp);
                }

                if (resp.equals(".")) {
                    if (logger.isFinestLoggable) {
                        logger.finest("@@@@end of response");
                    }
                    break;
                }

                buf.append(resp).append("\n");
            }
        }

        headerText = buf.toString();
    }

    public String getHeaderText() {
        return headerText;
    }
}
