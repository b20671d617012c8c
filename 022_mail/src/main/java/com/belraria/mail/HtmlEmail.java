package com.belraria.mail;

import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.pim.Part;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.List;

public class HtmlEmail
{
	/**
	 * 0xfa00 = 64000. Bodies at or under this many bytes are used as they are for reply or
	 * forward; longer ones are cut to this many chars.
	 */
	private static int MAX_REPLY_OR_FORWARD_TEXT_LENGTH = 0xfa00;

	private static final MailLogger logger = MailLogger.getLogger();

	private static final String HTML_DIRECTORY = "temp_html_email";

	private Email msg;
	private File msgText;

	private static final String HEADER_ELEMENT_ADDITIONS = "<meta name=\"viewport\" content=\"width=320px; height=32px;\">";
	// initial-scale means use page content its original size though user can still scale up or down.
	private static final String RE_FWD_HEADER_ELEMENT_ADDITIONS = "<meta name=\"viewport\" content=\"initial-scale = 1.0\">";
	private static final String MESSAGE_CSS_LOCATION = "/stylesheets/message.css";
	private static final String MESSAGE_STYLING = "<style>body { word-wrap:break-word; } </style>";
	private static final String MESSAGE_BLOCKQUOTE_STYLING =
			"<style>body { word-wrap:break-word; } "
					+
					"blockquote blockquote {"
					+
					"border-left:1px solid rgb(204,204,204) !important; "
					+
					"margin-left: 1px !important; "
					+
					"padding-left:1px !important; "
					+
					"border-right: 0px !important; "
					+
					"margin-right: 0px !important; "
					+
					"padding-right: 0px !important"
					+
					"} "
					+
					"</style>";

	private static final int MAX_TEMPFILE_AGE = 3600000; // 1 hour in milliseconds
	/**
	 * Above this many entries, cleanupIfFull wipes the whole directory rather than trimming it.
	 */
	private static final int MAX_TEMP_EMAILS = 500;

	public HtmlEmail(final Email m, final File mt)
	{
		this.msg = m;
		this.msgText = mt;
	}

	public void generateHtmlFromText(final Reader in, Writer w) throws IOException
	{
		String headerAdditions;
		headerAdditions = getHeaderAdditions();

		// The buffered wrapper is flushed at the end but not closed, so the caller must close the
		// writer it passed in.
		w = new BufferedWriter(w);
		w.write("<html><head>" + headerAdditions + "</head><body>");
		char[] buf = new char[1024];

		// the state of the previous characters decides how whitespace and line ends
		// are rendered; a soft line end (EOL) only becomes a <br /> once the
		// following character is known.
		final int NONE = 10;
		final int NUM = 35;
		final int ALPHA = 65;
		final int WHITE = 32;
		final int EOL = 36;
		final int USYM = 45;
		final int UALPH = 95;
		int mode = NONE;
		// Counts every char since the last newline, including the newline itself and dropped CRs;
		// it decides between hard and soft breaks.
		int lineLength = 0;
		while (true)
		{
			int len = in.read(buf);
			if (len < 0)
				break;

			for (int i = 0; i < len; ++i)
			{
				char c = buf[i];
				String append = "";
				boolean forceBreak = false;
				int oldMode = mode;
				lineLength++;
				switch (c)
				{
				default:
					mode = ALPHA;
					append = String.valueOf(c);
					break;
				// & is escaped but leaves mode unchanged, unlike < and >.
				case 38: // &
					append = "&amp;";
					break;
				case 60: // <
					mode = ALPHA;
					append = "&lt;";
					break;
				case 62: // >
					mode = ALPHA;
					append = "&gt;";
					forceBreak = true;
					break;
				case 32: // ' '
				case 9: // <TAB>
					// Whitespace at line start, or after other whitespace, becomes non-breaking (a
					// tab as four), so indentation and runs of spaces survive; the first space
					// after text stays breakable.
					if (mode == NONE || mode == WHITE)
					{
						append = (c == 9) ? "&nbsp;&nbsp;&nbsp;&nbsp;" : "&nbsp;";
						forceBreak = true;
					}
					else
					{
						append = " ";
					}
					mode = WHITE;
					break;
				case 10: // NL
					// A line made only of two of the symbols _ * -, such as '--', ends in mode
					// UALPH and gets an extra break here, as does any line over 80 counted chars.
					if (mode == UALPH || lineLength > 80)
					{
						w.write("<br />\n");
					}
					// Empty lines, and lines under 50 counted chars, end in a hard break, so 'Hi'
					// followed by a newline gives '<br />'. A longer line gets a soft break: a
					// space in mode EOL, turned into '<br />' below only if the next char forces
					// it. For example, a 60-char line followed by '- item' writes a space, then
					// '<br />' before the '-'.
					if (mode == NONE || mode == EOL || lineLength < 50)
					{
						forceBreak = true;
						append = "<br />\n";
						mode = NONE;
					}
					else
					{
						append = " ";
						mode = EOL;
					}
					lineLength = 0;
					break;
				case 48: // 0
				case 49: // 1
				case 50: // 2
				case 51: // 3
				case 52: // 4
				case 53: // 5
				case 54: // 6
				case 55: // 7
				case 56: // 8
				case 57: // 9
					// Digits force a break after a soft line end, so numbered items start on their
					// own line.
					mode = NUM;
					forceBreak = true;
					append = String.valueOf(c);
					break;
				case 95: // _
				case 42: // *
				case 45: // -
					forceBreak = true;
					// A symbol right at line start enters USYM and a second one enters UALPH;
					// anywhere else these symbols count as text.
					if (mode == EOL || mode == NONE)
					{
						mode = USYM;
					}
					else if (mode == USYM)
					{
						mode = UALPH;
					}
					else
					{
						mode = ALPHA;
					}
					append = String.valueOf(c);
					break;
				case 13: // CR
					break;
				}
				if (oldMode == EOL && forceBreak)
				{
					w.write("<br />\n");
				}
				w.write(append);
			}
		}

		w.write("</body></html>");
		w.flush();
		return;
	}

