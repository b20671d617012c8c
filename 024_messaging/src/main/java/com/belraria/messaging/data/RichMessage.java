package com.belraria.messaging.data;

import com.belraria.messaging.mms.MmsPduConstants;
import com.belraria.messaging.transports.MessagingUtility;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.ThreadBatch;
import com.belraria.oasis.boot.ConfigRoot;
import com.belraria.pim.Folder;
import com.belraria.pim.Message;
import com.belraria.pim.Part;
import com.belraria.pim.Person;
import com.belraria.pim.Recipient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;

public final class RichMessage extends Message implements MmsPduConstants {

	/**
	 * A change to the serialized fields needs a new value here.
	 */
	static final long serialVersionUID = 3;

	public static final int STATUS_SUCCESSFUL = 0;
	public static final int STATUS_PENDING = 1;
	public static final int STATUS_FAILED = 2;
	public static final int STATUS_UNDELIVERABLE = 3;
	public static final int STATUS_WAITING_FOR_DATA_CONNECT = 4;
	public static final int STATUS_DELAY = 5;
	public static final int STATUS_DELAYED_DOWNLOAD_NOW = 6;

	protected int status = STATUS_SUCCESSFUL;

	public static final int ERROR_MESSAGE_NONE = 0;

	public static final int ERROR_MESSAGE_FETCH_FAILED = 1;
	public static final int ERROR_MESSAGE_TOO_LARGE = 2;
	public static final int ERROR_MESSAGE_NOT_FOUND = 3;
	public static final int ERROR_MESSAGE_IO_INCOMING = 4;
	public static final int ERROR_MESSAGE_EXPIRED = 5;
	public static final int ERROR_MESSAGE_CORRUPT_INCOMING = 6;
	public static final int ERROR_MESSAGE_BAD_URL = 7;
	public static final int ERROR_MESSAGE_ACTIVERECORD = 8;
	public static final int ERROR_MESSAGE_REJECTED = 9;

	//	Remote MMSClient errors:
	public static final int ERROR_MESSAGE_TRANSPORT = 10;
	public static final int ERROR_MESSAGE_GENERIC_SEND_FAILURE = 11;
	public static final int ERROR_MESSAGE_IO_OUTGOING = 12;
	public static final int ERROR_MESSAGE_CORRUPT_OUTGOING = 13;
	public static final int ERROR_MESSAGE_OUT_OF_MEMORY = 14;
	public static final int ERROR_MESSAGE_SERVICE_DENIED = 15;
	public static final int ERROR_MESSAGE_INVALID_ADDRESS = 16;
	public static final int ERROR_MESSAGE_ATTACHMENT_TOO_LARGE= 17;

	protected int statusErrorCode;


	//TODO: find someplace to put this which will hold only one
	//this value in memory at a time. Or we could even hit the th database directly, it is rare
	protected long deviceTimeStamp;

	public static final String MSG_TYPE_IM = "IM";
	public static final String MSG_TYPE_SMS = "SMS";
	public static final String MSG_TYPE_MMS = "MMS";
	public static final String MSG_TYPE_WAP_SI = "WapPushSI";
	public static final String MSG_TYPE_WAP_SL = "WapPushSL";

	protected String messageType; //IM, SMS, MMS, WapPushSI,WapPushSL

	protected String messageServiceName;

	/**
	 *  the number that should be dialed to initiate a voice phone call to the
	 *  party associated with this message. Never need to care about service
	 */
	protected String callbackNumber = "";

	protected String fromAddress = null;

	String invitationGroupId = null; //non-null for set iff this single message is to be taken as an invitation to a groutchat

	/**
	 * Number of outgoing recipients still pending. Transient, so it is not persisted.
	 */
	public transient int pendingOutgoingRecipients = 0;

	static final int maxSMSRecipients = 10;

	//constants from SMS pdu
	public static final int defaultType=0;
	public static final int discardType0=0x40; /* 64 */
	public static final int replaceType1=0x41; /* 65 */
	public static final int replaceType2=0x42; /* 66 */
	public static final int replaceType3=0x43; /* 67 */
	public static final int replaceType4=0x44; /* 68 */
	public static final int replaceType5=0x45; /* 69 */
	public static final int replaceType6=0x46; /* 70 */
	public static final int replaceType7=0x47; /* 71 */
	public static final int delRepRead=0x50; /* 80 */
	public static final int delRepDeliver=0x51; /* 81 */
	public static final int delRepUser=0x52; /* 82 */

