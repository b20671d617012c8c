/*
 * Gathers the server's capability list from an untagged CAPABILITY response into a set of
 * upper-cased words. The set stays null until such a response is handled, so hasCapabilities tells
 * whether one was ever seen, and getCapabilities returns null before that.
 */
package com.belraria.mail.imap;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashSet;

/**
 * a CAPABILITIES command handler
 */
public class ImapCapabilitiesCommandHandler extends ImapCommandHandler {
    HashSet<String> capabilities;


    public ImapCapabilitiesCommandHandler(ImapProtocolClient a_client, String cmd)
            throws InterruptedIOException, IOException {
        super(a_client, cmd);
    }

    /**
     * Returns false for any untagged line whose second word is not "capability" (compared
     * case-insensitively), leaving it for other handlers.
     */
    boolean handleUntaggedResponse(String line) {
        int idx = line.indexOf(' ', 2);
        if (idx < 0) {
            return false;
        }
        String verb = line.substring(2, idx).toLowerCase();
        if (!verb.equals("capability")) {
            return false;
        }
        if (capabilities == null) {
            capabilities = new HashSet<String>();
        }
        // Each pass takes the word after the space at idx. For example, "* CAPABILITY IMAP4rev1
        // IDLE" adds IMAP4REV1 and IDLE, and the loop stops once no further space is found.
        while (idx > 0) {
            int start = idx + 1;
            idx = line.indexOf(' ', start);
            String word = ((idx >= 0) ? line.substring(start, idx) : line.substring(start)).toUpperCase();
            capabilities.add(word);
        }
        return true;
    }

    public boolean hasCapabilities() {
        return capabilities != null;
    }

    public HashSet<String> getCapabilities() {
        return capabilities;
    }
}
