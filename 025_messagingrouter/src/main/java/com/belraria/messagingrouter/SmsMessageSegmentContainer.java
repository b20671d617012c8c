/*
 * Collects the numbered segments of one multi-part SMS in the database and joins them into a
 * single body once every segment has arrived. addNewSegment stores each segment with the container
 * in one batch and drops any repeat of a segment number. isMessageComplete assembles the text only
 * when the stored count equals totalSegments, and caches the result in completeMsgString.
 * getCompletedBody and the JSON methods call isMessageComplete, so they may trigger that assembly.
 * Both addNewSegment and the assembly lock on the class object, so a segment save and an assembly
 * never overlap within this class.
 */
package com.belraria.messagingrouter;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Relationship;
import com.belraria.oasis.util.Base64;
import com.belraria.oasis.util.ZoneLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsMessageSegmentContainer extends MessageSegmentContainer implements MessagingRouterJsonConstants, MessagingRouterTilConstants {

    private static final long serialVersionUID = 1L;
    /**
     * Null until a complete set of segments has been assembled; only isMessageComplete assigns it.
     */
    private String completeMsgString = null;
    /**
     * Chooses the assembly path: when it equals "bbin", the segments are Base64 decoded and joined
     * as bytes; otherwise each segment's text is decoded and appended.
     */
    private String bodyEncoding = null;

    protected static ZoneLogger logger = MessagingRouterService.getLogger(SmsMessageSegmentContainer.class.getSimpleName());
    /**
     * The segments stored for this container, read back in segment order by isMessageComplete and
     * through findFirst by convertToJson.
     */
    Association.Many<SmsMessageFromTil> segments = hasMany(SmsMessageFromTil.class, Relationship.Option.DEPENDENT_DELETE);

    /**
     * Default constructor for active record
     */
    public SmsMessageSegmentContainer() {

    }

    /**
     * Constructor for the single message segment
     *
     * @param messageId - The TIL's messageId for this segment
     * @param totalSegments - The total number of segments that must be received
     *            to complete the message
     * @param bodyEncoding - encoding of the message
     */
    public SmsMessageSegmentContainer(long messageId, int totalSegments, String bodyEncoding) {
        // The current wall-clock time in milliseconds is passed to the superclass along with the
        // message id and segment count.
        super(System.currentTimeMillis(), messageId, totalSegments);

        this.bodyEncoding = bodyEncoding;
    }

    /**
     * Constructor for the single message taking the messageId as a string
     *
     * @param messageId - The TIL's messageId for this segment
     * @param totalSegments - The total number of segments that must be received
     *            to complete the message
     * @param bodyEncoding - encoding of the message
     */
    SmsMessageSegmentContainer(String messageId, int totalSegments, String bodyEncoding) {
        super(System.currentTimeMillis(), Integer.parseInt(messageId), totalSegments);
        this.bodyEncoding = bodyEncoding;
    }

    /**
     * @return the bodyEncoding
     */
    public String getBodyEncoding() {
        return bodyEncoding;
    }

    /**
     * The ranges are inclusive: 'A' (65) and 130 pass, while a newline (10), 127 and 200 fail.
     */
    protected boolean isPrintableChar(char ch) {
        boolean isItPrintableChar = false;
        if (ch >= 32 &&  ch <=126) {
            isItPrintableChar = true;
        }
        else if (ch >= 128 && ch <=168) {
            isItPrintableChar = true;
        }
        else if (ch >= 224 && ch <=247) {
            isItPrintableChar = true;
        }
        return isItPrintableChar;
    }
    @Override
    public boolean isMessageComplete() {
        // Once the flag is true, later calls return at once without touching the database.
        if (isMessageComplete == false) {
            try {
                synchronized (SmsMessageSegmentContainer.class) {

                    List<SmsMessageFromTil> listSmsSegments = ActiveRecord.find(segments.sqlAll().orderBy("segmentNumber ASC"));
                    // With totalSegments 3, finding 2 stored rows leaves the flag false, and the
                    // next call queries again; a count above 3 is logged below and also leaves the
                    // message incomplete.
                    if (null != listSmsSegments && listSmsSegments.size() == totalSegments) {
                        logger.fine("At this point all SMS message segments have been recieved so we are going to put it all together");
                        //We have all the segments (ordered by segment number) so piece together the completed body
                        StringBuilder msgString = new StringBuilder(160 * totalSegments);
                        if (null != msgString) {
                            if ("bbin".equals(bodyEncoding)) {
                                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                                for (SmsMessageFromTil msg : listSmsSegments) {
                                    // Segments with an empty or null body are skipped rather than
                                    // decoded, here and in the text branch.
                                    if (null != msg.getBody() && 0 != msg.getBody().length()) {
                                        byteOut.write(Base64.decode(msg.getBody()));
                                    }
                                }

                                // ByteArrayOutputStream.toString() decodes the bytes with the
                                // platform default charset, and that string is what the printable
                                // check scans.
                                char []testArray = byteOut.toString().toCharArray();
                                boolean isAllCharsPrintable = true;
                                int i=0;
                                // The loop stops at the first character outside the printable
                                // ranges.
                                for (i=0;i<testArray.length && isAllCharsPrintable;i++) {
                                    if (isPrintableChar(testArray[i]) == false) {
                                        isAllCharsPrintable = false;
                                    }
                                }
                                if (isAllCharsPrintable == true) {
                                    completeMsgString = byteOut.toString();
                                }
                                else {
                                    // If any character fails the check, the joined bytes are
                                    // re-encoded as a single Base64 string, so binary content is
                                    // never passed on as raw text.
                                    completeMsgString = Base64.encodeBytes(byteOut.toByteArray());
                                }
                                System.out.println(completeMsgString);
                            } else {
                                for (SmsMessageFromTil msg : listSmsSegments) {
                                    if (null != msg.getBody() && 0 != msg.getBody().length()) {
                                        // Each segment is decoded with its own body encoding, not
                                        // the container's, so segments can be decoded differently.
                                        msgString.append(TilUtils.decodeString(msg.getBodyEncoding(), msg.getBody()));
                                    }
                                }
                                completeMsgString = msgString.toString();
                            }
                        }
                        else {
                            logger.severe("Error allocating memory to put Segmented SMS Message Together");
                        }
                        // set only once the body is put together, so a failed assembly is tried again
                        isMessageComplete = true;
                    }
                    else if (null != listSmsSegments && listSmsSegments.size() > totalSegments) {
                        logger.severe("Too many SMS message segments found so assuming corrupted for " +segMsgContainerId+ " in DB.  We found:"+listSmsSegments.size() + " but we expected: " +totalSegments);
                    }
                    listSmsSegments = null;
                }
            } catch (ActiveRecordException e) {
                logger.warning("SMS Message couldn't be retrieved from the database at this time.");
            } catch (NullPointerException e) {
                logger.severe("Null Pointer Error putting Segmented SMS Message Together");
            } catch (IOException e) {
                logger.severe("Error Decoding Binary Message");
            }
        }
        return isMessageComplete;
    }

    /**
     * @return The completed contents of all segments in this container
     */
    public String getCompletedBody() {
        // Calling isMessageComplete here may perform the assembly itself; when segments are still
        // missing, the method warns and returns whatever completeMsgString holds, which is null
        // until assembly has run.
        if (! isMessageComplete()) {
            logger.warning("Message Not yet Complete so you should call this after testing with isMessageComplete");
        }
        return completeMsgString;
    }

    /**
     * Add a message segment to this object.
     *
     * @param msgSegment - the segment to add
     */
    public void addNewSegment(SmsMessageFromTil msgSegment) {
        try {
            if (logger.getLogger().isFinerLoggable) {
                logger.finer("Attempting to Adding new SMS Message with MessageId:"+msgSegment.getMessageId() + " with SegmentNo:" +msgSegment.getSegmentNumber() + " of Total Segments:"+msgSegment.getTotalNumberOfSegments());
            }

            // The lock is held across the duplicate check and the batch, so two threads adding the
            // same segment number cannot both pass the check; isMessageComplete takes the same
            // lock.
            synchronized (SmsMessageSegmentContainer.class) {
                //Check whether a segment with this number is already stored; duplicates are dropped
                int numSegmentsAlreadyStoredWithThatSegNumber = ActiveRecord.count(segments.sqlAll().where("segmentNumber=?", new Object[] { msgSegment.getSegmentNumber() } ));
                if (0 == numSegmentsAlreadyStoredWithThatSegNumber) {
                    logger.finer("New SMS Segmeted Accepted.  Adding it to SMS Container");
                    logger.finer("saving segment to message holder");

                    //Save the segment and then the message holder in one batch
                    Batch batch = new Batch();
                    this.segments.push(batch, msgSegment);
                    msgSegment.save(batch);
                    // A zero timestamp leaves the last-received time unchanged.
                    if (0 != msgSegment.getTimeStamp()) {
                        this.setTimeStampLastReceivedSegment(msgSegment.getTimeStamp());
                    }
                    this.save(batch);
                    // Nothing is written until execute runs, so the segment and the updated
                    // container are saved together.
                    batch.execute();
                }
                else {
                    logger.warning("Found duplicate SMS Message segment already saved");
                }
            }
        } catch (ActiveRecordException e) {
            logger.severe("Error saving SMS Message Segment.  Data will probably be lost.");
        }
    }

    /**
     * Return a JSON string representation of this object. Defining the JSON
     * string is what will be returned to the client.
     *
     * @param doHidePrivateData - true if you want to strip out private
     *            information like user content
     * @return returns the string to be sent to the client
     */
    private String convertToJson(boolean doHidePrivateData) {
        JSONObject smsJson = new JSONObject();
        SmsMessageFromTil msgSeg = null;

        try {
            // Routing metadata such as sender, callback number and message id comes from the first
            // stored segment alone.
            msgSeg = segments.findFirst();
            if (null != msgSeg) {

                if (doHidePrivateData) {
                    // Debug output replaces the body and both numbers with fixed placeholder
                    // values, while the metadata below is still copied.
                    smsJson.put("body", "This has been hidden for logging");
                    smsJson.put("address", "555-333-4444");
                    smsJson.put("callbackNumber", "555-333-4444");
                } else {
                    // getCompletedBody may assemble the message here, and yields null when
                    // segments are still missing.
                    smsJson.put("body", getCompletedBody());
                    smsJson.put("address", msgSeg.getWhoIsItFrom());
                    smsJson.put("callbackNumber", msgSeg.getCallbackNumber());
                }

                smsJson.put("networkMsgId", msgSeg.getMessageId());
                smsJson.put("deliveryReportOptions", msgSeg.getDeliveryReportOptions());
                smsJson.put("timeStamp", msgSeg.getTimeStamp());

                // The priority field holds the SMS class info for GSM messages and the segment's
                // priority otherwise; isFromSim appears only when it is true.
                if (msgSeg.isThisMessageFromAGsmNetwork()) {
                    smsJson.put("priority", msgSeg.getSmsClassInfo());
                    if(msgSeg.isFromSim()){
                        smsJson.put("isFromSim", true);
                    }
                } else {
                    smsJson.put("priority", msgSeg.getPriority());
                }

                smsJson.put("displayMode", msgSeg.getDisplayMode());
                smsJson.put("privacyMode", msgSeg.getPrivacyMode());
            } else {
                logger.severe("Did not find Message Segment to generate JSON string");
            }
        } catch (ActiveRecordException e) {
            logger.severe("Caught Exception", e);
        } catch (JSONException e) {
            logger.severe("Caught Exception", e);
        }

        final String jsonString = smsJson.toString();
        logger.finer("toJSONString SMS Message: " + jsonString);
        return jsonString;
    }

    @Override
    public String toJSONString() {
        return convertToJson(false);
    }

    @Override
    public String toDebugJSONString() {
        return convertToJson(true);
    }
}