	public static final int smsClassUnknown = 0;
	public static final int smsClass0 = 1;
	public static final int smsClass1 = 2;
	public static final int smsClass2 = 3;
	public static final int smsClass3 = 4;

	protected int smsClass = smsClassUnknown;
	protected int smsType = defaultType;
	protected String smsc="";
	protected String encoding; //For SMS or plain text. This is the code method of what is in contentsField
	protected int validity;
	protected boolean isVoicemail;
	protected boolean simMessage;

	String mmsTransactionId;
	//	[b:a pp0]      X-Mms-Transaction-ID: 1271692829221
	String mmsVersion;
	//	[b:a pp0]      X-Mms-MMS-Version: 18
	String mmsMessageClass;
	//	[b:a pp0]      X-Mms-Message-Class (Enc): 0x80
	String mmsMessageId;
	//	[b:a pp0]      X-Mms-Message-ID (Enc): "927f5097-4d03-4388-80ba-ae
	String mmsPriority;
	//	[b:a pp0]      X-Mms-Priority (Enc): 0x81

	String mmsDeliveryReport;
	//	[b:a pp0]      X-Mms-Delivery-Report (Enc): 0x80
	String mmsReadReply;
	//	[b:a pp0]      X-Mms-Read-Reply (Enc): 0x80
	String mmsContentType;

	/**Additional persistent state for SMS queueing*/
	boolean isInProgress = false; //signals whether it is claimed by a sms sending job ..
	/**
	 * retryTally is persisted together with isInProgress, so the retry state is kept between
	 * sending jobs.
	 */
	int retryTally = 0;
	/**
	 * This holds one delay per retry step, and it has as many entries as retryTallyLimit. It is
	 * transient, so it is rebuilt from this initializer and never read from storage.
	 */
	transient int retryScheduleArray[] = {3, 6, 10, 30, 60};
	public static final int retryTallyLimit = 5;


	//raw communication of MMS stuff
	String uniqueAttachmentFolderName = null;
	transient String attachmentsFolderbase="/media/internal/.attachments/mms/";
	transient String attachmentsFolderbaseHosted="Apps/com.belraria.messaging/Mms/";

	public static final transient String preBuiltMmsSendMessage="temp/tempBuiltSend.mms";

	// MMS message types
	public static final String MMS_ACK_IND = 		"MMSAckInd";
	public static final String MMS_DEL_IND = 		"MMSDelInd";
	public static final String MMS_NOTIF_IND = 	"MMSNotifInd";
	public static final String MMS_NOTIF_RESP_IND =	"MMSNotifRespInd";
	public static final String MMS_SEND_CONF =	"MMSSendConf";

	String mmsRelayType=null;

	long mmsExpiry;
	String mmsStatus;
	String mmsReportAllowed;
	String mmsTo;
	String mmsCc;
	String mmsDate;
	long mmsMessageSize;
	String mmsContentLocation;

	int mmsResponseStatus;
	String mmsResponseText;

	/**
	 * Messages and chats are linked many-to-many through the "Chat_Messages" association.
	 */
	public Association.Many<ChatThread> chats = belongsToAndHasMany(ChatThread.class, "Chat_Messages");




	public RichMessage(String type) {
		this.messageType = type;
	}

	public RichMessage() {
		super();
	}

	public RichMessage(String type, String relayType) {
		this.messageType = type;
		mmsRelayType=relayType;
	}

	/**
	 * Every persisted field is read from a column with the same name. A missing column throws
	 * SQLException.
	 */
	public RichMessage(ResultSet rs) throws SQLException {
		super(rs);
		status = rs.getInt("status");
		statusErrorCode = rs.getInt("statusErrorCode");
		deviceTimeStamp = rs.getLong("deviceTimeStamp");
		messageType = rs.getString("messageType");
		messageServiceName = rs.getString("messageServiceName");
		invitationGroupId = rs.getString("invitationGroupId");
		fromAddress = rs.getString("fromAddress");
		smsClass = rs.getInt("smsClass");
		smsType = rs.getInt("smsType");
		callbackNumber = rs.getString("callbackNumber");
		smsc = rs.getString("smsc");
		encoding = rs.getString("encoding");
		validity = rs.getInt("validity");
		isVoicemail = rs.getBoolean("isVoicemail");
		simMessage = rs.getBoolean("simMessage");

		mmsTransactionId = rs.getString("mmsTransactionId");
		mmsVersion = rs.getString("mmsVersion");
		mmsMessageClass = rs.getString("mmsMessageClass");
		mmsMessageId = rs.getString("mmsMessageId");
		mmsPriority = rs.getString("mmsPriority");
		mmsDeliveryReport = rs.getString("mmsDeliveryReport");
		mmsReadReply = rs.getString("mmsReadReply");
		mmsContentType = rs.getString("mmsContentType");
		isInProgress = rs.getBoolean("isInProgress");
		retryTally = rs.getInt("retryTally");
		uniqueAttachmentFolderName = rs.getString("uniqueAttachmentFolderName");
		mmsRelayType = rs.getString("mmsRelayType");
		mmsExpiry = rs.getLong("mmsExpiry");
		mmsStatus = rs.getString("mmsStatus");
		mmsReportAllowed = rs.getString("mmsReportAllowed");
		mmsTo = rs.getString("mmsTo");
		mmsCc = rs.getString("mmsCc");
		mmsDate = rs.getString("mmsDate");
		mmsMessageSize = rs.getLong("mmsMessageSize");
		mmsContentLocation = rs.getString("mmsContentLocation");
		mmsResponseStatus = rs.getInt("mmsResponseStatus");
		mmsResponseText = rs.getString("mmsResponseText");
	}


