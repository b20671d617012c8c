/*
 * Parses the body of a POP-fetched message by reading it line by line from the inherited reader,
 * then writing each MIME part into file-cache storage and a Part record on the Email. parseMessage
 * alternates between two modes. In header mode, nextHeader unfolds header lines and parseHeader
 * copies content type, boundary, charset, encoding, disposition, file name, size and content id
 * into shared fields. Once a blank line or a boundary ends the header block, nextPart is called
 * repeatedly to classify each part and route it to a text, inline-text or attachment parser, each
 * writing through the decoder chain built by getDecodingWriter. Nested multiparts keep their
 * enclosing boundaries on a stack. After EOF the collected parts get location numbers and are
 * saved in the caller's batch.
 */
package com.belraria.mail.pop;

import com.belraria.mail.CharsetSupport;
import com.belraria.mail.Email;
import com.belraria.mail.FileCache;
import com.belraria.mail.MessageParseException;
import com.belraria.mail.exceptions.SyncFailedException;
import com.belraria.mail.imap.Rfc2047Parser;
import com.belraria.mail.util.FileCacheWriteAccessor;
import com.belraria.messaging.mms.QuotePrintableDecoderOutputStream;
import com.belraria.mail.util.TranscodingOutputStream;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.util.Base64;
import com.belraria.pim.Part;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is POP optimized MIME/RFC2045 parser.<br/>
 * Boundaries are recognized using the generic delimiter prefix '--', i.e.
 * Content-Type: multipart/mixed; boundary=FOO <br/>
 * --FOO <br/>
 * ... <br/>
 * --FOO-- <br/>
 */
public class PopBodyParser extends PopParser {
	/**
	 * Passed as the size argument for every text-body writer; the "* 1" at the call sites leaves
	 * it at 1000000.
	 */
	private static final int DEFAULT_PART_SIZE = 1000000;

	private static final String TEXT_CONTENT_TYPE = "text";

	private static final String HTML_TEXT_CONTENT_TYPE = "text/html";

	private static final String PLAIN_TEXT_CONTENT_TYPE = "text/plain";

	private static final String ALTERNATIVE_MULTIPART_CONTENT_TYPE = "multipart/alternative";

	private static final String RELATED_MULTIPART_CONTENT_TYPE = "multipart/related";

	private static final String REPORT_MULTIPART_CONTENT_TYPE = "multipart/report";

	private static final String DIGEST_MULTIPART_CONTENT_TYPE = "multipart/digest";

	private static final String RFC822_MESSAGE_CONTENT_TYPE = "message/rfc822";

	private static final String DELIVERY_STATUS_MESSAGE_CONTENT_TYPE = "message/delivery-status";

	private static final String CONTENT_TYPE_BOUNDARY = "boundary";

	private static final String CONTENT_TYPE_CHARSET = "charset";

	private static final String CONTENT_TYPE_NAME = "name";

	private static final String CONTENT_TYPE_SIZE = "size";

	private static final String DEFAULT_ENCODING = "7bit";

	private static final String CONTENT_DISPOSITION_FILENAME = "filename";

	private static final String CONTENT_DISPOSITION_SIZE = "size";

	private static final String ATTACHMENT_ATTACHMENT_TYPE = "attachment";
	
	private static final String INLINE_ATTACHMENT_TYPE = "inline";
	
	private Email msg;
	
	/**
	 * Declared message size; parsePlainText takes the body length as this minus the inherited pos.
	 */
	private int size;
	
	/**
	 * True while nextHeader is building header lines. It is cleared when a blank line or a start
	 * boundary ends a header block, and set again by nextPart before each part's headers.
	 */
	private boolean isHeader;
	
	/**
	 * Becomes true once the top-level header block ends. From then on parseMessage only calls
	 * nextPart, and parseContentType stores into partContentType instead of emailContentType.
	 */
	private boolean isPart;
	
	/**
	 * Parts in the order they were added; parseMessage numbers and saves them after EOF, and
	 * generatePartName uses its size.
	 */
	private List<Part> partList;
	
	/**
	 * The first non-inline text part gets location "1.1", the next "1.2".
	 */
	private int textCnt;
	
	/**
	 * Starts at 2, so the first attachment or inline part is "2", then "3".
	 */
	private int attchCnt;
	
	/**
	 * Once a text/plain body is taken, later text/plain parts go to parseAttachment instead of
	 * replacing it.
	 */
	private boolean textPartExist;
	
	/**
	 * Decides whether later plain text goes to the alternative writer and whether another HTML
	 * part becomes an attachment.
	 */
	private boolean htmlPartExist;

