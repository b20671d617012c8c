/*
 * Stores an email on top of Message, adding sync identifiers, sort keys, a threading checksum,
 * preview text and a message body held in a file cache rather than in the row. setSummary and
 * setDisplayName derive sortSummary, summaryCRC32 and sortDisplayName, which keeps those fields in
 * step with the visible ones. Body text is written through EmailCacheWriteAccessor. When the
 * writer for the main text closes, it reads the cached file back and rebuilds previewText from its
 * first characters. beforeSave stamps modTime, beforeDelete removes both cached body files, and
 * handleMigration backfills the sort columns when upgrading from schema versions below 7.
 */
package com.belraria.mail;

import com.belraria.accounts.ActiveRecordFolder;
import com.belraria.mail.eas.EasEvent;
import com.belraria.mail.util.FileCacheReadAccessor;
import com.belraria.mail.util.FileCacheWriteAccessor;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Attribute;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Column;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Migration;
import com.belraria.oasis.activerecord.Table;
import com.belraria.oasis.boot.ConfigRoot;
import com.belraria.pim.Message;
import com.belraria.pim.Part;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * An active record whose body lives in FileCache.BODY_CACHE under textCacheKey and
 * altTextCacheKey. Only the cache keys, preview and metadata are loaded from the row.
 */
public class Email extends Message
{
    /**
     * Priority scale from 1 (highest) to 5 (lowest), with 0 meaning unknown; the subject
     * constructor starts at UNKNOWN_PRIORITY.
     */
    public static final int UNKNOWN_PRIORITY = 0;
    public static final int HIGHEST_PRIORITY = 1;
    public static final int HIGH_PRIORITY = 2;
    public static final int NORMAL_PRIORITY = 3;
    public static final int LOW_PRIORITY = 4;
    public static final int LOWEST_PRIORITY = 5;
    
    /**
     * Maximum preview length in characters. The preview buffer holds six more, because an escaped
     * '<' or '>' writes four characters in one step and can run past this limit by up to three.
     */
    static final int PREVIEW_TEXT_LIMIT = 128;
    /**
     * Passed as the size estimate when getExistingTextWriter has to start a new text file.
     */
    private static final int DEFAULT_ESTIMATE_TEXT_SIZE = 1000000;    // Size reserved for a text file of unknown size
    private static final Pattern BODY_REGEX = Pattern.compile("<\\/?body[^>]*>", Pattern.CASE_INSENSITIVE);
    
    /**
     * Returned as the sort summary for a null subject or one that is blank after sanitizing.
     */
    private static final String NO_SUBJECT_STRING = "No Subject";

    private String messageId = null;
    private String replyId = null;

    /**
     * compareTo sorts on this value, and getIndices asks for it to be indexed.
     */
    private int uid;
    private String serverId = null;
    /**
     * The value -1 acts as a marker: the next setFlags call copies the current flags here before
     * overwriting them.
     */
    private int lastSyncedFlags;

    /**
     * Set to the current epoch milliseconds each time beforeSave runs.
     */
    private long modTime;
    private long deviceTimeStamp;
    /**
     * CRC32 of the lowercased subject with leading reply and forward prefixes removed. "Re: Hello"
     * and "hello" therefore get the same value.
     */
    private long summaryCRC32;
    
    // this field holds the uppercase of foo in Re: Fwd: foo
    private String sortSummary = NO_SUBJECT_STRING;
    private String sortDisplayName;

    private String moveFolder;  // moveFolder != null ? flags |= 0x1900 : flags &= ~0x1900;

    private int subCount;
    private boolean invisible;

    /**
     * Holds at most PREVIEW_TEXT_LIMIT characters taken from the cached body. It is rebuilt when
     * the main text writer closes: empty for an empty body, null after a read error.
     */
    private String previewText;
    private String envelope;
    private String textLocation;
    private String htmlLocation;
    /**
     * Loaded from and stored as a plain column; this class never sets it on its own.
     */
    private boolean fullyLoaded;
    private boolean messageTextLoaded = true;
    private boolean html;
    /**
     * Each new main text writer generates a new key and replaces this one before any data is
     * written.
     */
    private String textCacheKey;
    private String altTextCacheKey;
    
    /**
     * Optional link to an EasEvent row, read and written through getEvent and setEvent.
     */
    private Association.One<EasEvent> event = belongsTo(EasEvent.class);
    
    private long meetingResponseCode = 0;