	public File generateHtml() throws IOException
	{
		// Named by message id, so an existing file is returned without being rebuilt; only the
		// cleanup methods remove it.
		String fileName = HTML_DIRECTORY + "/" + msg.getIdAsString() + ".html";
		File htmlFile = new File(fileName);
		if (htmlFile.exists())
			return htmlFile;

		File htmlDir = new File(HTML_DIRECTORY);
		if (!htmlDir.exists())
		{
			htmlDir.mkdir();
		}

		try
		{
			// Cleanup errors are only logged, and rendering continues.
			cleanupIfFull();
		}
		catch (Exception e)
		{
			logger.warning("Error cleaning temp html directory: ", e);
		}

		boolean isHtml = msg.isHtml();
		// a text body stored under an .html name marks the message as HTML
		if (!isHtml && msgText.getPath().endsWith(".html"))
		{
			msg.setHtml(true);
			isHtml = true;
			try
			{
				// If saving the flag fails, the error is logged and the body is still rendered as
				// HTML.
				msg.save();
			}
			catch (ActiveRecordException e)
			{
				logger.warning("Exception", e);
			}
		}

		FileInputStream in = new FileInputStream(msgText);
		Reader r = new InputStreamReader(in, "UTF-8");
		FileOutputStream out = new FileOutputStream(htmlFile);
		Writer w = new OutputStreamWriter(out, "UTF-8");
		if (isHtml)
		{
			logger.fine("Generating HTML from email HTML content at " + fileName);
			prepareHtml(r, w);
		}
		else
		{
			logger.fine("Generating HTML from text content at " + fileName);
			generateHtmlFromText(r, w);
		}
		// generateHtmlFromText only flushes its buffered wrapper, so in the text path this close
		// is what releases the output file.
		r.close();
		w.close();

		return htmlFile;
	}