	/**
	 * Enclosing boundaries, pushed when a nested multipart declares its own and popped when the
	 * current close delimiter is seen.
	 */
	private Stack<String> boundaries = new Stack<String>();

	// per email content type
	private String emailContentType;

	// per part content type
	private String partContentType;

	/**
	 * Innermost active boundary without the leading "--"; while null the body is read by
	 * parsePlainText.
	 */
	private String boundary;

	/**
	 * Per-part header values; nextPart clears this and the fields below before each multipart
	 * part, but partContentType is not cleared.
	 */
	private String charset;

	private String encoding;

	private String attachmentType;

	private String fileName;

	/**
	 * 0 means no size parameter; parseAttachment then falls back to the input consumed.
	 */
	private int fileSize;

	private String contentId;
	
	private Map<String, HeaderType> headerTypeMap;
	
	/**
	 * Header kinds parseHeader acts on; any name not in headerTypeMap becomes Unknown and is
	 * ignored.
	 */
	private enum HeaderType {
		ContentDisposition,
		ContentId,
		ContentLocation,
		ContentTransferEncoding,
		ContentType,
		Unknown
	};
	
	public PopBodyParser(Email msg, PopInputStream br, int sz) {
		super(msg, br);

		this.msg = msg;
		this.size = sz;
		this.isHeader = true;
		this.isPart = false;
		this.partList = new ArrayList<Part>();
		this.textCnt = 1;
		this.attchCnt = 2;
		this.textPartExist = false;
		this.htmlPartExist = false;

		initHeaderTypeMap();
	}
	
	/**
	 * Runs until the inherited isEOF flag is set, then assigns locations and saves each collected
	 * part in batch b.
	 */
	@Override
	public void parseMessage(Batch b) throws IOException, SyncFailedException,
			MessageParseException {

		while (true) {

			if (isEOF) {
				break;
			}

			if (isHeader) {
				nextHeader();

				if (isEOF) {
					break;
				}

				// isHeader is rechecked because nextHeader may have just ended the block, leaving
				// only the blank separator in lastLine.
				if (isHeader && lastLine != null) {
					parseHeader();
				}
			} else {
				// Need to dispatch on parts
				if (isPart) {
					// Each call handles one part; for a non-multipart message one call reads
					// everything to EOF.
					nextPart();
				}
			}

		}

		// Example: an HTML part, a text/plain part and a PDF, in that order, get "1.1", "1.2" and
		// "2", and the message's HTML and text locations point at the first two. Inline text skips
		// the "1.x" numbering through the flag that parseInlineTextPart stores.
		for (Part p : partList) {

			try {
				if (p.getMimeType().contains(TEXT_CONTENT_TYPE) && !isInlineAttachment(p)) {
					String loc = "1." + textCnt++;
					p.setLocation(loc);
					if (p.getMimeType().contains(HTML_TEXT_CONTENT_TYPE)) {
						msg.setHtmlLocation(loc);
					} else {
						msg.setTextLocation(loc);
					}
				} else {
					p.setLocation(Integer.toString(attchCnt++));

				}

				p.save(b);
				msg.getParts().push(b, p);
				msg.setFullyLoaded(true);
				msg.save(b);

			} catch (ActiveRecordException e) {
				// A failed save is logged and the loop moves on to the next part.
				logger.warning("", e);
			}
		}
		
		try {
			msg.fixupAttachments(partList);
		} catch (ActiveRecordException e) {
			logger.warning("", e);
		}
	}
	
	/**
	 * This method tells if a part is marked as an inline attachment.
	 */
	private boolean isInlineAttachment(Part part) {
		// Reads the JSON params written by parseInlineTextPart; missing or unparseable params
		// count as not inline.
		String mimeParams = part.getMimeParams();
		if (mimeParams == null) {
			return false;
		}
		
		try {
			JSONObject params = new JSONObject(mimeParams);
			String attType = params.optString("attachmentType", "");
			return INLINE_ATTACHMENT_TYPE.equalsIgnoreCase(attType);
		} catch (JSONException e) {
			return false;
		}
		
	}
	
