/*
 * Builds the local-changes part of an EAS sync request and parses the server's replies to it.
 * serializeLocalChanges reads the collection's sync events between the last synced and the current
 * modification number and writes Add, Change and Delete elements inside one Commands element,
 * which is opened only when the first command is written. parseResponses walks a Responses element
 * and hands Add to parseAddResponse and Change or Delete to parseResponse, which update or clear
 * remote IDs on stored items. hasLocalChangesPending checks the same event range and, when it is
 * empty, saves the current modification number at once.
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

import org.xmlpull.v1.XmlPullParserException;

/**
 * Provides common methods across all EAS collection types.
 */
public class EasCollectionCommon {

	protected static final MailLogger logger = MailLogger.getLogger();

	/**
	 * Serializes local changes for any collection class that is supported
	 * by EAS.
	 * 
	 * @return	Returns the latest modification number sampled from the current session
	 * 			at the start of the process.
	 */
	public static long serializeLocalChanges(EasCollection collection, WbxmlSerializer s, 
			Double protoVersion, SyncSession session) 
	throws ActiveRecordException, IOException, XmlPullParserException {
		long currentModificationNumber;
		long lastModificationNumber;
		// Every branch that writes a command opens Commands first if this is still false, and
		// Commands is closed at the end only when it was opened, so a run with nothing to send
		// writes no Commands element at all.
		boolean isStarted = false;
		
		lastModificationNumber = session.getLastSyncModificationNumber(collection.getItemClass());
		// The current number is sampled once, used as the upper bound of the event query and
		// returned, so the caller can store exactly the range that was serialized even if more
		// changes arrive during serialization.
		currentModificationNumber = session.getCurrentModificationNumber();
		// parentChanges queues parents of changed child items; changedItems holds ids already sent
		// as Add or Change, so a queued parent is not sent twice.
		List<Long> parentChanges = new ArrayList<Long>();
		List<Long> changedItems = new ArrayList<Long>();
		
		List<SyncEvent.Record> events = session.getEvents(collection.getItemClass(), lastModificationNumber, currentModificationNumber);
		for (SyncEvent.Record event : events) {
			// Events marked as sync changes are skipped, so only the other changes are sent to the
			// server.
			if (event.isSyncChange())
				continue;

			SyncEvent.Type eventType = event.getType();
			
			if (eventType == SyncEvent.Type.CHANGED) {
				// The lookup is limited to this collection's items, so a row that is gone or
				// belongs to another collection yields null and is skipped.
				EasItem item = (EasItem) ActiveRecord
				.findFirst(Sql
						.all(collection.getItemClass())
						.where(Sql
								.whereIs(
										collection.getItemRelationship(),
										collection.getId())
								+ " AND id = ?", new Object[] { event.getId() }));
				
				if (item == null)
					continue;

				// Only parentless items are sent directly: no remote ID means Add, otherwise
				// Change. An item with a parent is never serialized itself; its parent is queued
				// instead, whatever its remote ID.
				if (item.getRemoteId() == null && !item.hasParent()) {
					// this is a new item
					logger.log(Level.FINE,
							"Sending new item: " + item.getName() + " ("
									+ collection.getCollectionName() + " - "
									+ collection.getId() + ")");
					changedItems.add(item.getId());
					if (!isStarted) {
						s.wbxStart("Commands");
						isStarted = true;
					}
					s.wbxStart("Add");
					logger.info("EAS adding " + collection.getCollectionName()
							+ " item to server: " + item.getId());
					collection.serializeItem(item, s, protoVersion);
					s.wbxEnd("Add");
				} else {
					if (!item.hasParent()) {
						changedItems.add(item.getId());
						// this is an update to an existing item
						logger.info("EAS sending update for "
								+ collection.getCollectionName()
								+ " item on server: " + item.getId());
						if (!isStarted) {
							s.wbxStart("Commands");
							isStarted = true;
						}
						s.wbxStart("Change");
						collection.serializeItem(item, s, protoVersion);
						s.wbxEnd("Change");
					} else {
						// Remember the parent so it is sent as a change
						// later unless it was already sent
						parentChanges.add(item.getParentId());
					}
				}
			} else if (eventType == SyncEvent.Type.DELETED) {
				// The remote ID and the parent foreign key are read through the session for this
				// event; if the read fails or either value is null, no Delete is written.
				List<Attribute> fields = new ArrayList<Attribute>();
				Attribute remoteId = new Attribute(collection.getItemClassRemoteIdField(), String.class);
				Attribute parentId = new Attribute(collection.getItemRelationship().getForeignKeyColumnName(), Long.class);
				fields.add(remoteId);
				fields.add(parentId);
				
				boolean success = session.readFields(collection.getItemClass(), event, fields);
				if (!success)
					continue;
				
				if (remoteId.getValue() == null || parentId.getValue() == null)
					continue;

				// Check to make sure the parent is valid and is from this collection
				
				long parentIdValue = ((Long) parentId.getValue()).longValue();
				
				// The parent must exist as a collection and must be this collection; deletes from
				// other collections are left for their own sync.
				EasCollection collOfParent = (EasCollection) ActiveRecord.findById(collection.getCollectionClass(), parentIdValue);
				if (collOfParent == null) {
					logger.fine("Found deleted EAS item which has no valid collection (" + parentIdValue + "), skipping!");
					continue;
				}
				if (collection.getId() != parentIdValue) {
					logger.fine("Found deleted EAS item from collection " + parentIdValue + " which does not belong to me (" + collection.getId() + "), skipping!");
					continue;
				}
				
				String remoteIdStr = (String) remoteId.getValue();
				if (remoteIdStr != null) {
					// otherwise if a deleted item's remote ID is NULL, it
					// means the server doesn't know about this item so we don't need
					// to tell it that we deleted the item
					if (!isStarted)
					{
						s.wbxStart("Commands");
						isStarted = true;
					}
					logger.info("EAS sending delete for " + collection.getCollectionName() + " item on server: " + remoteIdStr);
					s.wbxStart("Delete")
					 .wbxText("ServerId", remoteIdStr)
					 .wbxEnd("Delete");
				}
			}
		}
		// Queued parents are sent as Change once each. For example, if two children of parent 7
		// changed, parentChanges is [7, 7]: the first 7 is added to changedItems and sent, and the
		// second is skipped. A parent that was itself already sent is skipped as well.
		for (long id : parentChanges) {
			if (changedItems.contains(id) == false) { 
				changedItems.add(id);
				// we need to notify the server of the change
				// since we made a change to one of the item's children
				EasItem item = (EasItem) ActiveRecord.findFirst(Sql.all(collection.getItemClass()).where(Sql.whereIs(collection.getItemRelationship(), collection.getId()) + " AND id = ?", new Object[]{id}));
				if (item != null) {
					logger.info("EAS sending update for " + collection.getCollectionName() + " item on server (children changed): " + item.getId());
					if (!isStarted) {
						s.wbxStart("Commands");
						isStarted = true;
					}
					s.wbxStart("Change");
					collection.serializeItem(item, s, protoVersion);
					s.wbxEnd("Change");
				}
				else {
					logger.info("EAS skipping update for " + collection.getCollectionName() + " item on server (parent missing): " + id);
				}
			}
		}

		if (isStarted)
			s.wbxEnd("Commands");

		return currentModificationNumber;
	}

