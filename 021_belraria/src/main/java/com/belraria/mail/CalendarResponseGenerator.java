/*
 * Builds and queues an email that answers a meeting invitation with an iCalendar REPLY. The
 * constructor parses the meeting JSON and turns the user's choice into a participation status.
 * send() picks or creates an outbox and sets the From, Reply-To and To recipients, the summary and
 * the body. It then attaches a text/calendar part written to the attachment file cache, puts the
 * message in the outbox and hands it to the account's transport. writeCalendar reads
 * attendeeEmail, which send() sets first, so the part must be built after the recipients.
 */
package com.belraria.mail;

import com.belraria.mail.transports.MailTransport;
import com.belraria.mail.util.FileCacheWriteAccessor;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.pim.Part;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

class CalendarResponseGenerator {

    private final MailService mailService;

    private static ServiceLogger logger = MailService.mailLogger;

    private static final boolean kDebugResponse = false;

    EmailAccount emAcct;
    String sendToName;
    String sendToAddr;
    JSONObject msgParams;
    JSONObject meetingInfo;

    /**
     * Both start null and are filled by send(); attendeeEmail becomes the ATTENDEE address in the
     * calendar body.
     */
    String attendeeName = null;
    String attendeeEmail = null;
    String status;

    public CalendarResponseGenerator(MailService mailService,
            EmailAccount account, String sendToName, String sendToAddress,
            JSONObject msgParams, String meetingInfo) throws JSONException {

        this.mailService = mailService;
        this.emAcct = account;
        this.sendToName = sendToName;
        sendToAddr = sendToAddress;
        this.msgParams = msgParams;
        this.meetingInfo = new JSONObject(meetingInfo);

        // getString throws JSONException if "value" is missing. Any value other than accept,
        // decline or tentative, such as "maybe", becomes NEEDS-ACTION.
        String value = msgParams.getString("value");
        this.status = value.equals("accept")  ? "ACCEPTED" :
            value.equals("decline")  ? "DECLINED" :
            value.equals("tentative") ? "TENTATIVE" :
            "NEEDS-ACTION";

    }

    /**
     * Only logs; callers must return themselves after calling it.
     */
    void fail (String code, String msg) {
        logger.warning("Failed: " + code + ", " + msg);
    }

    public void send () throws ActiveRecordException, IOException, JSONException {

        // A missing key defaults to 1, so a reply is sent unless the meeting explicitly asks for
        // none.
        if (meetingInfo.optInt("ResponseRequested", 1) == 0) {
            logger.warning("CalendarResponseGenerator: not sending a calendar response");
            return;
        }

        Email msg = new Email();
        msg.setOutgoing(true);
        msg.setPriority(msgParams.optInt("priority"));

        // A linked outgoing account's outbox is preferred over the account's own outbox. A missing
        // outbox is created on whichever account was chosen.
        EmailAccount out = emAcct.getLinkedOutgoingAccount();
        EmailFolder outbox = out == null ? emAcct.getOutbox() : out.getOutbox();
        if (outbox == null) {
            logger.warning("Email account "+emAcct.getIdAsString() +" is missing an outbox.");
            // If the account doesn't have an Outbox, try to create one now.
            if (out == null)
                outbox = emAcct.createOutbox();
            else
                outbox = out.createOutbox();
        }
        if (outbox == null) {	// still null?
            fail("5", "There is no outbox that can be used for sending.");
            return;
        }

        String addrs = emAcct.getEmailAddress();
        String displayName = emAcct.getRealName();
        // A blank or missing real name falls back to the email address.
        displayName = (displayName == null || displayName.trim().length() == 0) ? addrs : emAcct.getRealName();

        if (addrs != null) {
            mailService.addRecipients(msg, displayName, addrs, 0); // from
        }

        String replyToAddr = emAcct.getReplyTo();
        // The reply-to address becomes the ATTENDEE in the calendar body only when it passes the
        // '@' check below; otherwise the account address is used.
        attendeeEmail = addrs;

        // The address must contain '@' after its first character. A name is used only when the
        // display name is a real name and not the fallback address.
        if (replyToAddr != null && replyToAddr.indexOf('@') > 0) {
            String replyToName = null;
            attendeeEmail = replyToAddr;

            if (displayName.indexOf('@') < 0) {
                replyToName = displayName;
            }
            mailService.addRecipients(msg, replyToName, replyToAddr, 4); // reply-to
            attendeeName = replyToName;
        }

        // The reply goes to the organizer given to the constructor.
        mailService.addRecipients(msg, this.sendToName, this.sendToAddr, 1); // to

        String summary = msgParams.optString("summary", null);

        if (summary != null && (msg.getSummary() == null ||
                msg.getSummary().length() == 0)) {
            msg.setSummary(summary);
        }

        String messageText = msgParams.optString("msg", null);

        if (messageText != null) {
            // When the caller gives no "html" flag, the body is treated as HTML.
            msg.setMessageText(messageText, msgParams.optBoolean("html", true),
                    msgParams.optString("text", null));
        }

        msg.setTimeStamp(System.currentTimeMillis());

        // The account address is stored as the attendee here, while the calendar body uses
        // attendeeEmail.
        meetingInfo.put("displayname", displayName);
        meetingInfo.put("attendee", addrs);

        Part newPart = createCalendarPart();
        msg.parts.push(newPart);

        outbox.folderEntries.push(msg);
        // Transports are looked up by account id. With no transport, the message stays only in the
        // outbox's entries.
        MailTransport transport = mailService.transports.get(emAcct.getId());
        if (transport != null) {
            if (outbox.getUse() == EmailFolder.Use.DRAFTS) {
                transport.saveDraft(outbox, msg);
            } else {
                transport.sentMail(outbox, msg);
            }
        }

        // Tells listeners to reload folders so the new outbox entry shows up.
        Database.notifyClassRefreshEvent(EmailFolder.class);
        return;
    }