	/**
	 * Reads the next header. If continuation line is
	 * found then it is added to the end of current header.
	 */
	private void nextHeader() throws IOException, MessageParseException {
		// The line left in buf by the previous read starts the new header; lines read below either
		// fold into it or stay in buf for the next call.
		if (buf != null) {
			lastLine = buf.toString();
		}

		while (true) {

			readLine();

			if (isEOF) {
				break;
			}

			String currentLine = buf.toString();

			// The buffer contains either empty line or the next header
			if (isCRLF(lastLine) || isStartBoundary(boundary)) {
				// A blank lastLine or a start boundary in buf ends the header block; switching to
				// part mode here is what stops parseMessage and parsePartHeaders from calling
				// parseHeader.
				isHeader = false;
				isPart = true;
				break;
			}

			// A blank line ends this header; the next call moves it into lastLine, and the check
			// above then ends the block.
			if (isCRLF(currentLine))
				break;

			// Continuation lines are appended as read, keeping their leading whitespace.
			if (isFolded(currentLine.charAt(0))) {
				lastLine += buf.toString();
			} else {
				break;
			}

		}
	}

	/**
	 * Once entered this method either skips the preamble text if the structure
	 * is multi-part or reads the entire message if it is plain.
	 */
	private void nextPart() throws IOException, SyncFailedException, MessageParseException {
		if (boundary == null) {
			parsePlainText();
		} else {
			contentId = null;
			attachmentType = null;
			encoding = null;
			charset = null;
			fileName = null;
			fileSize = 0;
			// Checked before the start test because "--FOO--" also starts with "--FOO" and would
			// otherwise be taken as a new part.
			if (isEndBoundary(boundary)) { // close-delimiter
				// With no outer boundary left, the rest of the stream is epilogue and is read and
				// dropped.
				if (boundaries.empty()) {
					boundary = null;
					while (!isEOF) {
						readLine();
					}
					return;
				}
				// Resumes the enclosing multipart; the lines after the inner close delimiter are
				// handled by the preamble skip below.
				boundary = boundaries.pop();
			}

			// Text before the first delimiter, or after an inner close delimiter, is discarded
			// here.
			if (!isStartBoundary(boundary)) { // parsing preamble
				skipToPartHeader(boundary);
			}

			isHeader = true;
			parsePartHeaders();

			if (isEOF) {
				return;
			}

			// As partContentType is not cleared between parts, this default applies only until
			// some part has given a Content-Type.
			if (partContentType == null) {
				partContentType = PLAIN_TEXT_CONTENT_TYPE; // default type
			}

			// Parse the part body according to the part content type
			if (ALTERNATIVE_MULTIPART_CONTENT_TYPE
					.equalsIgnoreCase(partContentType)
					|| DIGEST_MULTIPART_CONTENT_TYPE
							.equalsIgnoreCase(partContentType)
							|| RELATED_MULTIPART_CONTENT_TYPE
							.equalsIgnoreCase(partContentType)) {
				// These nested multiparts have no body of their own; their boundary was pushed
				// while their headers were parsed, so the next call reads their first child.
				return;
			}

			// Report parts are classified by position or type: the first part or any text/plain
			// becomes body text, the second or a delivery-status part becomes
			// "delivery-status.txt", and the third or an rfc822 part becomes the original mail. A
			// part matching none of these is not read by this call.
			if (emailContentType.startsWith(REPORT_MULTIPART_CONTENT_TYPE)) {
				if (partList.size() == 0
						|| partContentType.contains(PLAIN_TEXT_CONTENT_TYPE)) {
					parseTextPart();
				} else if (partList.size() == 1
						|| partContentType
						.contains(DELIVERY_STATUS_MESSAGE_CONTENT_TYPE)) {
					parseAttachment("delivery-status.txt");
				} else if (partList.size() == 2
						|| partContentType.contains(RFC822_MESSAGE_CONTENT_TYPE)) {
					if (fileName == null) {
						fileName = "original-email.eml";
					} else {
						fileName = (new Rfc2047Parser(fileName)).decode();
					}

					parseAttachment(fileName);
				}
			} else {
				// An attached message is stored whole as an .eml file, not split into its own
				// parts.
				if (partContentType.startsWith(RFC822_MESSAGE_CONTENT_TYPE)
						&& ATTACHMENT_ATTACHMENT_TYPE
						.equalsIgnoreCase(attachmentType)) {
					parseRfc822Message();
				} else {
					if (ATTACHMENT_ATTACHMENT_TYPE
							.equalsIgnoreCase(attachmentType)) {
						parseAttachment();
					} else if (partContentType.startsWith(TEXT_CONTENT_TYPE)) {
						// Example: the first text/html becomes the body, and a second one becomes
						// an attachment such as "Part 3.html".
						if (INLINE_ATTACHMENT_TYPE.equalsIgnoreCase(attachmentType)) {
							parseInlineTextPart();
						} else if ((partContentType
								.contains(PLAIN_TEXT_CONTENT_TYPE) && textPartExist)
								|| (partContentType
										.contains(HTML_TEXT_CONTENT_TYPE) && htmlPartExist)) {
							parseAttachment();
						} else {
							parseTextPart();
						}
					} else {
						parseAttachment();
					}
				}
			}
		}
	}

