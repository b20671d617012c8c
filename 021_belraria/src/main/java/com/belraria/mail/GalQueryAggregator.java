/*
 * Merges directory-query replies from several accounts into one JSON answer to a single service
 * message. Each reply callback counts itself and, once the count reaches the expected number,
 * sendResults sorts and serializes all matches, or reports an error if none succeeded. A shared
 * timer also runs this task once after the initial timeout and answers early if any match has
 * arrived. Synchronized entry points and the sentResponse flag keep the message from being
 * answered twice.
 */
package com.belraria.mail;

import com.belraria.luna.LSException;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.mail.transports.DirectoryListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GalQueryAggregator extends TimerTask implements DirectoryListener
{
    public static final long INITIAL_RESPONSE_TIMEOUT = 10000L;
    ServiceMessage msg;
    int expectedResponses;
    int receivedResponses;
    int validResponses;
    boolean sentResponse = false;
    MailLogger            logger;

    ArrayList<GalResponse> aggregateResults = new ArrayList<GalResponse>();
    int aggregateTotal = 0;

    /**
     * Static, so one background thread serves the timeouts of every aggregator.
     */
    private static Timer timer = new Timer("GalQueryTimerThread");

    public GalQueryAggregator(ServiceMessage msg, int numEasAccounts)
    {
        this.msg = msg;
        this.expectedResponses = numEasAccounts;
        logger = MailLogger.getLogger();
    }

    public void start()
    {
        // A TimerTask may be scheduled only once, so call start at most once per instance.
        timer.schedule(this, INITIAL_RESPONSE_TIMEOUT);
    }

    @Override
    public synchronized void onDirectoryMatch(List<GalResponse> results, int total)
    {
        if (sentResponse) return;

        aggregateResults.addAll(results);
        aggregateTotal += total;
        validResponses++;
        receivedResponses++;
        sendResultsIfReady();
    }

    @Override
    public synchronized void onDirectoryFailure(Throwable t)
    {
        if (sentResponse) return;

        receivedResponses++;
        sendResultsIfReady();
    }

    private void sendResultsIfReady()
    {
        // Using >= rather than == lets run set the expectation to -1, so the next reply, match or
        // failure, sends at once.
        if (receivedResponses >= expectedResponses) {
            sendResults();
        }
    }

    private void sendResults()
    {
        if (validResponses > 0) {
            // A single source's list is left in the order it arrived.
            if (validResponses > 1) {
                Collections.sort(aggregateResults);
            }

            StringBuilder sb = new StringBuilder(4096);
            sb.append("{\"result\": [");
            int count = 0;

            for (GalResponse s : aggregateResults) {
                // count ends as the number of entries written and becomes the count field, while
                // total is the sum of the totals reported by each source.
                if (count++ > 0) sb.append(", ");
                s.appendToStringBuilder(sb);
            }

            sb.append("], \"count\": ");
            sb.append(count);
            sb.append(", \"total\": ");
            sb.append(aggregateTotal);
            sb.append('}');

            try {
                msg.respond(sb.toString());
            }
            catch (LSException e) {
                logger.warning("MailServiceDirectoryListener.onDirectoryMatch()",e);
            }
        } else {
            try {
                msg.respondError("-1", "Unable to query GAL");
            }
            catch (LSException e) {
                logger.warning("MailServiceDirectoryListener.onDirectoryMatch()",e);
            }
        }

        // Cancelling stops a pending timeout from firing after an answer has gone out.
        cancel();
        sentResponse = true;
    }

    @Override
    public synchronized void run()
    {
        if (sentResponse) return;
        if (validResponses > 0) {
            sendResults();
        }
        expectedResponses = -1; // respond as soon as the next response arrives
    }

}