	/**
	 * Expects the parser to be on an Add start tag and reads until the matching end tag or the end
	 * of the document. ClientId must come before ServerId, because the item is looked up only when
	 * ClientId is read; a ServerId with no matching item is only logged.
	 */
	public static void parseAddResponse(WbxmlParser xpp, EasCollection coll)
	throws IOException, XmlPullParserException, ActiveRecordException {
		String tag;
		int eventType;
		EasItem item = null;
		String cid = null;
		Class<? extends ActiveRecordBase> klass = coll.getItemClass();

		eventType = xpp.next();

		while (true) {
			if (eventType == WbxmlParser.START_TAG) {
				tag = xpp.getName();
				if (tag.equals("ClientId")) {
					cid = EasParser.getTagValue(xpp, tag);
					// The clientId lookup covers the whole item class and is not limited to this
					// collection.
					item = (EasItem) ActiveRecord.findFirst(Sql.all(klass)
							.where("clientId = ?", new Object[] { cid }));
				} else if (tag.equals("ServerId")) {
					if (item != null) {
						item.setRemoteId(EasParser.getTagValue(xpp, tag));
						item.updateRemoteId();
					} else {
						logger.warning("EasItem with clientId = " + cid + " wasn't found");
					}
				} else if (tag.equals("Status")) {
					String status = EasParser.getTagValue(xpp, tag);
					// When no item was found, 0 is logged in place of its id.
					long itemId = (item == null ? 0 : item.getId());
					
					// Status "1" is logged at info level; any other status is only logged as a
					// warning, and the item is not rolled back.
					if (status.equals("1")) {
						logger.info("EAS status of add to "
								+ coll.getCollectionName() + " (id=" + cid + ", AR=" + itemId + "): " + status);
					} else {
						logger.warning("EAS status of add to "
								+ coll.getCollectionName() + " (id=" + cid + ", AR=" + itemId + "): " + status);
					}
				}
			} else if (eventType == WbxmlParser.END_TAG) {
				if (xpp.getName().equals("Add"))
					break;
			}
			eventType = xpp.next();
			if (eventType == WbxmlParser.END_DOCUMENT)
				break;
		}
	}