	/**
	 * The delimiter line that stops the scan stays in buf for the header parsing that follows.
	 */
	private void skipToPartHeader(String boundary) throws IOException, MessageParseException {
		try {
			while (true) {
				nextLine();

				if (isEOF) {
					return;
				}

				if (isStartBoundary(boundary)) {
					break;
				}

			}
		} catch (EOFException exception) {
			if (logger.isFineLoggable) {
				logger.fine("Reached the end of input stream");
			}
		}
	}

	private void parseHeader() {

		String str = lastLine;
		// Splits at the first colon only, so values containing colons survive; lines without a
		// colon are ignored.
		int ndx = str.indexOf(':');

		if (ndx == -1) {
			return;
		}

		String fieldName = str.substring(0, ndx);
		String fieldBody = str.substring(ndx + 1).trim();
		
		HeaderType type = getHeaderType(fieldName);
		
		switch (type) {
		case ContentDisposition:
			parseContentDisposition(fieldBody);
			break;
		case ContentId:
			
			parseContentId(fieldBody);
			break;
		case ContentLocation:
			// e.g. Content-Location header may specify the content-id of this part
			if (contentId == null) {
				// Content-Location only fills contentId when no Content-ID came first; a later
				// Content-ID still overwrites it.
				parseContentId(fieldBody);
			}
			break;
		case ContentTransferEncoding:
			parseContentTransferEncoding(fieldBody);
			break;
		case ContentType:
			parseContentType(fieldBody);
			break;
		default:
			break;
		}
		
		if (logger.isFineLoggable) {
			logger.fine("Email header: " + fieldName + "," + fieldBody);
		}
	}

	private void parseContentType(String body) {
		List<String> parts = splitContentTypeParameters(body);
		if (isPart) {
			partContentType = parts.remove(0).toLowerCase();
		} else {
			emailContentType = parts.remove(0).toLowerCase();
		}
		parseContentTypeParameters(parts);
	}

	/**
	 * Splits on semicolons outside double quotes, keeping the quote marks and dropping empty
	 * segments. Example: multipart/mixed; boundary="a;b" gives "multipart/mixed" and '
	 * boundary="a;b"'.
	 */
	private List<String> splitContentTypeParameters(String body) {
		List<String> params = new ArrayList<String>();
		boolean isInQuotes = false;
		char[] bodyChars = body.toCharArray();
		StringBuilder buf = new StringBuilder();
		for (int ndx = 0; ndx < bodyChars.length; ++ndx) {
			if (bodyChars[ndx] == '\"') {
				isInQuotes = !isInQuotes;
			}
			
			if (bodyChars[ndx] == ';' && !isInQuotes) {
				if (buf.length() != 0) {
					params.add(buf.toString());
					buf = new StringBuilder();
				}
			} else {
				buf.append(bodyChars[ndx]);
			}
		}
		
		if (buf.length() > 0) {
			params.add(buf.toString());
		}
		
		return params;
	}

	/**
	 * Only boundary, charset, name and size are used; other parameters are ignored.
	 */
	private void parseContentTypeParameters(List<String> parts) {
		for (String part : parts) {
			int ndx = part.indexOf('=');

			if (ndx == -1) {
				if (logger.isFineLoggable) {
					logger
							.fine("Unable to handle content-type parameter: "
									+ part
									+ ", since it is not in 'attribute \"=\" value' format.");
				}
				continue;
			}

			String name = part.substring(0, ndx).trim();
			String value = part.substring(ndx + 1).trim();

			if (CONTENT_TYPE_BOUNDARY.equalsIgnoreCase(name)) {
				value = getParameterValue(value);
				if (boundary == null) {
					boundary = value;
				} else {
					// push the current boundary when a nested multipart declares its own
					// for example:
					//	Content-Type: multipart/mixed;
					//	  boundary="1st Level"
					//	
					//	Content-Type: multipart/mixed;
					//	  boundary="2nd Level"
					boundaries.push(boundary);
					boundary = value;
				}
			} else if (CONTENT_TYPE_CHARSET.equalsIgnoreCase(name)) {
				charset = getParameterValue(value);
			} else if (CONTENT_TYPE_NAME.equalsIgnoreCase(name)) {
				fileName = getParameterValue(value);
			}  else if (CONTENT_TYPE_SIZE.equalsIgnoreCase(name)) {
				try {
					// An unparseable size leaves fileSize unchanged.
					fileSize = Integer
							.parseInt(getParameterValue(value));
				} catch (NumberFormatException e) {
					// do nothing; if it's not valid data, assume no size.
					if (logger.isFinestLoggable) {
						logger.finest("Unable to get file size from content type: " + name + "=" + value);
					}
				}
			}
		}
	}

