/*
 * Handles the FETCH reply for one body part of a message. It writes the part to the file cache as
 * message text or as an attachment, chosen by rcode, and reports progress to the FetchRequest.
 * handleUntaggedResponse accepts a part delivered either as a quoted string or as a {n} literal,
 * wraps that in a PartReader, and hands it to readBodyPart. readBodyPart builds the decoding and
 * transcoding stream chain and records the outcome on the Email or Part. storeResultData waits for
 * the tagged completion and then reports the loaded size to fetch.done.
 */
package com.belraria.mail.imap;

import com.belraria.mail.CharsetSupport;
import com.belraria.mail.Email;
import com.belraria.mail.FileCache;
import com.belraria.mail.exceptions.ShutdownPreventerException;
import com.belraria.mail.exceptions.SyncFailedException;
import com.belraria.mail.util.FileCacheWriteAccessor;
import com.belraria.messaging.mms.QuotePrintableDecoderOutputStream;
import com.belraria.mail.util.TranscodingOutputStream;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.util.Base64;
import com.belraria.pim.Part;
import com.belraria.pimsync.net.HTTPSocket;

import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * is a state machine for verifying and collecting information for ImapProtocolClient
 */
public class ImapFetchBodyPartCommandHandler extends ImapCommandHandler {
    /**
     * Read size used by LiteralReader when copying literal bytes from the socket.
     */
    private final static int CHUNK_SIZE = 16384;
    private FetchRequest fetch;
    /**
     * Chooses the destination in readBodyPart. 16384 stores message text, 4 stores an attachment,
     * and any other value writes nothing.
     */
    private int rcode;
    private Email msg;
    private Part part;

    ImapFetchBodyPartCommandHandler(ImapProtocolClient a_client, String cmd,
                                    FetchRequest fetch, int rcode, Email msg, Part part) throws InterruptedIOException, IOException {
        super(a_client, cmd);
        this.fetch = fetch;
        this.rcode = rcode;
        this.msg = msg;
        this.part = part;
    }

    // handle a fetch response
    boolean handleUntaggedResponse(String line) throws SyncFailedException, IOException, ShutdownPreventerException {
        // Only lines of the form "* <n> FETCH ..." are claimed. verb_ix is the space after the
        // message number, and verb_end is the space after the verb.
        if (line == null) {
            return false;
        }

        if (!line.startsWith("* ")) {
            return false;
        }

        int verb_ix = line.indexOf(' ', 2);
        if (verb_ix < 0) {
            return false;
        }

        int verb_end = line.indexOf(' ', verb_ix + 1);
        if (verb_end < 0) {
            return false;
        }

        if (!line.substring(verb_ix + 1, verb_end).toUpperCase().equals("FETCH")) {
            return false;
        }

        // A quote after the verb means the part arrived inline. The first token is taken as the
        // quoted value, and tokenizer or storage errors are logged while the line still counts as
        // handled.
        int quote_ix = line.indexOf('"', verb_end);
        if (quote_ix > 0) {
            try {
                Rfc3501Tokenizer t = new Rfc3501Tokenizer(line.substring(quote_ix));
                t.next();
                PartReader p = new StringReader(t.value());
                readBodyPart(p);
                return true;
            } catch (ActiveRecordException e) {
                logger.warning("FetchBodyPart: ActiveRecordException: ", e);
                return true;
            } catch (Rfc3501TokenizerException e) {
                logger.warning("FetchBodyPart: Rfc3501TokenizerException: ", e);
                return true;
            }
        } else {
            // Otherwise the part must be a {n} literal. fetch.started gets its byte count, the
            // bytes are streamed from the socket, and the rest of the response is read as one more
            // line that is expected to end with ")".
            int brace_ix = line.indexOf('{', verb_end);
            if (brace_ix < 0) {
                return false;
            }

            int brace_end = line.indexOf('}', brace_ix + 1);
            if (brace_end < 0) {
                return false;
            }

            int literal_size = Integer.parseInt(line.substring(brace_ix + 1, brace_end));
            fetch.started(literal_size);

            try {
                PartReader p = new LiteralReader(literal_size);
                readBodyPart(p);
                String l = client.in.readLine();
                if (!l.endsWith(")")) {
                    logger.warning("FetchBodyPart: discarding: " + l);
                }
                return true;
            } catch (ActiveRecordException e) {
                logger.warning("FetchBodyPart: ActiveRecordException: ", e);
                return true;
            }
        }
    }

