package com.belraria.mail.imap;

import com.belraria.mail.exceptions.SyncConnectionClosedException;
import com.belraria.oasis.util.ServiceLogger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ImapInputStream is a simple class which derives from BufferedInputStream
 * but provides some handy methods for reading data
 */
public class ImapInputStream extends BufferedInputStream {
    static final ServiceLogger logger = ImapConfig.logger;
    /**
     * Caps one line at 524288 characters. Literals read through readFully are not limited by this.
     */
    static final int MAX_LINE_LENGTH = 524288;

    StringBuilder buffer = new StringBuilder();

    public ImapInputStream(
            InputStream in) {
        super(in);
    }

    /**
     * Returns one line without its terminator: CR bytes are dropped wherever they occur, and LF
     * ends the line. Each byte becomes one char, so multi-byte text is not decoded. End of stream
     * throws instead of returning.
     */
    public String readLine() throws IOException, SyncConnectionClosedException {
        // prepare the buffer
        buffer.setLength(0);

        // fill the buffer
        while (true) {
            if (buffer.length() > MAX_LINE_LENGTH) {
                logger.warning("Line exceeded " + MAX_LINE_LENGTH + " characters!");
                throw new IOException("Line exceeded " + MAX_LINE_LENGTH + " characters!");
            }

            int c = read();
            if (c < 0) {
                logger.warning("ImapInputStream.readLine() read ended: " + c);
                throw new SyncConnectionClosedException("connection closed");
            }

            if (c == 13) {
                continue;
            }

            if (c == 10) {
                return buffer.toString();
            }

            buffer.append((char) c);
        }
    }

    /**
     * ideally BufferedInput stream would have this, but they don't, so
     * we add it here just in case...
     */
    public void readFully(byte[] buf, int offset, int length) throws IOException {
        // Loops because a single read may return fewer bytes than asked; end of stream throws.
        int nread = 0;

        while (nread < length) {
            int sz = read(buf, offset + nread, length - nread);
            if (sz < 0) {
                throw new IOException("short read");
            }
            nread += sz;
        }
    }
}