	private void parseContentTransferEncoding(String body) {
		encoding = getParameterValue(body);
	}

	private void parseContentDisposition(String body) {
		// Unlike Content-Type, this split ignores quotes, so a filename containing ";" is cut at
		// that point.
		String[] parts = body.split(";");

		attachmentType = parts[0];
		parseContentDispositionParameters(parts);
	}
	
	private void parseContentId(String body) {
		contentId = body;
		// Example: "<img1@host>" becomes "img1@host".
		if (contentId.startsWith("<") && contentId.endsWith(">")) {
			contentId = contentId.substring(1, contentId.length() - 1);
		}
	}

	private void parseContentDispositionParameters(String[] parts) {
		// start with 1st parameter - the first is the disposition type
		for (int ndx = 1; ndx < parts.length; ++ndx) {
			String part = parts[ndx];
			int eNdx = part.indexOf('=');
			if (eNdx == -1) {
				if (logger.isFineLoggable) {
					logger
							.fine("Unable to handle content-disposition parameter: "
									+ part
									+ ", since it is not in 'attribute \"=\" value' format.");
				}
			} else {
				String name = part.substring(0, eNdx).trim();
				String value = part.substring(eNdx + 1).trim();
				if (CONTENT_DISPOSITION_FILENAME.equalsIgnoreCase(name)) {
					// Both this and the Content-Type name parameter write fileName, so whichever
					// header is parsed last wins.
					fileName = getParameterValue(value);
				} else if (CONTENT_DISPOSITION_SIZE.equalsIgnoreCase(name)) {
					try {
						fileSize = Integer.parseInt(getParameterValue(value));
					} catch (NumberFormatException e) {
						// do nothing; if it's not valid data, assume no size.
						if (logger.isFinestLoggable) {
							logger.finest("Unable to get file size from content disposition: " + name + "=" + value);
						}
					}
				} 
			}
		}
	}

	private void parsePartHeaders() throws IOException, MessageParseException {
		// Stops once nextHeader sees the blank line, leaving the first body line in buf.
		while (isHeader) {
			nextHeader();
			if (isEOF) {
				break;
			}

			if (!isHeader) {
				break;
			}

			parseHeader();
		}
	}

	/**
	 * Removes leading and trailing quotes. If there are no quotes then the
	 * string is trimmed.
	 * 
	 * @param value -
	 *            string
	 * @return String without quotes
	 */
	private String getParameterValue(String value) {
		// A leading quote drops the first and last characters, so '"abc"' gives abc; unquoted
		// values are only trimmed.
		String result = value;
		if (value.startsWith("\"")) {
			result = value.substring(1, value.length() - 1);
		} else {
			result = result.trim();
		}
		return result;
	}

	private void parsePlainText() throws IOException, SyncFailedException, MessageParseException {
		
		Part part = new Part();

		// Plain text message does not have any bounds so we just use stream
		// boundaries, i.e. where message starts and where message ends
		int partSize = size - pos;

		// Example: with size 5000 and pos 1200 after the headers, the part records 3800. The
		// top-level type, encoding and charset describe the whole body here.
		part.setType(emailContentType == null ? PLAIN_TEXT_CONTENT_TYPE
				: emailContentType);
		part.setEncoding(encoding == null ? DEFAULT_ENCODING : encoding);
		part.setCharset(charset);
		this.textPartExist = true;
		FileCacheWriteAccessor acc = getFileCacheWriteAccessor(partSize, part, msg);
		Writer fw = getDecodingWriter(acc.getOutputStream(), encoding, charset);

		try {
			// The write comes before the EOF check, so the line read when input ends is still
			// written.
			while (true) 
			{
				nextLine();
				
				if (buf.length() > 0)
				{
					fw.write(lastLine);
				}
				if (isEOF) {
					break;
				}
			}
		} catch (EOFException exception) {
			if (logger.isFineLoggable) {
				logger.fine("Reached the end of input stream");
			}
		} 
		finally {
			// The writer is closed before the accessor so data buffered in the decoder chain
			// reaches the cache; this also runs after an EOFException.
			fw.flush();
			fw.close();
			acc.close();
		}

		savePartToMessage(part, partSize, acc);
	}