    private Part createCalendarPart() throws IOException, JSONException {

        Part part = new Part();
        part.setMimeType("text/calendar");

        // The calendar text is written to a file in the attachment cache, and the part later
        // points at that file through its URI.
        FileCacheWriteAccessor acc = new FileCacheWriteAccessor(
                FileCache.ATTACHMENT_CACHE, 1024L, System.currentTimeMillis(), part.getDisplayName());

        final String fileName = acc.getFilename();
        final OutputStream fw = acc.getOutputStream();

        if (logger.isFinerLoggable) {
            logger.finer("Calendar attachment stored at: " + fileName);
        }

        writeCalendar(fw);
            
        part.setSizeLoaded(part.getSize());
        part.setAttachment_load_progress(1000);

        part.setUri(fileName);
        // The URI is read from the accessor before it is closed.
        acc.close();

        return part;
    }

    private void writeCalendar(OutputStream fw) throws IOException, JSONException {

        String guid = meetingInfo.getString("guid");
        String location = meetingInfo.optString("location");

        // Both values are expected to be epoch milliseconds as strings. Anything unparsable
        // becomes the current time.
        DateTime startTime = convertToTime(meetingInfo.getString("start"));
        DateTime endTime = convertToTime(meetingInfo.getString("end"));

        final BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(fw));
        // The pattern has no zone suffix, so times are written in the default zone of the
        // DateTime.
        final String pattern = "YYYYMMdd'T'HHmmss";

        send(wr, "BEGIN:VCALENDAR");
        send(wr, "METHOD:REPLY");
        send(wr, "PRODID:Microsoft Exchange Server 2007");
        send(wr, "VERSION:2.0");

        send(wr, "BEGIN:VEVENT");

        // attendeeEmail is the reply-to address when it passed the '@' check in send(), otherwise
        // the account address.
        send(wr, "ATTENDEE;PARTSTAT=" + status + ":MAILTO:" + attendeeEmail);
        send(wr, "DTSTART:" + startTime.toString(pattern));
        send(wr, "DTEND:" + endTime.toString(pattern));
        send(wr, "UID:" + guid);
        send(wr, "STATUS:CONFIRMED");
        // A missing location gives an empty LOCATION value.
        send(wr, "LOCATION;LANGUAGE=en-US:" + location);
        send(wr, "END:VEVENT");

        send(wr, "END:VCALENDAR");

        wr.flush();
        // Closing the BufferedWriter also closes the cache output stream beneath it.
        wr.close();

    }

    private void send(BufferedWriter wr, String s) throws IOException {
        // Every line ends in CRLF, the line ending iCalendar uses.
        wr.write(s + "\r\n");
    }

    private DateTime convertToTime(String string) {
        try {
            long millis = Long.parseLong(string);
            return new DateTime(millis);
        } catch (NumberFormatException nfe) {
            return new DateTime();
        }
    }
}
