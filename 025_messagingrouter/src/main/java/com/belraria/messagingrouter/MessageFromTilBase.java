package com.belraria.messagingrouter;

import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.util.ZoneLogger;

import java.util.StringTokenizer;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Class for all message segments coming from the TIL. This class may have some
 * useful method/fields common to WAP and SMS. These are also the base classes
 * for the messaging/session code that we use to re-assemble multi-part WAP and
 * SMS messages.
 *
 */
public abstract class MessageFromTilBase extends ActiveRecordBase {
    private static final long serialVersionUID = 1L;
    protected long messageId;
    protected String timeStamp;
    protected int segmentNumber;
    protected int totalNumberOfSegments;
    protected boolean isFromGsmBasedNetwork;
    /**
     * 0 means "not converted yet", so a reloaded record parses its time stamp again on first use.
     */
    protected transient long convertedTimeStamp = 0;
    private static transient ZoneLogger logger = MessagingRouterService.getLogger(WapMessageFromTil.class.getSimpleName());

    /*****************************************************************************
     * Constructors
     *****************************************************************************/
    /**
     * Empty constructor for ActiveRecord
     */
    public MessageFromTilBase() {
        super();
    }

    /**
     * Use this constructor to initialize the constant portion of every message
     */
    public MessageFromTilBase(String timeStamp, boolean isFromGsmBasedNetwork) {
        super();
        this.timeStamp = timeStamp;
        this.isFromGsmBasedNetwork = isFromGsmBasedNetwork;
        // Starts at 0 here; subclasses must assign the real message id.
        this.messageId = 0;
    }

    /**
     * @return the message identifier
     */
    public long getMessageId() {
        return messageId;
    }

    /**
     * Indicates whether this message came from a 3GPP network or not.
     * @return <code>true</code> if message came from a 3GPP network.
     */
    public boolean isThisMessageFromAGsmNetwork() {
        return this.isFromGsmBasedNetwork;
    }

    /**
     * Converts the carrier time stamp to a UTC time and caches it.
     * @return a System UTC time.  If the time stamp could not be parsed, the
     * current system time is used; if there is no time stamp, value will be 0.
     */
    public long getTimeStamp() {
        // Null or empty input returns 0 on every call. A result of exactly 0 is never treated as
        // cached and gets parsed again.
        if ((0 == this.convertedTimeStamp) && ((null != this.timeStamp) && (0 < this.timeStamp.length()))) {
            try {
                // an example of what we're looking for: "18- 6- 2010 13:35:12"
                StringTokenizer st = new StringTokenizer(this.timeStamp, "- :");
                int day = new Integer(st.nextToken());
                int month = new Integer(st.nextToken());
                int year = new Integer(st.nextToken());
                int hour = new Integer(st.nextToken());
                int minute = new Integer(st.nextToken());
                int second = new Integer(st.nextToken());
                DateTime d = new DateTime(year, month, day, hour, minute, second, 0, DateTimeZone.UTC);
                this.convertedTimeStamp = d.getMillis();
            } catch (Exception e) {
                logger.severe("Error with Date/Time coming from Carrier:" + this.timeStamp + " Using system time instead");
                // Fall back to the current system time
                this.convertedTimeStamp = System.currentTimeMillis();
            }
        }
        return this.convertedTimeStamp;
    }

    public abstract boolean isThisMessageASegment();
    public abstract int getTotalNumberOfSegments();
    public abstract int getSegmentNumber();
}