	public void prepareHtml(final Reader in, final Writer out) throws IOException
	{
		List<Part> parts = msg.getPartList();
		boolean modified = false;

		Writer w = new BufferedWriter(out);

		char[] buf = new char[16384];
		int start = 0;
		int len;
		String html;
		String headerAdditions;

		headerAdditions = getHeaderAdditions();
		// Only this first read, up to 16384 chars, is searched for <head> and <body> and passed
		// through replaceContentLocation. The matches are exact and case-sensitive, so '<HEAD>' or
		// '<body class=...>' is not found.
		len = in.read(buf);
		if (len < 0)
		{
			// empty content
			len = 0;
		}
		html = String.copyValueOf(buf, 0, len);

		int headerIndex = html.indexOf("<head>");
		int bodyIndex = html.indexOf("<body>");

		if (headerIndex < 0)
		{
			// we add it if there wasn't one, so we know we have a <html><head>... at the start
			// no preexisting header then
			if (bodyIndex >= 0) // and drop any text before the <body>
			{
				bodyIndex += 6; // "<body>"
				html = html.substring(bodyIndex);
				len -= bodyIndex;
			}
			w.write("<html><head>" + headerAdditions + "</head><body>");
		}
		else
		{
			// Everything through '<head>' is copied unchanged, and the additions are inserted
			// right after it.
			headerIndex += 6; // "<head>"
			w.write(html.substring(0, headerIndex));
			w.write(headerAdditions);
			html = html.substring(headerIndex);
			len -= headerIndex;
		}

		// do this for replaceContentLocation and the later search for cid fields.
		html = replaceContentLocation(html, len, parts);
		len = html.length();

		while (len > 0)
		{
			StringBuilder tsb = new StringBuilder(len);
			start = 0;
			int cid;
			while ((cid = html.indexOf("cid:", start)) > 0)
			{
				int i;
				for (i = cid + 4; i < len; ++i)
				{
					if (html.charAt(i) == '"')
						break;
				}

				String id = html.substring(cid + 4, i);

				boolean found = false;
				for (Part p : parts)
				{
					String pcid = p.getContentId();
					if (pcid == null || !pcid.equals(id))
						continue;

					modified = true;

					// write out everything so far and then replace from cid to i.
					tsb.append(html.substring(start, cid));
					tsb.append("file://" + p.getUri());
					start = i;
					found = true;

					break;
				}

				if (!found)
				{
					// don't change it, just pass it through
					tsb.append(html.substring(start, i));
					start = i;
				}
			}
			// Once set, modified stays true for later chunks; the full chunk is still written,
			// because tsb plus the tail from start covers it.
			if (modified)
			{
				w.write(tsb.toString());
				w.write(html.substring(start));
			}
			else
			{
				w.write(html);
			}

			// A read of -1 or 0 leaves html unchanged, and the loop stops because len is no longer
			// positive.
			len = in.read(buf);
			if (len > 0)
			{
				html = String.copyValueOf(buf, 0, len);
			}
		}

		// Closing tags are added whenever the first chunk had no '<body>', even when it had a
		// '<head>'.
		if (bodyIndex < 0)
		{
			// there wasn't a body, so we opened one
			w.write("</body></html>");
		}
		w.flush();
		// Closing the buffered wrapper also closes the writer passed in.
		w.close();
	}

	private String replaceContentLocation(final String html, final int len, final List<Part> parts)
	{
		StringBuffer sb = new StringBuffer();
		String prefix = "<img src=\"";
		String suffix = "\">";

		int pos = 0;
		int ix;
		int endix;
		while (true)
		{
			ix = html.indexOf(prefix, pos);
			if (ix < 0)
			{
				break;
			}

			// found something
			ix += prefix.length();
			endix = html.indexOf(suffix, ix);
			if (endix < 0)
			{
				// FIXME should grow html a bit to make sure we get the entire string
				break;
			}

			String location = html.substring(ix, endix);
			String filename = findPartLocation(parts, location);
			// copy first then check for replacement string
			sb.append(html.substring(pos, ix));
			if (filename == null)
			{
				sb.append(location);
			}
			else
			{
				sb.append(filename);
			}
			pos = endix;
		}

		// pos stays 0 only when no complete img src was found, in which case the input is returned
		// as it is.
		if (pos == 0)
		{
			// no matches, just return it
			return html;
		}
		else
		{
			sb.append(html.substring(pos));
			return sb.toString();
		}
	}

	private String findPartLocation(final List<Part> parts, final String location)
	{
		for (Part p : parts)
		{
			String pcid = p.getContentId();
			if (pcid == null || !pcid.equals(location))
				continue;

			return "file://" + p.getUri();
		}

		return null;
	}

