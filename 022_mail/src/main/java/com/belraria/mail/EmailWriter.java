/*
 * Serialises an Email into RFC 822 form on the inherited output stream. Headers come in a fixed
 * order, followed by MIME-Version and either a single body or a multipart/mixed body with one
 * base64 part per attachment file. The body is a multipart/alternative when alternative text
 * exists or the message is a lone text/calendar reply; that reply is written inside it with
 * method=REPLY. Boundaries are numbered from the construction time, and reset restores that start,
 * so rewriting the same message after reset produces the same boundaries. Bcc skipping, skipped
 * attachments and extra headers must be set before writeEmail reads them.
 */
package com.belraria.mail;

import com.belraria.mail.util.FileCacheReadAccessor;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.pim.Part;
import com.belraria.pim.Recipient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EmailWriter extends Rfc822Writer {
    private ServiceLogger logger = MailService.mailLogger;
    // Give each email a (completely arbitrary) unique boundary
    private long boundaryStart = System.currentTimeMillis();
    /**
     * For example, starting at 1000, the first boundaries are "NextPart__boundary__1001" and
     * "Alternative__boundary__1002".
     */
    private long boundarySequence = boundaryStart;

    /**
     * URIs of parts to leave out; null means none are skipped.
     */
    private HashSet<String> skipAttachments = null;
    private boolean skipBcc = false;
    private Email msg = null;
    /**
     * Keeps insertion order; setting a header again replaces its value but keeps its first
     * position.
     */
    private LinkedHashMap<String,String> extraHeaders = new LinkedHashMap<String,String>();

    public EmailWriter(Email msg) {
    	super();	    	
	    	this.msg = msg;
    }

    public EmailWriter(Email msg, OutputStream os) throws IOException {
    	super(os);
    	this.msg = msg;
    }

    public void setSkipBcc(boolean skip) {
		skipBcc = skip;
	}

    /**
     * Adds to any URIs collected earlier; parts without a URI are ignored.
     */
    public void skipAttachmentsFrom(Email original) {
		if (skipAttachments == null) {
			skipAttachments = new HashSet<String>();
		}
		for (Part part : original.getPartList()) {
			String uri = part.getUri();
			if (uri != null) {
				skipAttachments.add(part.getUri());
			}
		}
	}


    public void setHeader(String header, String value)
    {
    	extraHeaders.put(header, value);
    }

	public void writeEmail()
	throws IOException, ActiveRecordException
	{
		
    	Date date = new Date(msg.getTimeStamp());
    	// Locale.US keeps day and month names in English, as the Date header form expects.
    	SimpleDateFormat df = new SimpleDateFormat ("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
		writeHeader("Date: ", df.format(date));
		writeAddresses("From: ", msg.getFromAddressList());
		writeAddresses("To: ", msg.getToAddressList());
		writeAddresses("Cc: ", msg.getCcAddressList());
		if (!skipBcc) writeAddresses("Bcc: ", msg.getBccAddressList());
		writeAddresses("Reply-To: ", msg.getReplyToAddressList());
		String importance = getImportance(msg.getPriority());
		if (importance != null) {
			writeHeader("Importance: ", importance);
		}
		String subject = msg.getSummary();
		if (subject != null) {
			writeEncodedHeader("Subject: ", subject);
		}
		String messageId = msg.getMessageId();
		if (messageId != null) {
			writeHeader("Message-Id: ", messageId);
		}
		String replyId = msg.getReplyId();
		// A reply id of "0" is treated as no reply.
		if (replyId != null && !replyId.equals("0")) {
			writeHeader("In-Reply-To: ", replyId);
		}
		
		String priorityName = getPriorityName(msg.getPriority());
		if (priorityName != null) {
			writeHeader("X-Priority: ", priorityName);
		}

		// Extra headers come after the built-in ones and go through writeHeader, not the encoded
		// form used for Subject.
		for (Map.Entry<String,String> entry: extraHeaders.entrySet()) {
			writeHeader(entry.getKey() + ": ", entry.getValue());
		}
		
		writeFullLine("X-Mailer: Palm webOS v1.0.1\r\n");
		
		writeMimeParts(msg);

		// Flushes so all output reaches the stream before returning.
		os.flush();
	}

    protected void writeAddresses(String field, List<Recipient> addrs)
    throws IOException
    {
    	// An empty list writes no header line at all.
    	if (addrs.isEmpty()) return;
    	
        os.write(field.getBytes());
        boolean first = true;
        for (Recipient rcp: addrs) {
        	if (first) {
        		first = false;
        	} else {
        		// Recipients are comma-separated; one with a display name is written as the
        		// quoted, encoded name followed by its address in angle brackets, and one without
        		// a name as the bare address.
        		writePartial(", ");
        	}
        	
            String displayName = rcp.getDisplayName();
            if (displayName == null) {
            	writePlainWord(rcp.getAddressString(false));
            } else {
            	writeQuotedEncodedString(displayName);
            	writePlainWord(" <" + rcp.getAddressString(false) + ">");
            }
        }
        writeFullLine("\r\n");
    }

    private boolean isCalendarResponse(Email msg)
    {
    	List<Part> parts = msg.getPartList();
    	// True only for a message whose single part is text/calendar.
    	if (parts.size() == 1 &&
    			"text/calendar".equals(parts.get(0).getMimeType())) {
    		return true;
    	} else {
    		return false;
    	}
    }


    private Part getCalendarResponsePart(Email msg)
    {
    	List<Part> parts = msg.getPartList();
    	if (parts.size() == 1 &&
    			"text/calendar".equals(parts.get(0).getMimeType())) {
    		return parts.get(0);
    	} else {
    		return null;
    	}
    }
    
    protected void writeMimeParts(Email msg)
    throws IOException
    {
		writeFullLine("MIME-Version: 1.0\r\n");

		List<Part> parts = msg.getPartList();
		// A message with no parts, or only a calendar reply, gets no multipart/mixed wrapper;
		// writeBody handles the calendar part.
		if (parts.isEmpty() || isCalendarResponse(msg)) {
			writeBody(msg);
		} else {
			String boundary = "NextPart__boundary__" + nextBoundarySequence();
			writeFullLine("Content-Type: multipart/mixed; \r\n");
			writeFullLine("  boundary=" + boundary + "\r\n");

			writeBoundary(boundary, false);
			writeBody(msg);

			for (Part part: parts) {
				String u = part.getUri();
				// Parts with no URI, a skipped URI or a missing file are left out, and the
				// boundary is written only after these checks, so no empty section is produced.
				if (u == null || (skipAttachments != null && skipAttachments.contains(u))) {
					continue;
				}
				File f = new File(u);
				if (!f.exists()) {
					logger.warning("Attachment file does not exist: "+u);
					continue;
				}
				writeBoundary(boundary, false);
				FileInputStream in = null;
				try {
					in = new FileInputStream(f);
					writeAttachment(in, part.getMimeType(),
									part.getDisplayName(),
									null,
									part.getContentId());
				} finally {
					if (in != null) {
						in.close();
					}
				}
			}
			// The closing boundary follows the last attachment even when every attachment was
			// skipped.
			writeBoundary(boundary, true);
		}
    }


	protected void writeBody(Email msg)
    throws IOException
    {
        FileCacheReadAccessor text = msg.getTextReader();
        FileCacheReadAccessor altText = msg.getAlternativeTextReader();

        // The alternative text goes first and the main text last, the order multipart/alternative
        // uses for preference; each is marked HTML opposite to the other.
        if (altText != null || isCalendarResponse(msg)) {
            String boundary = "Alternative__boundary__" + nextBoundarySequence();
            writeFullLine("Content-Type: multipart/alternative; \r\n");
            writeFullLine(" boundary=" + boundary + "\r\n");
            InputStream altTextIn = altText != null ? altText.getInputStream() : null;
            if (altTextIn != null) {
            	writeBoundary(boundary, false);
                writeTextPart(altTextIn, !msg.isHtml());
                altTextIn.close();
             	writeFullLine("\r\n");
            }
            InputStream textIn = text != null ? text.getInputStream() : null;
            if (textIn != null) {
            	writeBoundary(boundary, false);
                writeTextPart(textIn, msg.isHtml());
                textIn.close();
            	writeFullLine("\r\n");
            }

            // A calendar reply is added as a further alternative; writeCalendarResponsePart
            // repeats the attachment checks on it.
            Part calendarResponse = getCalendarResponsePart(msg);
            if (calendarResponse != null) {
            	writeCalendarResponsePart(calendarResponse, boundary);
            }
            writeBoundary(boundary, true);
        } else if (text != null) {
            InputStream textIn = text.getInputStream();
            writeTextPart(textIn, msg.isHtml());
            textIn.close();
        }
        // Both readers are closed here, after their streams, once writing finishes.
        if (altText != null) {
            altText.close();
        }
        if (text != null) {
            text.close();
        }
    }

	private void writeCalendarResponsePart(Part part, String boundary)
	throws IOException
	{
		String u = part.getUri();
		if (u == null) {
			return;
		}
		if (skipAttachments != null && skipAttachments.contains(u)) {
			return;
		}
		File f = new File(u);
		if (!f.exists()) {
			logger.warning("Attachment file does not exist: "+u);
			return;
		}
		writeBoundary(boundary, false);
		FileInputStream in = null;
		try {
			in = new FileInputStream(f);
			// The method argument marks this as a calendar reply, so writeAttachment writes no
			// file name, disposition or Content-ID.
			writeAttachment(in, part.getMimeType(), part.getDisplayName(), "REPLY", null);

		} finally {
			if (in != null) {
				in.close();
			}
		}
		writeFullLine("\r\n");		
	}

	protected void writeTextPart(InputStream in, boolean html)
    throws IOException
    {
        if (html) {
            writeFullLine("Content-Type: text/html; charset=UTF-8\r\n");
        } else {
            writeFullLine("Content-Type: text/plain; charset=UTF-8\r\n");
        }
        // Text is always declared UTF-8 and quoted-printable.
        writeFullLine("Content-Transfer-Encoding: quoted-printable\r\n\r\n");

        writeQuotedPrintableData(in);
    }

    protected void writeAttachment(InputStream data, String contentType,
            String filename, String method, String contentId)
            throws IOException {

        // A missing name falls back to "Attachment", and a missing or empty type falls back to
        // application/octet-stream.
        if (filename == null) {
            filename = "Attachment";
        }
        if (contentType == null || contentType.equals("")) {
            contentType = "application/octet-stream";
        }
        if (method != null) {
            writeFullLine("Content-Type: " + contentType + "; charset=\"utf-8\"; method=" + method + "\r\n");    
            
        } else {
            writePartial("Content-Type: " + contentType + "; name=");
            writeQuotedEncodedString(filename);
            writeFullLine("\r\n");

            writePartial("Content-Disposition: attachment; filename=");
            writeQuotedEncodedString(filename);
            writeFullLine("\r\n");
            
            // Content-ID is written only when it is non-empty.
            if (contentId != null && contentId.length() > 0) {
                writePartial("Content-ID: " + contentId);
                writeFullLine("\r\n");
            }
        }
        writeFullLine("Content-Transfer-Encoding: base64\r\n\r\n");

        writeBase64Data(data);
    }

    private static String getPriorityName(int priority)
    {
        // Priorities 1 to 5 map to X-Priority values; any other number omits the header.
        switch (priority) {
        case 1:
            return "1 Highest";
        case 2:
            return "2 High";
        case 3:
            return "3 Normal";
        case 4:
            return "4 Low";
        case 5:
            return "5 Lowest";
        }
        return null;
    }

    private static String getImportance(int priority)
    {
        // Only priorities 1 and 2 add an Importance header.
        switch (priority) {
        case 1:
        case 2:
            return "high";
        default:
            return null;
        }
    }

    @Override
	public void reset() {
		super.reset();
		// Restarting the sequence makes the next write reuse the same boundary numbers.
		boundarySequence = boundaryStart;
	}

    
    private long nextBoundarySequence() {
        return ++boundarySequence;
    }

	protected void writeBoundary(String boundary, boolean end)
	throws IOException
    {
		if (end) {
			// Each boundary starts on a new line; the closing one adds the trailing "--".
			writeFullLine("\r\n--" + boundary + "--\r\n");
		} else {
			writeFullLine("\r\n--" + boundary + "\r\n");
		}
    }


    public static long calculateMinimumSize(Email msg)
    {
        // Only attachment files count, at four thirds of their length: a 3000-byte file adds 4000.
        // Headers and body text are not included, and a missing file adds 0.
        int totalSize = 0;
        // Estimate from the base64-encoded size of each attachment file
        for (Part part: msg.getPartList()) {
	        String u = part.getUri();
	        if (u == null) {
	            continue;
	        }
	        File f = new File( u);
	        totalSize += (f.length() * 4L/3L);			
        }
        return totalSize;
    }
}
