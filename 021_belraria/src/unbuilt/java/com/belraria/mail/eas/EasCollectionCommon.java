/*
 * Static helpers shared by EAS collections for one sync round: serializeLocalChanges turns local
 * change events since the last synced modification number into a Commands block of Add, Change and
 * Delete elements, parseResponses walks the server's Responses block and hands each entry to
 * parseAddResponse or parseResponse, and hasLocalChangesPending checks the same event range up
 * front. The session supplies the modification-number window and the events; items are found by id
 * within the collection's relationship, and the collection's own serializeItem writes each item
 * body.
 */
package com.belraria.mail.eas;

import com.belraria.mail.MailLogger;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Attribute;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SyncEvent;
import com.belraria.oasis.activerecord.SyncSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EasCollectionCommon {
    
    protected static final MailLogger logger = MailLogger.getLogger();
    
    /**
     * Transmit local changes over wbxml.
     * 
     * @return the current modification number
     * @throws ActiveRecordException
     * @throws IOException
     * @throws XmlPullParserException
     */
    public static long serializeLocalChanges(EasCollection collection, WbxmlSerializer s, Double protocolVersion, SyncSession session) 
            throws ActiveRecordException, IOException, XmlPullParserException {

        // The event window runs from the number last recorded for this item class up to the
        // session's current one; that current number is what this method returns, even when
        // nothing is written.
        long lastModNum = session.getLastSyncModificationNumber(collection.getItemClass());
        long currModNum = session.getCurrentModificationNumber();
        boolean serializerInitialized = false;
        List<Long> processedItems = new ArrayList<Long>(), pendingParents = new ArrayList<Long>();
        List<SyncEvent.Record> events = session.getEvents(collection.getItemClass(), lastModNum, currModNum);
        
        for (SyncEvent.Record event : events) {
            // Events flagged by isSyncChange produce no command at all.
            if(event.isSyncChange())
                continue;
            SyncEvent.Type type = event.getType();

            if (type == SyncEvent.Type.CHANGED) {
                // The lookup is confined to this collection's relationship, so a CHANGED event for
                // an item of another collection, or one since removed, finds nothing and is
                // skipped.
                EasItem item =
                    (EasItem) ActiveRecord.findFirst(Sql.all(collection.getItemClass()).where(
                            Sql.whereIs(collection.getItemRelationship(), collection.getId()) + " AND id = ?", event.getId()));
                if (item == null) {
                    continue;
                }
                // A top-level item without a remoteId is new on the server
                if (item.getRemoteId() == null && !item.hasParent()) {
                    logger.log(Level.FINE, "Sending new item: " + item.getName() + " (" + collection.getCollectionName() + " - " + collection.getId() + ")");
                    processedItems.add(item.getId());
                    // Commands is opened on the first command only, and the same guard sits on
                    // every emit path, so a round with nothing to send writes no Commands element.
                    if (!serializerInitialized) {
                        s.wbxStart("Commands");
                        serializerInitialized = true;
                    }
                    s.wbxStart("Add");

                    logger.warning("EAS adding " + collection.getCollectionName() + " item to server: " + item.getId());
                    
                    // The collection writes the item body; the shared code only wraps it in Add.
                    collection.serializeItem(item, s, protocolVersion);
                    s.wbxEnd("Add");
                } else { // If item has an remoteId and no parent, send an update
                    if (!item.hasParent()) {
                        processedItems.add(item.getId());
                        logger.warning("EAS sending update for " + collection.getCollectionName() + " item on server: " + item.getId());
                        if (!serializerInitialized) {
                            s.wbxStart("Commands");
                            serializerInitialized = true;
                        }
                        s.wbxStart("Change");
                        collection.serializeItem(item, s, protocolVersion);
                        s.wbxEnd("Change");
                    } else {
                        // A changed child isn't sent itself; its parent id is queued and the
                        // parent goes out later as one Change.
                        pendingParents.add(item.getParentId());
                        continue;
                    }
                }
            } else if (type == SyncEvent.Type.DELETED) {
                // A deleted row can't be loaded any more, so its remote id and collection foreign
                // key are read back from the event's recorded fields.
                List<Attribute> attrs = new ArrayList<Attribute>();
                Attribute remoteIdAttr = new Attribute(collection.getItemClassRemoteIdField(), String.class);
                Attribute collectionIdAttr = new Attribute(collection.getItemRelationship().getForeignKeyColumnName(), Long.class);
                attrs.add(remoteIdAttr);
                attrs.add(collectionIdAttr);

                boolean success = session.readFields(collection.getItemClass(), event, attrs);

                if (success && remoteIdAttr.getValue() != null && collectionIdAttr.getValue() != null) {
                    long collectionId = ((Long)collectionIdAttr.getValue()).longValue();
                    // The event query filters by item class only, so deletes from a vanished
                    // collection or from another collection of the same class are dropped here.
                    EasCollection deletedCollection = (EasCollection)ActiveRecord.findById(collection.getCollectionClass(), collectionId);
                    if (deletedCollection == null) {
                        logger.log(Level.FINE, "Found deleted EAS item which has no valid collection (" + collectionId + "), skipping!");
                        continue;
                    }
                    if (collection.getId() != collectionId) {
                        logger.log(Level.FINE, "Found deleted EAS item from collection " + collectionId + " which does not belong to me ("+collection.getId()+"), skipping!");
                        continue;
                    }
                    String remoteId = (String) remoteIdAttr.getValue();
                    if (remoteId != null) {
                        if (!serializerInitialized) {
                            s.wbxStart("Commands");
                            serializerInitialized = true;
                        }
                        logger.warning("EAS sending delete for " + collection.getCollectionName() + " item on server: " + remoteId);
                        // A delete carries only the ServerId, with no item body.
                        s.wbxStart("Delete").wbxText("ServerId", remoteId).wbxEnd("Delete");
                    }
                }
            }
        }
        // Loop through all pending parents and send updates
        for (long parentId : pendingParents) {
            // Each parent is sent once: children 5 and 6 both under parent 2 queue [2, 2], the
            // first pass adds 2 to processedItems and the second is skipped, as is a parent
            // already sent as Add or Change above.
            if (processedItems.contains(parentId)) {
                continue;
            }
            processedItems.add(parentId);
            EasItem parent = (EasItem) ActiveRecord.findFirst(Sql.all(collection.getItemClass()).where(
                    Sql.whereIs(collection.getItemRelationship(), collection.getId()) + " AND id = ?", parentId));
            // A queued parent missing from this collection is logged and skipped; it stays in
            // processedItems.
            if (parent == null) {
                logger.warning("EAS skipping update for " + collection.getCollectionName() + " item on server (parent missing): " + parentId);
                continue;
            }
            logger.warning("EAS sending update for " + collection.getCollectionName() + " item on server (children changed): " + parent.getId());
            if (!serializerInitialized) {
                s.wbxStart("Commands");
                serializerInitialized = true;
            }
            s.wbxStart("Change");
            collection.serializeItem(parent, s, protocolVersion);
            s.wbxEnd("Change");
        }
        
        if (serializerInitialized) {
            // Closed only if opened, keeping the element balanced.
            s.wbxEnd("Commands");
        }

        return currModNum;
    }

    public static void parseAddResponse(WbxmlParser xpp, EasCollection coll) throws IOException,
            XmlPullParserException, ActiveRecordException {
        // Starts just after the Add start tag and stops at its end tag. The item is found by
        // clientId across the whole item class, not this collection, and the ServerId is stored on
        // it only if ClientId came first; a ServerId seen before any ClientId just logs a warning.
        int eventType = xpp.next();
        EasItem c = null;
        String id = null;
        Class<? extends ActiveRecordBase> klass = coll.getItemClass();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                String tag = xpp.getName();
                if (tag.equals("ClientId")) {
                    id = EasParser.getTagValue(xpp, tag);
                    c = (EasItem) ActiveRecord.findFirst(Sql.all(klass).where("clientId = ?", id));
                } else if (tag.equals("ServerId")) {
                    if (c != null) {
                        c.setRemoteId(EasParser.getTagValue(xpp, tag));
                        c.updateRemoteId();
                    } else {
                        logger.log(Level.WARNING, "EasItem with clientId = " + id + " wasn't found");
                    }
                } else if (tag.equals("Status")) {
                    String status = EasParser.getTagValue(xpp, tag);
                    // With no matched item the logged local id is 0.
                    long arId = (c == null ? 0 : c.getId());
                    logger.log(Level.WARNING, "EAS status of add to " + coll.getCollectionName() + " (id=" + id + ", AR=" + arId + "): " + status);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (xpp.getName().equals("Add"))
                    return;
            }
            eventType = xpp.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }

    public static void parseResponses(WbxmlParser xpp, EasCollection coll)
    throws ActiveRecordException, XmlPullParserException, IOException {
        // Each Add, Change or Delete start tag goes to a parser that consumes through that entry's
        // own end tag, so this loop only sees the next entry or the Responses end tag.
        int eventType = xpp.next();
     
        do {
            if (eventType == XmlPullParser.START_TAG) {
                String tag = xpp.getName();
                if (tag.equals("Add")) {
                    parseAddResponse(xpp, coll);
                } else if (tag.equals("Change")) {
                    parseResponse(xpp, false, coll);
                } else if (tag.equals("Delete")) {
                    parseResponse(xpp, true, coll);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (xpp.getName().equals("Responses"))
                    return;
            }
            eventType = xpp.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }

    /**
     * Parse a Change or Delete server response, logging its status.
     * 
     * @param xpp
     * @param delete
     * @param coll
     * @throws IOException
     * @throws XmlPullParserException
     * @throws ActiveRecordException
     */
    public static void parseResponse(WbxmlParser xpp, boolean delete, EasCollection coll) throws IOException,
            XmlPullParserException, ActiveRecordException {
        // Serves both Change and Delete; the flag picks the log word and the end tag that stops
        // the loop.
        int eventType = xpp.next();

        String id = null;

        do {
            if (eventType == XmlPullParser.START_TAG) {
                String tag = xpp.getName();
                if (tag.equals("ServerId")) {
                    id = EasParser.getTagValue(xpp, tag);
                } else if (tag.equals("Status")) {
                    String action = "change";
                    if (delete)
                        action = "delete";
                    String status = EasParser.getTagValue(xpp, tag);
                    // Only for a Change with status "8" and a ServerId read before it: the
                    // matching item in this collection gets its remote id cleared, so when it next
                    // appears in a CHANGED event without a parent, serializeLocalChanges sends it
                    // as an Add.
                    if (!delete && status.equals("8") && id != null) {
                        ActiveRecordBase record = ActiveRecord.findFirst(Sql.all(coll.getItemClass()).where(
                                Sql.whereIs(coll.getItemRelationship(), coll.getId()) +
                                " AND " + coll.getItemClassRemoteIdField() + " = ?", id));
                        if (record != null && record instanceof EasItem) {
                            EasItem item = (EasItem)record;
                            logger.log(Level.WARNING, "EAS setting remote ID to NULL for item: " + item.getId() + " (" + coll.getCollectionName()+" " + id + ")");
                            item.setRemoteId(null);
                            item.updateRemoteId();
                        }
                    }
                    logger.log(Level.WARNING, "EAS status of " + action + " to " + coll.getCollectionName() + " (id="
                            + id + "): " + status);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // The break leaves the parser on the matching end tag, and the caller's loop
                // continues from there.
                if (xpp.getName().equals(delete ? "Delete" : "Change"))
                    break;
            }
            eventType = xpp.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }
    
    public static boolean hasLocalChangesPending(EasCollection collection, SyncSession session) throws ActiveRecordException
    {
        // Counts every event in the window, including those flagged isSyncChange that
        // serializeLocalChanges skips.
        long lastModNum = session.getLastSyncModificationNumber(collection.getItemClass());
        long currModNum = session.getCurrentModificationNumber();
        List<SyncEvent.Record> events = session.getEvents(collection.getItemClass(), lastModNum, currModNum);
        boolean pendingChanges = events.size() > 0;
        if(!pendingChanges){
            logger.log(Level.WARNING, "EAS no changes for " + collection.getCollectionName() + " (id: " + collection.getId() + "), persisting AR mod num " + currModNum);
            // With no events, the current number is recorded as last synced right away, moving the
            // window forward without a send.
            session.setLastSyncModificationNumber(collection.getItemClass(), currModNum);
        }
        return pendingChanges;
    }
    

}
