package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A part of a message: a body text or an attachment. mimeType is the content type in lower case
 * ("text/plain"); uri is where the content is stored on the device and location where it is on
 * the server; size is the full size and sizeLoaded how much of it is on the device.
 */
public class Part extends ActiveRecordBase {

    private static final long serialVersionUID = 1L;

    protected String mimeType;
    protected String mimeParams;
    protected String displayName;
    protected String uri;
    protected String contentId;
    protected String location;
    protected int size;
    /**
     * size 2048 with sizeLoaded 512 means a quarter of the content is on the device.
     */
    protected int sizeLoaded;
    protected String partText;
    protected int status;
    protected String encoding;
    protected String charset;
    protected int partNumber;
    protected boolean autoDownload;
    protected int attachment_load_progress;

    private Association.One<Message> message = belongsTo(Message.class);

    public Part() {
    }

    /** A part of content type type/subtype, e.g. ("TEXT", "PLAIN") for text/plain. */
    public Part(String type, String subtype) {
        // ("TEXT", "PLAIN") stores "text/plain". A null type or subtype is joined as the text
        // "null".
        setType(type + "/" + subtype);
    }

    /**
     * Reads columns only. The message association is not set here.
     */
    public Part(ResultSet rs) throws SQLException {
        mimeType = rs.getString("mimeType");
        mimeParams = rs.getString("mimeParams");
        displayName = rs.getString("displayName");
        uri = rs.getString("uri");
        contentId = rs.getString("contentId");
        location = rs.getString("location");
        size = rs.getInt("size");
        sizeLoaded = rs.getInt("sizeLoaded");
        partText = rs.getString("partText");
        status = rs.getInt("status");
        encoding = rs.getString("encoding");
        charset = rs.getString("charset");
        partNumber = rs.getInt("partNumber");
        autoDownload = rs.getBoolean("autoDownload");
        attachment_load_progress = rs.getInt("attachment_load_progress");
    }

    /** The message of the part; null when it has none or it cannot be read. */
    public Message getMessage() {
        try {
            // Returns null after logging when the message cannot be read, so null does not always
            // mean the part has no message.
            return message.get();
        } catch (ActiveRecordException e) {
            // Parts log through FolderEntry's logger.
            FolderEntry.logger.warning("", e);
            return null;
        }
    }

    /** Sets the content type (stored in lower case). */
    public void setType(String contentType) {
        // Stored in lower case, so lookups on mimeType can compare against lower-case types.
        this.mimeType = contentType == null ? null : contentType.toLowerCase();
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * Stores the value as given, without the lower-casing setType applies.
     */
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeParams() {
        return mimeParams;
    }

    public void setMimeParams(String mimeParams) {
        this.mimeParams = mimeParams;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getSizeLoaded() {
        return sizeLoaded;
    }

    public void setSizeLoaded(int sizeLoaded) {
        this.sizeLoaded = sizeLoaded;
    }

    public String getPartText() {
        return partText;
    }

    public void setPartText(String partText) {
        this.partText = partText;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void setPartNumber(int partNumber) {
        this.partNumber = partNumber;
    }

    public void setAutoDownload(boolean autoDownload) {
        this.autoDownload = autoDownload;
    }

    public void setAttachment_load_progress(int progress) {
        this.attachment_load_progress = progress;
    }
}