    /**
     * this class is a wrapper around an OutputStream so that once an
     * error occurs, no further output occurs
     */
    private class ErrorFreeOutputStream extends FilterOutputStream {
        /**
         * Once any write, flush or close fails, the flag stays set and every later call is
         * skipped. readBodyPart checks inError afterwards instead of handling exceptions.
         */
        boolean in_error = false;

        ErrorFreeOutputStream(OutputStream out) {
            super(out);
        }

        public void write(byte[] buf, int pos, int len) {
            try {
                if (!in_error) {
                    super.write(buf, pos, len);
                }
            } catch (IOException e) {
                logger.warning("Error writing", e);
                in_error = true;
            }
        }

        public void flush() {
            try {
                if (!in_error) {
                    super.flush();
                }
            } catch (IOException e) {
                logger.warning("Error flushing", e);
                in_error = true;
            }
        }

        public void close() {
            try {
                if (!in_error) {
                    super.close();
                }
            } catch (IOException e) {
                logger.warning("Error closing", e);
                in_error = true;
            }
        }

        boolean inError() {
            return in_error;
        }
    }

    class StringReader implements PartReader {
        byte[] bytes;

        StringReader(String s) {
            // Converted with the platform default charset. The whole string is written at once,
            // and progress is reported as complete once.
            bytes = s.getBytes();
        }

        public int getSize() {
            return bytes.length;
        }

        public void read(OutputStream file)
                throws IOException, InterruptedIOException, ShutdownPreventerException {
            final int total = bytes.length;

            file.write(bytes);
            file.flush();
            file.close();

            fetch.syncProgress(total, total);
        }
    }

    /**
     * Reads the literal straight from client.in. len is counted down to zero, so getSize is only
     * correct before read runs.
     */
    class LiteralReader implements PartReader {
        int len;

        LiteralReader(int l) {
            len = l;
        }

        public int getSize() {
            return len;
        }

        public void read(OutputStream file)
                throws IOException, InterruptedIOException, ShutdownPreventerException {
            InputStream bis = client.in;
            HTTPSocket sock = client.sock;

            // The socket timeout is reset to the normal response timeout before reading, even when
            // len is 0.
            sock.setSoTimeout(ImapProtocolClient.RESPONSE_TIMEOUT);

            if (len <= 0) {
                return;
            }

            final int total = len;
            int off = 0;

            // The flag starts true, so the finally block closes the file when a read or write
            // throws. It is cleared only after a normal flush and close.
            boolean in_error = true;	// until proven otherwise!
            try {
                byte[] cbuf = new byte[CHUNK_SIZE];

                while (len > 0) {
                    int chunk = (len > CHUNK_SIZE) ? CHUNK_SIZE : len;

                    // off stays 0, so each read fills cbuf from the start. A read of 0 bytes
                    // simply loops again.
                    int read = bis.read(cbuf, off, chunk);
                    if (read > 0) {
                        file.write(cbuf, 0, read);
                        len -= read;
                        // Progress is cumulative. For 40000 bytes read in full chunks it reports
                        // 16384, 32768, then 40000 of 40000, and the final call after the loop
                        // reports 40000 once more.
                        fetch.syncProgress(total - len, total);
                    } else if (read == -1) {
                        // EOF
                        logger.warning("Error getting part data, short read");
                        throw new IOException("expected more data");
                    }
                }

                file.flush();
                file.close();
                in_error = false;
            } finally {
                if (in_error) {
                    try {
                        file.close();
                    } catch (IOException ex) {
                    } // don't care
                }
            }

            fetch.syncProgress(total, total);
        }
    }

