package com.belraria.messagingrouter;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Relationship;
import com.belraria.oasis.util.ZoneLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * This final class has the distinct job of storing segmented messages togethers in a container
 * and managing ensuring that only one thread at a time can check to see if the entire message
 * is complete or has started to be constructed.
 */
public final class WapMessageSegmentContainer extends MessageSegmentContainer
{
	private static final long serialVersionUID = 1L;

	private final Association.Many<WapMessageFromTil> segments = hasMany(WapMessageFromTil.class, Relationship.Option.DEPENDENT_DESTROY);

	protected static transient ZoneLogger logger = MessagingRouterService.getLogger(WapMessageSegmentContainer.class.getSimpleName());

    public WapMessageSegmentContainer(){};
    
    public WapMessageSegmentContainer (long msgSegmentalId, int totalSegments){
    	super(System.currentTimeMillis(), msgSegmentalId, totalSegments);
    }
		
	/**
	 * This method's sole job is to make sure that each message put in the container is unique.
	 * This method is thread safe as it will synchronize all of the SQL calls to the database
	 */
	public void addNewSegment(WapMessageFromTil msgSegment) {
		
		try {
	    	synchronized (WapMessageSegmentContainer.class) {
	    		int numberOfWapSegmentsWithThatSegmentNumber = ActiveRecord.count(segments.sqlAll().where("segmentNumber = ?", new Object[]{msgSegment.getSegmentNumber()}));

	            // If we are not aware of this segment for this WAP message
	    		// store it otherwise just throw it away 
	        	if (0 == numberOfWapSegmentsWithThatSegmentNumber) {
		    		if (logger.getLogger().isFinerLoggable) {
		    			logger.finer("Saving Segmented WAP Message. MessageId:"+msgSegment.getMessageId()+" with SegmentNo:"+msgSegment.getSegmentNumber()+" of Total Segments:"+msgSegment.totalNumberOfSegments);
		    			logger.finer("saving segment to message holder");
		    		}
		        	segments.push(msgSegment);
		        	// A timestamp of 0 is treated as missing and does not overwrite the
		        	// last-received time.
		        	if ( 0L != msgSegment.getTimeStamp())
			    		setTimeStampLastReceivedSegment(msgSegment.getTimeStamp());
		        	this.save();
	        	}
	        	else {
		    		logger.finer("Found duplicate WAP Message segment already saved");
	        	}
		    }
		}
		catch (ActiveRecordException e) {
    		logger.severe("Error saving WAP Message Segment.  Data will probably be lost.");
		}

	}

	/**
	 * Only lock resources as needed.  This method's job is to really see if the level of
	 * segmented messages in the database is equal to what is supposed to be stored
	 */
	@Override
	public boolean isMessageComplete() {
		// Once the message is complete, the database is not queried again and the cached payload
		// stays as it is.
		if (false == this.isMessageComplete) {
			try {
				synchronized (WapMessageSegmentContainer.class) {
					List<WapMessageFromTil> listWapSegments = ActiveRecord.find(segments.sqlAll().orderBy("segmentNumber ASC"));
					// All of the Segmented WAP Messages have been received and now we need to process it
					if (null != listWapSegments && listWapSegments.size() == totalSegments) {
		    			this.isMessageComplete = true;
		    			logger.fine("At this point all WAP message segments have been recieved so we are going to put it all together");
			    		// 160 bytes per segment is only a starting capacity, and the stream grows
			    		// as needed.
			    		ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream(160 * totalSegments);
			    		if (null != byteOutStream) {
				            for (WapMessageFromTil msg : listWapSegments) {
				            	byteOutStream.write(msg.getPayload());
				            }
				            fullMessagePayload = byteOutStream.toByteArray();
			    		}
			    		else {
				    		logger.severe("Error allocating memory to put Segmented WAP Message Together");
			    		}
					}
					else if (null != listWapSegments && listWapSegments.size() > totalSegments && logger.getLogger().isSevereLoggable) {
						logger.severe("Too many WAP message segments found so assuming corrupted for "+segMsgContainerId+" in DB.  We found:"+listWapSegments.size()+" but we expected: "+ totalSegments);
					}
					
					listWapSegments = null;
				}
			} 
			catch (ActiveRecordException e) {
				logger.warning("WAP Message couldn't be retrieved from the database at this time.");
			}
			catch (java.lang.NullPointerException e) {
				logger.severe("Null Pointer Error putting Segmented WAP Message Together");
			}
			catch (java.io.IOException e) {
				logger.severe("IO Error putting Segmented WAP Message Together");
			}
		}
		return this.isMessageComplete;
	}
	
	/**
	 * @return the assembled payload, or null if the message is not yet complete
	 */
	public byte[] getCompletedPayload() {
		// isMessageComplete is called again here so the payload gets built if the last segment has
		// just arrived.
		if (!isMessageComplete()) {
			logger.warning("Message Not yet Complete so you should call isMessageComplete() first");
		}

		return this.fullMessagePayload;
	}

	private transient byte[] fullMessagePayload = null;
	private transient WapMessage completedWapMessage = null;	
	
	/**
	 * @return an Object that represents a complete WAP Message
	 */
	public WapMessage getCompletedWapMessagePayload() {
		
		// The decoded message is cached. If decoding fails, null is cached, so decoding is tried
		// again on every call.
		if(null==completedWapMessage && null != getCompletedPayload()){

			logger.finest("getCompletedWapMessagePayload Called and WAP Message is complete");
		    WapMessage wapMessage = null;
			
			wapMessage = WapMsgTranslator.decodeWapMessage(fullMessagePayload);
			if(null !=wapMessage){
				try{
					WapMessageFromTil msgSeg = segments.findFirst();

					// Pick up the timestamp from the first segment; fall back to the
					// current time if it can't be read
					wapMessage.timeStamp = msgSeg.getTimeStamp();
				}
				catch(ActiveRecordException e){
					logger.severe("Exception getting Time Stamp from WAP message");
					wapMessage.timeStamp = System.currentTimeMillis();
				}
			}
			completedWapMessage = wapMessage;
			wapMessage = null;
		}
		
		return completedWapMessage;
	}
	
	/**
	 * Returns the completed WAP message as a JSON string, or null if it is not complete.
	 */
	@Override
	public String toJSONString() {
		WapMessage msg = getCompletedWapMessagePayload();
		String jsonString = null;
		if(null != msg) {	
			jsonString = msg.toJSONString();
		}
		
		return jsonString;
	}

	@Override
	public String toDebugJSONString() {
		return null;
	}
}