	/**
	 * The returned writer feeds the transfer decoder, which feeds the charset transcoder, which
	 * feeds os. A quoted-printable part with a non-transparent charset is therefore decoded first
	 * and then converted to UTF-8.
	 */
	public Writer getDecodingWriter(OutputStream os, String encoding, String charset) throws IOException {
		Object o = os;

		charset = (charset == null) ? null : CharsetSupport.getCharsetName(charset);

		// check that charset is valid and supported
		if ((charset != null) && (!CharsetSupport.isTransparent(charset))) {
			// If the charset cannot be transcoded, the bytes are stored unconverted and only an
			// info line is logged.
			try {
				o = new TranscodingOutputStream((OutputStream) o, charset, "UTF-8");
			} catch (IllegalArgumentException e) {
				if (logger.isInfoLoggable) {
					logger.info("Unsupported encoding " + charset);
				}
			} catch (UnsupportedEncodingException e) {
				if (logger.isInfoLoggable) {
					logger.info("Unsupported encoding " + charset);
				}
			}
		}

		// input stream has specified encoding
		if (encoding != null) {
			if (encoding.equalsIgnoreCase("quoted-printable")) {
				o = new QuotePrintableDecoderOutputStream((OutputStream) o);
			} else if (encoding.equalsIgnoreCase("base64")) {
				OutputStream os1 = new BufferedOutputStream((OutputStream)o);
				o = new Base64.OutputStream(os1, 0);
			}
		}

		return new BufferedCharWriter((OutputStream) o, 1024);
	}

	private void parseTextPart() throws IOException, SyncFailedException, MessageParseException {
		
		Part part = new Part();
		FileCacheWriteAccessor acc = null;
		// The stored size is the advance of pos from here, not the decoded length.
		int startPos = pos;

		part.setType(partContentType == null ? PLAIN_TEXT_CONTENT_TYPE
				: partContentType);
		part.setEncoding(encoding == null ? DEFAULT_ENCODING : encoding);
		part.setCharset(charset);
		
		/* An HTML part always gets the main text writer. A non-HTML text part
		 * gets the alternative text writer when an HTML part has already been seen,
		 * otherwise the main text writer.
		 */
		if (part.getMimeType().contains(HTML_TEXT_CONTENT_TYPE)) {
			acc = getFileCacheWriteAccessor(DEFAULT_PART_SIZE * 1, part, msg);
			this.htmlPartExist = true;
		} else {
			if (this.htmlPartExist) {
				acc = getAlternativeFileCacheWriteAccessor(DEFAULT_PART_SIZE * 1, part, msg);
			} else {
				acc = getFileCacheWriteAccessor(DEFAULT_PART_SIZE * 1, part, msg);
			}
			this.textPartExist = true;
		}
		
		Writer fw = getDecodingWriter(acc.getOutputStream(), encoding, charset);
				
		try {
			// Stops when buf holds a delimiter of the current boundary, leaving that line in buf
			// for nextPart.
			while (!isEndOfPart() && !isEOF) {
				nextLine();
				// don't append \n to the line
				if (buf.length() > 0)
				{
					fw.write(lastLine);
				}
			}
		} catch (EOFException exception) {
			if (logger.isFineLoggable) {
				logger.fine("Reached the end of input stream");
			}
		} finally {
			fw.flush();
			fw.close();
			acc.close();
		}

		savePartToMessage(part, pos - startPos, acc);
	}