    /**
     * The size is taken before reader.read, because LiteralReader's size drops to zero as it
     * reads.
     */
    void readBodyPart(PartReader reader)
            throws IOException, ActiveRecordException, ShutdownPreventerException {
        int literal_size = reader.getSize();

        String encoding = part.getEncoding();

        OutputStream outputStream;
        if (rcode == 16384) {	// message body
            // The text is stored as HTML when the part's MIME type contains "html".
            FileCacheWriteAccessor acc = msg.getTextWriter(literal_size, part.getMimeType().contains("html"));
            outputStream = acc.getOutputStream();

            // Transcode text on-the-fly.
            String charset = part.getCharset();
            if (charset != null) {
                String realCharset = CharsetSupport.getCharsetName(charset);
                if (realCharset != null) {
                    // Charsets reported as transparent are written unchanged. Other supported
                    // charsets are converted to UTF-8, and unsupported ones are only logged and
                    // written as received.
                    if (!CharsetSupport.isTransparent(realCharset)) {
                        if (logger.isFineLoggable) {
                            logger.fine("Transcoding output stream: " + charset);
                        }
                        outputStream = new TranscodingOutputStream(outputStream, realCharset, "UTF-8");
                    }
                } else {
                    logger.warning("Transcoding does not support charset: " + charset);
                }
            }

            // The decoder is wrapped last, so it is the outermost stream. Bytes from the server
            // are first decoded from quoted-printable or base64, then transcoded, then written to
            // the cache.
            if (encoding != null) {
                if (encoding.equalsIgnoreCase("quoted-printable")) {
                    outputStream = new QuotePrintableDecoderOutputStream(outputStream);
                } else if (encoding.equalsIgnoreCase("base64")) {
                    OutputStream fw = new BufferedOutputStream(outputStream);
                    outputStream = new Base64.OutputStream(fw, 0);
                }
            }

            ErrorFreeOutputStream file = new ErrorFreeOutputStream(outputStream);
            reader.read(file);

            msg.setMessageTextLoaded(true);
            // The message counts as fully loaded only when no write, flush or close on the chain
            // failed.
            msg.setFullyLoaded(!file.inError());

            // The accessor is closed after the reader has already closed the stream chain, and the
            // Email is saved last.
            acc.close();

            msg.save();
        } else if (rcode == 4) {	// attachment
            // Attachments go into the attachment cache under the part's display name. Only base64
            // is decoded, and no charset conversion is done.
            FileCacheWriteAccessor acc = new FileCacheWriteAccessor(FileCache.ATTACHMENT_CACHE,
                    literal_size, System.currentTimeMillis(), part.getDisplayName());

            String fileName = acc.getFilename();
            outputStream = acc.getOutputStream();

            // decode base64-encoded attachments
            boolean base64 = (encoding != null && encoding.equalsIgnoreCase("base64"));
            if (base64) {
                OutputStream fw = new BufferedOutputStream(outputStream);
                outputStream = new Base64.OutputStream(fw, 0);
            }

            if (logger.isFinerLoggable) {
                logger.finer("Attachment stored at: " + fileName);
            }

            ErrorFreeOutputStream file = new ErrorFreeOutputStream(outputStream);
            reader.read(file);


            // The part's size, progress and file location are recorded and saved only when every
            // write succeeded. On failure the part keeps its old values, but the message is still
            // saved and the accessor closed.
            if (!file.inError()) {
                part.setSizeLoaded(part.getSize());
                part.setAttachment_load_progress(1000);
                part.setUri(fileName);

                part.save();
            }

            msg.save();

            acc.close();
        }
    }

    /**
     * The part's loaded size passed to fetch.done is only updated here after a successful
     * attachment write, so for message text it is whatever the Part already held.
     */
    void storeResultData() throws IOException, SyncFailedException, ShutdownPreventerException {
        waitForResponse();

        fetch.done(part.getSizeLoaded());
    }

    /**
     * Source of a part's bytes. getSize must be read before read, and read must close the stream
     * it is given.
     */
    interface PartReader {
        int getSize();

        void read(OutputStream file) throws IOException, InterruptedIOException, ShutdownPreventerException;
    }
}
