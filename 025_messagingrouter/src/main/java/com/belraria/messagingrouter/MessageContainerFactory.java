package com.belraria.messagingrouter;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.util.ZoneLogger;

import java.util.List;

/**
 * Creates MessageSegmentContainers and holds enough information to follow a 
 * multi-part SMS message until all parts are received.
 * 
 *
 */
public class MessageContainerFactory {
    protected static ZoneLogger logger = MessagingRouterService.getLogger(MessageContainerFactory.class.getSimpleName());
    
    /**
     * Generate a {@link MessageSegmentContainer} that reflects the SMS message.
     * 
     * This finds an existing container that is associated with the message,
     * or creates a new one, and adds the segment to it.
     * 
     * @param msg {@link SmsMessageFromTil} with valid data
     * @return the container holding the segment
     * @throws ActiveRecordException
     */
    public static MessageSegmentContainer getMessageContainer(SmsMessageFromTil msg) throws ActiveRecordException {
        // Finds the container by the segment's message id; if several rows match, the first one is
        // used.
        logger.finer("Looking for existing message segments containers");
        List<SmsMessageSegmentContainer> msgContainerList = ActiveRecord.find(Sql.all(SmsMessageSegmentContainer.class).where("segMsgContainerId = ?", msg.getMessageId()));
        SmsMessageSegmentContainer msgContainer = null;
        if(null==msgContainerList || msgContainerList.isEmpty()) {
            logger.finer("Creating a new container");
            // The expected total and body encoding come from whichever segment arrives first;
            // later segments do not change them.
            msgContainer = new SmsMessageSegmentContainer(msg.getMessageId(), msg.getTotalNumberOfSegments(), msg.getBodyEncoding());
        } else {
            logger.finer("Found an existing container");
            msgContainer = msgContainerList.get(0);
        }
        if(null != msgContainer) {
            logger.finer("Adding new SMS segment and saving container");
            // The segment is added before it is saved. Only the segment is saved here; this method
            // does not save the container.
            msgContainer.addNewSegment(msg);
            msg.save();
        }
        return msgContainer;
    }
    
    /**
     * Generate a {@link MessageSegmentContainer} that reflects the WAP message.
     * This finds an existing container that is associated with the message,
     * or creates a new one, and adds the segment to it.
     * @param msg {@link WapMessageFromTil} with valid data
     * @return the container holding the segment
     * @throws ActiveRecordException
     */
    public static MessageSegmentContainer getMessageContainer(WapMessageFromTil msg) throws ActiveRecordException {
        logger.finer("Looking for existing message segments containers");
        // Same flow as the SMS variant, but a WAP container is built without a body encoding.
        List<WapMessageSegmentContainer> msgContainerList = ActiveRecord.find(Sql.all(WapMessageSegmentContainer.class).where("segMsgContainerId = ?", msg.getMessageId()));
        WapMessageSegmentContainer msgContainer = null;
        if(null==msgContainerList || msgContainerList.isEmpty()) {
            logger.finer("Creating a new container");
            msgContainer = new WapMessageSegmentContainer(msg.getMessageId(), msg.getTotalNumberOfSegments());
        } else {
            logger.finer("Found an existing container");
            msgContainer = msgContainerList.get(0);
        }           
        if(null != msgContainer) {
            logger.finer("Adding new WAP segment and saving container");
            msgContainer.addNewSegment(msg);
            msg.save();
        }
        return msgContainer;
    }

    /**
     * Lists every stored container, with no filter on completeness.
     */
    public static List<MessageSegmentContainer> getAllMessageContainers() throws ActiveRecordException {
        return ActiveRecord.findAll(MessageSegmentContainer.class);
    }
}