	public File getTruncatedMessageHtml() throws IOException
	{
		// Compares the file size in bytes against the limit; a short body is returned as the
		// original file, not as a copy.
		if (msgText.exists() && msgText.length() <= MAX_REPLY_OR_FORWARD_TEXT_LENGTH)
		{
			return msgText;
		}

		String fileName = HTML_DIRECTORY + "/" + msg.getIdAsString() + "_sendtext.html";
		File htmlFile = new File(fileName);
		if (htmlFile.exists())
			return htmlFile;

		File htmlDir = new File(HTML_DIRECTORY);
		if (!htmlDir.exists())
		{
			htmlDir.mkdir();
		}

		FileInputStream in = new FileInputStream(msgText);
		Reader r = new InputStreamReader(in, "UTF-8");
		FileOutputStream out = new FileOutputStream(htmlFile);
		Writer w = new OutputStreamWriter(out, "UTF-8");

		char[] readBuff = new char[] { '\0' };
		if (msgText.exists())
		{
			// Reads at most 64000 chars in one read call and writes whatever that call returns,
			// dropping the rest.
			int length = (int) msgText.length();
			if (length > MAX_REPLY_OR_FORWARD_TEXT_LENGTH)
			{
				length = MAX_REPLY_OR_FORWARD_TEXT_LENGTH;
			}

			try
			{
				readBuff = new char[length];
				int count = r.read(readBuff, 0, length);
				if (count > 0)
				{
					w.write(readBuff, 0, count);
				}
			}
			catch (FileNotFoundException e)
			{
				logger.warning("Unable to generate the file for email's reply/forward text", e);
			}
			catch (IOException e)
			{
				logger.warning("Unable to generate the file for email's reply/forward text", e);
			}
		}

		r.close();
		w.close();

		return htmlFile;
	}

	/*
	 * This generates the viewport meta tag and either inline <style> tags or a <style> tag
	 * plus a <link> to the message stylesheet.
	 */
	private String getHeaderAdditions()
	{
		StringBuilder addition = new StringBuilder();

		// add viewport tag
		if (isRepliedOrForwardedMail())
		{
			addition.append(RE_FWD_HEADER_ELEMENT_ADDITIONS);
		}
		else
		{
			addition.append(HEADER_ELEMENT_ADDITIONS);
		}

		// without a known app location, fall back to inline styling
		String emailAppLocation = MailService.getService().getEmailAppLocation();
		if (emailAppLocation == null)
		{
			addition.append(MESSAGE_BLOCKQUOTE_STYLING);
		}
		else
		{
			addition.append(MESSAGE_STYLING);
			addition.append("<link href=\"").append(emailAppLocation).append(MESSAGE_CSS_LOCATION)
					.append("\" media=\"screen\" rel=\"stylesheet\" type=\"text/css\"/>");
		}
		return addition.toString();
	}

	private boolean isRepliedOrForwardedMail()
	{
		// The check is case-insensitive, so 'Re:' and 'FW:' match but 'Fwd:' does not.
		String summary = msg.getSummary().toLowerCase();
		return (summary.startsWith("re:") || summary.startsWith("fw:"));
	}

	public static synchronized void cleanup()
	{
		// delete files more than 1 hour old from the temp html dir
		long purgeTime = System.currentTimeMillis() - MAX_TEMPFILE_AGE;
		File f = new File(HTML_DIRECTORY);
		cleanDirectory(f, purgeTime);
	}

	public static synchronized void cleanupAll()
	{
		// delete all files from the temp html dir
		File f = new File(HTML_DIRECTORY);
		cleanDirectory(f, Long.MAX_VALUE);
	}

	public static synchronized void cleanupIfFull()
	{
		File f = new File(HTML_DIRECTORY);

		// if we have too many emails, delete them all
		String[] fileNames = f.list();
		// list() returns null when the directory does not exist, and then nothing is deleted.
		if (fileNames != null && fileNames.length > MAX_TEMP_EMAILS)
		{
			cleanDirectory(f, Long.MAX_VALUE);
		}
	}

	private static void cleanDirectory(final File dir, final long purgeTime)
	{
		// A purgeTime of Long.MAX_VALUE makes every file count as old, so cleanupAll and
		// cleanupIfFull delete everything, while cleanup uses the current time minus one hour.
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files)
		{
			if (f.isDirectory())
			{
				// Subdirectories are emptied first so the directory itself can then be deleted; a
				// false result from File.delete is ignored.
				cleanDirectory(f, purgeTime);
			}

			if (f.lastModified() < purgeTime)
			{
				f.delete();
			}
		}
	}
}