    /**
     * In HTML previews, these characters are skipped until the first kept character has been
     * written.
     */
    private static final String whiteSpace = "\n\r \t";
    /* Constructors */

    public Email(String subject)
    {
        super();
        this.priority = UNKNOWN_PRIORITY;
        // Assigns the inherited field directly rather than calling setSummary, so sortSummary
        // stays "No Subject" and summaryCRC32 stays 0 until setSummary is called.
        this.summary = subject;
        this.setOutgoing(false);
        this.email = true;
        deviceTimeStamp = System.currentTimeMillis();
    }

    public Email()
    {
        super();
        // Assigned directly rather than through setDisplayName, so sortDisplayName stays null
        // here.
        this.displayName = "";
        this.setOutgoing(false);
        this.email = true;
        this.deviceTimeStamp = System.currentTimeMillis();
    }

    /**
     * Rebuilds an email from a query row. Every column named below must exist in the result set,
     * or getString, getInt and the other getters throw SQLException.
     */
    public Email(ResultSet rs) throws SQLException
    {
        super(rs);
        this.messageId = rs.getString("messageId");
        this.replyId = rs.getString("replyId");
        this.uid = rs.getInt("uid");
        this.serverId = rs.getString("serverId");
        this.lastSyncedFlags = rs.getInt("lastSyncedFlags");
        this.modTime = rs.getLong("modTime");
        this.deviceTimeStamp = rs.getLong("deviceTimeStamp");
        this.summaryCRC32 = rs.getLong("summaryCRC32");
        this.sortSummary = rs.getString("sortSummary");
        this.sortDisplayName = rs.getString("sortDisplayName");
        this.moveFolder = rs.getString("moveFolder");
        this.subCount = rs.getInt("subCount");
        this.invisible = rs.getBoolean("invisible");
        this.previewText = rs.getString("previewText");
        this.envelope = rs.getString("envelope");
        this.textLocation = rs.getString("textLocation");
        this.htmlLocation = rs.getString("htmlLocation");
        this.fullyLoaded = rs.getBoolean("fullyLoaded");
        this.messageTextLoaded = rs.getBoolean("messageTextLoaded");
        this.meetingResponseCode = rs.getLong("meetingResponseCode");
        this.html = rs.getBoolean("html");
        this.textCacheKey = rs.getString("textCacheKey");
        this.altTextCacheKey = rs.getString("altTextCacheKey");
        this.email = true;
    }

    /**
     * Lists the columns to index for this table: the inherited timeStamp and uid.
     */
    public static List<String> getIndices()
    {
        List<String> l = new ArrayList<String>();
        l.add("timeStamp");
        l.add("uid");
        return l;
    }

    /* Implementation */

    // Orders by uid, descending
    public int compareTo(Object obj)
    {
        // The cast throws ClassCastException for a non-Email argument. Example: this.uid 5 against
        // other.uid 9 returns 1, so higher uids sort first.
        int uid1 = this.uid;
        int uid2 = ((Email) obj).uid;

        if (uid2 > uid1)
            return 1;
        else if (uid2 < uid1)
            return -1;

        return 0;
    }

    static final long serialVersionUID = 7l;

    /**
     * Accepts every message without any checks.
     */
    protected boolean verifyMessage()
    {
        return true;
    }

