package com.belraria.messagingrouter;

import com.belraria.oasis.activerecord.ActiveRecordBase;

/**
 * A message segment container is a class used to save "message segments" until
 * a message is completely received.  See {@link MessageContainerFactory} for
 * more information on how multi-part messages are put back together.
 * 
 *
 */
public abstract class MessageSegmentContainer extends ActiveRecordBase {
    private static final long serialVersionUID = 1L;
    /**
     * Keeps track of the time that we last received a segment.
     */
    private long timeStampLastReceivedSegment;
    
    /**
     * Unique ID for each multi-part message received over radio.
     */
    protected long segMsgContainerId;
 
    /**
     * Represents the total number of messages to be received.  This is used to perform a simple check to know if we're done.
     */
    protected int totalSegments;
    
    /**
     * This is a check that should return true once all of the totalSegments have been received.
     */
    protected transient boolean isMessageComplete = false;

    public MessageSegmentContainer() {
        super();
    }

    /**
     * Constructor that creates the base information to track multi-part messages.
     * @param createdTimeStamp time the container was created
     * @param segMsgContainerId unique ID of the multi-part message
     * @param totalSegments total number of segments expected
     */
    public MessageSegmentContainer(long createdTimeStamp, long segMsgContainerId, int totalSegments) {
        super();
        this.timeStampLastReceivedSegment = createdTimeStamp;
        this.segMsgContainerId = segMsgContainerId;
        this.totalSegments = totalSegments;
    }
    
    /**
     * This message should only return <code>true</code> when the the amount of message parts received is equivalent to the total amount of segments coming in.     
     * @return <code>true</code> if all the message parts have been received
     */
    public abstract boolean isMessageComplete();
    
    /**
     * @return the unique ID of the multi-part message
     */
    public long getMessageId() {
        return this.segMsgContainerId;
    }
    
    public int getTotalSegments() {
        return this.totalSegments;
    }
    
    /**
     * @return time the last segment was received
     */
    public long getTimeStampLastReceivedSegment() {
        return this.timeStampLastReceivedSegment;
    }
    
    /**
     * @param timeStamp time the last segment was received
     */
    public void setTimeStampLastReceivedSegment(long timeStamp) {
        this.timeStampLastReceivedSegment = timeStamp;
    }

    /**
     * Only send internally when the message is complete.  
     * @return JSON string representation of the object
     */
    public abstract String toJSONString();
    
    /**
     * This message is not meant to be used in a production environment.
     * @return debugging string of the object
     */
    public abstract String toDebugJSONString();
}
