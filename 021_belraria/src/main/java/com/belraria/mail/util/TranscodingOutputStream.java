/*
 * Decodes written bytes from the source charset into characters and re-encodes them in the target
 * charset straight to the wrapped stream. Bytes that do not yet form a whole character stay in
 * pending across writes. Close decodes them as end of input, flushes the decoder, then closes the
 * wrapped stream. Malformed or unmappable input becomes the charset's replacement instead of an
 * error.
 */
package com.belraria.mail.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Bytes written in one charset come out of the wrapped stream in another. A character split
 * between two writes is kept until the rest of it arrives.
 */
public class TranscodingOutputStream extends OutputStream {
    private final OutputStream out;
    private final CharsetDecoder decoder;
    private final CharsetEncoder encoder;
    /**
     * Kept in write mode between calls. Write flips it for decoding and compacts it afterwards,
     * which moves leftover bytes of a split character to the front.
     */
    private ByteBuffer pending = ByteBuffer.allocate(64);

    public TranscodingOutputStream(OutputStream out, String fromCharset, String toCharset) throws UnsupportedEncodingException {
        this.out = out;
        try {
            decoder = Charset.forName(fromCharset).newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE);
            encoder = Charset.forName(toCharset).newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE);
        } catch (UnsupportedCharsetException e) {
            throw new UnsupportedEncodingException(e.getCharsetName());
        } catch (IllegalCharsetNameException e) {
            throw new UnsupportedEncodingException(e.getCharsetName());
        }
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] buf, int off, int len) throws IOException {
        if (pending.remaining() < len) {
            // For example, with 3 bytes kept and a 100-byte write in the 64-byte buffer, only 61
            // remain, so 3 + 100 + 64 = 167 bytes are allocated.
            ByteBuffer bigger = ByteBuffer.allocate(pending.position() + len + 64);
            pending.flip();
            bigger.put(pending);
            pending = bigger;
        }
        pending.put(buf, off, len);
        pending.flip();
        transcode(false);
        pending.compact();
    }

    private void transcode(boolean end) throws IOException {
        CharBuffer chars = CharBuffer.allocate(pending.remaining() + 16);
        decoder.decode(pending, chars, end);
        if (end)
            decoder.flush(chars);
        chars.flip();
        // encode resets the encoder and encodes all decoded chars, so no encoder state carries
        // over between writes.
        ByteBuffer bytes = encoder.encode(chars);
        out.write(bytes.array(), bytes.arrayOffset() + bytes.position(), bytes.remaining());
    }

    @Override
    public void flush() throws IOException {
        // Leaves a split character in pending; only close pushes it out.
        out.flush();
    }

    @Override
    public void close() throws IOException {
        pending.flip();
        transcode(true);
        pending.clear();
        out.close();
    }
}
