/*
 * Parts are written in the order they were added. setBoundary must be called before
 * getMessageLength or writeMessage, because both build their delimiter lines from the boundary.
 */
package com.belraria.pimsync.transports;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A multipart/form-data body: each MimePart after a "--boundary" line, closed by "--boundary--".
 * getMessageLength gives the exact byte count writeMessage sends, for fixed-length streaming.
 */
public class MultipartMessage {
    private static final String CRLF = "\r\n";

    private String boundary;
    private final List<MimePart> parts = new ArrayList<MimePart>();

    public void setBoundary(String boundary) {
        this.boundary = boundary;
    }

    public void addPart(MimePart part) {
        parts.add(part);
    }

    public int getMessageLength() {
        int length = 0;
        for (MimePart part : parts) {
            // Each part costs its delimiter line, its own length and a trailing CRLF. With
            // boundary "b" and one 10-byte part this is 5 + 10 + 2, plus the 7-byte closing line,
            // 24 in all.
            length += partStart().length() + part.getMimePartLength() + CRLF.length();
        }
        return length + end().length();
    }

    public void writeMessage(DataOutputStream out) throws IOException {
        for (MimePart part : parts) {
            // writeBytes sends one byte per char, which is why the char counts in getMessageLength
            // equal the bytes sent.
            out.writeBytes(partStart());
            if (!part.writeMimePart(out)) {
                throw new IOException("unable to write mime part");
            }
            out.writeBytes(CRLF);
        }
        out.writeBytes(end());
    }

    private String partStart() {
        return "--" + boundary + CRLF;
    }

    private String end() {
        return "--" + boundary + "--" + CRLF;
    }
}
