/*
 * Represents a stored e-mail message on top of Message, adding mail-specific columns that the
 * ResultSet constructor reads back by name. The body text lives in a file cache under a generated
 * key rather than in a column. setMessageText and getTextWriter open an EmailCacheWriteAccessor
 * and record its key, and closing that accessor calls updatePreviewText, which reads the body back
 * and stores up to 128 preview characters. setSummary keeps a checksum of the subject without
 * reply or forward prefixes. setMoveFolder and setDeleted both drive the shared invisible flag.
 */
package com.belraria.mail;

import com.belraria.mail.eas.EasEvent;
import com.belraria.mail.util.FileCacheReadAccessor;
import com.belraria.mail.util.FileCacheWriteAccessor;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.pim.Message;
import com.belraria.pim.Part;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public class Email extends Message
{
	static final long serialVersionUID = 6L;
	/**
	 * Lower numbers mean higher priority; the subject constructor starts at UNKNOWN_PRIORITY.
	 */
	public static final int UNKNOWN_PRIORITY = 0;
	public static final int HIGHEST_PRIORITY = 1;
	public static final int HIGH_PRIORITY = 2;
	public static final int NORMAL_PRIORITY = 3;
	public static final int LOW_PRIORITY = 4;
	public static final int LOWEST_PRIORITY = 5;
	/**
	 * Most characters a preview holds; setPreviewTextFromOriginal reads up to 64 times this (8192
	 * chars) of the body to build it.
	 */
	static final int PREVIEW_TEXT_LIMIT = 128;
	/**
	 * Size hint used when getExistingTextWriter has to create a new body file.
	 */
	private static final int DEFAULT_ESTIMATE_TEXT_SIZE = 1000000;
	private static final Pattern BODY_REGEX = Pattern.compile("<\\/?body[^>]*>", Pattern.CASE_INSENSITIVE);

	private String messageId = null;
	private String replyId = null;
	/**
	 * Sort key for compareTo and one of the indexed columns.
	 */
	private int uid;
	private String serverId = null;
	/**
	 * A value of -1 tells setFlags to record the current flags as the last synced state before
	 * changing them.
	 */
	private int lastSyncedFlags;
	private long modTime;
	private long deviceTimeStamp;
	/**
	 * Checksum of the lower-cased subject with reply and forward prefixes removed; recomputed by
	 * setSummary.
	 */
	private long summaryCRC32;
	private String moveFolder;
	private int subCount;
	private boolean invisible;
	private String previewText;
	private String envelope;
	private String textLocation;
	private String htmlLocation;
	private boolean fullyLoaded;
	/**
	 * New e-mails start as loaded; the ResultSet constructor overwrites it with the stored value.
	 */
	private boolean messageTextLoaded = true;
	private boolean html;
	/**
	 * Key of the main body file in FileCache.BODY_CACHE; getTextReader and textFileExists depend
	 * on it.
	 */
	private String textCacheKey;
	private String altTextCacheKey;
	private Association.One<EasEvent> event = belongsTo(EasEvent.class);
	private long meetingResponseCode = 0L;
	/**
	 * Characters skipped at the start of an HTML preview until the first visible character is
	 * written.
	 */
	private static final String whiteSpace = "\n\r \t";

    /**
     * The subject is assigned to the summary field directly, not through setSummary, so
     * summaryCRC32 stays 0 until setSummary is called.
     */
    public Email(String subject)
    {
        this.priority = UNKNOWN_PRIORITY;
        this.summary = subject;
        this.setOutgoing(false);
        this.email = true;
        deviceTimeStamp = System.currentTimeMillis();
    }

    public Email()
    {
        this.setOutgoing(false);
        this.email = true;
        deviceTimeStamp = System.currentTimeMillis();
    }

    /**
     * Column names must match these field names; restoring html and both cache keys lets the
     * readers find files written earlier.
     */
    public Email(ResultSet rs) throws SQLException
    {
        super(rs);
        messageId = rs.getString("messageId");
        replyId = rs.getString("replyId");
        uid = rs.getInt("uid");
        serverId = rs.getString("serverId");
        lastSyncedFlags = rs.getInt("lastSyncedFlags");
        modTime = rs.getLong("modTime");
        deviceTimeStamp = rs.getLong("deviceTimeStamp");
        summaryCRC32 = rs.getLong("summaryCRC32");
        moveFolder = rs.getString("moveFolder");
        subCount = rs.getInt("subCount");
        invisible = rs.getBoolean("invisible");
        previewText = rs.getString("previewText");
        envelope = rs.getString("envelope");
        textLocation = rs.getString("textLocation");
        htmlLocation = rs.getString("htmlLocation");
        fullyLoaded = rs.getBoolean("fullyLoaded");
        messageTextLoaded = rs.getBoolean("messageTextLoaded");
        meetingResponseCode = rs.getLong("meetingResponseCode");
        html = rs.getBoolean("html");
        textCacheKey = rs.getString("textCacheKey");
        altTextCacheKey = rs.getString("altTextCacheKey");
        this.email = true;
    }

    /**
     * Column names to index for this record type.
     */
    public static List<String> getIndices()
    {
        List<String> indices = new ArrayList<String>();
        indices.add("timeStamp");
        indices.add("uid");
        return indices;
    }

    /**
     * Sorts by descending uid: with this.uid 5 and the other's uid 9 it returns 1, so the higher
     * uid comes first; any argument that is not an Email throws ClassCastException.
     */
    public int compareTo(Object obj)
    {
        int uid1 = this.uid;
        int uid2 = ((Email) obj).uid;

        if (uid2 > uid1)
            return 1;
        if (uid2 < uid1)
            return -1;
        return 0;
    }

    protected boolean verifyMessage()
    {
        return true;
    }

    /**
     * On a lookup failure the stack trace is printed and null is returned rather than an empty
     * list.
     */
    public List<Part> getPartList()
    {
        try
        {
            return parts.findAll();
        } catch (ActiveRecordException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public String getMessageId()
    {
        return messageId;
    }

    public void setMessageId(String messageId)
    {
        this.messageId = messageId;
    }

    public String getReplyId()
    {
        return replyId;
    }

    public Long getModTime()
    {
        return modTime;
    }
    
    public Long getDeviceTimeStamp()
    {
    	return deviceTimeStamp;
    }

    public void setReplyId(String replyId)
    {
        this.replyId = replyId;
    }

    public int getUid()
    {
        return uid;
    }

    public void setUid(int uid)
    {
        this.uid = uid;
    }

    /**
     * Attachments are the parts with a display name; if the lookup throws, the parts gathered so
     * far are returned.
     */
    public ArrayList<Part> getAttachmentParts()
    {
        ArrayList<Part> atts = new ArrayList<Part>();
        try
        {
            for (Part p : parts.findAll())
            {
                Part part = (Part) p;
                if (part.getDisplayName() != null)
                    atts.add((Part) part);
            }
        } catch (ActiveRecordException e)
        {
            e.printStackTrace();
        }
        return atts;
    }

    public String getServerId()
    {
        return serverId;
    }

    public void setServerId(String serverId)
    {
        this.serverId = serverId;
    }

    /**
     * Returns the first part at location "1" whose MIME type starts with "text" in any case, or
     * null if none matches.
     */
    public Part getTextPart()
    {
        for (Part p : getPartList())
        {
            if (p.getLocation().equals("1") && p.getMimeType().toLowerCase().startsWith("text"))
                return p;
        }
        return null;
    }

    /**
     * A part counts as loaded when its loaded size equals its declared size; a null part gives
     * false.
     */
    public static boolean isPartFullyLoaded(Part part)
    {
        if (part != null && part.getSizeLoaded() == part.getSize())
            return true;
        return false;
    }

    public boolean isTextPartFullyLoaded()
    {
        return isPartFullyLoaded(getTextPart());
    }

    public Association.Many<Part> getParts()
    {
        return parts;
    }

    public int getLastSyncedFlags()
    {
        return lastSyncedFlags;
    }

    public void setLastSyncedFlags(int lastSyncedFlags)
    {
        this.lastSyncedFlags = lastSyncedFlags;
    }

    /**
     * Example: lastSyncedFlags -1 and flags 3, then setFlags(7) leaves lastSyncedFlags 3 and flags
     * 7; a later setFlags(1) keeps lastSyncedFlags at 3.
     */
    public void setFlags(int flags)
    {
        if (lastSyncedFlags == -1)
            lastSyncedFlags = this.flags;
        this.flags = flags;
    }

    /**
     * Every save stamps the current time into modTime.
     */
    public void beforeSave()
    {
        this.modTime = System.currentTimeMillis();
    }

    public long getSummaryCRC32()
    {
        return summaryCRC32;
    }

    @Override
    public void setSummary(String newSummary)
    {
        super.setSummary(newSummary);
        // newSummary must be non-null. Example "Re: FW:  Hello": "re:" ends at 3 and a space is
        // skipped to 4; "fw:" ends at 7 and two spaces are skipped to 9; "hello" matches no
        // prefix. The CRC is therefore that of "hello", the same as for the original subject.
        String lowerCase = newSummary.toLowerCase();
        int start = 0;
        int len = lowerCase.length();
        boolean done = false;
        while (!done)
        {
            if (lowerCase.startsWith("re:", start) || lowerCase.startsWith("fw:", start)
                    || lowerCase.startsWith("re[", start) || lowerCase.startsWith("fw[", start))
            {
                // For "re[2]: x" the search finds the colon after the bracket; with no colon the
                // loop stops and the prefix stays in the checksummed text.
                int colon = lowerCase.indexOf(':', start);
                if (colon > 0)
                    start = colon + 1;
                else
                    break;
            } else
                done = true;

            // Runs after every round, including the last one that matched no prefix, so leading
            // spaces and tabs never reach the checksum.
            for (; start < len; start++)
            {
                char c = lowerCase.charAt(start);
                if (c != ' ' && c != '\t')
                    break;
            }
        }
        CRC32 crc = new CRC32();
        String cstr = lowerCase.substring(start);
        // getBytes uses the platform default charset, so the checksum of non-ASCII subjects
        // depends on it.
        crc.update(cstr.getBytes());
        summaryCRC32 = crc.getValue();
    }

    /**
     * Only plain-text messages not yet flagged are checked; the flag is set if any part has a
     * content ID. Returns true only when that check sets it, and false for HTML or already flagged
     * messages.
     */
    public boolean fixupAttachments(List<Part> partList) throws ActiveRecordException
    {
        if (!isHtml() && !hasAttachment())
        {
            boolean needsAttachmentFlag = false;
            for (Part p : partList)
            {
                if (p.getContentId() != null)
                {
                    needsAttachmentFlag = true;
                    break;
                }
            }
            setHasAttachment(needsAttachmentFlag);
            return needsAttachmentFlag;
        }
        return false;
    }

    public String getMoveFolder()
    {
        return moveFolder;
    }

    /**
     * Setting a folder sets the 0x1900 bits and hides the message; passing null clears those bits
     * and shows it again.
     */
    public void setMoveFolder(String moveFolder)
    {
        this.moveFolder = moveFolder;
        if (moveFolder != null)
            flags |= 0x1900;
        else
            flags &= ~0x1900;
        invisible = moveFolder != null;
    }

    public int getSubCount()
    {
        return subCount;
    }

    public void setSubCount(int count)
    {
        subCount = count;
    }

    public boolean isInvisible()
    {
        return invisible;
    }

    public void setInvisible(boolean invisible)
    {
        this.invisible = invisible;
    }

    public String getPreviewText()
    {
        return previewText;
    }

    protected void setPreviewText(String previewText)
    {
        this.previewText = previewText;
    }

    /**
     * Stores the text as plain text with no alternative and logs failures instead of throwing
     * them.
     */
    @Deprecated
    public void setMessageText(String text)
    {
        try
        {
            setMessageText(text, false, null);
        } catch (ActiveRecordException e)
        {
            logger.warning("Failed to set e-mail message text", e);
        } catch (IOException e)
        {
            logger.warning("Failed to set e-mail message text", e);
        }
    }

    /**
     * read may return fewer chars than asked, so it loops until the buffer is full or the stream
     * ends; it decodes with the default charset and closes the reader, which also closes the
     * stream.
     */
    private String readFirstChars(InputStream stream, int bufsize) throws IOException
    {
        char[] charbuf = new char[bufsize];
        InputStreamReader isr = new InputStreamReader(stream);
        int offs;
        for (offs = 0; offs < charbuf.length;)
        {
            int charsRead = isr.read(charbuf, offs, charbuf.length - offs);
            if (charsRead < 0)
                break;
            offs += charsRead;
        }
        isr.close();
        return new String(charbuf, 0, offs);
    }

    /**
     * Blank body gives an empty preview; a read error gives a null preview.
     */
    private void setPreviewTextFromOriginal(InputStream strm, boolean html)
    {
        String str;
        try
        {
            str = readFirstChars(strm, PREVIEW_TEXT_LIMIT * 64);
            if (str.length() == 0)
            {
                logger.finest("No email text");
                setPreviewText("");
                return;
            }
        } catch (IOException e)
        {
            logger.warning("Error parsing preview text: " + e.getMessage());
            setPreviewText(null);
            return;
        }

        String tStr = str.trim();
        if (html)
        {
            // The match is case-sensitive and is used only when "<body" is not at index 0.
            int bodyStart = tStr.indexOf("<body");
            if (bodyStart > 0)
                tStr = tStr.substring(bodyStart);
        }

        int len = tStr.length();
        // Text shorter than 6 characters after trimming is stored as-is, with no tag stripping or
        // escaping.
        if (len < 6)
        {
            setPreviewText(tStr);
            return;
        }
        // The 6 spare slots hold the 4-char entities the plain-text branch can write when j is
        // 127, which reaches 131.
        char[] preview = new char[PREVIEW_TEXT_LIMIT + 6];
        int j = 0;
        // Text that starts with '<' is treated as HTML even when the html flag is false.
        if (html || tStr.charAt(0) == '<')
        {
            int start = 0;
            boolean intag = false, inxml = false, inscript = false;
            try
            {
                boolean instyle = false;
                int tagStart = 0;
                for (int i = start; i < len && j < PREVIEW_TEXT_LIMIT; i++)
                {
                    char c = tStr.charAt(i);
                    // Characters inside tags are dropped, and tags are compared lower-cased and
                    // exactly, so "<br>" becomes a space while "<br/>" does not.
                    if (c == '<' && !intag)
                    {
                        intag = true;
                        tagStart = i;
                    } else if (c == '>' && intag)
                    {
                        intag = false;
                        String tag = tStr.substring(tagStart, i + 1).toLowerCase();
                        if (tag.startsWith("<style"))
                            instyle = true;
                        else if (tag.equals("</style>"))
                            instyle = false;
                        else if (tag.startsWith("<script"))
                            inscript = true;
                        else if (tag.equals("</script>"))
                            inscript = false;
                        else if (tag.equals("<xml>"))
                            inxml = true;
                        else if (tag.equals("</xml>"))
                            inxml = false;
                        else if (tag.equals("<br>"))
                            preview[j++] = ' ';
                    } else if (!intag && !instyle && !inxml && !inscript)
                    {
                        // Leading whitespace is skipped until something is written; after that
                        // '\r' is dropped, '\n' becomes a space, and tabs are kept.
                        if (j == 0 && whiteSpace.indexOf(c) >= 0)
                            continue;

                        if (c == '\r')
                            continue;
                        else if (c == '\n')
                            c = ' ';

                        preview[j++] = c;
                    }
                }
            } catch (RuntimeException e)
            {
                // Characters collected before the exception are still used below.
                logger.warning("Error parsing preview text: " + e.getMessage());
            }
        } else
        {
            // Plain-text branch: '<' and '>' become entities, and a '>' at the start of a line is
            // dropped. Since lastChar is not updated on a skip, ">> hi" after a newline loses both
            // '>'.
            String p = tStr;
            char c, lastChar = '\r';
            int i = 0;
            do
            {
                c = tStr.charAt(i++);
                if (c == '>' && (lastChar == '\r' || lastChar == '\n'))
                    continue;
                lastChar = c;

                switch (c)
                {
                case '<':
                    preview[j++] = '&';
                    preview[j++] = 'l';
                    preview[j++] = 't';
                    preview[j++] = ';';
                    break;
                case '>':
                    preview[j++] = '&';
                    preview[j++] = 'g';
                    preview[j++] = 't';
                    preview[j++] = ';';
                    break;
                default:
                    preview[j++] = c;
                    break;
                }
            } while (j < PREVIEW_TEXT_LIMIT && i < len);
            // This takes all j chars written, so the last char written is in the preview.
            p = new String(preview, 0, j);
            setPreviewText(p);
            return;
        }
        // Markup with no visible text gives an empty preview.
        if (j == 0)
        {
            setPreviewText("");
        } else
        {
            String p = new String(preview, 0, j);

            // Cut off incomplete HTML entities
            int lastSpaceIndex = p.lastIndexOf("&n");
            if (lastSpaceIndex > 0 && lastSpaceIndex > j - 6)
                p = p.substring(0, lastSpaceIndex);
            setPreviewText(p);
        }
    }

    /**
     * A null stream leaves the preview unchanged; a missing file is logged; the accessor is closed
     * in both cases.
     */
    private void updatePreviewText()
    {
        FileCacheReadAccessor acc = getTextReader();
        try
        {
            InputStream instream = acc.getInputStream();
            if (instream != null)
                setPreviewTextFromOriginal(instream, html);
        } catch (FileNotFoundException e)
        {
            logger.warning("Error updating preview text: " + e.getMessage());
        }
        acc.close();
    }

    /**
     * Bytes use the default charset while the size estimate counts chars. The alternative is
     * stored only for HTML with a non-null alt; it gets a ".txt" key and does not refresh the
     * preview.
     */
    public void setMessageText(String text, boolean html, String alt) throws ActiveRecordException, IOException
    {
        this.html = html;
        EmailCacheWriteAccessor acc = new EmailCacheWriteAccessor(text.length(), html, timeStamp, true);
        textCacheKey = acc.getKey();
        OutputStream strm = acc.getOutputStream();
        strm.write(text.getBytes());
        // The stream must be closed before acc.close, because that close reads the new file back
        // to build the preview.
        strm.close();
        acc.close();
        if (alt != null && html)
        {
            acc = new EmailCacheWriteAccessor(alt.length(), !html, timeStamp, false);
            altTextCacheKey = acc.getKey();
            strm = acc.getOutputStream();
            strm.write(alt.getBytes());
            strm.close();
            acc.close();
        }
    }

    @Override
    public void setDisplayName(String displayName)
    {
        // displayName must be non-null; anything beyond 100 characters is cut off.
        super.setDisplayName(truncate(displayName, 100));
    }

    String truncate(String str, int num)
    {
        if (str.length() <= num)
            return str;
        return str.substring(0, num);
    }

    @Override
    public void setDeleted(boolean set)
    {
        // Deleting hides the message; undeleting shows it again even while a move folder is set.
        setInvisible(set);
        super.setDeleted(set);
    }

    public String getEnvelope()
    {
        return envelope;
    }

    public void setEnvelope(String envelope)
    {
        this.envelope = envelope;
    }

    public String getTextLocation()
    {
        return textLocation;
    }

    public void setTextLocation(String textLocation)
    {
        this.textLocation = textLocation;
    }

    public String getHtmlLocation()
    {
        return htmlLocation;
    }

    public void setHtmlLocation(String htmlLocation)
    {
        this.htmlLocation = htmlLocation;
    }

    public EasEvent getEvent() throws ActiveRecordException
    {
        return (EasEvent) event.get();
    }

    public void setEvent(Batch b, EasEvent ev) throws ActiveRecordException
    {
        event.set(b, ev);
    }

    public boolean isFullyLoaded()
    {
        return fullyLoaded;
    }

    public void setFullyLoaded(boolean fullyLoaded)
    {
        this.fullyLoaded = fullyLoaded;
    }

    public boolean isMessageTextLoaded()
    {
        return messageTextLoaded;
    }

    public void setMessageTextLoaded(boolean messageTextLoaded)
    {
        this.messageTextLoaded = messageTextLoaded;
    }

    public long getMeetingResponseCode()
    {
        return meetingResponseCode;
    }

    public void setMeetingResponseCode(long meetingResponseCode)
    {
        this.meetingResponseCode = meetingResponseCode;
    }

    public boolean isHtml()
    {
        return html;
    }

    public void setHtml(boolean html)
    {
        this.html = html;
    }

    /**
     * Each call creates a new key; the caller writes the body and closes the accessor, which
     * refreshes the preview.
     */
    public FileCacheWriteAccessor getTextWriter(int estimatedSize, boolean html) throws IOException
    {
        this.html = html;
        FileCacheWriteAccessor acc = new EmailCacheWriteAccessor(estimatedSize, html, timeStamp, true);
        textCacheKey = acc.getKey();
        return acc;
    }

    /**
     * An existing body is reopened under the same key with a plain FileCacheWriteAccessor, whose
     * close does not refresh the preview; otherwise a new file is created with the default size
     * estimate.
     */
    public FileCacheWriteAccessor getExistingTextWriter(boolean html) throws IOException
    {
        if (!textFileExists())
            return getTextWriter(DEFAULT_ESTIMATE_TEXT_SIZE, html);
        else
            return new FileCacheWriteAccessor(FileCache.BODY_CACHE, textCacheKey);
    }

    /**
     * This writer never refreshes the preview; html only chooses the key's extension.
     */
    public FileCacheWriteAccessor getAlternativeTextWriter(int estimatedSize, boolean html) throws IOException
    {
        FileCacheWriteAccessor acc = new EmailCacheWriteAccessor(estimatedSize, html, timeStamp, false);
        altTextCacheKey = acc.getKey();
        return acc;
    }

    public FileCacheReadAccessor getTextReader()
    {
        return new FileCacheReadAccessor(FileCache.BODY_CACHE, textCacheKey);
    }

    public FileCacheReadAccessor getAlternativeTextReader() throws IOException
    {
        return new FileCacheReadAccessor(FileCache.BODY_CACHE, altTextCacheKey);
    }

    /**
     * True only when the current textCacheKey maps to a file on disk.
     */
    public boolean textFileExists()
    {
        FileCacheReadAccessor accessor = getTextReader();
        File f = accessor.getFile();
        accessor.close();
        return (f != null && f.exists());
    }

    @Override
    public void beforeDelete() throws ActiveRecordException
    {
        super.beforeDelete();
    }

    /**
     * Non-static so that close can call updatePreviewText on the owning Email.
     */
    class EmailCacheWriteAccessor extends FileCacheWriteAccessor
    {
        boolean updatePreview;

        EmailCacheWriteAccessor(int estimatedSize, boolean html, long timestamp, boolean shouldUpdatePreview) throws IOException
        {
            super(FileCache.BODY_CACHE, generateCacheKey(html), estimatedSize, timestamp);
            updatePreview = shouldUpdatePreview;
        }

        @Override
        public void close()
        {
            // The file is finished first so that updatePreviewText reads the complete body.
            super.close();
            if (updatePreview)
                updatePreviewText();
        }
    }

    private static String generateCacheKey(boolean html)
    {
        // Keys are "email_" plus System.nanoTime plus ".html" or ".txt", so two keys differ only
        // if their nanoTime values differ.
        return "email_" + String.valueOf(System.nanoTime()) + (html ? ".html" : ".txt");
    }
}