	/**
	 * Parse an inline text part as both an attachment and as a main text part
	 * @throws SyncFailedException 
	 */
	private void parseInlineTextPart() throws IOException, SyncFailedException, MessageParseException {
		Part part = new Part();
		int startPos = pos;

		part.setType(partContentType == null ? PLAIN_TEXT_CONTENT_TYPE
				: partContentType);
		part.setEncoding(encoding == null ? DEFAULT_ENCODING : encoding);
		part.setDisplayName(null);
		part.setCharset(charset);
		
		// parseMessage later reads this inline flag through isInlineAttachment and gives the part
		// an attachment number.
		String mimeParams = part.getMimeParams();
		JSONObject params = null;
		try {
			if (mimeParams == null) {
				params = new JSONObject();
			} else {
				params = new JSONObject(mimeParams);
			}
			params.put("attachmentType", INLINE_ATTACHMENT_TYPE);
			part.setMimeParams(params.toString());
		} catch (JSONException e) {
			logger.warning("Unable to set inline attachment type to email part: ", e);
		}
		
		// Example: with two parts already collected, the file is "Part 2.txt".
		fileName = generatePartName(".txt");
		
		// get the accessor for the part text
		FileCacheWriteAccessor partAcc = new FileCacheWriteAccessor(FileCache.ATTACHMENT_CACHE,
				fileSize, System.currentTimeMillis(), fileName);
		String uri = partAcc.getFilename();
		Writer partFw = getDecodingWriter(partAcc.getOutputStream(), encoding, charset);

		part.setUri(uri);
		
		// we also need to merge it with the email body if it's a text part
		FileCacheWriteAccessor textAcc = null;
		Writer textFw = null;
		// text/plain is appended to the existing body text. Any other text type also goes through
		// getFileCacheWriteAccessor, and sets htmlPartExist, only while no HTML part has been
		// seen; otherwise it is kept only as the attachment.
		if (PLAIN_TEXT_CONTENT_TYPE.equalsIgnoreCase(partContentType)) {
			textAcc = msg.getExistingTextWriter(false);
			textFw = getDecodingWriter(textAcc.getAppendableOutputStream(), encoding, charset);
		} else if (!this.htmlPartExist) {
			textAcc = getFileCacheWriteAccessor(DEFAULT_PART_SIZE * 1, part, msg);
			textFw = getDecodingWriter(textAcc.getOutputStream(), encoding, charset);
			this.htmlPartExist = true;
		}

		try {
			while (!isEndOfPart() && !isEOF) {
				nextLine();
				// don't append \n to the line
				if (buf.length() > 0) {	
					partFw.write(lastLine);
					
					// Each line goes to both writers, so the attachment and the merged body hold
					// the same content.
					if (textFw != null) {
						textFw.write(lastLine);
					}
				}
			}
		} catch (EOFException exception) {
			if (logger.isFineLoggable) {
				logger.fine("Reached the end of input stream");
			}
		} finally {
			// Both chains are closed here so partial content is kept even after an EOFException.
			partFw.flush();
			partFw.close();
			partAcc.close();
			
			if (textFw != null) {
				textFw.flush();
				textFw.close();
				textAcc.close();
			}
			
		}

		savePartToMessage(part, pos - startPos, partAcc);
		
	}
	
	private void parseAttachment(String fn) throws IOException, SyncFailedException, MessageParseException {
		Part part = new Part();
		
		// getCacheFileName reduces the cache name to its last path segment, while the full fn
		// stays the display name.
		FileCacheWriteAccessor acc = new FileCacheWriteAccessor(FileCache.ATTACHMENT_CACHE,
				fileSize, System.currentTimeMillis(), getCacheFileName(fn));
		String uri = acc.getFilename();
		int startPos = pos;
		Writer fw = getDecodingWriter(acc.getOutputStream(), encoding, charset);

		if (logger.isFinerLoggable) {
			logger.finer("Attachment stored at: " + fn);
		}

		part.setType(partContentType);
		part.setDisplayName(fn);
		part.setEncoding(encoding);
		part.setUri(uri);
		// Added before the body is read, unlike text parts, which savePartToMessage adds
		// afterwards.
		partList.add(part);
		
		// set the content ID only for inline parts or parts that carry one
		if (!INLINE_ATTACHMENT_TYPE.equalsIgnoreCase(attachmentType) && contentId == null) {
			// the part is not an inline attachment and it doesn't contain a contentId either,
			// so the email is marked as having an attachment
			msg.setHasAttachment(true);
		} else if (partContentType.startsWith(TEXT_CONTENT_TYPE)) {
			// the part is a text part
			part.setContentId(contentId);
		} else if (contentId == null) {
			// the part is an inline non-text part without a contentID, we consider it as an attachment
			msg.setHasAttachment(true);
		} else {
			// the part is a non-text part with a contentID
			part.setContentId(contentId);
		}
		
		try {
			while (!isEndOfPart() && !isEOF) {
				nextLine();
				// don't append \n to the line
				if (buf.length() > 0)
				{
					fw.write(lastLine);
				}
			}
		} catch (EOFException exception) {
			if (logger.isFineLoggable) {
				logger.fine("Reached the end of input stream");
			}
		} finally {
			fw.flush();
			fw.close();
			acc.close();
		}

		// Set this after the fill.
		fileSize = (fileSize == 0 ? (pos - startPos) : fileSize);
		// A declared size wins: a declared 2048 stays 2048 even if 2800 were consumed; with no
		// declared size, 2800 is used. The same value marks the attachment fully loaded.
		part.setSize(fileSize);
		part.setSizeLoaded(part.getSize());
		part.setAttachment_load_progress(part.getSize());

	}

	private boolean isEndOfPart() {
		// The start test is a prefix match, so the close delimiter satisfies it too.
		return isEndBoundary(boundary) || isStartBoundary(boundary);
	}