    /**
     * Loads all associated parts. If the lookup throws, the stack trace is printed and null is
     * returned.
     */
    public List<Part> getPartList()
    {
        try
        {
            return this.parts.findAll();
        }
        catch (ActiveRecordException e)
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
     * Treats every part with a non-null display name as an attachment. If loading fails, it
     * returns an empty list rather than null.
     */
    public ArrayList<Part> getAttachmentParts()
    {
        ArrayList<Part> atts = new ArrayList<Part>();
        Part part;

        List<Part> partList = null;
        try
        {
            partList = parts.findAll();
            for (Iterator<Part> partIter = partList.iterator(); partIter.hasNext();)
            {
                part = partIter.next();
                if (part.getDisplayName() != null)
                    atts.add(part);
            }
        }
        catch (ActiveRecordException e)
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
     * Returns the first part whose location is exactly "1" and whose MIME type starts with "text"
     * in any case, or null when no part matches.
     */
    public Part getTextPart()
    {
        for (Part p : getPartList()) {
            if (p.getLocation().equals("1")
                    && p.getMimeType().toLowerCase().startsWith("text"))
                return p;
        }
        return null;
    }
    
    /**
     * True only for a non-null part whose loaded size equals its full size.
     */
    public static boolean isPartFullyLoaded(Part part) {
        if (part != null && part.getSizeLoaded() == part.getSize())
            return true;
        return false;
    }
    
    public boolean isTextPartFullyLoaded() {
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
     * When the marker -1 is set, the flags already held are saved as the last synced value before
     * the new ones replace them.
     */
    public void setFlags(int flags)
    {
        if (lastSyncedFlags == -1)
            lastSyncedFlags = this.flags;
        this.flags = flags;
    }

    public void beforeSave()
    {
        // Make sure we touch the modtime
        modTime = System.currentTimeMillis();
    }

    public long getSummaryCRC32()
    {
        return summaryCRC32;
    }

    /**
     * Example: "Re: Fwd: Hello" gives sortSummary "HELLO" and a CRC over "hello". String.getBytes
     * uses the platform default charset, so the checksum depends on that encoding.
     */
    public void setSummary(String str)
    {
        super.setSummary(str);
        sortSummary = getSortSummaryString(str);

        CRC32 crc = new CRC32();
        String summaryCRC32Str = getSummaryCRC32String(str == null ? "" : str);
        crc.update(summaryCRC32Str.getBytes());
        this.summaryCRC32 = crc.getValue();
    }
    
    /*
     * Leading Re: and Fw: (and other forms of Re:) should be conflated since they represent the same thread
     */
    private String getSummaryCRC32String(String str)
    {
        String lc = str.toLowerCase();
        int i = 0; 
        int len = lc.length();
        boolean done = false;
        while (!done) {
            if (lc.startsWith("re:", i) || lc.startsWith("fw:", i) || 
                lc.startsWith("fwd:", i) || lc.startsWith("re[", i) || lc.startsWith("fw[", i)) {
                int colon = lc.indexOf(':', i);
                // A bracket prefix with no colon anywhere after it stops the stripping and keeps
                // the text from its current position.
                if (colon <= 0) {
                    // Leave it alone
                    break;
                } else {
                    // Skip past ':'
                    i = colon + 1;
                }
            } else {
                done = true;
            }

            // Skip whitespace
            while (i < len) {
                char c = lc.charAt(i);
                if (c == ' ' || c == '\t')
                	i++;
                else
                	break;
            }
        }
        return lc.substring(i);
    }
    
    /**
     * Keeps only the text after the last colon anywhere in the subject, not just after prefixes.
     * "Meeting: 10:30" becomes "30". The result is sanitized, and a blank result becomes "No
     * Subject".
     */
    public static String getSortSummaryString(String str)
    {
        if( str == null )
        {
            return NO_SUBJECT_STRING;
        }
        
        String result = str;
        if (result.indexOf(':') >= 0) {
            // Strip off leading Re: or Fw:
            result = result.substring(result.lastIndexOf(':') + 1, str.length());
        }
        result = sanitizeSortString(result);
        if( result.trim().length() == 0 )
        {
            result = NO_SUBJECT_STRING;
        }
        return result;
    }

    /**
     * Replaces each of ( ) [ ] " ' / { } < > $ * with a space, then trims and uppercases. Example:
     * "[Team] (urgent)" becomes "TEAM   URGENT", with interior spaces kept. On a regex failure,
     * the input is returned unchanged.
     */
    private static String sanitizeSortString(String str) {
        if (str == null)
            return null;
        try {
            String result = str;
            // Strip parens, quotes, slashes, brackets, $, *
            result = result.replaceAll("\\(|\\)|\\[|\\]|\"|'|\\/|\\{|\\}|\\<|\\>|\\$|\\*", " ").trim().toUpperCase();
            return result;
        } catch (Exception e) {
            logger.warning("Unable to sanitize string: '" + str + "'", e);
            // Keep the unsanitized string if regex fails
            return str;
        }
    }

    /**
     * Acts only on a non-HTML email not yet flagged with an attachment. Any part with a content id
     * sets the flag. It returns true only when the flag was set here; it returns false when the
     * check is skipped, even if the email already has attachments.
     */
    public boolean fixupAttachments(List<Part> partList) throws ActiveRecordException
    {
        // If this is not already an HTML email, see if it tests positive for
        // embedded cids raising the "there is an attachment" bit
        boolean needsAttachmentFlag = false;
        if (!isHtml() && !hasAttachment()) {
            for (Part p : partList) {
                if (p.getContentId() != null) {
                    needsAttachmentFlag = true;
                    break;
                }
            }
            setHasAttachment(needsAttachmentFlag);
        }
        return needsAttachmentFlag;
    }

    public String getMoveFolder()
    {
        return moveFolder;
    }

    /**
     * A non-null folder also hides the message. Passing null shows it again, overriding any
     * earlier setInvisible(true), such as the one made by setDeleted.
     */
    public void setMoveFolder(String moveFolder)
    {
        this.moveFolder = moveFolder;
        if( moveFolder != null )
        {
            flags |= 0x1900;
        }
        else
        {
            flags &= ~0x1900;
        }
        invisible = moveFolder != null;
    }

    public int getSubCount()
    {
        return subCount;
    }

    public void setSubCount(int count)
    {
        this.subCount = count;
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
     * Stores str as plain text with no alternative. ActiveRecordException and IOException are
     * logged rather than thrown.
     */
    @Deprecated
    public void setMessageText(String str)
    {
        try {
            setMessageText(str, false, null);
        } catch (ActiveRecordException e) {
            logger.warning("Failed to set e-mail message text", e);
        } catch (IOException e) {
            logger.warning("Failed to set e-mail message text", e);
        }
    }
    
    // Read up to the first 8192 characters of stream and return them as a string.
    private String readFirstChars(InputStream strm, int bufsize) throws IOException {
        // The bufsize argument does not change the buffer size. InputStreamReader uses the
        // platform default charset, and closing it closes the underlying stream too.
        final char[] charbuf = new char[8192]; 
        InputStreamReader isr = new InputStreamReader(strm);
        // Read maximum amount of data from file
        int offs = 0;
        // One read may return fewer characters than asked for, so reading continues until the
        // buffer is full or the stream ends.
        while (offs < charbuf.length) {
            int charsRead = isr.read(charbuf, offs, charbuf.length - offs);
            if (charsRead < 0) {
                break;
            }
            offs += charsRead;
        }
        isr.close();
        return new String(charbuf, 0, offs);
    }
    
    /**
     * Builds the preview from the first 8192 decoded characters, taking one of three paths: short
     * text is kept as is, plain text is escaped, and HTML or text starting with '<' has its tags
     * stripped.
     */
    private void setPreviewTextFromOriginal(InputStream strm, boolean html) {
        String str;
        try {
            str = readFirstChars(strm, 8192);
            if (str.length() == 0) {
                logger.finest("No email text");
                setPreviewText("");
                return;
            }
            
        } catch (IOException e) {
            logger.warning("Error parsing preview text: " + e.getMessage());
            setPreviewText(null);
            return;
        }
        
        String tStr = str.trim();
        
        if (html) {
            // If HTML, skip anything before the body tag.
            // Don't do this for text since it might confound stuff that starts with '<'
            int bodyStart = tStr.indexOf("<body");
            // The search is case-sensitive, so "<BODY" is not found. A match at index 0 needs no
            // cut.
            if (bodyStart > 0) {
                tStr = tStr.substring(bodyStart);
            }
        }
        final int len = tStr.length();
        // Text shorter than six characters is stored as is, without escaping or tag removal.
        if (len < 6) {
            setPreviewText(tStr);
            return;
        }
        int j = 0;
        char preview[] = new char[PREVIEW_TEXT_LIMIT + 6];
        // Non-HTML text that begins with '<' is handled by the tag-stripping path below.
        if (!html && tStr.charAt(0) != '<' ) {
            
            // Plain text: escape '<' and '>' as HTML entities and drop '>' quote markers at line starts
            String p = tStr;
            // Starting as if after a line break means a '>' at the very start is treated as a
            // quote marker.
            char lastChar = '\r';
            for (int i = 0; ; ) {
                char c = tStr.charAt(i++);
                // A '>' is dropped only directly after a line break, and lastChar is not updated
                // then. So ">>x" drops both markers, while "> >x" keeps the second one as "&gt;".
                if (!(c == '>' && (lastChar == '\r' || lastChar == '\n'))) {
                        lastChar = c;
                        switch(c) {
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
                }
                // Checked after writing, so j can end up to three past the limit, which the extra
                // buffer room absorbs.
                if (j >= PREVIEW_TEXT_LIMIT) {
                    break;
                }
                if (i >= len) {
                    break;
                }
            }
            p = new String(preview, 0, j);
            setPreviewText(p);
            return;
        }
        
        // If HTML, just keep characters from text outside html tags; ignore tags and 
        // inline style, script and xml blocks.
        boolean intag = false;
        boolean inxml = false;
        boolean inscript = false;
        int start = 0;
        try {
            boolean instyle = false;
            int tagStart = 0;
            for (int i = start; i < len; i++) {
                if (j >= PREVIEW_TEXT_LIMIT) {
                    break;
                }
                char c = tStr.charAt(i);
                
                // Tags are matched after lowercasing. Only the exact "<br>" becomes a space, so
                // "<br/>" adds nothing.
                if (c == '<' && !intag) {
                    intag = true;
                    tagStart = i;
                } else if (c == '>' && intag) {
                    intag = false;
                    String tag = tStr.substring(tagStart, i + 1).toLowerCase();
                    if (tag.startsWith("<style")) {
                        instyle = true;
                    } else if (tag.equals("</style>")) {
                        instyle = false;
                    } else if (tag.startsWith("<script")) {
                        inscript = true;
                    } else if (tag.equals("</script>")) {
                        inscript = false;
                    } else if (tag.equals("<xml>")) {
                        inxml = true;
                    } else if (tag.equals("</xml>")) {
                        inxml = false;
                    } else if (tag.equals("<br>")) {
                        preview[j++] = ' ';
                    }
                } else if (!intag && !instyle && !inxml && !inscript && (j != 0 || !whiteSpace.contains(String.valueOf(c)))) {
                    if (c == '\r') {
                        continue;
                    } else if (c == '\n') {
                        c = ' ';
                    }
                    preview[j++] = c; 
                }
            }
        } catch (RuntimeException e) {
            logger.warning("Error parsing preview text: " + e.getMessage());
        }
        if (j == 0) {
            setPreviewText("");
        } else {
            String p = new String(preview, 0, j);
            // Only the last "&n" in the first PREVIEW_TEXT_LIMIT chars is considered, and only
            // when it starts within the final 6 chars, so a cut-off entity such as "&nbsp" is
            // dropped. An "&n" at index 0 is kept because the check needs a positive index.
            int lastSpaceIndex = p.lastIndexOf("&n");
            if (lastSpaceIndex > 0 && lastSpaceIndex > j - 6) {
                // Drop a trailing entity that may have been cut off
                p = p.substring(0, lastSpaceIndex);
            }            
            setPreviewText(p);
        }
    }
    
    /**
     * Re-reads the main cached text. Any exception is logged, and the accessor is closed
     * afterwards in either case.
     */
    private void updatePreviewText() {
        FileCacheReadAccessor acc = getTextReader();
        try {
            InputStream instream = acc.getInputStream();
            if (instream != null) {
                setPreviewTextFromOriginal(instream, html);
            }
        } catch (Exception e) {
            logger.warning("Error updating preview text: " + e.getMessage());
        }
        acc.close();
    }
    
    public void setMessageText(String str, boolean html, String alt)
                                                    throws ActiveRecordException, IOException {
        this.html = html;
        
        /* A single call with the whole text and the value of "html". */
        EmailCacheWriteAccessor acc = new EmailCacheWriteAccessor(str.length(), html, this.timeStamp, true);
        textCacheKey = acc.getKey();
        OutputStream strm = acc.getOutputStream();
        strm.write(str.getBytes());
        // The stream is closed before the accessor because closing this accessor rebuilds the
        // preview from the file just written.
        strm.close();
        acc.close();
        
        // An alternative is stored only for HTML email, under a ".txt" key, and its writer does
        // not update the preview.
        if (alt != null && html) {
            acc = new EmailCacheWriteAccessor(alt.length(), !html, this.timeStamp, false);
            altTextCacheKey = acc.getKey();
            strm = acc.getOutputStream();
            strm.write(alt.getBytes());
            strm.close();
            acc.close();
        }
    }
    
    /**
     * Keeps at most the first 100 characters, and derives sortDisplayName by sanitizing without
     * the colon stripping used for subjects.
     */
    public void setDisplayName(String str)
    {
        String name = truncate(str, 100);
        super.setDisplayName(name);
        setSortDisplayName(sanitizeSortString(name));
    }
    
    /**
     * Returns at most num characters. A shorter or equal string is returned unchanged.
     */
    String truncate(String str, int num) 
    {
        if (str.length() <= num) 
            return str;
        return str.substring(0, num);
    }

    /**
     * Deleting hides the message, and undeleting shows it again.
     */
    public void setDeleted(boolean set)
    {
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
        return event.get();
    }

    public void setEvent(Batch b, EasEvent ev) throws ActiveRecordException
    {
        event.set(b, ev);
    }
    
    public boolean isFullyLoaded() {
        return fullyLoaded;
    }

    public void setFullyLoaded(boolean fullyLoaded) {
        this.fullyLoaded = fullyLoaded;
    }

    public boolean isMessageTextLoaded() {
        return messageTextLoaded;
    }

    public void setMessageTextLoaded(boolean messageTextLoaded) {
        this.messageTextLoaded = messageTextLoaded;
    }

    public long getMeetingResponseCode() {
        return meetingResponseCode;
    }

    public void setMeetingResponseCode(long meetingResponseCode) {
        this.meetingResponseCode = meetingResponseCode;
    }
    
    public boolean isHtml() {
        return html;
    }
    
    public void setHtml(boolean html) {
        this.html = html;
    }
    
    /**
     * Builds the key as "email_" plus System.nanoTime() plus ".html" or ".txt", for example
     * "email_123456789.txt".
     */
    private static String generateCacheKey(boolean html) {
        return "email_" + String.valueOf(System.nanoTime()) + (html ? ".html" : ".txt");
    }
    
    /**
     * Sets html and takes a new textCacheKey right away. Closing the returned writer rebuilds the
     * preview.
     */
    public FileCacheWriteAccessor getTextWriter(int estimatedSize, boolean html) throws IOException {
        this.html = html;
        EmailCacheWriteAccessor acc = new EmailCacheWriteAccessor(estimatedSize, html, this.timeStamp, true);
        textCacheKey = acc.getKey();
        return acc;
    }
    
    /**
     * When a text file exists, it reopens that key with a plain FileCacheWriteAccessor. In that
     * case html is ignored and closing does not refresh the preview.
     */
    public FileCacheWriteAccessor getExistingTextWriter(boolean html) throws IOException {
        if (!textFileExists()) {
            // No text file yet, so start a new one
            return getTextWriter(DEFAULT_ESTIMATE_TEXT_SIZE, html);
        }
        return new FileCacheWriteAccessor(FileCache.BODY_CACHE, textCacheKey);
    }
    
    /**
     * Replaces altTextCacheKey with a new key; closing this writer leaves the preview alone.
     */
    public FileCacheWriteAccessor getAlternativeTextWriter(int estimatedSize, boolean html) throws IOException {
        EmailCacheWriteAccessor acc = new EmailCacheWriteAccessor(estimatedSize, html, this.timeStamp, false);
        altTextCacheKey = acc.getKey();
        return acc;
    }
    
    public FileCacheReadAccessor getTextReader() {
        return new FileCacheReadAccessor(FileCache.BODY_CACHE, textCacheKey);
    }
    
    public FileCacheReadAccessor getAlternativeTextReader() throws IOException {
        return new FileCacheReadAccessor(FileCache.BODY_CACHE, altTextCacheKey);
    }
    
    /**
     * False when the accessor gives no file or the file is not on disk.
     */
    public boolean textFileExists() {
        final FileCacheReadAccessor accessor = getTextReader();
        final File f = accessor.getFile();
        accessor.close();
        return (f != null && f.exists());
    }

    /**
     * Cache deletion errors are logged rather than thrown, so they do not stop the record from
     * being deleted.
     */
    public void beforeDelete() throws ActiveRecordException
    {
        super.beforeDelete();
        try {
            if (textCacheKey != null) {
                FileCache.BODY_CACHE.delete(textCacheKey);
            }
            if (altTextCacheKey != null) {
                FileCache.BODY_CACHE.delete(altTextCacheKey);
            }
        } catch (Exception e) {
            logger.warning("Error deleting email from cache", e);
        }
    }

    /**
     * Declared as an inner class so that close can reach the enclosing email's updatePreviewText.
     */
    class EmailCacheWriteAccessor extends FileCacheWriteAccessor {
        boolean updatePreview;
        EmailCacheWriteAccessor(int estimatedSize, boolean html, long timeStamp, boolean updatePreview) throws IOException {
            super(FileCache.BODY_CACHE, Email.generateCacheKey(html), estimatedSize, timeStamp);
            this.updatePreview = updatePreview;
        }
        public void close() {
            // The base close runs first, so the preview is read from a finished file.
            super.close();
            if (updatePreview) {
                Email.this.updatePreviewText();
            }
        }
    }

    public String getSortSummary()
    {
        return sortSummary;
    }

    public void setSortSummary(String sortSummary)
    {
        this.sortSummary = sortSummary;
    }
    
    /**
     * Runs only when upgrading from a version below 7. It adds both sort columns, with
     * LOCALIZED_SECONDARY collation unless the configuration is hosted, then backfills them in
     * pages.
     */
    public static void handleMigration(Migration<ActiveRecordFolder> migration) throws ActiveRecordException
    {
        long oldVersion = migration.getOldVersion();   // only care about oldVersion; don't care about newVersion
        String tableName = ActiveRecord.tableName(Email.class);
        
        if (oldVersion < 7)
        {
            Batch b = Batch.create(migration.getDatabase());
            
            if (!ConfigRoot.isHosted())
            {
                b.sqlWrite("ALTER TABLE " + tableName + " ADD COLUMN sortDisplayName TEXT COLLATE LOCALIZED_SECONDARY", new Object[]{});
                b.sqlWrite("ALTER TABLE " + tableName + " ADD COLUMN sortSummary TEXT COLLATE LOCALIZED_SECONDARY", new Object[]{});
            }
            else
            {
                b.sqlWrite("ALTER TABLE " + tableName + " ADD COLUMN sortDisplayName TEXT", new Object[]{});
                b.sqlWrite("ALTER TABLE " + tableName + " ADD COLUMN sortSummary TEXT", new Object[]{});
            }
            b.execute();

            // batch up the database updates!
            {
                Database database = migration.getDatabase();
                Column id = Column.create("id", long.class);
                Column summary = Column.create("summary", String.class);
                Column displayName = Column.create("displayName", String.class);
                List<Column> cols = new ArrayList<Column>();
                cols.add(id);
                cols.add(summary);
                cols.add(displayName);

                // Rows are read 50 at a time. With 120 matching rows the pages hold 50, 50 and 20,
                // and the short page ends the loop. With exactly 100 rows, an empty third page
                // ends it.
                final int limit = 50;
                int offset = 0;
                List<List<Attribute>> results;
                do
                {
                    // Rows with a null summary are never read, so their new columns stay unset.
                    results =
                        Table.sqlReadAll(database, cols, "SELECT id, summary, displayName FROM "
                                + tableName + " WHERE summary is not null LIMIT ? OFFSET ?",
                                new Object[] { limit, offset });
                    if (results != null && results.size() > 0)
                    {
                        offset += limit;
                        for (List<Attribute> result : results)
                        {
                            long idFromDB = 0;
                            String summaryStr = null;
                            String displayNameStr = null;
                            try
                            {
                                for (Attribute attribute : result)
                                {
                                    if (attribute.getName().equals("id"))
                                    {
                                        // A value of a type other than Long throws here, and the
                                        // catch below logs and skips that row.
                                        idFromDB = (Long)attribute.getValue();
                                    }
                                    if (attribute.getName().equals("summary"))
                                    {
                                        summaryStr = (String)attribute.getValue();
                                    }
                                    if (attribute.getName().equals("displayName"))
                                    {
                                        displayNameStr = (String)attribute.getValue();
                                    }
                                }
    
                                // Each row is written on its own. sortSummary goes through
                                // getSortSummaryString, while sortDisplayName is only uppercased.
                                b.sqlWrite("UPDATE "
                                    + tableName + " SET sortSummary = ?, sortDisplayName = ? WHERE id = ?",
                                        new Object[] {
                                            Email.getSortSummaryString(summaryStr),
                                            displayNameStr == null ? null : displayNameStr.toUpperCase(),
                                            idFromDB});
                                b.execute();
                            }
                            catch (Exception e)
                            {
                                logger.warning("Unable to upgrade Email=" + idFromDB + " record", e);
                            }
                        }
                    }
                } while (results != null && results.size() == limit);
            }
        }
    }

    public String getSortDisplayName()
    {
        return sortDisplayName;
    }

    /**
     * Stores the value as given; setDisplayName is where sanitizing happens.
     */
    public void setSortDisplayName(String sortDisplayName)
    {
        this.sortDisplayName = sortDisplayName;
    }
}