	/**
	 * Dispatches each Add, Change and Delete inside Responses and stops at the Responses end tag
	 * or the end of the document; other tags are ignored.
	 */
	public static void parseResponses(WbxmlParser xpp, EasCollection collection)
	throws ActiveRecordException, XmlPullParserException, IOException {
		String tag;
		int eventType = xpp.next();

		while (true) {
			if (eventType == WbxmlParser.START_TAG) {
				tag = xpp.getName();
				if (tag.equals("Add")) {
					parseAddResponse(xpp, collection);
				} else if (tag.equals("Change")) {
					parseResponse(xpp, false, collection);
				} else if (tag.equals("Delete")) {
					parseResponse(xpp, true, collection);
				}
			} else if (eventType == WbxmlParser.END_TAG) {
				if (xpp.getName().equals("Responses"))
					break;
			}
			eventType = xpp.next();
			if (eventType == WbxmlParser.END_DOCUMENT)
				break;
		}
	}

	/**
	 * The delete flag selects both the action name in the logs and which end tag ("Delete" or
	 * "Change") ends the loop.
	 */
	public static void parseResponse(WbxmlParser xpp, boolean delete,
			EasCollection coll) throws IOException, XmlPullParserException,
			ActiveRecordException {
		String tag;
		int eventType = xpp.next();
		String id = null;
		while (true) {
			if (eventType == WbxmlParser.START_TAG) {
				tag = xpp.getName();
				if (tag.equals("ServerId")) {
					id = EasParser.getTagValue(xpp, tag);
				} else if (tag.equals("Status")) {
					String action = "change";
					if (delete)
						action = "delete";
					String status = EasParser.getTagValue(xpp, tag);
					
					// Status 8 on a change whose ServerId was already read clears the item's
					// remote ID. Under the rules in serializeLocalChanges, a later CHANGED event
					// for a parentless item without a remote ID would send it again as a new Add.
					// ServerId must come before Status for this to apply.
					if (!delete && status.equals("8") && id != null)
					{
						EasItem item = null;
						ActiveRecordBase record = ActiveRecord.findFirst(Sql
						.all(coll.getItemClass())
						.where(Sql
								.whereIs(
										coll.getItemRelationship(),
										coll.getId())
								+ " AND " + coll.getItemClassRemoteIdField() + " = ?", new Object[] { id }));
						
						if (record != null && record instanceof EasItem) {
							item = (EasItem) record;
							logger.warning("EAS setting remote ID to NULL for item: " + item.getId() + " (" + coll.getCollectionName() + " " + id + ")");
							item.setRemoteId(null);
							item.updateRemoteId();
						}
					}
					
					if (status.equals("1")) {
						logger.info("EAS status of " + action + " to "
								+ coll.getCollectionName() + " (id=" + id
								+ "): " + status);
					} else {
						logger.warning("EAS status of " + action + " to "
								+ coll.getCollectionName() + " (id=" + id
								+ "): " + status);
					}
				}
			} else if (eventType == WbxmlParser.END_TAG) {
				if (xpp.getName().equals(delete ? "Delete" : "Change"))
					break;
			}
			eventType = xpp.next();
			if (eventType == WbxmlParser.END_DOCUMENT)
				break;
		}
	}
	
	
	public static boolean hasLocalChangesPending(EasCollection collection, SyncSession session) 
	throws ActiveRecordException {
		long lastModificationNumber = session.getLastSyncModificationNumber(collection.getItemClass());
		long currentModificationNumber = session.getCurrentModificationNumber();
		
		List<SyncEvent.Record> events = session.getEvents(collection.getItemClass(), lastModificationNumber, currentModificationNumber);
		// Every event in the range counts, including sync changes that serializeLocalChanges
		// skips, so this can return true when serialization would write nothing.
		boolean changes = (events.size() > 0);
		
		if (!changes) {
			logger.fine("EAS no changes for " + collection.getCollectionName() + " (id: " + collection.getId() + "), persisting AR mod num " + currentModificationNumber);
			// Only an empty range is saved here; when changes exist, the modification number is
			// left for whoever handles the serialization result.
			session.setLastSyncModificationNumber(collection.getItemClass(), currentModificationNumber);
		}
		
		return changes;
	}
}