	public long getDeviceTimeStamp() {
		return deviceTimeStamp;
	}

	public void setDeviceTimeStamp(long deviceTimestamp) {
		this.deviceTimeStamp = deviceTimestamp;
	}

	public int getStatusErrorCode() {
		return statusErrorCode;
	}

	public void setStatusErrorCode(int statusErrorCode) {
		this.statusErrorCode = statusErrorCode;
	}


	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}


	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}


	public String getMessageServiceName() {
		return messageServiceName;
	}

	public void setMessageServiceName(String messageServiceName) {
		this.messageServiceName = messageServiceName;
	}


	public String getCallbackNumber() {
		return callbackNumber;
	}

	public void setCallbackNumber(String callbackNum) {
		this.callbackNumber = callbackNum;
	}


	public void setFromAddress(String address) {
		this.fromAddress = address;
	}



	public String getInvitationGroupId() {
		return invitationGroupId;
	}

	public void setInvitationGroupId(String invitationGroupId) {
		this.invitationGroupId = invitationGroupId;
	}


    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public boolean isVoicemail() {
        return isVoicemail;
    }

    public void setVoicemail(boolean isVoicemail) {
        this.isVoicemail = isVoicemail;
    }

    public String getSmsc() {
        return smsc;
    }

    public void setSmsc(String smsc) {
        this.smsc = smsc;
    }

    public int getSmsClass() {
        return smsClass;
    }

    public void setSmsClass(int smsClass) {
        this.smsClass = smsClass;
    }

    public int getSmsType() {
        return smsType;
    }

    public void setSmsType(int smsType) {
        this.smsType = smsType;
    }

    public int getValidity() {
        return validity;
    }

    public void setValidity(int validity) {
        this.validity = validity;
    }

    public boolean isSimMessage() {
        return simMessage;
    }

    public void setSimMessage(boolean isSimMessage) {
        this.simMessage=isSimMessage;
    }

    public boolean isIMMessage() {
		// messageType must be non-null here, or this throws. The same applies to the MMS and SMS
		// checks and to getChatAddressList.
		return messageType.equals(MSG_TYPE_IM);
	}

	public boolean isSMSMessage() {
		return messageType.equals(MSG_TYPE_SMS);
	}

	public boolean isMMSMessage() {
		return messageType.equals(MSG_TYPE_MMS);
	}

	public void setIsInProgress(boolean isInProgress)
	{
		this.isInProgress = isInProgress;
	}
	public boolean getIsInProgress()
	{
		return this.isInProgress;
	}

	/**
	 * Retrying stops right away once the status is STATUS_UNDELIVERABLE. Otherwise it stops once
	 * retryTally reaches retryTallyLimit, so with a limit of 5, tallies 0 to 4 are still allowed
	 * to retry.
	 */
	public boolean endRetries() {
		if (status == STATUS_UNDELIVERABLE) return true; //clear cut error on the IO level
		return retryTally >= retryTallyLimit; // lossy message, retried too many times.
	}

	public int getNextRetryOffset()
	{
		// The tally picks a delay from retryScheduleArray, and any tally above 4 keeps using the
		// last entry. For example, a tally of 2 gives 10 and a tally of 7 gives 60. The tally must
		// not be negative, or the array lookup throws.
		if (retryTally >4) return retryScheduleArray[4];
		else return retryScheduleArray[retryTally];
	}

	public int getRetryTally() {
		return retryTally;
	}

	public void setRetryTally(int retryTally) {
		this.retryTally = retryTally;
	}

	public void iterateRetryTally() {
		this.retryTally++;
	}

	public String getMmsMessageId() {
		return mmsMessageId;
	}

	public void setMmsMessageId(String mmsMessageId) {
		this.mmsMessageId = mmsMessageId;
	}

	public String getMmsPriority() {
		return mmsPriority;
	}

	public void setMmsPriority(String mmsPriority) {
		// A null priority is stored as "129".
		if (null == mmsPriority) {
		this.mmsPriority = PRIORITY_NORMAL;
		} else {
			this.mmsPriority = mmsPriority;
		}
		// This is given the raw argument rather than the stored field, so a null priority gives
		// message priority 0 even though the field is stored as "129".
		setMessagePriorityFromMmsPriority(mmsPriority);
	}

	public String getMmsDeliveryReport() {
		return mmsDeliveryReport;
	}

	public void setMmsDeliveryReport(String mmsDeliveryReport) {
		// A null value is stored as "129".
		if (null == mmsDeliveryReport) {
			this.mmsDeliveryReport = DELIVERY_REPORT_NO;
		} else {
			this.mmsDeliveryReport = mmsDeliveryReport;
		}
	}

	public String getMmsReadReply() {
		return mmsReadReply;
	}

	public void setMmsReadReply(String mmsReadReply) {
		// A null value is stored as "129".
		if (null == mmsReadReply) {
			this.mmsReadReply = READ_REPLY_NO;
		} else {
			this.mmsReadReply = mmsReadReply;
		}
	}

	public String getMmsContentType() {
		return mmsContentType;
	}

	public void setMmsContentType(String mmsContentType) {
		this.mmsContentType = mmsContentType;
	}

	public String getMmsMessageClass() {
		return mmsMessageClass;
	}

	public void setMmsMessageClass(String mmsMessageClass) {
		if (null == mmsMessageClass) {
			// default to a personal message
			this.mmsMessageClass = MSG_CLASS_PERSONAL;
		} else {
			this.mmsMessageClass = mmsMessageClass;
		}
	}

	public void setMmsTransactionId(String transactionId) {
		this.mmsTransactionId = transactionId;
	}

	public String getMmsTransactionId() {
		return this.mmsTransactionId;
	}

	public void setMmsVersion(String version) {
		this.mmsVersion = version;
	}

	public String getMmsVersion() {
		return this.mmsVersion;
	}

	/**
	 * Each call adds a random number from 0 to 9999 to the name it is given. If that path already
	 * exists, it recurses on the longer name, so a clash makes the name grow (base1700 becomes
	 * base17004821 and so on). The directories are created only for the name that comes back.
	 */
	private String validateFolderUniqueness(String testUniqueAttachmentFolderName)
	{
		Random rand = new Random();
		int  n = rand.nextInt(10000) ;
		testUniqueAttachmentFolderName=testUniqueAttachmentFolderName+n;
		File f = new File(testUniqueAttachmentFolderName);
		if (f.exists())
		{
			return validateFolderUniqueness(testUniqueAttachmentFolderName);
		}
		else
		{
			f.mkdirs();
			// path is clear, return it
			return testUniqueAttachmentFolderName;
		}
	}

	protected void setAttachmentsFolderbase(String new_attachmentsFolderbase)
	{
		attachmentsFolderbase = new_attachmentsFolderbase;
	}

	/**
	 * The folder name is made only on first use and then reused, so every attachment of one
	 * message ends up in the same directory. The base is chosen by ConfigRoot.isHosted(). The name
	 * always ends in "/", so callers can add a file name straight onto it.
	 */
	public String getUniqueAttachmentFolderName()
	{
		if (null == uniqueAttachmentFolderName)
		{
			if (ConfigRoot.isHosted()) {
				uniqueAttachmentFolderName = attachmentsFolderbaseHosted+System.currentTimeMillis();
			} else {
				uniqueAttachmentFolderName = attachmentsFolderbase+System.currentTimeMillis();
			}
			// make sure the name we generate is unique before handing it back
			uniqueAttachmentFolderName = validateFolderUniqueness(uniqueAttachmentFolderName)+"/";
		}
		return uniqueAttachmentFolderName;
	}

	/**
	 * The message date comes from the caller, while deviceTimeStamp is the local time when this is
	 * called. Chats are ordered by deviceTimeStamp.
	 */
	public void setTimeStamps(long date)
	{
		setTimeStamp(date);
		setDeviceTimeStamp(System.currentTimeMillis());
	}

	/**
	 * Only "128" and "130" map to a non-zero priority, 4 and 3. Null, the empty string and every
	 * other value give 0.
	 */
	public void setMessagePriorityFromMmsPriority(String priority)
	{
		if (priority != null && !priority.equals("")) {
			if (priority.equals(PRIORITY_LOW))
				this.priority = 4;
			else if (priority.equals(PRIORITY_HIGH))
				this.priority = 3;
			else
				this.priority = 0;
		}
		else {
			this.priority = 0;
		}
	}

	/**
	 * This copies in blocks of 1024 bytes until read returns 0 or -1. Both streams are closed in
	 * the finally block whether the copy succeeds or fails. It returns the target file so calls
	 * can be chained.
	 */
	public static File copyfile(File file, File s) throws IOException{
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(file);
			out = new FileOutputStream(s);
			byte[] buf = new byte[1024];
			int len;
			// The space between in and .read is legal Java, and this is a normal call to read.
			while ((len = in .read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} // try
		finally {
			if (null != in) {
				in.close();
			}
			if (null != out) {
				out.close();
			}
		} //finally
		return s;
	} //copyfile


	/**
	 * The copy goes into this message's attachment folder under its original file name. A file
	 * with the same name in that folder is overwritten.
	 */
	public void copyAttachment(File originalFile,Part part) throws IOException
	{
		String attachFolderName = getUniqueAttachmentFolderName();

		String fileName = originalFile.getName();
		File newAttachment = new File(attachFolderName + fileName);
		copyfile( originalFile,  newAttachment);
		part.setStatus(0);
		part.setUri(newAttachment.getAbsolutePath());
	}

	public static String getMimeTypeFromFile(String partName) {
		String mimeType=null;
		java.net.FileNameMap fileNameMap = URLConnection.getFileNameMap();
		mimeType = fileNameMap.getContentTypeFor(partName);
		// The extension table is used only when the platform FileNameMap does not recognise the
		// name.
		if (null==mimeType)
		{
			// When the name has no dot, lastIndexOf gives -1, so the whole name is treated as the
			// extension. For example, "clip" is checked as "clip".
			String ext=partName.substring(partName.lastIndexOf('.') + 1, partName.length());
			if (ext==null) return mimeType;
			ext=ext.toLowerCase();
			if (ext.equals("amr"))
			{
				mimeType="audio/amr";
			}
			else if (ext.equals("mp3"))
			{
				mimeType="audio/mp3";
			}
			else if (ext.equals("3g2"))
			{
				mimeType="video/3gpp2";
			}
			else if (ext.equals("vcs"))
			{
				mimeType="text/x-vcalendar";
			}
			else if (ext.equals("vcf"))
			{
				mimeType="text/x-vcard";
			}
			else if (ext.equals("smil"))
			{
				mimeType="application/smil";
			}
			else if (ext.startsWith("3gp"))
			{
				mimeType="video/3gpp";
			}
			else if (ext.equals("mpa") ||   ext.equals("mpg") ||   ext.equals("mpeg"))
			{
				mimeType="video/mpeg";
			}
			else if (ext.equals("mp4"))
			{
				mimeType="video/mp4";
			}
		}
		// This can still be null when the extension is not in the table.
		return mimeType;
	}


	//TODO: should this be in message proxy or message?
	//copy file to location we manage, and add
	@Deprecated public void addAttachment(File part, Batch b) throws
	ActiveRecordException, IOException
	{
		//make local copy of attachment and set its uri
		String attachFolderName = getUniqueAttachmentFolderName();
		String partName = part.getName();
		File newAttachment = new File(attachFolderName + partName);
		copyfile(part, newAttachment);
		Part newpart = new Part();
		newpart.setUri(newAttachment.getAbsolutePath());
		newpart.setMimeType(getMimeTypeFromFile(partName));
		newpart.setContentId(partName);
		newpart.setLocation(partName);
		newpart.setDisplayName(partName);
		if (null != b)
		{
			parts.push(b, newpart);
		}
		else
		{
			parts.push(newpart);
		}
		setHasAttachment(true);
	}
	
	public void addAttachment(String part, boolean originalPart) throws ActiveRecordException {
		addAttachment(part, originalPart, null, false, null);
	}
	
	/**
	 * An original part gets status 2, which means it is not released later. deviceMimeType, when
	 * given, takes priority over guessing from the file name. The "deleteAttachmentWhenDone"
	 * marker takes priority over transcodingParams, because partText holds only one of the two.
	 */
	public void addAttachment(String part, boolean originalPart, String deviceMimeType, boolean deleteOnCompleteTranscoding, String transcodingParams) throws ActiveRecordException
	{
		File newAttachment = new File(part);
		String partName = newAttachment.getName();
		Part newpart = new Part();
		newpart.setUri(newAttachment.getAbsolutePath());
		if (originalPart) //already exists, and does not need to be released
			newpart.setStatus(2);
		logger.warning("partUri set to: " + newpart.getUri());

		if (deviceMimeType==null){
			newpart.setMimeType(getMimeTypeFromFile(partName));
		}
		else {
			newpart.setMimeType(deviceMimeType);
		}
		// Unlike the deprecated File overload, here the content id is left null instead of being
		// set to the file name.
		newpart.setContentId(null);
		newpart.setLocation(partName);
		newpart.setDisplayName(partName);
		//TODO: SET DISPLAYNAME? to be just the local part name or with ATTACHMENTNAME_PREFIX prepended
		if (deleteOnCompleteTranscoding) {
			newpart.setPartText("deleteAttachmentWhenDone");
			//TODO: FIXME: move this into a static field of part
		} else if (null!=transcodingParams){
			newpart.setPartText(transcodingParams);	
		}
		parts.push(newpart);
		setHasAttachment(true);
	}

	@Override
	public List<Recipient> getChatAddressList() {
		// For MMS, role 0 marks the sender. An outgoing message returns every recipient except the
		// sender. An incoming message returns only the sender. If loading fails, the error is
		// logged and an empty list is returned.
		if (messageType.equals(MSG_TYPE_MMS)) {
			List<Recipient> recipsToReturn=new ArrayList<Recipient>();
			try {
				List<Recipient> recips = recipients.getAll();
				if (isOutgoing())
				{
					// take all the recipients except the from recipient
					for (Recipient recipient : recips) {
						if (recipient.getRole()>0)
						{
							recipsToReturn.add(recipient);
						}
					}
				}
				else
				{
					// take just the the address in the from recipient
					for (Recipient recipient : recips) {
						if (recipient.getRole()==ROLE_FROM)
						{
							recipsToReturn.add(recipient);
						}
					}
				}
			} catch (ActiveRecordException e) {
				logger.log(Level.WARNING,"",e);
			}

			return recipsToReturn;
		}
		else {
			return super.getChatAddressList();
		}
	}

	public void setMmsResponseStatus(int status)
	{
		mmsResponseStatus = status;
	}
	public int getMmsResponseStatus()
	{
		return mmsResponseStatus;
	}
	public void setMmsResponseText(String text)
	{
		mmsResponseText = text;
	}
	public String getMmsResponseText()
	{
		return mmsResponseText;
	}

	public String getMmsDate() {
		return mmsDate;
	}

	public void setMmsDate(String mmsDate) {
		this.mmsDate = mmsDate;
	}

	public String getMmsCc() {
		return mmsCc;
	}

	public void setMmsCc(String mmsCc) {
		this.mmsCc = mmsCc;
	}

	public String getMmsTo() {
		return mmsTo;
	}

	public void setMmsTo(String mmsTo) {
		this.mmsTo = mmsTo;
	}

	public long getMmsExpiry() {
		return mmsExpiry;
	}

	public void setMmsExpiry(long mmsExpiry) {
		this.mmsExpiry = mmsExpiry;
	}

	public String getMmsStatus() {
		return mmsStatus;
	}

	public void setMmsStatus(String mmsStatus) {
		this.mmsStatus = mmsStatus;
	}

	public String getMmsReportAllowed() {
		return mmsReportAllowed;
	}

	public void setMmsReportAllowed(String mmsReportAllowed) {
		this.mmsReportAllowed = mmsReportAllowed;
	}

	public void setMmsMessageSize(long message_size) {
		mmsMessageSize = message_size;
	}
	public long getMmsMessageSize() {
		return mmsMessageSize;
	}

	public void setMmsContentLocation(String content_location) {
		mmsContentLocation = content_location;
	}
	public String getMmsContentLocation() {
		return mmsContentLocation;
	}

	/**
	 * The two clock reads happen one after the other, so the two timestamps may differ by a few
	 * milliseconds.
	 */
	public void setTimeStamps() {
		setTimeStamp(System.currentTimeMillis());
		setDeviceTimeStamp(System.currentTimeMillis());
	}

	public String getMmsRelayType() {
		return mmsRelayType;
	}

	public void setMmsRelayType(String mmsRelayType) {
		this.mmsRelayType = mmsRelayType;
	}

	private transient List<ChatThread> chatsToUpdate = null;


	/**
	 * Before a delete, this collects the chats whose newest message by deviceTimeStamp is this
	 * one. It has to run before the row is gone, and afterDelete uses the list. Transient messages
	 * are skipped, so the list stays null.
	 */
	public void beforeDelete() throws ActiveRecordException
	{
		//don't worry about tracking if this was a transiently created message
		if (isTransient()) return;

		//***TODO: SHOULD THIS BE A SQL-LITE JOIN, that gets just the latest time if selected by time? ****
		List<ContactChatThread> subRichMessagingFolders = ActiveRecord.find(chats.sqlAll(ContactChatThread.class));

		Iterator<ContactChatThread> subFoldersit = subRichMessagingFolders.iterator();
		while (subFoldersit.hasNext())
		{
			ContactChatThread folder = subFoldersit.next();
			//find the most recent message in this folder
			Message m2 = ActiveRecord.findFirst( folder.getMessages().sqlAll().orderBy("deviceTimeStamp DESC"));

			// remember chats whose latest message is this one, so they get updated after the delete
			if (m2.getId() == this.getId())
			{
				if (chatsToUpdate == null) chatsToUpdate = new ArrayList<ChatThread> ();
				chatsToUpdate.add(folder);
			}
		};
	}

	@Override public void afterDelete() throws ActiveRecordException
	{
		// This uses the list built in beforeDelete and then clears it, so a later delete on the
		// same object starts fresh.
		MessagingUtility.updateChatsAfterDelete(chatsToUpdate);

		chatsToUpdate = null;
		if (uniqueAttachmentFolderName != null)
		{
			// This removes only the attachment directory entry named by this message. Files inside
			// it are not deleted here.
			File f = new File(uniqueAttachmentFolderName);
			f.delete();
		}
		super.afterDelete();
	}

	/**
	 * Folders are compared by id, not by object identity. A message with no folder is in no
	 * folder.
	 */
	public boolean isInFolder( Folder folder ) throws ActiveRecordException
	{
		Folder f = this.folder.get();
		if( f == null )
		{
			return false;
		}
		return f.getId() == folder.getId();
	}

	public boolean isInChat(ChatThread chat) throws ActiveRecordException
	{
		// This counts the association rows whose target id equals the chat id. Any non-zero count
		// means the message is in the chat.
		return ActiveRecord.count(this.chats.sqlAll().where("TARGET.id=?",chat.getId()))!=0;
	}

	//TODO: change return type
	public ContactChatThread moveToFolder(RichMessagingFolder folder, boolean doPutInChat, ContactChatThread chatToAddTo, List<Person> contacts)
	{
		ContactChatThread chat=null;
		try {
			// The folder change and the threading are committed together. After an
			// ActiveRecordException the error is only logged and the commit is skipped. end()
			// always runs to release the batch, and chat stays null unless threading finished.
			ThreadBatch.begin();
			//watchfolder can put stuff in weird folders
			if (folder!=null) {
				String name = folder.getName();
				// Only a folder named exactly "Messaging Outbox" marks the message as pending.
				if (name != null && name.equals("Messaging Outbox")) {
					status = STATUS_PENDING;
				}
				addMessageToFolder(folder);
			}

			/**
			 * Do chat stuff here
			 */
			if (isThreadable() && doPutInChat) {
				// Threading happens only when the message is threadable and the caller asked for
				// it.
				chat = doChatThreading(this, chatToAddTo, contacts);
			}
			ThreadBatch.commit();
		}
		catch (ActiveRecordException e) {
			logger.log(Level.WARNING,"",e);
		}
		finally
		{
			ThreadBatch.end();
		}
		return chat;
	}

	protected boolean addMessageToFolder( RichMessagingFolder folder )
	{
		try
		{
			this.folder.set(folder);
			return true;
		}
		catch( ActiveRecordException e )
		{
			e.printStackTrace();
			return false;
		}
	}

	protected static ContactChatThread doChatThreading( RichMessage msg, ContactChatThread chatToAddTo, List<Person>contacts)
	{
		ContactChatThread contactChat = chatToAddTo;
		// The static lock means only one message is threaded into chats at a time, across all
		// instances.
		synchronized (chatThreadingLock)
		{
			try
			{
				List<Recipient> recips = msg.getChatAddressList();
				if (chatToAddTo==null) {
					// we're creating a chat, continue to do so

					// matches here will be done in an intelligent manner. If there are enough contacts supplied the
					// parameters passed in will be directly used to find/create chats. Otherwise, the intelligent
					// chat thread find/create will be used in ContactChatThread.findOrCreateAndUpdateAllThreads()

					// FIXME: contacts would have to be sorted to match exactly the address list
					if (contacts!=null && !contacts.isEmpty()) {
						// Contacts are paired with recipients by position. Contacts beyond the
						// recipient count are ignored, and recipients beyond the contact count get
						// no chat here. When several chats are touched, the last one is returned.
						int contactsLength = contacts.size();
						int recipsLength = recips.size();
						for (int i = 0; i < contactsLength; i++) {
							Person p = contacts.get(i);
							if (i < recipsLength) {
								Recipient r = recips.get(i);
								contactChat = ContactChatThread.findOrCreateAndUpdateAllThreads(null, msg, r, p);
							}
						}
					}
					else {
						// intelligent chat thread find/create will be used here
						for (Recipient recipient : recips) {
							Person recipPerson = recipient.getPersonMatch();
							if (recipPerson!=null) {
								contactChat = ContactChatThread.findOrCreateAndUpdateAllThreads(null, msg, recipient, recipPerson);
							}
							else {
								contactChat = ContactChatThread.findOrCreateAndUpdateAllThreads(null, msg, recipient, null);
							}
						}
					}
				}
				else {
					// we're appending to a chat, since it is what was passed in
					if (recips!=null && !recips.isEmpty()) {
						// When appending to a given chat, only the first address is used.
						Recipient recip = recips.get(0);
						if (recip!=null) {
							contactChat = ContactChatThread.findOrCreateAndUpdateAllThreads(chatToAddTo, msg, recip, null);
						}
					}
				}
			}
			catch (ActiveRecordException e) {
				logger.log(Level.WARNING,"",e);
			}
		}
		// This returns chatToAddTo unchanged when nothing was threaded. It can be null.
		return contactChat;
	}

	private static Object chatThreadingLock = new Object();

	/**
	 * Convenience function to get an outgoing mms message TO address without having to always deal with getAddressList.
	 *
	 * @return the address of the first TO recipient, or null if there is none
	 */
	public String getToAddress()
	{

		//Note: either an MMS is an inbound message from a source address, with a destination of the device. But never both :) .
		// any outgoing mms broadcast is sent to a chat
		List<Recipient> addrList = super.getAddressList(1);
		//get first recipient that matches
		int numRecipients = addrList.size();
		if (numRecipients == 0)
		{
			return null;
		}
		else
		{
			//this is outbound, just one recipient max
			Recipient r = addrList.get(0);
			return r.getAddressString(false);
		}
	}

	public long getToNetworkMsgID()
	{
		List<Recipient> addrList = super.getAddressList(1);
		//get first recipient that matches
		int numRecipients = addrList.size();
		if (numRecipients == 0)
		{
			// -1 means there is no TO recipient, or the first one is not an SMSRecipient.
			return -1;
		}
		else
		{
			//this is outbound, just one recipient max
			Recipient r = addrList.get(0);
			if (r instanceof SMSRecipient) return ((SMSRecipient)r).getNetworkMsgID();
			return -1;			
		}
	}

	
	/**
	 * This reads the sender from recipient role 0. The fromAddress field set by setFromAddress is
	 * not used here.
	 */
	public String getFromAddress()
	{

		//Note: either an MMS is an inbound message from a source address, with a destination of the device. But never both :) .
		// any outgoing mms broadcast is sent to a chat
		List<Recipient> addrList = super.getAddressList(0);
		//get first recipient that matches
		int numRecipients = addrList.size();
		if (numRecipients == 0)
		{
			return null;
		}
		else
		{
			//this is inbound, just one recipient max anyway
			Recipient r = addrList.get(0);
			return r.getAddressString(false);
		}
	}

	public long getFromNetworkMsgID()
	{
		List<Recipient> addrList = super.getAddressList(0);
		//get first recipient that matches
		int numRecipients = addrList.size();
		if (numRecipients == 0)
		{
			// -1 means there is no sender recipient, or it is not an SMSRecipient.
			return -1;
		}
		else
		{
			//this is inbound, just one recipient max
			Recipient r = addrList.get(0);
			if (r instanceof SMSRecipient) return ((SMSRecipient) r).getNetworkMsgID();
			return -1;
		}
	}
}
