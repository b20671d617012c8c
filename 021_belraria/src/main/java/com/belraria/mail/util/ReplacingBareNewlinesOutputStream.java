/*
 * Rewrites line endings byte by byte. A CR is passed on at once, and its LF is held back until the
 * next byte shows whether the pair is already whole. Bare CR, bare LF and CRLF therefore all leave
 * as CRLF.
 */
package com.belraria.mail.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes every bare CR and every bare LF as CRLF; CRLF pairs pass unchanged. */
public class ReplacingBareNewlinesOutputStream extends FilterOutputStream {
    private boolean lastWasCR = false;

    public ReplacingBareNewlinesOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        if (b == '\n') {
            if (!lastWasCR)
                out.write('\r');
            out.write('\n');
            lastWasCR = false;
        } else {
            // A CR followed by anything but LF is completed here: CR then 'x' comes out as CR LF
            // 'x'.
            if (lastWasCR)
                out.write('\n');
            if (b == '\r') {
                out.write('\r');
                lastWasCR = true;
            } else {
                out.write(b);
                lastWasCR = false;
            }
        }
    }

    @Override
    public void write(byte[] buf, int off, int len) throws IOException {
        for (int i = 0; i < len; i++)
            write(buf[off + i]);
    }

    /**
     * A held CR is completed here, so a flush between the CR and LF of one pair yields two line
     * breaks.
     */
    @Override
    public void flush() throws IOException {
        if (lastWasCR) {
            out.write('\n');
            lastWasCR = false;
        }
        out.flush();
    }
}