	/**
	 * Returns the last path segment of the given name for use in the file cache.
	 */
	private String getCacheFileName(String fn) {
		// "C:\docs\a.pdf" gives "a.pdf"; "dir/" gives an empty name, which is replaced by a
		// generated one.
		String name = fn.substring(Math.max(fn.lastIndexOf('/'), fn.lastIndexOf('\\')) + 1);
		if (name.trim().length() == 0 || name.equals(".") || name.equals("..")) {
			return generatePartName("");
		}
		return name;
	}

	private void parseAttachment() throws IOException, SyncFailedException, MessageParseException {
		// Example: with three parts collected, an unnamed text/html part becomes "Part 3.html" and
		// an unnamed image "Part 3".
		if (fileName == null) {
			if (partContentType.startsWith(TEXT_CONTENT_TYPE)) {
				fileName = generatePartName(
						partContentType.contains(HTML_TEXT_CONTENT_TYPE) ? ".html"
								: ".txt");
			} else {
				fileName = generatePartName("");
			}
		} else {
			// Supplied names are run through the RFC 2047 decoder so encoded-word names are stored
			// decoded.
			fileName = (new Rfc2047Parser(fileName)).decode();
		}
		
		parseAttachment(fileName);
		
	}

	private void parseRfc822Message() throws IOException, SyncFailedException, MessageParseException {
		if (fileName == null) {
			fileName = generatePartName(".eml");
		} else {
			fileName = (new Rfc2047Parser(fileName)).decode();
		}

		parseAttachment(fileName);
	}

	/**
	 * Records the size as both total and loaded. msg.save() here takes no batch, unlike the saves
	 * in parseMessage, and a failure is only logged.
	 */
	private void savePartToMessage(Part part, int partSize, FileCacheWriteAccessor acc) throws IOException {
		try {
			part.setSizeLoaded(partSize);
			part.setSize(partSize);
			
			partList.add(part);
			
			msg.setMessageTextLoaded(true);

			acc.close();

			msg.save();
		} catch (ActiveRecordException are) {
			logger.warning("Failed to persit message text", are);
		}
	}
	
	private FileCacheWriteAccessor getFileCacheWriteAccessor(int size, Part part, Email msg) throws IOException {
		// The HTML check picks the message's HTML writer or its plain-text writer.
		return msg.getTextWriter(size, part.getMimeType().contains(HTML_TEXT_CONTENT_TYPE));
	}
	
	private FileCacheWriteAccessor getAlternativeFileCacheWriteAccessor(int size, Part part, Email msg) throws IOException {
		// Used for plain text that arrives after an HTML part, so it does not replace the HTML
		// body.
		return msg.getAlternativeTextWriter(size, part.getMimeType().contains(HTML_TEXT_CONTENT_TYPE));
	}
	
	private boolean isStartBoundary(String boundary) {
		// Trimming makes surrounding whitespace and line endings irrelevant; any text after the
		// boundary still matches.
		String str = (buf == null ? "" : buf.toString()).trim();
		return str.startsWith("--" + boundary);
	}

	private boolean isEndBoundary(String boundary) {
		String str = (buf == null ? "" : buf.toString()).trim();
		// Must match exactly after trimming, e.g. "--FOO--" for boundary FOO.
		return str.equals("--" + boundary + "--");
	}
	
	private void initHeaderTypeMap() {
		// Keys are lowercased so getHeaderType matches any capitalization.
		headerTypeMap = new HashMap<String, HeaderType>();
		
		headerTypeMap.put("Content-Disposition".toLowerCase(), HeaderType.ContentDisposition);
		headerTypeMap.put("Content-ID".toLowerCase(), HeaderType.ContentId);
		headerTypeMap.put("Content-Location".toLowerCase(), HeaderType.ContentLocation);
		headerTypeMap.put("Content-Transfer-Encoding".toLowerCase(), HeaderType.ContentTransferEncoding);
		headerTypeMap.put("Content-Type".toLowerCase(), HeaderType.ContentType);
	}
	
	/**
	 * Returns a <code>HeaderType</code> according to the given name.
	 */
	private HeaderType getHeaderType(String name) {
		// Example: "CONTENT-type " maps to ContentType.
		String fName = name.trim().toLowerCase();
		HeaderType type = headerTypeMap.get(fName);
		return (type == null ? HeaderType.Unknown : type); 
	}
	
	/**
	 * This method generates a part name in the form of Part <partList size><passed in extension>. 
	 * @param fileExt The file extension of the part name.
	 * @return A part name of the form Part <partList size><passed in extension>.
	 */
	private String generatePartName(String fileExt) {
		// Example: with three parts collected and ".txt", the name is "Part 3.txt".
		return "Part " + partList.size() + fileExt;	
	}
}
